/*
 * Reports a connection failure by string-resource id or text, with a status code that defaults to
 * -1 and an optional redirection URL.
 */
package ru.taltavia.faktura.network.exception;

public final class ConnectionException extends ResourcesException {

	private static final long serialVersionUID = 8332239194179834181L;
	private int mStatusCode = -1;

	private String mRedirectionUrl;

	public ConnectionException(int message) {
		super(message);
	}

	public ConnectionException(int message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public ConnectionException(int message, Throwable throwable) {
		super(message, throwable);
	}

	public ConnectionException(String message, String redirectionUrl) {
		super(message);
		mRedirectionUrl = redirectionUrl;
		// The redirect constructor fixes the status at 301, so getStatusCode alone tells a
		// redirect apart from other failures.
		mStatusCode = 301;
	}

	public String getRedirectionUrl() {
		return mRedirectionUrl;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}

}
