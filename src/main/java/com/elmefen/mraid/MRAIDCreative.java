package com.elmefen.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Config;
import com.elmefen.CustomDialog;

/**
 * The WebView of an MRAID ad: it loads the creative as AdControl loads plain banners (html markup,
 * an image, or a link), gives it a small mraid object whose calls come back as mraid://command?...
 * navigations, and keeps the "view" flag that AdControl's viewability timers read.
 */
abstract class MRAIDCreative {

	/**
	 * A String.format template whose one %s becomes the placement. The state starts as 'loading'
	 * and _ready turns it into 'default'. f calls a copy of the listener list, so a handler that
	 * removes itself does not make others be skipped. The underscore methods are the ones the Java
	 * side calls through js.
	 */
	private static final String MRAID_JS = "(function(){var l={},s='loading',v=false,p='%s';"
			+ "function f(e,a){(l[e]||[]).slice().forEach(function(h){h.apply(null,a||[]);});}"
			+ "function c(n,q){window.location='mraid://'+n+(q?'?'+q:'');}"
			+ "window.mraid={getVersion:function(){return '2.0';},getState:function(){return s;},"
			+ "getPlacementType:function(){return p;},isViewable:function(){return v;},"
			+ "addEventListener:function(e,h){(l[e]=l[e]||[]).push(h);},"
			+ "removeEventListener:function(e,h){var a=l[e]||[],i=a.indexOf(h);if(i>=0)a.splice(i,1);},"
			+ "open:function(u){c('open','url='+encodeURIComponent(u));},expand:function(){c('expand');},"
			+ "close:function(){c('close');},useCustomClose:function(b){},"
			+ "_setState:function(n){s=n;f('stateChange',[n]);},_setViewable:function(b){v=b;f('viewableChange',[b]);},"
			+ "_ready:function(){s='default';f('ready');}};})();";

	protected Context context;
	protected AdRoot adItem;
	protected WebView webView;
	private String uniqueID;
	private boolean loaded = false;

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadCreative(Context context, AdRoot adItem, String uniqueID, String placement) {
		this.context = context;
		this.adItem = adItem;
		this.uniqueID = uniqueID;
		// For example, placement "inline" makes getPlacementType() return 'inline'.
		final String script = String.format(MRAID_JS, placement);
		// Any type other than html or image, null included, counts as a link: "html".equals(null)
		// is false, so a null type gives isLink true.
		final boolean isLink = !"html".equals(adItem.banner.banner_content_type)
				&& !"image".equals(adItem.banner.banner_content_type);

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// Fully transparent ARGB, so whatever is behind the WebView shows around the creative.
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("mraid://")) return false;
				Uri uri = Uri.parse(url);
				Config.LogDebug("mraid", "command: " + uri.getHost());
				if ("open".equals(uri.getHost())) {
					onOpen(uri.getQueryParameter("url"));
				} else if ("expand".equals(uri.getHost())) {
					onExpand();
				} else if ("close".equals(uri.getHost())) {
					onClose();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// onPageFinished can fire more than once; this flag limits the script injection,
				// the ready call and onLoaded to the first time.
				if (loaded) return;
				loaded = true;
				// A linked page has no script in its markup, so it is injected here; for html and
				// image content the script is already in the head.
				if (isLink) js(script);
				js("mraid._ready()");
				onLoaded();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only a failed main document reports onFailed; failures of subresources such as
				// images are ignored.
				if (request.isForMainFrame()) onFailed(String.valueOf(error.getDescription()));
			}
		});

		if (isLink) {
			webView.loadUrl(adItem.banner.banner_content_url);
		} else {
			// For html, banner_content_url holds the markup itself and is inserted verbatim; for
			// image, it is wrapped in a full-width img tag.
			String content = "image".equals(adItem.banner.banner_content_type)
					? "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url + "\"/>"
					: adItem.banner.banner_content_url;
			// The script sits in the head so window.mraid exists before any code in the creative's
			// body runs.
			webView.loadDataWithBaseURL(null, "<html><head><meta name='viewport' content='width=device-width'/><script>"
					+ script + "</script></head><body style='margin:0;padding:0'>" + content + "</body></html>",
					"text/html", "utf-8", null);
		}
	}

	/** Runs a line of JavaScript in the creative. */
	protected void js(String code) {
		// A javascript: URL returns nothing to Java, and its calls need the mraid object that the
		// script defined.
		webView.loadUrl("javascript:" + code);
	}

	/** Sets the "view" flag of this ad request, read by AdControl, and tells the creative. */
	protected void setViewable(boolean viewable) {
		// The preferences file name joins bannerid and uniqueID; for example, bannerid 42 and
		// uniqueID "abc" give "42abc". apply writes without blocking the caller.
		context.getSharedPreferences(adItem.banner.bannerid + uniqueID, Context.MODE_PRIVATE)
				.edit().putBoolean("view", viewable).apply();
		js("mraid._setViewable(" + viewable + ")");
	}

	/** A dialog not yet shown whose window, full screen, holds the creative. */
	protected CustomDialog fullScreenDialog() {
		// setContentView needs a WebView without a parent, so callers must detach it first, as
		// MRAIDBanner.onExpand does.
		CustomDialog dialog = new CustomDialog(context, null);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Makes the window match the parent in both directions instead of the dialog's usual
		// wrapped size.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return dialog;
	}

	/** Opens the url outside the app. */
	protected void openExternal(String url) {
		try {
			// NEW_TASK allows the start from a context that is not an activity; any failure, such
			// as no app for the scheme, is only logged.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ex) {
			Config.LogDebug("mraid", "open error: " + ex);
		}
	}

	/**
	 * Called once, after the first page finish and after mraid._ready.
	 */
	protected abstract void onLoaded();

	/**
	 * Gets the description of a main-frame load error.
	 */
	protected abstract void onFailed(String error);

	/**
	 * Gets the already decoded url, or null when the open command had no url parameter.
	 */
	protected abstract void onOpen(String url);

	protected abstract void onExpand();

	protected abstract void onClose();
}
