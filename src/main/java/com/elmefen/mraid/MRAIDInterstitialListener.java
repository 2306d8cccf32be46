/*
 * A holder that cannot be instantiated, for the callback interface MRAIDInterstitial reports to:
 * the load result, showing, dismissal, clicks, and leaving the app.
 */
package com.elmefen.mraid;

/**
 * Callbacks of an MRAID interstitial.
 */
public final class MRAIDInterstitialListener {

	private MRAIDInterstitialListener() {
	}

	public interface InterstitialListener {
		void onInterstitialLoaded();

		void onInterstitialFailed(String errorCode);

		void onInterstitialShown();

		void onInterstitialDismissed();

		void onInterstitialClicked();

		void onLeaveApplication();
	}
}
