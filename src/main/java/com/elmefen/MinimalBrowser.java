/*
 * Presents a full-screen dialog hosting a single WebView. The constructors that take an ad item
 * call init at once. init builds a vertical LinearLayout, or a RelativeLayout when a shared click
 * listener is given, sizes it to the display, creates the WebView with caching off, registers a
 * dismiss listener and shows the dialog. The constructor without an ad item leaves calling init to
 * the caller. Dismissing pauses and destroys the WebView, nulls the field, clears the static
 * isShown flag and notifies onPMAdListener if one is set. For that notice, the listener must be
 * set before dismissal.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class MinimalBrowser extends CustomDialog {
	/**
	 * Public and set to null on dismiss, so outside code must not use it once the dialog has
	 * closed.
	 */
	public WebView webview;
	/**
	 * Shared by every browser instance; the dismiss listener resets it to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	protected AtomicBoolean isLoadingDefaultPage = new AtomicBoolean(false);
	protected AdControl.AdMobDFPClickListener adMobClickListener;
	protected String LOADING_HTML;
	protected ImageView imageLogo;
	protected AdControl.OnPMAdListener onPMAdListener;
	protected String pendingURL = null;
	protected LinearLayout btnCloseLayout;
	protected Commons.Language language;
	protected AtomicBoolean hasAuthPopup;

	/**
	 * Does not call init; the caller must call one of the init overloads, which also shows the
	 * dialog.
	 */
	public MinimalBrowser(Context context, Commons.Language language, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
	}

	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.init(adItem, null, this.language.SKIP);
	}

	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.init(adItem, sharedOnClickListener, this.language.SKIP);
	}

	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, String skipText, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.init(adItem, null, skipText);
	}

	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, String skipText, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.init(adItem, sharedOnClickListener, skipText);
	}

	public void setAdMobDFPClickListener(AdControl.AdMobDFPClickListener l) {
		this.adMobClickListener = l;
	}

	public void setOnPMAdListener(AdControl.OnPMAdListener l) {
		this.onPMAdListener = l;
	}

	/**
	 * Uses the language's SKIP text as the default skip text.
	 */
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		this.init(adItem, sharedOnClickListener, this.language.SKIP);
	}

	@SuppressLint("NewApi")
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, String skipText) {
		// create a layout for wrapping webview
		RelativeLayout webviewLayout = new RelativeLayout(context);
		isLoadingDefaultPage = new AtomicBoolean(true);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		ViewGroup container;
		ViewGroup.LayoutParams webviewParms;

		// Without a shared click listener the content is a vertical LinearLayout whose web area
		// has weight 1; with one, it is a RelativeLayout with a full-size web area.
		if (sharedOnClickListener == null) {
			container = new LinearLayout(context);
			((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
			webviewParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			((LinearLayout.LayoutParams) webviewParms).weight = 1;

			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			container = new RelativeLayout(context);
			webviewParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

			ViewGroup.LayoutParams buttonParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams) buttonParms).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		}

		ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The minimum size is the display's pixel size, so the content fills the screen along with
		// the window layout set below.
		container.setMinimumWidth(display.getWidth());
		container.setMinimumHeight(display.getHeight());

		setContentView(container, layoutParms);

		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// initWebviews
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Remote WebView debugging is enabled only on KitKat and later, and only when the app
			// is built debuggable.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Created with the application context rather than the dialog's context.
		webview = new WebView(context.getApplicationContext());
		Config.LogDebug("MinimalBrowser", "init MinimalBrowser");
		// The same layout params object sizes the WebView inside its wrapper and the wrapper
		// inside the container.
		webviewLayout.addView(webview, webviewParms);
		container.addView(webviewLayout, webviewParms);

		// LOAD_NO_CACHE makes every load fetch from the network instead of the HTTP cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Pauses before destroying and then nulls the field, so later code finds null
				// rather than a destroyed WebView.
				webview.onPause();
				webview.destroy();
				webview = null;
				isShown.set(false);
				if (onPMAdListener != null)
					onPMAdListener.onBrowserClosed();
			}
		});
		// Showing here means every constructor that takes an ad item displays the dialog
		// immediately.
		this.show();

	}
}
