/*
 * Tests the cookie-based sign-in factory end to end against Spring's servlet mocks. A Browser
 * object plays the client: each request carries the cookies left by the previous response and one
 * shared session. A login followed by a token read therefore crosses a real cookie round trip.
 * Tests cover user and admin sign-in and logout, the forwarded-address rule, the phpWind-format
 * cookie, cookie suffix and domain, refusal of bad cookies, and the parser's own cookie groups.
 */
package org.belrotix.passport.sso.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.belrotix.passport.sso.AuthToken;
import org.belrotix.passport.sso.UnauthorizedException;
import org.belrotix.passport.sso.pw.PWindUtil;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class SimpleCookieAuthFactoryTest {
	private static final String UA = "Mozilla/5.0 (test)";
	private static final String NAME = "王五";

	private SimpleCookieAuthFactoryBean factory;
	private String encodedName;

	/**
	 * 像浏览器一样保存Cookie: 每次request()带上此前响应留下的Cookie
	 */
	private static class Browser {
		/**
		 * Cookie jar keyed by name; the LinkedHashMap keeps first-insertion order, so requests
		 * list cookies in the order they were first set.
		 */
		Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response;

		/**
		 * Folds in the cookies of the last response before opening a new one: max age 0 deletes by
		 * name, anything else replaces. Callers write b.request() and then b.response in one call;
		 * Java evaluates arguments left to right, so b.response is already the fresh response that
		 * belongs to that request.
		 */
		MockHttpServletRequest request() {
			if (response != null) {
				for (Cookie cookie : response.getCookies()) {
					if (cookie.getMaxAge() == 0)
						cookies.remove(cookie.getName());
					else
						cookies.put(cookie.getName(), cookie);
				}
			}
			response = new MockHttpServletResponse();
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.addHeader("User-Agent", UA);
			request.setSession(session);
			request.setCookies(cookies.values().toArray(new Cookie[0]));
			return request;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh unsuffixed factory; login takes the name URL-encoded as UTF-8,
		// while tokens hand back the decoded NAME.
		factory = bean("");
		encodedName = URLEncoder.encode(NAME, "UTF-8");
	}

	/**
	 * 如Spring一样: 设置属性, 再调用afterPropertiesSet
	 */
	private static SimpleCookieAuthFactoryBean bean(String cookieSuffix)
			throws Exception {
		// The key is shared with StringUtilTest, so both tests encrypt with the same secret.
		SimpleCookieAuthFactoryBean bean = new SimpleCookieAuthFactoryBean();
		bean.setKey(StringUtilTest.KEY);
		bean.setEncoding("UTF-8");
		bean.setCookieSuffix(cookieSuffix);
		bean.afterPropertiesSet();
		return bean;
	}

	private AuthToken login(Browser b) throws Exception {
		assertTrue(factory.login(b.request(), b.response, "5", encodedName,
				"secret", null, 3600));
		// The second request carries the cookies that login just wrote, so this read goes through
		// them.
		return factory.getAuthToken(b.request(), b.response, null, 0);
	}

	@Test
	public void loginThenGetAuthTokenFromCookies() throws Exception {
		Browser b = new Browser();
		AuthToken token = login(b);
		assertEquals(NAME, token.getName());
		assertEquals("secret", token.getCleartext());
		assertEquals("127.0.0.1", token.getIp());
		// The read also stores the token in the session under uap.authToken, and the very same
		// object is found there.
		assertSame(token, b.session.getAttribute("uap.authToken"));
	}

	@Test
	public void forwardedAddressIsTakenOnlyFromAProxy() throws Exception {
		Browser b = new Browser();
		login(b);
		assertEquals("203.0.113.9", ipSeenFrom(b, "203.0.113.9"));
		assertEquals("198.51.100.7", ipSeenFrom(b, "10.0.0.2"));
	}

	/**
	 * 新会话中, 经对端peer带转发头读取令牌的IP
	 */
	private String ipSeenFrom(Browser b, String peer) throws Exception {
		// A fresh session keeps the token stored at login from answering, so the IP is worked out
		// anew from the cookies and this request.
		b.session = new MockHttpSession();
		MockHttpServletRequest request = b.request();
		request.setRemoteAddr(peer);
		request.addHeader("HTTP_X_FORWARDED_FOR", "198.51.100.7");
		return factory.getAuthToken(request, b.response, null, 0).getIp();
	}

	@Test
	public void loginWithAuthToken() throws Exception {
		Browser b = new Browser();
		AuthToken token = factory.createAuthToken("李四", "pw4");
		assertTrue(factory.login(b.request(), b.response, token, null, 3600));
		// A token from createAuthToken signs in just like a name and password do: when read back,
		// it keeps both.
		AuthToken read = factory.getAuthToken(b.request(), b.response, null, 0);
		assertEquals("李四", read.getName());
		assertEquals("pw4", read.getCleartext());
	}

	@Test
	public void logoutDeletesSessionAndCookies() throws Exception {
		Browser b = new Browser();
		login(b);
		// Hold on to the old session: logout must invalidate that object itself.
		MockHttpSession session = b.session;
		assertTrue(factory.logout(b.request(), b.response, null));
		assertTrue(session.isInvalid());
		// All four cookies come back emptied with max age 0, which the Browser then drops, so the
		// final read finds no cookie and throws.
		for (String name : new String[] { "UAP_SESSION", "UAP_CLIENT_DATA",
				"uap_winduser", "winduser" }) {
			Cookie cookie = b.response.getCookie(name);
			assertEquals(name, 0, cookie.getMaxAge());
			assertEquals(name, "", cookie.getValue());
		}
		assertThrows(UnauthorizedException.class, () -> factory.getAuthToken(
				b.request(), b.response, null, 0));
	}

	@Test
	public void adminLoginIsApartFromUserLogin() throws Exception {
		Browser b = new Browser();
		login(b);
		// A user login alone gives no admin token.
		assertThrows(UnauthorizedException.class, () -> factory
				.getAdminAuthToken(b.request(), b.response, null, 0));
		assertTrue(factory.loginAdmin(b.request(), b.response, "1", "root",
				"rootpw", null, 3600));
		AuthToken admin = factory.getAdminAuthToken(b.request(), b.response,
				null, 0);
		assertEquals("root", admin.getName());
		assertEquals("rootpw", admin.getCleartext());
		assertTrue(factory.logoutAdmin(b.request(), b.response, null));
		// Admin logout clears UAP_ADMIN_CLIENT_DATA but leaves the user's cookies, so the user
		// token is still read at the end.
		assertEquals(0, b.response.getCookie("UAP_ADMIN_CLIENT_DATA")
				.getMaxAge());
		assertThrows(UnauthorizedException.class, () -> factory
				.getAdminAuthToken(b.request(), b.response, null, 0));
		assertEquals(NAME, factory.getAuthToken(b.request(), b.response, null,
				0).getName());
	}

	@Test
	public void phpWindCookieCarriesNamePasswordAgeAndDomain() throws Exception {
		Browser b = new Browser();
		factory.login(b.request(), b.response, "5", encodedName, "secret",
				".example.com", 3600);
		Cookie cookie = b.response.getCookie("uap_winduser");
		assertEquals(".example.com", cookie.getDomain());
		String hash = "example-db-hash";
		// The expected value rebuilds the cookie: the name, pwdCode of the password's MD5, age
		// 3600 and the domain, tab-separated and encoded with the user agent and hash under GBK.
		String mpwd = PWindUtil.pwdCode(PWindUtil.md5("secret"), UA, hash);
		assertEquals(NAME + "\t" + mpwd + "\t3600\t.example.com", PWindUtil
				.authCode(cookie.getValue(), "DECODE", UA, hash, "gbk"));
	}

	@Test
	public void authInfoAndAuthCode() throws Exception {
		String info = factory.encryptAuthInfo("7", "bob");
		assertArrayEquals(new String[] { "7", "bob" }, factory
				.decryptAuthInfo(info));
		// Null and empty input yield null rather than an exception.
		assertNull(factory.decryptAuthInfo(null));
		assertNull(factory.decryptAuthInfo(""));
		Browser b = new Browser();
		login(b);
		// After login, the auth code decrypts to the display name and the cleartext password.
		assertArrayEquals(new String[] { NAME, "secret" }, factory
				.decryptAuthInfo(factory.getAuthCode(b.request(), b.response)));
	}

	@Test
	public void anonymousTokenIsAnonymous() {
		assertTrue(factory.getAnonymousAuthToken().isAnonymous());
	}

	@Test
	public void getAuthTokenRefusesMissingForgedAndPasswordlessCookies()
			throws Exception {
		Browser b = new Browser();
		// With no cookies at all, the read is refused.
		assertThrows(UnauthorizedException.class, () -> factory.getAuthToken(
				b.request(), b.response, null, 0));

		// A forged value fails decryption, and the factory also answers with that cookie deleted
		// (max age 0).
		b.cookies.put("UAP_CLIENT_DATA", new Cookie("UAP_CLIENT_DATA",
				"0123abcd"));
		assertThrows(UnauthorizedException.class, () -> factory.getAuthToken(
				b.request(), b.response, null, 0));
		assertEquals(0, b.response.getCookie("UAP_CLIENT_DATA").getMaxAge());

		PassportCookieParser parser = new PassportCookieParser();
		parser.setData(b.request(), b.response);
		// A well-formed cookie holding only u=bob is refused too; the cause's message is
		// password.invalid and the cookie is again deleted.
		parser.addPersistentData("u", "bob").setPersistentCookie(3600);
		UnauthorizedException e = assertThrows(UnauthorizedException.class,
				() -> factory.getAuthToken(b.request(), b.response, null, 0));
		assertEquals("password.invalid", e.getCause().getMessage());
		assertEquals(0, b.response.getCookie("UAP_CLIENT_DATA").getMaxAge());
	}

	@Test
	public void cookieSuffixAndDomainReachTheCookies() throws Exception {
		SimpleCookieAuthFactoryBean suffixed = bean("_x");
		Browser b = new Browser();
		suffixed.login(b.request(), b.response, "5", encodedName, "secret",
				".example.com", 3600);
		assertEquals(".example.com", b.response.getCookie("UAP_CLIENT_DATA_x")
				.getDomain());
		assertEquals(".example.com", b.response.getCookie("UAP_SESSION_x")
				.getDomain());
		// The unsuffixed factory looks for unsuffixed cookie names and finds nothing.
		assertThrows(UnauthorizedException.class, () -> factory.getAuthToken(
				b.request(), b.response, null, 0));
		assertEquals(NAME, suffixed.getAuthToken(b.request(), b.response,
				null, 0).getName());
	}

	@Test
	public void selfCookiesRoundTrip() {
		Browser b = new Browser();
		PassportCookieParser parser = new PassportCookieParser();
		parser.setData(b.request(), b.response);
		parser.addSelfPersistentData("k", "v").setSelfPersistentCookie(3600);
		parser.addSelfTemporaryData("t", "w").setSelfTemporaryCookie();
		String prefix = StringUtil.digest("http://localhost/", "md5")
				.substring(0, 5);
		assertNotNull(b.response.getCookie(prefix + "_UAP_CLIENT_DATA"));
		// A new parser on the next request reads both groups back, so both survived the cookie
		// round trip.
		parser = new PassportCookieParser();
		parser.setData(b.request(), b.response);
		assertEquals("v", parser.getSelfPersistentData("k"));
		assertEquals("w", parser.getSelfTemporaryData("t"));
	}

	@Test
	public void emptyTemporaryDataDeletesItsCookie() {
		Browser b = new Browser();
		PassportCookieParser parser = new PassportCookieParser();
		parser.setData(b.request(), b.response);
		// setTemporaryCookie with no data added writes UAP_SESSION with max age 0, deleting it.
		parser.setTemporaryCookie();
		assertEquals(0, b.response.getCookie("UAP_SESSION").getMaxAge());
	}
}
