/*
 * Drives the CameraView activity under Robolectric with a shadow camera whose takePicture delivers
 * seven fixed bytes, so a shot can be checked byte for byte on disk. Every test starts with a back
 * camera (id 0, mounted at 90 degrees), a front camera (id 1, at 270) and mounted external
 * storage. The tests cover shooting, cancelling and using a shot, swapping cameras while the
 * rotation follows the device, and the two start-up failures.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {
	/**
	 * Seven fixed bytes that every shot delivers; the saved files are compared against them.
	 */
	static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };

	/** Robolectric's camera hands over an empty picture; this one hands over JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Only the JPEG callback fires, never shutter or raw, and it gets a copy so the app
			// cannot alter the constant the tests compare with.
			jpeg.onPictureTaken(JPEG.clone(), null);
		}
	}

	/**
	 * Registers a camera with Robolectric's shadow, with its facing and mount orientation in
	 * degrees, so the activity finds it when it looks for cameras.
	 */
	static void addCamera(int id, int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Before
	public void twoCamerasAndMountedStorage() {
		addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT, 270);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void shootCancelThenUseOpensTheEditor() throws Exception {
		CameraView camera = Robolectric.setupActivity(CameraView.class);
		camera.shotButton.performClick();
		File shot = new File(camera.preview.picUrl);
		assertArrayEquals(JPEG, Files.readAllBytes(shot.toPath()));
		assertEquals(View.VISIBLE, camera.selectButton.getVisibility());

		// Cancel must delete the saved shot and bring back the shot button.
		camera.cancelButton.performClick();
		assertFalse(shot.exists());
		assertEquals(View.VISIBLE, camera.shotButton.getVisibility());

		// After a second shot, select keeps the file and passes its path to ImageBeautify.
		camera.shotButton.performClick();
		camera.selectButton.performClick();
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageBeautify.class.getName(), next.getComponent().getClassName());
		assertEquals(camera.preview.picUrl, next.getStringExtra("pic"));
		assertTrue(new File(camera.preview.picUrl).exists());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void swapAndRotationReachTheCameraInUse() throws Exception {
		CameraView camera = Robolectric.setupActivity(CameraView.class);
		assertEquals(View.VISIBLE, camera.swapButton.getVisibility());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The orientation listener is reached by reflection so device angles can be fed to it
		// directly.
		Field listener = CameraView.class.getDeclaredField("mOrientationEventListener");
		listener.setAccessible(true);
		((OrientationEventListener) listener.get(camera)).onOrientationChanged(180);
		// Back camera at 90 and device at 180: the expected 270 fits (90 + 180) % 360.
		assertEquals(270, shadowOf(camera.preview.mCamera.getParameters()).getRotation());

		camera.swapButton.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Camera 1 is now open and already reports 90 without a new event, which fits (270 - 180 +
		// 360) % 360 with the last angle kept.
		assertEquals(90, shadowOf(camera.preview.mCamera.getParameters()).getRotation());
		((OrientationEventListener) listener.get(camera)).onOrientationChanged(270);
		// Front camera with the device at 270: (270 - 270 + 360) % 360 gives 0.
		assertEquals(0, shadowOf(camera.preview.mCamera.getParameters()).getRotation());
	}

	@Test
	public void closesWithAToastWithoutStorageOrCamera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		CameraView camera = Robolectric.setupActivity(CameraView.class);
		assertEquals(camera.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());

		// Storage is mounted again and every camera is cleared, so only camera start-up can fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowCamera.clearCameraInfo();
		camera = Robolectric.setupActivity(CameraView.class);
		assertEquals(camera.getString(R.string.init_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
	}
}
