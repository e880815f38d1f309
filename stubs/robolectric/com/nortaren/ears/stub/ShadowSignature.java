// Stand-in for the signature (fingerprint file) part of the native ears library (it can't be had): a Robolectric
// shadow of Signature's native methods; the byte format is EarsEngine's, the one a .fpr file holds.
package com.nortaren.ears.stub;

import com.nortaren.ears.xtr.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.ByteBuffer;

@DoNotInstrument
@Implements(value = Signature.class, isInAndroidSdk = false)
public class ShadowSignature {
	@Implementation
	protected static String VersionJNI() {
		return "2.0.2";
	}

	@Implementation
	protected static ByteBuffer SignatureGetDataJNI(long fpReference) {
		byte[] data = EarsEngine.<EarsEngine.Fp>get(fpReference).toBytes();
		ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
		buf.put(data);
		buf.flip();
		return buf;
	}

	/** Like the native side, reads the buffer from its start to its capacity, whatever its position. */
	@Implementation
	protected static long SignatureGetFingerprintJNI(ByteBuffer signature) {
		EarsEngine.Fp fp = EarsEngine.Fp.parse(signature);
		return fp == null ? 0 : EarsEngine.put(fp);
	}
}
