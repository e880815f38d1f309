/*
 * Checks the salutation picker popup. It preselects the radio button that matches the SALUTATION
 * extra. OK returns RESULT_OK with the newly chosen salutation, and cancel returns
 * RESULT_CANCELED.
 */
package de.obvovex.starks.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SalutationPopupActivityTest extends StarksTestCase {

    private SalutationPopupActivity open(int salutation) {
        // The extra carries the displayed text, resolved here from the resource id, so the popup
        // has to match it against its own strings.
        Intent intent = new Intent(app, SalutationPopupActivity.class).putExtra("SALUTATION", app.getString(salutation));
        return Robolectric.buildActivity(SalutationPopupActivity.class, intent).setup().get();
    }

    private static boolean checked(Activity popup, int id) {
        return ((RadioButton) popup.findViewById(id)).isChecked();
    }

    @Test
    public void preselectsPassedSalutationAndOkReturnsChosenOne() {
        SalutationPopupActivity popup = open(R.string.register_salutation_mrs);
        assertTrue(checked(popup, R.id.select_salutation_mrs_radio));
        assertFalse(checked(popup, R.id.select_salutation_mr_radio));
        // Clicking the row layout rather than the radio button itself must still move the
        // selection.
        popup.findViewById(R.id.select_salutation_mr_layout).performClick();
        popup.findViewById(R.id.select_salutation_ok_text).performClick();
        ShadowActivity result = Shadows.shadowOf(popup);
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The result carries the string for the new choice, Mr, not the preselected Mrs.
        assertEquals(app.getString(R.string.register_salutation_mr), result.getResultIntent().getStringExtra("SALUTATION"));
    }

    @Test
    public void cancelReturnsCanceled() {
        SalutationPopupActivity popup = open(R.string.register_salutation_mr);
        assertTrue(checked(popup, R.id.select_salutation_mr_radio));
        // The selection changes before cancel, which checks that cancel ignores it and only
        // reports a cancelled result.
        popup.findViewById(R.id.select_salutation_mrs_layout).performClick();
        popup.findViewById(R.id.select_salutation_cancel_text).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(popup).getResultCode());
    }
}
