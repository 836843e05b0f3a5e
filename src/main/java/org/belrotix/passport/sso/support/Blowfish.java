/*
 * Encrypts strings with a Blowfish key built from the UTF-8 bytes of the constructor's key and
 * writes the ciphertext as lowercase hex, two digits per byte. decryptString reverses the hex
 * step, then decrypts and decodes UTF-8. Each call takes a new Cipher, so only the key spec is
 * shared between calls.
 */
package org.belrotix.passport.sso.support;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Title: Blowfish加密, 密文为十六进制串, 可直接作Cookie值
 * </p>
 */
public class Blowfish {
	private SecretKeySpec keySpec;

	public Blowfish(String key) {
		keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8),
				"Blowfish");
	}

	/**
	 * 加密
	 * 
	 * @param str
	 * @return 十六进制密文
	 */
	public String encryptString(String str) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] bytes = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
		StringBuffer out = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xf drops the sign bits that >> keeps, so byte -1 gives 15 twice and is
			// written ff.
			out.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			out.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return out.toString();
	}

	/**
	 * 解密, 非本类密文抛出异常
	 * 
	 * @param str
	 *            十六进制密文
	 * @return 明文
	 */
	public String decryptString(String str) throws GeneralSecurityException {
		// Malformed hex fails here with IllegalArgumentException; a wrong key or foreign
		// ciphertext fails later, in doFinal.
		if (str.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length");
		}
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(str.charAt(2 * i), 16);
			int low = Character.digit(str.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + str);
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}
}
