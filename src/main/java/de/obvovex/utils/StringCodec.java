package de.obvovex.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;

/**
 * The user's RSA key pair and the decryption of what the film service encrypted with its public
 * key (RSA/ECB/PKCS1Padding).
 */
public class StringCodec {
	public static KeyPair Keypair;

	/** Returns null when no key pair can be made. */
	public static KeyPair generateRsaKeyPair(int bits, int publicExponent) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// e.g. 2048 bits with exponent 65537; an invalid size or exponent throws
			// InvalidAlgorithmParameterException, and null is returned.
			generator.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(publicExponent)));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Returns null when the data can't be decrypted with the key. */
	public static byte[] rsaDecrypt(byte[] data, PrivateKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// With PKCS#1 padding the data must be one block the size of the key, e.g. 256 bytes
			// for 2048 bits; a wrong key or bad padding gives null.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
