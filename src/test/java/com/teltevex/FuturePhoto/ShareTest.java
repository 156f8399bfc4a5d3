/*
 * Tests the Share screen opened from the main screen after a download. The picture number is taken
 * from the web-page link that the same download produced. That number must arrive as the picNum
 * extra and then appear in both the text share and the picture share. Each Share screen finishes
 * after one action, so a fresh one is built from the same intent for the MMS and cancel checks.
 */
package com.teltevex.FuturePhoto;

import static com.teltevex.FuturePhoto.PhotoService.download;
import static com.teltevex.FuturePhoto.PhotoService.launch;
import static com.teltevex.FuturePhoto.PhotoService.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@BeforeClass
	public static void startService() throws Exception {
		// The download needs the local photo server. start does nothing when an earlier class has
		// already launched it.
		PhotoService.start();
	}

	@Test
	public void shareByTextByMmsOrCancel() throws Exception {
		FuturePhotoMain main = launch();
		download(main, "Carol");
		main.findViewById(R.id.htmlButton).performClick();
		String page = nextStarted(main).getDataString();
		// The number lies between the last slash and ".future". For example, a link ending in
		// /12.future gives 12.
		String number = page.substring(page.lastIndexOf('/') + 1, page.indexOf(".future"));
		main.findViewById(R.id.shareButton).performClick();
		Intent toShare = nextStarted(main);
		assertEquals(Share.class.getName(), toShare.getComponent().getClassName());
		assertEquals(number, toShare.getStringExtra("picNum"));

		Share share = Robolectric.buildActivity(Share.class, toShare).setup().get();
		share.findViewById(R.id.shareButtonText).performClick();
		Intent sms = nextStarted(share);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// smsto: carries no recipient, so the messaging app leaves that choice to the user. The
		// link goes in the sms_body extra.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("/" + number + ".future"));
		assertTrue(share.isFinishing());

		// The previous Share screen has finished, so a new one is built from the same intent.
		share = Robolectric.buildActivity(Share.class, toShare).setup().get();
		share.findViewById(R.id.shareButtonMText).performClick();
		Intent mms = nextStarted(share);
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("image/jpeg", mms.getType());
		// The picture is attached as a file URI under /sdcard/future, named by the picture number.
		assertEquals(Uri.parse("file:///sdcard/future/" + number + ".jpg"), mms.getParcelableExtra(Intent.EXTRA_STREAM));

		share = Robolectric.buildActivity(Share.class, toShare).setup().get();
		share.findViewById(R.id.shareButtonCancel).performClick();
		// Cancel finishes the screen without starting any intent.
		assertTrue(share.isFinishing());
	}
}
