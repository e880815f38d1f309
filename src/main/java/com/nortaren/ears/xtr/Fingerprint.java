package com.nortaren.ears.xtr;

/**
 * This class allows to process the data computed by the extractor class. You
 * may query a fingerprint for length, reset the fingerprint, or set / read the
 * name associated with it.
 *
 */
public final class Fingerprint {
	/**
	 * Native C++ reference.
	 */
	private long reference;

	/**
	 * Must match the native library's version string or construction throws.
	 */
	private final static String version = "2.0.2";

	/**
	 * @param id	        the id that you want associated with the fingerprint
	 * @param durationHint  the time duration in milliseconds for which to allocate memory.
	 */
	public Fingerprint(String id, int durationHint) {
		synchronized (this) {
			if (!VersionJNI().equals(version)) {
				throw new RuntimeException(
						"Extractor version mismatch between native library and java wrapper ("
						+ VersionJNI() + "/" + version + ")");
			}
			this.reference = FingerprintCreateJNI(id, durationHint);
			// A zero handle means native creation failed; throwing prevents a Fingerprint with no
			// native object.
			assertReference();
		}
	}

	/** 
	 * Preconditions
	 */
	private void assertReference() {
		if (reference == 0) {
			throw new RuntimeException(
					"Invalid reference. <init> failed or destroy() already called?");
		}
	}

	/** Takes over the native reference of the other object, which is left invalid as after move().
	 * @param other The other fingerprint
	 */
	public Fingerprint(Fingerprint other) {
		// Only one object may hold the handle, since each finalizer calls destroy.
		this(other.move());
	}
	
	/**
	 * Wraps an existing native handle without a version check or zero check; Signature relies on
	 * this and validates afterwards.
	 */
	protected Fingerprint(long reference) {
		this.reference = reference;
	}

	// internal use only!
	public long getReference() {
		return this.reference;
	}

	/**
	 * Releases the native reference from this object.
	 * Afterwards this Fingerprint is invalid and needs to be recreated.
	 * @return internal use only, do not use.
	 */
	public long move() {
		// Hands ownership of the native object to the caller; with the handle zeroed, destroy and
		// finalize no longer release it and every checked method throws.
		long ref = reference;
		reference = 0;
		return ref;
	}

	/** 
	 * Resets the fingerprint.
	 */
	public int reset() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintResetJNI(reference);
		}
	}

	/**
	 * Check the fingerprint for final signature. 
	 * @return true if the final signature has been computed.
	 */
	public boolean full() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintFullJNI(reference);
		}
	}

	/**
	 * Compute the id specifically based on the fingerprint's content.
	 * @return the id
	 */
	public String computeId() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintComputeIdJNI(reference);
		}
	}

	/**
	 * @return the id of the fingerprint
	 */
	public String id() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintIdJNI(reference);
		}
	}

	/**
	 * The id of the fingerprint
	 * @param name the new id
	 * @return the new id
	 */
	public String id(String name) {
		// preconditions
		assertReference();
		// Sets and returns the id in one native call; the overload differs from the getter only by
		// the name argument.
		synchronized (this) {
			return FingerprintIdJNI(reference, name);
		}
	}

	/**
	 * Ask the fingerprint to populate the id from its content.
	 * @return the new id
	 */
	public String idFromContent() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintIdFromContentJNI(reference);
		}
	}
	
	/**
	 * @return the approximate duration of the fingerprint in milliseconds
	 */
	public int duration() {
		// preconditions
		assertReference();
		synchronized (this) {
			return FingerprintDurationJNI(reference);
		}
	}

	// destroy native object:
	@Override
	protected void finalize() throws Throwable {
		destroy(this);
		super.finalize();
	}

	public static void destroy(Fingerprint fingerprint) {
		synchronized (fingerprint) {
			// Zero means never created, moved away or already destroyed, so nothing is freed twice
			// through this object.
			if (fingerprint.reference != 0) {
				FingerprintDestroyJNI(fingerprint.reference);
				fingerprint.reference = 0;
			}
		}
	}

	public static String version() {
		return version;
	}

	private native static String VersionJNI();
	private native static long FingerprintCreateJNI(String id, int durationHint);
	private native static void FingerprintDestroyJNI(long reference);
	private native static int FingerprintResetJNI(long reference);
	private native static boolean FingerprintFullJNI(long reference);
	private native static String FingerprintComputeIdJNI(long reference);
	private native static String FingerprintIdJNI(long reference);
	private native static String FingerprintIdJNI(long reference, String name);
	private native static String FingerprintIdFromContentJNI(long reference);
	private native static int FingerprintDurationJNI(long reference);
}
