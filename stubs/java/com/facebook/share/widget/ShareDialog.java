// Stand-in for the Facebook SDK: the served 4.x aar needs the support libraries (not served here) and
// Facebook's servers; sign-in and sharing are not rebuilt.
// Showing only logs what would be shared.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    /**
     * Only logs; the real dialog shows a screen.
     */
    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", activity.getLocalClassName() + " shares " + content);
    }
}
