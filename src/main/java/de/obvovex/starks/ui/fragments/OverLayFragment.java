/*
 * Base class for fragments that cover the main screen with their own action bar. On attach, it
 * records the activity's current action bar state and installs one built from the type and back
 * title given at construction. On detach, it puts the recorded state back. The static film name is
 * shared by every instance and subclass.
 */
package de.obvovex.starks.ui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.obvovex.starks.ui.MainActivity;

public class OverLayFragment extends Fragment {

    /**
     * This field is static, so a title set by one instance can still be read through getFilmName
     * after that fragment is gone.
     */
    protected static String filmName;

    protected MainActivity.ActionBarState.Type actionBartype;

    protected String backButtonTitle;
    protected MainActivity.ActionBarState actionBarStatePrev;
    protected MainActivity activity;

    public OverLayFragment() {
        super();
    }

    public OverLayFragment(String backButtonTitle, MainActivity.ActionBarState.Type type) {
        this.actionBartype = type;
        this.backButtonTitle = backButtonTitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        actionBarStatePrev = ((MainActivity) activity).getCurrentActionBarType();
        ((MainActivity) activity).setupActionBar(new MainActivity.ActionBarState(actionBartype, backButtonTitle, null));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity is null only if onAttach never ran; in that case there is no earlier state
        // to restore.
        if (activity != null)
            activity.setupActionBar(actionBarStatePrev);
        else
            Log.d("OverLayFragment", "activity null");
    }

    public static String getFilmName() {
        return filmName;
    }
}
