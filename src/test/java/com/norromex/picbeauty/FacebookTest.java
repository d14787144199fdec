/*
 * Runs the Facebook flows of BindView, UnBindFBView, SaveAndShare and ShareView against the Graph
 * server from StubServer.startGraph. Before each test that server starts on a free loopback port
 * with the user Jane Doe and a temporary photo folder, and it is stopped after the test. The login
 * app never runs: a tap starts the ProxyAuth intent and the test feeds the result back. Answers
 * arrive asynchronously, so the tests wait with Wait.until.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	HttpServer mGraph;

	@Before
	public void startGraph() throws Exception {
		mGraph = StubServer.startGraph(0, "Jane Doe", mFolder.getRoot());
		// The trailing slash matters: Facebook.request appends the graph path, such as me,
		// straight after this base.
		System.setProperty("facebook.graph", "http://127.0.0.1:" + mGraph.getAddress().getPort() + "/");
	}

	@After
	public void stopGraph() {
		mGraph.stop(0);
	}

	/** Taps the Facebook row, which starts the login, and hands back its result. */
	static void logIn(Activity activity, int resultCode, Intent result) {
		activity.findViewById(R.id.linearLayout_btn1).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana.ProxyAuth", login.getComponent().getClassName());
		// Delivers the result the way onActivityResult would receive it for the request that
		// started the login.
		shadowOf(activity).receiveResult(login, resultCode, result);
	}

	static Intent token() {
		// Facebook.authorizeCallback treats an expires_in of 0 as no expiry, so the session stays
		// valid for the whole test.
		return new Intent().putExtra("access_token", "t0k3n").putExtra("expires_in", "0");
	}

	static String fbName(Activity activity) {
		return ((TextView) activity.findViewById(R.id.text_fb_name)).getText().toString();
	}

	@Test
	public void accountRowLogsInShowsTheNameAndUnbinds() throws Exception {
		ActivityController<BindView> controller = Robolectric.buildActivity(BindView.class).setup();
		BindView bind = controller.get();
		assertEquals("unbound", fbName(bind));
		logIn(bind, Activity.RESULT_OK, token());
		Wait.until(() -> fbName(bind).equals("Jane Doe"));

		// While bound, the same row opens UnBindFBView, and the screen built from that intent
		// shows the name.
		bind.findViewById(R.id.linearLayout_btn1).performClick();
		Intent next = shadowOf(bind).getNextStartedActivity();
		UnBindFBView unbind = Robolectric.buildActivity(UnBindFBView.class, next).setup().get();
		assertEquals("Jane Doe", ((TextView) unbind.findViewById(R.id.text_name)).getText().toString());
		unbind.findViewById(R.id.btn_logout).performClick();
		assertTrue(unbind.isFinishing());
		// Pausing and resuming makes BindView show the logout that was done in the other activity.
		controller.pause().resume();
		assertEquals("unbound", fbName(bind));
	}

	@Test
	public void cancelledOrFailedLoginLeavesItUnbound() {
		BindView bind = Robolectric.setupActivity(BindView.class);
		// Through Facebook.authorizeCallback: a cancel with no data reaches onCancel, RESULT_OK
		// with an error reaches onFacebookError, and a cancel with an error reaches onError.
		logIn(bind, Activity.RESULT_CANCELED, null);
		logIn(bind, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		logIn(bind, Activity.RESULT_CANCELED, new Intent().putExtra("error", "network"));
		assertEquals("unbound", fbName(bind));
		// None of these may leave a token behind.
		assertFalse(bind.mFB.mFacebook.isSessionValid());
	}

	@Test
	public void shareLogsInThenPostsThePhotoWithItsMessage() throws Exception {
		SaveAndShare save = Robolectric.setupActivity(SaveAndShare.class);
		// The photo is written where ImageBeautify.getTmpFile points; the post must carry exactly
		// these bytes.
		File photo = new File(ImageBeautify.getTmpFile(save));
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		logIn(save, Activity.RESULT_OK, token());
		Wait.until(() -> fbName(save).equals("Jane Doe"));
		// With a valid session the row opens ShareView instead of a login.
		save.findViewById(R.id.linearLayout_btn1).performClick();
		Intent next = shadowOf(save).getNextStartedActivity();
		assertEquals(ShareView.class.getName(), next.getComponent().getClassName());

		final ShareView share = Robolectric.buildActivity(ShareView.class, next).setup().get();
		((EditText) share.findViewById(R.id.editText1)).setText("Look at me");
		share.findViewById(R.id.btn_share).performClick();
		Wait.until(() -> share.isFinishing());
		assertEquals(share.getString(R.string.share_view_success), ShadowToast.getTextOfLatestToast());
		// StubServer numbers the photos it keeps from 1, hence 1.jpg and 1.txt.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(mFolder.getRoot(), "1.jpg").toPath()));
		assertEquals("Look at me", new String(Files.readAllBytes(new File(mFolder.getRoot(), "1.txt").toPath()), "UTF-8"));

		// With the server down, the same share must fail with a toast and keep the screen open.
		mGraph.stop(0);
		final ShareView offline = Robolectric.buildActivity(ShareView.class, next).setup().get();
		offline.findViewById(R.id.btn_share).performClick();
		Wait.until(() -> share.getString(R.string.share_view_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
	}
}
