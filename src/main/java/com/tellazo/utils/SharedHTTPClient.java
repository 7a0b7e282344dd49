/*
 * Provides one lazily built, thread-safe HttpClient that is shared process-wide, plus static GET
 * and POST helpers that return the raw HttpResponse. getSharedClient uses double-checked locking
 * on the volatile field, so the client is built once, with pooled connections for http and https.
 * The helpers do not use the shared client: each call builds its own DefaultHttpClient with
 * per-call timeouts. Any exception during a helper call is logged and turned into a null return,
 * so callers must check for null.
 */
package com.tellazo.utils;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Wraps HttpClient: provides a lazily created, thread safe shared client plus simple GET/POST helpers.
 */
public class SharedHTTPClient {
	/**
	 * Volatile, so a thread that reads it outside the lock sees a fully built client or null,
	 * never a half-built one.
	 */
	private static volatile HttpClient httpclient;

	private SharedHTTPClient() {
	}

	/**
	 * Double-checked locking: the lock is taken only while the client is still null, and the field
	 * is read again inside the lock so that two racing threads build only one client.
	 */
	public static HttpClient getSharedClient() {
		HttpClient result = httpclient;
		if (result == null) {
			synchronized (SharedHTTPClient.class) {
				result = httpclient;
				if (result == null) {
					HttpParams params = new BasicHttpParams();
					// Waits 10 s to connect and 60 s between reads, and allows at most 5 pooled
					// connections in total.
					HttpConnectionParams.setConnectionTimeout(params, 10000);
					HttpConnectionParams.setSoTimeout(params, 60000);
					ConnManagerParams.setMaxTotalConnections(params, 5);
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

					// The volatile field is written last, after the client is fully configured,
					// which publishes it to other threads.
					httpclient = result = new DefaultHttpClient(cm, params);
				}
			}
		}
		return result;
	}

	public static HttpResponse executePost(String url, List<NameValuePair> params) {
		// Passing 0 for both timeouts selects the defaults applied in the overload below.
		return executePost(url, params, 0, 0);
	}

	public static HttpResponse executePost(String url, List<NameValuePair> params, int connectionTimeout,
			int readTimeout) {
		HttpResponse response = null;

		try {
			HttpPost post = new HttpPost(url);
			if (params != null && params.size() > 0) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(entity);
			}

			HttpParams httpParameters = new BasicHttpParams();
			// A timeout of 0 means the default: a connect timeout of 0 becomes 10000 ms and 3000
			// stays 3000; a read timeout of 0 becomes 50000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout == 0 ? 10000
					: connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, readTimeout == 0 ? 50000 : readTimeout);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			response = httpClient.execute(post);

		} catch (Exception e) {
			// The exception is dropped, so response stays null.
			Log.d("Http post failed");
		}

		return response;
	}

	public static HttpResponse executeGet(String url, List<NameValuePair> params) {
		if (params != null && params.size() > 0) {
			StringBuilder urlBuilder = new StringBuilder(64);
			urlBuilder.append(url);
			urlBuilder.append('?');
			boolean first = true;
			for (NameValuePair pair : params) {
				if (!first) {
					urlBuilder.append("&");
				}
				first = false;
				urlBuilder.append(pair.getName());
				urlBuilder.append("=");
				// Only the value is URL-encoded, using the platform default charset; the name is
				// added as is, so ("q","a b") gives url?q=a+b.
				urlBuilder.append(URLEncoder.encode(pair.getValue()));
			}
			url = urlBuilder.toString();
		}
		HttpResponse response = null;
		try {
			HttpGet get = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 50000);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			response = httpClient.execute(get);

		} catch (Exception e) {
			Log.d("Http get failed");
		}

		// Null when execution threw.
		return response;
	}
}
