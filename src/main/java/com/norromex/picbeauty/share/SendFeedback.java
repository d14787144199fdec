/*
 * Sends the contact and text as a UTF-8 form post on a new thread. It reports whether the server
 * answered 200 through Feedback.onSent, which runs on that worker thread. The address comes from a
 * system property, with a built-in fallback.
 */
package com.norromex.picbeauty.share;

import android.content.Context;

import com.norromex.picbeauty.Feedback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts feedback to the feedback server, whose address is the system property picbeauty.feedback.
 */
public class SendFeedback {
	public void IssueRequest(Context context, final Feedback feedback, final String contact, final String text) {
		new Thread(new Runnable() {
			public void run() {
				boolean succ = false;
				try {
					// Each value is URL-encoded, so an & or = typed by the user cannot split the
					// form fields.
					byte[] body = ("contact=" + URLEncoder.encode(contact, "UTF-8") + "&text="
							+ URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8");
					URL url = new URL(System.getProperty("picbeauty.feedback", "http://127.0.0.1:8098/feedback"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.getOutputStream().write(body);
					succ = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached alike after a 200, another status, or an IOException, with succ true
				// only for the 200.
				feedback.onSent(succ);
			}
		}).start();
	}
}
