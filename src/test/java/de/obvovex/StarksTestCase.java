package de.obvovex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.nortaren.ears.stub.EarsEngine;

import de.obvovex.http.HttpClientHelper;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.StarksApp;
import de.obvovex.stub.StubServers;
import de.obvovex.utils.Speaker;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * Runs each test in the app as its host starts it: the stand-in servers up before StarksApp is
 * created, the app signed and the microphone permission granted as a device's user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StarksTestCase {

    public static final String EMAIL = "test@example.com";
    public static final String PASSWORD = "geheim1";

    protected Application app;

    @BeforeClass
    public static void servers() {
        // Runs once per class, before any test creates the app.
        StubServers.start();
    }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // Recording needs this permission.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Gives the installed package a signature, as a real install has.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
    }

    /** The process ends with each test: singletons made for the last app go with it. */
    @After
    public void endProcess() throws Exception {
        // Waits until no pool task is running, so that none writes the statics below after they
        // are reset.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Puts each static back to its starting value, so the next test's app begins as a fresh
        // process would.
        setStatic(Speaker.class, "tts", null);
        setStatic(Speaker.class, "ready", false);
        setStatic(DBHelper.class, "instance", null);
        setStatic(DBHelper.class, "LAST_SERVER_UPDATE", null);
        setStatic(DBHelper.class, "ALREADY_DOWNLOADED_ALL_MOVIES", false);
        setStatic(DBHelper.class, "ALREADY_DOWNLOADED_PREVIEW_MOVIES", false);
        DebeseApp.COUNTRY = "DE";
        DebeseApp.downloadError = "";
        EarsEngine.setLicensed(false);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by c itself, and setAccessible allows
        // private ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 s, every 20 ms. Each round runs the work posted to the main looper,
        // where broadcasts and callbacks are delivered.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more after the deadline, so a condition met at the last moment still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Logs the seeded account in at the film service through the app's own client. */
    protected HttpClientHelper login() throws Exception {
        HttpClientHelper helper = new HttpClientHelper(app, StarksApp.getType());
        helper.login(EMAIL, PASSWORD);
        helper.generateKeyPair();
        return helper;
    }

    /** Builds the activity that the app started last, as the system would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
