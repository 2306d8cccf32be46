/*
 * Stand-in for the Krux ad-data SDK, which no registry serves: see README, "Stand-ins".
 * It sends nothing; it keeps the page views it is given so that a run or a test can read them.
 */
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class KruxEventAggregator {

	/** One trackPageView call. */
	public static final class PageView {
		public final String page;
		public final Bundle pageAttributes;
		public final Bundle userAttributes;

		PageView(String page, Bundle pageAttributes, Bundle userAttributes) {
			this.page = page;
			this.pageAttributes = pageAttributes;
			this.userAttributes = userAttributes;
		}
	}

	public static final List<PageView> pageViews = new ArrayList<PageView>();
	private static String configId;

	/** The stand-in knows no segments, so the callback gets an empty list. */
	public static void initialize(Context context, String configId, KruxSegments segments, boolean debug) {
		KruxEventAggregator.configId = configId;
		if (segments != null) {
			segments.getSegments("");
		}
	}

	public static void trackPageView(String page, Bundle pageAttributes, Bundle userAttributes) {
		if (configId == null) {
			throw new IllegalStateException("KruxEventAggregator.initialize was not called");
		}
		synchronized (pageViews) {
			pageViews.add(new PageView(page, new Bundle(pageAttributes), userAttributes == null ? null : new Bundle(userAttributes)));
		}
	}
}
