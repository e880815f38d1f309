/*
 * Checks that the terms screen loads the terms page from the asset folder of the device language,
 * falling back to German, and that its button closes the screen. Each case sets the default
 * locale. The finally block restores it, so later tests see the device locale again.
 */
package de.obvovex.starks.ui;

import android.webkit.WebView;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TermsActivityTest extends StarksTestCase {

    @Test
    public void loadsTermsOfDeviceLanguageAndOkCloses() throws Exception {
        Locale device = Locale.getDefault();
        try {
            // English has its own page; a language without one gets the German page
            for (String[] lang : new String[][] {{"en", "en"}, {"it", "de"}}) {
                Locale.setDefault(new Locale(lang[0]));
                TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
                WebView page = (WebView) terms.findViewById(R.id.terms_webview_id);
                assertEquals("file:///android_asset/" + lang[1] + "/TermsConditions.html", Shadows.shadowOf(page).getLastLoadedUrl());
                // Opening and closing the asset proves the expected file really exists, not just
                // that a matching URL string was built.
                app.getAssets().open(lang[1] + "/TermsConditions.html").close();
                terms.findViewById(R.id.terms_layout_button_id).performClick();
                assertTrue(terms.isFinishing());
            }
        } finally {
            Locale.setDefault(device);
        }
    }
}
