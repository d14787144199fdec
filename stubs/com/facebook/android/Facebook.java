package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the old Facebook Android SDK, a sign-in service that can't be had here. Login is
 * the single sign-on of that SDK: another app is started for result and hands back access_token
 * and expires_in (seconds, 0 for none). Graph calls go over HTTP to the Graph stand-in server
 * (stubs/stubs/StubServer.java) at the address in the system property facebook.graph.
 */
public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	String mAppId;
	String mAccessToken = null;
	long mAccessExpires = 0;
	DialogListener mAuthListener = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAuthListener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		try {
			activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
		} catch (ActivityNotFoundException e) {
			// The real SDK falls back to its web-dialog login here; this stub reports an error
			// instead.
			listener.onError(new DialogError(e.toString()));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || mAuthListener == null) {
			return;
		}
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode == Activity.RESULT_OK && error == null && data.getStringExtra("access_token") != null) {
			setAccessToken(data.getStringExtra("access_token"));
			long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			mAuthListener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_OK) {
			// Here access_denied with RESULT_OK becomes a FacebookError; the real SDK reports it
			// as a cancel.
			mAuthListener.onFacebookError(new FacebookError(error));
		} else if (error != null) {
			mAuthListener.onError(new DialogError(error));
		} else {
			mAuthListener.onCancel();
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String logout(Context context) {
		// The real logout also clears cookies and asks the server to expire the session, returning
		// its answer; this stub only drops the token and always returns "true".
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Each String parameter goes into the query; a byte[] parameter (a photo) is the request
	 * body. Returns the answer's JSON text, an error's too.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder("?");
		if (mAccessToken != null) {
			params.putString("access_token", mAccessToken);
		}
		byte[] body = null;
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof byte[]) {
				body = (byte[]) value;
			} else {
				query.append(key).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append('&');
			}
		}
		URL url = new URL(System.getProperty("facebook.graph", "http://127.0.0.1:8099/") + graphPath + query);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(httpMethod);
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body);
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		for (int len; (len = in.read(buf)) > 0;) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
