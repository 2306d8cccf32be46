/*
 * Loads the creative with placement "inline" and reports to a CustomEventBannerListener. Once
 * loaded, the WebView goes to the listener and is marked viewable. expand moves the WebView from
 * its parent into a full-screen dialog. Dismissing that dialog puts it back at the same child
 * index and returns the mraid state to default. close only dismisses that dialog.
 */
package com.elmefen.mraid;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.elmefen.AdControl;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.CustomDialog;

/**
 * MRAID banner, placement "inline": the creative's WebView goes to the listener once loaded;
 * expand shows it full screen in a dialog, if AdControl allows it, until close.
 */
public class MRAIDBanner extends MRAIDCreative {

	private MRAIDBannerListener.CustomEventBannerListener listener;
	private CustomDialog expandedDialog;

	public void loadBanner(Context context, MRAIDBannerListener.CustomEventBannerListener listener, AdRoot adItem,
			String uniqueID) {
		// Stored before loadCreative, because the page callbacks wired there report to this
		// listener.
		this.listener = listener;
		loadCreative(context, adItem, uniqueID, "inline");
	}

	@Override
	protected void onLoaded() {
		listener.onBannerLoaded(webView);
		setViewable(true);
	}

	@Override
	protected void onFailed(String error) {
		listener.onBannerFailed(error);
	}

	@Override
	protected void onOpen(String url) {
		listener.onBannerClicked();
		listener.onLeaveApplication();
		openExternal(url);
	}

	@Override
	protected void onExpand() {
		// Ignored when AdControl forbids expanding or a dialog is already up, so repeated expand
		// calls never stack dialogs.
		if (!AdControl.getMraidExpandSetting() || expandedDialog != null) return;
		final ViewGroup banner = (ViewGroup) webView.getParent();
		// The index is kept so collapse restores the order; for example, a WebView at index 2 of
		// its parent goes back to index 2.
		final int index = banner == null ? 0 : banner.indexOfChild(webView);
		if (banner != null) banner.removeView(webView);
		expandedDialog = fullScreenDialog();
		expandedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((ViewGroup) webView.getParent()).removeView(webView);
				// With no earlier parent the WebView stays detached; clearing expandedDialog lets
				// a later expand open a new dialog.
				if (banner != null) banner.addView(webView, index);
				expandedDialog = null;
				// The creative sees state 'default' before the listener hears onBannerCollapsed.
				js("mraid._setState('default')");
				listener.onBannerCollapsed();
			}
		});
		expandedDialog.show();
		js("mraid._setState('expanded')");
		listener.onBannerExpanded();
	}

	@Override
	protected void onClose() {
		// A close while not expanded does nothing; dismissing runs the restore in the dismiss
		// listener.
		if (expandedDialog != null) expandedDialog.dismiss();
	}
}
