package com.nortaren.ears.predator;

/**
 * One prediction of the Predator, handed back by HypothesisList.
 */
public final class Hypothesis {
	/**
	 * All fields are final and set once, so a Hypothesis never changes and can be shared between
	 * threads.
	 */
	private final String id;
	private final short confidence;
	private final long refStop;

	/**
	 * @param id the id of the reference the query was found in
	 * @param confidence the confidence of the prediction
	 * @param refStop the reference position in ms at the end of the query
	 */
	public Hypothesis(String id, short confidence, long refStop) {
		this.id = id;
		this.confidence = confidence;
		this.refStop = refStop;
	}

	public String getId() { return id; }
	public short getConfidence() { return confidence; }
	public long getRefStop() { return refStop; }
}
