/*
 * Each call returns a new LarsContentImpl with its own base URL and content key.
 */
package com.nortaren.lars_content.impl;

import com.nortaren.lars_content.LarsContent;

public class LarsContentFactory {

	public static LarsContent getLarsContent() {
		return new LarsContentImpl();
	}
}
