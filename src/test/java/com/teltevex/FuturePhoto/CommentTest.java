/*
 * Tests the Comment screen against the local photo server that PhotoService.start launches once
 * for the whole run. A comment on the downloaded photo must be accepted, toast success, close the
 * screen and show up in the server's log. An empty name, an unknown picture number or an
 * unreachable server must each keep the screen open with its own toast. The post helper fills the
 * form, taps post and then polls the main looper until the reply either finishes the screen or
 * enables the button again.
 */
package com.teltevex.FuturePhoto;

import static com.teltevex.FuturePhoto.PhotoService.download;
import static com.teltevex.FuturePhoto.PhotoService.launch;
import static com.teltevex.FuturePhoto.PhotoService.nextStarted;
import static com.teltevex.FuturePhoto.PhotoService.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	@BeforeClass
	public static void startService() throws Exception {
		// start returns at once when the proxy port is already set, so every test class can call
		// it safely in any order.
		PhotoService.start();
	}

	private static Comment open(String picNum) {
		// open skips the main screen and passes only the picNum extra that the Comment screen is
		// built with.
		Intent it = new Intent().putExtra("picNum", picNum);
		return Robolectric.buildActivity(Comment.class, it).setup().get();
	}

	/** Fills both fields, taps post and waits for the reply to finish the screen or free the button. */
	private static void post(Comment comment, String name, String text) throws InterruptedException {
		((EditText) comment.findViewById(R.id.editTextName)).setText(name);
		((EditText) comment.findViewById(R.id.editTextContent)).setText(text);
		comment.findViewById(R.id.commentButtonPost).performClick();
		// waitUntil stops after 500 rounds of 20 ms, about 10 s, without failing, so a reply that
		// never comes shows up only in the assertions that follow.
		waitUntil(() -> comment.isFinishing() || comment.findViewById(R.id.commentButtonPost).isEnabled());
	}

	@Test
	public void commentOnTheDownloadedPhotoIsKept() throws Exception {
		FuturePhotoMain main = launch();
		download(main, "Dave");
		main.findViewById(R.id.commentButton).performClick();
		Intent toComment = nextStarted(main);
		assertEquals(Comment.class.getName(), toComment.getComponent().getClassName());

		Comment comment = Robolectric.buildActivity(Comment.class, toComment).setup().get();
		post(comment, "Dave", "Looks like me in ten years");
		assertEquals(comment.getString(R.string.commentSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(comment.isFinishing());
		// The server prints each kept comment to its output, which start redirected into LOG, so
		// this text proves that both the name and the comment reached it intact.
		assertTrue(Files.readString(PhotoService.LOG.toPath())
				.contains("from Dave: Looks like me in ten years"));
	}

	@Test
	public void refusedUnansweredOrEmptyCommentsKeepTheScreen() throws Throwable {
		Comment comment = open("999");
		// An empty name is refused on the device: the commentNull toast appears and no dialog is
		// shown.
		post(comment, "", "no name");
		assertEquals(comment.getString(R.string.commentNull), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Now the name and text are present, so the request is sent, but the server answers no
		// because it holds no picture 999. That gives commentFail, not commentFailQ.
		post(comment, "Eve", "no such picture");
		assertEquals(comment.getString(R.string.commentFail), ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());

		Comment offline = open("1");
		// whileDown points the proxy at a port that was just freed, so the connection is refused.
		// It restores the port in finally, even when post throws.
		PhotoService.whileDown(() -> post(offline, "Eve", "nobody answers"));
		assertEquals(offline.getString(R.string.commentFailQ), ShadowToast.getTextOfLatestToast());
		// After a failed request the post button is enabled again, so the user can retry.
		assertTrue(offline.findViewById(R.id.commentButtonPost).isEnabled());
	}
}
