/*
 * Thin static wrappers over the JDK's basic Base64 encoder and decoder; decode throws
 * IllegalArgumentException on input outside the Base64 alphabet.
 */
package org.belrotix.passport.sso.support;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Title: Base64编码, 交给java.util.Base64
 * </p>
 */
public class Base64 {
	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String str) throws UnsupportedEncodingException {
		return java.util.Base64.getDecoder().decode(str);
	}
}
