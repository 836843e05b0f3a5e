/*
 * Static string helpers shared across the program: character and email checks, comma-escaped list
 * and map serialization, padding, substring replacement, random tokens, hashing and symmetric
 * encryption. The encrypt and decrypt pair depends on static state that init or reinit sets: the
 * key, the SYS_ENCODING charset, a Blowfish object and a JCE key spec, with useJCE choosing which
 * path runs. Before init that state is null, so both methods log the failure and return null.
 * Strings built by arr2str and hash2str are read back by str2arr and str2hash, where a backslash
 * before a comma keeps that comma inside one element. All random helpers draw from one shared
 * SecureRandom.
 */
package org.belrotix.passport.sso.support;

import com.sun.crypto.provider.SunJCE;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {
	/**
	 * Any of these characters makes isEmailAddress reject the input outright.
	 */
	private static final char[] IllegalEmailChar = { ' ', ',', ';', '!', '#',
			'$', '%', '^', '&', '*', '(', ')', '[', ']', '{', '}', ':', '"',
			'\'', '?', '+', '=', '|', '\\' };
	/**
	 * Set by init or reinit; skeySpec is built from this key's platform-default bytes.
	 */
	private static String key;
	private static SecretKeySpec skeySpec;
	/**
	 * Charset used to turn strings into bytes and back on the JCE path of encrypt and decrypt; it
	 * stays null until init runs.
	 */
	public static String SYS_ENCODING;
	public static final String DEFAULT_ENCODING = System.getProperty(
			"file.encoding", "ISO-8859-1");
	/**
	 * Used by encrypt and decrypt whenever useJCE is false; public and static, so a replacement
	 * affects every caller.
	 */
	public static Blowfish cipher;
	/**
	 * Becomes true only when init or reinit asked for JCE and building the key spec and Blowfish
	 * object did not throw.
	 */
	private static boolean useJCE = false;

	public StringUtil() {
	}

	/**
	 * Instance accessor for the static SYS_ENCODING, so every instance sees the value the last
	 * init or reinit set.
	 */
	public String getSystemEncoding() {
		return SYS_ENCODING;
	}

	/**
	 * Tests the bytes of the platform-default encoding, not the chars, so any non-ASCII character
	 * fails; an empty string passes because the loop never runs. "ab_1" gives true, "a-b" gives
	 * false.
	 */
	public static boolean isWord(String str) {
		if (str == null) {
			return false;
		}
		byte bt[] = str.getBytes();
		for (int i = 0; i < bt.length; i++) {
			if (isVisibleChar(bt[i]) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits; a sign or decimal point fails, and
	 * an empty string returns true.
	 */
	public static boolean isNumber(String str) {
		if (str == null) {
			return false;
		}
		char[] char_array = str.toCharArray();
		for (int i = 0; i < char_array.length; i++) {
			if (Character.isDigit(char_array[i]) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts the ASCII byte values for 0-9, A-Z, a-z and underscore.
	 */
	private static boolean isVisibleChar(byte b) {
		return ((b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x5a)
				|| (b >= 0x61 && b <= 0x7a) || (b == 0x5f));
	}

	/**
	 * isSpaceChar matches Unicode space separators but not tab or newline, so those are kept; out
	 * is sized to the input and pos counts the kept chars.
	 */
	public static String removeWhitespaces(String str) {
		if (str == null || str.equals("")) {
			return str;
		}
		char in[] = str.toCharArray();
		char out[] = new char[in.length];
		int pos = 0;
		for (int i = 0; i < in.length; i++) {
			if (Character.isSpaceChar(in[i]) == false) {
				out[pos++] = in[i];
			}
		}
		return new String(out, 0, pos);
	}

	public static boolean isEmailAddress(String s) {
		if (s == null || s.length() <= 0) {
			return false;
		}
		int level = 0;
		char[] temp = s.trim().toCharArray();
		for (int i = 0; i < temp.length; i++) {
			for (int j = 0; j < IllegalEmailChar.length; j++) {
				if (temp[i] == IllegalEmailChar[j]) {
					return false;
				} else if (temp[i] > 127) {
					return false;
				}
			}
			if (temp[i] == '.') {
				if ((i == 0)
						|| (i == temp.length - 1)) {
					return false;
				}
			} else if (temp[i] == '@') {
				level++;
				if ((level > 1) || (i == 0)
						|| (i == temp.length - 1)) {
					return false;
				}
			}
		}
		// The loop never requires an '@', so this check makes input without one, such as "abc",
		// fail.
		if (s.indexOf('@') < 1) {
			return false;
		}
		return true;
	}

	/**
	 * Null or empty input comes back unchanged. On the JCE path the bytes in SYS_ENCODING are
	 * encrypted and Base64-encoded; otherwise the Blowfish object does the work. Any exception is
	 * logged and null returned, so a null result can mean failure or a null input.
	 */
	public static String encrypt(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		try {
			if (useJCE) {
				Cipher cipher = Cipher.getInstance("Blowfish");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte encrypted[] = cipher.doFinal(str.getBytes(SYS_ENCODING));
				return Base64.encode(encrypted);
			} else {
				return cipher.encryptString(str);
			}
		} catch (Exception e) {
			System.err.println("Can't encrypt str, reason:"
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Reverses encrypt, and only works with the same key and the same useJCE path that produced
	 * the text. A failure logs the input and returns null.
	 */
	public static String decrypt(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		try {
			if (useJCE) {
				Cipher cipher = Cipher.getInstance("Blowfish");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte enc[] = Base64.decode(str);
				byte[] original = cipher.doFinal(enc);
				return new String(original, SYS_ENCODING);
			} else {
				return cipher.decryptString(str);
			}
		} catch (Exception e) {
			System.err.println("Can't decrypt str:" + str + " reason:"
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Any type other than "MD5", ignoring case, selects createMYSQL; a null type throws
	 * NullPointerException.
	 */
	public static String digest(String original, String digest_type) {
		if (digest_type.equalsIgnoreCase("MD5")) {
			return createMD5(original);
		} else {
			return createMYSQL(original);
		}
	}

	/**
	 * Hashes the platform-default bytes into 32 lowercase hex digits; if MD5 is unavailable the
	 * input is returned unchanged.
	 */
	private static String createMD5(String original) {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
			md.update(original.getBytes());
			return toHex(md.digest());
		} catch (Exception e) {
			return original;
		}
	}

	/**
	 * Each byte is masked to 0..255 and padded to two hex digits, so 0x0a gives "0a" and -1 gives
	 * "ff".
	 */
	private static final String toHex(byte things[]) {
		StringBuffer out = new StringBuffer(things.length * 2);
		for (int i = 0; i < things.length; i++) {
			if ((0xff & things[i]) < 0x10) {
				out.append("0");
			}
			out.append(Long.toString((0xff & things[i]), 16));
		}

		return out.toString();
	}

	// Old MySQL PASSWORD() style hash, 16 hex digits
	private static String createMYSQL(String original) {
		long nr = 1345345333L;
		long nr2 = 0x12345671L;
		long add = 7L;

		char rchar;
		for (int i = 0; i < original.length(); i++) {
			rchar = original.charAt(i);
			// Spaces and tabs are skipped, so "a b" and "ab" hash the same.
			if (rchar == ' ' || rchar == '\t') {
				continue;
			}
			// Each char is mixed into nr together with the running sum add, and nr2 accumulates
			// from nr; long arithmetic wraps silently.
			nr ^= ((((nr & 63) + add) * rchar) + (nr << 8));
			nr2 += ((nr2 << 8) ^ nr);
			add += rchar;
		}

		// Keeps the low 31 bits of each accumulator.
		long result1 = nr & ((1L << 31) - 1L); /*
												 * Don't use sign bit
												 */
		long result2 = nr2 & ((1L << 31) - 1L);

		String result1S = "";
		String result2S = "";
		String result = "";

		// Each half is left-padded to eight hex digits, for example 0x1a becomes "0000001a", so
		// the result is always 16 characters.
		result1S = Long.toHexString(result1);
		int length = result1S.length();
		for (int i = 0; i < (8 - length); i++) {
			result1S = "0" + result1S;
		}

		result2S = Long.toHexString(result2);
		length = result2S.length();
		for (int i = 0; i < (8 - length); i++) {
			result2S = "0" + result2S;
		}

		result = result1S + result2S;
		return result;
	}

	// Escapes commas with a backslash
	private static String encode(String v) {
		// Null or empty becomes "", so arr2str and hash2str write an empty slot for it.
		if (v == null || v.length() == 0) {
			return "";
		}
		char[] originals = v.toCharArray();

		StringBuffer encoded = new StringBuffer(originals.length + 2);
		for (int i = 0; i < originals.length; i++) {
			if (originals[i] == ',') {
				encoded.append('\\');
			}
			encoded.append(originals[i]);
		}
		return encoded.toString();
	}

	// Drops the backslash in front of escaped commas
	private static String decode(String v) {
		// A string shorter than two chars cannot hold a backslash-comma pair; backslashes before
		// any other char are kept.
		if (v == null || v.length() < 2) {
			return v;
		}
		char[] originals = v.toCharArray();

		StringBuffer decoded = new StringBuffer(originals.length);
		int i = 0;
		for (int totlen = originals.length; i < totlen; i++) {
			if (originals[i] == '\\' && i < totlen - 1
					&& originals[i + 1] == ',') {
				continue;
			}
			decoded.append(originals[i]);
		}
		return decoded.toString();
	}

	/**
	 * Null and empty elements become empty slots, so {"a", null, "b,c"} gives "a,,b\,c".
	 */
	public static String arr2str(String[] arr) {
		if (arr == null) {
			return "";
		}
		if (arr.length == 0) {
			return "";
		}
		int totlen = arr.length;
		StringBuffer appender = new StringBuffer();
		if (arr[0] != null && arr[0].length() > 0) {
			appender.append(encode(arr[0]));
		} else {
			appender.append("");
		}
		for (int i = 1; i < totlen; i++) {
			appender.append(",");
			if (arr[i] != null && arr[i].length() > 0) {
				appender.append(encode(arr[i]));
			} else {
				appender.append("");
			}
		}
		return appender.toString();
	}

	/**
	 * Only commas inside elements are escaped, whatever fix is.
	 */
	public static String arr2str(String[] arr, String fix) {
		if (arr == null) {
			return "";
		}
		if (arr.length == 0) {
			return "";
		}
		int totlen = arr.length;
		StringBuffer appender = new StringBuffer();
		if (arr[0] != null && arr[0].length() > 0) {
			appender.append(encode(arr[0]));
		} else {
			appender.append("");
		}
		for (int i = 1; i < totlen; i++) {
			appender.append(fix);
			if (arr[i] != null && arr[i].length() > 0) {
				appender.append(encode(arr[i]));
			} else {
				appender.append("");
			}
		}
		return appender.toString();
	}

	/**
	 * Comma-joined numbers in the form str2intarr reads back.
	 */
	public static String intarr2str(int[] arr) {
		if (arr == null) {
			return "";
		}
		if (arr.length == 0) {
			return "";
		}
		int totlen = arr.length;
		StringBuffer appender = new StringBuffer();
		appender.append(arr[0]);
		for (int i = 1; i < totlen; i++) {
			appender.append(",");
			appender.append(arr[i]);
		}
		return appender.toString();
	}

	/**
	 * A first pass counts commas without a backslash before them to size the array, and a second
	 * pass cuts at those commas. "a,b\,c,,d" gives "a", "b,c", "", "d"; a trailing comma yields a
	 * trailing "".
	 */
	public static String[] str2arr(String v) {
		if (v == null || v.length() < 1) {
			return new String[0];
		}
		int i = -1;
		int count = 0;
		int endpoint = v.length() - 1;
		while (i < endpoint) {
			if (v.charAt(++i) == ',' && (i == 0 || v.charAt(i - 1) != '\\')) {
				count++;
			}
		}
		String[] result = new String[count + 1];
		int startpos = -1;
		count = 0;
		i = -1;
		boolean isdecoded = false;
		while (i < endpoint) {
			++i;
			if (v.charAt(i) == ',') {
				// An escaped comma stays in the current segment and marks it for decode.
				if (i != 0 && v.charAt(i - 1) == '\\') {
					isdecoded = true;
					continue;
				}
				if (isdecoded == true) {
					result[count++] = decode(v.substring(startpos + 1, i));
					isdecoded = false;
				} else {
					result[count++] = v.substring(startpos + 1, i);
				}
				startpos = i;
			}
		}
		// Everything after the last unescaped separator is the final element.
		if (isdecoded == true) {
			result[count] = decode(v.substring(startpos + 1));
		} else {
			result[count] = v.substring(startpos + 1);
		}
		return result;
	}

	/**
	 * Same as str2arr but cuts at dollar; decode only strips backslashes before commas, so an
	 * escaped dollar keeps its backslash.
	 */
	public static String[] str2arr(String v, char dollar) {
		if (v == null || v.length() < 1) {
			return new String[0];
		}
		int i = -1;
		int count = 0;
		int endpoint = v.length() - 1;
		while (i < endpoint) {
			if (v.charAt(++i) == dollar && (i == 0 || v.charAt(i - 1) != '\\')) {
				count++;
			}
		}
		String[] result = new String[count + 1];
		int startpos = -1;
		count = 0;
		i = -1;
		boolean isdecoded = false;
		while (i < endpoint) {
			++i;
			if (v.charAt(i) == dollar) {
				if (i != 0 && v.charAt(i - 1) == '\\') {
					isdecoded = true;
					continue;
				}
				if (isdecoded == true) {
					result[count++] = decode(v.substring(startpos + 1, i));
					isdecoded = false;
				} else {
					result[count++] = v.substring(startpos + 1, i);
				}
				startpos = i;
			}
		}
		if (isdecoded == true) {
			result[count] = decode(v.substring(startpos + 1));
		} else {
			result[count] = v.substring(startpos + 1);
		}
		return result;
	}

	/**
	 * StringTokenizer drops empty tokens, so "1,,2" gives [1, 2]. pos is incremented before
	 * parseInt can throw, so "1,x,3" gives [1, 0, 3].
	 */
	public static int[] str2intarr(String v) {
		if (v == null || v.length() < 1) {
			return new int[0];
		}
		StringTokenizer st = new StringTokenizer(v, ",");
		int[] result = new int[st.countTokens()];
		int pos = 0;
		while (st.hasMoreTokens()) {
			String each = st.nextToken();
			try {
				result[pos++] = Integer.parseInt(each);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Keys and values are cast to String and comma-escaped, then joined as key=value pairs with
	 * commas in the map's iteration order; '=' is not escaped.
	 */
	public static String hash2str(Map hash) {
		if (hash == null) {
			return "";
		}
		int totlen = hash.size();
		int endind = totlen - 1;
		StringBuffer appender = new StringBuffer();
		Iterator it = hash.entrySet().iterator();
		for (int i = 0; i <= endind; i++) {
			Map.Entry each = (Map.Entry) it.next();
			appender.append(encode((String) each.getKey()) + "="
					+ encode((String) each.getValue()));
			if (i < endind) {
				appender.append(",");
			}
		}
		return appender.toString();
	}

	/**
	 * Splits the items with str2arr, then splits each at its first '='. "a=1,b,c=x=y" gives a to
	 * "1", b to "", c to "x=y"; exceptions for a single item are swallowed and that item is
	 * skipped.
	 */
	public static Hashtable str2hash(String v) {
		Hashtable result = new Hashtable();
		if (v == null || v.length() < 1) {
			return result;
		}
		String[] arr = str2arr(v);
		for (int i = 0; i < arr.length; i++) {
			try {
				int ind = arr[i].indexOf("=");
				String key = decode(ind < 0 ? arr[i] : arr[i].substring(0, ind));
				if (ind == arr[i].length() || ind < 0) {
					result.put(key, "");
				} else {
					result.put(key, arr[i].substring(ind + 1));
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * The input comes back unchanged if it is already longer than length. lpad("7", "0", 3) gives
	 * "007", and lpad("5", "ab", 4) gives "aba5".
	 */
	public static final String lpad(String str, String patch, int length) {
		if (str == null || str.length() > length || length <= 0) {
			return str;
		}
		int len = str.length();
		int patchlen = length - len;
		StringBuffer newone = new StringBuffer(length);
		newone.append(getScaleString(patch, patchlen)).append(str);
		return newone.toString();
	}

	/**
	 * Repeats patchstr until exactly patchlen chars are filled: with "ab" and 5, part is 2 and mod
	 * is 1, giving "ababa".
	 */
	private static String getScaleString(String patchstr, int patchlen) {
		if (patchstr == null || patchlen <= 0) {
			return "";
		}
		int len = patchstr.length();
		if (len == 0) {
			return "";
		} else if (len > patchlen) {
			return patchstr.substring(0, patchlen);
		}
		int part = patchlen / len;
		int mod = patchlen % len;
		StringBuffer pp = new StringBuffer();
		for (int i = 0; i < part; i++) {
			pp.append(patchstr);
		}
		if (mod > 0) {
			pp.append(patchstr.substring(0, mod));
		}
		return pp.toString();
	}

	/**
	 * Replaces non-overlapping matches from left to right, copying the unchanged spans between
	 * them; e marks the end of the last match. replace("aXbXc", "X", "-") gives "a-b-c". A null
	 * oldstr or newstr throws.
	 */
	public static final String replace(String line, String oldstr, String newstr) {
		if (line == null) {
			return null;
		}
		int i = 0;
		if ((i = line.indexOf(oldstr, i)) >= 0) {
			char line2[] = line.toCharArray();
			char newstr2[] = newstr.toCharArray();
			int oldstrlen = oldstr.length();
			int e = i + oldstrlen;
			int s = e;
			StringBuffer buf = new StringBuffer(line2.length);
			buf.append(line2, 0, i).append(newstr2);
			while ((i = line.indexOf(oldstr, i + oldstrlen)) > 0) {
				buf.append(line2, e, i - e).append(newstr2);
				s = i + oldstrlen;
				e = s;
			}
			buf.append(line2, e, line2.length - e);
			return buf.toString();
		}
		return line;
	}

	/**
	 * Matches on lowercased copies but copies the spans from the original, so unmatched text keeps
	 * its case; the indexes assume lowercasing keeps the length.
	 */
	public static final String replaceIgnoreCase(String line, String oldstr,
			String newstr) {
		if (line == null) {
			return null;
		}
		String line2 = line.toLowerCase();
		String oldstrlower = oldstr.toLowerCase();
		int i = 0;
		if ((i = line2.indexOf(oldstrlower, i)) >= 0) {
			char line3[] = line.toCharArray();
			char newstr2[] = newstr.toCharArray();
			int oldstrlen = oldstr.length();
			int e = i + oldstrlen;
			int s = e;
			StringBuffer buf = new StringBuffer(line3.length);
			buf.append(line3, 0, i).append(newstr2);
			while ((i = line2.indexOf(oldstrlower, i + oldstrlen)) > 0) {
				buf.append(line3, e, i - e).append(newstr2);
				s = i + oldstrlen;
				e = s;
			}
			buf.append(line3, e, line3.length - e);
			return buf.toString();
		}
		return line;
	}

	/**
	 * count[0] is set to the number of replacements only when there is at least one; otherwise it
	 * is left untouched. count needs at least one slot.
	 */
	public static final String replaceIgnoreCase(String line, String oldstr,
			String newstr, int[] count) {
		if (line == null) {
			return null;
		}
		String line2 = line.toLowerCase();
		String oldstrlower = oldstr.toLowerCase();
		int i = 0;
		if ((i = line2.indexOf(oldstrlower, i)) >= 0) {
			int counter = 0;
			counter++;
			char line3[] = line.toCharArray();
			char newstr2[] = newstr.toCharArray();
			int oldstrlen = oldstr.length();
			int e = i + oldstrlen;
			int s = e;
			StringBuffer buf = new StringBuffer(line3.length);
			buf.append(line3, 0, i).append(newstr2);
			while ((i = line2.indexOf(oldstrlower, i + oldstrlen)) > 0) {
				counter++;
				buf.append(line3, e, i - e).append(newstr2);
				s = i + oldstrlen;
				e = s;
			}
			buf.append(line3, e, line3.length - e);
			count[0] = counter;
			return buf.toString();
		}
		return line;
	}

	/**
	 * Case-sensitive form; count[0] is written only when a match exists.
	 */
	public static final String replace(String line, String oldstr,
			String newstr, int[] count) {
		if (line == null) {
			return null;
		}
		int i = 0;
		if ((i = line.indexOf(oldstr, i)) >= 0) {
			int counter = 0;
			counter++;
			char line2[] = line.toCharArray();
			char newstr2[] = newstr.toCharArray();
			int oldstrlen = oldstr.length();
			int e = i + oldstrlen;
			int s = e;
			StringBuffer buf = new StringBuffer(line2.length);
			buf.append(line2, 0, i).append(newstr2);
			while ((i = line.indexOf(oldstr, i + oldstrlen)) > 0) {
				counter++;
				buf.append(line2, e, i - e).append(newstr2);
				s = i + oldstrlen;
				e = s;
			}
			buf.append(line2, e, line2.length - e);
			count[0] = counter;
			return buf.toString();
		}
		return line;
	}

	public static String stringArrayToString(String[] arr, String fix) {
		return stringArrayToString(arr, fix, 0);
	}

	/**
	 * A null array gives the text "null", and a start past the end gives "". Null elements after
	 * start are skipped but still get a separator. {"a","b","c"} with "-" and 1 gives "b-c".
	 */
	public static String stringArrayToString(String[] arr, String fix, int start) {
		if (arr == null) {
			return "" + null;
		}
		if (arr.length == 0) {
			return "";
		}
		if (fix == null) {
			fix = "";
		}
		int totlen = arr.length;
		if (start < 0) {
			start = 0;
		}
		StringBuffer appender = new StringBuffer();
		if (start < totlen) {
			appender.append(arr[start]);
		}
		for (int i = start + 1; i < totlen; i++) {
			appender.append(fix);
			if (arr[i] != null) {
				appender.append(arr[i]);
			}
		}
		return appender.toString();
	}

	/**
	 * Every char in fix is a delimiter and empty tokens are dropped, so "a;;b" with ";" gives
	 * ["a", "b"].
	 */
	public static String[] stringToStringArray(String v, String fix) {
		if (v == null || v.length() < 1) {
			return new String[0];
		}
		StringTokenizer st = new StringTokenizer(v, fix);
		String[] result = new String[st.countTokens()];
		int pos = 0;
		while (st.hasMoreTokens()) {
			String each = st.nextToken();
			result[pos++] = each;
		}
		return result;
	}

	/**
	 * A null array gives "null" and a null fix joins with nothing.
	 */
	public static String intArrayToString(int[] arr, String fix) {
		if (arr == null) {
			return "" + null;
		}
		if (arr.length == 0) {
			return "";
		}
		if (fix == null) {
			fix = "";
		}
		int totlen = arr.length;
		StringBuffer appender = new StringBuffer();
		if (totlen > 0) {
			appender.append(arr[0]);
		}
		for (int i = 1; i < totlen; i++) {
			appender.append(fix);
			appender.append(arr[i]);
		}
		return appender.toString();
	}

	/**
	 * Unparsable tokens become -1, unlike str2intarr, so "1;x;3" with ";" gives [1, -1, 3].
	 */
	public static int[] stringToIntArray(String v, String fix) {
		if (v == null || v.length() < 1) {
			return new int[0];
		}
		StringTokenizer st = new StringTokenizer(v, fix);
		int[] result = new int[st.countTokens()];
		int pos = 0;
		while (st.hasMoreTokens()) {
			try {
				result[pos] = Integer.parseInt(st.nextToken());
				pos++;
			} catch (NumberFormatException nfe) {
				result[(pos++)] = -1;
			}
		}
		return result;
	}

	// Basic Latin characters count as 1, all others as 2
	public static int getLength(String str) {
		// "ab中" counts 4; each half of a surrogate pair counts as a separate char.
		if (str == null)
			return 0;
		char[] ch = str.toCharArray();
		int varlen = 0;
		for (int i = 0; i < ch.length; i++) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch[i]);
			if (ub == Character.UnicodeBlock.BASIC_LATIN) {
				varlen++;
			} else {
				varlen += 2;
			}
		}
		return varlen;
	}

	private static Random randGen = new SecureRandom();
	/**
	 * Digits appear twice among the 72 entries, so each digit is twice as likely as each letter.
	 */
	private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz"
			+ "0123456789" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
			.toCharArray();
	/**
	 * Set by init and reinit; once true, init returns without doing anything.
	 */
	public static boolean inited = false;

	/**
	 * Returns null for a length below 1.
	 */
	public static final String randomString(int length) {
		if (length < 1) {
			return null;
		}
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen
					.nextInt(numbersAndLetters.length)];
		}
		return new String(randBuffer);
	}

	/**
	 * Builds the number from the least significant digit up; with the top digit forced to 1-9 it
	 * has exactly length digits, so length 3 gives 100-999, and 9 digits still fit in an int.
	 */
	public static final int randomInt(int length) {
		if (length < 1 || length > 9) {
			throw new ArithmeticException("the length of random int must be between 1 and 9");
		}
		int result = 0;
		int scale = 1;
		int tmp = 0;
		for (int i = 1; i < length; i++) {
			tmp = randGen.nextInt(10);
			result += tmp * scale;
			scale *= 10;
		}
		// leading digit is never zero
		tmp = 1 + randGen.nextInt(9);
		result += tmp * scale;
		return result;
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Lowercases the pattern once and each source char as it is compared, returning the first
	 * match index or -1. ("HelloWorld", "world") gives 5, and an empty pattern gives 0.
	 */
	public static int indexOfIgnoreCase(String str, String patstr) {
		String patstrlower = patstr.toLowerCase();
		char[] source = str.toCharArray();
		int sourceOffset = 0;
		int sourceCount = source.length;
		char[] target = patstrlower.toCharArray();
		int targetOffset = 0;
		int targetCount = target.length;
		int fromIndex = 0;
		if (fromIndex >= sourceCount) {
			return (targetCount == 0 ? sourceCount : -1);
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (targetCount == 0) {
			return fromIndex;
		}
		// Skips to the next char equal to the pattern's first char, then compares the rest; max is
		// the last start at which the pattern still fits.
		char first = target[targetOffset];
		int max = sourceOffset + (sourceCount - targetCount);
		for (int i = sourceOffset + fromIndex; i <= max; i++) {
			if (Character.toLowerCase(source[i]) != first) {
				while (++i <= max && Character.toLowerCase(source[i]) != first) {
				}
			}
			if (i <= max) {
				int j = i + 1;
				int end = j + targetCount - 1;
				for (int k = targetOffset + 1; j < end
						&& Character.toLowerCase(source[j]) == target[k];) {
					j++;
					k++;
				}
				if (j == end) {
					return i - sourceOffset;
				}
			}
		}
		return -1;
	}

	public static final boolean stringSet(String str) {
		return str != null && !"".equals(str);
	}

	/**
	 * The delimiter is matched as a whole string and empty pieces are dropped: split("a,,b", ",")
	 * gives ["a", "b"]. Null is returned for empty input or delimiter, and when every piece is
	 * empty, as for ",,".
	 */
	public static String[] split(String input, String delimiter) {
		if ((input == null) || (input.length() <= 0) || (delimiter == null)
				|| (delimiter.length() <= 0)) {
			return null;
		}
		String[] result = null;
		int delimiterLen = delimiter.length();
		// There can be no more matches than input chars, so this array always has room for every
		// position.
		int[] positions = new int[input.length() + 1];
		positions[0] = input.indexOf(delimiter, 0);
		if (positions[0] == -1) {
			result = new String[1];
			result[0] = input;
			return result;
		} else {
			int pointer = 1;
			while (true) {
				positions[pointer] = input.indexOf(delimiter,
						positions[pointer - 1] + delimiterLen);
				if (positions[pointer] == -1) {
					break;
				}
				pointer++;
			}
			Vector vect = new Vector();
			int i = 0;
			String item = null;
			for (i = 0; i < pointer + 1; i++) {
				if (i == 0) {
					item = input.substring(0, positions[0]);
				} else if (i == pointer) {
					item = input.substring(positions[i - 1] + delimiterLen,
							input.length());
				} else {
					item = input.substring(positions[i - 1] + delimiterLen,
							positions[i]);
				}
				if ((item != null) && (item.length() > 0)) {
					vect.add(item);
				}
			}
			if (vect.size() > 0) {
				result = new String[vect.size()];
				Enumeration ids = vect.elements();
				i = 0;
				while (ids.hasMoreElements()) {
					result[i] = (String) ids.nextElement();
					i++;
				}
			}
			return result;
		}
	}

	/**
	 * DESKeySpec takes the first eight bytes of key and throws if there are fewer; the "DES"
	 * transformation uses the provider's default mode and padding.
	 */
	public static byte[] encryptWithDES(byte[] data, byte[] key) throws Exception {
		SecureRandom sr = new SecureRandom();
		DESKeySpec dk = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dk);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
		return cipher.doFinal(data);
	}

	/**
	 * Only the first call has an effect, so later changes must go through reinit. If setup throws,
	 * useJCE falls back to false but inited is still set.
	 */
	public static void init(String skey, String sysEncoding, boolean useJCE) {
		if (inited)
			return;
		key = skey;
		SYS_ENCODING = sysEncoding;
		try {
			skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			cipher = new Blowfish(key);
			if (useJCE) {
				Security.addProvider(new SunJCE());
				StringUtil.useJCE = useJCE;
			} else {
				StringUtil.useJCE = false;
			}
		} catch (Exception e) {
			StringUtil.useJCE = false;
		}
		inited = true;
	}

	/**
	 * Replaces the key, encoding and ciphers unconditionally; because the state is static, this
	 * changes the behavior for every caller at once.
	 */
	public static void reinit(String skey, String sysEncoding, boolean useJCE) {
		key = skey;
		SYS_ENCODING = sysEncoding;
		try {
			skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			cipher = new Blowfish(key);
			if (useJCE) {
				Security.addProvider(new SunJCE());
				StringUtil.useJCE = useJCE;
			} else {
				StringUtil.useJCE = false;
			}
		} catch (Exception e) {
			StringUtil.useJCE = false;
		}
		inited = true;
	}

	/**
	 * On any failure, such as an unsupported charset or a malformed escape, the input is returned
	 * unchanged.
	 */
	public static String decodeURL(String origin, String enc) {
		try {
			return URLDecoder.decode(origin, enc);
		} catch (Exception e) {
			return origin;
		}
	}

	/**
	 * Returns the input unchanged if the charset is unsupported.
	 */
	public static String encodeURL(String origin, String enc) {
		try {
			return URLEncoder.encode(origin, enc);
		} catch (Exception e) {
			return origin;
		}
	}
}
