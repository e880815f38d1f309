package com.nortaren.ears.common;

/**
 * Thrown when the license does not allow a library call.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message reaches listeners as their errorMessage, with error code -1.
	 */
	public LicenseException(String message) {
		super(message);
	}
}
