package de.obvovex.starks.ui;

import android.content.Intent;
import android.widget.EditText;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
}
