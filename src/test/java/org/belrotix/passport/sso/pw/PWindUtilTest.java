/*
 * Checks that authCode with DECODE restores what ENCODE produced under the same user agent, key
 * and GBK charset, for Chinese text, a tab and URL-special characters.
 */
package org.belrotix.passport.sso.pw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PWindUtilTest {
	@Test
	public void authCodeDecodesWhatItEncodes() {
		String text = "中文&!hello=\t密码";
		String ua = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.0)";
		String code = PWindUtil.authCode(text, "ENCODE", ua, "123456", "gbk");
		assertEquals(text, PWindUtil.authCode(code, "DECODE", ua, "123456",
				"gbk"));
		code = PWindUtil.authCode("北京", "ENCODE", ua, "123456", "gbk");
		assertEquals("北京", PWindUtil.authCode(code, "DECODE", ua, "123456",
				"gbk"));
	}
}
