/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, with the output as Base64
 * text. aesEncrypt puts a fresh 16-byte IV before the ciphertext, and aesDecrypt splits it off
 * again. Both return null on any failure.
 */
package com.calvodor.multiVoice.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the meeting info that an invitation carries, so that only the SDK can read it: AES
 * with the key all clients share, a random IV before the data, as Base64 text.
 */
public class AESUtils {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * The key is 16 UTF-8 bytes, which selects AES-128.
	 */
	private static final byte[] KEY = "rkc-meeting-2016".getBytes(UTF_8);

	public static String aesEncrypt(String text) {
		try {
			// A new random IV per call makes the same text encrypt differently every time.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes(UTF_8));
			// Layout: IV then ciphertext. For example, "hello" pads to 16 bytes, giving 32 bytes
			// and 44 Base64 characters.
			byte[] out = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** null when text is not something aesEncrypt made. */
	public static String aesDecrypt(String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes are the IV and the rest is ciphertext. Input shorter than 16
			// bytes throws here and yields null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
