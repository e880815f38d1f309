/*
 * Checks what the application sets up when it starts, how the launcher entry routes a user with or
 * without a saved access token, and that the session cookie from a login is kept in storage. The
 * tests use the app instance, the login helper and waitFor from the base test case, and await the
 * country lookup with waitFor instead of assuming it is done. The first test clears the stored
 * preferences and calls onCreate a second time, so it first lets the runner's own start finish its
 * lookup.
 */
package de.obvovex.starks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.http.PersistCookieStore;
import de.obvovex.starks.ui.LoginActivity;
import de.obvovex.starks.ui.MainActivity;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StarksAppTest extends StarksTestCase {

    /**
     * The country code and the other app settings checked here are read from the preference file
     * named "debesefilms.de", under the key COUNTRY.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("debesefilms.de", Context.MODE_PRIVATE);
    }

    @Test
    public void startInstallsCookieStoreLicenceIdsAndCountry() {
        // the lookup of the test's own start is done before the start runs again
        waitFor(() -> prefs().contains("COUNTRY"));
        // COUNTRY is set to something other than the expected "DE", so the final wait can only
        // pass once this start's lookup has set it again.
        DebeseApp.COUNTRY = "XX";
        // commit writes synchronously, so onCreate below starts from empty preferences and must
        // repeat the country lookup.
        prefs().edit().clear().commit();
        app.onCreate();
        // onCreate must install the helper's cookie manager as the JVM-wide default handler,
        // backed by the store that persists cookies.
        assertSame(HttpClientHelper.CookieManager, CookieHandler.getDefault());
        assertTrue(HttpClientHelper.CookieManager.getCookieStore() instanceof PersistCookieStore);
        assertFalse(StarksApp.rooted);
        // The licence ids are compared against the exact strings onCreate writes into the
        // License_Config preferences.
        SharedPreferences licence = app.getSharedPreferences("License_Config", Context.MODE_PRIVATE);
        assertEquals("<STARKS_XTR_ID>", licence.getString("xtr_id", null));
        assertEquals("<STARKS_REFDB_ID>", licence.getString("refdb_id", null));
        assertEquals("<STARKS_PREDATOR_ID>", licence.getString("predator_id", null));
        // the first start's thread may still set COUNTRY; only this start's lookup stores it again
        waitFor(() -> "DE".equals(prefs().getString("COUNTRY", null)) && "DE".equals(DebeseApp.COUNTRY));
    }

    @Test
    public void launcherShowsLoginFormOrGoesOnWithStoredToken() {
        // The launcher intent is resolved from the package, and the same intent is reused for both
        // starts below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_email_text).isShown());
        assertTrue(login.findViewById(R.id.login_password_text).isShown());
        assertFalse(login.isFinishing());
        // Without a stored token, the form stays open and nothing else is started.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        // Once a token is saved, the same launch makes LoginActivity finish itself and forward to
        // MainActivity.
        DebeseApp.saveAccessToken(app, "stored-token");
        login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionCookieSurvivesRestart() throws Exception {
        // After login(), the helper's live store must hold a SESSION cookie for the service URI.
        login();
        URI service = URI.create("https://filmservice.example/GSUsers/login.json");
        String session = session(HttpClientHelper.CookieManager.getCookieStore().get(service));
        assertNotNull(session);
        // A new PersistCookieStore built on the same context must return the same session value,
        // which shows the cookie reached storage and is not only in memory.
        assertEquals(session, session(new PersistCookieStore(app).get(service)));
    }

    /**
     * Returns the value of the first cookie whose name is exactly SESSION (case-sensitive), or
     * null when there is none.
     */
    private static String session(Iterable<HttpCookie> cookies) {
        for (HttpCookie c : cookies) {
            if (c.getName().equals("SESSION")) {
                return c.getValue();
            }
        }
        return null;
    }
}
