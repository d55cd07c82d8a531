/*
 * Exception for request-specific failures, holding an integer error code and an optional Bundle of
 * extra details.
 */
package ru.taltavia.faktura.network.exception;

import android.os.Bundle;

public class CustomRequestException extends Exception {

	private static final long serialVersionUID = -7362924569876688909L;

	private int errorCode;
	private Bundle details;

	public CustomRequestException(int errorCode) {
		this.errorCode = errorCode;
	}

	public CustomRequestException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns this so details can be chained onto construction, e.g. throw new
	 * CustomRequestException(code).setDetails(bundle).
	 */
	public CustomRequestException setDetails(Bundle details) {
		this.details = details;
		return this;
	}

	public Bundle getDetails() {
		return details;
	}

}
