/*
 * Collects a contact and a feedback text, passes them to SendFeedback.IssueRequest together with
 * this activity, and shows a loading overlay until a result arrives. The result comes back through
 * onSent, which posts a message to mHandler, so the toast, the analytics event and the navigation
 * all run on the main thread. Success closes the screen, while failure hides the overlay so the
 * user can send again. The contact is saved to the default shared preferences on every pause and
 * filled in on the next visit.
 */
package com.norromex.picbeauty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.SendFeedback;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class Feedback extends Activity {
	
	private View mWaitLoadingView = null;
	public Handler mHandler = null;
	public TextView mWaitingText = null;
	SharedPreferences mPreferences = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);

		// The label lives inside the overlay layout, so it is looked up on mWaitLoadingView and
		// not on the activity's content.
		mWaitingText = (TextView)mWaitLoadingView.findViewById(R.id.waitloadingtextview);
		addContentView(mWaitLoadingView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);
		
		EditText edit = (EditText) findViewById(R.id.editText1);
		String contact = mPreferences.getString("feedbackContact", "");
	    // When a contact is remembered, focus moves straight to the message field.
	    if (contact.length() > 0) {
			edit.setText(contact);
			EditText editContent = (EditText) findViewById(R.id.editText2);
			editContent.requestFocus();
	    }
		
		// Created in onCreate on the main thread with no explicit Looper, so handleMessage always
		// runs on that thread.
		mHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		switch (msg.what)   {
        		case 0: {
        				// arg1 carries the outcome, 1 from onSent(true) and 0 otherwise; both
        				// branches log a "share" event whose toWhere value records which outcome
        				// occurred.
        				if (msg.arg1 == 1) {
        					Map<String, String> params = new HashMap<String, String>();
        					params.put("toWhere", "sinaWeibo_success");
        					MobclickAgent.onEvent(Feedback.this, "share", params);
        					Toast.makeText(Feedback.this, getResources().getString(R.string.network_sent), Toast.LENGTH_LONG).show();
        					Feedback.this.finish();
        				} else {
        					Map<String, String> params = new HashMap<String, String>();
        					params.put("toWhere", "sinaWeibo_failed");
        					MobclickAgent.onEvent(Feedback.this, "share", params);
        					Toast.makeText(Feedback.this, getResources().getString(R.string.network_send_failed), Toast.LENGTH_LONG).show();
        					mWaitLoadingView.setVisibility(View.GONE);
        				}
        			}
        			break;
        		default:
        			break;
        		}
        	}
		};
		
		Button btn = (Button)findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Feedback.this.finish();
			}
		});
		btn = (Button)findViewById(R.id.btn_go_save);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.editText1);
				EditText editContent = (EditText) findViewById(R.id.editText2);
				String contact = edit.getText().toString();
				String text = editContent.getText().toString();
				// The contact is checked before the content, so if both are empty only the
				// missing-contact toast appears.
				if (contact.length() == 0) {
					Toast.makeText(Feedback.this, getResources().getString(R.string.feedback_leak_contact), Toast.LENGTH_SHORT).show();
				} else if (text.length() == 0) {
					Toast.makeText(Feedback.this, getResources().getString(R.string.feedback_leak_content), Toast.LENGTH_SHORT).show();
				} else {
					SendFeedback sfb = new SendFeedback();
					// The result always arrives as a posted message, so even if onSent runs during
					// this call, it is handled only after this click has shown the overlay.
					sfb.IssueRequest(Feedback.this, Feedback.this, contact, text);
					mWaitingText.setText(getResources().getString(R.string.network_sending));
					mWaitLoadingView.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden so it does not cover the loading overlay.
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}
			}
		});
	}
	
	public void onSent(boolean succ) {
		// what 0 selects the only handled case; arg1 is 1 for success and 0 for failure, and arg2
		// is always 0.
		Message msg = mHandler.obtainMessage(0,succ?1:0,0);
    	mHandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    EditText edit = (EditText) findViewById(R.id.editText1);
	    // commit writes synchronously, so the contact is stored before the activity can be
	    // stopped; text that was typed but never sent is kept as well.
	    mPreferences.edit().putString("feedbackContact", edit.getText().toString()).commit();
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}



}
