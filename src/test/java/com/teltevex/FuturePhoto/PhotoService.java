package com.teltevex.FuturePhoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the photo service's stand-in (stubs/PhotoServer.java) once for the whole test run and
 * points the JVM's HTTP proxy at it, so the app's URLs reach it as written.
 */
final class PhotoService {

	static final File LOG = new File("target/photo-server.log");

	static synchronized void start() throws Exception {
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		Process server = new ProcessBuilder(java, "stubs/PhotoServer.java", "0")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		String port = null;
		for (int i = 0; i < 600 && port == null && server.isAlive(); i++) {
			Thread.sleep(50);
			for (String line : Files.readAllLines(LOG.toPath())) {
				if (line.startsWith("PhotoServer listening on port ")) {
					port = line.substring(line.lastIndexOf(' ') + 1);
				}
			}
		}
		if (port == null) {
			throw new IllegalStateException("the stand-in did not start: " + Files.readString(LOG.toPath()));
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
	}

	/** Runs the steps while the proxy points at a port where nothing listens: no answer comes. */
	static void whileDown(ThrowingRunnable steps) throws Throwable {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		}
		try {
			steps.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** FuturePhotoMain as the launcher intent of the manifest starts it. */
	static FuturePhotoMain launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.teltevex.FuturePhoto");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return (FuturePhotoMain) Robolectric.buildActivity(main, launch).setup().get();
	}

	/** Types the name, taps downloadButton and waits for the task to give the controls back. */
	static void download(FuturePhotoMain main, String name) throws InterruptedException {
		((EditText) main.findViewById(R.id.editText)).setText(name);
		main.findViewById(R.id.downloadButton).performClick();
		waitUntil(() -> main.findViewById(R.id.downloadButton).isEnabled());
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
