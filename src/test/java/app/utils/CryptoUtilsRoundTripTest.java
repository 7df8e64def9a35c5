/*
 * The encryption of the data files (values, flows, events, notifications): text comes back as it
 * went in, each sealing differs, and altered or foreign text is refused instead of read.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoUtilsRoundTripTest {

	@Test
	void sealedTextComesBackAndAlteredTextIsRefused() {
		String text = "{\"name\":\"Grüße ✓\",\"list\":[1,2,3]}";
		String sealed = CryptoUtils.encrypt(text);

		assertEquals(text, CryptoUtils.decrypt(sealed));
		assertNotEquals(sealed, CryptoUtils.encrypt(text), "a fresh IV per sealing");

		char[] chars = sealed.toCharArray();
		chars[chars.length / 2] = chars[chars.length / 2] == 'A' ? 'B' : 'A';
		assertThrows(IllegalArgumentException.class, () -> CryptoUtils.decrypt(new String(chars)));
		assertThrows(IllegalArgumentException.class, () -> CryptoUtils.decrypt(text));
	}
}
