/*
 * Drives the film detail page reached by tapping a row of the all-films list after login. It
 * checks the text fields, the description HTML and the poster, and whether download or play is
 * offered. It also checks that the page survives activity recreation and that downloading makes
 * its requests off the main thread. start logs in and waits for four films, and it must run before
 * open, which uses the fields start sets. open taps a row and waits for the tab content fragment
 * to change. requestThreads wraps the default CookieHandler to record which threads make requests.
 */
package de.obvovex.starks.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvovex.StarksTestCase;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.PlayerActivity;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FilmFragmentTest extends StarksTestCase {

    private MainActivity activity;
    private GlobalFilmsFragment films;

    /** Taps the film's row in the all-films list and returns the film page that opens. */
    private View open(int row) {
        FragmentManager fm = activity.getFragmentManager();
        // Remembered so the wait below can tell when the tapped film page has replaced the tab
        // content.
        Fragment before = fm.findFragmentById(android.R.id.tabcontent);
        // A fresh row view is built from the adapter, so the tap works whether or not that row is
        // on screen.
        films.mListView.getAdapter().getView(row, null, films.mListView).findViewById(R.id.front).performClick();
        // The fragment swap happens asynchronously, so the test polls before reading the new
        // fragment.
        waitFor(() -> fm.findFragmentById(android.R.id.tabcontent) != before);
        assertTrue(fm.findFragmentById(android.R.id.tabcontent) instanceof FilmFragment);
        return fm.findFragmentById(android.R.id.tabcontent).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Logged in, the main screen open and its all-films list loaded. */
    private ActivityController<MainActivity> start() throws Exception {
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        films = (GlobalFilmsFragment) MainActivity.tabHost.getLastTab().getFragment();
        // Four is the size of the DE list the test service returns; the tests here rely on rows 0
        // to 2.
        waitFor(() -> films.getFilmCount() == 4);
        return main;
    }

    /** The threads that make the app's requests from now on. */
    static Set<Thread> requestThreads() {
        // A concurrent set, because request threads add to it while the test thread reads it.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // The current handler is captured so the wrapper can delegate to it and cookie handling,
        // and with it the session, stays unchanged.
        CookieHandler cookies = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                // Recording in get marks each request that asks for cookies before being sent; put
                // only delegates.
                threads.add(Thread.currentThread());
                return cookies.get(uri, headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                cookies.put(uri, headers);
            }
        });
        return threads;
    }

    @Test
    public void filmPageShowsDetailsAndOffersPlayOrDownload() throws Exception {
        start();
        View page = open(0);
        assertEquals("Der stille Hafen", text(page, R.id.film_name));
        assertEquals("Ein Fischerdorf wartet auf ein Schiff.", text(page, R.id.film_brief));
        assertEquals("104 Min.", text(page, R.id.film_duration));
        Film film = (Film) films.getAdapter().getItem(0);
        assertEquals("Kinostart: " + film.getAirDate(), text(page, R.id.film_airDate));
        // Compared trimmed, so whitespace around the shown rating does not matter.
        assertEquals("12", text(page, R.id.film_fsk).trim());
        // the page goes in as data, not as a data: URL that its first '#' would cut short
        String html = Shadows.shadowOf((WebView) page.findViewById(R.id.film_description)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Versorgungsschiff") && html.contains("Anna Kreuz") && html.contains("Drehbuch")
                && html.contains("Lena Brandt") && html.contains("Hauke"));
        ImageView poster = (ImageView) page.findViewById(R.id.film_picture);
        // The poster arrives asynchronously; a BitmapDrawable appears once the loaded image is set
        // on the view.
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, page.findViewById(R.id.film_download).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.film_play).getVisibility());

        // without a subtitle URL there is nothing to download
        assertEquals(View.INVISIBLE, open(2).findViewById(R.id.film_download).getVisibility());

        // a downloaded film offers play, which opens the player with it
        Film mine = (Film) films.getAdapter().getItem(1);
        // A local subtitles path plus an entry in MY_MOVIES is what marks this film as downloaded
        // for the page.
        mine.setLocalSubtitlesPath(app.getFilesDir() + "/2.srt");
        DBHelper.getInstance(app).addFilm(mine, DBHelper.FilmSection.MY_MOVIES);
        // Opened after the store, so the page is built from the updated database.
        page = open(1);
        assertEquals(View.GONE, page.findViewById(R.id.film_download).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.film_play).getVisibility());
        page.findViewById(R.id.film_play).performClick();
        // Play starts the player asynchronously, so the test polls before taking the started
        // intent.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The film is passed as JSON text; its id must be 2, the film in row 1.
        assertEquals("2", new JSONObject(player.getStringExtra("film")).getString("id"));
    }

    @Test
    public void filmPageComesBackWhenTheSystemRecreatesIt() throws Exception {
        ActivityController<MainActivity> main = start();
        open(0);
        // recreate destroys and rebuilds the activity the way the system would, so the film page
        // has to come back from saved state.
        activity = main.recreate().get();
        View page = activity.getFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        assertEquals("Der stille Hafen", text(page, R.id.film_name));
    }

    @Test
    public void downloadFromFilmPageExchangesKeysOffTheMainThread() throws Exception {
        start();
        View page = open(0);
        // Installed after the page is open, so only requests from the download onward are
        // recorded.
        Set<Thread> threads = requestThreads();
        page.findViewById(R.id.film_download).performClick();
        // The play button becoming visible marks the download as finished.
        waitFor(() -> page.findViewById(R.id.film_play).getVisibility() == View.VISIBLE);
        assertFalse(threads.isEmpty());
        // Under Robolectric the test runs on the main thread, so this shows no request ran there.
        assertFalse(threads.contains(Thread.currentThread()));
    }
}
