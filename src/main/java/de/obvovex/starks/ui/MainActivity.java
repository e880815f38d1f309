/*
 * Hosts the app's five bottom tabs and rebuilds the custom action bar for whichever screen is
 * showing, so that tabs, stacked detail fragments and the bar stay in step. onCreate builds the
 * tabs and a tab-change listener. Each tab change picks an ActionBarState for setupActionBar and
 * clears the fragment back stack. setupActionBar inflates one of several bar layouts, wires its
 * buttons and SearchView to the fragment of the current tab, and records the state for
 * getCurrentActionBarType. Film counts come back through onComplete into whichever count labels
 * earlier bar setups bound, the show* methods stack detail fragments over the tab content, and
 * playback commands go to PlayBackService as intents.
 */
package de.obvovex.starks.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.obvovex.BaseActivity;
import de.obvovex.DebeseApp;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.http.XMLDownloadHelper;
import de.obvovex.model.Film;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.audio.PlayBackService;
import de.obvovex.starks.ui.adapters.FilmsListAdapter;
import de.obvovex.starks.ui.custom.BottomTabHost;
import de.obvovex.starks.ui.fragments.FBNoteFragment;
import de.obvovex.starks.ui.fragments.FilmFragment;
import de.obvovex.starks.ui.fragments.FilmsListFragment;
import de.obvovex.starks.ui.fragments.FriendsFragment;
import de.obvovex.starks.ui.fragments.GlobalFilmsFragment;
import de.obvovex.starks.ui.fragments.MyFilmsFragment;
import de.obvovex.starks.ui.fragments.SettingsFragment;
import de.obvovex.starks.ui.fragments.SettingsPageFragment;
import de.obvovex.starks.ui.fragments.SocialSettingFragment;
import de.obvovex.starks.ui.fragments.StarksFragment;
import de.obvovex.starks.ui.fragments.VorschauFragment;
import de.obvovex.transport.PictureLoader;

/**
 * Registered as the films list's completion listener, so list fragments report their film count
 * back through onComplete.
 */
public class MainActivity extends BaseActivity implements FilmsListFragment.OnCompleteListener {

    /**
     * Static, so the anonymous listeners below reach the same host. It is assigned in onCreate
     * after the first setupActionBar call, which is why the ALL_FILMS_LIST case checks it for
     * null.
     */
    public static BottomTabHost tabHost;
    /**
     * Index of the tab last chosen among all films (0), my films (1), friends (3) and settings
     * (4). The STARKS bar's left button returns to it, and selecting the starks tab leaves it
     * unchanged.
     */
    public int lastTabSelected;
    /**
     * Source of the license XML whose download onResume starts.
     */
    private static final String STARKS_URL = "https://www.license-host.example/gslicense/android/starks/Starks_license.xml";
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Kept between resumes so that onResume can check isRunning and avoid starting a second
     * license download while one is still in progress.
     */
    private XMLDownloadHelper licenseDownloader;
    private ActionBar actionBar;
    /**
     * Count labels from the my-films, all-films and preview bars. Each is re-bound only when its
     * own layout is inflated, so onComplete may also write into a label that is no longer on
     * screen.
     */
    private TextView countMyFilms;
    private TextView countGlobalFilms;
    private TextView countVorschauFilms;
    private ImageView logo;
    /**
     * Last state passed to setupActionBar while an action bar existed; it is null only if null was
     * passed.
     */
    private ActionBarState actionBarStateCurrent;
    /**
     * Changed only through setAppOpenedForFirstTime; nothing in this class sets it to true itself.
     */
    private boolean isAppOpenedForFirstTime = false;

    // Represents the state of the ActionBar
    public static class ActionBarState {

        /**
         * One value per bar layout known to setupActionBar; the switch there picks the layout,
         * buttons and search wiring from it.
         */
        public enum Type {
            ALL_FILMS_LIST, FILM_DESCRIPTION, MY_FILMS_LIST, STARKS, FB_NOTE, SETTINGS, SETTINGS_PAGE, VORSCHAU_PAGE
        }

