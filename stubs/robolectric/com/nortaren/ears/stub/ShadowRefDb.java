// Stand-in for the reference database of the native ears library (it can't be had): a Robolectric shadow of
// RefDb's native methods over EarsEngine.Db objects kept under their handles.
package com.nortaren.ears.stub;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;

@DoNotInstrument
@Implements(value = RefDb.class, isInAndroidSdk = false)
public class ShadowRefDb {
	private static EarsEngine.Db db(long reference) {
		return EarsEngine.get(reference);
	}

	@Implementation
	protected static String VersionJNI() {
		return "2.0.1";
	}

	@Implementation
	protected static long RefDbCreateJNI(int maxcount, short nbThread, short nbMatch) throws LicenseException {
		EarsEngine.checkLicence();
		return EarsEngine.put(new EarsEngine.Db(maxcount));
	}

	@Implementation
	protected static int RefDbResetJNI(long reference) {
		db(reference).reset();
		return 0;
	}

	/** Takes over the moved fingerprint: its handle leaves the table. */
	@Implementation
	protected static int RefDbAddJNI(long reference, long fp, int mode) throws LicenseException {
		EarsEngine.checkLicence();
		EarsEngine.Fp f = EarsEngine.remove(fp);
		return f == null ? -1 : db(reference).add(f, mode);
	}

	@Implementation
	protected static int RefDbRemoveJNI(long reference, String ID) {
		return db(reference).remove(ID);
	}

	@Implementation
	protected static int RefDbSearchJNI(long reference, long query, int maxNbResults, List<IdentifyResult> results) throws LicenseException {
		EarsEngine.checkLicence();
		EarsEngine.Db d = db(reference);
		EarsEngine.Fp q = EarsEngine.get(query);
		if (d == null || q == null)
			return -1;
		List<IdentifyResult> found = d.search(q, maxNbResults);
		results.addAll(found);
		return found.size();
	}

	@Implementation
	protected static int RefDbCountJNI(long reference) {
		return db(reference).count();
	}

	@Implementation
	protected static int RefDbMaxCountJNI(long reference) {
		return db(reference).max;
	}

	@Implementation
	protected static void RefDbDestroyJNI(long reference) {
		EarsEngine.remove(reference);
	}
}
