/*
 * Reads a serialized ad bundle from the launching intent, builds a full screen browser dialog for
 * its banner and loads the banner as an image, inline HTML or a link. onCreate fills the fields
 * first, then crazyBannerBrowser picks the browser constructor and splashBannerInit configures
 * that browser and loads the content. A finished load may start a timed dismiss. Dismissal
 * releases the WebView and finishes this activity, so the activity ends together with the dialog.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Locale;

/**
 * Translucent activity that hosts a splash banner ad. The ad item and its
 * listeners are passed in the launching intent and the banner is shown in a
 * full screen browser dialog.
 * 
 * @see ClassicBrowser
 */
public class AdActivityHolder extends Activity {

	// page template; %f is the scale of the banner, %s its content
	private static final String BASE_HTML_CONTENT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' /><script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script></head><body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>";

	/**
	 * Width in pixels the banner is laid out against; zero or less means the display width is used
	 * instead.
	 */
	private int CustomWidth = 0;
	private AdControl.OnDialogCreateListener onDialogCreateListener;
	/**
	 * Fixed to English here; the browser takes its loading and skip texts from it.
	 */
	private Commons.Language language = new Commons.Language(Config.Language.ENGLISH);
	private View.OnClickListener sharedOnClickListener;
	private CommonXMLHandler.AdRoot adItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The translucent theme must be set before super.onCreate so the window is created with
		// it, leaving the screen underneath visible around the dialog.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setBackgroundResource(android.R.color.transparent);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setContentView(rl, relativeParams);
		Intent i = getIntent();
		// All four values come from the SerializableObj stored under the PMAdObj key, so the
		// launching intent must carry it.
		SerializableObj obj = (SerializableObj) i
				.getSerializableExtra("PMAdObj");
		CustomWidth = obj.getCustomWidth();
		adItem = obj.getAdItem();
		onDialogCreateListener = obj.getOnDialogCreateListener();
		sharedOnClickListener = obj.getSharedOnClickListener();

		// The browser is built before splashBannerInit runs, so the dialog already exists when its
		// close button, logo and listeners are set.
		splashBannerInit(adItem,
				crazyBannerBrowser(adItem, sharedOnClickListener), CustomWidth);
	}

	/**
	 * Creates the browser for the banner. When the banner allows user
	 * interaction the page receives the touches itself, otherwise the shared
	 * click listener handles them.
	 * 
	 * @param adItem
	 *            advertisement data of XML output parsed from server
	 * @param sharedOnClickListener
	 *            listener for clicks on the banner
	 * @return ElmeFen default browser class
	 */
	private ClassicBrowser crazyBannerBrowser(CommonXMLHandler.AdRoot adItem,
			View.OnClickListener sharedOnClickListener) {
		// Exact, case-sensitive match: any other value, including a lowercase yes, gets the
		// click-catching layer.
		if (adItem.banner.user_interaction.equals("YES")) {
			return new FullScreenBrowser(this, language, adItem,
					onDialogCreateListener);
		} else {
			return new FullScreenBrowser(this, language, adItem,
					sharedOnClickListener, onDialogCreateListener);

		}
	}

	/**
	 * Sets up the browser and loads the banner content described by the ad
	 * root parsed from the ElmeFen server XML
	 * 
	 * @param adItem
	 *            advertisement data of XML output parsed from server
	 * @param adBroswer
	 *            default ElmeFen Browser
	 * @param CustomWidth
	 *            Setting a user defined width of views
	 * @see CommonXMLHandler
	 * @see ClassicBrowser
	 */
	private void splashBannerInit(final CommonXMLHandler.AdRoot adItem,
			final ClassicBrowser adBroswer, int CustomWidth) {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		try {
			// Only the exact value NO hides the close button; anything else leaves it visible.
			if (adItem.banner.close_button.equals("NO")) {
				adBroswer.setCloseButtonVisibility(View.GONE);
			}

			adBroswer.setImageLogoVisibility(View.GONE);

			adBroswer
					.setOnPMAdListener(new AdControl.OnPMAdListener() {

						@Override
						public void onAdLoadCompleted() {
							// autodismiss is in seconds: a value of 5 sleeps 5000 ms on a separate
							// thread and then dismisses; zero or less leaves the banner open until
							// it is closed.
							if (adItem.banner.autodismiss > 0) {
								final Thread vfThread = new Thread(
										new Runnable() {
											@Override
											public void run() {
												try {
													Thread.sleep(adItem.banner.autodismiss * 1000);
													adBroswer.dismiss();
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										});
								vfThread.start();
							}
							Config.LogDebug("AdControl", "OnAdCompleted");
						}

						// The remaining callbacks take no action for this banner.
						@Override
						public void onFailedToLoad(Exception exception) {
						}

						@Override
						public void onBrowserClosed() {
						}

						@Override
						public void onFeedCompleted() {
						}

					});

			// determining the width of banner
			int winWidth = CustomWidth > 0 ? CustomWidth : display.getWidth();
			// The float cast keeps the fraction that int division would drop. Example: custom
			// width 0 on a 1080 px display with banner_width 320 gives 3.375; the page script
			// divides by a devicePixelRatio of 3 to get 1.125, then rounds up to hundredths,
			// giving 1.13.
			float screenRatio = (float) winWidth / adItem.banner.banner_width;

			// if image to be displayed
			if (adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Banner Resource is Image");

				String _html = "";
				// The URL is HTML-encoded so quotes or angle brackets in it cannot end the src
				// attribute early.
				_html = "<img style=\"width:100%\" src=\""
						+ TextUtils.htmlEncode(adItem.banner.banner_content_url) + "\"/>";

				// Locale.US keeps a dot as the decimal separator in %f so the script can parse the
				// scale; the image passes 0.0 and relies on its own 100% width style rather than
				// the ratio.
				adBroswer.loadDataWithBaseURL(String.format(Locale.US,
						BASE_HTML_CONTENT, 0.0, _html));

			}
			// if html to be displayed
			else if (adItem.banner.banner_content_type.equals("html")) {
				Config.LogDebug("AdControl", "Banner Resource is Html");

				String _html = "";
				// Here banner_content_url holds markup, which is inserted unencoded so it renders
				// as HTML.
				_html = "<div style='320px;float:left'>"
						+ adItem.banner.banner_content_url + "</div>";
				adBroswer.loadDataWithBaseURL(String.format(Locale.US,
						BASE_HTML_CONTENT, screenRatio, _html));
			}
			// if link to be displayed
			else {
				Config.LogDebug("AdControl", "Banner Resource is Link");

				// Goes through ClassicBrowser.loadUrl, which holds the link as pending while the
				// loading page is still in progress.
				adBroswer.loadUrl(adItem.banner.banner_content_url);

			}

			adBroswer
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						// Cancelling a dialog also dismisses it, so cleanup is left to the dismiss
						// listener below.
						@Override
						public void onCancel(DialogInterface dialog) {

						}

					});

			// release the WebView when the banner is dismissed
			adBroswer
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						// A dialog keeps one dismiss listener, so this replaces the one
						// ClassicBrowser.init installed; it therefore destroys the WebView itself
						// and finishes the translucent activity, which would otherwise stay on top
						// with nothing in it.
						@SuppressLint("NewApi")
						@Override
						public void onDismiss(DialogInterface dialog) {

							adBroswer.webview.onPause();
							adBroswer.webview.destroy();
							adBroswer.webview = null;
							finish();
						}
					});

		} catch (Exception ex) {
			// Any failure during setup is printed and the remaining steps are skipped, leaving the
			// dialog in whatever state it had reached.
			ex.printStackTrace();
		}
	}
}
