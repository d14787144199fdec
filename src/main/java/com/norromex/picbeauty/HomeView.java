/*
 * Start screen. A gallery pick opens the editor with the picked file's path, while the camera and
 * settings buttons open their screens directly. The pick is sent with PICK_PHOTO, and only a
 * result carrying that code can start ImageBeautify.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class HomeView extends Activity {
	/**
	 * Request code that ties the gallery's answer back to this screen's pick; onActivityResult
	 * ignores every other code.
	 */
	static final int PICK_PHOTO = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_view);

		findViewById(R.id.btn_home_go).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		findViewById(R.id.btn_home_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeView.this, CameraView.class));
			}
		});

		findViewById(R.id.btn_home_config).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeView.this, Config.class));
			}
		});
	}

	/**
	 * Opens the picked photo for beautifying: the gallery hands back a content Uri, whose file
	 * path is its MediaStore DATA column.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request, or a result without a Uri ends here and starts
		// nothing.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Cursor cursor = getContentResolver().query(data.getData(),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// The query can return null when the provider gives no answer; then nothing opens.
		if (cursor == null) {
			return;
		}
		// An empty cursor (a Uri that matched no row) also opens nothing, but the cursor is still
		// closed below.
		if (cursor.moveToFirst()) {
			Intent intent = new Intent(this, ImageBeautify.class);
			// Column 0 is DATA, the only column asked for, and ImageBeautify reads that file path
			// from the "pic" extra.
			intent.putExtra("pic", cursor.getString(0));
			startActivity(intent);
		}
		cursor.close();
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
