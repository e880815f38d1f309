/*
 * Checks that on a device whose build tags read test-keys, the login screen opens the
 * rooted-device popup for a result. It then checks that cancelling the popup makes the login
 * screen call System.exit with status 0 and finish. A SecurityManager subclass records the exit
 * status and throws instead of letting the JVM stop. The test installs it only around the result
 * delivery, then restores the previous manager and the app's rooted flag.
 */
package de.obvovex.starks.ui;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RootedPopupActivityTest extends StarksTestCase {

    /** Turns System.exit into an exception, so the app's exit is seen without ending the test JVM. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs; it then holds the status passed to System.exit.
         */
        Integer status;

        /**
         * Granting every other permission check keeps the installed trap from blocking ordinary
         * work the test or the app does meanwhile.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing makes System.exit return control to the test's catch instead of halting the
            // process.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void rootedDeviceGetsPopupWhoseCancelClosesTheApp() {
        SecurityManager before = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        try {
            // Set before app.onCreate so the app sees a rooted build when it starts.
            ShadowBuild.setTags("test-keys");
            app.onCreate();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ShadowActivity.IntentForResult popupIntent = Shadows.shadowOf(login).getNextStartedActivityForResult();
            assertEquals(RootedPopupActivity.class.getName(), popupIntent.intent.getComponent().getClassName());

            RootedPopupActivity popup = Robolectric.buildActivity(RootedPopupActivity.class, popupIntent.intent).setup().get();
            popup.findViewById(R.id.root_alert_cancel_layout).performClick();
            assertTrue(popup.isFinishing());
            // Installed only after the popup has closed, so the trap covers just the result
            // delivery, where the exit is expected.
            System.setSecurityManager(trap);
            try {
                Shadows.shadowOf(login).receiveResult(popupIntent.intent, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
            } catch (RuntimeException exit) {
                // the trap's SecurityException, possibly wrapped
            }
            // Status 0 shows exit was reached with a success code; null would mean exit was never
            // called.
            assertEquals(Integer.valueOf(0), trap.status);
            assertTrue(login.isFinishing());
        } finally {
            System.setSecurityManager(before);
            // The static flag is reset so the rooted state does not carry into later tests in the
            // same JVM.
            StarksApp.rooted = false;
        }
    }
}
