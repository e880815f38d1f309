/*
 * Shows the user's saved films for the current country in the shared film list and registers
 * itself with the main activity as the receiver of action bar clicks. The list is read from the
 * local database when the view is built and again on every resume. Left and right action bar
 * clicks do nothing here.
 */
package de.obvovex.starks.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvovex.DebeseApp;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.OnActionBarClickListener;

public class MyFilmsFragment extends FilmsListFragment implements OnActionBarClickListener {

    public MyFilmsFragment() {
        super("", MainActivity.ActionBarState.Type.MY_FILMS_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the MY type is already in place when the inherited view
        // is built.
        setType(MY);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setContentDescription(getResources().getString(R.string.tab_my_films));
        ((MainActivity) getActivity()).setActionBarClickListener(this);
        return v;
    }

    @Override
    protected void loadFilms() {
        String country = DebeseApp.COUNTRY;
        Log.i("COUNTRY", "loadFilms "+country);
        // The country is read from the app-wide DebeseApp.COUNTRY at each call, so a country
        // change shows up on the next load.
        welcomeFilms(DBHelper.getInstance(getActivity()).
                getSavedFilms(DBHelper.FilmSection.MY_MOVIES, country));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database on every resume, not just when the view is created.
        loadFilms();
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {

    }
}
