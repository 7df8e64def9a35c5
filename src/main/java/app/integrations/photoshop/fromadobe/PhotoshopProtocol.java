/*
 * Frames and encrypts the messages of Photoshop's remote connection, as PhotoshopConnectionThread
 * sends scripts and reads replies and events over its socket. Every message on the wire is:
 *
 *   int32 length       number of bytes that follow this field (4 + payload length)
 *   int32 comm status  0 for a normal message; anything else marks an unencrypted error text
 *   payload            encrypted, for a status of 0
 *
 * The decrypted payload is int32 protocol version (1), int32 transaction id, int32 content type
 * (1 error text, 2 JavaScript, and others for images and profiles) and then the content, UTF-8
 * text for scripts and their results. All integers are big-endian. The payload is encrypted with
 * Triple DES in CBC mode with PKCS5 padding, under a 24-byte key that PBKDF2 with HMAC-SHA1
 * derives from the connection password, the salt "Adobe Photoshop" and 1000 iterations. The
 * initialisation vector is eight zero bytes; in CBC it only affects the first block, the version
 * and transaction id.
 */
package app.integrations.photoshop.fromadobe;

import app.core.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PhotoshopProtocol {

	private static final int PROTOCOL_VERSION = 1;
	private static final int NO_COMM_ERROR = 0;

	private static final int CONTENT_TYPE_JAVASCRIPT = 2;

	/**
	 * Version, transaction id and content type ahead of the content.
	 */
	private static final int PAYLOAD_HEADER_LENGTH = 12;
	/**
	 * Guards against reading a garbage length from a stream that is out of step.
	 */
	private static final int MAX_MESSAGE_LENGTH = 64 * 1024 * 1024;

	private static final byte[] SALT = "Adobe Photoshop".getBytes(StandardCharsets.US_ASCII);
	private static final int ITERATIONS = 1000;
	private static final int KEY_LENGTH_BITS = 24 * 8;
	private static final String CIPHER = "DESede/CBC/PKCS5Padding";

	private final SecretKey key;
	private final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
	private final AtomicInteger transactionId = new AtomicInteger(0);

	/**
	 * Derives the key from the password. Throws when the JDK lacks the algorithms.
	 */
	public PhotoshopProtocol(String password) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, KEY_LENGTH_BITS);
		try {
			byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			this.key = new SecretKeySpec(keyBytes, "DESede");
		} finally {
			spec.clearPassword();
		}
		// Fails early if the cipher is unavailable
		Cipher.getInstance(CIPHER);
	}

	/**
	 * Sends the script as one JavaScript message and waits for the next message, the reply.
	 * Returns the reply's content: the script's result as text bytes, or the plain error text of an
	 * error message (Photoshop answers a wrong password with such a text). Returns null when the
	 * connection fails or the reply cannot be read.
	 */
	public byte[] processJavaScript(String script, DataOutputStream out, DataInputStream in) {
		try {
			writeMessage(out, CONTENT_TYPE_JAVASCRIPT, script.getBytes(StandardCharsets.UTF_8));
			return readMessage(in);
		} catch (IOException e) {
			Logger.get().logError("Photoshop", "Connection to Photoshop failed: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			Logger.get().logError("Photoshop", "Could not encrypt or decrypt the message (is the password correct?): " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads one message that Photoshop sent on its own, such as a subscribed event, and returns
	 * its content as text with each carriage return turned into a space, the form the script
	 * replies are handled in. Returns "" when it cannot be read.
	 */
	public String readIncoming(DataInputStream in) {
		try {
			byte[] content = readMessage(in);
			if (content == null) {
				return "";
			}
			return new String(content, StandardCharsets.UTF_8).replace('\r', ' ');
		} catch (IOException e) {
			Logger.get().logError("Photoshop", "Reading from Photoshop failed: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			Logger.get().logError("Photoshop", "Could not decrypt a message from Photoshop: " + e.getMessage());
		}
		return "";
	}

	private void writeMessage(DataOutputStream out, int contentType, byte[] content) throws IOException, GeneralSecurityException {
		ByteBuffer payload = ByteBuffer.allocate(PAYLOAD_HEADER_LENGTH + content.length);
		payload.putInt(PROTOCOL_VERSION);
		payload.putInt(transactionId.incrementAndGet());
		payload.putInt(contentType);
		payload.put(content);

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] encrypted = cipher.doFinal(payload.array());

		// One write, so the frame is not split between other writers
		ByteArrayOutputStream frame = new ByteArrayOutputStream(8 + encrypted.length);
		DataOutputStream frameOut = new DataOutputStream(frame);
		frameOut.writeInt(4 + encrypted.length);
		frameOut.writeInt(NO_COMM_ERROR);
		frameOut.write(encrypted);
		frameOut.flush();

		out.write(frame.toByteArray());
		out.flush();
	}

	/**
	 * Blocks until one whole message has arrived and returns its content: the plain text of an
	 * error message, or the content after the payload header. Returns null for a payload too short
	 * to hold that header.
	 */
	private byte[] readMessage(DataInputStream in) throws IOException, GeneralSecurityException {
		int length = in.readInt();
		if (length < 4 || length > MAX_MESSAGE_LENGTH) {
			throw new IOException("Invalid message length " + length);
		}
		int commStatus = in.readInt();
		byte[] body = new byte[length - 4];
		in.readFully(body);

		if (commStatus != NO_COMM_ERROR) {
			// Error messages are not encrypted
			Logger.get().logError("Photoshop", "Photoshop reported a communication error (" + commStatus + "): " + new String(body, StandardCharsets.UTF_8).trim());
			return body;
		}

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		byte[] payload = cipher.doFinal(body);
		if (payload.length < PAYLOAD_HEADER_LENGTH) {
			return null;
		}

		// Version, transaction id and content type are skipped: the reply is the next message, and
		// the callers take a result and an error text alike as text.
		byte[] content = new byte[payload.length - PAYLOAD_HEADER_LENGTH];
		System.arraycopy(payload, PAYLOAD_HEADER_LENGTH, content, 0, content.length);
		return content;
	}
}
