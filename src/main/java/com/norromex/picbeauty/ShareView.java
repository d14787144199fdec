/*
 * Share screen. It shows the editor's temporary result file and posts it, with the typed message,
 * through FBHelper on a worker thread. A loading view covers the screen until the answer returns
 * to the UI thread through a Handler. Success closes the screen; failure leaves it open for
 * another try.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

import java.io.File;

public class ShareView extends Activity {
	/**
	 * Full-screen loading overlay, added above the layout and visible only while a post runs.
	 */
	View mWaitLoadingView = null;
	FBHelper mFB = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_view);

		mWaitLoadingView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_loading, null);
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);

		// No listener is passed, because this screen only posts with the saved session and never
		// starts authorization.
		mFB = new FBHelper(this, null);
		final String photo = ImageBeautify.getTmpFile(this);
		((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(photo));

		findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareView.this.finish();
			}
		});

		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String message = ((EditText) findViewById(R.id.editText1)).getText().toString();
				mWaitLoadingView.setVisibility(View.VISIBLE);
				// The Handler is made during the click, on the UI thread, so the toast and
				// visibility changes posted to it run there.
				final Handler handler = new Handler();
				new Thread(new Runnable() {
					public void run() {
						// postPhoto blocks on the network, hence the thread. It returns false on
						// any failure rather than throwing.
						final boolean succ = mFB.postPhoto(new File(photo), message);
						handler.post(new Runnable() {
							public void run() {
								mWaitLoadingView.setVisibility(View.GONE);
								Toast.makeText(ShareView.this, getResources().getString(
										succ ? R.string.share_view_success : R.string.share_view_failed),
										Toast.LENGTH_SHORT).show();
								if (succ) {
									ShareView.this.finish();
								}
							}
						});
					}
				}).start();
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
