package de.obvovex.utils;

import java.util.Base64;

/**
 * Standard Base64 (no line breaks).
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
