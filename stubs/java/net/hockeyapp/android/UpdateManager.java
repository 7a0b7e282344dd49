// Stand-in for net.hockeyapp.android.UpdateManager (HockeyApp SDK, not part of this project).
// Checks for no updates: register is a no-op.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

	public static void register(Activity activity, String appIdentifier) {
	}
}
