// Stand-in for com.facebook.android.FacebookError (Facebook Android SDK, not part of this project).
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
