package com.nortaren.ears.predator;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;

import java.util.List;

/**
 * The Predator is an object to recognize the query stream's position based on the results 
 * of the Identify operation on known audio and it offers a validation & recovery mechanism. 
 *
 */
public class Predator {
	/**
	 * Native C++ reference.
	 */
	private long reference;
	
	/**
	 * Must equal the string reported by the native library, or every constructor throws.
	 */
	private final static String version = "3.0.0";
	
	/**
	 * Default values used by the no-argument constructor.
	 */
	public static long DEFAULT_THRESHOLD = 3;
	/**
	 * These are mutable statics; changing them affects every later no-argument construction.
	 */
	public static int DEFAULT_CONFIDENCE = 50;

	public Predator() throws LicenseException {
		this(DEFAULT_THRESHOLD, DEFAULT_CONFIDENCE);
	}
	
	/**
	 * Constructs a predator for an empty initial database
	 * @param threshold the "cool down" threshold. The predator will remember the predictions for. At least <code>threshold</code>
	 *                  calls to update() or predict() until it forgets its validation history. 
	 * @param minConfidence the minimal confidence value required for a new finding to be accepted. 
	 */
	public Predator(long threshold, int minConfidence) throws LicenseException {

		synchronized (this) {
			// Checked before creating anything native, so a mismatched library fails here instead
			// of on a later call with incompatible arguments.
			if (!VersionJNI().equals(version)) {
				throw new RuntimeException(
				"Predator version mismatch between native library and java wrapper ("
				+ VersionJNI() + "/" + version + ")");
			}
			// Unlike Extractor and Fingerprint, a zero handle is not rejected here; later calls
			// pass it on to native code unchecked.
			reference = PredatorCreateJNI(threshold, minConfidence);

		}
	}

	/**
	 * Try to predict accurately where the query stream is. Requires only the query stream position but no 
	 * corresponding material in order to predict.
	 * @param qryPos the start position of the token wrt the query
	 * @param qryDuration the duration of the token
	 * @return the number of predictions made. If greater than zero, you can peek at it
	 *          using either peek or peek idle
	 */
	public int predict(long qryPos, int qryDuration) throws LicenseException {
		synchronized (this) {
			return PredatorPredictJNI(reference, qryPos, qryDuration);
		}
	}

	/**
	 * Update the predator database. Internally, it will try to validate the current set
	 * of hypothesis and if it finds an error, it will try to recover. Following this, if
	 * there are matches, it will try to create new hypotheses.
	 * @param matches the identify data. Double check that all the set flags in the token are correct
	 *        before feeding it into predator. If changes are necessary, change
	 * 	      the tokens directly.
	 * @return the number of predictions made. If greater than zero, you can peek at it
	 *         using either peek or peek idle
	 */
	public int update(List<IdentifyResult> matches) throws LicenseException {
		synchronized (this) {
			return PredatorUpdateJNI(reference, matches);
		}
	}

	/**
	 * Increase the validation count of the hypotheses and returns the one
	 * with the "best" probability of being actually used (it does not have to
	 * be the one with highest validation).
	 * @return the validation result code
	 */
	public int validate() throws LicenseException {
		synchronized (this) {
			return PredatorValidateJNI(reference);
		}
	}

	/**
	 * Provide the access to the current set of prediction hypotheses
	 * @return the hypothesis list
	 */
	public HypothesisList peek() {
		synchronized (this) {
			return PredatorPeekJNI(reference);
		}
	}

	/**
	 * Same as peek but returns only the prediction hypotheses whose bases are active
	 * @return the hypothesis list
	 */
	public HypothesisList peek_active() {
		synchronized (this) {
			return PredatorPeekActiveJNI(reference);
		}
	}

	/**
	 * Same as peek but returns only the prediction hypotheses whose bases are idle
	 * @return the hypothesis list
	 */
	public HypothesisList peek_idle() {
		synchronized (this) {
			return PredatorPeekIdleJNI(reference);
		}
	}

	/**
	 * Get the latest prediction hypotheses it knew about.
	 * @return latest predicted position
	 */
	public long position() {
		synchronized (this) {
			return PredatorPositionJNI(reference);
		}
	}

	/** 
	 * Resets the predator to allow starting over.
	 */
	public void reset() {
		synchronized (this) {
			PredatorResetJNI(reference);
		}
	}

	// destroy native object:
	@Override
	protected void finalize() throws Throwable {
		// destroy is idempotent because it zeroes the handle, so an explicit destroy followed by
		// finalization frees the native object only once.
		destroy(this);
		super.finalize();
	}

	/** 
	 * You might want to destroy predator rather than waiting for the
	 * GC. After a call to destroy, you must not access this object 
	 * anymore.
	 * @param predator the Predator object to destroy
	 */
	public static void destroy(Predator predator) {
		// Locks the target object, the same monitor every instance method uses, so a release
		// cannot interleave with an in-flight native call.
		synchronized (predator) {
			if (predator.reference != 0) {
				PredatorDestroyJNI(predator.reference);
				// Zeroing marks the object destroyed; the instance methods here do not check it,
				// so using the object afterwards is the caller's responsibility.
				predator.reference = 0;
			}
		}
	}
	public static String version() {
		return version;
	}

	private native static String VersionJNI();
	private native static long PredatorCreateJNI(long threshold, int minConfidence);
	private native static void PredatorDestroyJNI(long reference);
	private native static int PredatorPredictJNI(long reference, long qryPos, int qryDuration);
	private native static int PredatorUpdateJNI(long reference, List<IdentifyResult> tokens);
	private native static int PredatorValidateJNI(long reference);
	private native static HypothesisList PredatorPeekJNI(long reference);
	private native static HypothesisList PredatorPeekActiveJNI(long reference);
	private native static HypothesisList PredatorPeekIdleJNI(long reference);
	private native static long PredatorPositionJNI(long reference);
	private native static void PredatorResetJNI(long reference);
}
