// Stand-in for the licence part of the native ears library (it can't be had): a Robolectric shadow of
// License's native methods. No licence and no key is ever accepted, so nothing in the app can license the
// engine, which refuses to work without one (EarsEngine); tests turn it on by their own call.
package com.nortaren.ears.stub;

import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = License.class, isInAndroidSdk = false)
public class ShadowLicense {
	@Implementation
	protected static int Register(String licenseString, String userId, String UDID) throws LicenseException {
		throw new LicenseException("licence refused");
	}

	@Implementation
	protected static void Deregister() {
	}

	@Implementation
	protected static int RegisterComponent(int nortarenId, String componentIdString) throws LicenseException {
		throw new LicenseException("component licence refused: " + nortarenId);
	}

	@Implementation
	protected static int DeregisterComponent(int nortarenId) {
		return 0;
	}

	@Implementation
	protected static String VersionJNI() {
		return "1.0.1";
	}
}
