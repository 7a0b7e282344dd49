/*
 * Static helpers that register the update and crash managers for an activity under one app id;
 * each does nothing when the enabled flag is false.
 */
package com.tellazo.shoppoints.ui;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

abstract class HockeyApp {

	private static final boolean HOCKEY_APP_ENABLED = true;
	private static final String HOCKEY_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

	static void checkForUpdates(Activity context) {
		if (!HOCKEY_APP_ENABLED) {
			return;
		}

		UpdateManager.register(context, HOCKEY_APP_ID);
	}
	
	static void checkForCrashes(Activity context) {
		if (!HOCKEY_APP_ENABLED) {
			return;
		}

		CrashManager.register(context, HOCKEY_APP_ID);
	}
}
