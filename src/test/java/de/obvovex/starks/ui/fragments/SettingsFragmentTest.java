package de.obvovex.starks.ui.fragments;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.LoginActivity;
import de.obvovex.starks.ui.MainActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends StarksTestCase {

    private MainActivity main;

    private void open(int row) {
        main.findViewById(row).performClick();
        waitFor(() -> true);
    }

    private void back() {
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_button).performClick();
    }

    @Test
    public void pagesFacebookToggleAndLogout() throws Exception {
        HttpClientHelper helper = login();
        helper.sendPublicKey();
        assertFalse(helper.getKeyFromServer("1").isEmpty());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.tabHost.setCurrentTab(4);
        waitFor(() -> main.findViewById(R.id.setting_logout) != null);

        int[] rows = {R.id.setting_instruction, R.id.setting_help, R.id.setting_kontakt, R.id.setting_impressum, R.id.setting_terms_conds};
        String[] pages = {"Introductions", "Help", "Contact", "Imprint", "TermsConditions"};
        String language = Locale.getDefault().getLanguage();
        for (int i = 0; i < rows.length; i++) {
            open(rows[i]);
            String page = language + "/" + pages[i] + ".html";
            assertEquals("file:///android_asset/" + page, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
            app.getAssets().open(page).close();
            back();
            assertEquals(null, main.findViewById(R.id.webView));
        }

        boolean post = StarksApp.isFBPostEnabled(app);
        open(R.id.setting_social_media);
        main.findViewById(R.id.fb_setting_checkbox).performClick();
        assertEquals(!post, StarksApp.isFBPostEnabled(app));
        back();
        open(R.id.setting_social_media);
        assertEquals(!post, ((CheckBox) main.findViewById(R.id.fb_setting_checkbox)).isChecked());
        back();

        open(R.id.setting_logout);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("message"));
        assertEquals("", DebeseApp.getAccessToken(app));
        // the service has ended the session: the key is no longer handed out
        assertEquals("", helper.getKeyFromServer("1"));
    }

    @Test
    public void answerThatTheSessionEndedLogsOut() throws Exception {
        login();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the session cookie is gone, so the service answers with its "please log in again" text
        HttpClientHelper.CookieManager.getCookieStore().removeAll();
        assertEquals("", new HttpClientHelper(main, StarksApp.getType()).getKeyFromServer("1"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(main.getString(R.string.please_login_again), next.getStringExtra("message"));
        assertEquals("", DebeseApp.getAccessToken(app));
    }

    @Test
    public void settingsPageComesBackWhenTheSystemRecreatesIt() throws Exception {
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        MainActivity.tabHost.setCurrentTab(4);
        waitFor(() -> main.findViewById(R.id.setting_help) != null);
        open(R.id.setting_help);
        main = controller.recreate().get();
        String page = "file:///android_asset/" + Locale.getDefault().getLanguage() + "/Help.html";
        assertEquals(page, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
