/*
 * Keeps a user's and an administrator's sign-in state in cookies and the HTTP session. The login
 * methods build a PassportCookieParser for each request with the configured cookie suffix and
 * write persistent and temporary cookies through it. When sso.properties enables it, they also add
 * a uap_winduser cookie. getAuthToken and getAdminAuthToken return the token cached in the
 * session, or rebuild it from the cookies and cache it, and clear the cookies on any failure. The
 * logout methods remove the session entry and expire the same cookies. The key, encoding and
 * useJce fields only reach StringUtil.init through the subclass's afterPropertiesSet.
 */
package org.belrotix.passport.sso.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.belrotix.passport.sso.AuthFactory;
import org.belrotix.passport.sso.AuthToken;
import org.belrotix.passport.sso.UnauthorizedException;
import org.belrotix.passport.sso.pw.PWindUtil;

public class SimpleCookieAuthFactory implements AuthFactory {
	private String passportDomain;
	private String loginUrl;
	private String logoutUrl;
	private String key;
	private boolean useJce = false;
	private String encoding = "utf-8";
	private String cookieSuffix = "";

	public SimpleCookieAuthFactory() {
	}

	/**
	 * The arguments go straight to StringUtil.init and are not stored, so afterwards getKey,
	 * getEncoding and isUseJce still return null, "utf-8" and false.
	 */
	public SimpleCookieAuthFactory(String key, String encoding, boolean useJce) {
		StringUtil.init(key, encoding, useJce);
	}

	public boolean login(HttpServletRequest request,
			HttpServletResponse response, String userId, String userName,
			String password, String domain, int maxAge) {
		return login(request, response, userId, userName, password, domain,
				maxAge, COOKIE_PASSWORD_VERIFY_NO, null);
	}

	/**
	 * Never throws. If the cookie step fails, it returns early and no uap_winduser cookie is
	 * written; any exception is printed and reported as false. userName is expected URL-encoded,
	 * because the cookie login decodes it for the token but stores it as given.
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, String userId, String userName,
			String password, String domain, int maxAge, String pvm, String salt) {
		try {
			PassportCookieParser parser = new PassportCookieParser(
					getCookieSuffix());
			parser.setData(request, response);
			if (!login(parser, userId, userName, password, domain, maxAge, pvm,
					salt))
				return false;
			loginPHPWind(request, response, userId, userName, password, domain,
					maxAge, pvm, salt);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Passes null for both pvm and salt, unlike the String overload, which passes
	 * COOKIE_PASSWORD_VERIFY_NO.
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, AuthToken token, String domain,
			int maxAge) {
		return login(request, response, token, domain, maxAge, null, null);
	}

	public boolean login(HttpServletRequest request,
			HttpServletResponse response, AuthToken token, String domain,
			int maxAge, String pvm, String salt) {
		try {
			PassportCookieParser parser = new PassportCookieParser(
					getCookieSuffix());
			parser.setData(request, response);
			if (!login(parser, token, domain, maxAge, pvm, salt))
				return false;
			// The name is URL-encoded here because loginPHPWind URL-decodes it before use, which
			// matches the String overload where callers pass an encoded name.
			loginPHPWind(request, response, token.getUserID(), URLEncoder
					.encode(token.getName(), "UTF-8"), token.getCleartext(),
					domain, maxAge, pvm, salt);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Writes uap_winduser only when phpwind.enable is present and not exactly "false", and
	 * phpwind.dbHash is set. For example, enable="true" with no dbHash writes nothing. Each
	 * getSimpleConfig call reloads sso.properties from the classpath.
	 */
	protected void loginPHPWind(HttpServletRequest request,
			HttpServletResponse response, String userId, String userName,
			String password, String domain, int maxAge, String pvm, String salt) {
		String phpWind = this.getSimpleConfig().getProperty("phpwind.enable");
		if (phpWind == null || phpWind.equals("false")) {
			// 不处理PHP自身集成
		} else {
			String dbHash = this.getSimpleConfig().getProperty(
					"phpwind.dbHash");
			if (dbHash != null) {
				String encoding = this.getSimpleConfig().getProperty(
						"phpwind.encoding");
				if (encoding == null)
					encoding = "gbk";
				// Malformed percent escapes make URLDecoder throw here; the public login catches
				// this and returns false after the main cookies were already written.
				String nuserName = this.url_decode(userName);
				String ePassword = PWindUtil.md5(password);
				// The User-Agent header is passed, together with dbHash, into both pwdCode and
				// authCode.
				String UA = request.getHeader("User-Agent");
				String mpwd = PWindUtil.pwdCode(ePassword, UA, dbHash);
				// The encoded payload is four tab-separated fields: the decoded user name, mpwd,
				// maxAge and domain, e.g. name\tmpwd\t3600\tdomain.
				String nwindId = PWindUtil.authCode(nuserName + "\t" + mpwd
						+ "\t" + maxAge + "\t" + domain, "ENCODE", UA, dbHash,
						encoding);
				Cookie cookie = new Cookie("uap_winduser", nwindId);
				cookie.setPath("/");
				// A null or empty domain leaves the cookie host-only.
				if (domain != null && !domain.equals("")) {
					cookie.setDomain(domain);
				}
				cookie.setMaxAge(maxAge);
				response.addCookie(cookie);
			}
		}
	}

