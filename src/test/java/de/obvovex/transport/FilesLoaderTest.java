package de.obvovex.transport;

import android.app.ProgressDialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.persist.FSHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.LoginActivity;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.stub.FilmService;
import de.obvovex.utils.Speaker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a film downloaded from the all-films row or the film page. */
public class FilesLoaderTest extends StarksTestCase {

    private MainActivity main;
    /** AsyncTasks started after holdTasks(), kept until the test runs them. */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void newSpeaker() throws Exception {
        setStatic(Speaker.class, "tts", null);
        setStatic(Speaker.class, "ready", false);
    }

    /** Opens the main screen and returns the all-films row showing this title. */
    private View row(String title) {
        long t0=System.currentTimeMillis();main = Robolectric.buildActivity(MainActivity.class).setup().get();System.err.println("TT setup "+(System.currentTimeMillis()-t0));
        ListView list = (ListView) main.findViewById(R.id.films_list);
        waitFor(() -> list.getAdapter().getCount() > 0);System.err.println("TT count "+(System.currentTimeMillis()-t0));
        waitFor(() -> find(list, title) != null);
        return find(list, title);
    }

    private static View find(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(((TextView) v.findViewById(R.id.film_item_name)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @Test
    public void downloadFromListRowStoresFilmInMyFilms() throws Exception {
        long t0=System.currentTimeMillis();HttpClientHelper helper = login();System.err.println("TT login "+(System.currentTimeMillis()-t0));
        View row = row("Der stille Hafen");
        System.err.println("TT row "+(System.currentTimeMillis()-t0));row.findViewById(R.id.film_item_download_butt).performClick();System.err.println("TT click "+(System.currentTimeMillis()-t0));
        Thread.sleep(9100);
        waitFor(() -> MainActivity.tabHost.getCurrentTab() == 1);System.err.println("TT done "+(System.currentTimeMillis()-t0));

        assertEquals(100, ((ProgressBar) row.findViewById(R.id.film_item_progress_bar)).getProgress());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.film_saved_text).getVisibility());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(((TextView) row.findViewById(R.id.film_item_complete_label)).getText(), shadowOf(tts).getLastSpokenText());

        Film film = DBHelper.getInstance(app).getFilm("1", DBHelper.FilmSection.MY_MOVIES);
        assertTrue(new File(film.getLocalFingerPath()).length() > 0);
        assertEquals(film.getSubTitleFileInfo(), new File(film.getLocalSubtitlesPath()).length());
        Method decrypt = HttpClientHelper.class.getDeclaredMethod("decryptKey", String.class);
        decrypt.setAccessible(true);
        assertEquals(FilmService.symKey("1"), decrypt.invoke(helper, DebeseApp.getSymKey(app, "1")));
    }
}
