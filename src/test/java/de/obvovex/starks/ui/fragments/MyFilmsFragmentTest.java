/*
 * Checks the my-films tab. It lists the current country's downloaded films newest first, with a
 * count in the action bar. An edit button toggles a delete mode that reveals each row's back view,
 * and deleting removes the database entry, the film's local files and its row. Setup stores films
 * 1, 2 and 4, opens tab 1 and waits for two rows, since film 4 belongs only to AT. row finds an
 * attached row by its title and fails the test if none matches.
 */
package de.obvovex.starks.ui.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.obvovex.StarksTestCase;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.persist.DBHelperTest;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The my-films tab. */
public class MyFilmsFragmentTest extends StarksTestCase {

    private MainActivity main;
    private ListView list;
    private Film hafen;

    /** Films 1 (DE, AT), 2 (DE) and 4 (AT only) downloaded; the my-films tab open in Germany. */
    @Before
    public void open() throws Exception {
        // The returned film is kept so the test can check its local file paths after deletion.
        hafen = DBHelperTest.stored(app, "1");
        DBHelperTest.stored(app, "2");
        DBHelperTest.stored(app, "4");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 1 is the my-films tab; its fragment view appears asynchronously, hence the
        // wait below.
        MainActivity.tabHost.setCurrentTab(1);
        waitFor(() -> MainActivity.tabHost.getLastTab().getFragment().getView() != null);
        list = (ListView) MainActivity.tabHost.getLastTab().getFragment().getView().findViewById(R.id.films_list_swipe);
        // Two rows, not three, because film 4 is stored only for AT.
        waitFor(() -> list.getChildCount() == 2);
    }

    private TextView bar(int id) {
        return (TextView) main.getSupportActionBar().getCustomView().findViewById(id);
    }

    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(((TextView) v.findViewById(R.id.film_item_name)).getText().toString())) {
                return v;
            }
        }
        // Only rows attached to the list are searched, so a film scrolled off screen is reported
        // as missing as well.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void showsTheCountrysDownloadedFilmsNewestFirst() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.film_item_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Der stille Hafen", "Nachtzug nach Wien"), titles);
        assertEquals("2 Filme", bar(R.id.countMyFilmsTextView).getText().toString());
    }

    @Test
    public void editTogglesDeleteModeAndDeleteRemovesFilesAndRow() {
        TextView edit = bar(R.id.action_bar_left_button);
        assertEquals(main.getString(R.string.film_list_edit), edit.getText().toString());
        // The back view holds the delete control and stays hidden until edit mode is on.
        assertEquals(View.GONE, row("Der stille Hafen").findViewById(R.id.back).getVisibility());
        edit.performClick();
        // While delete mode is on, the button shows the complete label.
        assertEquals(main.getString(R.string.film_list_complete), edit.getText().toString());
        waitFor(() -> row("Der stille Hafen").findViewById(R.id.back).getVisibility() == View.VISIBLE);

        row("Der stille Hafen").findViewById(R.id.back).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertNull(DBHelper.getInstance(app).getFilm("1", DBHelper.FilmSection.MY_MOVIES));
        // Both the finger file and the subtitles file go along with the database entry, while film
        // 2 stays stored.
        assertFalse(new File(hafen.getLocalFingerPath()).exists());
        assertFalse(new File(hafen.getLocalSubtitlesPath()).exists());
        assertNotNull(DBHelper.getInstance(app).getFilm("2", DBHelper.FilmSection.MY_MOVIES));

        edit.performClick();
        assertEquals(main.getString(R.string.film_list_edit), edit.getText().toString());
        // Leaving edit mode hides the delete control on the remaining row again.
        waitFor(() -> row("Nachtzug nach Wien").findViewById(R.id.back).getVisibility() == View.GONE);
    }

    @Test
    public void aFilmDeletedWhileSearchingStaysGone() {
        SearchView search = (SearchView) main.getSupportActionBar().getCustomView().findViewById(R.id.search_bar_textview);
        // Delete mode is switched on before searching, so the filtered row offers delete.
        bar(R.id.action_bar_left_button).performClick();
        search.setQuery("Hafen", false);
        waitFor(() -> list.getChildCount() == 1);
        row("Der stille Hafen").findViewById(R.id.back).performClick();
        waitFor(() -> list.getChildCount() == 0);
        // After a delete under a filter, widening the query to "a" and then clearing it must both
        // leave just film 2; the deleted film must not come back when the filter changes.
        search.setQuery("a", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(1, list.getAdapter().getCount());
    }
}
