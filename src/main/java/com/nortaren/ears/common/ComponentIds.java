/*
 * Fixed integer constants naming five components, readable by any class through this interface.
 */
package com.nortaren.ears.common;

public interface ComponentIds {
	public static final int ExtractorId = 1;
	public static final int RefdbId = 2;
	public static final int AmsSessionId = 3;
	public static final int CdsSessionId = 4;
	public static final int PredatorId = 5;
}
