/*
 * Common setup for the SDK's Robolectric tests. Before each test it serves feeds from a fresh
 * temporary folder through AdServerStub, points Config at it, and resets static flags that earlier
 * tests may have left set. It then puts a new AdControl into an activity, with a listener that
 * records callback names. The helpers write feeds, load a sid and wait, advance both clocks, wait
 * for or count stub requests, and find views. The waits keep idling the main looper, because
 * Robolectric runs posted main-thread tasks only when the test idles it.
 */
package com.elmefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.krux.androidsdk.aggregator.KruxEventAggregator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adserver.AdServerStub;

/**
 * An activity with an AdControl, as an app has it, and the ad-server stand-in on 127.0.0.1 with
 * the SDK's Config pointed at it. Feeds are the shipped stubs/ads/1001.xml with replacements.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

	/**
	 * A new empty folder for each test, so a feed written by one test never serves another.
	 */
	protected File ads;
	protected AdServerStub server;
	protected Activity activity;
	protected AdControl adControl;
	/**
	 * A synchronized list, since the wait loops read it while callbacks add to it.
	 */
	protected final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServerAndActivity() throws Exception {
		ads = Files.createTempDirectory("ads").toFile();
		server = new AdServerStub(ads);
		String base = server.start();
		Config.URL_ADJXML = base + "/adjxml.php";
		Config.URL_PRECACHE = base + "/precache.php";
		Config.snap_selfie_url = base + "/api/snap/1/";
		Config.snap_fb_selfie_url = base + "/api/fb/1/";
		// Static state outlives a test within the JVM, so every such flag is set back here before
		// the activity exists.
		Config.MediaLoginTimeStamp = 0;
		KruxEventAggregator.pageViews.clear();
		ClassicBrowser.isShown.set(false);
		FullScreenBrowser.isShown.set(false);
		MediaPlayerDialog.isShown.set(false);
		CustomBuilder.isShown.set(false);
		Commons.justPlayVideoBanner = false;

		// A plain Activity, so the only views on screen are the SDK's own.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adControl = new AdControl(activity);
		activity.setContentView(adControl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Records names in the same form as ExampleActivity; a failure with a null exception
		// appears as "onFailedToLoad: null".
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() {
				callbacks.add("onFeedCompleted");
			}

			public void onAdLoadCompleted() {
				callbacks.add("onAdLoadCompleted");
			}

			public void onBrowserClosed() {
				callbacks.add("onBrowserClosed");
			}

			public void onFailedToLoad(Exception ex) {
				callbacks.add("onFailedToLoad: " + (ex == null ? null : ex.getMessage()));
			}
		});
	}

	@After
	public void stopServer() {
		// Runs after every test, failed ones too; the temporary folder is left in place.
		server.stop();
	}

	/** Writes sid.xml: the shipped feed with each (regex, replacement) pair replaced. */
	protected void feed(String sid, String... replacements) throws Exception {
		// Always starts from the shipped 1001.xml, so replacements never pile up across calls.
		String xml = new String(Files.readAllBytes(new File(AdServerStub.DEFAULT_AD_FOLDER, "1001.xml").toPath()),
				StandardCharsets.UTF_8);
		// Arguments come in pairs, a regex followed by its replacement; for example,
		// ("<expended_content_type>external", "<expended_content_type>internal") changes the
		// content type.
		for (int i = 0; i < replacements.length; i += 2) {
			// DOTALL lets . match line breaks, so a pattern can span elements; a pattern with no
			// match fails the test instead of writing an unchanged feed.
			Matcher matcher = Pattern.compile(replacements[i], Pattern.DOTALL).matcher(xml);
			if (!matcher.find()) fail("feed has no " + replacements[i]);
			// quoteReplacement makes $ and \ literal, and replaceAll changes every match, not only
			// the first.
			xml = matcher.replaceAll(Matcher.quoteReplacement(replacements[i + 1]));
		}
		Files.write(new File(ads, sid + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** setSID(sid) as an app calls it, then waits until the feed is handled. */
	protected void load(String sid) throws InterruptedException {
		// Cleared first so the wait cannot be satisfied by an onFeedCompleted from an earlier
		// load.
		callbacks.clear();
		adControl.setSID(sid);
		awaitCallback("onFeedCompleted");
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the SDK's clock and on the wall clock that its timer threads use. */
	protected void pass(Duration duration) throws InterruptedException {
		// Works in 250 ms steps: one second gives four steps, about 1040 ms of sleep; 300 ms
		// rounds up to two steps, since the loop runs for ms 0 and 250.
		for (long ms = 0; ms < duration.toMillis(); ms += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(260);
		}
	}

	protected void awaitCallback(String callback) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 seconds; the failure message lists the callbacks seen so
		// far.
		while (!callbacks.contains(callback)) {
			if (System.currentTimeMillis() > end) fail("no " + callback + ", got " + callbacks);
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits for a request to the stand-in whose path and query start with prefix. */
	protected String awaitRequest(String prefix) throws InterruptedException {
		// Limited to 10 seconds; returns the first matching request in the order the stub lists
		// them.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (String request : server.requests()) {
				if (request.startsWith(prefix)) return request;
			}
			if (System.currentTimeMillis() > end) fail("no request " + prefix + ", got " + server.requests());
			idle();
			Thread.sleep(20);
		}
	}

	/** How many requests to the stand-in start with prefix. */
	protected int count(String prefix) {
		int count = 0;
		for (String request : server.requests()) {
			if (request.startsWith(prefix)) count++;
		}
		return count;
	}

	/** How many java.util.Timer threads run, as the SDK's trackers and viewability checks use them. */
	protected static int timerThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) count++;
		}
		return count;
	}

	protected <T extends View> T child(Class<T> type) {
		// Searches from the last child, so the newest direct child of that type wins; nested views
		// are not searched.
		for (int i = adControl.getChildCount() - 1; i >= 0; i--) {
			if (type.isInstance(adControl.getChildAt(i))) return type.cast(adControl.getChildAt(i));
		}
		throw new AssertionError("AdControl holds no " + type.getSimpleName());
	}

	/** The first view of that type in the tree under root, depth first; null when there is none. */
	protected static <T extends View> T find(View root, Class<T> type) {
		// The root itself counts, so a root of the requested type is returned at once.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected static Intent nextStartedActivity() {
		// Takes the next intent the application started, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Robolectric renders no page: tells the WebView's client that its page finished. */
	protected static void finishPage(WebView webView) {
		// Calls the WebView's own client directly, so whatever its onPageFinished does runs now,
		// on the test thread.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
	}
}
