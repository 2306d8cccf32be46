/*
 * A holder that cannot be instantiated, for the callback interface MRAIDBanner reports to: the
 * load result, expand and collapse, clicks, and leaving the app for an opened link.
 */
package com.elmefen.mraid;

import android.view.View;

/**
 * Callbacks of an MRAID banner.
 */
public final class MRAIDBannerListener {

	private MRAIDBannerListener() {
	}

	public interface CustomEventBannerListener {
		void onBannerLoaded(View bannerView);

		void onBannerFailed(String errorCode);

		void onBannerExpanded();

		void onBannerCollapsed();

		void onBannerClicked();

		void onLeaveApplication();
	}
}
