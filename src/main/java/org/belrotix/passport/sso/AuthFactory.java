/*
 * Declares the contract for a passport single sign-on back end. It covers making tokens from
 * credentials, writing them on login, reading them back for each request and clearing them on
 * logout, with a parallel set of admin methods. The short string constants are keys used inside
 * cookie data; for example "i" holds the user ID and "pvm" the password verification method, whose
 * values "0", "1" and "2" select no check, MD5 or salted MD5. The two SESSION_ constants are
 * session attribute names for the user and admin tokens. Tokens are returned as AuthToken, and a
 * failed authentication is reported by throwing UnauthorizedException.
 */
package org.belrotix.passport.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.belrotix.passport.sso.support.PassportCookieParser;

/**
 * <p>
 * Title: 鉴权定义
 * </p>
 */
public interface AuthFactory {
	// //////////////////////////////////////////////////////////////////////
	// *通用数据
	// //////////////////////////////////////////////////////////////////////

	/** cookie 用户UserId */
	public static final String COOKIE_USERID = "i";

	/** cookie 用户IP记录 */
	public static final String COOKIE_USERIP = "ip";

	/** cookie 用户UsernName */
	public static final String COOKIE_USERNAME = "u";

	/** cookie 用户密码 */
	public static final String COOKIE_PASSWORD = "p";

	/** cookie 用户状态 */
	public static final String COOKIE_STATUS = "s";

	/** cookie 用户是否隐身 */
	public static final String COOKIE_HIDDEN = "h";

	/** cookie 用户信息更新时间 */
	public static final String COOKIE_UPDATE_TIME = "up";

	/** cookie 用户上次查看时间 */
	public static final String COOKIE_LAST_READ_TIME = "lrt";

	/** cookie 用户上次在线时间 */
	public static final String COOKIE_LAST_ON_TIME = "lot";

	/** cookie 用户密码验证方式 */
	public static final String COOKIE_PASSWORD_VERIFY_METHOD = "pvm";

	/** cookie 用户密码验证方式 不需要 */
	public static final String COOKIE_PASSWORD_VERIFY_NO = "0";

	/** cookie 用户密码验证方式 md5验证 */
	public static final String COOKIE_PASSWORD_VERIFY_MD5 = "1";

	/** cookie 用户密码验证方式 md5加盐验证 */
	public static final String COOKIE_PASSWORD_VERIFY_MD5_WITH_SALT = "2";

	/** cookie 密码验证Salt */
	public static final String COOKIE_PASSWORD_SALT = "salt";

	/** cookie 超时 */
	public static final String COOKIE_AGE = "age";

	/** Domain */
	public static final String COOKIE_DOMAIN = "domain";

	/** Session中的登录标志. */
	public static final String SESSION_AUTHORIZATION = "uap.authToken";

	/** Session中的管理员登录标志. */
	public static final String SESSION_ADMIN_AUTHORIZATION = "uap.admin.authToken";

