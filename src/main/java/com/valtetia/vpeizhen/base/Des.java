/*
 * The key string's UTF-8 bytes serve as both the DES key and the IV, so one string must be used to
 * encrypt and decrypt. A key shorter than 8 bytes fails in DESKeySpec or IvParameterSpec, and the
 * exception reaches the caller.
 */
package com.valtetia.vpeizhen.base;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** DES (CBC, the key as IV) with the 8-byte key the caller passes; the cipher text is Base64. */
public class Des {
	public static String encryptDES(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("utf-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decryptDES(String text, String key) throws Exception {
		// The input must be Base64 text of whole 8-byte blocks, or doFinal throws.
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, "utf-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = key.getBytes("utf-8");
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
				new IvParameterSpec(k, 0, 8));
		return c;
	}
}
