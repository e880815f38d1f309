package com.nortaren.lars_content.impl.metadata;

/**
 * The coupon of a media item: its local image file.
 */
public class Coupon {
	private String filename;

	/**
	 * A name in app-private storage, not a path.
	 */
	public void setFilename(String filename) { this.filename = filename; }
}
