package com.nortaren.ears.xtr;

import com.nortaren.ears.common.LicenseException;

/**
 * This class takes raw 16 bit PCM input, mono or stereo,
 * and creates a fingerprint for the Identify purpose. 
 */
public class Extractor {
	/**
	 * Native C++ reference.
	 */
	private long reference; 

	/**
	 * Must match the native library's version string or construction throws.
	 */
	private final static String version = "2.0.1";
	
	/**
	 * Constructor for Extractor
	 * @param samplerateHz the rate of the incoming audio
	 * @param numberOfChannels the number of interleaved channels of the incoming audio
	 */
	public Extractor(int samplerateHz, int numberOfChannels) throws LicenseException {
		synchronized (this) {
			// Version check comes first so an incompatible native library never receives a create
			// call.
			if (!VersionJNI().equals(version)) {
				throw new RuntimeException(
						"Extractor version mismatch between native library and java wrapper ("
						+ VersionJNI() + "/" + version + ")");
			}
			this.reference = ExtractorCreateJNI(samplerateHz, numberOfChannels);
			// A zero handle from native creation means failure; throwing here keeps a half-built
			// Extractor from escaping.
			assertReference();
		}
	}

	/** Preconditions */
	private void assertReference() {
		if (reference == 0) {
			throw new RuntimeException(
					"Invalid reference. <init> failed or destroy() already called?");
		}
	}

	/**
	 * Allows the reuse of the Extractor but forgets any prior internal state.
	 */
	public int reset() {
		// preconditions
		assertReference();
		// The reference check runs outside the lock, so a concurrent destroy can still zero the
		// handle before this call starts.
		synchronized (this) {
			return ExtractorResetJNI(reference);
		}
	}

	/**
	 * Provide a Fingerprint to append data to.
	 * @param fingerprint the Fingerprint to assign
	 */
	public int assign(Fingerprint fingerprint) {
		// preconditions
		assertReference();
		synchronized (this) {
			// Only the fingerprint's handle is passed; the fingerprint must stay undestroyed while
			// this extractor writes into it.
			return ExtractorAssignJNI(this.reference,
					fingerprint.getReference());
		}
	}

	/**
	 * returns the resolution of a fingerprint 
	 */
	public int granularity() {
		// preconditions
		assertReference();
		synchronized (this) {
			return ExtractorGranularityJNI(this.reference);
		}
	}
	
	/**
	 * Pushes audio data into the Extractor.
	 * @param input the audio data
	 */
	public int push(short[] input) throws LicenseException {
		// preconditions
		assertReference();
		synchronized (this) {
			// Input is interleaved 16-bit samples matching the channel count given at
			// construction.
			return ExtractorPushJNI(this.reference, input);
		}
	}
	
	// destroy native object:
	@Override
	protected void finalize() throws Throwable {
		destroy(this);
		super.finalize();
	}

	public static void destroy(Extractor extractor) {
		synchronized (extractor) {

			// Guard makes destroy safe to call twice, once explicitly and once from finalize.
			if (extractor.reference != 0) {
				ExtractorDestroyJNI(extractor.reference);
				extractor.reference = 0;
			}
		}
	}

	public static String version() {
		return version;
	}

	private native static String VersionJNI();
	private native static long ExtractorCreateJNI(int samplerateHz, int numberOfChannels);
	private native static void ExtractorDestroyJNI(long reference);
	private native static int ExtractorResetJNI(long reference);
	private native static int ExtractorAssignJNI(long reference, long fingerprintRef);
	private native static int ExtractorGranularityJNI(long reference);
	private native static int ExtractorPushJNI(long reference, short[] input);
}
