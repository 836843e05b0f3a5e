/*
 * Unit tests for StringUtil's static helpers: Blowfish encryption in hex and Base64 modes,
 * digests, splitting, comma-escaped list and map strings, email checks, counted replacement,
 * padding, random values and DES.
 */
package org.belrotix.passport.sso.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class StringUtilTest {
	/**
	 * Package-visible so SimpleCookieAuthFactoryTest configures its factory with the same key.
	 */
	static final String KEY = "test-secret-key";

	@Test
	public void encryptAndDecryptInBothModes() throws Exception {
		String text = "u=张三\np=secret";
		// StringUtil keeps its key and mode in static state; the finally block restores hex mode
		// so later tests see the setting they expect.
		try {
			StringUtil.reinit(KEY, "UTF-8", false);
			String hex = StringUtil.encrypt(text);
			assertTrue(hex.matches("[0-9a-f]+"));
			assertEquals(text, StringUtil.decrypt(hex));
			// A forged hex string decrypts to null instead of throwing.
			assertNull(StringUtil.decrypt("0123abcd"));

			StringUtil.reinit(KEY, "UTF-8", true);
			String base64 = StringUtil.encrypt(text);
			// In Base64 mode the output decrypts with a plain Blowfish cipher keyed by the raw key
			// bytes, with no hex step in between.
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(),
					"Blowfish"));
			assertEquals(text, new String(cipher.doFinal(java.util.Base64
					.getDecoder().decode(base64)), "UTF-8"));
			assertEquals(text, StringUtil.decrypt(base64));
		} finally {
			StringUtil.reinit(KEY, "UTF-8", false);
		}
	}

	@Test
	public void digests() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.digest(
				"abc", "MD5"));
		// The mysql algorithm yields a 16-hex-digit digest.
		assertEquals("6f8c114b58f2ce9e", StringUtil.digest("mypass", "mysql"));
	}

	@Test
	public void splitDropsEmptyItems() {
		// Empty items between or after separators are dropped; an empty input gives null rather
		// than an empty array.
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split(
				"a\n\nb\n", "\n"));
		assertArrayEquals(new String[] { "ab" }, StringUtil.split("ab", "\n"));
		assertNull(StringUtil.split("", "\n"));
	}

	@Test
	public void listAndMapStringsEscapeCommas() {
		String[] items = { "a,b", "c" };
		// Commas inside items are escaped with a backslash, so str2arr and str2hash split only on
		// bare commas.
		assertEquals("a\\,b,c", StringUtil.arr2str(items));
		assertArrayEquals(items, StringUtil.str2arr("a\\,b,c"));
		Map<String, String> map = Collections.singletonMap("k", "v,w");
		assertEquals("k=v\\,w", StringUtil.hash2str(map));
		assertEquals(map, StringUtil.str2hash("k=v\\,w"));
	}

	@Test
	public void emailAddresses() {
		assertTrue(StringUtil.isEmailAddress("a.b@c.com"));
		assertFalse(StringUtil.isEmailAddress("a@b@c.com"));
		assertFalse(StringUtil.isEmailAddress("@c.com"));
		assertFalse(StringUtil.isEmailAddress("a@c."));
		assertFalse(StringUtil.isEmailAddress("a b@c.com"));
		assertFalse(StringUtil.isEmailAddress("张@c.com"));
		assertFalse(StringUtil.isEmailAddress(null));
	}

	@Test
	public void replaceCountsItsReplacements() {
		int[] count = new int[1];
		assertEquals("a-b-c", StringUtil.replace("aXbXc", "X", "-", count));
		// The count array is overwritten on each call, not added to: the second call reports 2
		// again, not 4.
		assertEquals(2, count[0]);
		assertEquals("a-b-c", StringUtil.replaceIgnoreCase("aXbxc", "x", "-",
				count));
		assertEquals(2, count[0]);
		assertEquals("abc", StringUtil.replace("abc", "X", "-"));
	}

	@Test
	public void paddingLengthAndIndex() {
		assertEquals("007", StringUtil.lpad("7", "0", 3));
		// Padding repeats the pad string and cuts it to fit, so "ab" padded to width 4 before "7"
		// gives aba7; input longer than the width stays as it is.
		assertEquals("aba7", StringUtil.lpad("7", "ab", 4));
		assertEquals("1234", StringUtil.lpad("1234", "0", 3));
		// The Chinese character counts as two, so ab中 measures 4.
		assertEquals(4, StringUtil.getLength("ab中"));
		assertEquals(6, StringUtil.indexOfIgnoreCase("Hello World", "WORLD"));
		assertEquals(-1, StringUtil.indexOfIgnoreCase("Hello", "xyz"));
	}

	@Test
	public void randomValues() {
		assertTrue(StringUtil.randomString(16).matches("[0-9a-zA-Z]{16}"));
		assertNull(StringUtil.randomString(0));
		for (int length = 1, low = 1; length <= 9; length++, low *= 10) {
			int value = StringUtil.randomInt(length);
			// randomInt(n) has exactly n digits: for n = 3, low is 100 and the value lies in
			// 100..999.
			assertTrue(value + "", value >= low && value / 10 < low);
		}
		// Lengths 0 and 10 both throw ArithmeticException.
		assertThrows(ArithmeticException.class, () -> StringUtil.randomInt(0));
		assertThrows(ArithmeticException.class, () -> StringUtil.randomInt(10));
	}

	@Test
	public void encryptWithDES() throws Exception {
		byte[] key = "8bytekey".getBytes();
		byte[] data = "secret data".getBytes();
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key)));
		// Output of encryptWithDES decrypts with a standard DES cipher under the same 8-byte key.
		assertArrayEquals(data, cipher.doFinal(StringUtil.encryptWithDES(data,
				key)));
	}
}
