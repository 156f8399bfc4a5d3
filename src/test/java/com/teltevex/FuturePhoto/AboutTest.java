/*
 * Checks the About screen: it opens from the main screen's menu, each of its link buttons fires
 * the expected intent, and cancel closes it. No server is started because these buttons only start
 * intents, which Robolectric records instead of running. Each nextStarted call pops the oldest
 * recorded intent, so each check reads the intent from the click just before it.
 */
package com.teltevex.FuturePhoto;

import static com.teltevex.FuturePhoto.PhotoService.launch;
import static com.teltevex.FuturePhoto.PhotoService.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutFromMenuOpensItsLinksAndCancels() throws Exception {
		FuturePhotoMain main = launch();
		// clickMenuItem selects by item id, so id 1 must stay the menu entry that opens About.
		shadowOf(main).clickMenuItem(1);
		Intent toAbout = nextStarted(main);
		assertEquals(About.class.getName(), toAbout.getComponent().getClassName());

		// About is built from the very intent the main screen fired, so it receives that intent's
		// extras just as it would in the app.
		About about = Robolectric.buildActivity(About.class, toAbout).setup().get();
		about.findViewById(R.id.aboutButtonIndex).performClick();
		Intent index = nextStarted(about);
		assertEquals(Intent.ACTION_VIEW, index.getAction());
		assertEquals("http://blog.photo-service.example", index.getDataString());
		about.findViewById(R.id.aboutButtonEmail).performClick();
		Intent email = nextStarted(about);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		// Only the scheme is checked, so the address itself may change without failing the test.
		assertEquals("mailto", email.getData().getScheme());
		about.findViewById(R.id.aboutButtonPad).performClick();
		Intent pad = nextStarted(about);
		assertEquals(Intent.ACTION_VIEW, pad.getAction());
		assertEquals("http://www.photo-service.example/pad/old/index.php?from=AndroidFuturePhoto", pad.getDataString());
		about.findViewById(R.id.aboutButtonCancel).performClick();
		// isFinishing turns true only once cancel has called finish on the screen.
		assertTrue(about.isFinishing());
	}
}
