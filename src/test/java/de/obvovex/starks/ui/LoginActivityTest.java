package de.obvovex.starks.ui;

import android.content.Intent;
import android.widget.EditText;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends StarksTestCase {

    private LoginActivity fill(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(password);
        activity.findViewById(R.id.login_register_butt).performClick();
        return activity;
    }

    @Test
    public void loginStoresTokenKeysAndEmailThenOpensMain() {
        LoginActivity activity = fill(EMAIL, PASSWORD);
        waitFor(() -> !DebeseApp.getEmail(app).isEmpty());
        assertFalse(DebeseApp.getAccessToken(app).isEmpty());
        assertFalse(DebeseApp.getPrivateKey(app).isEmpty());
        assertFalse(DebeseApp.getPublicKey(app).isEmpty());
        assertEquals(EMAIL, DebeseApp.getEmail(app));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badInputGivesItsToastAndNoRequest() {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        fill("test@example", PASSWORD);
        assertEquals(app.getString(R.string.register_email_validation), ShadowToast.getTextOfLatestToast());
        for (String password : new String[] {"gehe1", "geheim!"}) {
            ShadowToast.reset();
            fill(EMAIL, password);
            assertEquals(app.getString(R.string.register_password_validation), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(requests.isEmpty());
    }

    @Test
    public void refusedLoginShowsServiceErrorAndStoresNothing() {
        LoginActivity activity = fill(EMAIL, "falsch1");
        waitFor(() -> "E-Mail-Adresse oder Passwort ist falsch.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DebeseApp.getAccessToken(app).isEmpty());
        assertTrue(DebeseApp.getPrivateKey(app).isEmpty());
        assertTrue(DebeseApp.getEmail(app).isEmpty());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
