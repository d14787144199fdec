/*
 * Robolectric tests of the editor, driven through its views on a synthetic JPEG. Slider drags each
 * trigger a pass, an acne tap removes a spot and undo restores it, and zoom, fit and compare
 * change what the image view shows. Saving writes beside the original. Passes finish off the main
 * thread, so checks first wait with Wait.until for mProcessed to be replaced. ImageBeautify's
 * fields are read by name, so renaming them breaks these tests.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeautifyTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Opens the editor on a 300x200 skin-coloured JPEG with dark spots at (150, 100) and (60, 100). */
	ImageBeautify open() throws Exception {
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// Skin brightness is (210 + 170 + 150) / 3 = 176 and the spot's is (60 + 40 + 30) / 3 =
		// 43, so the checks treat above 170 as skin and below 120 as a spot.
		photo.eraseColor(Color.rgb(210, 170, 150));
		Paint dark = new Paint();
		dark.setColor(Color.rgb(60, 40, 30));
		// Radius 3 keeps each spot inside NativeAlgorithm's smallest acne disc, which has radius
		// 4.
		new Canvas(photo).drawCircle(150, 100, 3, dark);
		new Canvas(photo).drawCircle(60, 100, 3, dark);
		File file = new File(mFolder.getRoot(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		final ImageBeautify editor = Robolectric.buildActivity(ImageBeautify.class,
				new Intent().putExtra("pic", file.getPath())).setup().get();
		// The first pass finishes asynchronously, so the editor is returned only once mProcessed
		// exists.
		Wait.until(() -> editor.mProcessed != null);
		return editor;
	}

	static void afterPass(ImageBeautify editor, Runnable action) throws InterruptedException {
		// The comparison is by identity. Each pass must install a new Bitmap, so the wait ends
		// when the reference changes, not when pixels do.
		final Bitmap before = editor.mProcessed;
		action.run();
		Wait.until(() -> editor.mProcessed != before);
	}

	static void drag(ImageBeautify editor, int tab, int value) throws InterruptedException {
		((ToggleButton) editor.findViewById(tab)).setChecked(true);
		editor.mSeekBar.setProgress(value);
		// The pass is triggered through the bar's onStopTrackingTouch, the end of a drag, and the
		// test waits for that pass.
		afterPass(editor, () -> shadowOf(editor.mSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(editor.mSeekBar));
	}

	static int brightness(Bitmap bitmap, int x, int y) {
		int c = bitmap.getPixel(x, y);
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}

	static void touch(View view, int action, float x, float y) {
		// Events carry the current uptime, so taps sent later in real time are also later to the
		// editor.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void eachDragEndProcessesThePhotoWithItsSlider() throws Exception {
		ImageBeautify editor = open();
		drag(editor, R.id.toggleButton1, 0);
		((ToggleButton) editor.findViewById(R.id.toggleButton2)).setChecked(true);
		// The second tab shows 50 although the first was just set to 0, so each tab keeps its own
		// slider value.
		assertEquals(50, editor.mSeekBar.getProgress());
		drag(editor, R.id.toggleButton2, 0);
		// With both sliders at 0 and the rest at their defaults, the pass must reproduce the
		// original exactly.
		assertTrue(editor.mProcessed.sameAs(editor.mOrig));

		drag(editor, R.id.toggleButton1, 100);
		// Pixel (20, 20) is plain skin, far from both spots, so only the slider's effect changes
		// it.
		assertTrue(brightness(editor.mProcessed, 20, 20) > brightness(editor.mOrig, 20, 20) + 10);
		drag(editor, R.id.toggleButton4, 90);
		assertFalse(editor.mProcessed.getPixel(20, 20) == editor.mOrig.getPixel(20, 20));
	}

	@Test
	public void aTapInTheAcneTabRemovesTheSpotThereAndUndoBringsItBack() throws Exception {
		final ImageBeautify editor = open();
		((ToggleButton) editor.findViewById(R.id.toggleButton3)).setChecked(true);
		// The first visit to the acne tab shows the teaching overlay.
		assertEquals(View.VISIBLE, editor.mTeachView.getVisibility());
		assertTrue(brightness(editor.mProcessed, 150, 100) < 120);

		// The image matrix maps picture pixels to view coordinates, so the spot's centre is mapped
		// before touching.
		Matrix fit = new Matrix(editor.mImageView.getImageMatrix());
		float[] spot = { 150, 100 };
		fit.mapPoints(spot);
		touch(editor.mImageView, MotionEvent.ACTION_DOWN, spot[0], spot[1]);
		afterPass(editor, () -> touch(editor.mImageView, MotionEvent.ACTION_UP, spot[0], spot[1]));
		assertTrue(brightness(editor.mProcessed, 150, 100) > 170);
		// A tap in the acne tab must not move or zoom the picture.
		assertEquals(fit, editor.mImageView.getImageMatrix());
		afterPass(editor, () -> editor.findViewById(R.id.btn_zoom_undo).performClick());
		assertTrue(brightness(editor.mProcessed, 150, 100) < 120);

		// Two taps made while a pass still runs each keep their own spot. They are over 500 ms apart,
		// so neither is a double tap.
		editor.mProcessingLock.acquire();
		float[] spots = { 150, 100, 60, 100 };
		fit.mapPoints(spots);
		for (int i = 0; i < spots.length; i += 2) {
			Thread.sleep(600);
			touch(editor.mImageView, MotionEvent.ACTION_DOWN, spots[i], spots[i + 1]);
			touch(editor.mImageView, MotionEvent.ACTION_UP, spots[i], spots[i + 1]);
		}
		editor.mProcessingLock.release();
		// Both spots must end up clear, showing that neither tap was lost while processing was
		// busy.
		Wait.until(() -> brightness(editor.mProcessed, 150, 100) > 170 && brightness(editor.mProcessed, 60, 100) > 170);

		editor.findViewById(R.id.btn_help_zoom_in).performClick();
		editor.findViewById(R.id.teach_acne_image).performClick();
		// Advances the main looper two seconds so that anything the clicks posted with a delay has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, editor.mTeachView.getVisibility());
		ImageBeautify again = open();
		((ToggleButton) again.findViewById(R.id.toggleButton3)).setChecked(true);
		// A new editor creates no overlay, so having shown it once persists beyond the editor.
		assertNull(again.mTeachView);
	}

	@Test
	public void aFileThatIsNoPictureClosesTheEditor() throws Exception {
		File file = mFolder.newFile("note.jpg");
		Files.write(file.toPath(), "no picture".getBytes());
		// An undecodable file finishes the editor during setup.
		assertTrue(Robolectric.buildActivity(ImageBeautify.class,
				new Intent().putExtra("pic", file.getPath())).setup().get().isFinishing());
	}

	@Test
	public void zoomFitAndCompareShowWhatTheyShould() throws Exception {
		ImageBeautify editor = open();
		float[] values = new float[9];
		editor.findViewById(R.id.btn_zoom_in).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editor.mImageView.getImageMatrix().getValues(values);
		// After the animation time passes, zoom in lands at scale 2.
		assertEquals(2.0f, values[Matrix.MSCALE_X], 0.001f);
		editor.findViewById(R.id.btn_zoom_out).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editor.mImageView.getImageMatrix().getValues(values);
		// Fit scales the 300-pixel width to the view's width; a 480-pixel view gives a scale of
		// 1.6.
		assertEquals((float) editor.mImageView.getWidth() / 300, values[Matrix.MSCALE_X], 0.001f);

		View compare = editor.findViewById(R.id.btn_compare);
		touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
		// While pressed, compare shows the very original Bitmap object; release restores the
		// processed one.
		assertSame(editor.mOrig, ((BitmapDrawable) editor.mImageView.getDrawable()).getBitmap());
		touch(compare, MotionEvent.ACTION_UP, 1, 1);
		assertSame(editor.mProcessed, ((BitmapDrawable) editor.mImageView.getDrawable()).getBitmap());
	}

	@Test
	public void saveWritesBesideTheOriginalAndHomeClosesTheEditor() throws Exception {
		ImageBeautify editor = open();
		editor.findViewById(R.id.btn_go_save).performClick();
		Intent save = shadowOf(editor).getNextStartedActivity();
		assertEquals(SaveAndShare.class.getName(), save.getComponent().getClassName());
		// These are the bytes the editor wrote to its temporary file, which SaveAndShare must copy
		// unchanged.
		byte[] result = Files.readAllBytes(new File(ImageBeautify.getTmpFile(editor)).toPath());

		SaveAndShare share = Robolectric.buildActivity(SaveAndShare.class, save).setup().get();
		share.findViewById(R.id.btn_save_to_phone).performClick();
		// The copy goes beside the original, in the photo's folder, with a name starting
		// photo_picbeauty_.
		File[] saved = mFolder.getRoot().listFiles((dir, name) -> name.matches("photo_picbeauty_.*\\.jpg"));
		assertEquals(1, saved.length);
		assertArrayEquals(result, Files.readAllBytes(saved[0].toPath()));
		assertEquals(share.getString(R.string.save_and_share_saved), ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.btn_go_back).performClick();
		// SaveAndShare's result code is passed back by hand. Back leaves the editor open, while
		// home finishes it.
		shadowOf(editor).receiveResult(save, shadowOf(share).getResultCode(), null);
		assertFalse(editor.isFinishing());
		share = Robolectric.buildActivity(SaveAndShare.class, save).setup().get();
		share.findViewById(R.id.btn_go_home).performClick();
		shadowOf(editor).receiveResult(save, shadowOf(share).getResultCode(), null);
		assertTrue(editor.isFinishing());
	}
}
