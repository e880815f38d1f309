// Stand-in for the Flurry analytics SDK (served only as an aar with its own service): nothing is sent,
// the start is logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void init(Context context, String apiKey) {
        Log.i("FlurryAgent", "init " + context.getPackageName() + " key " + apiKey);
    }
}
