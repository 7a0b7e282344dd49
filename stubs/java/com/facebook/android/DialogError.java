// Stand-in for com.facebook.android.DialogError (Facebook Android SDK, not part of this project).
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
