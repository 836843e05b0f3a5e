/*
 * Plain serializable AuthToken that stores the name, password and user ID given to its
 * constructor. The IP, the clear-text data and the user ID can be set afterwards, and getName
 * satisfies Principal.
 */
package org.belrotix.passport.sso.support;

import org.belrotix.passport.sso.AuthToken;

/**
 * <p>Title: 简单身份标识</p>
 */
public class SimpleAuthToken implements AuthToken {
	private static final long serialVersionUID = 640486241496131903L;
	/**
	 * 用户名
	 */
	private String name;
	/**
	 * 用户登录密码
	 */
	private String password;
	/**
	 * 用户的用户ID
	 */
	private String userId;

	/**
	 * 明文验证数据
	 */
	private String cleartext;
	
	/**
	 * 用户登录IP
	 */
	private String ip;
	
	/**
	 * 设置明文验证数据
	 * @param cleartext
	 */
	public void setCleartext(String cleartext){
		this.cleartext=cleartext;
	}

	/**
	 * 获取明文验证数据
	 * @return String
	 */
	public String getCleartext(){
		return this.cleartext;
	}
	
	/**
	 * 设置登录IP
	 * @param ip 
	 */
	public void setIp(String ip){
		this.ip=ip;
	}
	/**
	 * 获取登录IP
	 * @return
	 */
	public String getIp(){
		return this.ip;
	}
	

	public SimpleAuthToken(String name, String password, String userID) {
		this.name = name;
		this.password = password;
		this.userId = userID;
	}

	public String getPassword() {
		return this.password;
	}

	public String getUserID() {
		return this.userId;
	}

	public void setUserID(String userID) {
		this.userId = userID;
	}

	public boolean isAnonymous() {
		// A user ID of "0" marks the anonymous user. The ID must not be null, since equals is
		// called on it.
		return (this.userId.equals("0"));
	}

	public String getName() {
		return this.name;
	}
}
