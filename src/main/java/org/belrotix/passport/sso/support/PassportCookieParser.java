/*
 * Reads and writes the passport cookies of one HTTP request and response pair. setData loads every
 * request cookie into a case-insensitive parameter table. It then decodes six packed cookies into
 * key/value maps: user and admin data, each persistent and temporary, named by a fixed base plus
 * cookieSuffix, and two "self" cookies named by a five-character prefix taken from the site's base
 * URL. Callers change a map through the add and remove methods, then write it back with the
 * matching set...Cookie call, which re-encodes the whole map into one cookie; unset... deletes the
 * cookie. setData must run before any map or cookie method, because the maps and the response are
 * assigned only there.
 */
package org.belrotix.passport.sso.support;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Title: Passport使用的Cookie
 * </p>
 */
public class PassportCookieParser {
	// //////////////////////////////////////////////////////////////////////
	// * Static Field
	// //////////////////////////////////////////////////////////////////////
	/**
	 * 当前会话
	 */
	public static final int AGE_SESSION = -1;
	/**
	 * 删除cookie
	 */
	public static final int AGE_DELETE = 0;

	/**
	 * Passport 持久变量
	 */
	public static final String PERSISTENT = "UAP_CLIENT_DATA";

	/**
	 * Passport 临时变量
	 */
	public static final String TEMPORARY = "UAP_SESSION";

	/**
	 * Passport 管理员持久变量
	 */
	public static final String ADMIN_PERSISTENT = "UAP_ADMIN_CLIENT_DATA";

	/**
	 * Passport 管理员临时变量
	 */
	public static final String ADMIN_TEMPORARY = "UAP_ADMIN_SESSION";

	// //////////////////////////////////////////////////////////////////////
	// * Field
	// //////////////////////////////////////////////////////////////////////
	/**
	 * Cookie解析的ServletRequest
	 */
	private HttpServletRequest request;

	/**
	 * Cookie写入的ServletReponse
	 */
	private HttpServletResponse response;

	/**
	 * 持久变量
	 */
	private HashMap persistent;

	/**
	 * 管理员持久变量
	 */
	private HashMap admin_persistent;

	/**
	 * 临时量
	 */
	private HashMap temporary;

	/**
	 * 管理员临时量
	 */
	private HashMap admin_temporary;

	/**
	 * 全局数据
	 */
	protected Hashtable parameters;

	/**
	 * 字符编码
	 */
	private String characterEncoding;

	/**
	 * cookie 后缀, cookie name = name + suffix
	 */
	private String cookieSuffix = "";
	/**
	 * Holds the data of the cookie named cookiePrefix + "_UAP_CLIENT_DATA", and selfTemporary that
	 * of its session counterpart. Unlike the shared cookies, these names ignore cookieSuffix.
	 */
	private HashMap selfPersistent;
	private HashMap selfTemporary;

	/**
	 * Recomputed by setData from the request's base URL. It stays empty until then, so self cookie
	 * names are only meaningful after setData.
	 */
	private String cookiePrefix = "";

	/**
	 * @return Returns the cookie suffix.
	 */
	public String getCookieSuffix() {
		return cookieSuffix;
	}

	/**
	 * @param cookieSuffix
	 *            The cookie suffix to set.
	 */
	public void setCookieSuffix(String cookieSuffix) {
		this.cookieSuffix = cookieSuffix;
	}

