/*
 * Shows the preview film list for the current country. When the network is available and preview
 * films have not been downloaded yet, it fetches them with FilmsListLoader and shows the database
 * list once the loader completes. Otherwise it shows the database list straight away. Left and
 * right action bar clicks do nothing here.
 */
package de.obvovex.starks.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvovex.DebeseApp;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.OnActionBarClickListener;
import de.obvovex.transport.FilmsListLoader;
import de.obvovex.transport.TransportListener;
import de.obvovex.utils.Utils;

import java.util.ArrayList;

public class VorschauFragment extends FilmsListFragment implements OnActionBarClickListener {

    public VorschauFragment() {
        super();
    }

    public VorschauFragment(String backButtonTitle) {
        super(backButtonTitle, MainActivity.ActionBarState.Type.VORSCHAU_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The type is set before super.onCreateView so the inherited view setup already sees
        // VORSCHAU.
        setType(VORSCHAU);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarClickListener(this);
        return v;
    }

    @Override
    protected void loadFilms() {
        String country =  DebeseApp.COUNTRY;
        Log.i("COUNTRY", "loadFilms " + country);
        // Both conditions must hold for a download. When offline, or once PREVIEW_MOVIES counts as
        // downloaded, the saved rows are shown instead.
        if (Utils.isNetworkAvailable(getActivity()) && !DBHelper.isAlreadyDownloaded(DBHelper.FilmSection.PREVIEW_MOVIES)) {
            FilmsListLoader loader = new FilmsListLoader(getActivity(), new TransportListener() {
                @Override
                public void onFailed(Exception ex) {
                    // A failure is only logged, and welcomeFilms is not called on this path.
                    Log.e("Load films on failed", ex.toString());
                }

                @Override
                public void onComplete(boolean success) {
                }

                @Override
                public void onComplete(ArrayList<Film> filmList) {
                    // The filmList argument is not used here. The shown films are read again from
                    // PREVIEW_MOVIES, using the country value current at completion time.
                    welcomeFilms(DBHelper.getInstance(getActivity()).
                            getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, DebeseApp.COUNTRY));
                }
            }, StarksApp.getType());
            loader.loadVorchauFilms();
        } else {
            welcomeFilms(DBHelper.getInstance(getActivity()).
                    getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, country));
        }
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {

    }
}
