package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@Config(shadows = WebViewRecorder.class)
public class MraidTest extends AdTestBase {

	private WebView creative;

	/** Loads an MRAID ad of that type; its creative is the WebView made last. */
	private void loadMraid(String sid, String type) throws Exception {
		// The feed turns banner 501 into an MRAID HTML ad whose content is an escaped div, which
		// the page must then contain unescaped.
		feed(sid, "<banner_type>bannerad", "<banner_type>" + type, "<mraid>0", "<mraid>1",
				"<banner_content_type>image", "<banner_content_type>html",
				"<banner_content_url>[^<]*", "<banner_content_url>&lt;div&gt;MRAID ad&lt;/div&gt;");
		load(sid);
		creative = WebViewRecorder.last();
	}

	private void command(String url) {
		shadowOf(creative).getWebViewClient().shouldOverrideUrlLoading(creative, url);
		idle();
	}

	private boolean viewFlag() {
		// The preference file is named by banner id 501 followed by the request's nano time, so
		// each load has its own file.
		return activity.getSharedPreferences("501" + adControl.adRequestNanoTime, Context.MODE_PRIVATE)
				.getBoolean("view", false);
	}

	@Test
	public void mraidBannerLoadsIntoTheAdControlAndIsCountedOnceOnScreen() throws Exception {
		loadMraid("5001", "bannerad");
		String page = shadowOf(creative).getLastLoadDataWithBaseURL().data;
		// The banner page injects the MRAID object with placement inline.
		assertTrue(page.contains("window.mraid=") && page.contains("p='inline'") && page.contains("<div>MRAID ad</div>"));

		pass(Duration.ofMillis(1500)); // not on screen yet: nothing is counted
		assertFalse(server.requests().contains("/track/impression"));

		// Finishing the page puts the creative in the AdControl, sets the view flag and tells the
		// script it is viewable.
		finishPage(creative);
		assertSame(adControl, creative.getParent());
		assertTrue(callbacks.contains("onAdLoadCompleted"));
		assertTrue(viewFlag());
		assertEquals("javascript:mraid._setViewable(true)", shadowOf(creative).getLastLoadedUrl());

		pass(Duration.ofMillis(1500));
		awaitRequest("/track/impression");
		awaitRequest("/track/viewability?va=1&vat=1");
	}

	@Test
	public void mraidInterstitialIsShownCountedAndClosed() throws Exception {
		loadMraid("5002", "crazyad");
		// The crazy ad type gets placement interstitial, and once its page finishes the same
		// WebView sits in a showing dialog.
		assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("p='interstitial'"));
		finishPage(creative);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(creative, find(dialog.getWindow().getDecorView(), WebView.class));
		assertTrue(callbacks.contains("onAdLoadCompleted"));
		assertTrue(viewFlag());

		pass(Duration.ofMillis(1500));
		awaitRequest("/track/impression");
		awaitRequest("/track/viewability?va=1&vat=1");

		// Close dismisses the dialog, clears the view flag and reports onBrowserClosed.
		command("mraid://close");
		assertFalse(dialog.isShowing());
		assertFalse(viewFlag());
		assertTrue(callbacks.contains("onBrowserClosed"));
	}

	@Test
	public void openLeavesTheAppAndExpandShowsFullScreenUntilCloseUnlessRefused() throws Exception {
		loadMraid("5003", "bannerad");
		finishPage(creative);
		final AtomicInteger adMobClicks = new AtomicInteger();
		adControl.setAdMobDFPClickListener(new AdControl.AdMobDFPClickListener() {
			public void onClick() {
				adMobClicks.incrementAndGet();
			}
		});

		// open starts a view of the decoded URL, fires the click tracker and calls the DFP click
		// listener exactly once.
		command("mraid://open?url=" + Uri.encode("https://www.example.com/m?a=1"));
		assertEquals("https://www.example.com/m?a=1", nextStartedActivity().getDataString());
		awaitRequest("/track/click");
		assertEquals(1, adMobClicks.get());

		// expand moves the creative into a full-screen dialog; close puts it back in the AdControl
		// and sets the script's state to default.
		command("mraid://expand");
		Dialog expanded = ShadowDialog.getLatestDialog();
		assertTrue(expanded.isShowing());
		assertSame(creative, find(expanded.getWindow().getDecorView(), WebView.class));
		assertTrue((expanded.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		command("mraid://close");
		assertFalse(expanded.isShowing());
		assertSame(adControl, creative.getParent());
		assertEquals("javascript:mraid._setState('default')", shadowOf(creative).getLastLoadedUrl());

		// With expand refused, the creative stays in the AdControl and no new dialog shows.
		adControl.allowMraidExpand(false);
		command("mraid://expand");
		assertSame(adControl, creative.getParent());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