	/**
	 * 获取请求
	 * 
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 设置Servlet请求和响应
	 * 
	 * @param req
	 * @param res
	 */
	public void setData(HttpServletRequest req, HttpServletResponse res) {
		// Must set the globals as well so that if the parser is reused
		// it does not use the old values.

		parameters = new Hashtable();
		characterEncoding = "UTF-8";
		persistent = new HashMap();
		temporary = new HashMap();
		selfPersistent = new HashMap();
		selfTemporary = new HashMap();

		String encoding = req.getCharacterEncoding();
		setCharacterEncoding(encoding == null ? StringUtil.SYS_ENCODING : encoding);

		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// convert lowercases and trims each name. A name that arrives twice keeps both
				// values in arrival order, and get later returns the first one.
				add(convert(cookies[i].getName()), cookies[i].getValue());
			}
		}

		// Now set the request and response fields.
		this.request = req;
		// The request must be stored before getCookiePrefix is called below, because that method
		// builds the base URL from the request.
		this.response = res;

		// Update Persistent And Temporary Variable:
		persistent = (HashMap) cookie2Map(get(PERSISTENT + getCookieSuffix()));
		// Lookups go through get, which lowercases the name, so UAP_SESSION also matches a cookie
		// the browser sends as uap_session.
		temporary = (HashMap) cookie2Map(get(TEMPORARY + getCookieSuffix()));

		admin_persistent = (HashMap) cookie2Map(get(ADMIN_PERSISTENT
				+ getCookieSuffix()));

		admin_temporary = (HashMap) cookie2Map(get(ADMIN_TEMPORARY
				+ getCookieSuffix()));

		// The prefix is the first five characters of the MD5 of the base URL, so applications at
		// different base URLs read different self cookies.
		cookiePrefix = getCookiePrefix();
		selfPersistent = (HashMap) cookie2Map(get(cookiePrefix + "_"
				+ PERSISTENT));
		selfTemporary = (HashMap) cookie2Map(get(cookiePrefix + "_" + TEMPORARY));

	}

	/**
	 * 设置cookie
	 * 
	 * @param domain
	 *            域
	 * @param property
	 *            属性
	 * @param value
	 *            值
	 */
	public void set(String domain, String property, String value) {
		set(domain, property, value, AGE_SESSION);
	}

	/**
	 * 获取cookie,不区分大小写
	 * 
	 * @param param
	 * @return 参数对应的值
	 */
	public String get(String param) {
		return getString(param);
	}

	/**
	 * 
	 * @param param
	 * @param value
	 */
	public void setString(String param, String value) {
		if (value == null) {
			return;
		}
		// Replaces any earlier values under that name with a single value. A null value leaves the
		// entry untouched.
		parameters.put(convert(param), new String[] { value });
	}

	/**
	 * 
	 * @param param
	 * @return
	 */
	public String getString(String param) {
		try {
			String value = null;
			Object betterValue = parameters.get(convert(param));

			if (betterValue != null) {
				if (betterValue instanceof String[]) {
					String values[] = (String[]) betterValue;
					// Returns only the first of several values stored for the same name.
					value = values[0];
				} else if (betterValue instanceof String) {
					value = (String) betterValue;
				}
			}
			// A stored value that is the literal text "null" is treated as absent.
			if (value == null || value.equals("null")) {
				return null;
			} else {
				return value;
			}
		} catch (ClassCastException cce) { // from unchecked casts
			return null;
		}
	}

	/**
	 * 
	 * @param characterEncoding
	 */
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/**
	 * 删除并设置同名Cookie
	 * 
	 * @param cookieName
	 * @param cookieValue
	 */
	public void set(String cookieName, String cookieValue) {
		set(cookieName, cookieValue, AGE_SESSION);
	}

	/**
	 * 删除并设置同名Cookie
	 * 
	 * @param cookieName
	 * @param cookieValue
	 * @param maxAge
	 */
	public void set(String cookieName, String cookieValue, int maxAge) {
		// Throws until setData has supplied a response.
		if (response == null) {
			throw new IllegalStateException("Servlet response not available");
		}

		Cookie c = new Cookie(cookieName, cookieValue);
		// maxAge 0 means remove already-stored cookie

		c.setMaxAge(maxAge);
		// Path "/" makes the cookie visible on every path of the host. A deleting cookie must
		// carry the same path, and the same domain where one is given, to replace the stored
		// cookie.
		c.setPath("/");

		response.addCookie(c);
	}

	/**
	 * 删除并设置同名Cookie
	 * 
	 * @param domain
	 * @param cookieName
	 * @param cookieValue
	 * @param maxAge
	 */
	public void set(String domain, String cookieName, String cookieValue,
			int maxAge) {
		if (response == null) {
			throw new IllegalStateException("Servlet response not available");
		}

		Cookie c = new Cookie(cookieName, cookieValue);
		// maxAge 0 means remove already-stored cookie

		if (domain != null && !domain.equals("")) {
			// A null or empty domain leaves the domain unset, so the browser scopes the cookie to
			// the request host.
			c.setDomain(domain);
		}
		c.setMaxAge(maxAge);
		c.setPath("/");

		response.addCookie(c);
	}

	/**
	 * 设置为空（删除）
	 * 
	 * @param cookieName
	 */
	public void unset(String cookieName) {
		set(cookieName, "", AGE_DELETE);
	}

	/**
	 * 设置为空（删除）
	 * 
	 * @param domain
	 * @param cookieName
	 */
	public void unset(String domain, String cookieName) {
		set(domain, cookieName, "", AGE_DELETE);
	}

	/**
	 * 清除当前对象，释放对request的引用。
	 */
	public void dispose() {
		// Only the request and the user persistent and temporary maps are dropped; the response
		// and the admin and self maps stay. Call setData again before using the user maps, because
		// their add, get and remove methods would otherwise throw a NullPointerException.
		request = null;

		persistent = null;
		temporary = null;
	}

	// //////////////////////////////////////////////////////////////////////
	// * 对持久,临时变量的操作.
	// //////////////////////////////////////////////////////////////////////
	/**
	 * 添加持久变量
	 */
	public PassportCookieParser addPersistentData(String key, String value) {
		// The change stays in memory until setPersistentCookie writes the whole map back.
		persistent.put(key, value);
		return this;
	}

	/**
	 * The admin maps are created only in setData and never by the constructors.
	 */
	public PassportCookieParser addAdminPersistentData(String key, String value) {
		admin_persistent.put(key, value);
		return this;
	}

	/**
	 * 删除持久变量
	 */
	public PassportCookieParser removePersistentData(String key) {
		persistent.remove(key);
		return this;
	}

	public PassportCookieParser removeAdminPersistentData(String key) {
		admin_persistent.remove(key);
		return this;
	}

	/**
	 * 获得持久变量
	 */
	public String getPersistentData(String key) {
		return (String) persistent.get(key);
	}

	public String getAdminPersistentData(String key) {
		return (String) admin_persistent.get(key);
	}

	/**
	 * 添加临时变量
	 */
	public PassportCookieParser addTemporaryData(String key, String value) {
		temporary.put(key, value);
		return this;
	}

	public PassportCookieParser addAdminTemporaryData(String key, String value) {
		admin_temporary.put(key, value);
		return this;
	}

	/**
	 * 获得临时变量
	 */
	public String getTemporaryData(String key) {
		return (String) temporary.get(key);
	}

	public String getAdminTemporaryData(String key) {
		return (String) admin_temporary.get(key);
	}

	/**
	 * 删除临时变量
	 */
	public PassportCookieParser removeTemporaryData(String key) {
		temporary.remove(key);
		return this;
	}

	public PassportCookieParser removeAdminTemporaryData(String key) {
		admin_temporary.remove(key);
		return this;
	}

	/**
	 * 设置持久变量
	 * 
	 * @param age
	 *            -1/0/>0
	 */
	public void setPersistentCookie(int age) {
		set(PERSISTENT + getCookieSuffix(), map2Cookie(persistent), age);
	}

	/**
	 * 设置管理员持久变量
	 * 
	 * @param age
	 *            -1/0/>0
	 */
	public void setAdminPersistentCookie(int age) {
		set(ADMIN_PERSISTENT + getCookieSuffix(),
				map2Cookie(admin_persistent), age);
	}

	/**
	 * 设置持久变量
	 * 
	 * @param domain
	 * @param age
	 *            -1/0/>0
	 */
	public void setPersistentCookie(String domain, int age) {
		set(domain, PERSISTENT + getCookieSuffix(), map2Cookie(persistent), age);
	}

	/**
	 * 设置管理员持久变量
	 * 
	 * @param domain
	 * @param age
	 *            -1/0/>0
	 */
	public void setAdminPersistentCookie(String domain, int age) {
		set(domain, ADMIN_PERSISTENT + getCookieSuffix(),
				map2Cookie(admin_persistent), age);
	}

	/**
	 * 删除持久变量
	 */
	public void unsetPersistentCookie() {
		unset(PERSISTENT + getCookieSuffix());
	}

	/**
	 * 删除管理员持久变量
	 */
	public void unsetAdminPersistentCookie() {
		unset(ADMIN_PERSISTENT + getCookieSuffix());
	}

	/**
	 * 删除持久变量
	 */
	public void unsetPersistentCookie(String domain) {
		unset(domain, PERSISTENT + getCookieSuffix());
	}

	/**
	 * 删除管理员持久变量
	 */
	public void unsetAdminPersistentCookie(String domain) {
		unset(domain, ADMIN_PERSISTENT + getCookieSuffix());
	}

	/**
	 * 删除临时变量
	 */
	public void unsetTemporaryCookie() {
		unset(TEMPORARY + getCookieSuffix());
	}

	/**
	 * 删除管理员临时变量
	 */
	public void unsetAdminTemporaryCookie() {
		unset(ADMIN_TEMPORARY + getCookieSuffix());
	}

	/**
	 * 删除临时变量
	 */
	public void unsetTemporaryCookie(String domain) {
		unset(domain, TEMPORARY + getCookieSuffix());
	}

	/**
	 * 删除管理员临时变量
	 */
	public void unsetAdminTemporaryCookie(String domain) {
		unset(domain, ADMIN_TEMPORARY + getCookieSuffix());
	}

	/**
	 * 设置临时变量
	 * 
	 */
	public void setTemporaryCookie() {
		// A null or empty encoded value deletes the cookie instead of writing an empty one.
		// Temporary cookies are always written as session cookies (age -1).
		String cookieValue = map2Cookie(temporary);
		if (cookieValue == null || cookieValue.length() == 0) {
			unset(TEMPORARY + getCookieSuffix());
		} else {
			set(TEMPORARY + getCookieSuffix(), cookieValue, AGE_SESSION);
		}
	}

	/**
	 * 设置管理员临时变量
	 * 
	 */
	public void setAdminTemporaryCookie() {
		String cookieValue = map2Cookie(admin_temporary);
		if (cookieValue == null || cookieValue.length() == 0) {
			unset(ADMIN_TEMPORARY + getCookieSuffix());
		} else {
			set(ADMIN_TEMPORARY + getCookieSuffix(), cookieValue, AGE_SESSION);
		}
	}

	/**
	 * 设置临时变量
	 * 
	 * @param domain
	 */
	public void setTemporaryCookie(String domain) {
		String cookieValue = map2Cookie(temporary);
		if (cookieValue == null || cookieValue.length() == 0) {
			unset(domain, TEMPORARY + getCookieSuffix());
		} else {
			set(domain, TEMPORARY + getCookieSuffix(), cookieValue, AGE_SESSION);
		}
	}

	/**
	 * 设置管理员临时变量
	 * 
	 * @param domain
	 */
	public void setAdminTemporaryCookie(String domain) {
		String cookieValue = map2Cookie(admin_temporary);
		if (cookieValue == null || cookieValue.length() == 0) {
			unset(domain, ADMIN_TEMPORARY + getCookieSuffix());
		} else {
			set(domain, ADMIN_TEMPORARY + getCookieSuffix(), cookieValue,
					AGE_SESSION);
		}
	}

	/**
	 * Cookie串转为持久、临时变量
	 * 
	 */
	private Map cookie2Map(String cookieValue) {
		// Each decrypted line must have the form key=value, with both sides non-empty, and is
		// split at the first '='. For example, "u=bob\nlrt=a=b\nx=" gives {u=bob, lrt=a=b}: "x="
		// is dropped, and lines without '=' are skipped.
		HashMap result = new HashMap();
		// 解码
		String[] cs = StringUtil.split(StringUtil.decrypt(cookieValue), "\n");
		if (cs != null) {
			for (int i = 0; i < cs.length; i++) {
				if (cs[i] == null) {
					continue;
				}
				int pos = cs[i].indexOf('=');
				if (pos > 0 && pos < cs[i].length() - 1) {
					result.put(cs[i].substring(0, pos), cs[i].substring(pos + 1,
							cs[i].length()));// 拆分成一对k,v
				}
			}
		}

		return result;
	}

	/**
	 * 持久、临时变量转为Cookie串
	 * 
	 */
	private String map2Cookie(Map data) {
		// Entries are joined as key=value lines in HashMap iteration order. A pair with a null key
		// or value is skipped, but its newline separator is still written, leaving a blank line
		// that cookie2Map ignores. Keys and values must not contain a newline, and keys must not
		// contain '=', or they will not parse back the same.
		StringBuffer sb = new StringBuffer();

		for (Iterator iter = data.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			String key = (String) element.getKey();
			String value = (String) element.getValue();

			if (key != null && value != null) {
				sb.append(key);
				sb.append("=");
				sb.append(value);
			}

			if (iter.hasNext()) {
				sb.append("\n");
			}
		}
		// 加密
		return StringUtil.encrypt(sb.toString());
	}

	/**
	 * 取得真实IP, 只采用可信代理(本机或内网地址)转发的IP
	 * 
	 * @return String
	 */
	public String getRealIP() {
		String ip = getRequest().getHeader("HTTP_X_FORWARDED_FOR");
		if (ip != null && ip.indexOf(".") > 1
				&& isTrustedProxy(getRemoteAddr())) {
			return ip;
		}
		return getRemoteAddr();
	}

	/**
	 * 是否为可信代理: 本机或内网地址
	 * 
	 * @param addr
	 *            对端IP
	 * @return boolean
	 */
	private boolean isTrustedProxy(String addr) {
		try {
			// An IP literal is parsed without a name lookup, and any address that cannot be
			// resolved counts as untrusted.
			InetAddress address = InetAddress.getByName(addr);
			return address.isLoopbackAddress() || address.isSiteLocalAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * 取得IP
	 * 
	 * @return String
	 */
	public String getRemoteAddr() {
		// 取得IP
		return getRequest().getRemoteAddr();
	}

	/**
	 * Leaves the cookie maps null, so setData must be called before they are used.
	 */
	public PassportCookieParser() {
		parameters = new Hashtable();
		characterEncoding = "UTF-8";
	}

	/**
	 * The suffix is appended to the four shared cookie names; for example, suffix "2" makes the
	 * user persistent cookie UAP_CLIENT_DATA2. Self cookie names never use it.
	 */
	public PassportCookieParser(String cookieSuffix) {
		this();
		this.cookieSuffix = cookieSuffix;
	}

	public String convertAndTrim(String value) {
		return convertAndTrim(value, "lower");
	}

	public String convertAndTrim(String value, String case_) {
		// value must not be null. Any case_ other than "lower" or "upper" only trims.
		String result = value.trim();
		if ("lower".equals(case_)) {
			result = result.toLowerCase();
		} else if ("upper".equals(case_)) {
			result = result.toUpperCase();
		}
		return result;
	}

	/**
	 * @param param
	 *            参数名
	 * @param value
	 *            双浮点数类型，转换为字符串后追加到原字符串之后
	 */
	public void add(String param, double value) {
		add(param, Double.toString(value));
	}

	/**
	 * @param param
	 *            参数名
	 * @param value
	 *            整数类型，转换为字符串后追加到原字符串之后
	 */
	public void add(String param, int value) {
		add(param, Integer.toString(value));
	}

	/**
	 * @param param
	 * @param value
	 */
	public void add(String param, Integer value) {
		add(param, value.toString());
	}

	/**
	 * @param param
	 * @param value
	 */
	public void add(String param, long value) {
		add(param, Long.toString(value));
	}

	/**
	 * @param param
	 *            参数名
	 * @param value
	 *            字符串类型，追加到原字符串之后
	 */
	public void add(String param, String value) {
		append(param, value);
	}

	/**
	 * @param param
	 * @return
	 */
	public String convert(String param) {
		return convertAndTrim(param);
	}

	/**
	 * @param param
	 * @param value
	 */
	public void append(String param, String value) {
		// Duplicates accumulate: adding "a" and then "b" under one name stores ["a", "b"],
		// building a new array each time.
		String values[] = getStrings(param);
		if (values == null) {
			values = new String[] { value };
			parameters.put(convert(param), values);
		} else {
			String newValues[] = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[values.length] = value;
			parameters.put(convert(param), newValues);
		}
	}

	public String[] getStrings(String param) {
		String value[] = null;
		Object current = parameters.get(convert(param));

		if (current != null) {
			// append and setString always store a String[], so this cast holds for entries put
			// through them.
			value = (String[]) current;
		}
		return value;
	}

	public String getBaseURL() {
		String baseUrl = "";
		int port = request.getServerPort();
		String uri = request.getContextPath();

		if (port == 80) {
			baseUrl = request.getScheme() + "://" + request.getServerName()
					+ uri;
		} else {
			baseUrl = request.getScheme() + "://" + request.getServerName()
					+ ":" + port + uri;
		}
		if (baseUrl.charAt(baseUrl.length() - 1) != '/')
			baseUrl += "/";
		return baseUrl;
	}

	public String getCookiePrefix() {
		// The request must already be set, because getBaseURL reads it.
		return md5(getBaseURL()).substring(0, 5);
	}

	private String md5(String input) {
		return StringUtil.digest(input, "md5");
	}

	public String getSelfPersistentData(String key) {
		// selfPersistent and selfTemporary are assigned only in setData, so the self accessors
		// need it to have run.
		return (String) selfPersistent.get(key);
	}

	public String getSelfTemporaryData(String key) {
		return (String) selfTemporary.get(key);
	}

	public PassportCookieParser removeSelfPersistentData(String key) {
		selfPersistent.remove(key);
		return this;
	}

	public PassportCookieParser removeSelfTemporaryData(String key) {
		selfTemporary.remove(key);
		return this;
	}

	/**
	 * 设置持久变量
	 * 
	 * @param age
	 *            -1/0/>0
	 */
	public void setSelfPersistentCookie(int age) {
		set(cookiePrefix + "_" + PERSISTENT, map2Cookie(selfPersistent), age);
	}

	public void setSelfTemporaryCookie() {
		String cookieValue = map2Cookie(selfTemporary);
		if (cookieValue == null || cookieValue.length() == 0) {
			unset(cookiePrefix + "_" + TEMPORARY);
		} else {
			set(cookiePrefix + "_" + TEMPORARY, cookieValue, AGE_SESSION);
		}
	}

	public PassportCookieParser addSelfPersistentData(String key, String value) {
		selfPersistent.put(key, value);
		return this;
	}

	public PassportCookieParser addSelfTemporaryData(String key, String value) {
		selfTemporary.put(key, value);
		return this;
	}

	/**
	 * 删除持久变量
	 */
	public void unsetSelfPersistentCookie() {
		unset(cookiePrefix + "_" + PERSISTENT);
	}

	/**
	 * 删除临时变量
	 */
	public void unsetSelfTemporaryCookie() {
		unset(cookiePrefix + "_" + TEMPORARY);
	}
}