        /**
         * Read only by FILM_DESCRIPTION, which hides the left button when this is null or empty.
         */
        String leftTitle;
        /**
         * Read only by STARKS, which writes it into the right button when it is not empty.
         */
        String rightTitle;
        Type type;

        public ActionBarState(Type type, String leftTitle, String rightTitle) {
            this.leftTitle = leftTitle;
            this.rightTitle = rightTitle;
            this.type = type;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the tab host is looked up by its platform id below.
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name));

        FlurryAgent.init(this, StarksApp.FLURRY_APIKEY);


        /*customize action bar*/
        actionBar.setDisplayShowTitleEnabled(false);
        // Title, home and logo are turned off so that only the custom view inflated by
        // setCustomActionBar fills the bar.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Starts with the all-films bar because the first tab added below is the all-films list;
        // on a first launch tabHost is still null here, so the count lookup inside is skipped.
        setupActionBar(new ActionBarState(ActionBarState.Type.ALL_FILMS_LIST, "", ""));
        PictureLoader.init(this);

        tabHost = (BottomTabHost) findViewById(android.R.id.tabhost);

        // Binds the host to the support fragment manager and to the tabcontent container that
        // holds each tab's fragment.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Tab tags come from string resources, and the tab-change listener compares tabId against
        // these same tags.
        TabHost.TabSpec allFilmTabSpec = tabHost.newTabSpec(getString(R.string.tab_all_films));
        TabHost.TabSpec myFilmsTabSpec = tabHost.newTabSpec(getString(R.string.tab_my_films));
        TabHost.TabSpec gretaTabSpec = tabHost.newTabSpec(getString(R.string.tab_starks));
        TabHost.TabSpec friendsTabSpec = tabHost.newTabSpec(getString(R.string.tab_friends));
        TabHost.TabSpec settingsTabSpec = tabHost.newTabSpec(getString(R.string.tab_settings));

        // Each indicator is a custom view with a state-selector icon and the tag as its label.
        allFilmTabSpec.setIndicator(inflateTabIndicator(R.drawable.choose_films_tab_selector, allFilmTabSpec.getTag()));
        myFilmsTabSpec.setIndicator(inflateTabIndicator(R.drawable.my_films_tab_selector, myFilmsTabSpec.getTag()));
        gretaTabSpec.setIndicator(inflateTabIndicator(R.drawable.starks_tab_selector, gretaTabSpec.getTag()));
        friendsTabSpec.setIndicator(inflateTabIndicator(R.drawable.friends_tab_selector, friendsTabSpec.getTag()));
        settingsTabSpec.setIndicator(inflateTabIndicator(R.drawable.settings_tab_selector, settingsTabSpec.getTag()));


        // The order of addTab sets the indices used elsewhere: 0 all films, 1 my films, 2 starks,
        // 3 friends, 4 settings; showStarksFragment relies on 2 and openMyFilmsTab on 1.
        tabHost.addTab(allFilmTabSpec, GlobalFilmsFragment.class, null);
        tabHost.addTab(myFilmsTabSpec, MyFilmsFragment.class, null);
        tabHost.addTab(gretaTabSpec, StarksFragment.class, null);
        tabHost.addTab(friendsTabSpec, FriendsFragment.class, null);

