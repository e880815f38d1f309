package de.obvovex.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC decryption of the subtitle file's lines: the IV is the file's first line, the key
 * the SHA-256 of the pass, each further line the Base64 of one encrypted piece.
 */
public class AES256Cipher {
	/**
	 * Shared by every call; setIvBytes must run before AES_Decode, or IvParameterSpec receives
	 * null and throws.
	 */
	private static byte[] ivBytes;

	public static void setIvBytes(byte[] iv) {
		ivBytes = iv;
	}

	public static byte[] getIvBytes() {
		return ivBytes;
	}

	public static byte[] AES_Decode(String line, String pass) throws GeneralSecurityException, UnsupportedEncodingException {
		// SHA-256 gives 32 bytes, so the key is always AES-256 whatever the pass's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(pass.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
		// Each line is decrypted on its own with the same IV; bad padding throws
		// BadPaddingException.
		return cipher.doFinal(Base64Coder.decode(line));
	}
}
