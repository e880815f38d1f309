package com.nortaren.ears.predator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Result of the Predator PeekXxx methods.
 * 
 * Internal Use Only.
 * 
 * @see Predator
 */
public final class HypothesisList implements Iterator<Hypothesis>,
		Iterable<Hypothesis> {
	/**
	 * Handle of the native list; fixed for the lifetime of this object and passed on every native
	 * call.
	 */
	public final long listReference;
	public long currentReference;

	/**
	 * Internal Use Only.
	 * 
	 * @param listReference
	 *            Internal Use Only.
	 * @param currentReference
	 *            Internal Use Only.
	 */
	private HypothesisList(long listReference, long currentReference) {
		this.listReference = listReference;
		this.currentReference = currentReference;
	}

	/** Internal Use Only. */
	private void setCurrentReference(long ref) {
		currentReference = ref;
	}

	/**
	 * Both hasNext and next pass the same pair of handles, so iteration advances only if the
	 * native side moves its own cursor.
	 */
	@Override
	/** Internal Use Only. */
	public boolean hasNext() {
		synchronized (this) {
			return HypothesisListHasNextJNI(listReference, currentReference);
		}
	}

	@Override
	/** Internal Use Only. */
	public Hypothesis next() {
		synchronized (this) {
			Hypothesis hyp = HypothesisListNextJNI(listReference,
					currentReference);
			// A null from the native side means the list is exhausted; this keeps the Iterator
			// contract of throwing rather than returning null.
			if (hyp == null) {
				throw new NoSuchElementException();
			}
			return hyp;
		}
	}

	@Override
	/** Internal Use Only. */
	public void remove() {
		// The UnsupportedOperationException is wrapped, so callers catching
		// UnsupportedOperationException directly will not see it.
		throw new RuntimeException(new UnsupportedOperationException(
				"Hypothesis Iterator is immutable"));
	}

	/**
	 * Returns itself, so the list can be walked only once; a second for-each continues from where
	 * the first stopped.
	 */
	@Override
	/** Internal Use Only. */
	public Iterator<Hypothesis> iterator() {
		return this;
	}

	/** Internal Use Only. */
	private native boolean HypothesisListHasNextJNI(long listReference,
			long currentReference);

	/** Internal Use Only. */
	private native Hypothesis HypothesisListNextJNI(long listReference,
			long currentReference);
}
