/*
 * Tests the Feedback activity against the server from StubServer.startFeedback, whose URL goes
 * into the picbeauty.feedback property. Each empty field is refused with its own toast. A full
 * form reaches the server as one line and closes the screen, and the contact is kept for the next
 * visit. A refusing or unreachable server leaves the screen open with a failure toast.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	static void serveAt(HttpServer server) {
		System.setProperty("picbeauty.feedback", "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback");
	}

	static void send(Feedback feedback, String contact, String text) {
		((EditText) feedback.findViewById(R.id.editText1)).setText(contact);
		((EditText) feedback.findViewById(R.id.editText2)).setText(text);
		feedback.findViewById(R.id.btn_go_save).performClick();
	}

	@Test
	public void feedbackNeedsBothFieldsReachesTheServerAndKeepsTheContact() throws Exception {
		File received = new File(mFolder.getRoot(), "feedback.txt");
		HttpServer server = StubServer.startFeedback(0, received);
		serveAt(server);
		ActivityController<Feedback> controller = Robolectric.buildActivity(Feedback.class).setup();
		Feedback feedback = controller.get();
		send(feedback, "", "Nice");
		assertEquals(feedback.getString(R.string.feedback_leak_contact), ShadowToast.getTextOfLatestToast());
		send(feedback, "me@example.org", "");
		assertEquals(feedback.getString(R.string.feedback_leak_content), ShadowToast.getTextOfLatestToast());

		send(feedback, "me@example.org", "Schön, merci");
		Wait.until(() -> feedback.isFinishing());
		assertEquals(feedback.getString(R.string.network_sent), ShadowToast.getTextOfLatestToast());
		// One line, with contact and text split by a tab and the non-ASCII text intact after the
		// round trip.
		assertEquals("me@example.org\tSchön, merci\n", new String(Files.readAllBytes(received.toPath()), "UTF-8"));
		server.stop(0);

		// The first instance is destroyed before a new one starts, so the contact shown must come
		// from something that outlives the activity.
		controller.pause().stop().destroy();
		Feedback again = Robolectric.setupActivity(Feedback.class);
		assertEquals("me@example.org", ((EditText) again.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void refusedOrUnreachableServerKeepsTheScreen() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Answers 500 with no body; a length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		serveAt(server);
		Feedback feedback = Robolectric.setupActivity(Feedback.class);
		for (int i = 0; i < 2; i++) {
			// Clearing the toasts keeps the wait from passing on the previous round's toast.
			ShadowToast.reset();
			send(feedback, "me@example.org", "Hello");
			Wait.until(() -> feedback.getString(R.string.network_send_failed).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(feedback.isFinishing());
			// Stopping here makes the second round meet a closed port instead of a 500.
			server.stop(0);
		}
	}
}
