/*
 * Shows web content inside a full screen dialog. Every constructor except the
 * context-language-listener one runs init, which builds the layout, configures a WebView, loads a
 * local loading page and shows the dialog; the close button and logo setters therefore need init
 * to have run. URLs passed to loadUrl while the loading page is in progress wait in pendingURL,
 * and onPageFinished loads them once it finishes; each later finished page is reported to
 * onPMAdListener. Dismissing destroys the WebView, clears the static isShown flag and reports
 * onBrowserClosed.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class that enables rendering of WebView in a converted dialog box by passing
 * an XML value and string data of HTML or hyperlink
 *
 * 
 */
public class ClassicBrowser extends CustomDialog {

	/**
	 * Optional; every call site checks for null, and it may be set after init because
	 * onPageFinished reads the field on each call.
	 */
	protected AdControl.OnPMAdListener onPMAdListener;
	protected AdControl.AdMobDFPClickListener adMobClickListener;

	/**
	 * Created in init and set to null on dismiss, so it is null before init and after the dialog
	 * closes.
	 */
	public WebView webview;
	protected String LOADING_HTML;
	protected Commons.Language language;
	protected LinearLayout btnCloseLayout;
	protected ImageView imageLogo;

	/**
	 * Static, so one flag is shared by every browser in the process; this class only ever sets it
	 * to false, on dismiss.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);

	/**
	 * isLoadingDefaultPage is replaced in init by a new flag set to true, and the first
	 * onPageFinished after that clears it.
	 */
	protected AtomicBoolean hasAuthPopup, isLoadingDefaultPage = new AtomicBoolean(
			false);
	/**
	 * Holds at most one deferred URL; a second loadUrl before the loading page finishes overwrites
	 * the first.
	 */
	protected String pendingURL = null;

	/**
	 * Does not run init, so webview, btnCloseLayout and imageLogo stay null until init is called.
	 */
	public ClassicBrowser(Context context, Commons.Language language,
			AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
	}

