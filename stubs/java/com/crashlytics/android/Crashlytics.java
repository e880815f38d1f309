// Stand-in for Crashlytics (Fabric), whose served aars need Fabric's servers and libraries no registry
// here serves: exceptions are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
