/*
 * Checks the feed request and how it fails. setSID sends sid, SDK version, gps, frequency cap and
 * tracking fields to /adjxml.php and parses the answer into banner type, width and MRAID flag. A
 * shown banner is counted in the next request's fc. Bad sids, feeds and banners all reach
 * onFailedToLoad, and a recent media login holds a load back until clearTimeStamp.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

public class FeedTest extends AdTestBase {

	@Test
	public void setSIDWithGpsRequestsTheFeedAndParsesIt() throws Exception {
		feed("1001");
		adControl.setSID("1001", 22.3, 114.2);
		awaitCallback("onFeedCompleted");

		Uri request = Uri.parse(awaitRequest("/adjxml.php"));
		assertEquals("1001", request.getQueryParameter("sid"));
		assertEquals(Config.VERSION(), request.getQueryParameter("banner_sdk"));
		assertEquals("22.3,114.2", request.getQueryParameter("gps"));
		// Nothing has been shown yet, so the frequency cap is empty.
		assertEquals("", request.getQueryParameter("fc"));
		// no Play services app here: the advertising id is the all-zero one
		assertEquals("00000000000000000000000000000000", request.getQueryParameter("uuid"));
		assertEquals("1", request.getQueryParameter("limit_ad_tracking"));
		assertEquals(AdControl.BannerType.BannerAd, adControl.getBannerType());
		assertEquals(320, adControl.getAdWidth());
		assertEquals(Boolean.FALSE, adControl.isMRAID());
	}

	@Test
	public void aShownBannerIsCountedInTheNextRequestsFrequencyCap() throws Exception {
		feed("1001");
		load("1001");
		load("1001");

		String last = null;
		for (String request : server.requests()) {
			if (request.startsWith("/adjxml.php")) last = request;
		}
		// The last feed request, made after banner 501 was shown once, must carry 501,1| as its
		// frequency cap.
		assertEquals("501,1|", Uri.parse(last).getQueryParameter("fc"));
	}

	@Test
	public void badSidsFeedsAndBannersReachOnFailedToLoad() throws Exception {
		// A malformed sid such as 12ab fails synchronously: the very first callback is already
		// onFailedToLoad with a null error.
		adControl.setSID("12ab");
		assertEquals("onFailedToLoad: null", callbacks.get(0));

		// Each case is a sid plus an optional pattern and replacement: a missing file, a feed with
		// its banner removed, a banner id of 0 and a broken tracker tag. All must end in
		// ERROR_RETURN_ITEM_EMPTY without onFeedCompleted.
		String[][] cases = {
				{"2001"}, // no ad file: 404
				{"2002", "<banner>.*</banner>", ""},
				{"2003", "<bannerid>501", "<bannerid>0"},
				{"2004", "<tracker>", "<tracker"},
		};
		for (String[] feed : cases) {
			callbacks.clear();
			if (feed.length > 1) feed(feed[0], feed[1], feed[2]);
			adControl.setSID(feed[0]);
			awaitCallback("onFailedToLoad: " + Commons.ERROR_RETURN_ITEM_EMPTY);
			assertFalse(feed[0], callbacks.contains("onFeedCompleted"));
		}

		callbacks.clear();
		// An unknown banner type fails differently: the feed itself completes, and only then does
		// the load fail with ERROR_UNKNOWN_BANNER_TYPE.
		feed("2005", "<banner_type>bannerad", "<banner_type>popupad");
		adControl.setSID("2005");
		awaitCallback("onFailedToLoad: " + Commons.ERROR_UNKNOWN_BANNER_TYPE);
		assertTrue(callbacks.contains("onFeedCompleted"));
	}

	@Test
	public void aRecentMediaLoginBlocksTheLoadUntilClearTimeStamp() throws Exception {
		feed("1001");
		// A login stamp of the current time in seconds blocks the load, so no request reaches the
		// server within half a second; clearTimeStamp lifts the block.
		Config.MediaLoginTimeStamp = (int) (System.currentTimeMillis() / 1000);
		adControl.setSID("1001");
		Thread.sleep(500);
		idle();
		assertTrue(server.requests().isEmpty());

		adControl.clearTimeStamp();
		load("1001");
	}
}
