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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FilmFragmentTest extends StarksTestCase {

    private MainActivity activity;
    private GlobalFilmsFragment films;

    /** Taps the film's row in the all-films list and returns the film page that opens. */
    private View open(int row) {
        FragmentManager fm = activity.getFragmentManager();
        Fragment before = fm.findFragmentById(android.R.id.tabcontent);
        films.mListView.getAdapter().getView(row, null, films.mListView).findViewById(R.id.front).performClick();
        waitFor(() -> fm.findFragmentById(android.R.id.tabcontent) != before);
        assertTrue(fm.findFragmentById(android.R.id.tabcontent) instanceof FilmFragment);
        return fm.findFragmentById(android.R.id.tabcontent).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void filmPageShowsDetailsAndOffersPlayOrDownload() throws Exception {
        login();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        films = (GlobalFilmsFragment) MainActivity.tabHost.getLastTab().getFragment();
        waitFor(() -> films.getFilmCount() == 4);

        View page = open(0);
        assertEquals("Der stille Hafen", text(page, R.id.film_name));
        assertEquals("Ein Fischerdorf wartet auf ein Schiff.", text(page, R.id.film_brief));
        assertEquals("104 Min.", text(page, R.id.film_duration));
        Film film = (Film) films.getAdapter().getItem(0);
        assertEquals("Kinostart: " + film.getAirDate(), text(page, R.id.film_airDate));
        assertEquals("12", text(page, R.id.film_fsk).trim());
        String html = Shadows.shadowOf((WebView) page.findViewById(R.id.film_description)).getLastLoadData().data;
        assertTrue(html.contains("Versorgungsschiff") && html.contains("Anna Kreuz") && html.contains("Drehbuch")
                && html.contains("Lena Brandt") && html.contains("Hauke"));
        ImageView poster = (ImageView) page.findViewById(R.id.film_picture);
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, page.findViewById(R.id.film_download).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.film_play).getVisibility());

        // without a subtitle URL there is nothing to download
        assertEquals(View.INVISIBLE, open(2).findViewById(R.id.film_download).getVisibility());

        // a downloaded film offers play, which opens the player with it
        Film mine = (Film) films.getAdapter().getItem(1);
        mine.setLocalSubtitlesPath(app.getFilesDir() + "/2.srt");
        DBHelper.getInstance(app).addFilm(mine, DBHelper.FilmSection.MY_MOVIES);
        page = open(1);
        assertEquals(View.GONE, page.findViewById(R.id.film_download).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.film_play).getVisibility());
        page.findViewById(R.id.film_play).performClick();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("2", new JSONObject(player.getStringExtra("film")).getString("id"));
    }
}
