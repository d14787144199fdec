/*
 * Settings screen: it shows the installed version name and sends each row to its own destination
 * (binding, the store listing or feedback). Resume and pause are reported to the analytics agent.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class Config extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Config.this.finish();
			}
		});

		// The version comes from the package manager's record for this package. If that lookup
		// fails, the label keeps its layout text and the trace is only printed.
		try {
			TextView version = (TextView) findViewById(R.id.text_version);
			version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.linearLayout_btn1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Config.this, BindView.class));
			}
		});

		findViewById(R.id.linearLayout_btn2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Config.this, getResources().getString(R.string.config_market_not_exist),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.linearLayout_btn3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Config.this, Feedback.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is paired with the pause below, so the analytics session covers only the
		// time the screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
