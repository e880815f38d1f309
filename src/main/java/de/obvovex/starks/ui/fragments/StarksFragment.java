/*
 * Works as a launcher for the player rather than as a visible screen. When its view is created, it
 * starts PlayerActivity with the last stored film and a back title, then switches the tab host to
 * the last selected tab. The constructor that takes a film also records the film's title in the
 * shared static film name.
 */
package de.obvovex.starks.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvovex.model.Film;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.PlayerActivity;

public class StarksFragment extends OverLayFragment {

    Film f;
    String backTitle;

    public StarksFragment() {
        super("", MainActivity.ActionBarState.Type.STARKS);
    }

    public StarksFragment(Film f, String backButtonTitle) {
        super("", MainActivity.ActionBarState.Type.STARKS);
        this.f = f;
        filmName = f.getTitle();
        backTitle = backButtonTitle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent i = new Intent(getActivity(), PlayerActivity.class);
        // The film given to the constructor is replaced by the last stored film. If no film is
        // stored, the intent has no "film" extra.
        f = StarksApp.loadLastFilm(activity);
        if (f != null)
            i.putExtra("film", f.getJson().toString());
        i.putExtra("back_title",backTitle);
        getActivity().startActivity(i);
        MainActivity.tabHost.setCurrentTab(activity.lastTabSelected);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
