/*
 * Tests the film store in DBHelper: sections of films per country, local file paths, download
 * flags, expiry of old films and behaviour under concurrent writes. stored builds the state a
 * finished download leaves behind, which is the service's film with its fingerprint and subtitle
 * files on disk and a row in the my-films section. The other tests use it for films the app has
 * stored. Timing is forced by editing state directly: LAST_SERVER_UPDATE through reflection, and
 * savedDate through SQL.
 */
package de.obvovex.persist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.starks.StarksApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;

import org.junit.Test;

import static de.obvovex.persist.DBHelper.FilmSection.ALL_MOVIES;
import static de.obvovex.persist.DBHelper.FilmSection.MY_MOVIES;
import static de.obvovex.persist.DBHelper.FilmSection.PREVIEW_MOVIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The film store and the app settings kept with it. */
public class DBHelperTest extends StarksTestCase {

    /** The service's film with this id as a download leaves it: its files on disk, stored in my films. */
    public static Film stored(Context app, String id) throws Exception {
        // Asks the film service for all films and picks the one with this id, failing with an
        // AssertionError if none matches.
        for (Film f : new HttpClientHelper(app, StarksApp.getType()).getAllFilms()) {
            if (f.getId().equals(id)) {
                // Both files are named after the film's title in the media folder, and each holds
                // just the id as bytes.
                File finger = new File(FSHelper.getMediaFolderPath(app), f.getTitle() + ".fpr");
                File subtitles = new File(FSHelper.getMediaFolderPath(app), f.getTitle() + ".srt");
                Files.write(finger.toPath(), id.getBytes());
                Files.write(subtitles.toPath(), id.getBytes());
                f.setLocalFingerPath(finger.getPath());
                f.setLocalSubtitlesPath(subtitles.getPath());
                DBHelper.getInstance(app).addFilm(f, MY_MOVIES);
                return f;
            }
        }
        throw new AssertionError("no film " + id);
    }

    private static List<String> ids(List<Film> films) {
        List<String> ids = new ArrayList<String>();
        for (Film f : films) {
            ids.add(f.getId());
        }
        return ids;
    }

    @Test
    public void filmsStoredPerSectionAndCountryKeepLocalPaths() throws Exception {
        DBHelper db = DBHelper.getInstance(app);
        db.setFilmSet(new HttpClientHelper(app, StarksApp.getType()).getAllFilms(), ALL_MOVIES);
        Film mine = stored(app, "2");

        // The all-films section filters by country. DE lacks film 4, and AT lacks films 2 and 7.
        assertEquals(Arrays.asList("1", "2", "3", "5", "6", "7"), ids(db.getSavedFilms(ALL_MOVIES, "DE")));
        assertEquals(Arrays.asList("1", "3", "4", "5", "6"), ids(db.getSavedFilms(ALL_MOVIES, "AT")));
        // Film 2, the only stored film, is missing in AT, so my films there is empty.
        assertTrue(db.getSavedFilms(MY_MOVIES, "AT").isEmpty());
        Film back = db.getSavedFilms(MY_MOVIES, "DE").get(0);
        assertEquals(mine.getLocalFingerPath(), back.getLocalFingerPath());
        assertEquals(mine.getLocalSubtitlesPath(), back.getLocalSubtitlesPath());
        // Local paths belong to the my-films row only; the all-films row for the same id keeps an
        // empty subtitle path.
        assertEquals("", db.getFilm("2", ALL_MOVIES).getLocalSubtitlesPath());

        // deleteFilm removes the film from my films but leaves its all-films row.
        db.deleteFilm("2");
        assertNull(db.getFilm("2", MY_MOVIES));
        assertNotNull(db.getFilm("2", ALL_MOVIES));
    }

    @Test
    public void listsCountAsDownloadedPerSectionForFiveMinutes() throws Exception {
        // Setting one section, even with an empty list, marks only that section as downloaded.
        DBHelper.getInstance(app).setFilmSet(new ArrayList<Film>(), PREVIEW_MOVIES);
        assertTrue(DBHelper.isAlreadyDownloaded(PREVIEW_MOVIES));
        assertFalse(DBHelper.isAlreadyDownloaded(ALL_MOVIES));
        assertFalse(DBHelper.isAlreadyDownloaded(MY_MOVIES));

        // Moving the last update six minutes back makes the same section count as not downloaded.
        setStatic(DBHelper.class, "LAST_SERVER_UPDATE", new Date(System.currentTimeMillis() - 6 * 60000));
        assertFalse(DBHelper.isAlreadyDownloaded(PREVIEW_MOVIES));
    }

    @Test
    public void lastFilmComesBackUntilItsWeekIsOver() throws Exception {
        assertNull(DebeseApp.loadLastFilm(app));
        Film old = stored(app, "1");
        Film fresh = stored(app, "2");
        DebeseApp.saveLastFilm(app, old);
        assertEquals(old.getLocalSubtitlesPath(), DebeseApp.loadLastFilm(app).getLocalSubtitlesPath());

        // SQLite's datetime('now', '-8 days') dates film 1 eight days back, past its week, while
        // film 2 keeps its current date.
        DBHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE films SET savedDate = datetime('now', ?) WHERE id = ?", new Object[] {"-8 days", "1"});
        DebeseApp.deleteMoviesOlder(app);
        // Removing old films also stops film 1 from coming back as the last film and deletes both
        // of its files; film 2 and its files stay.
        assertNull(DebeseApp.loadLastFilm(app));
        assertFalse(new File(old.getLocalFingerPath()).exists());
        assertFalse(new File(old.getLocalSubtitlesPath()).exists());
        assertNotNull(DBHelper.getInstance(app).getFilm("2", MY_MOVIES));
        assertTrue(new File(fresh.getLocalSubtitlesPath()).exists());
    }

    @Test
    public void readWhileASetIsWrittenWaitsForIt() throws Exception {
        DBHelper db = DBHelper.getInstance(app);
        CountDownLatch writing = new CountDownLatch(1);
        // getJson signals that the write has begun and then stalls for half a second. The main
        // thread therefore reads while the writer is still inside setFilmSet.
        Film slow = new Film(new HttpClientHelper(app, StarksApp.getType()).getAllFilms().get(0).getJson()) {
            @Override
            public JSONObject getJson() {
                writing.countDown();
                LockSupport.parkNanos(500000000L);
                return super.getJson();
            }
        };
        Thread writer = new Thread(() -> db.setFilmSet(new ArrayList<Film>(Arrays.asList(slow)), ALL_MOVIES));
        writer.start();
        writing.await();
        // The read must return the finished set, film 1, and not an empty or partial list.
        assertEquals(Arrays.asList("1"), ids(db.getSavedFilms(ALL_MOVIES, "DE")));
        writer.join();
        assertTrue(DBHelper.isAlreadyDownloaded(ALL_MOVIES));
    }

    @Test
    public void filmLookupClosesItsCursor() throws Exception {
        stored(app, "2");
        List<Cursor> cursors = new ArrayList<Cursor>();
        // The cursor factory records each cursor it creates but always returns the first, so that
        // cursor's state shows whether getFilm closed it.
        DBHelper db = new DBHelper(app, null, (d, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(0);
        }, 0);
        assertNotNull(db.getFilm("2", MY_MOVIES));
        assertTrue(cursors.get(0).isClosed());
        db.close();
    }
}
