// Stand-in for the Facebook SDK: the served 4.x aar needs the support libraries (not served here) and
// Facebook's servers; sign-in and sharing are not rebuilt.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /** No Facebook activity is ever started, so no result is one of its own. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
