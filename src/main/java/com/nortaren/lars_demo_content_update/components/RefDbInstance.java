/*
 * Holds one lazily created RefDb shared by the whole process; getRefdb builds it on the first
 * call, and destroyRefDb frees it so that the next getRefdb call creates a new one.
 */
package com.nortaren.lars_demo_content_update.components;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;

public class RefDbInstance {

	private static volatile RefDb refdb = null;
	private static final int MAX_REF_COUNT = 1000; // maximal number of
													// fingerprints
	// of references

	public static synchronized RefDb getRefdb() throws LicenseException {
		if (refdb == null) {
			refdb = new RefDb(MAX_REF_COUNT, (short) 0, (short) 0);
		}
		return refdb;
	}

	public static synchronized void destroyRefDb() {
		if (refdb != null) {
			RefDb.destroy(refdb);
			refdb = null;
		}
	}

}
