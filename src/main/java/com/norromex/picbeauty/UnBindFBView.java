/*
 * Shows the stored Facebook user name. Logout ends the session, clears the saved token, expiry and
 * name, then closes the screen.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

public class UnBindFBView extends Activity {
	FBHelper mFB = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unbind_fb_view);

		mFB = new FBHelper(this, null);
		((TextView) findViewById(R.id.text_name)).setText(mFB.getUsername());

		findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UnBindFBView.this.finish();
			}
		});

		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The SDK session is shared, so every screen's FBHelper sees this logout.
				mFB.logout();
				UnBindFBView.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
