// Stand-in for com.facebook.android.Facebook (Facebook Android SDK, not part of this project).
// Sign-in: authorize() starts the Facebook app's sign-in activity (com.facebook.katana.ProxyAuth, extras client_id
// and scope) for a result, as the SDK's single sign-on does; the host activity forwards its onActivityResult to
// authorizeCallback(requestCode, resultCode, data). RESULT_OK with extras access_token and expires_in (seconds, as
// a string) grants the session, RESULT_CANCELED cancels it, any other code is an error (extra "error").
// Graph requests go over HTTP to the base URL in system property "facebook.graph.url"
// (default https://graph.facebook.com/) and return the response body.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authActivityCode;
	private DialogListener authDialogListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Unlike the SDK, which falls back to its web login dialog, this stub only starts the Facebook
	 * app, so sign-in fails when that app is missing.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		authActivityCode = activityCode;
		authDialogListener = listener;
		Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
				.putExtra("client_id", appId).putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, activityCode);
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
		// The SDK always uses its fixed Graph address, whereas this stub takes the base from a
		// system property.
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
