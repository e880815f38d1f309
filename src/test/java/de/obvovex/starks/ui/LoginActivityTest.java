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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends StarksTestCase {

    private LoginActivity fill(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(password);
        // This button submits the login form despite its name.
        activity.findViewById(R.id.login_register_butt).performClick();
        return activity;
    }

    @Test
    public void loginStoresTokenKeysAndEmailThenOpensMain() {
        LoginActivity activity = fill(EMAIL, PASSWORD);
        // The test waits on the email. The token and both keys are then expected to be stored
        // already.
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
        // AsyncTasks are collected here instead of run, so any request started during validation
        // would show up in this list.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // A malformed address must be rejected before the password is looked at.
        fill("test@example", PASSWORD);
        assertEquals(app.getString(R.string.register_email_validation), ShadowToast.getTextOfLatestToast());
        // Two passwords of 5 and 7 characters, the second with punctuation. Each must fail
        // validation on its own.
        for (String password : new String[] {"gehe1", "geheim!"}) {
            // Cleared so the assert below sees this round's toast, not the previous one.
            ShadowToast.reset();
            fill(EMAIL, password);
            assertEquals(app.getString(R.string.register_password_validation), ShadowToast.getTextOfLatestToast());
        }
        // No task was queued, so nothing was sent to the service.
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

    @Test
    public void unreadableAnswerOfTheLoginPageIsNoLogin() {
        // the service answers its login page with a maintenance page instead of its JSON
        ResponseCache.setDefault(new ResponseCache() {
            // HttpURLConnection asks the default ResponseCache first and uses a returned response
            // without going to the network. An https request needs a SecureCacheResponse.
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return uri.getPath().endsWith("/login.json") ? new SecureCacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        // The null key carries the status line, so the HTML page reads as a
                        // successful answer.
                        return Collections.singletonMap(null, Arrays.asList("HTTP/1.1 200 OK"));
                    }
                    public InputStream getBody() {
                        return new ByteArrayInputStream("<html>Wartungsarbeiten</html>".getBytes());
                    }
                    public String getCipherSuite() { return null; }
                    public List<Certificate> getLocalCertificateChain() { return null; }
                    public List<Certificate> getServerCertificateChain() { return null; }
                    public Principal getPeerPrincipal() { return null; }
                    public Principal getLocalPrincipal() { return null; }
                } : null;
            }
            public CacheRequest put(URI uri, URLConnection conn) { return null; }
        });
        try {
            LoginActivity activity = fill(EMAIL, PASSWORD);
            // Waits for either outcome, so a wrong login fails the asserts below instead of
            // hanging the test.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !DebeseApp.getEmail(app).isEmpty());
            assertTrue(DebeseApp.getPrivateKey(app).isEmpty());
            assertTrue(DebeseApp.getEmail(app).isEmpty());
            assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        } finally {
            // The default cache is shared by the whole JVM and would keep answering later tests'
            // logins.
            ResponseCache.setDefault(null);
        }
    }
}
