/*
 * Thin wrappers over Android's Base64 with the NO_WRAP flag, so encoded output has no line breaks.
 */
package de.obvovex.utils;

import android.util.Base64;

/**
 * Standard Base64 (no line breaks).
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