        tabHost.addTab(settingsTabSpec, SettingsFragment.class, null);
        // Separate if blocks instead of else-if. Each matching tag picks its bar state and records
        // the tab index before the back stack is cleared.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                if(tabId.equals(gretaTabSpec.getTag())) {
                    setupActionBar(new ActionBarState(ActionBarState.Type.STARKS, null, null));
                }

                if(tabId.equals(allFilmTabSpec.getTag())) {
                    setupActionBar(new ActionBarState(ActionBarState.Type.ALL_FILMS_LIST, "", ""));
                    lastTabSelected = 0;
                }

                if(tabId.equals(myFilmsTabSpec.getTag())) {
                    setupActionBar(new ActionBarState(ActionBarState.Type.MY_FILMS_LIST, getString(R.string.film_list_edit), ""));
                    lastTabSelected = 1;
                }

                if(tabId.equals(friendsTabSpec.getTag())) {
                    // The friends tab reuses the plain SETTINGS bar, without search.
                    setupActionBar(new ActionBarState(ActionBarState.Type.SETTINGS, null, null));
                    lastTabSelected = 3;
                }

                if (tabId.equals(settingsTabSpec.getTag())) {
                    setupActionBar(new ActionBarState(ActionBarState.Type.SETTINGS, null, null));
                    lastTabSelected = 4; // settings
                }

                // Popping inclusively from null clears every stacked film, preview, settings page
                // or note fragment, so the new tab shows its own fragment. The pop is queued
                // rather than run at once.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        // Shows the note overlay as soon as the activity is created whenever isFBLoginChosen is
        // true.
        if (StarksApp.isFBLoginChosen(this)) {
            showFBNoteFragment();
        }

        // Sets DebeseApp's static downloadError text from this activity's resources, so the
        // message follows the current locale.
        DebeseApp.downloadError = getString(R.string.please_login_again);

    }

    /**
     * Cached by onAttachFragment whenever a GlobalFilmsFragment attaches;
     * refreshCurrentFilmsAdapter refreshes only this fragment.
     */
    private GlobalFilmsFragment filmsListFragment;

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Prunes old stored movies on every return to the foreground, before the list is refreshed
        // below.
        DebeseApp.deleteMoviesOlder(getApplicationContext());

        // A new helper is built for each download. The old one is kept only as a guard while its
        // isRunning flag is set.
        if (licenseDownloader == null || !licenseDownloader.isRunning) {
            licenseDownloader = new XMLDownloadHelper(getApplicationContext(), DebeseApp.Type.STARKS);
            licenseDownloader.execute(STARKS_URL);
        }
        // The refresh is posted to the UI thread so that the all-films list reflects the pruning
        // above.
        refreshCurrentFilmsAdapter();

    }


    /**
     * Sets listener to the particular button in the ActionBar like "Done"
     */
    public void setActionBarClickListener(OnActionBarClickListener listener) {
        this.actionBarClickListener = listener;
    }


    /**
     * Hides the keyboard through the window token of the given view. Null is ignored, which covers
     * the first call before any SearchView exists. HIDE_NOT_ALWAYS leaves a keyboard that was
     * opened with SHOW_FORCED.
     */
    private void hideSoftKeyBoardOnTabClicked(View v) {
        if (v != null) {
            InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private OnActionBarClickListener actionBarClickListener;
    /**
     * SearchView of the most recent bar. It is replaced on each setupActionBar and stays pointing
     * at the old view when the new layout lacks one.
     */
    private SearchView searchView;

    /**
     * Sets up the action bar of application
     *
     * @param actionBarState - the state whose type selects the action bar layout
     */
    public void setupActionBar(final ActionBarState actionBarState) {

        // The keyboard is hidden using the old bar's SearchView before the custom view is
        // replaced, because the window token is taken from that view.
        hideSoftKeyBoardOnTabClicked(searchView);
        // Every case except ALL_FILMS_LIST and STARKS calls deleteTemporaryFile on this helper.
        final HttpClientHelper helper = new HttpClientHelper(this, StarksApp.getType());

        // Re-fetched when null. If there is still no action bar, the whole body is skipped,
        // nothing is inflated and the current state is not recorded.
        if (actionBar == null) {
            actionBar = getSupportActionBar();
        }

        if (actionBar != null) {

            if (actionBarState != null) {

                // Each case inflates its layout through setCustomActionBar and then looks up views
                // only in that freshly inflated custom view.
                switch (actionBarState.type) {
                    case ALL_FILMS_LIST:

                        setCustomActionBar(R.layout.action_bar_layout);

                        /*initialize SearchView*/
                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        logo = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarLogo);
                        countGlobalFilms = (TextView) actionBar.getCustomView().findViewById(R.id.countTextView);

                        // If the tab already holds a films list with films loaded, its count is
                        // pushed into the new label at once instead of waiting for the next
                        // onComplete. A count of zero leaves the label as inflated.
                        if (tabHost != null && tabHost.getLastTab() != null) {

                            BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();

                            if (tabInfo.getFragment() instanceof FilmsListFragment) {

                                FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();
                                if (fragment.getFilmCount() > 0) {
                                    onComplete(fragment.getFilmCount());
                                }
                            }
                        }

                        /*set focus listener*/
                        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean focused) {

                                BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();

                                if (focused) {
                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                    logo.setVisibility(View.INVISIBLE);
                                    countGlobalFilms.setVisibility(View.INVISIBLE);
                                    fragment.hideVorschau();

                                } else {
                                    final float scale = getResources().getDisplayMetrics().density;
                                    // Converts 50dp to pixels and truncates; at density 2.0 this
                                    // gives 100 px, and at 2.625 it gives 131.25, cast to 131.
                                    int dpWidthInPx  = (int) (50 * scale);
                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(dpWidthInPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
                                    logo.setVisibility(View.VISIBLE);
                                    countGlobalFilms.setVisibility(View.VISIBLE);
                                    fragment.showVorschau();
                                    fragment.reloadFilmList();
                                }
                            }
                        });

                        /*set listener for search implementation*/

                        if (searchView != null) {
                            // Filtering follows every keystroke through onQueryTextChange.
                            // Returning false from both callbacks leaves the SearchView's default
                            // handling in place.
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                    // The null check covers only a missing tab; the cast still
                                    // assumes the tab holds a films list.
                                    if (tabInfo != null) { // to prevent NPE
                                        FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();
                                        fragment.applySearchFilter(newText);
                                    }
                                    return false;
                                }
                            });
                        }

                        break;
                    case FILM_DESCRIPTION: {

                        setCustomActionBar(R.layout.action_bar_layout_2);
                        // The left button acts as a back button titled from the state, and the
                        // right button is always hidden.
                        TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
                        TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_right_button);

                        if (!TextUtils.isEmpty(actionBarState.leftTitle)) {
                            leftButton.setText(actionBarState.leftTitle);
                        } else {
                            leftButton.setVisibility(View.GONE);
                        }

                        rightButton.setVisibility(View.GONE);

                        leftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The adapter refresh is posted first, then the film fragment is
                                // popped synchronously, so the list is on top before the filters
                                // are cleared.
                                MainActivity.this.refreshCurrentFilmsAdapter();
                                getSupportFragmentManager().popBackStackImmediate();

                                BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                final FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();

                                if (fragment != null) {
                                    // Passes an empty filter to the tab's list and to any fragment
                                    // that showVorchauFragment added under the tag VORCHAU.
                                    fragment.applySearchFilter("");
                                }


                                final VorschauFragment vorschauFragment = (VorschauFragment) getSupportFragmentManager().findFragmentByTag("VORCHAU");
                                if (vorschauFragment != null) {
                                    vorschauFragment.applySearchFilter("");
                                }

                            }
                        });

                        helper.deleteTemporaryFile();

                        break;
                    }

                    case MY_FILMS_LIST: {

                        // Layout 3 has an edit button on the left and its own count label, bound
                        // here so that onComplete can fill it.
                        setCustomActionBar(R.layout.action_bar_layout_3);

                        countMyFilms = (TextView) actionBar.getCustomView().findViewById(R.id.countMyFilmsTextView);

                        final TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
                        leftButton.setVisibility(View.VISIBLE);
                        // Toggles the adapter's delete mode. The first tap turns it on and
                        // relabels the button with the complete text, and the next tap turns it
                        // off and restores the edit text. notifyDataSetChanged redraws the rows
                        // for the new mode. Nothing happens while the fragment has no adapter.
                        leftButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();

                                FilmsListAdapter adapter = fragment.getAdapter();

                                if (adapter != null) {

                                    adapter.setDeleteMode(!adapter.isDeleteMode());

                                    if (adapter.isDeleteMode()) {
                                        ((TextView) v).setText(R.string.film_list_complete);
                                    }
                                    else {
                                        ((TextView) v).setText(R.string.film_list_edit);
                                    }

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });

                        /*initialize SearchView*/
                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        logo = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarLogo);

                        /*set focus listener*/
                        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean focused) {

                                BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();

                                if (focused) {
                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                    leftButton.setVisibility(View.INVISIBLE);
                                    countMyFilms.setVisibility(View.INVISIBLE);
                                    logo.setVisibility(View.INVISIBLE);
                                } else {

                                    final float scale = getResources().getDisplayMetrics().density;
                                    int dpWidthInPx  = (int) (50 * scale);

                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(dpWidthInPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
                                    logo.setVisibility(View.VISIBLE);
                                    leftButton.setVisibility(View.VISIBLE);
                                    countMyFilms.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        /*set listener for search implementation*/

                        if (searchView != null) {
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {

                                    BottomTabHost.TabInfo tabInfo = tabHost.getLastTab();
                                    if (tabInfo != null) { // to prevent NPE
                                        FilmsListFragment fragment = (FilmsListFragment) tabInfo.getFragment();
                                        fragment.applySearchFilter(newText);
                                    }
                                    return false;
                                }
                            });
                        }

                        helper.deleteTemporaryFile();

                        break;
                    }
                    case STARKS: {

                        // Reuses layout 2 with both buttons and the search field hidden, leaving a
                        // plain bar for the starks tab.
                        setCustomActionBar(R.layout.action_bar_layout_2);
                        TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
                        TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_right_button);
                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }

                        leftButton.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(actionBarState.rightTitle)) {
                            rightButton.setText(actionBarState.rightTitle);
                        }

                        // Pops the top fragment synchronously, then returns to the tab index held
                        // in lastTabSelected.
                        leftButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getSupportFragmentManager().popBackStackImmediate();
                                tabHost.setCurrentTab(lastTabSelected);
                            }
                        });

                        rightButton.setVisibility(View.GONE);

                        break;
                    }

                    // Uses the search layout but blanks the right button's text and hides the
                    // search field.
                    case FB_NOTE:

                        setCustomActionBar(R.layout.action_bar_layout);
                        TextView rButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_right_button);
                        rButton.setText("");
                        /*initialize SearchView*/
                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }

                        helper.deleteTemporaryFile();

                        break;

                    case SETTINGS: {

                        // A plain bar with the right button and search field hidden, shared by the
                        // friends and settings tabs.
                        setCustomActionBar(R.layout.action_bar_layout);
                        View rightButton2 = actionBar.getCustomView().findViewById(R.id.action_bar_right_button);
                        rightButton2.setVisibility(View.GONE);
                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }

                        helper.deleteTemporaryFile();

                        break;
                    }

                    case SETTINGS_PAGE: {

                        setCustomActionBar(R.layout.action_bar_layout_2);

                        View rightButton2 = actionBar.getCustomView().findViewById(R.id.action_bar_right_button);
                        rightButton2.setVisibility(View.GONE);

                        TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
                        leftButton.setText(R.string.back);

                        // Pops one fragment synchronously, returning from a settings page to
                        // whatever it was stacked over.
                        leftButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getSupportFragmentManager().popBackStackImmediate();
                            }
                        });

                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }

                        helper.deleteTemporaryFile();

                        break;
                    }

                    case VORSCHAU_PAGE: {

                        // Binds the preview count label for onComplete. The back and search wiring
                        // reads the vorschauFragment field, which showVorchauFragment sets.
                        setCustomActionBar(R.layout.action_bar_layout_4);

                        countVorschauFilms = (TextView) actionBar.getCustomView().findViewById(R.id.countVorschauTextView);

                        final TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
                        leftButton.setText(R.string.back);

                        leftButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getSupportFragmentManager().popBackStackImmediate();
                            }
                        });

                        searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_bar_textview);
                        logo = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarLogo);

                        /*set focus listener*/
                        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean focused) {

                                // Same widen and shrink behaviour as the other search bars, except
                                // that on blur the preview list reloads instead of a tab list.
                                if (focused) {
                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                    logo.setVisibility(View.INVISIBLE);
                                    leftButton.setVisibility(View.INVISIBLE);

                                } else {
                                    final float scale = getResources().getDisplayMetrics().density;
                                    int dpWidthInPx  = (int) (50 * scale);
                                    searchView.setLayoutParams(new FrameLayout.LayoutParams(dpWidthInPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
                                    logo.setVisibility(View.VISIBLE);
                                    leftButton.setVisibility(View.VISIBLE);
                                    vorschauFragment.reloadPreviewList();
                                }
                            }
                        });

                        if (searchView != null) {
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                        // Each change of the query text filters the preview list.
                                        vorschauFragment.applySearchFilter(newText);
                                    return false;
                                }
                            });
                        }

                        helper.deleteTemporaryFile();

                        break;
                    }

                    default:
                        helper.deleteTemporaryFile();
                        break;
                }
            }

            // Recorded even when the state is null, as long as an action bar exists.
            actionBarStateCurrent = actionBarState;
        }
    }

    @Override
    public void onComplete(int count) {
        // Singular only for exactly one; a count of 1 gives "1 " plus the film string, while 0 or
        // 5 use the plural films string. The text goes into every count label bound so far, not
        // only the visible one.
        String film = getString(R.string.film);
        if (count != 1) {
            film = getString(R.string.films);
        }
        if (countGlobalFilms != null) countGlobalFilms.setText(count + " " + film);
        if (countVorschauFilms != null) countVorschauFilms.setText(count + " " + film);
        if (countMyFilms != null) countMyFilms.setText(count + " " + film);
    }

    public ActionBarState getCurrentActionBarType() { return actionBarStateCurrent; }


    /**
     * Converts density-independent pixels to whole pixels by truncation; 50dp at density 3.0 gives
     * 150.
     */
    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Builds a tab indicator from the shared tab_indicator layout. It is inflated without a
     * parent, so its root params are set here: zero width with weight 1 shares the row equally at
     * 50dp height. The label also serves as the content description.
     */
    private View inflateTabIndicator(int selectorResId, CharSequence text) {

        View ti = this.getLayoutInflater().inflate(R.layout.tab_indicator, null);

        ti.setContentDescription(text);
        ti.setLayoutParams(new LinearLayout.LayoutParams(0, MainActivity.dipToPixels(this, 50), 1));

        ImageView iv = (ImageView) ti.findViewById(R.id.tab_indicator_image);
        iv.setImageDrawable(getResources().getDrawable(selectorResId));

        TextView tv = (TextView) ti.findViewById(R.id.tab_indicator_text);
        tv.setText(text);

        return ti;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for every attaching fragment, including those recreated after a restart, so the
        // cached all-films fragment is refreshed and its current count is written into the
        // all-films label when that label exists.
        if (fragment instanceof GlobalFilmsFragment) {
            filmsListFragment = (GlobalFilmsFragment) fragment;
            if (countGlobalFilms != null) countGlobalFilms.setText(filmsListFragment.getFilmCount() + " " + getString(R.string.films));
        }
    }

    /**
     * Set by showVorchauFragment; the VORSCHAU_PAGE bar's listeners read it when they fire.
     */
    private VorschauFragment vorschauFragment;

    private FilmsListAdapter mFilmsAdapter;

    public void setCurrentFilmsAdapter(FilmsListAdapter adapter) {
        this.mFilmsAdapter = adapter;
    }

    public void refreshCurrentFilmsAdapter() {
        // Can be called from a worker thread: the refresh runs on the UI thread, at once if
        // already there. It does nothing until a GlobalFilmsFragment has attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filmsListFragment != null) {
                    filmsListFragment.refreshAdapter();
                }
            }
        });
    }


    public void showFilmFragment(final Film film, final String backButtonTitle) {
        // Adds the film screen over the tab content and onto the back stack, so back or a tab
        // change removes it. commitAllowingStateLoss lets the commit go through after state is
        // saved, but the commit is then lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.tabcontent, new FilmFragment(film, backButtonTitle))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void showStarksFragment(Film film, final String backButtonTitle) {
        // Hands the film over only through StarksApp.saveLastFilm, then selects tab index 2, the
        // starks tab, whose listener sets the STARKS bar.
        StarksApp.saveLastFilm(this,  film);
        tabHost.setCurrentTab(2);
    }

    public void showFBNoteFragment() {
        // The note goes into its own fb_note_content container instead of the tab content, but it
        // is on the back stack, so any tab change pops it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fb_note_content, new FBNoteFragment("", ActionBarState.Type.FB_NOTE))
                .addToBackStack(null)
                .commit();
    }

    public void showSettingsPageFragment(int pageType) {
        // Stacks a settings page titled with the settings tab name. Plain commit throws
        // IllegalStateException once the activity has saved its state, so this must run while the
        // activity is active.
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.tabcontent, new SettingsPageFragment(getString(R.string.tab_settings), pageType))
                .addToBackStack(null)
                .commit();
    }

    public void showVorchauFragment() {
        // Keeps the new fragment in a field and tags it VORCHAU. The film description back button
        // looks it up by that tag, and the preview bar's listeners use the field.
        vorschauFragment = new VorschauFragment(getString(R.string.tab_all_films));
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.tabcontent, vorschauFragment, "VORCHAU")
                .addToBackStack(null)
                .commit();
    }

    public void showSettingsSocialFragment() {
        // Stacks the social settings screen over the tab content; like the other detail screens,
        // it is removed by a back-stack pop or a tab change.
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.tabcontent, new SocialSettingFragment(getString(R.string.tab_settings)))
                .addToBackStack(null)
                .commit();
    }

    public void openMyFilmsTab() {
        // Tab index 1 is the my-films tab by addTab order. If that tab is already current, TabHost
        // does not call the change listener again.
        tabHost.setCurrentTab(1);
    }

    public void initPlayback(String path) {
        // Each start intent carries one command: a path to load, a seekTo position, or
        // event_pause. startService creates the service on first use and otherwise delivers the
        // intent to the running instance.
        Intent objIntent = new Intent(this, PlayBackService.class);
        objIntent.putExtra("path", path);
        startService(objIntent);
    }

    public void startPlayback(int seekPostion) {
        Intent objIntent = new Intent(this, PlayBackService.class);
        // The position is passed as given under the seekTo key.
        objIntent.putExtra("seekTo", seekPostion);
        startService(objIntent);
    }

    public void pausePlayback() {
        Intent objIntent = new Intent(this, PlayBackService.class);
        objIntent.putExtra("event_pause", true);
        startService(objIntent);
    }

    public void stopPlayback() {
        Intent objIntent = new Intent(this, PlayBackService.class);
        // stopService needs only the component, so no extras are set.
        stopService(objIntent);
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the superclass teardown so the service does not outlive the
        // activity.
        stopPlayback();
        super.onDestroy();
    }

    private void setCustomActionBar(int layout) {

        // Inflated with the base context and no parent, then set as the bar's custom view filling
        // the whole bar.
        View v = LayoutInflater.from(getBaseContext()).inflate(layout, null);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, params);
        // After setCustomView, the view's parent is the support Toolbar, whose content insets are
        // zeroed so that the custom view starts at the left edge.
        Toolbar parent = (Toolbar) v.getParent();
        if (parent != null) {
            parent.setContentInsetsAbsolute(0,0);
        }
    }

    public boolean isAppOpenedForFirstTime() {
        return isAppOpenedForFirstTime;
    }

    public void setAppOpenedForFirstTime(boolean appOpenedForFirstTime) {
        isAppOpenedForFirstTime = appOpenedForFirstTime;
    }
}
