/*
 * Checked exception for failed authorization; its four constructors pass message and cause
 * straight to Exception and add no state of their own.
 */
package org.belrotix.base;

/**
 * <p>
 * Title: 未鉴权异常基类
 * </p>
 */
public class BaseUnauthorizedException extends Exception {
	private static final long serialVersionUID = 4183915376320145632L;

	public BaseUnauthorizedException() {
	}

	public BaseUnauthorizedException(String s) {
		super(s);
	}

	public BaseUnauthorizedException(Throwable cause) {
		super(cause);
	}

	public BaseUnauthorizedException(String s, Throwable cause) {
		super(s, cause);
	}
}
