/*
 * Robolectric checks on the screens. The packaged resources must resolve to the same ids as R, and
 * the home buttons must start the expected activities, including the editor with the picked
 * photo's path. The settings screen must show the version, open its rows, and show a toast when no
 * store app exists.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Pops the next intent the activity started, so consecutive calls check the starts in order.
	 */
	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void packagedResourcesKeepRJavaIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int matched = 0;
		// Walks every nested R class by reflection. getIdentifier returns 0 for names the packaged
		// resources lack, and those names are skipped.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.norromex.picbeauty");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					matched++;
				}
			}
		}
		// Makes sure the loop did not pass by skipping every lookup.
		assertTrue(matched > 90);
	}

	@Test
	public void homeOpensPickedPhotoCameraAndSettings() {
		HomeView home = Robolectric.setupActivity(HomeView.class);
		home.findViewById(R.id.btn_home_go).performClick();
		Intent pick = nextStarted(home);
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
		// Inserting a row into the shadow media store yields a content Uri whose DATA column the
		// home screen then queries.
		Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent beautify = nextStarted(home);
		assertEquals(ImageBeautify.class.getName(), beautify.getComponent().getClassName());
		// The path is the DATA value the shadow store assigned to the row, expected under Pictures
		// and starting with the display name.
		assertTrue(beautify.getStringExtra("pic").matches(".*/Pictures/a.*\\.jpg"));

		home.findViewById(R.id.btn_home_camera).performClick();
		assertEquals(CameraView.class.getName(), nextStarted(home).getComponent().getClassName());
		home.findViewById(R.id.btn_home_config).performClick();
		assertEquals(Config.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void settingsShowVersionAndOpenTheirRows() {
		Config config = Robolectric.setupActivity(Config.class);
		assertEquals("1.0", ((TextView) config.findViewById(R.id.text_version)).getText().toString());
		config.findViewById(R.id.linearLayout_btn1).performClick();
		assertEquals(BindView.class.getName(), nextStarted(config).getComponent().getClassName());
		config.findViewById(R.id.linearLayout_btn3).performClick();
		assertEquals(Feedback.class.getName(), nextStarted(config).getComponent().getClassName());

		config.findViewById(R.id.linearLayout_btn2).performClick();
		assertEquals("market://details?id=com.norromex.picbeauty", nextStarted(config).getDataString());
		// From here on, only intents that some registered activity handles can start, so the
		// market link throws and the toast appears.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		config.findViewById(R.id.linearLayout_btn2).performClick();
		assertEquals(config.getString(R.string.config_market_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
