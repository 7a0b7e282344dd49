// Stand-in for com.facebook.android.Facebook (Facebook Android SDK, not part of this project).
// Sign-in: authorize() shows no UI and talks to no server; it grants a session made here ("fb-" + random UUID,
// expires_in 3600 s) by posting to the main thread a call of authorizeCallback(requestCode, resultCode, data)
// with data holding extras access_token and expires_in, as the SDK's sign-in activity would return them.
// (It calls authorizeCallback directly: the activity's onActivityResult cannot be reached from here.)
// Tests can make the next sign-in fail with setNextAuthorizeResult: RESULT_CANCELED -> onCancel(),
// any other code but RESULT_OK -> onError(DialogError).
// Graph requests go over HTTP to the base URL in system property "facebook.graph.url"
// (default https://graph.facebook.com/) and return the response body.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static int nextAuthorizeResult = Activity.RESULT_OK;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authActivityCode;
	private DialogListener authDialogListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** For tests: the result code the next authorize() delivers (one-shot; RESULT_OK afterwards). */
	public static void setNextAuthorizeResult(int resultCode) {
		nextAuthorizeResult = resultCode;
	}

	public void authorize(Activity activity, String[] permissions, final int activityCode, DialogListener listener) {
		authActivityCode = activityCode;
		authDialogListener = listener;
		final int resultCode = nextAuthorizeResult;
		nextAuthorizeResult = Activity.RESULT_OK;
		final Intent data = new Intent();
		if (resultCode == Activity.RESULT_OK)
			data.putExtra("access_token", "fb-" + UUID.randomUUID()).putExtra("expires_in", "3600");
		else if (resultCode != Activity.RESULT_CANCELED)
			data.putExtra("error", "Authorization of " + appId + " failed");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				authorizeCallback(activityCode, resultCode, data);
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authActivityCode || authDialogListener == null)
			return;
		if (resultCode == Activity.RESULT_OK) {
			setAccessToken(data.getStringExtra("access_token"));
			long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			if (isSessionValid())
				authDialogListener.onComplete(data.getExtras());
			else
				authDialogListener.onFacebookError(new FacebookError("Failed to receive access token."));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			authDialogListener.onCancel();
		} else {
			authDialogListener.onError(new DialogError(data.getStringExtra("error")));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** Expiry time in ms since the epoch; 0 means the token does not expire. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		return request(graphPath, parameters, "GET");
	}

	/**
	 * Sends the parameters (plus format=json and the access token when the session is valid) to
	 * graphPath: in the query for GET, as a form body otherwise. Error replies return their body too.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		params.putString("format", "json");
		if (isSessionValid())
			params.putString("access_token", accessToken);
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + graphPath;
		boolean get = "GET".equals(httpMethod);
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
		conn.setRequestMethod(httpMethod);
		if (!get) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}
