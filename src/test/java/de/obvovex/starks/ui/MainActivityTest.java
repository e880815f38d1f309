/*
 * Checks the main screen: its five tabs and the action bar each sets, the removal of saved films
 * older than a week when it starts, the licence download that must change nothing when refused,
 * the update prompt, and the FB note shown when FB login was chosen. tabHost is a static field of
 * MainActivity, so each lookup reads the screen built last. start builds the screen and waits for
 * the all-films list to load, so no fetch runs past the test; tab switches tabs and returns the
 * fragment then shown, and bar finds views in the action bar the current tab has set.
 */
package de.obvovex.starks.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;

import com.nortaren.lars_demo_content_update.Settings;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.fragments.FBNoteFragment;
import de.obvovex.starks.ui.fragments.FilmsListFragment;
import de.obvovex.starks.ui.fragments.FriendsFragment;
import de.obvovex.starks.ui.fragments.GlobalFilmsFragment;
import de.obvovex.starks.ui.fragments.MyFilmsFragment;
import de.obvovex.starks.ui.fragments.SettingsFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends StarksTestCase {

    private MainActivity activity;

    /** Starts the main screen and lets its film list finish loading, so no fetch outlives the test. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read right after setup, getLastTab gives the fragment of the start tab, the all-films
        // list.
        FilmsListFragment list = (FilmsListFragment) MainActivity.tabHost.getLastTab().getFragment();
        // A count above zero means the list's fetch has finished and filled it.
        waitFor(() -> list.getFilmCount() > 0);
    }

    private Fragment tab(int n) {
        MainActivity.tabHost.setCurrentTab(n);
        // An always-true condition only lets the tab change and its fragment be built before it is
        // read.
        waitFor(() -> true);
        return MainActivity.tabHost.getLastTab().getFragment();
    }

    private View bar(int id) {
        // Views are looked up in the custom view the current tab installed, so the same id can
        // give a different view after a tab change.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private MainActivity.ActionBarState.Type barType() {
        return activity.getCurrentActionBarType().type;
    }

    @Test
    public void fiveTabsEachWithItsActionBar() {
        start();
        assertTrue(MainActivity.tabHost.getLastTab().getFragment() instanceof GlobalFilmsFragment);
        assertNotNull(bar(R.id.countTextView));
        // No FB note is shown by default, since FB login was not chosen.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fb_note_content));

        assertTrue(tab(1) instanceof MyFilmsFragment);
        assertEquals(MainActivity.ActionBarState.Type.MY_FILMS_LIST, barType());
        assertNotNull(bar(R.id.countMyFilmsTextView));

        // The friends tab shows its text and hides both the right button and the search bar.
        Fragment friends = tab(3);
        assertTrue(friends instanceof FriendsFragment);
        assertTrue(friends.getView().findViewById(R.id.friends_text).isShown());
        assertEquals(View.GONE, bar(R.id.action_bar_right_button).getVisibility());
        assertEquals(View.GONE, bar(R.id.search_bar_textview).getVisibility());

        assertTrue(tab(4) instanceof SettingsFragment);
        assertEquals(MainActivity.ActionBarState.Type.SETTINGS, barType());

        assertTrue(tab(0) instanceof GlobalFilmsFragment);
        assertEquals(MainActivity.ActionBarState.Type.ALL_FILMS_LIST, barType());
        assertEquals(View.VISIBLE, bar(R.id.search_bar_textview).getVisibility());

        // the player tab opens the player and hands back to the list tab
        tab(2);
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Back on tab 0 means the player tab only launches the player and does not stay selected.
        assertEquals(0, MainActivity.tabHost.getCurrentTab());
    }

    private static Film film(String id) throws Exception {
        // Builds the smallest film JSON used here: id, title, air date and one country.
        return new Film(new JSONObject().put("id", id).put("title", "Film " + id).put("air_date", "01.01.2020")
                .put("countries", new JSONArray().put("DE")));
    }

    @Test
    public void resumeRemovesWeekOldFilmsAndStoresNoRefusedLicence() throws Exception {
        DBHelper db = DBHelper.getInstance(app);
        db.addFilm(film("1"), DBHelper.FilmSection.MY_MOVIES);
        db.addFilm(film("2"), DBHelper.FilmSection.MY_MOVIES);
        // savedDate is moved back with SQLite's datetime('now', modifier): film 1 to 8 days ago
        // and film 2 to 6 days ago, one on each side of the week limit.
        db.getWritableDatabase().execSQL("UPDATE films SET savedDate = datetime('now', ?) WHERE id = ?", new Object[] {"-8 days", "1"});
        db.getWritableDatabase().execSQL("UPDATE films SET savedDate = datetime('now', ?) WHERE id = ?", new Object[] {"-6 days", "2"});
        SharedPreferences ids = app.getSharedPreferences("License_Config", Context.MODE_PRIVATE);
        // Copied so the later comparison is against the ids as they were before the screen
        // started.
        Map<String, ?> before = new HashMap<>(ids.getAll());

        start();
        // Starting the screen deletes film 1 (8 days old) and keeps film 2 (6 days old).
        assertNull(db.getFilm("1", DBHelper.FilmSection.MY_MOVIES));
        assertNotNull(db.getFilm("2", DBHelper.FilmSection.MY_MOVIES));

        // The licence download task is reached through the private licenseDownloader field by
        // reflection; renaming that field breaks this test.
        Field f = MainActivity.class.getDeclaredField("licenseDownloader");
        f.setAccessible(true);
        AsyncTask<?, ?, ?> download = (AsyncTask<?, ?, ?>) f.get(activity);
        waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
        // A refused licence must leave no licence file, no changed ids and an open screen.
        assertFalse(new File(app.getFilesDir(), Settings.LICENSE_FILE).exists());
        assertEquals(before, ids.getAll());
        assertFalse(activity.isFinishing());
        // Only film 2 is left in the my-films tab.
        assertEquals(1, ((FilmsListFragment) tab(1)).getFilmCount());
    }

    @Test
    public void updatePromptShowsOnceAndOpensTheStore() {
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.update_starks), Shadows.shadowOf(prompt).getMessage().toString());
        // The positive button opens the store with a VIEW intent, which may be started after the
        // click returns.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        // the all-films page is made again on its tab's return: no second prompt
        tab(1);
        tab(0);
        // Progress dialogs from list loading are also recorded as shown, so they are filtered out
        // before counting prompts.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
    }

    @Test
    public void fbNoteWhenChosenKeepsCheckboxAndOkMarksItSeen() {
        // With FB login chosen, the note fragment is placed in fb_note_content when the screen
        // starts.
        DebeseApp.setFBLoginChosen(app, true);
        start();
        Fragment note = activity.getFragmentManager().findFragmentById(R.id.fb_note_content);
        assertTrue(note instanceof FBNoteFragment);
        CheckBox box = (CheckBox) note.getView().findViewById(R.id.fb_setting_checkbox);
        assertFalse(box.isChecked());
        // Ticking the box turns FB posting on at once but does not mark the note seen.
        box.performClick();
        assertTrue(DebeseApp.isFBPostEnabled(app));
        assertFalse(DebeseApp.isFBNoteSeen(app));

        // Only OK removes the note and marks it seen.
        note.getView().findViewById(R.id.fb_settings_button_ok).performClick();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fb_note_content));
        assertTrue(DebeseApp.isFBNoteSeen(app));
    }
}
