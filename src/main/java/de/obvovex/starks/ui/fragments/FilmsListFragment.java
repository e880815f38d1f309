/*
 * Base for film list pages. Each subclass sets the list type and supplies loadFilms, which passes
 * its films to welcomeFilms. The type picks a plain ListView or a SwipeListView, the title, and
 * whether the preview banner shows. welcomeFilms sorts the films newest first on the UI thread,
 * gives them to the adapter, and reports the count to the hosting MainActivity. The activity can
 * also filter, reload from DBHelper, and open the film, player, preview and my-films pages through
 * these methods.
 */
package de.obvovex.starks.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;

import de.obvovex.DebeseApp;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.adapters.FilmsListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public abstract class FilmsListFragment extends OverLayFragment  {

    /**
     * List kinds stored in type; the field's default value 0 means GLOBAL.
     */
    public static final int GLOBAL = 0;
    public static final int MY = 1;
    public static final int VORSCHAU = 2;

    protected ListView mListView;
    protected FilmsListAdapter mAdapter;
    /**
     * Must be set through setType before onCreateView, since initViews and initSwipeListView
     * branch on it.
     */
    protected int type;
    private String backTitle;
    protected EditText searchField;

    protected MainActivity.ActionBarState actionBarTypePrev;
    /**
     * Assigned in initViews by casting the hosting activity, so the host must be a MainActivity.
     */
    private OnCompleteListener mListener;
    /**
     * Reset to "" in initViews and passed back to the adapter when the list is reloaded.
     */
    private String searchQuery;

    /**
     * Changed only in welcomeFilms, from the adapter's count after an update.
     */
    private int filmCount = 0;
    private ArrayList<Film> globalFilms;

    public FilmsListFragment() {
    }

    public FilmsListFragment(String backButtonTitle, MainActivity.ActionBarState.Type type) {
        super(backButtonTitle, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_films_list, container, false);
        // Views and adapter must exist before loadFilms, because its results reach mAdapter
        // through welcomeFilms.
        initViews(view);
        loadFilms();

        return view;
    }

    protected void initViews(View view) {
        initSwipeListView(view);
        // The adapter receives this fragment and the list type.
        mAdapter = new FilmsListAdapter(this, type);
        mListView.setAdapter(mAdapter);
        mListener = (MainActivity) getActivity();
        //Clean up the search query
        searchQuery = "";
        // MY and VORSCHAU hide the preview banner and set their own titles. Any other type keeps
        // the banner, and a tap on it opens the preview page.
        if (type == MY) { // Meine Filme
            view.findViewById(R.id.layout_vorsch).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.film_list_title_text)).setText(R.string.tab_my_films);
        }
        else if (type ==VORSCHAU ){
            view.findViewById(R.id.layout_vorsch).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.film_list_title_text)).setText(R.string.preview);
        }
        else {
            view.findViewById(R.id.layout_vorsch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVorschauFragment();
                }
            });
        }
    }

    private void initSwipeListView(View view) {
        // The layout holds both lists: GLOBAL and VORSCHAU use films_list, and other types use
        // films_list_swipe, whose swipe callbacks only log.
        if (type == GLOBAL || type == VORSCHAU) {
            mListView = (ListView) view.findViewById(R.id.films_list);
        } else {
            mListView = (SwipeListView) view.findViewById(R.id.films_list_swipe);
            ((SwipeListView)mListView).setSwipeListViewListener(new BaseSwipeListViewListener() {
                @Override
                public void onOpened(int position, boolean toRight) {
                }

                @Override
                public void onClosed(int position, boolean fromRight) {
                }

                @Override
                public void onListChanged() {
                }

                @Override
                public void onMove(int position, float x) {
                }

                @Override
                public void onStartOpen(int position, int action, boolean right) {
                    Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
                }

                @Override
                public void onStartClose(int position, boolean right) {
                    Log.d("swipe", String.format("onStartClose %d", position));
                }

                @Override
                public void onClickFrontView(int position) {
                    Log.d("swipe", String.format("onClickFrontView %d", position));
                }

                @Override
                public void onClickBackView(int position) {
                    Log.d("swipe", String.format("onClickBackView %d", position));
                }

                @Override
                public void onDismiss(int[] reverseSortedPositions) {
                    Log.d("onDismiss", "" + reverseSortedPositions.length);
                }

            });
        }
        // Only the chosen list is made visible.
        mListView.setVisibility(View.VISIBLE);
    }

    protected abstract void loadFilms();

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void performSearch() {
    };

    /**
     * Needs an attached activity, since it reads the back title string from it.
     */
    protected void setType(int type) {
        this.type = type;
        if (type == GLOBAL || type ==VORSCHAU) {
            backTitle = getActivity().getString(R.string.back); 
        }
        else {
            backTitle = getActivity().getString(R.string.back);
        }
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. The given list
     * is sorted in place before the adapter receives it.
     */
    protected void welcomeFilms(final ArrayList<Film> films) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(films, new Comparator<Film>() {
                    @Override
                    public int compare(Film f1, Film f2) {
                        // Dates are expected as dd.MM.yyyy, e.g. 24.12.2015. If one fails to
                        // parse, the exception is logged and that film counts as the oldest.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        Date f1Date = new Date(0);
                        Date f2Date = new Date(0);
                        try {
                            f1Date = sdf.parse(f1.getAirDate());
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                        try {
                            f2Date = sdf.parse(f2.getAirDate());
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                        // Descending order: the later date returns -1 and comes first, so
                        // 24.12.2015 lists before 01.01.2015.
                        if (f1Date.getTime() > f2Date.getTime()) return -1;
                        if (f1Date.getTime() < f2Date.getTime()) return 1;
                        return 0;
                    }
                });
                mAdapter.setFilmsList(films);
                mAdapter.notifyDataSetChanged();
                filmCount = mAdapter.getCount();
                // The host gets the count through OnCompleteListener after every list update.
                mListener.onComplete(filmCount);
            }
        });

    }

    public static interface OnCompleteListener {
        public abstract void onComplete(int filmCount);
    }

    public int getFilmCount() {
        return filmCount;
    }

    /**
     * Uses backTitle from setType as the back button title of the opened page.
     */
    public void showFilmFragment(Film f) {
        ((MainActivity) getActivity()).showFilmFragment(f, backTitle);
    }

    public void showStarksFragment(Film f) {
        ((MainActivity) getActivity()).showStarksFragment(f, backTitle);
    }

    public void showVorschauFragment() {
            ((MainActivity) getActivity()).showVorchauFragment();
    }

    private void hideKeyboard() {

        InputMethodManager inputManager = (InputMethodManager)
           getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                getActivity().getCurrentFocus().getWindowToken(),
           InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    public void showMyFilmsFragment() {
    	
        activity.openMyFilmsTab();
	}

    public FilmsListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(FilmsListAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void applySearchFilter(String searchQuery) {
        if (mAdapter != null) {
            mAdapter.setSearchQuery(searchQuery);
        }

    }
    
    public void showVorschau(){
        // Both banner toggles do nothing while the page has no view.
        if(getView()!=null){
           getView().findViewById(R.id.layout_vorsch).setVisibility(View.VISIBLE);
        }
    }
    public void hideVorschau(){
        if(getView()!=null){
             getView().findViewById(R.id.layout_vorsch).setVisibility(View.GONE);
        }
    }

    /**
     * Reloads all saved films for the current country and shows them, newest first.
     */
    public void reloadFilmList(){
        String country = DebeseApp.COUNTRY;
        Log.i("COUNTRY", "reloadFilmList "+country);
        // Reads from the database only; no network request is made here.
        globalFilms = DBHelper.getInstance(activity).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, country);
        mAdapter.setSearchQuery(searchQuery);
        // searchQuery becomes "" in initViews, so once the view is built the list always goes
        // through welcomeFilms to be sorted and counted.
        if (searchQuery != null) welcomeFilms(globalFilms);
    }

    public void reloadPreviewList(){
        String country = DebeseApp.COUNTRY;
        Log.i("COUNTRY", "reloadFilmList "+country);
        ArrayList<Film> previewList = DBHelper.getInstance(activity).getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, country);
        // Clears the search filter and hands over the preview list as stored, unsorted, leaving
        // filmCount unchanged.
        mAdapter.setSearchQuery("");
        mAdapter.setFilmsList(previewList);
    }
}
