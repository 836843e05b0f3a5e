package org.belrotix.passport.sso;

import java.io.Serializable;
import java.security.Principal;

/**
 * <p>
 * Title: 用户标识
 * </p>
 */
public interface AuthToken extends Principal, Serializable {
	/**
	 * 获取用户的用户ID
	 */
	public String getUserID();

	/**
	 * 获取用户登录密码
	 */
	public String getPassword();

	/**
	 * 返回当前是否为匿名用户
	 */
	public boolean isAnonymous();

	/**
	 * 设置明文验证数据
	 * 
	 * @param cleartext
	 */
	public void setCleartext(String cleartext);

	/**
	 * 设置登录IP
	 * 
	 * @param ip
	 */
	public void setIp(String ip);

	/**
	 * 获取登录IP
	 * 
	 * @return
	 */
	public String getIp();

	/**
	 * 获取明文验证数据
	 * 
	 * @return String
	 */
	public String getCleartext();
}
