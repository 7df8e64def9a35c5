/*
 * Encrypts and decrypts the program's own data files (values, flows, events, notifications) and
 * its encrypted preferences. The text is sealed with AES-GCM under a key of the program's own and
 * a fresh random 12-byte IV per call; the output is Base64 text of IV followed by ciphertext and
 * tag, so it can be stored in a text file or a preference. decrypt throws on text that was not
 * written by encrypt (callers fall back or log), and the GCM tag rejects altered text.
 */
package app.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;

	/**
	 * The program's own key material; the AES key is its SHA-256 digest.
	 */
	private static final String KEY_SEED = "app.utils.CryptoUtils/data-files/v1";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec key = null;

	private static synchronized SecretKeySpec getKey() throws GeneralSecurityException {
		if (key == null) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, "AES");
		}
		return key;
	}

	/**
	 * Encrypts UTF-8 text to Base64 text. A null text is returned as null.
	 */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts text written by encrypt. Throws IllegalArgumentException when the text is not such
	 * a value (not Base64, too short, or altered). A null text is returned as null.
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Not encrypted data: " + e.getMessage(), e);
		}
		if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
			throw new IllegalArgumentException("Not encrypted data: too short");
		}
		try {
			byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Could not decrypt data: " + e.getMessage(), e);
		}
	}
}
