/*
 * Registers a license with a native library and supplies a per-device id. That id is Android's
 * ANDROID_ID when usable; otherwise it is a random hex id kept in shared preferences, so later
 * calls reuse the same value. The other public static methods forward directly to private native
 * functions. getLicenseString reads an entire stream as text.
 */
package com.nortaren.ears.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

public class License {
	static private final String version = "1.0.1";

	public static int register(Context context, String licenseString, String userIdString) throws LicenseException {
		String UDID = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		// An id that is null, shorter than 15 characters, or equal to the single listed value is
		// treated as unusable and replaced.
		if (UDID == null || UDID.equals("9774d56d682e549c") || UDID.length() < 15) { // Broken Android_ID
			// fall back to a random id stored in the preferences
			SharedPreferences pprefs = context.getSharedPreferences("nortaren", 0);
			UDID = pprefs.getString("UDID", null);
			if (UDID == null) {
				SecureRandom random = new SecureRandom();
				// 64 random bits rendered in base 16 give at most 16 hex digits; leading zeros are
				// dropped, so shorter ids can occur.
				UDID = new BigInteger(64, random).toString(16);
				SharedPreferences.Editor editor = pprefs.edit();
				editor.putString("UDID", UDID);
				// commit writes synchronously, so the generated id is stored before registration
				// uses it.
				editor.commit();
			}
		}

		return Register(licenseString, userIdString, UDID);
	}

	public static void deregister() {
		Deregister();
	}

	public static int registerComponent(int nortarenId, String componentIdString) throws LicenseException {
		return RegisterComponent(nortarenId, componentIdString);
	}

	public static int deregisterComponent(int nortarenId) throws LicenseException {
		return DeregisterComponent(nortarenId);
	}

	public static String getLicenseString(InputStream source) {
		// The "\\A" delimiter makes the whole stream a single token
		java.util.Scanner s = null;
		try {
			s = new java.util.Scanner(source).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} finally {
			// Closing the Scanner also closes the source stream, so callers must not reuse it.
			if (s != null) {
				s.close();
			}
		}
	}

	/*
	 * Native functions
	 */

	native private static int Register(String licenseString, String userId, String UDID);

	native private static void Deregister();

	native private static int RegisterComponent(int nortarenId, String componentIdString);

	native private static int DeregisterComponent(int nortarenId);

	native private static String VersionJNI();
}
