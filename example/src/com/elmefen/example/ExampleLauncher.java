/*
 * Runs one JUnit method under Robolectric from the command line. main stores the sid and the ad
 * folder in system properties, because the runner creates the test instance itself and passes no
 * arguments; run reads them back. run starts the stub server and points the SDK's Config URLs at
 * it. It then builds ExampleActivity with the sid extra and drives the main looper until the first
 * callback. After that it reports page completion to the banner WebViews, lets time pass for
 * viewability, and prints what the stub received before stopping it.
 */
package com.elmefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.elmefen.Config;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import adserver.AdServerStub;

/**
 * Runs ExampleActivity under Robolectric against the ad-server stand-in and prints the callbacks
 * and the requests the stand-in got. Arguments: [sid [ad folder]], default 1001 and stubs/ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	public static void main(String[] args) {
		System.setProperty("example.sid", args.length > 0 ? args[0] : "1001");
		System.setProperty("example.ads", args.length > 1 ? args[1] : AdServerStub.DEFAULT_AD_FOLDER.getPath());
		// Request.method runs only run; each failure's trace is printed, and the exit code is 0
		// when the test passed and 1 otherwise.
		Result result = new JUnitCore().run(Request.method(ExampleLauncher.class, "run"));
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AdServerStub server = new AdServerStub(new File(System.getProperty("example.ads")));
		String base = server.start();
		// These Config fields are static, so every later SDK request in this JVM goes to the stub.
		Config.URL_ADJXML = base + "/adjxml.php";
		Config.URL_PRECACHE = base + "/precache.php";
		Config.snap_selfie_url = base + "/api/snap/1/";
		Config.snap_fb_selfie_url = base + "/api/fb/1/";
		try {
			Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_SID, System.getProperty("example.sid"));
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

			// Waits at most 20 seconds for any callback, running queued main-looper tasks every 50
			// ms; a silent SDK still ends the loop and reaches the printing below.
			long end = System.currentTimeMillis() + 20000;
			while (activity.callbacks.isEmpty() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// Robolectric renders no page: tell the banner's WebView client that its page finished,
			// as a device's WebView would.
			for (int i = 0; i < activity.adControl.getChildCount(); i++) {
				View child = activity.adControl.getChildAt(i);
				if (child instanceof WebView) {
					shadowOf((WebView) child).getWebViewClient().onPageFinished((WebView) child, "about:blank");
				}
			}
			// let the viewability timers see 1 second of the ad on screen
			for (int i = 0; i < 6; i++) {
				// Six rounds move the looper clock 6 × 250 = 1500 ms and the wall clock about 6 ×
				// 300 = 1800 ms, so both clocks pass the one second.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Thread.sleep(300);
			}
			System.out.println("requests the ad server got:");
			server.printRequests(System.out);
		} finally {
			// Runs even when a wait or step above throws, so the stub is always stopped.
			server.stop();
		}
	}
}
