// Stand-in for net.hockeyapp.android.CrashManager (HockeyApp SDK, not part of this project).
// Collects and sends no crash reports: register is a no-op.
package net.hockeyapp.android;

import android.app.Activity;

public class CrashManager {

	public static void register(Activity activity, String appIdentifier) {
	}
}
