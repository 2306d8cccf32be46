/*
 * Checks what tapping a banner does for each expanded content type. Each case rewrites the shipped
 * feed as sid 4000 with another type and url, loads it, and clicks the banner's FrameLayout. It
 * covers the single full-screen browser and its one click track, and the browser class or intent
 * each type name leads to. It also covers the media player, the confirmation before a call and how
 * it depends on Commons.foundCallPhone, and the wording of the weblink dialog.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class ClickActionsTest extends AdTestBase {

	/** Loads a standard banner whose expanded content is type/url and taps it. */
	private void tapBannerWith(String type, String url) throws Exception {
		// Replaces the type value external and every url; the shipped feed must contain both, or
		// feed fails the test.
		feed("4000", "<expended_content_type>external", "<expended_content_type>" + type,
				"<expended_content_url>[^<]*", "<expended_content_url>" + url);
		load("4000");
		// child returns the last FrameLayout among AdControl's children, which is the banner.
		child(FrameLayout.class).performClick();
		idle();
	}

	@Test
	public void internalContentOpensOnceInAFullScreenBrowser() throws Exception {
		tapBannerWith("internal", "https://www.example.com/offer");
		child(FrameLayout.class).performClick(); // a second tap while the browser is up
		idle();

		int browsers = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof FullScreenBrowser) browsers++;
		}
		// The second tap must not open another browser, so exactly one shown dialog is a
		// FullScreenBrowser.
		assertEquals(1, browsers);
		FullScreenBrowser browser = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		assertEquals("https://www.example.com/offer", browser.pendingURL);
		finishPage(browser.webview); // the loading page; the landing page follows
		// The first finished page uses up pendingURL.
		assertNull(browser.pendingURL);
		awaitRequest("/track/click");
		// The short wait gives a duplicate click track time to arrive; two taps must still give
		// one.
		Thread.sleep(300);
		assertEquals(1, count("/track/click"));

		browser.dismiss();
		idle();
		// After dismissal, the static flag must be false again and the host must have heard
		// onBrowserClosed.
		assertFalse(FullScreenBrowser.isShown.get());
		assertTrue(callbacks.contains("onBrowserClosed"));
	}

	@Test
	public void eachContentTypeAndItsLegacyNameGetsItsAction() throws Exception {
		// internal_splash must give exactly ClassicBrowser, not its full-screen subclass.
		tapBannerWith("internal_splash", "https://www.example.com/splash");
		ClassicBrowser splash = (ClassicBrowser) ShadowDialog.getLatestDialog();
		assertEquals(ClassicBrowser.class, splash.getClass());
		assertEquals("https://www.example.com/splash", splash.pendingURL);
		splash.dismiss();

		tapBannerWith("internal_crazy", "https://www.example.com/crazy");
		FullScreenBrowser crazy = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		crazy.dismiss();

		tapBannerWith("weblink", "https://www.example.com/web");
		// For weblink, the tap itself starts an activity viewing the url.
		assertEquals("https://www.example.com/web", nextStartedActivity().getDataString());

		// media, audio and video all open a MediaPlayerDialog whose VideoView gets the url.
		for (String media : new String[] {"media", "audio", "video"}) {
			tapBannerWith(media, "https://www.example.com/" + media + ".mp3");
			MediaPlayerDialog player = (MediaPlayerDialog) ShadowDialog.getLatestDialog();
			assertEquals("https://www.example.com/" + media + ".mp3",
					shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getVideoPath());
			SeekBar bar = find(player.getWindow().getDecorView(), SeekBar.class);
			player.dismiss();
			idle();
			// Set by hand after dismissal; if the bar still reads 50 after one second of looper
			// time, the dialog's position updates ended with it.
			bar.setMax(100);
			bar.setProgress(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(50, bar.getProgress()); // the dialog's position updates have ended
		}
	}

	@Test
	public void phoneLinksAskBeforeCallingAndNeedCallPhoneDeclared() throws Exception {
		// The first half grants CALL_PHONE; the second half sets Commons.foundCallPhone to false,
		// after which a tap shows no dialog and sends no click track.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		tapBannerWith("phonelink", "tel:5551234");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt and the number are joined without a space: "tel:5551234" gives "Call to the
		// number:5551234?".
		assertEquals("Call to the number:5551234?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = nextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
		awaitRequest("/track/click");

		// Clears the recorded dialogs, so getLatestAlertDialog stays null unless this tap opens
		// one.
		ShadowAlertDialog.reset();
		Commons.foundCallPhone = false;
		try {
			tapBannerWith("phonelink", "tel:5551234");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			Thread.sleep(300);
			// Still 1, the track from the first tap; the second adds none.
			assertEquals(1, count("/track/click"));
		} finally {
			// Set back to true in finally, even when an assertion failed.
			Commons.foundCallPhone = true;
		}
	}

	@Test
	public void weblinkDialogNamesTheUrlOrTheMarketAndOpensIt() {
		// Called directly, without a feed, to check only the dialog text.
		Commons.Language english = new Commons.Language(Config.Language.ENGLISH);
		AdControl.OnDialogCreateListener none = new AdControl.OnDialogCreateListener() {
			public void onDialogCreate(Dialog dialog) {
			}
		};
		new CustomBuilder(activity).initWeblink("market://details?id=demo", english, none);
		// A market: url gets the fixed English market message instead of the url.
		assertEquals(Commons.MESSAGE_MARKET_ENG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		new CustomBuilder(activity).initWeblink("https://www.example.com/a", english, none);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Any other url follows "Process to the URL:", and the positive button starts an activity
		// viewing it.
		assertEquals("Process to the URL:https://www.example.com/a", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://www.example.com/a", nextStartedActivity().getDataString());
	}
}
