package com.nortaren.lars_demo_content_update;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for the demo: licensing, timing and the content repository.
 */
public class Settings {

	/**
	 * user id used for license registration
	 */
	public final static String USER_ID = "techEval2_0";
	
	/**
	 * license file name must point to a valid license file. Put license file into assets folder.
	 */
	public final static String LICENSE_FILE = "debese-film_in-app.lic";
	
	/**
	 * component registration ids used for license registration
	 */
	public final static Map<Integer, String> registrationInfo = new HashMap<Integer, String>();
	static {
		// These values are not read by IdentificationHelper, which takes the component ids from
		// shared preferences instead.
		registrationInfo.put(1, "YOUR_XTR_REGISTRATION_ID");
		registrationInfo.put(2, "YOUR_REFDB_REGISTRATION_ID");
		registrationInfo.put(5, "YOUR_PREDATOR_REGISTRATION_ID");
	}

	/** confidence threshold of 50 means acceptable result */
	public static final short CONFIDENCE_THRESHOLD = 50;
	
	/** duration of recorded segment in ms */
	public static final int RECORDING_DURATION = 1800 * 1000;
	/** duration of a segment being searched for (in ms) */
	public static final int QUERY_DURATION = 1800;

	/** <code>true</code>: makes application search continuously. <code>false</code>: record a single segment of {@link #RECORDING_DURATION} and then stop*/
	public final static boolean CONTINUOUS_IDENTIFY = true;

	/*** content repository base URL */
	public final static String CONTENT_UPDATE_BASE_URL = "http://content-update.example";

	/*** content key to access a content repository */
	public final static String CONTENT_KEY = "your-content-key";
}
