/*
 * Puts category, action, label and email into one parameter map and sends it through the
 * EasyTracker instance for the given context, one hit per call.
 */
package de.obvovex.ga;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events to the analytics tracker.
 */
public class GoogleAnalyticsHandler {

	public static void sendEventParams(Context context, String category, String action, String label, String email) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("category", category);
		params.put("action", action);
		params.put("label", label);
		params.put("email", email);
		EasyTracker.getInstance(context).send(params);
	}
}