	/**
	 * Creates the browser and initializes it with the language's skip text
	 * on the close button
	 * 
	 * @param context
	 *            Android context
	 * @param language
	 *            Language implementation e.g. English
	 * @param adItem
	 *            Advertisment XML object from adjxml
	 * @param onDialogCreateListener
	 */
	public ClassicBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, null, this.language.SKIP);
	}

	/**
	 * Creates the browser with a shared click listener over the page
	 * 
	 * @param context
	 * @param language
	 * @param adItem
	 * @param sharedOnClickListener
	 * @param onDialogCreateListener
	 */
	public ClassicBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener,
			AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, sharedOnClickListener, this.language.SKIP);
	}

	/**
	 * Creates the browser with a custom close button text
	 * 
	 * @param context
	 * @param language
	 * @param adItem
	 * @param CloseButtonText
	 * @param onDialogCreateListener
	 */
	public ClassicBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, String CloseButtonText,
			AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, null, CloseButtonText);
	}

	/**
	 * Creates the browser with a shared click listener and a custom close
	 * button text
	 * 
	 * @param context
	 * @param language
	 * @param adItem
	 * @param sharedOnClickListener
	 * @param CloseButtonText
	 * @param onDialogCreateListener
	 */
	public ClassicBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener,
			String CloseButtonText, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, sharedOnClickListener, CloseButtonText);
	}

	public void setAdMobDFPClickListener(AdControl.AdMobDFPClickListener listener) {
		this.adMobClickListener = listener;
	}

	public void setOnPMAdListener(AdControl.OnPMAdListener listener) {
		this.onPMAdListener = listener;

	}

	public void init(CommonXMLHandler.AdRoot adItem,
			View.OnClickListener sharedOnClickListener) {
		init(adItem, sharedOnClickListener, this.language.SKIP);
	}

	@SuppressLint("NewApi")
	public void init(CommonXMLHandler.AdRoot adItem,
			View.OnClickListener sharedOnClickListener, String CloseButtonText) {

		RelativeLayout rl = new RelativeLayout(context);
		// Marks the loading page as in progress, so loadUrl calls from here on are deferred until
		// it finishes.
		isLoadingDefaultPage = new AtomicBoolean(true);
		// Back press and touches outside cancel the dialog, which dismisses it and runs the
		// dismiss listener set at the end of init.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		// without a shared listener the close button sits below the page,
		// otherwise it overlays the bottom of the page
		ViewGroup vgwebviewGroup;
		ViewGroup.LayoutParams webviewParams;
		ViewGroup.LayoutParams buttonParams;
		if (sharedOnClickListener == null) {
			vgwebviewGroup = new LinearLayout(context);
			((LinearLayout) vgwebviewGroup).setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Weight 1 gives the page all the height that the wrap-content close button row
			// leaves.
			linearParams.weight = 1;
			webviewParams = linearParams;
			buttonParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			vgwebviewGroup = new RelativeLayout(context);
			webviewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			buttonParams = relativeParams;
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The minimum size and the MATCH_PARENT window layout together make the dialog, whose
		// window would otherwise wrap its content, cover the whole display.
		vgwebviewGroup.setMinimumWidth(display.getWidth());
		vgwebviewGroup.setMinimumHeight(display.getHeight());

		setContentView(vgwebviewGroup, params);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Remote debugging is turned on only on KitKat and later and only for debuggable builds;
		// the setting is static and covers every WebView in the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webview = new WebView(context.getApplicationContext());
		Config.LogDebug("ClassicBrowser", "init classic browser");

		// A scale of 0 leaves scaling to the WebView, which, with wide viewport and overview mode
		// set below, fits the page to the screen width.
		webview.setInitialScale(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webview.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setLoadsImagesAutomatically(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets media start without a tap, which the autoplay script run after each page finish
			// relies on.
			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

		}
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			webview.getSettings().setLoadWithOverviewMode(true);
		}

		// The loading block is at least half the display wide, for example 540 px on a 1080 px
		// display, and starts halfway down the page.
		LOADING_HTML = "<html><head><meta name = \"viewport\" content = \"width=device-width,height=device-height, initial-scale= 1.0 ,user-scalable=no\"></head><body><" +
				"div style=\"text-align:center;min-width:" + (display.getWidth()/2) + "px;min-height:300px;position:absolute; top:50%;width:100%\">"
				+ "<br/><br/>" + language.NOW_LOADING + "</div></body>"
				+ "</html>";

		if (sharedOnClickListener != null) {
			// The frame is a sibling of the WebView aligned to all four of its edges, so taps land
			// on the shared listener instead of the page.
			vgwebviewGroup.addView(webview, webviewParams);

			// transparent layer over the page that takes the clicks
			FrameLayout frame = new FrameLayout(context);
			frame.setClickable(true);
			Config.LogDebug("ClassicBrowser", "EnterSetOnClickListener");

			frame.setOnClickListener(sharedOnClickListener);
			// Alignment rules refer to views by id, so the WebView needs an id before frameParams
			// can point at it.
			webview.setId(webview.hashCode());

			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			frameParams.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			frameParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			frameParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			frameParams.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());

			vgwebviewGroup.addView(frame, frameParams);

		} else {
			// The WebView sits in its own RelativeLayout here, which later also holds the logo so
			// its bottom and right alignment rules apply.
			rl.addView(webview, webviewParams);
			vgwebviewGroup.addView(rl, webviewParams);
		}

		// The loading page is the first page loaded; its onPageFinished clears
		// isLoadingDefaultPage.
		webview.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8",
				null);

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(new CustomWebViewClient(context, language,
				adItem, onDialogCreateListener) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					Config.LogDebug("ClassicBrowser", "onPageFinished: " + url);
					ClassicBrowser.this.onContentChanged();
					// The first page to finish after init is taken as the loading page. The flag
					// is cleared first, so the replayed pendingURL goes straight to the WebView,
					// and pendingURL is then cleared so that URL loads only once.
					if (ClassicBrowser.this.isLoadingDefaultPage.get()) {
						ClassicBrowser.this.isLoadingDefaultPage.set(false);
						if (ClassicBrowser.this.pendingURL != null) {
							Config.LogDebug("ClassicBrowser", "pendingURL: "
									+ ClassicBrowser.this.pendingURL);
							ClassicBrowser.this.loadUrl(ClassicBrowser.this.pendingURL);
							ClassicBrowser.this.pendingURL = null;
						}
					} else {
						// Every later finished page, including navigations inside the content,
						// reports onAdLoadCompleted again.
						Config.LogDebug("ClassicBrowser", "onPageFinished");
						if (ClassicBrowser.this.onPMAdListener != null) {
							ClassicBrowser.this.onPMAdListener.onAdLoadCompleted();
						}
					}
					// Starts the first video element if it carries an autoplay attribute; this
					// runs after every page finish and does nothing on pages without a video.
					ClassicBrowser.this.webview.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
				} catch (Exception exception) {
					Config.LogDebug("ClassicBrowser", "onPageFinished Error");
					exception.printStackTrace();
				}
			}

		});
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.setWebChromeClient(new CustomWebChromeClient(context));
		btnCloseLayout = new LinearLayout(context);
		Button btnClose = new Button(context);

		btnClose.setText(CloseButtonText);

		btnCloseLayout.addView(btnClose,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		btnCloseLayout.setBackgroundResource(android.R.color.background_light);
		vgwebviewGroup.addView(btnCloseLayout, buttonParams);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing runs the dismiss listener, which releases the WebView.
				dismiss();
			}
		});

		imageLogo = new ImageView(context);

		// Below Froyo the logo is never given an image or added to a layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			imageLogo.setImageBitmap(Commons
					.getImageBitmap(Base64Images.getBase64Image(context,
							"mobileLogo")));
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			(sharedOnClickListener != null ? vgwebviewGroup : rl).addView(imageLogo, imageParams);

		}

		// A dialog holds a single dismiss listener, so a caller that sets its own replaces this
		// cleanup, including the isShown reset and the onBrowserClosed call.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The page is paused before it is destroyed, and the field is set to null so the
				// destroyed WebView is not reused.
				webview.onPause();
				webview.destroy();
				webview = null;
				isShown.set(false);
				if (onPMAdListener != null) {
					onPMAdListener.onBrowserClosed();
				}
			}

		});
		// init shows the dialog itself, so any constructor that runs init puts the dialog on
		// screen.
		show();
	}

	/**
	 * Needs init to have run, since btnCloseLayout is created there.
	 */
	public void setCloseButtonVisibility(int visibility) {
		btnCloseLayout.setVisibility(visibility);
	}

	/**
	 * Unlike loadUrl, this loads the data at once even while the loading page is showing; with a
	 * null base URL, relative links in the data have no site to resolve against.
	 */
	protected void loadDataWithBaseURL(String data) {
		webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
	}

	protected void loadDataWithBaseURL(String url, String data) {
		webview.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
	}

	public void setImageLogoVisibility(int visibility) {
		imageLogo.setVisibility(visibility);
	}

	// defers the URL until the loading page has finished
	protected void loadUrl(String url) {
		// Example: loadUrl(a) then loadUrl(b) before the loading page finishes leaves only b,
		// which onPageFinished then loads.
		if (isLoadingDefaultPage.get()) {
			Config.LogDebug("ClassicBrowser", "Pending URL:" + url);
			pendingURL = url;
		} else {
			Config.LogDebug("ClassicBrowser", "Loading URL:" + url);
			webview.loadUrl(url);
		}
	}
}
