/*
 * Spring bean variant that, once its properties are set, passes the configured key, encoding and
 * useJce flag to StringUtil.init.
 */
package org.belrotix.passport.sso.support;

import org.springframework.beans.factory.InitializingBean;

public class SimpleCookieAuthFactoryBean extends SimpleCookieAuthFactory
		implements InitializingBean {

	public SimpleCookieAuthFactoryBean() {
	}

	public void afterPropertiesSet() throws Exception {
		StringUtil.init(getKey(), getEncoding(), isUseJce());
	}
}
