// Stand-in for the extractor of the native ears library (it can't be had): a Robolectric shadow of
// Extractor's native methods over EarsEngine.Xtr objects kept under their handles.
package com.nortaren.ears.stub;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Extractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Extractor.class, isInAndroidSdk = false)
public class ShadowExtractor {
	@Implementation
	protected static String VersionJNI() {
		return "2.0.1";
	}

	@Implementation
	protected static long ExtractorCreateJNI(int samplerateHz, int numberOfChannels) throws LicenseException {
		EarsEngine.checkLicence();
		return EarsEngine.put(new EarsEngine.Xtr(samplerateHz, numberOfChannels));
	}

	@Implementation
	protected static void ExtractorDestroyJNI(long reference) {
		EarsEngine.remove(reference);
	}

	@Implementation
	protected static int ExtractorResetJNI(long reference) {
		EarsEngine.<EarsEngine.Xtr>get(reference).reset();
		return 0;
	}

	@Implementation
	protected static int ExtractorAssignJNI(long reference, long fingerprintRef) {
		EarsEngine.<EarsEngine.Xtr>get(reference).assign(EarsEngine.<EarsEngine.Fp>get(fingerprintRef));
		return 0;
	}

	@Implementation
	protected static int ExtractorGranularityJNI(long reference) {
		return EarsEngine.<EarsEngine.Xtr>get(reference).granularity();
	}

	@Implementation
	protected static int ExtractorPushJNI(long reference, short[] input) throws LicenseException {
		EarsEngine.checkLicence();
		return EarsEngine.<EarsEngine.Xtr>get(reference).push(input);
	}
}
