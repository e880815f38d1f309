package de.obvovex.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.obvovex.DebeseApp;
import de.obvovex.http.HttpClientHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logs the user out and opens the login screen. Runs its requests on the calling thread.
 */
public class LogoutService {
	private static final String TAG = LogoutService.class.getSimpleName();

	/** Set while a logout runs, so a session error from logout's own requests does not start another. */
	private static final AtomicBoolean running = new AtomicBoolean(false);

	public static void logout(Context context, Class loginActivity, DebeseApp.Type appType, String message) {
		// A second call during a logout returns at once and opens no login screen.
		if (!running.compareAndSet(false, true)) {
			return;
		}
		try {
			HttpClientHelper helper = new HttpClientHelper(context, appType);
			try {
				// A failed logout at the service is only logged; local data is cleared anyway.
				helper.logout();
			} catch (Exception e) {
				Log.e(TAG, "Logout at the service failed", e);
			}
			DebeseApp.saveAccessToken(context, "");
			helper.deleteAllMoviesSymkeys();
			helper.deleteTemporaryFile();
		} finally {
			// Reset before the login screen opens, so a later logout can run.
			running.set(false);
		}
		Intent intent = new Intent(context, loginActivity);
		// NEW_TASK lets a non-activity context start it; CLEAR_TASK removes the screens behind it,
		// so Back cannot return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (message != null && !message.isEmpty()) {
			intent.putExtra("message", message);
		}
		context.startActivity(intent);
	}
}
