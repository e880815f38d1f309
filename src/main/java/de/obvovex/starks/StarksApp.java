/*
 * Sets up the process when the application starts. It turns on crash reporting and keeps cookies
 * in a persistent store shared through the default cookie handler. It also records whether the
 * device is rooted, starts push messaging, sets the default license and gives the base app its
 * login screen class.
 */
package de.obvovex.starks;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import de.obvovex.DebeseApp;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.http.PersistCookieStore;
import de.obvovex.starks.ui.LoginActivity;
import de.obvovex.utils.RootUtil;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class StarksApp extends DebeseApp {

    public static String FLURRY_APIKEY = "FLURRY_API_KEY_PLACEHOLDER";
    public static boolean rooted;

    public static DebeseApp.Type getType() {
        return DebeseApp.Type.STARKS;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Remember Cookies
        HttpClientHelper.CookieManager =
                new CookieManager(
                        new PersistCookieStore(getApplicationContext()),
                        CookiePolicy.ACCEPT_ALL
                );
        // Setting it as the process-wide default lets java.net connections use the same persisted
        // store as HttpClientHelper.
        CookieHandler.setDefault(HttpClientHelper.CookieManager);

        // Check for rooted
        if (RootUtil.isDeviceRooted(getBaseContext())) {
            showRootedPopup();
        }

        // Init OneSignal
        OneSignal.startInit(this).init();

        initDefaultLicense(this, getType());

        DebeseApp.LoginActivityClass = LoginActivity.class;
    }

    private void showRootedPopup() {
        // Only records the result in the static flag; nothing is shown to the user here.
        rooted = true;
    }
}
