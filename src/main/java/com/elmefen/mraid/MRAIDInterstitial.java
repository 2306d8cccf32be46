/*
 * Loads the creative with placement "interstitial" and at once wraps its WebView in a full-screen
 * dialog, which waits for showInterstitial. Showing marks the ad viewable and tells the listener.
 * A close from the creative dismisses the dialog, and every dismissal sets the mraid state to
 * hidden and reports onInterstitialDismissed.
 */
package com.elmefen.mraid;

import android.content.Context;
import android.content.DialogInterface;

import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.CustomDialog;

/**
 * MRAID interstitial, placement "interstitial": the creative loads in a full-screen dialog that
 * showInterstitial shows; close or dismissing the dialog ends it.
 */
public class MRAIDInterstitial extends MRAIDCreative {

	private MRAIDInterstitialListener.InterstitialListener listener;
	private CustomDialog dialog;

	public void loadInterstitial(Context context, final MRAIDInterstitialListener.InterstitialListener listener,
			AdRoot adItem, String uniqueID) {
		this.listener = listener;
		loadCreative(context, adItem, uniqueID, "interstitial");
		// Created right after loadCreative, while the new WebView still has no parent, as
		// fullScreenDialog needs.
		dialog = fullScreenDialog();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				js("mraid._setState('hidden')");
				listener.onInterstitialDismissed();
			}
		});
	}

	public void showInterstitial() {
		// Works only after loadInterstitial has created the dialog; nothing here waits for
		// onInterstitialLoaded.
		dialog.show();
		setViewable(true);
		listener.onInterstitialShown();
	}

	@Override
	protected void onLoaded() {
		listener.onInterstitialLoaded();
	}

	@Override
	protected void onFailed(String error) {
		listener.onInterstitialFailed(error);
	}

	@Override
	protected void onOpen(String url) {
		listener.onInterstitialClicked();
		listener.onLeaveApplication();
		openExternal(url);
	}

	/** An interstitial is full screen already. */
	@Override
	protected void onExpand() {
	}

	@Override
	protected void onClose() {
		// Runs the dismiss listener set in loadInterstitial, so the hidden state and
		// onInterstitialDismissed follow.
		dialog.dismiss();
	}
}
