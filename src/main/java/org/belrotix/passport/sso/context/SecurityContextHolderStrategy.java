/*
 * Defines where the current SecurityContext lives: callers set it, read it and clear it through
 * three operations.
 */
package org.belrotix.passport.sso.context;

public interface SecurityContextHolderStrategy {

	/**
	 * Clears the current context.
	 */
	void clearContext();

	/**
	 * Obtains the current context.
	 * 
	 * @return a context
	 */
	SecurityContext getContext();

	/**
	 * Sets the current context.
	 * 
	 * @param context the new context
	 */
	void setContext(SecurityContext context);

}
