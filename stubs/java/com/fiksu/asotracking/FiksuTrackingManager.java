// Stand-in for com.fiksu.asotracking.FiksuTrackingManager (Fiksu install-tracking SDK, not part of this project).
// Tracks nothing: every call is a no-op.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

public final class FiksuTrackingManager {

	private FiksuTrackingManager() {
	}

	public static void initialize(Application application) {
	}

	public static void uploadRegistrationEvent(Context context, String username) {
	}

	public static void c2dMessageReceived(Context context) {
	}
}