	/**
	 * The session cache wins: a token already stored under SESSION_AUTHORIZATION is returned
	 * without checking the cookies. Otherwise the token is rebuilt from the persistent cookie,
	 * passed to postLogin, given the client IP and cleartext password, and cached for later calls.
	 */
	public AuthToken getAuthToken(HttpServletRequest request,
			HttpServletResponse response, String domain, int maxAge)
			throws UnauthorizedException {
		HttpSession session = request.getSession();
		PassportCookieParser parser = new PassportCookieParser(
				getCookieSuffix());
		parser.setData(request, response);
		AuthToken authToken = null;
		try {
			String un = parser.getPersistentData(COOKIE_USERNAME);
			authToken = (AuthToken) session.getAttribute(SESSION_AUTHORIZATION);
			// Exceptions thrown inside this try, including the one for a missing user name, go to
			// the catch below. It clears the persistent cookies and rethrows them wrapped in a new
			// UnauthorizedException.
			if (authToken != null)
				return authToken;
			else if (un == null)
				throw new UnauthorizedException();
			String userName = StringUtil.decodeURL(un,"UTF-8");
			String password = parser.getPersistentData(COOKIE_PASSWORD);
			// A user name without a password leaves an incomplete cookie set, so both the
			// host-level and the domain-scoped persistent cookies are cleared.
			if (password == null) {
				parser.unsetPersistentCookie();
				if (domain != null)
					parser.unsetPersistentCookie(domain);
				throw new UnauthorizedException("password.invalid");
			}
			String pvm = parser.getPersistentData(COOKIE_PASSWORD_VERIFY_METHOD);
			String salt = parser.getPersistentData(COOKIE_PASSWORD_SALT);
			// A missing verify method falls back to COOKIE_PASSWORD_VERIFY_NO, the same default
			// the short login overload uses.
			if (pvm == null)
				pvm = COOKIE_PASSWORD_VERIFY_NO;
			authToken = createAuthToken(userName, password, pvm, salt);
			postLogin(parser, authToken, domain, maxAge);
			authToken.setIp(parser.getRealIP());
			authToken.setCleartext(password);
			session.setAttribute(SESSION_AUTHORIZATION, authToken);
		} catch (Exception ex) {
			parser.unsetPersistentCookie();
			if (domain != null)
				parser.unsetPersistentCookie(domain);
			authToken = null;
			throw new UnauthorizedException(ex);
		}
		return authToken;
	}

