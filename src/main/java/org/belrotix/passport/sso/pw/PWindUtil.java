/*
 * Provides a reversible XOR cipher for strings, plus MD5 password hashing. On ENCODE, authCode
 * takes a key from the MD5 of two key strings, XORs the message bytes with that key cyclically and
 * Base64-encodes the result. On DECODE it Base64-decodes first and returns the XORed bytes as text
 * in the given encoding. Both directions share the same XOR step, so decoding undoes encoding when
 * the keys and encoding match.
 */
package org.belrotix.passport.sso.pw;

import java.io.UnsupportedEncodingException;

import org.belrotix.passport.sso.support.Base64;
import org.belrotix.passport.sso.support.StringUtil;

/**
 * <p>Title: PHPWind 密码和Cookie工具</p>
 */
public class PWindUtil {
	public static String authCode(String string, String operation, String key_a, String key_b, String encoding) {
		String result = string;
		try {
			if (!"ENCODE".equals(operation)) {
				// ISO-8859-1 按字节原样保留密文
				string = new String(base64_decode(string), "ISO-8859-1");
			}
			int[] key = getKey(key_a, key_b);
			int length = key.length;
			byte[] bytes = string.getBytes("ENCODE".equals(operation) ? encoding
					: "ISO-8859-1");
			int len = bytes.length;
			int[] str = new int[len];
			for (int i = 0; i < len; i++) {
				if (bytes[i] < 0) {
					str[i] = bytes[i] + 256 & 0xff;
				} else {
					str[i] = bytes[i] & 0xff;
				}
			}
			for (int i = 0; i < len; i++) {
				int index = i % length;
				// Key byte i % length is used, so with an 18-byte key the 19th message byte reuses
				// key byte 0.
				str[i] = (str[i] & 0xff) ^ (key[index] & 0xff);
				str[i] = str[i] & 0xff;
			}
			byte[] buf = new byte[len];
			for (int i = 0; i < len; i++) {
				if ((str[i] & 0xff) > 127) {
					buf[i] = (byte) (str[i] - 256);
				} else {
					buf[i] = (byte) str[i];
				}
			}
			result = new String(buf, encoding);
			if (!"DECODE".equals(operation)) {
				result = base64_encode(buf);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Concatenates the random part, then the password, then the salt, and hashes the result;
	 * changing this order changes every stored hash.
	 */
	public static String pwdCode(String pwd, String cryptRand, String salt) {
		return md5(cryptRand + pwd + salt);
	}

	private static int[] getKey(String key_a, String key_b) {
		// When the digest string is longer than 25 characters, substr returns its 18 characters
		// starting at index 8, and those bytes become the key.
		byte[] bytes = substr(md5(key_a + key_b), 8, 18).getBytes();
		int length = bytes.length;
		int[] keys = new int[length];
		for (int i = 0; i < length; i++) {
			if (bytes[i] < 0) {
				keys[i] = bytes[i] + 256 & 0xff;
			} else {
				keys[i] = bytes[i] & 0xff;
			}
		}
		return keys;
	}

	private static byte[] base64_decode(String str) {
		try {
			return Base64.decode(str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String base64_encode(byte[] bytes) {
		return Base64.encode(bytes);
	}

	private static int strlen(String s) {
		if (s != null) {
			return s.length();
		} else {
			return 0;
		}

	}

	/**
	 * A negative start takes that many characters from the end, or the whole string if it is
	 * shorter. A negative length takes everything from start to the end.
	 */
	private static String substr(String s, int start, int length) {
		int len = s.length();
		if (start < 0) {
			if (len >= Math.abs(start)) {
				return s.substring(len - Math.abs(start));
			} else {
				return s;
			}
		}
		if (length < 0) {
			return s.substring(start);
		}
		if (len > (start + length - 1)) {
			return s.substring(start, start + length);
		} else {
			return s.substring(start, len - 1);
		}
	}

	public static String md5(String s) {
		return StringUtil.digest(s, "md5");
	}

	/**
	 * Round-trips a sample string through ENCODE and then DECODE, and prints both results and the
	 * default file encoding.
	 */
	public static void main(String[] args) {
		String str = "中文&!hellodfdfdfdfdfd=";
		String useragent = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.0)";
		String s = PWindUtil.authCode(str, "ENCODE", useragent, "123456", "gbk");
		System.out.println("out=" + s);
		s = PWindUtil.authCode(s, "DECODE", useragent, "123456", "gbk");
		System.out.println("input=" + s);
		System.out.println("default file encoding=" + System.getProperty("file.encoding"));
	}
}
