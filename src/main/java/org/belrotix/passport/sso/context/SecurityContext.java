/*
 * Serializable holder that keeps a user token and a separate admin token, each read and replaced
 * on its own.
 */
package org.belrotix.passport.sso.context;

import java.io.Serializable;

import org.belrotix.passport.sso.AuthToken;

/**
 * <p>Title: 安全上下文</p>
 * <p>Description: 包含鉴权信息</p>
 */
public interface SecurityContext extends Serializable {
	public AuthToken getAuthToken();

	public void setAuthToken(AuthToken authToken);

	public AuthToken getAdminAuthToken();

	public void setAdminAuthToken(AuthToken adminAuthToken);
}