	/**
	 * Writes userId, the name as given, the password, the current Unix time, the verify method and
	 * the salt into the persistent cookie, then a temporary cookie holding only the time. The
	 * token is built first from the URL-decoded name, so a malformed encoding throws before any
	 * cookie data is added and the method returns false.
	 */
	protected boolean login(PassportCookieParser parser, String userId,
			String userName, String password, String domain, int maxAge,
			String pvm, String salt) {
		try {
			AuthToken orgToken = createAuthToken(URLDecoder.decode(userName,"UTF-8"), password,
					pvm, salt);
			parser.addPersistentData(COOKIE_USERID, userId)
					.addPersistentData(COOKIE_USERNAME, userName)
					.addPersistentData(COOKIE_PASSWORD, password)
					.addPersistentData(COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.addPersistentData(COOKIE_PASSWORD_VERIFY_METHOD, pvm)
					.addPersistentData(COOKIE_PASSWORD_SALT, salt)
					.setPersistentCookie(domain, maxAge);
			parser.addTemporaryData(COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.setTemporaryCookie(domain);
			// In this class postLogin does nothing; subclasses use it as a hook.
			postLogin(parser, orgToken, domain, maxAge);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unlike the String path, this also stores domain and maxAge in the persistent cookie and
	 * domain in the temporary one. It hands the caller's own token to postLogin instead of a newly
	 * built one.
	 */
	protected boolean login(PassportCookieParser parser, AuthToken authToken,
			String domain, int maxAge, String pvm, String salt) {
		try {
			String userName = URLEncoder.encode(authToken.getName(), "UTF-8");
			String userId = authToken.getUserID();
			String password = authToken.getCleartext();
			parser.addPersistentData(COOKIE_USERID, userId)
					.addPersistentData(COOKIE_USERNAME, userName)
					.addPersistentData(COOKIE_PASSWORD, password)
					.addPersistentData(COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.addPersistentData(COOKIE_PASSWORD_VERIFY_METHOD, pvm)
					.addPersistentData(COOKIE_PASSWORD_SALT, salt)
					.addPersistentData(COOKIE_DOMAIN, domain)
					.addPersistentData(COOKIE_AGE, String.valueOf(maxAge))
					.setPersistentCookie(domain, maxAge);
			parser.addTemporaryData(COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.addTemporaryData(COOKIE_DOMAIN, domain).setTemporaryCookie(
							domain);
			postLogin(parser, authToken, domain, maxAge);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same shape as the user cookie login, but written through the admin cookie methods, with no
	 * verify method, no salt and no postLogin call.
	 */
	protected boolean loginAdmin(PassportCookieParser parser, String userId,
			String userName, String password, String domain, int maxAge) {
		try {
			parser.addAdminPersistentData(COOKIE_USERID, userId)
					.addAdminPersistentData(COOKIE_USERNAME, userName)
					.addAdminPersistentData(COOKIE_PASSWORD, password).addAdminPersistentData(
							COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.setAdminPersistentCookie(domain, maxAge);
			parser.addAdminTemporaryData(COOKIE_UPDATE_TIME, String.valueOf(unixTimeStamp()))
					.setAdminTemporaryCookie(domain);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public AuthToken createAuthToken(String userName, String password)
			throws UnauthorizedException {
		return createAuthToken(userName, password, COOKIE_PASSWORD_VERIFY_NO, null);
	}

	/**
	 * pvm and salt are ignored. The token uses userName both as the name and as the third
	 * constructor argument, and keeps the password as cleartext for getAuthCode and loginPHPWind
	 * to read.
	 */
	public AuthToken createAuthToken(String userName, String password,
			String pvm, String salt) throws UnauthorizedException {
		AuthToken at = new SimpleAuthToken(userName, password, userName);
		at.setCleartext(password);
		return at;
	}

	/**
	 * Unlike createAuthToken, no cleartext is set here; getAdminAuthToken sets it afterwards.
	 */
	public AuthToken createAdminAuthToken(String userName, String password)
			throws UnauthorizedException {
		return new SimpleAuthToken(userName, password, userName);
	}

	/**
	 * Seconds since the epoch truncated to int; for example, 1,700,000,000,999 ms gives
	 * 1,700,000,000.
	 */
	private int unixTimeStamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * Clears the session first. Then it expires the domain-scoped cookies when a domain is given,
	 * always expires the host-level ones, and finally expires the uap_winduser and winduser
	 * cookies. Any exception stops the remaining steps and yields false.
	 */
	public boolean logout(HttpServletRequest request,
			HttpServletResponse response, String domain) {
		boolean flag = true;
		try {
			HttpSession session = request.getSession();
			session.removeAttribute(SESSION_AUTHORIZATION);
			session.invalidate();
			PassportCookieParser parser = new PassportCookieParser(cookieSuffix);
			parser.setData(request, response);
			if (domain != null) {
				parser.unsetTemporaryCookie(domain);
				parser.unsetPersistentCookie(domain);
			}
			parser.unsetTemporaryCookie();
			parser.unsetPersistentCookie();
			logoutPHPWind(request, response, domain);
		} catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Both cookies are expired by resending them empty with max age 0, path "/" and the same
	 * domain rule as loginPHPWind, because a browser only replaces a cookie whose name, path and
	 * domain match.
	 */
	public void logoutPHPWind(HttpServletRequest request,
			HttpServletResponse response, String domain) {
		Cookie cookie = new Cookie("uap_winduser", "");
		cookie.setPath("/");
		if (domain != null && !domain.equals("")) {
			cookie.setDomain(domain);
		}
		cookie.setMaxAge(0);
		response.addCookie(cookie);
		Cookie cookie1 = new Cookie("winduser", "");
		cookie1.setPath("/");
		if (domain != null && !domain.equals("")) {
			cookie1.setDomain(domain);
		}
		cookie1.setMaxAge(0);
		response.addCookie(cookie1);
	}

	public String getPassportDomain() {
		return passportDomain;
	}

	public void setPassportDomain(String passportDomain) {
		this.passportDomain = passportDomain;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	/**
	 * Reverses encryptAuthInfo by splitting the decrypted text at the first \002, so "alice\002pw"
	 * gives {"alice", "pw"}. Text with no separator gives two empty strings; null or empty input,
	 * or a null decrypt result, gives null.
	 */
	public String[] decryptAuthInfo(String authInfo) {
		if (authInfo == null || authInfo.length() <= 0)
			return null;
		String userInfo = StringUtil.decrypt(authInfo);
		if (userInfo == null) {
			return null;
		}
		int pos = userInfo.indexOf('\002');
		String userID = pos >= 0 ? userInfo.substring(0, pos) : "";
		String userPW = pos >= 0 ? userInfo.substring(pos + 1) : "";
		String authRet[] = new String[2];
		authRet[0] = userID;
		authRet[1] = userPW;
		return authRet;
	}

	/**
	 * If either argument is null the result is null. Otherwise the user ID and the password,
	 * joined by \002, are encrypted by StringUtil.
	 */
	public String encryptAuthInfo(String userID, String userPW) {
		if (userID == null || userPW == null) {
			return null;
		} else {
			String userInfo = userID + '\002' + userPW;
			String encInfo = StringUtil.encrypt(userInfo);
			return encInfo;
		}
	}

	/**
	 * Each call makes a fresh name from the current millisecond, with an empty password and "0" as
	 * the third constructor argument.
	 */
	public AuthToken getAnonymousAuthToken() {
		String user = "anonymous-" + System.currentTimeMillis();
		return new SimpleAuthToken(user, "", "0");
	}

	/**
	 * Passes no domain and maxAge -2, so if it fails no domain-scoped cookie is cleared. When
	 * there is neither a session token nor a cookie, it throws UnauthorizedException instead of
	 * returning null.
	 */
	public String getAuthCode(HttpServletRequest request,
			HttpServletResponse response) throws UnauthorizedException {
		String authCode = null;
		AuthToken authToken = getAuthToken(request, response, null, -2);
		if (authToken != null)
			authCode = encryptAuthInfo(authToken.getName(), authToken
					.getCleartext());
		return authCode;
	}

	/**
	 * Admin twin of getAuthToken, using SESSION_ADMIN_AUTHORIZATION and the admin cookies. It
	 * reads no verify method or salt and does not call postLogin.
	 */
	public AuthToken getAdminAuthToken(HttpServletRequest request,
			HttpServletResponse response, String domain, int maxAge)
			throws UnauthorizedException {
		HttpSession session = request.getSession();
		PassportCookieParser parser = new PassportCookieParser(
				getCookieSuffix());
		parser.setData(request, response);
		AuthToken authToken = null;
		try {
			String un = parser.getAdminPersistentData(COOKIE_USERNAME);
			authToken = (AuthToken) session.getAttribute(SESSION_ADMIN_AUTHORIZATION);
			if (authToken != null)
				return authToken;
			else if (un == null)
				throw new UnauthorizedException();
			String userName = StringUtil.decodeURL(un,"UTF-8");
			String password = parser.getAdminPersistentData(COOKIE_PASSWORD);
			// Unlike the user path, the admin temporary cookie is cleared here too.
			if (password == null) {
				parser.unsetAdminPersistentCookie();
				parser.unsetAdminTemporaryCookie();
				if (domain != null)
					parser.unsetAdminPersistentCookie(domain);
				throw new UnauthorizedException("password.invalid");
			}
			authToken = createAdminAuthToken(userName, password);// 创建管理员的认证信息
			authToken.setIp(parser.getRealIP());
			authToken.setCleartext(password);
			session.setAttribute(SESSION_ADMIN_AUTHORIZATION, authToken);
		} catch (Exception ex) {
			parser.unsetAdminPersistentCookie();
			if (domain != null)
				parser.unsetAdminPersistentCookie(domain);
			authToken = null;
			throw new UnauthorizedException(ex);
		}
		return authToken;
	}

	public boolean loginAdmin(HttpServletRequest request,
			HttpServletResponse response, String userId, String userName,
			String password, String domain, int maxAge) {
		try {
			PassportCookieParser parser = new PassportCookieParser(
					getCookieSuffix());
			parser.setData(request, response);
			if (!loginAdmin(parser, userId, userName, password, domain, maxAge))
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes only the admin session attribute and keeps the session alive, so a user sign-in in
	 * the same session survives. It then expires the domain-scoped and host-level admin cookies;
	 * any exception returns false.
	 */
	public boolean logoutAdmin(HttpServletRequest request,
			HttpServletResponse response, String domain) {
		try {
			request.getSession().removeAttribute(SESSION_ADMIN_AUTHORIZATION);
			PassportCookieParser parser = new PassportCookieParser(
					getCookieSuffix());
			parser.setData(request, response);
			if (domain != null) {
				parser.unsetAdminTemporaryCookie(domain);
				parser.unsetAdminPersistentCookie(domain);
			}
			parser.unsetAdminTemporaryCookie();
			parser.unsetAdminPersistentCookie();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Empty hook, called after the cookies are written in both login paths and after getAuthToken
	 * rebuilds a token; subclasses override it to act on a new sign-in.
	 */
	public void postLogin(PassportCookieParser parser, AuthToken authToken,
			String domain, int maxAge) {

	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isUseJce() {
		return useJce;
	}

	public void setUseJce(boolean useJce) {
		this.useJce = useJce;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Read each time a PassportCookieParser is built, so a change applies from the next request
	 * on.
	 */
	public String getCookieSuffix() {
		return cookieSuffix;
	}

	public void setCookieSuffix(String cookieSuffix) {
		this.cookieSuffix = cookieSuffix;
	}

	/**
	 * Loads sso.properties through the class loader on every call, with no caching. A missing file
	 * gives empty Properties, so phpwind.enable is null and loginPHPWind writes nothing. A read
	 * error is printed and whatever was loaded is returned.
	 */
	public Properties getSimpleConfig() {
		InputStream in = this.getClass().getClassLoader().getResourceAsStream(
				"sso.properties");
		Properties prop = new Properties();
		if (in != null) {
			try {
				prop.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return prop;
	}

	private String url_encode(String str) {
		String newStr = str;
		try {
			newStr = URLEncoder.encode(newStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return newStr;
	}

	/**
	 * Returns the input unchanged only if UTF-8 is unsupported; malformed escapes still throw
	 * IllegalArgumentException.
	 */
	private String url_decode(String str) {
		String newStr = str;
		try {
			newStr = URLDecoder.decode(newStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return newStr;
	}

}
