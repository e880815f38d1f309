// Stand-in for the Facebook SDK: the served 4.x aar needs the support libraries (not served here) and
// Facebook's servers; sign-in and sharing are not rebuilt.
// A login request is reported to the registered callback as cancelled.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Reports cancel at once; the real manager opens a login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "login not available, permissions " + permissions);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
