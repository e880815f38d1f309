package de.obvovex.starks.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;

/**
 * The friends tab: a plain page under the SETTINGS action bar, as MainActivity sets for this tab.
 */
public class FriendsFragment extends OverLayFragment {

    /**
     * Passes an empty title and the SETTINGS bar type; the framework needs this no-argument
     * constructor to re-create the fragment.
     */
    public FriendsFragment() {
        super("", MainActivity.ActionBarState.Type.SETTINGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }
}
