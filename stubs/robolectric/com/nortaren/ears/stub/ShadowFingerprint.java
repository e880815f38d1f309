// Stand-in for the fingerprint object of the native ears library (it can't be had): a Robolectric shadow of
// Fingerprint's native methods over EarsEngine.Fp objects kept under their handles.
package com.nortaren.ears.stub;

import com.nortaren.ears.xtr.Fingerprint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Fingerprint.class, isInAndroidSdk = false)
public class ShadowFingerprint {
	private static EarsEngine.Fp fp(long reference) {
		return EarsEngine.get(reference);
	}

	@Implementation
	protected static String VersionJNI() {
		return "2.0.2";
	}

	@Implementation
	protected static long FingerprintCreateJNI(String id, int durationHint) {
		return EarsEngine.put(new EarsEngine.Fp(id, durationHint));
	}

	@Implementation
	protected static void FingerprintDestroyJNI(long reference) {
		EarsEngine.remove(reference);
	}

	@Implementation
	protected static int FingerprintResetJNI(long reference) {
		fp(reference).reset();
		return 0;
	}

	@Implementation
	protected static boolean FingerprintFullJNI(long reference) {
		return fp(reference).full();
	}

	@Implementation
	protected static String FingerprintComputeIdJNI(long reference) {
		return fp(reference).computeId();
	}

	@Implementation
	protected static String FingerprintIdJNI(long reference) {
		return fp(reference).id();
	}

	@Implementation
	protected static String FingerprintIdJNI(long reference, String name) {
		return fp(reference).id(name);
	}

	@Implementation
	protected static String FingerprintIdFromContentJNI(long reference) {
		return fp(reference).idFromContent();
	}

	@Implementation
	protected static int FingerprintDurationJNI(long reference) {
		return fp(reference).duration();
	}
}
