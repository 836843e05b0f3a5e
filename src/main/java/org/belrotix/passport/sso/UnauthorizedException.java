/*
 * Signals that a caller is not authenticated. It offers the usual four constructors over
 * BaseUnauthorizedException, and its printStackTrace overrides only delegate to the superclass.
 */
package org.belrotix.passport.sso;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.belrotix.base.BaseUnauthorizedException;

/**
 * <p>
 * Title: 未鉴权异常
 * </p>
 */
public class UnauthorizedException extends BaseUnauthorizedException {
	private static final long serialVersionUID = -726874941078981135L;

	public UnauthorizedException() {
	}

	public UnauthorizedException(String s) {
		super(s);
	}

	public UnauthorizedException(Throwable cause) {
		super(cause);
	}

	public UnauthorizedException(String s, Throwable cause) {
		super(s, cause);
	}

	public void printStackTrace() {
		super.printStackTrace();
	}

	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
	}

	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
	}
}
