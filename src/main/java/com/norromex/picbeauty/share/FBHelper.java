/*
 * Authorization starts with doAuth. The SDK then calls this object's DialogListener methods, which
 * save the token and expiry, fetch the name on a worker thread and report the outcome through the
 * listener. Each new helper loads the saved token and expiry into the shared SDK object. logout
 * clears both the SDK session and the three saved keys.
 */
package com.norromex.picbeauty.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Keeps the app's Facebook session: one SDK object for every screen, mirrored in the app's
 * preferences so that it outlives the process.
 */
public class FBHelper implements Facebook.DialogListener {
	public interface FBHelperListener {
		void OnAuthDone(boolean succ);
	}

	static final String APP_ID = "picbeauty";
	/**
	 * Static, so a session set through one screen's helper is seen by every other helper in the
	 * process.
	 */
	static final Facebook sFacebook = new Facebook(APP_ID);

	public Facebook mFacebook = sFacebook;
	Activity mActivity;
	FBHelperListener mListener;
	SharedPreferences mPreferences;

	public FBHelper(Activity activity, FBHelperListener listener) {
		mActivity = activity;
		mListener = listener;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// With nothing saved, the token is null and the expiry 0.
		mFacebook.setAccessToken(mPreferences.getString("fbToken", null));
		mFacebook.setAccessExpires(mPreferences.getLong("fbExpires", 0));
	}

	public void doAuth() {
		// The outcome arrives in onComplete or in one of the three failure callbacks, and each of
		// them ends by calling the listener.
		mFacebook.authorize(mActivity, new String[] { "publish_stream" }, this);
	}

	public String getUsername() {
		return mPreferences.getString("fbName", "");
	}

	/** Saves the new session, then asks Graph for the user's name off the UI thread. */
	public void onComplete(Bundle values) {
		mPreferences.edit().putString("fbToken", mFacebook.getAccessToken())
				.putLong("fbExpires", mFacebook.getAccessExpires()).commit();
		// The Handler is made on the thread that calls onComplete, so OnAuthDone runs on that
		// thread's looper.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					String name = new JSONObject(mFacebook.request("me")).getString("name");
					// A failed name lookup is only printed. The listener still hears success, and
					// getUsername keeps the previous name or the empty string.
					mPreferences.edit().putString("fbName", name).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						// Every callback calls mListener, so a helper that starts authorization
						// needs a non-null listener.
						mListener.OnAuthDone(true);
					}
				});
			}
		}).start();
	}

	public void onFacebookError(FacebookError e) {
		mListener.OnAuthDone(false);
	}

	public void onError(DialogError e) {
		mListener.OnAuthDone(false);
	}

	public void onCancel() {
		mListener.OnAuthDone(false);
	}

	public void logout() {
		mFacebook.logout(mActivity);
		mPreferences.edit().remove("fbToken").remove("fbExpires").remove("fbName").commit();
	}

	/** Posts the photo file with a message; blocks, so it runs off the UI thread. */
	public boolean postPhoto(File photo, String message) {
		try {
			byte[] data = new byte[(int) photo.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(photo));
			// readFully fills exactly the length taken beforehand and throws if the file ends
			// sooner. Any exception here yields false.
			in.readFully(data);
			in.close();
			Bundle params = new Bundle();
			params.putByteArray("picture", data);
			params.putString("message", message);
			// Success means the reply parsed as JSON and carried an id; a reply without an id
			// gives false.
			return new JSONObject(mFacebook.request("me/photos", params, "POST")).has("id");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
