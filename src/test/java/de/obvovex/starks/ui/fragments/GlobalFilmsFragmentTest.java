/*
 * Checks the all-films tab: the order and search filtering of the list, and the film count in the
 * action bar. It also covers the five-minute refetch rule, the upcoming-films preview, the place
 * of films whose air date does not parse, switching country, and a failed row download. Before
 * each test the user is logged in and the main screen is open. titles waits for a list to fill and
 * reads its titles from the adapter. fetches counts the progress dialogs shown so far, which
 * stands for the number of fetches from the service.
 */
package de.obvovex.starks.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.transport.FilmsListLoader;
import de.obvovex.transport.TransportListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GlobalFilmsFragmentTest extends StarksTestCase {

    private MainActivity activity;
    private GlobalFilmsFragment films;

    /** Logged in, the main screen open and its all-films list loaded from the service. */
    @Before
    public void open() throws Exception {
        login();
        films = start();
    }

    private GlobalFilmsFragment start() {
        // Each call builds a new MainActivity, so a test can compare a later screen against the
        // stored films and update time left by an earlier one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (GlobalFilmsFragment) MainActivity.tabHost.getLastTab().getFragment();
    }

    private static List<String> titles(FilmsListFragment list) {
        // The list fills asynchronously, so this waits first; a list that stays empty never meets
        // the condition.
        waitFor(() -> list.getFilmCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Film) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private TextView bar(int id) {
        return (TextView) activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private SearchView search() {
        return (SearchView) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_bar_textview);
    }

    private static long fetches() {
        // Each fetch shows a progress dialog, so counting ProgressDialogs counts fetches.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void currentAndOtherFilmsOfTheCountryNewestFirstWithPosters() {
        assertEquals(Arrays.asList("Der stille Hafen", "Nachtzug nach Wien", "Die letzte Welle", "Sommer am See"), titles(films));
        assertEquals("4 Filme", bar(R.id.countTextView).getText().toString());
        // the AT-only film was fetched but is not shown for DE
        List<Film> at = DBHelper.getInstance(app).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, "AT");
        assertTrue(at.stream().anyMatch(f -> f.getId().equals("4")));

        ListAdapter adapter = films.mListView.getAdapter();
        // The row is built from the adapter rather than taken from the list's children, so the
        // poster check does not depend on layout.
        ImageView poster = (ImageView) adapter.getView(0, null, films.mListView).findViewById(R.id.film_item_picture);
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void searchFiltersTitlesByCaseInsensitiveSubstring() {
        titles(films);
        // The mixed-case query nACH must still match "Nachtzug nach Wien", while titles without
        // "nach" drop out.
        search().setQuery("nACH", false);
        assertEquals(Arrays.asList("Nachtzug nach Wien"), titles(films));
        // An empty query brings back all four films.
        search().setQuery("", false);
        assertEquals(4, films.getAdapter().getCount());
    }

    @Test
    public void listIsFetchedAgainOnlyAfterFiveMinutes() throws Exception {
        titles(films);
        assertEquals(1, fetches());
        // With the stored films cleared, a new screen can only show films if it fetches again.
        DBHelper.getInstance(app).clearSavedFilms(DBHelper.FilmSection.ALL_MOVIES);

        GlobalFilmsFragment within = start();
        // Within five minutes the new screen does not fetch, so it shows nothing from the cleared
        // store and the dialog count stays at 1.
        assertEquals(0, within.getAdapter().getCount());
        assertEquals(1, fetches());

        // Moving the last update six minutes back puts it past the five-minute limit, so the next
        // start fetches: dialogs go from 1 to 2 and four titles come back.
        setStatic(DBHelper.class, "LAST_SERVER_UPDATE", new Date(System.currentTimeMillis() - 6 * 60000));
        assertEquals(4, titles(start()).size());
        assertEquals(2, fetches());
        // The screen started earlier is not refreshed by the later fetch.
        assertEquals(0, within.getAdapter().getCount());
    }

    @Test
    public void previewRowShowsUpcomingFilmsOldestFirstSearchable() {
        titles(films);
        // Opens the preview as a support fragment tagged VORCHAU, which is added asynchronously.
        films.getView().findViewById(R.id.layout_vorsch).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VORCHAU") != null);
        VorschauFragment preview = (VorschauFragment) activity.getSupportFragmentManager().findFragmentByTag("VORCHAU");
        assertEquals(Arrays.asList("Funkstille", "Das Haus am Ende der Straße"), titles(preview));
        assertEquals("2 Filme", bar(R.id.countVorschauTextView).getText().toString());

        search().setQuery("STILLE", false);
        // The case-insensitive query "STILLE" matches "Der stille Hafen" from the full list and
        // "Funkstille" from the upcoming one, and both show in the preview.
        assertEquals(Arrays.asList("Der stille Hafen", "Funkstille"), titles(preview));
    }

    @Test
    public void oneLoaderFetchesTheFullListThenTheUpcomingOne() {
        AtomicInteger done = new AtomicInteger();
        // The listener counts list callbacks; reaching two means both loads finished through the
        // same loader.
        FilmsListLoader loader = new FilmsListLoader(activity, new TransportListener() {
            public void onComplete(ArrayList<Film> films) {
                done.incrementAndGet();
            }
            public void onComplete(boolean completed) {}
            public void onFailed(Exception e) {}
        }, StarksApp.getType());
        // The two loads start back to back on one loader; the second must still store the two
        // upcoming DE films.
        loader.loadFullFilms();
        loader.loadVorchauFilms();
        waitFor(() -> done.get() == 2);
        assertEquals(2, DBHelper.getInstance(app).getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, "DE").size());
    }

    @Test
    public void aFilmWhoseDateOfAirDoesNotParseCountsAsTheOldest() throws Exception {
        titles(films);
        ArrayList<Film> list = DBHelper.getInstance(app).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, "DE");
        // The air_date "demnächst" is not a date, so this film must sort as the oldest: last in
        // the newest-first list and first in the oldest-first preview.
        list.add(new Film(new JSONObject().put("id", "9").put("title", "Ohne Termin").put("air_date", "demnächst")));
        films.welcomeFilms(list);
        // Index 4 is the last of the five films.
        assertEquals("Ohne Termin", titles(films).get(4));

        films.getView().findViewById(R.id.layout_vorsch).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VORCHAU") != null);
        VorschauFragment preview = (VorschauFragment) activity.getSupportFragmentManager().findFragmentByTag("VORCHAU");
        titles(preview);
        // The same five-film list given to the preview puts the undated film at index 0.
        preview.welcomeFilms(list);
        assertEquals("Ohne Termin", titles(preview).get(0));
    }

    @Test
    public void closingTheSearchShowsTheFilmsStoredForTheCountryNow() {
        titles(films);
        DebeseApp.COUNTRY = "AT";
        // reloadFilmList reads the stored films for the current country, so after the switch to AT
        // a title from the AT list appears.
        films.reloadFilmList();
        assertTrue(titles(films).contains("Bergfeuer"));
    }

    @Test
    public void rowDownloadExchangesKeysOffTheMainThreadAndShowsWhenItFails() {
        titles(films);
        // A real child row is used, since the download updates that row view's state as it
        // proceeds.
        waitFor(() -> films.mListView.getChildCount() > 0);
        View row = films.mListView.getChildAt(0);
        Set<Thread> threads = FilmFragmentTest.requestThreads();
        // the session has ended at the service, so no key is handed out
        HttpClientHelper.CookieManager.getCookieStore().removeAll();
        row.findViewById(R.id.film_item_download_butt).performClick();
        // On failure the row shows the failed text, keeps its download button and hides the
        // progress layout.
        waitFor(() -> row.findViewById(R.id.film_failed_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.film_item_download_butt).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.film_item_progress_layout).getVisibility());
        assertFalse(threads.isEmpty());
        // Requests were made, and none of them ran on the test's main thread.
        assertFalse(threads.contains(Thread.currentThread()));
    }
}
