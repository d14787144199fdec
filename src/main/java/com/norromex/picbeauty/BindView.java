/*
 * Screen for binding an account held by FBHelper: both the name label and the tap target depend on
 * whether mFB.mFacebook reports a valid session. mFB is created lazily by checkCreateFB, called
 * from onResume or onActivityResult, so it exists before any click or auth callback uses it. An
 * unbound tap starts mFB.doAuth(), whose result returns through onActivityResult into
 * authorizeCallback. A bound tap opens UnBindFBView, and onResume refreshes the label when that
 * screen returns.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

public class BindView extends Activity {
	/**
	 * Full-screen loading overlay added above the layout; it starts hidden.
	 */
	View mWaitLoadingView = null;
	FBHelper mFB = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_view);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
		addContentView(mWaitLoadingView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);
		
		Button btn = (Button) findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BindView.this.finish();
			}
		});
		

		LinearLayout fbBindLayout = (LinearLayout)findViewById(R.id.linearLayout_btn1);
		// Reading mFB here relies on onResume having run checkCreateFB before any tap can arrive.
		fbBindLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//Doing login
				if (mFB.mFacebook.isSessionValid()) {
					Intent intent = new Intent(BindView.this,
							UnBindFBView.class);
					BindView.this.startActivity(intent);
				} else {
					mFB.doAuth();
				}
			}
		});
		
	}
	
	private void doSetFbName() {
		TextView fbWord = (TextView) findViewById(R.id.text_fb_name);
		if (mFB.mFacebook.isSessionValid()) {
			fbWord.setText(mFB.getUsername());
		} else {
			fbWord.setText(getResources().getString(R.string.fb_unbound));
		}
	}
	
	public void onResume()  {
		super.onResume();
		checkCreateFB();
		doSetFbName();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	/**
	 * Creates the helper once per activity instance; later calls keep the existing one, so its
	 * listener is registered only once.
	 */
	private void checkCreateFB() {
		if (mFB == null) {
			mFB = new FBHelper(this,new FBHelper.FBHelperListener(){
				// A successful auth updates the label right away, without waiting for the next
				// onResume.
				public void OnAuthDone(boolean succ) {
					if (succ) {
						doSetFbName();
					}
				}
			});
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult is delivered before onResume, so the helper may not exist yet, for
		// example after the activity was recreated, and is ensured here before the result is
		// forwarded.
		checkCreateFB();
		mFB.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
}
