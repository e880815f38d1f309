/*
 * Wraps a Fingerprint so signature bytes can become a native fingerprint handle and be read back
 * as bytes. The ByteBuffer constructor has native code build a handle and wraps it through
 * Fingerprint's protected long constructor, while the other constructor keeps the given
 * Fingerprint object itself. data() checks the handle with assertReference before asking native
 * code for the bytes.
 */
package com.nortaren.ears.xtr;

import java.nio.ByteBuffer;

/**
 * A signature is a simply a container for a fingerprint.
 */
public class Signature {
	/**
	 * Reference to native fingerprint.
	 */
	private final Fingerprint fp;
	
	private final static String version = "2.0.2";
	
	/** Constructor */
	public Signature(ByteBuffer signatureData) {
		synchronized (this) {
			if (!VersionJNI().equals(version)) {
				throw new RuntimeException(
						"Extractor version mismatch between native library and java wrapper ("
						+ VersionJNI() + "/" + version + ")");
			}
			// Fingerprint's long constructor accepts any value, so a zero handle from native code
			// is only caught by the assertReference call that follows.
			fp = new Fingerprint(SignatureGetFingerprintJNI(signatureData));
			assertReference();
		}
	}
	
	/** Constructor */
	public Signature(Fingerprint fingerprint) {
		synchronized (this) {
			if (!VersionJNI().equals(version)) {
				throw new RuntimeException(
						"Extractor version mismatch between native library and java wrapper ("
						+ VersionJNI() + "/" + version + ")");
			}
			fp = fingerprint;
			assertReference();
		}
	}


	/** 
	 * Preconditions
	 */
	private void assertReference() {
		// fp is final, but a zero handle here means the shared Fingerprint was passed to destroy
		// or had move called on it.
		if (fp == null || fp.getReference() == 0) {
			throw new RuntimeException(
					"Invalid reference. <init> failed or destroy() already called?");
		}
	}
	
	/**
	 * @return the fingerprint held by this signature.
	 */
	public Fingerprint getFingerprint() {
		return fp;
	}
	
	/**
	 * @return the signature data
	 */
	public ByteBuffer data() {
		// preconditions
		assertReference();
		synchronized (this) {
			return SignatureGetDataJNI(fp.getReference());
		}
	}
	
	private native static String VersionJNI();
	private native static ByteBuffer SignatureGetDataJNI(long fpReference);
	private native static long SignatureGetFingerprintJNI(ByteBuffer signature);
	
}
