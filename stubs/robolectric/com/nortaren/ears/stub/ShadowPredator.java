// Stand-in for the predator of the native ears library (it can't be had): a Robolectric shadow of Predator's
// native methods over EarsEngine.Pred objects kept under their handles; the peeked lists go to HypothesisList.
package com.nortaren.ears.stub;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.predator.Hypothesis;
import com.nortaren.ears.predator.HypothesisList;
import com.nortaren.ears.predator.Predator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@DoNotInstrument
@Implements(value = Predator.class, isInAndroidSdk = false)
public class ShadowPredator {
	private static EarsEngine.Pred pred(long reference) {
		return EarsEngine.get(reference);
	}

	/** A HypothesisList whose handle holds the native cursor over the hypotheses. */
	private static HypothesisList list(List<Hypothesis> hyps) {
		return ReflectionHelpers.callConstructor(HypothesisList.class,
				ClassParameter.from(long.class, EarsEngine.put(hyps.iterator())), ClassParameter.from(long.class, 0L));
	}

	@Implementation
	protected static String VersionJNI() {
		return "3.0.0";
	}

	@Implementation
	protected static long PredatorCreateJNI(long threshold, int minConfidence) throws LicenseException {
		EarsEngine.checkLicence();
		return EarsEngine.put(new EarsEngine.Pred(threshold, minConfidence));
	}

	@Implementation
	protected static void PredatorDestroyJNI(long reference) {
		EarsEngine.remove(reference);
	}

	@Implementation
	protected static int PredatorPredictJNI(long reference, long qryPos, int qryDuration) throws LicenseException {
		EarsEngine.checkLicence();
		return pred(reference).predict(qryPos, qryDuration);
	}

	@Implementation
	protected static int PredatorUpdateJNI(long reference, List<IdentifyResult> tokens) throws LicenseException {
		EarsEngine.checkLicence();
		return pred(reference).update(tokens);
	}

	@Implementation
	protected static int PredatorValidateJNI(long reference) throws LicenseException {
		EarsEngine.checkLicence();
		return pred(reference).validate();
	}

	@Implementation
	protected static HypothesisList PredatorPeekJNI(long reference) {
		return list(pred(reference).peek(0));
	}

	@Implementation
	protected static HypothesisList PredatorPeekActiveJNI(long reference) {
		return list(pred(reference).peek(1));
	}

	@Implementation
	protected static HypothesisList PredatorPeekIdleJNI(long reference) {
		return list(pred(reference).peek(2));
	}

	@Implementation
	protected static long PredatorPositionJNI(long reference) {
		return pred(reference).position();
	}

	@Implementation
	protected static void PredatorResetJNI(long reference) {
		pred(reference).reset();
	}
}
