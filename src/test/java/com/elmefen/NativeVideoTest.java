/*
 * Checks the native video ad: muted playback, firing each tracker once, replay, opening full
 * screen and resuming where that left off. It also checks that position and fired trackers survive
 * the surface being destroyed and recreated, until cleanup clears them. The helpers play the clip
 * through Robolectric's ShadowMediaPlayer with StartOnceMediaPlayer as its shadow. Because the
 * ad's once-a-second player check runs on its own thread, they sync with it by counting its log
 * lines. Saved state lives in preferences named after the banner id.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@Config(shadows = StartOnceMediaPlayer.class)
public class NativeVideoTest extends AdTestBase {

	/**
	 * The clip's length in ms, registered with ShadowMediaPlayer.
	 */
	private static final int DURATION = 20000;
	private SurfaceView surface;
	private String bannerid;

	/**
	 * Loads a native video ad of DURATION ms, creates its surface and waits until it plays. Each
	 * test has its own banner id, so the state that a player of an earlier test keeps is not its.
	 */
	private void loadVideo(String bannerid) throws Exception {
		this.bannerid = bannerid;
		feed("6001", "<banner_type>bannerad", "<banner_type>nativevideoad", "<bannerid>501", "<bannerid>" + bannerid,
				"<banner_content_url>[^<]*", "<banner_content_url>{{SERVER}}/media/clip.mp4");
		// Registers the 20-second length for the URL the edited feed now points to.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(server.baseUrl() + "/media/clip.mp4")),
				new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		load("6001");
		// Playback waits for the surface's created event, which is sent by hand here.
		surface = find(adControl, SurfaceView.class);
		surface("created");
		awaitPosition(0);
	}

	/**
	 * Tells the ad what the platform would of its surface. A new one reads the saved state, on
	 * the main thread as on a device, before the new player, prepared there too, starts.
	 */
	private void surface(String event) throws InterruptedException {
		// The number of state reads logged before the event lets the wait below end only once a
		// new read appears.
		int reads = logs("vidstate", "surfaceCreated:" + bannerid + "pixels");
		// Every callback on the fake holder gets the event, as the platform would call them all.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			if (event.equals("created")) callback.surfaceCreated(surface.getHolder());
			else callback.surfaceDestroyed(surface.getHolder());
		}
		if (event.equals("created")) {
			Thread.sleep(100); // so that the state read is queued right behind the new player's prepare
			while (logs("vidstate", "surfaceCreated:" + bannerid + "pixels") == reads) {
				idle();
				Thread.sleep(20);
			}
		}
	}

	/** Waits until the player plays at ms or later; its checks run once a second. */
	private void awaitPosition(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The loop ends only when the player is playing at ms or later, and fails after 10
		// seconds.
		while (!adControl.player.isPlaying() || adControl.player.getCurrentPosition() < ms) {
			if (System.currentTimeMillis() > end) fail("the video does not play at " + ms);
			idle();
			Thread.sleep(20);
		}
	}

	/** Plays on for ms, then lets the player checks, once a second, see where it is. */
	private void play(int ms) throws InterruptedException {
		// Looper time moves the shadow player on by ms; the real 1.2-second sleep gives the
		// once-a-second check on its thread a turn before posted work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(1200);
		idle();
	}

	/**
	 * Waits until the ad's player check, which runs once a second on its own thread and may write
	 * the saved state, has just run.
	 */
	private void afterPlayerCheck() throws InterruptedException {
		// A new periodicPlayerCheck log line for this banner marks a check; the extra 100 ms lets
		// the rest of that check finish.
		int checks = logs("state", "periodicPlayerCheck():" + bannerid + "pixels");
		while (logs("state", "periodicPlayerCheck():" + bannerid + "pixels") == checks) {
			Thread.sleep(5);
		}
		Thread.sleep(100);
	}

	/** How many times the SDK has logged message under tag. */
	private static int logs(String tag, String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// startsWith lets messages that carry more text after the banner id still match.
			if (item.msg.startsWith(message)) count++;
		}
		return count;
	}

	private SharedPreferences videoState() {
		// The ad's saved video state, such as position, resume time and which trackers have fired.
		return activity.getSharedPreferences(bannerid + "pixels.mediaplayer", Context.MODE_PRIVATE);
	}

	@Test
	public void nativeVideoPlaysMutedFiresEachQuartileOnceAndReplays() throws Exception {
		loadVideo("601");
		assertTrue(callbacks.contains("onAdLoadCompleted"));
		// A left volume of 0 means the ad starts muted.
		assertEquals(0f, shadowOf(adControl.player).getLeftVolume(), 0f);

		// After 6 of the 20 seconds, trackers 2 and 4 have fired but 5 has not; 5 comes after 6
		// more seconds, and 9 further seconds pass the end so 6 and 7 fire and the replay overlay
		// shows.
		play(6000);
		assertEquals(View.GONE, adControl.relativeLayoutProgressSpinnerOverlay.getVisibility());
		awaitRequest("/track/activity/2/");
		awaitRequest("/track/activity/4/");
		assertEquals(0, count("/track/activity/5/"));

		play(6000);
		awaitRequest("/track/activity/5/");
		play(9000); // past the end
		awaitRequest("/track/activity/6/");
		awaitRequest("/track/activity/7/");
		assertEquals(View.VISIBLE, adControl.relativeLayoutReplayOverlay.getVisibility());
		// Each tracker is counted once, although the check ran many times.
		for (String tracker : new String[] {"2/", "4/", "5/", "6/", "7/"}) {
			assertEquals(tracker, 1, count("/track/activity/" + tracker));
		}

		// Replay hides the overlay, plays again and fires tracker 1 with a 14-digit timestamp.
		adControl.relativeLayoutReplayOverlay.performClick();
		assertEquals(View.GONE, adControl.relativeLayoutReplayOverlay.getVisibility());
		assertTrue(adControl.player.isPlaying());
		assertTrue(awaitRequest("/track/activity/1/").matches("/track/activity/1/\\d{14}"));
		// Cleanup ends this ad's player checks before the next test.
		adControl.handleVideoCleanup();
	}

	@Test
	public void tappingTheVideoOpensItFullScreenAndItResumesWhereThatLeftOff() throws Exception {
		loadVideo("602");
		play(2000);
		// A tap on the playing video fires tracker 3 and opens a VideoAdBrowser whose page holds
		// the clip's URL.
		adControl.performClick();
		idle();
		awaitRequest("/track/activity/3/");

		VideoAdBrowser browser = (VideoAdBrowser) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		finishPage(browser.webview); // the loading page; the video page follows
		assertTrue(shadowOf(browser.webview).getLastLoadDataWithBaseURL().data.contains(server.baseUrl() + "/media/clip.mp4"));
		CustomWebViewClient client = (CustomWebViewClient) shadowOf(browser.webview).getWebViewClient();
		// The page's resume command saves the time in seconds, 12 here, and exit closes the
		// browser.
		client.shouldOverrideUrlLoading(browser.webview, "pminlinevideo://resume?time=12");
		assertEquals(12, videoState().getInt("resume", 0));
		client.shouldOverrideUrlLoading(browser.webview, "pminlinevideo://exit?");
		idle();
		assertFalse(browser.isShowing());

		awaitPosition(12000); // the banner's player check seeks to the resume time
		// Once the banner has used the resume time, it is reset to 0.
		assertEquals(0, videoState().getInt("resume", -1));
		adControl.handleVideoCleanup();
	}

	@Test
	public void theSurfaceKeepsPositionAndFiredTrackersUntilCleanedUp() throws Exception {
		loadVideo("603");
		play(6000);
		awaitRequest("/track/activity/4/");

		// Waiting for a player check first makes the position and tracker flags saved on destroy
		// current.
		afterPlayerCheck();
		// The count of timer threads must drop within 2 seconds after destroy, as the tracker
		// check ends with the player.
		int timers = timerThreads();
		surface("destroyed");
		assertTrue(videoState().getInt("position", 0) >= 6000);
		assertTrue(videoState().getBoolean("completion25", false) && videoState().getBoolean("threesecs", false));
		for (long end = System.currentTimeMillis() + 2000; timerThreads() >= timers; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("the tracker check outlives the player");
		}

		// A new surface resumes at the saved 6 seconds and, 5 seconds later, fires tracker 5
		// without firing 2 or 4 again.
		surface("created");
		awaitPosition(6000);
		play(5000);
		awaitRequest("/track/activity/5/");
		assertEquals(1, count("/track/activity/4/"));
		assertEquals(1, count("/track/activity/2/"));

		// Cleanup stops the intersect checker and resets position and flags. clearVideoLogs also
		// clears a resume time and completion flag written by hand, and handleVideoResume starts
		// the checker again.
		adControl.handleVideoCleanup();
		assertFalse(AdControl.runIntersectChecker.get());
		assertEquals(0, videoState().getInt("position", -1));
		assertFalse(videoState().getBoolean("completion25", true));
		videoState().edit().putInt("resume", 7).putBoolean("completion50", true).apply();
		adControl.clearVideoLogs();
		assertEquals(0, videoState().getInt("resume", -1));
		assertFalse(videoState().getBoolean("completion50", true));
		adControl.handleVideoResume();
		assertTrue(AdControl.runIntersectChecker.get());
		adControl.handleVideoCleanup();
	}
}
