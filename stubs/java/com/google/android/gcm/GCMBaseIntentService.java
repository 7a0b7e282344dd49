// Stand-in for com.google.android.gcm.GCMBaseIntentService (GCM client library, not available here).
// Handles the intents GCM sends: REGISTRATION (registration_id / unregistered / error) and RECEIVE (a message).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, GCMRegistrar.clearRegistrationId(this));
			} else if (error != null) {
				// Every error goes straight to onError in this stub, whereas the GCM library first
				// retries SERVICE_NOT_AVAILABLE with backoff through onRecoverableError.
				onError(this, error);
			} else if (registrationId != null) {
				GCMRegistrar.setRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}
}