	// //////////////////////////////////////////////////////////////////////
	// * 登录
	// //////////////////////////////////////////////////////////////////////
	/**
	 * 登录,request,response,uid,name,password
	 * 
	 * @param request
	 * @param response
	 * @param userID
	 * @param username
	 * @param password
	 * @param domain
	 * @param maxAge
	 * @return true 成功
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, String userID, String username,
			String password, String domain, int maxAge);

	/**
	 * 登录,request,response,uid,name,password,domain,maxAge,pvm,salt
	 * 
	 * @param request
	 * @param response
	 * @param userID
	 * @param username
	 * @param password
	 * @param domain
	 * @param maxAge
	 * @param pvm
	 * @param salt
	 * @return true 成功
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, String userID, String username,
			String password, String domain, int maxAge, String pvm, String salt);

	/**
	 * 登录,request,response,authToken
	 * 
	 * @param request
	 * @param response
	 * @param authToken
	 * @param domain
	 * @param maxAge
	 * @param pvm
	 * @param salt
	 * @return true 成功
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, AuthToken authToken, String domain,
			int maxAge, String pvm, String salt);

	/**
	 * 登录,request,response,authToken
	 * 
	 * @param request
	 * @param response
	 * @param authToken
	 * @param domain
	 * @param maxAge
	 * @return true 成功
	 */
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, AuthToken authToken, String domain,
			int maxAge);

	/**
	 * 后置钩子
	 * 
	 * @param cookieParser
	 * @param authToken
	 * @param domain
	 * @param maxAge
	 */
	public void postLogin(PassportCookieParser cookieParser,
			AuthToken authToken, String domain, int maxAge);

	/**
	 * 退出
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @return true 成功
	 */
	public boolean logout(HttpServletRequest request,
			HttpServletResponse response, String domain);

	/**
	 * 获取用户令牌
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @param maxAge
	 * @return AuthToken
	 * @throws UnauthorizedException
	 */
	public AuthToken getAuthToken(HttpServletRequest request,
			HttpServletResponse response, String domain, int maxAge)
			throws UnauthorizedException;

	/**
	 * Returns a token standing for a user who has not logged in. When the token is a
	 * SimpleAuthToken, isAnonymous reports true only for the user ID "0", so an implementation
	 * built on it gives the token that ID.
	 */
	public AuthToken getAnonymousAuthToken();

	/**
	 * 创建用户授权令牌
	 * 
	 * @param username
	 * @param password
	 * @return AuthToken
	 * @throws UnauthorizedException
	 */
	public AuthToken createAuthToken(String username, String password)
			throws UnauthorizedException;

	/**
	 * 创建用户授权令牌
	 * 
	 * @param username
	 * @param raw
	 * @param password
	 * @param salt
	 * @return AuthToken
	 * @throws UnauthorizedException
	 */
	public AuthToken createAuthToken(String username, String raw,
			String password, String salt) throws UnauthorizedException;

	/**
	 * 创建管理授权令牌
	 * 
	 * @param username
	 * @param password
	 * @return AdminAuthToken
	 * @throws UnauthorizedException
	 */
	public AuthToken createAdminAuthToken(String username, String password)
			throws UnauthorizedException;

	/**
	 * 获取cookie的domain
	 * 
	 * @return String
	 */
	public String getPassportDomain();

	/**
	 * 获取登录URL
	 * 
	 * @return
	 */
	public String getLoginUrl();

	/**
	 * 获取注销URL
	 * 
	 * @return
	 */
	public String getLogoutUrl();

	/**
	 * 获取管理员令牌
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @param maxAge
	 * @return AdminAuthToken
	 * @throws UnauthorizedException
	 */
	public AuthToken getAdminAuthToken(HttpServletRequest request,
			HttpServletResponse response, String domain, int maxAge)
			throws UnauthorizedException;

	/**
	 * admin login
	 * 
	 * @param request
	 * @param response
	 * @param userID
	 * @param username
	 * @param password
	 * @param domain
	 * @param maxAge
	 * @return boolean
	 */
	public boolean loginAdmin(HttpServletRequest request,
			HttpServletResponse response, String userID, String username,
			String password, String domain, int maxAge);

	/**
	 * admin logout
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @return boolean
	 */
	public boolean logoutAdmin(HttpServletRequest request,
			HttpServletResponse response, String domain);

	/**
	 * Derives an auth code from the current request and response. Because it is declared to throw
	 * UnauthorizedException, callers must handle the case where the request carries no valid
	 * login.
	 */
	public String getAuthCode(HttpServletRequest request,
			HttpServletResponse response) throws UnauthorizedException;

	/**
	 * Pairs with decryptAuthInfo. A string produced from a user ID and password here is expected
	 * to decode back into a two-element array, with the user ID at index 0 and the password at
	 * index 1.
	 */
	public String encryptAuthInfo(String userID, String userPW);

	/**
	 * 授权信息解密
	 * 
	 * @param encryptInfo
	 * @return [0]userID<br>
	 *         [1]userPW
	 */
	public String[] decryptAuthInfo(String encryptInfo);
}
