/*
 * Tests the main screen. The tests check its initial views and welcome toast, a download that
 * saves and shows the picture, the cached second download, the error paths, the web-page link and
 * the exit confirmation. Downloads go through the local server that PhotoService.start launches
 * once and reaches through the JVM proxy. The server maps a name to a picture number through the
 * name's hash modulo the count of JPEGs, so the same name always yields the same number.
 * PhotoService.download types the name, taps download and polls the main looper until the button
 * is enabled again, which marks the end of the task.
 */
package com.teltevex.FuturePhoto;

import static com.teltevex.FuturePhoto.PhotoService.download;
import static com.teltevex.FuturePhoto.PhotoService.launch;
import static com.teltevex.FuturePhoto.PhotoService.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuturePhotoMainTest {

	@BeforeClass
	public static void startService() throws Exception {
		PhotoService.start();
	}

	/**
	 * Reads a view's text as a String. It suits any TextView subclass, such as the buttons.
	 */
	private static String text(FuturePhotoMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsItsViewsAndWelcome() throws Exception {
		FuturePhotoMain main = launch();
		assertEquals(main.getString(R.string.textView1), text(main, R.id.textView1));
		assertTrue(main.findViewById(R.id.editText) instanceof EditText);
		assertEquals(main.getString(R.string.buttonDownload), text(main, R.id.downloadButton));
		assertEquals(main.getString(R.string.buttonShare), text(main, R.id.shareButton));
		assertEquals(main.getString(R.string.htmlButton), text(main, R.id.htmlButton));
		assertEquals(main.getString(R.string.commentButton), text(main, R.id.commentButton));
		assertEquals(main.getString(R.string.exit), text(main, R.id.exitButton));
		// The progress bar stays hidden until a download runs.
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertTrue(main.findViewById(R.id.photoView) instanceof ImageView);
		// The welcome toast is raised while the screen is being set up, so it is already the
		// latest toast here.
		assertEquals(main.getString(R.string.welcome), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadSavesAndShowsThePhotoThenUsesTheCache() throws Exception {
		FuturePhotoMain main = launch();
		download(main, "Alice");
		assertEquals(main.getString(R.string.downloadSuccess), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "future").listFiles();
		// Exactly one file is expected: the picture that this one name maps to.
		assertEquals(1, saved.length);
		// The number is recovered from the saved name. For example, 7.jpg gives 7, which is then
		// used to build both the source path and the expected link.
		String number = saved[0].getName().replace(".jpg", "");
		// The saved bytes must equal the server's source JPEG, which proves the picture was
		// written unchanged.
		assertArrayEquals(Files.readAllBytes(new File("stubs/photos", number + ".jpg").toPath()),
				Files.readAllBytes(saved[0].toPath()));
		ImageView photo = (ImageView) main.findViewById(R.id.photoView);
		assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

		main.findViewById(R.id.htmlButton).performClick();
		// After a lookup, the web-page button links to that picture's page instead of the site
		// root.
		assertEquals("http://app.photo-service.example/" + number + ".future", nextStarted(main).getDataString());

		// Clearing the toasts makes sure the next assertion sees only the second download's toast.
		ShadowToast.reset();
		download(main, "Alice");
		// The same name maps to the same number again, so the app finds the saved file and reports
		// downloadAlreadyExist.
		assertEquals(main.getString(R.string.downloadAlreadyExist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadErrorsLeaveTheScreenUsable() throws Throwable {
		FuturePhotoMain main = launch();
		download(main, "");
		// An empty name is refused before any request, so no dialog is shown.
		assertEquals(main.getString(R.string.txtView1Null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		PhotoService.whileDown(() -> download(main, "Bob"));
		assertEquals(main.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
		File future = new File(Environment.getExternalStorageDirectory(), "future");
		// A failed request must not create the cache folder.
		assertFalse(future.exists());
		// Even after an error, share and comment stay enabled and the progress bar is hidden
		// again.
		assertTrue(main.findViewById(R.id.shareButton).isEnabled());
		assertTrue(main.findViewById(R.id.commentButton).isEnabled());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

		// A file stands where the cache folder should be, so the picture cannot be written.
		assertTrue(future.createNewFile());
		// whileDown has restored the proxy by now, so the server answers. The failure comes only
		// from writing into the blocked folder path.
		download(main, "Carol");
		assertEquals(main.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageBeforeAnyLookupIsTheSite() throws Exception {
		FuturePhotoMain main = launch();
		// No lookup has been made yet, so there is no picture number and the link is the bare
		// site.
		main.findViewById(R.id.htmlButton).performClick();
		Intent web = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://app.photo-service.example", web.getDataString());
	}

	@Test
	public void exitAsksFirstFromMenuAndButton() throws Exception {
		FuturePhotoMain main = launch();
		// Menu item id 2 is the exit entry. Like the exit button, it only opens a confirmation
		// dialog.
		shadowOf(main).clickMenuItem(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exitConfirm), shadowOf(dialog).getMessage());
		// The dialog must carry an icon.
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the handlers posted by the dialog click before isFinishing
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());

		((Button) main.findViewById(R.id.exitButton)).performClick();
		// Confirming with the positive button finishes the main screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
