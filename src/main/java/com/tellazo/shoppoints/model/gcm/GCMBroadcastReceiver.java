/*
 * Hands incoming push broadcasts to GCMIntentService by returning that service's canonical class
 * name.
 */
package com.tellazo.shoppoints.model.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
