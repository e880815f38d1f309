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

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A film downloaded from the all-films row or the film page. */
public class FilesLoaderTest extends StarksTestCase {

    private MainActivity main;
    /** AsyncTasks started after holdTasks(), kept until the test runs them. */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    /** Opens the main screen and returns the all-films row showing this title. */
    private View row(String title) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.films_list);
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
        HttpClientHelper helper = login();
        View row = row("Der stille Hafen");
        holdTasks();
        row.findViewById(R.id.film_item_download_butt).performClick();
        // the keys are exchanged in the background; the download's task is started after that
        waitFor(() -> !tasks.isEmpty());
        // the progress posted by the download is shown once 8 s have passed: it is spoken then
        Thread.sleep(9100);
        new Thread(tasks.get(0)).start();
        waitFor(() -> MainActivity.tabHost.getCurrentTab() == 1);

        assertEquals(100, ((ProgressBar) row.findViewById(R.id.film_item_progress_bar)).getProgress());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.film_saved_text).getVisibility());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().matches("\\d+%"));

        Film film = DBHelper.getInstance(app).getFilm("1", DBHelper.FilmSection.MY_MOVIES);
        assertTrue(new File(film.getLocalFingerPath()).length() > 0);
        assertEquals(film.getSubTitleFileInfo(), new File(film.getLocalSubtitlesPath()).length());
        Method decrypt = HttpClientHelper.class.getDeclaredMethod("decryptKey", String.class);
        decrypt.setAccessible(true);
        assertEquals(FilmService.symKey("1"), decrypt.invoke(helper, DebeseApp.getSymKey(app, "1")));
    }

    @Test
    public void noSymKeyMeansNoDownloadFromFilmPage() throws Exception {
        // a key pair but no session at the service: the key exchange is refused
        new HttpClientHelper(app, StarksApp.getType()).generateKeyPair();
        row("Der stille Hafen").findViewById(R.id.front).performClick();
        waitFor(() -> main.findViewById(R.id.film_download) != null);
        holdTasks();
        View download = main.findViewById(R.id.film_download);
        download.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertTrue(DebeseApp.getSymKey(app, "1").isEmpty());
        assertTrue(tasks.isEmpty());
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadRemovesTheFilmsDataAndShowsFailedText() throws Exception {
        login();
        // the subtitles can't be written (a folder stands where their file goes); the fingerprint can
        File media = new File(FSHelper.getMediaFolderPath(app));
        assertTrue(new File(media, "Nachtzug nach Wien.srt").mkdirs());
        View row = row("Nachtzug nach Wien");
        row.findViewById(R.id.film_item_download_butt).performClick();
        waitFor(() -> row.findViewById(R.id.film_failed_text).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, row.findViewById(R.id.film_item_download_butt).getVisibility());
        assertNull(DBHelper.getInstance(app).getFilm("2", DBHelper.FilmSection.MY_MOVIES));
        assertFalse(new File(media, "Nachtzug nach Wien.fpr").exists());
    }

    /** A load() listener that does nothing; one that ends its download asks the held task to run when its name is looked up. */
    private FileLoadProgressListener listener(String title, final boolean endsOnLookup) {
        return new FileLoadProgressListener(null, null, title, 0, null) {
            @Override
            public String getFilmName() {
                if (endsOnLookup) {
                    tasks.remove(0).run();
                }
                return filmName;
            }
            public void onProgressUpdate(int percentage) {}
            public void onStarted() {}
            public void onComplete() {}
            public void onFailed(String errorMessage) {}
        };
    }

    @Test
    public void downloadEndingWhileARowLooksForItsDownloadLosesNoOther() throws Exception {
        holdTasks();
        FilesLoader loader = new FilesLoader(app, new TransportListener() {
            public void onComplete(ArrayList<Film> films) {}
            public void onComplete(boolean completed) {}
            public void onFailed(Exception e) {}
        }, StarksApp.getType());
        // the first download (a film without files: it fails) ends while the list is searched for the second
        loader.load(new Film(new JSONObject()), listener("Erster", true));
        loader.load(new Film(new JSONObject()), listener("Zweiter", false));
        assertTrue(FilesLoader.findExistigProgressAndAttachElements(new Film(new JSONObject().put("title", "Zweiter")), null, null, null));
    }
}
