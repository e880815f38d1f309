/*
 * Wraps a native fingerprint reference database through a handle that the constructor creates and
 * every native call receives. Construction succeeds only when the native library reports the same
 * version string as this class; otherwise it throws. Every database operation synchronizes on the
 * instance, so calls on one database are serialized with each other and with destroy. destroy
 * frees the handle and zeroes it, and finalize calls it as a fallback. Adding transfers a
 * fingerprint with move, while search passes only the query's handle and fills a caller-supplied
 * list.
 */
package com.nortaren.ears.local;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.List;

/** Reference Database for fingerprint search */
public class RefDb {
	private static final String version = "2.0.1";

	public static enum EarsAddMode {
		EARS_INSERT, EARS_REPLACE, EARS_APPEND
	};

	/**
	 * Native handle, set by the constructor and reset to 0 by destroy.
	 */
	private long reference;

	public RefDb(int maxcount) throws LicenseException {
		// Zero thread and match counts go unchanged to the native create call.
		this(maxcount, (short) 0, (short) 0);
	}

	public RefDb(int maxcount, short nbThread, short nbMatch) throws LicenseException {
		synchronized (this) {
			if (VersionJNI().equals(version)) {
				reference = RefDbCreateJNI(maxcount, nbThread, nbMatch);
			} else {
				throw new RuntimeException("RefDb version mismatch between native library and java wrapper ("
						+ VersionJNI() + "/" + version + ")");
			}
		}
	}

	public int reset() {
		synchronized (this) {
			return RefDbResetJNI(reference);
		}
	}

	public int add(Fingerprint fp, EarsAddMode mode) throws LicenseException {
		synchronized (this) {
			// The mode is sent as its ordinal, so reordering the EarsAddMode constants changes
			// what the native side receives.
			return RefDbAddJNI(reference, fp.move(), mode.ordinal());
		}
	}

	public int remove(String ID) {
		synchronized (this) {
			return RefDbRemoveJNI(reference, ID);
		}
	}

	public int search(Fingerprint query, int maxNbResults, List<IdentifyResult> results) throws LicenseException {
		synchronized (this) {
			return RefDbSearchJNI(reference, query.getReference(), maxNbResults, results);
		}
	}

	public int count() {
		synchronized (this) {
			return RefDbCountJNI(reference);
		}
	}

	public int maxCount() {
		synchronized (this) {
			return RefDbMaxCountJNI(reference);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		RefDb.destroy(this);
		super.finalize();
	}

	// Explicit destructor
	public static void destroy(RefDb refdb) {
		synchronized (refdb) {
			// The zero check means an explicit destroy followed by finalize frees the native
			// handle only once.
			if (refdb.reference != 0) {
				RefDbDestroyJNI(refdb.reference);
				refdb.reference = 0;
			}
		}
	}

	public static String version() {
		return version;
	}

	/*
	 * Native functions
	 */

	native private static long RefDbCreateJNI(int maxcount, short nbThread, short nbMatch);

	native private static int RefDbResetJNI(long reference);

	native private static int RefDbAddJNI(long reference, long fp, int mode);

	native private static int RefDbRemoveJNI(long reference, String ID);

	native private static int RefDbSearchJNI(long reference, long query, int maxNbResults,
			List<IdentifyResult> results);

	native private static int RefDbCountJNI(long reference);

	native private static int RefDbMaxCountJNI(long reference);

	native private static void RefDbDestroyJNI(long reference);

	native private static String VersionJNI();
}
