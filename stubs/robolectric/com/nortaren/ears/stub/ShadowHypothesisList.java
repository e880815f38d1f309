// Stand-in for the hypothesis list of the native ears library (it can't be had): a Robolectric shadow of
// HypothesisList's native methods; the list's handle holds the cursor, dropped once the list is walked through.
package com.nortaren.ears.stub;

import com.nortaren.ears.predator.Hypothesis;
import com.nortaren.ears.predator.HypothesisList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Iterator;

@DoNotInstrument
@Implements(value = HypothesisList.class, isInAndroidSdk = false)
public class ShadowHypothesisList {
	@Implementation
	protected boolean HypothesisListHasNextJNI(long listReference, long currentReference) {
		Iterator<Hypothesis> it = EarsEngine.get(listReference);
		if (it != null && it.hasNext())
			return true;
		EarsEngine.remove(listReference);
		return false;
	}

	@Implementation
	protected Hypothesis HypothesisListNextJNI(long listReference, long currentReference) {
		Iterator<Hypothesis> it = EarsEngine.get(listReference);
		return it != null && it.hasNext() ? it.next() : null;
	}
}
