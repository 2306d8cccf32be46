/*
 * Loads banners from the ad server's feeds into adControl and checks what they show, which tracker
 * requests reach the server, the KruxEventAggregator page view they record, the click-through, and
 * the sizes they measure to. Before load(sid) asks for ad file sid, feed(sid, ...) edits it with
 * pairs of a pattern and its replacement, so one file yields image, HTML, link and MRAID variants.
 * Tracker requests arrive over time, so the tests wait for each one with awaitRequest.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.krux.androidsdk.aggregator.KruxEventAggregator;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class StandardBannerTest extends AdTestBase {

	@Test
	public void imageBannerShowsFiresItsTrackersAndClicksThrough() throws Exception {
		feed("1001");
		// The "user_id" attribute set here comes back in the page view as "user_id_demoapp".
		Bundle user = new Bundle();
		user.putString("user_id", "u1");
		adControl.setUserAttributes(user);
		load("1001");

		WebView webView = child(WebView.class);
		// The creative's URL points at the test server because the server writes its own base URL
		// into the ad file.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
				.contains("src=\"" + server.baseUrl() + "/creative/banner.png\""));
		// Load completes, and the banner becomes visible, only once the page finishes loading.
		finishPage(webView);
		assertTrue(callbacks.contains("onAdLoadCompleted"));
		assertEquals(View.VISIBLE, adControl.getVisibility());

		// After 1.5 seconds have passed, the impression, a first viewability report with zeros, a
		// later one with full visibility and the remaining trackers all reach the server.
		pass(Duration.ofMillis(1500));
		awaitRequest("/track/impression");
		awaitRequest("/track/viewability?va=0&vat=0&vap=0&vatt=0.0");
		awaitRequest("/track/viewability?va=1&vat=1&vap=100");
		awaitRequest("/track/comscore");
		awaitRequest("/track/thirdparty/1");
		awaitRequest("/track/thirdparty/2");

		KruxEventAggregator.PageView pageView = KruxEventAggregator.pageViews.get(0);
		assertEquals("DemoApp", pageView.page);
		assertEquals("news", pageView.pageAttributes.getString("channel"));
		assertEquals("bannerad", pageView.pageAttributes.getString("adtype"));
		assertEquals("50x320", pageView.pageAttributes.getString("adsize"));
		assertFalse(pageView.pageAttributes.containsKey("order_subcategory")); // "Undefined"
		assertEquals("u1", pageView.userAttributes.getString("user_id_demoapp"));

		// A click fires this listener exactly once, in addition to the click tracker and a VIEW
		// intent for the landing page.
		final AtomicInteger adMobClicks = new AtomicInteger();
		adControl.setAdMobDFPClickListener(new AdControl.AdMobDFPClickListener() {
			public void onClick() {
				adMobClicks.incrementAndGet();
			}
		});
		child(FrameLayout.class).performClick();
		awaitRequest("/track/click");
		Intent opened = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/landing", opened.getDataString());
		assertEquals(1, adMobClicks.get());
	}

	@Test
	public void aNewBannerStopsTheViewabilityTimerOfTheOldOne() throws Exception {
		feed("1001");
		load("1001");
		// Counts the timer threads while one banner is loaded; the second load must bring the
		// count back down to this within two seconds.
		int timers = timerThreads();
		load("1001");
		for (long end = System.currentTimeMillis() + 2000; timerThreads() > timers; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("the old banner's viewability timer still runs");
		}
	}

	@Test
	public void htmlAndLinkContentLoadIntoTheBanner() throws Exception {
		// The feed's escaped text "&lt;b&gt;Sale&lt;/b&gt;" is unescaped once when the XML is
		// read, so the WebView's data holds "<b>Sale</b>".
		feed("1002", "<banner_content_type>image", "<banner_content_type>html",
				"<banner_content_url>[^<]*", "<banner_content_url>&lt;b&gt;Sale&lt;/b&gt;");
		load("1002");
		assertTrue(shadowOf(child(WebView.class)).getLastLoadDataWithBaseURL().data.contains("<b>Sale</b>"));

		// With link content, the WebView loads the creative's URL itself rather than HTML built
		// around it.
		feed("1003", "<banner_content_type>image", "<banner_content_type>link");
		load("1003");
		assertEquals(server.baseUrl() + "/creative/banner.png", shadowOf(child(WebView.class)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "w600dp-h800dp")
	public void bannerFitsTheWidthUnlessFitToWidthIsDisabled() throws Exception {
		feed("1001");
		load("1001");

		// At a width of 600 px the 320x50 banner is scaled to fill it: 50 × 600 / 320 = 93.75,
		// which is measured as 93.
		adControl.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(600, adControl.getMeasuredWidth());
		assertEquals(93, adControl.getMeasuredHeight());

		// With fitting turned off, the banner keeps its own 320x50 size.
		adControl.disableFitToWidth();
		adControl.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(320, adControl.getMeasuredWidth());
		assertEquals(50, adControl.getMeasuredHeight());
	}

	@Test
	public void aMediatedSmartMraidBannerFillsTheWidthAtTheFeedsHeight() throws Exception {
		feed("1004", "<mraid>0", "<mraid>1");
		load("1004");
		adControl.setAdMobDFPClickListener(new AdControl.AdMobDFPClickListener() {
			public void onClick() {
			}
		});
		// The static flag is cleared in finally, so it cannot leak into other tests even when
		// measure throws.
		AdControl.MEDIATED_SMART_BANNER = true;
		try {
			adControl.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		} finally {
			AdControl.MEDIATED_SMART_BANNER = false;
		}
		// The mediated smart banner takes the whole parent width, while its height stays at the
		// feed's 50.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adControl.getLayoutParams().width);
		assertEquals(50, adControl.getLayoutParams().height);
	}
}
