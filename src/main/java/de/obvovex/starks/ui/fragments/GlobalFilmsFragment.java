/*
 * Shows the all-films list. Creating the view sets the GLOBAL type before the base class builds
 * it. It also prepares an update prompt whose OK button opens a Play Store listing. The prompt
 * shows only while the activity's first-open flag is false, and showing it sets the flag. Films
 * are downloaded first when the network is up and this section was not yet downloaded. In every
 * case the list shown is the saved films for the current country, read from DBHelper.
 */
package de.obvovex.starks.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvovex.DebeseApp;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.transport.FilmsListLoader;
import de.obvovex.transport.TransportListener;
import de.obvovex.utils.Utils;

import java.util.ArrayList;

public class GlobalFilmsFragment extends FilmsListFragment {


    private AlertDialog dialog;
    public GlobalFilmsFragment() {
        super("", MainActivity.ActionBarState.Type.ALL_FILMS_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The type must be set before super.onCreateView, whose view setup branches on it.
        setType(GLOBAL);
            View view = super.onCreateView(inflater, container, savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getString(R.string.update_starks));
            builder.setNegativeButton(getResources().getString(R.string.general_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            builder.setPositiveButton(getResources().getString(R.string.ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.obvovex.greta"));
                            startActivity(intent);
                        }

                    });
            dialog = builder.create();
            // Only the buttons close the prompt; touching outside it does not.
            dialog.setCanceledOnTouchOutside(false);
            // Showing the prompt sets the flag to true, so it appears once until the flag is
            // reset.
            if (!activity.isAppOpenedForFirstTime()) {
                dialog.show();
                activity.setAppOpenedForFirstTime(true);
            }
            return view;

}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The prompt goes with the view, so its window is not leaked.
        dialog.dismiss();
    }


    @Override
    protected void loadFilms() {
        final String country = DebeseApp.COUNTRY;
        // Downloads only with a network and when the all-movies section has not been downloaded
        // yet; otherwise the saved films are shown directly.
        if (Utils.isNetworkAvailable(getActivity()) && !DBHelper.isAlreadyDownloaded(DBHelper.FilmSection.ALL_MOVIES)) {
            FilmsListLoader loader = new FilmsListLoader(getActivity(),
                    new TransportListener() {
                        @Override
                        public void onFailed(Exception e) {
                            // On failure only a log entry is written and welcomeFilms is not
                            // called.
                            Log.e("Load films on failed", e.toString());
                        }                        
                        @Override
                        public void onComplete(ArrayList<Film> films) {
                            // The downloaded list is not used directly; films are read back from
                            // the database for the current country, as on the offline path.
                            welcomeFilms(DBHelper.getInstance(getActivity()).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, country));
                        }
						@Override
						public void onComplete(boolean success) {
						}
                    }, StarksApp.getType());
            loader.loadFullFilms();
        } else {
            welcomeFilms(DBHelper.getInstance(getActivity()).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, country));
        }
    }

    public void refreshAdapter() {
        // Does nothing before the views exist; invalidateViews makes the visible rows redraw.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

}
