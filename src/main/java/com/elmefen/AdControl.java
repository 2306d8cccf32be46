/*
 * Shows one ad at a time inside this RelativeLayout and reports on it. setSID checks the ad id and
 * queues a fetch of the ad description on a single background thread. The result is posted back to
 * the main thread, where onFeedCompleted picks a rendering path by banner type: a WebView banner,
 * an MRAID banner or interstitial, a browser dialog, an audio dialog, an external video player or
 * an inline muted video on a SurfaceView. The same dispatch fires the view, viewability,
 * third-party and Krux trackers, and Timers poll visibility every 250 ms for ads and every 1000 ms
 * for the video player. adRootAdItem, adWidth and adHeight are shared with onMeasure, which sizes
 * the control from them, and several static flags are shared by every instance. When pre-caching
 * is enabled, the zip downloads are queued on the same thread right after each feed fetch.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.mraid.MRAIDBanner;
import com.elmefen.mraid.MRAIDBannerListener;
import com.elmefen.mraid.MRAIDInterstitial;
import com.elmefen.mraid.MRAIDInterstitialListener;
import com.elmefen.precache.Decompresser;
import com.elmefen.precache.Downloader;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * NewApi is suppressed because every call above the minimum level is guarded by a
 * Build.VERSION.SDK_INT check, and SetJavaScriptEnabled because initWebView turns JavaScript on
 * for banner pages.
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback{

	// Stays empty until setSID accepts a numeric id. It is also the key into the per-SID
	// orientation and opened-dialog registries in Commons, so dismissAllDialogs and
	// onWindowVisibilityChanged always act on the last accepted id.
	private String SID="";
	// Created on the thread that builds the control, normally the main thread. Feed results and
	// pre-cache callbacks are posted through it so listeners run on that thread.
	private Handler handler = new Handler();
	// A single worker thread, so tasks run strictly in submission order. setSID queues the feed
	// fetch before the pre-cache run, which means zips are fetched only after the ad description
	// has been fetched.
	private Executor singleTp;
	private Context context;
	private Bundle custom_userAttributes;
	private AdMobDFPClickListener adMobDFPClickListener;
	private WebView webview;
	private Display display;
	private OnPreCacheCompletedListener onPreCacheCompletedListener;
	private OnPreCacheFailedListener onPreCacheFailedListener;
	private boolean preCacheEnabled = false;
	// Volatile because stopPreCache writes these from the caller's thread while the worker loop in
	// initPrecacheHandler reads them. preCacheDownloaded is set from the Downloader completion
	// callback.
	private volatile boolean preCacheStopped = false;
	private volatile boolean preCacheDownloaded = false;
	private Downloader preCacheDownloader;
	private Decompresser preCacheDecompresser;
	// Set by the Downloader and Decompresser failure listeners during a single preCacheFile call.
	// Each call clears it first so an error from the previous zip is not thrown again.
	private Exception preCacheError;

	// Set to true in init and never assigned anywhere else in this class, so the Krux
	// initialisation and every fireKruxTracker call always run.
	private boolean kruxFlag;

	// These are static, so they are shared by all AdControl instances. init sets
	// MRAID_EXPAND_ENABLED back to true and BANNERSIZE_OBEY_ADJXML back to false, so creating a
	// new control undoes an earlier allowMraidExpand(false) or disableFitToWidth() on any other
	// control.
	private static boolean MRAID_EXPAND_ENABLED = true;
	private static boolean BANNERSIZE_OBEY_ADJXML = false;
	// Read only in the mediated MRAID branch of onMeasure. When true, the control's height is set
	// through layout params instead of an exact measure.
	public static boolean MEDIATED_SMART_BANNER = false;

	private int orientation;
	// Tolerance in degrees for isLandscape and isPortrait. With 15, landscape covers 75 to 105 and
	// portrait covers 345 to 360 plus 0 to 15.
	private int THRESHOLD = 15;
	// Size in dp, copied from the feed's banner_width and banner_height in every onFeedCompleted
	// branch. A value of 0 for both means the feed gave no size, and onMeasure and onBannerLoaded
	// then fall back to width times ratio or to 320x50 dp.
	private int adWidth=0, adHeight=0;
	// Width in pixels set by setCustomWidth. When it is positive it replaces the screen width as
	// the numerator of the content scale ratio in splashBannerInit and standardBannerAction.
	public int CustomWidth=0;

	// The page script divides the %f target scale by devicePixelRatio, rounds up to two decimals
	// and uses the result as both the initial and the maximum scale. For example, 2.0 on a device
	// with ratio 3 gives 0.666…, which rounds up to 0.67. The %s slot receives the body content,
	// and String.format is called with Locale.US so the decimal separator stays a dot.
	private static final String STANDARD_BANNER_HTML_FORMAT =
			"<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
					"<head>" +
					"<meta name='viewport' content='width=device-width' />" +
					"<script>" +
					"var _scale = %f/window.devicePixelRatio;" +
					"_scale = Math.ceil(_scale*100)/100;" +
					"document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
					"</script>" +
					"</head><body style='text-align: center;margin: 0px;padding: 0px'>" +
					"%s" +
					"</body>" +
					"</html>";
	// Same page as the banner format plus an X-UA-Compatible meta tag. splashBannerInit fills it
	// with 0.5 for image content and with the screen-to-banner width ratio for html content.
	public static final String BROSWER_HTML_FORMAT =
			"<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
					"<head>" +
					"<meta http-equiv='X-UA-Compatible' content='chrome=1'>" +
					"<meta name='viewport' content='width=device-width' />" +
					"<script>" +
					"var _scale = %f/window.devicePixelRatio;" +
					"_scale = Math.ceil(_scale*100)/100;" +
					"document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
					"</script>" +
					"</head><body style='text-align: center;margin: 0px;padding: 0px'>" +
					"%s" +
					"</body>" +
					"</html>";

	// Every dialog that a browser or click handler creates is added to the opened-dialog list of
	// the current SID, so dismissAllDialogs can close it later when the ad is destroyed or the
	// orientation changes.
	private OnDialogCreateListener onDialogCreateListener;
	private Commons.Language language;


	// standardBannerAction replaces this with adHeight/adWidth, and onMeasure multiplies the
	// measured width by it in the fit-to-width cases. For example, a 300x250 banner gives 0.833,
	// so a measured width of 360 px yields a height of 300 px.
	private float bannerRatio = 0.15f; // height to width ratio (about 50 / 320).

	// Posted to the handler's thread when the zip list was fully walked without stopPreCache
	// having been called.
	public interface OnPreCacheCompletedListener{
		public void OnPreCacheCompleted();
	}

	// Posted with the exception that ended the pre-cache run. Zips unzipped before the failure
	// stay in the "downloaded" record.
	public interface OnPreCacheFailedListener{
		public void OnPreCacheFailed(Exception ex);
	}

	// A non-null listener switches many paths to mediated behaviour: onMeasure sizing, the image
	// banner HTML, click forwarding, and sending failures through runOnUiThread.
	public void setAdMobDFPClickListener(AdMobDFPClickListener listener){
		adMobDFPClickListener = listener;
	}

	public interface AdMobDFPClickListener {
		void onClick();
	}

	// There is no null check here, so a listener must have been set with setAdMobDFPClickListener
	// before this is called.
	public void onAdMobDFPClick(){
		adMobDFPClickListener.onClick();
	}

	// The listener receives feed, load, close and failure events. The public On… forwarders below
	// call it without a null check, so it must be set before any of them is used.
	public void setOnPMAdListener(OnPMAdListener listener){
		onPMAdListener = listener;
	}

	public void OnAdLoadCompleted(){
		onPMAdListener.onAdLoadCompleted();
	}

	public void OnAdapterFeedCompleted(){
		onPMAdListener.onFeedCompleted();
	}

	public void OnBrowserCloseListener(){
		onPMAdListener.onBrowserClosed();
	}

	public void OnFailedToLoadListener(Exception ex){
		onPMAdListener.onFailedToLoad(ex);
	}

	// Hands the handler to Config so the debug views can be updated on the handler's thread.
	public void initDebug(final TextView textViewPrecacheLocalTimestamp, final EditText editTextPrecacheDebug) {
		Config.initDebug(textViewPrecacheLocalTimestamp, editTextPrecacheDebug, handler);
	}

	// With null attributes no language or sid attribute is read, so the language falls back to
	// English and no ad is requested until setSID is called.
	public AdControl(Context context) {
		this (context, null);
	}

	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	public AdControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, null);
	}

	// The explicit language is used only when the XML attributes did not already pick a Chinese
	// variant.
	public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language) {
		super(context, attrs, defStyle);
		init(context, attrs, language);
	}

	// Tears down the current ad so a new one can be shown. The WebView is re-added after
	// removeAllViews so the same instance survives. The four viewability milestone flags are reset
	// here, and only here, so the next ad can fire its 1, 5, 15 and 30 second hits again. The
	// static isShown flags are cleared so the next audio, custom or browser ad is not blocked.
	public void destroyAd(){
		Config.LogDebug(AdControl.class.getSimpleName(), "destroyAd");
		setVisibility(View.GONE);
		removeAllViews();
		if (webview!=null) addView(webview);

		dismissAllDialogs();

		adControl1SecondViewed = false;
		adControl5SecondsViewed = false;
		adControl15SecondsViewed = false;
		adControl30SecondsViewed = false;

		// A cancelled Timer can take no new tasks, which is why every path in onFeedCompleted
		// replaces these timers with new instances before scheduling on them.
		mraidBannerVisibilityDetector.cancel();
		pixelsBannerViewabilityDetector.cancel();

		CustomBuilder.isShown.set(false);

		ClassicBrowser.isShown.set(false);
		FullScreenBrowser.isShown.set(false);
	}

	public void showAd(){
		Config.LogDebug(AdControl.class.getSimpleName(), "showAd");
		setVisibility(View.VISIBLE);
	}

	// VISIBLE clears the pause and background flags that gate the viewability pollers and
	// setSID(sid, onResumeAd). It then compares the display's current rotation with the one stored
	// for this SID: a change stores the new rotation and destroys the ad, while no change only
	// closes an open media dialog. GONE sets both flags, and INVISIBLE changes neither of them.
	@Override
	public void onWindowVisibilityChanged(int visibility) {

		Config.LogDebug(AdControl.class.getSimpleName(), "onWindowVisibilityChanged");

		super.onWindowVisibilityChanged(visibility);

		if(visibility == VISIBLE){
			appPausedState = false;

			appIsInBackground = false;

			int _orientation = display.getOrientation();

			try {
				if (_orientation!=Commons.getOrientationBySID(SID)){
					Config.LogDebug(AdControl.class.getSimpleName(), "Orientation change to "+(_orientation==1?"Portrait":"Landscape"));
					Commons.setOrientationBySID(SID, _orientation);
					destroyAd();
				} else {
					if (MediaPlayerDialog.mediaDialog!=null){

						MediaPlayerDialog.mediaDialog.dismiss();
					}
				}

			} catch (Exception ex){
				// If the lookup or comparison throws, the SID is registered again with the current
				// rotation and an empty dialog list, so the next visibility change compares
				// against a known value.
				Commons.setOrientationBySID(SID, display.getOrientation());
				Commons.setOpenedDialogsBySID(SID, new ArrayList<Dialog>());

				if (MediaPlayerDialog.mediaDialog!=null){

					MediaPlayerDialog.mediaDialog.dismiss();
				}

			}
		} else if (visibility == GONE){

			appPausedState = true;

			appIsInBackground = true;
		}
	}

	// Empties the opened-dialog list from the front. An entry is removed even when its dismiss
	// throws, so the loop always ends, and an empty list does nothing.
	private void dismissAllDialogs() {

		ArrayList<Dialog> openedDialogs = Commons.getOpenedDialogsBySID(SID);

		while (openedDialogs.size()>0){
			try {
				openedDialogs.get(0).dismiss();
			} catch (Exception ex){

			}
			openedDialogs.remove(0);
		}
	}

	// Replaces any previous WebView with a new one built on the application context. Remote
	// debugging is enabled only on KitKat and above, and only for builds flagged debuggable. Mixed
	// content is allowed in compatibility mode on Lollipop and above, and the cache is bypassed so
	// each load fetches fresh content.
	private void initWebView(){
		if (webview!=null) removeView(webview);

		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webview = new WebView(context.getApplicationContext());
		addView(webview,  LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webview.setPadding(0, 0, 0, 0);
		webview.setBackgroundColor(0x00000000);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setFitsSystemWindows(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webview.getSettings().setUseWideViewPort(true);

		// standardBannerAction aligns the transparent click layer to the WebView with
		// RelativeLayout rules that refer to this id, so the WebView must carry one.
		webview.setId(webview.hashCode());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)  webview.getSettings().setLoadWithOverviewMode(true);

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setSupportZoom(false);
	}

	// Writes the static flag, so it affects every AdControl until init of any new control sets it
	// back to true.
	public void allowMraidExpand(boolean enable){
		MRAID_EXPAND_ENABLED = enable;
	}

	/**
	 * Turns off the fit-to-width behavior for the banner ad.
	 */
	public void disableFitToWidth(){
		// The flag is static and init sets it back to false. While it is set, onMeasure sizes
		// non-mediated, non-MRAID banners with a known size to their exact dp size instead of
		// width times bannerRatio, and standardBannerAction re-measures right after loading.
		BANNERSIZE_OBEY_ADJXML = true;
	}

	public static boolean getMraidExpandSetting(){
		return MRAID_EXPAND_ENABLED;
	}

	// Resets per-instance and static state, initialises Commons checks and Krux, takes the default
	// display, creates the worker thread and the dialog registry hook, and hides the control. XML
	// attributes are read last. A "sid" attribute calls setSID during construction, before any
	// listener can be attached, so a non-numeric value fails without a listener to hear about it.
	private void init(Context context, AttributeSet attrs, Config.Language language) {

		kruxFlag = true;
		impressionTrackerFired = false;
		allowMraidExpand(true);
		BANNERSIZE_OBEY_ADJXML = false;
		// Fixed for the lifetime of this control and shared by every ad it shows. Joined with the
		// banner id it names the SharedPreferences file whose "view" flag the MRAID pollers read;
		// for example, banner 123 and value 987654 give the file "123987654".
		adRequestNanoTime = Math.abs(System.nanoTime())+"";
		this.context = context;

		// Clears the static GPS string that setSID(sid, latitude, longitude) fills, so a later
		// plain setSID on any control sends no location.
		Commons.gpsLocation = "";


		Commons.checkPermission(context);
		Commons.checkKruxLibraryExists(context);
		Commons.isTabletDevice(context);

		if (kruxFlag){
			try {

				KruxSegments kruxSegmentsCallback = new KruxSegments() {
					@Override
					public void getSegments(String segments) {
						// 'segments' is a comma-separated list of Krux segments for the current session.
						Log.d("KRUX", "Krux formatted segments: " + segments);
					}
				};
				// Initialize the Krux Android aggregator

				KruxEventAggregator.initialize(context.getApplicationContext(), "KRUX_CONFIG_ID", kruxSegmentsCallback, true);
			} catch (Exception e)
			{
				// A Krux initialisation failure is only logged, and construction continues.
				Log.d("KRUX","initialize error: "+e);
			}
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		// Each control owns its own worker thread, so feed fetches of different controls can run
		// at the same time.
		singleTp = Executors.newSingleThreadExecutor();

		onDialogCreateListener = new OnDialogCreateListener() {

			@Override
			public void onDialogCreate(Dialog dialog) {
				Commons.getOpenedDialogsBySID(SID).add(dialog);
			}
		};

		this.setPadding(0, 0, 0, 0);
		// The control stays GONE until an ad is ready: onBannerLoaded, onPageFinished,
		// setupMediaControlLayout or showAd makes it visible.
		this.setVisibility(View.GONE);

		try {
			if (attrs!=null){
				String language_name = attrs.getAttributeValue(null, "language");
				// The attribute must equal the lower-cased text of the enum constant. Any other
				// value leaves the language unset for the fallbacks below.
				if (Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(language_name)){
					this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
				} else if (Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(language_name)){
					this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
				}

				if (attrs.getAttributeValue(null, "sid")!=null) setSID(attrs.getAttributeValue(null, "sid"));
			}

			// Language precedence is the XML attribute first, then the constructor argument, then
			// English.
			if (this.language==null && language!=null) {
				this.language = new Commons.Language(language);
			} else if (this.language==null) {
				this.language = new Commons.Language(Config.Language.ENGLISH);
			}

		} catch (Exception ex) {
			Config.LogDebug(AdControl.class.getSimpleName(), "init Error");
			ex.printStackTrace();
		}


	}

	/*
	 * Fit to width
	 */
	private int measuredWidth=0;

	// super.onMeasure runs first so there is always a default size. Before any feed arrives,
	// adRootAdItem is null, so the check below throws, the outer catch logs it, and the default
	// size stands. Native video gets the screen's smaller side by that side divided by 1.8; for
	// example, 1080x1920 gives 1080x600 (0x0 below KitKat). Non-MRAID banners use width times
	// bannerRatio or an exact dp size. MRAID banners always use the exact dp size or the
	// smart-banner layout params.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		try {

			if (AdRoot.Banner.ContentType.nativevideoad.toString().equals(adRootAdItem.banner.banner_type)){
				Config.LogDebug(AdControl.class.getSimpleName(), "scale for native video");
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){

					DisplayMetrics metrics = new DisplayMetrics();
				       /* Get screen width and height in pixels */
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

					int smallestside = 0;
					if (metrics.widthPixels<metrics.heightPixels){
						smallestside = metrics.widthPixels;
					} else {
						smallestside = metrics.heightPixels;
					}
					this.setMeasuredDimension(smallestside, (int) (smallestside/1.8));
				} else {
					setMeasuredDimension(0, 0);
				}
			} else if (

					adRootAdItem.banner.mraid==0
			) {
				Config.LogDebug(AdControl.class.getSimpleName(), "scale for elmefen");
				// This branch is taken when fit-to-width is disabled or the ad is mediated.
				// Otherwise the else branch always uses width times ratio.
				if (	BANNERSIZE_OBEY_ADJXML ||
						adMobDFPClickListener!=null
				) {
					if ((adWidth == 0) && (adHeight == 0)) {
						Config.LogDebug(AdControl.class.getSimpleName(), "sizing case 2");
						// The first positive measured width is cached and reused on every later
						// pass, so the height keeps following that first width even if the parent
						// later grows.
						if (measuredWidth<=0) measuredWidth=getMeasuredWidth();
						this.setMeasuredDimension( measuredWidth, (int) (measuredWidth*bannerRatio));
					} else {
						Config.LogDebug(AdControl.class.getSimpleName(), "sizing case 1");

						// A mediated banner with a known size keeps the size measured by
						// super.onMeasure.
						if (adMobDFPClickListener!=null) {
							Config.LogDebug(AdControl.class.getSimpleName(), "mediated non-mraid");
						} else {
							try {
								Resources r = getResources();

								// Calculate and convert the pixels from dp to px
								float adWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());

								super.onMeasure(MeasureSpec.makeMeasureSpec((int) adWidthPx, MeasureSpec.EXACTLY ),
										MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
							} catch (Exception ex) {
								Config.LogDebug(AdControl.class.getSimpleName(), "problem scaling for non-mediation");
							}
						}


					}
				} else {
					Config.LogDebug(AdControl.class.getSimpleName(), "sizing case 3");
					if (measuredWidth<=0) measuredWidth = getMeasuredWidth();

					this.setMeasuredDimension( measuredWidth,(int)(measuredWidth*bannerRatio));
				}
			} else {
				Config.LogDebug(AdControl.class.getSimpleName(), "scale for MRAID elmefen");
				if (adMobDFPClickListener!=null) {
					Config.LogDebug(AdControl.class.getSimpleName(), "mediated mraid");

					try {

						if (MEDIATED_SMART_BANNER){
							Config.LogDebug(AdControl.class.getSimpleName(), "smart banner 1");
							Resources r = getResources();
							// Calculate and convert the pixels from dp to px

							this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics())));
						} else {
							Config.LogDebug(AdControl.class.getSimpleName(), "regular banner 1");
							Resources r = getResources();

							// Calculate and convert the pixels from dp to px
							float adWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());

							super.onMeasure(MeasureSpec.makeMeasureSpec((int) adWidthPx, MeasureSpec.EXACTLY ),
									MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
						}

					} catch (Exception ex) {
						Config.LogDebug(AdControl.class.getSimpleName(), "problem scaling for mraid mediation");
					}

				} else {

					try {
						Resources r = getResources();

						// Calculate and convert the pixels from dp to px
						float adWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());

						super.onMeasure(MeasureSpec.makeMeasureSpec((int) adWidthPx, MeasureSpec.EXACTLY ),
								MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
					} catch (Exception ex) {
						Config.LogDebug(AdControl.class.getSimpleName(), "problem scaling for mraid non-mediation");
					}


				}
			}

		} catch (Exception ex){
			Config.LogDebug(AdControl.class.getSimpleName(), "measure error caught: "+ex);
		}
	}

	// Ratio of display width in pixels to the given video width; for example, 1080 / 640 = 1.6875.
	// Float division means a width of 0 yields Infinity instead of throwing. The context must be
	// an Activity for the cast to succeed.
	private float getVideoScalingFactor(int videoWidth) {

		DisplayMetrics metrics = new DisplayMetrics();
	       /* Get screen width and height in pixels */
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int displayWidth = metrics.widthPixels;

		return ((float)displayWidth) / videoWidth ;
	}


	// Returns null rather than false while no banner has been received, so callers must handle
	// three states.
	public Boolean isMRAID(){
		try {
			if (adRootAdItem.banner.mraid==0){
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			Config.LogDebug("mraid","attempt to check isMRAID, not yet received banner.");
			return null;
		}
	}

	// Maps the internal content type that onFeedCompleted stored to the public enum. It is Unknown
	// before any feed and for any unmapped type.
	public BannerType getBannerType(){

		if (bannerType==null){
			return BannerType.Unknown;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.bannerad)){
			return BannerType.BannerAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.audioad)){
			return BannerType.AudioAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.crazyad)){
			return BannerType.CrazyAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.overlayad)){
			return BannerType.OverlayAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.splashad)){
			return BannerType.SplashAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.videoad)){
			return BannerType.VideoAd;
		} else if (bannerType.equals(AdRoot.Banner.ContentType.nativevideoad)){
			return BannerType.NativeVideoAd;
		} else {
			return BannerType.Unknown;
		}
	}

	// setFullScreen sets this in whole seconds because the integer division happens before
	// widening: 12345 ms gives 12.0.
	private double currentPlayerTime = 0;
	private double totalVideoDuration = 0;

	public enum BannerType {BannerAd, SplashAd, CrazyAd, AudioAd, VideoAd, OverlayAd, NativeVideoAd, Unknown}

	private AdRoot.Banner.ContentType bannerType;
	private OnPMAdListener onPMAdListener;

	// Written on the worker thread in setSID and read on the main thread by onMeasure,
	// setupMediaControlLayout and the video code. Each new feed replaces it.
	private AdRoot adRootAdItem;
	private boolean loadingIsGone = false;
	// 0 means unknown. The surfaceCreated poller waits for a non-zero value before it restores
	// saved playback state, and the video preferences file name is built from it.
	private int bannerID = 0;
	// Set by replayVideo and passed to every VideoAdBrowser opened afterwards.
	private boolean replayAlreadyClicked = false;

	View.OnClickListener sharedOnClickListener;

	// Filled asynchronously by DownloadImage. Until then the replay overlay shows only its text.
	ImageView replayOverlayImageView;

	// BANNER VIEWABLE TRACKING

	Timer mraidBannerVisibilityDetector = new Timer();
	// The 250 ms viewability poller of the current ad. It is replaced for each ad, and cancelled
	// by destroyAd or when startViewabilityCheck reaches 30 seconds.
	Timer pixelsBannerViewabilityDetector = new Timer();
	// Set by onWindowVisibilityChanged. While true, the non-MRAID pollers treat the ad as not
	// visible and pause viewable time.
	boolean appIsInBackground = false;
	// True between onInterstitialLoaded and onInterstitialDismissed. The interstitial poller
	// counts viewable time only while it is true.
	boolean mraidInterstitialShowing = false;
	String adRequestNanoTime;
	private boolean appPausedState = false;
	// Set when an MRAID interstitial is shown. setSID(sid, onResumeAd) then skips exactly one
	// reload if the window went GONE in the meantime.
	private boolean mraidInterstitialShown = false;

	// the view tracker fires once per ad
	private boolean impressionTrackerFired = false;


	// The Bundle is kept by reference, and fireKruxTracker later adds "puid" to it and renames
	// "user_id" in it, so the caller's Bundle is changed.
	public void setUserAttributes(Bundle value) {
		this.custom_userAttributes = value;
	}

	public interface OnPMAdListener {
		public void onFeedCompleted();
		public void onAdLoadCompleted();
		public void onBrowserClosed();
		public void onFailedToLoad(Exception ex);
	}

	public interface OnDialogCreateListener {
		public void onDialogCreate(Dialog dialog);
	}

	@SuppressWarnings("unused")
	public void log(String _name, String _message){
		Config.LogDebug(_name, _message);
	}

	// Several paths cast this context to Activity (measuring native video, runOnUiThread, the
	// video layout), so a non-Activity context makes those paths throw.
	public void setContext(Context context) {
		this.context = context;
	}



	public int getAdWidth() {
		return adWidth;
	}

	public int getAdHeight() {
		return adHeight;
	}

	public void setCustomWidth(int custom_width) {
		// Converts dp to pixels with the display density and truncates. For example, 320 at
		// density 2.75 gives 880.
		CustomWidth = (int)(custom_width * context.getResources().getDisplayMetrics().density);
	}

	// Only sets the flag. The pre-cache run starts on the next setSID with a numeric id, and
	// disabling also asks the current run to stop after its current file.
	public void enablePreCache(boolean enabled){
		preCacheEnabled = enabled;
		if (!enabled) stopPreCache(false);
	}

	public void setOnPreCacheCompletedListener(OnPreCacheCompletedListener listener){
		onPreCacheCompletedListener = listener;
	}

	public void setOnPreCacheFailedListener(OnPreCacheFailedListener listener){
		onPreCacheFailedListener = listener;
	}

	/**
	 * Downloads and unzips, one by one, the zips that the pre-cache list names for sid and that
	 * are not in the "downloaded" record yet, adding each to the record when it is unzipped.
	 */
	private void initPrecacheHandler(final String sid) {
		// The stop flag is cleared when the run is queued, not when it starts, so a stopPreCache
		// call between those two moments still stops it.
		preCacheStopped = false;
		singleTp.execute(new Runnable() {
			public void run() {
				try {
					// The zip list is fetched on the worker thread, and a null list ends the loop
					// at once and still reports completion.
					ArrayList<ZipfilelistXMLHandler.ZIP> zips = new ZipfilelistXMLHandler().update(context, sid).getZips();
					SharedPreferences pf = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE);
					for (int i = 0; zips != null && i < zips.size() && !preCacheStopped; i++) {
						String zip = zips.get(i).getValue();
						// The record is one string of URLs, each followed by ";". Membership is a
						// substring test, so any recorded text that contains this URL counts as
						// already downloaded and is skipped.
						if (zip == null || pf.getString("downloaded", "").indexOf(zip) >= 0) continue;
						// A zip is added to the record only when preCacheFile returns true. A
						// force-stopped download stays out of the record so the next run tries it
						// again, and commit writes the record synchronously before the next zip
						// starts.
						if (preCacheFile(zip, preCacheFileName(zip))) pf.edit().putString("downloaded", pf.getString("downloaded", "") + zip + ";").commit();
					}
					// Completion is posted only if the loop was not stopped. Any exception skips
					// the remaining zips and posts the failure instead.
					if (!preCacheStopped && onPreCacheCompletedListener != null) {
						handler.post(new Runnable() {
							public void run() {
								onPreCacheCompletedListener.OnPreCacheCompleted();
							}
						});
					}
				} catch (final Exception ex) {
					Config.LogDebug("AdControl", "pre-cache failed: " + ex.getMessage());
					if (onPreCacheFailedListener != null) {
						handler.post(new Runnable() {
							public void run() {
								onPreCacheFailedListener.OnPreCacheFailed(ex);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * True when the zip was downloaded whole and unzipped; false when stopPreCache(true) stopped
	 * its download, leaving the partial file for the next run to resume.
	 */
	private boolean preCacheFile(final String zip, final String fileName) throws Exception {
		// The checks right after startDownload and unzip read what the listeners set during those
		// calls, so both calls are expected to report through their listeners before returning.
		// Both helpers are kept in fields so stopPreCache(true) can reach the one that is running.
		preCacheError = null;
		preCacheDownloaded = false;
		preCacheDownloader = new Downloader(context);
		preCacheDownloader.setOnDownloadCompletedListener(new Downloader.OnDownloadCompletedListener() {
			public void OnDownloadCompleted(boolean notFound) {
				// A missing zip still marks the download as finished but records an error, so the
				// call throws and ends the whole pre-cache run.
				if (notFound) preCacheError = new Exception("Not found: " + zip);
				preCacheDownloaded = true;
			}
		});
		preCacheDownloader.setOnDownloadFailedListener(new Downloader.OnDownloadFailedListener() {
			public void OnDownloadFailed(Exception ex) {
				preCacheError = ex;
			}
		});
		preCacheDownloader.startDownload(zip, fileName);
		if (preCacheError != null) throw preCacheError;
		// Neither the completion nor the failure listener fired, which is the force-stopped case.
		if (!preCacheDownloaded) return false;

		preCacheDecompresser = new Decompresser(context);
		preCacheDecompresser.setOnUnZippFailedListener(new Decompresser.OnUnZippFailedListener() {
			public void onZippFailed() {
				preCacheError = new Exception("Unzip failed: " + fileName);
			}
		});
		preCacheDecompresser.unzip(fileName);
		if (preCacheError != null) throw preCacheError;
		return true;
	}

	// Returns the text after the last '/', or the whole string when there is none, since
	// lastIndexOf gives -1; for example, "dir/ads.zip" gives "ads.zip".
	private static String preCacheFileName(String zip) {
		return zip.substring(zip.lastIndexOf('/') + 1);
	}

	/**
	 * DELETE_ALL deletes the downloaded zips, their unzipped folders and the "downloaded" record.
	 */
	public void preCacheFileOperation(String operation) {
		// Any operation other than DELETE_ALL is ignored.
		if (!PreCacheHandler.DELETE_ALL.equals(operation)) return;
		SharedPreferences pf = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE);
		// For example, the record "a/x.zip;b/y.ZIP;" deletes the files x.zip and y.ZIP and the
		// folders x and y under the app's files directory. The empty piece that split yields for
		// an empty record is skipped.
		for (String zip : pf.getString("downloaded", "").split(";")) {
			if (zip.equals("")) continue;
			String fileName = preCacheFileName(zip);
			context.deleteFile(fileName);
			// replace removes every ".zip" or ".ZIP" occurrence in the name, not only the suffix.
			deleteTree(new File(context.getFilesDir(), fileName.replace(".zip", "").replace(".ZIP", "")));
		}
		// The record is removed even if some deletions failed, so those leftovers are no longer
		// tracked.
		pf.edit().remove("downloaded").commit();
	}

	// Deletes depth first. listFiles returns null for a plain file or a missing path, which ends
	// the recursion, and delete results are ignored.
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		file.delete();
	}

	/**
	 * No further file is started, the running one still finishes; forceStop also stops the running
	 * download and unzip.
	 */
	public void stopPreCache(boolean forceStop) {
		// The worker loop checks this flag before each zip, and initPrecacheHandler suppresses the
		// completion callback when it is set.
		preCacheStopped = true;
		if (forceStop) {
			if (preCacheDownloader != null) preCacheDownloader.stopDownload();
			if (preCacheDecompresser != null) preCacheDecompresser.stopDownload();
		}
	}

	public void clearTimeStamp() {
		// With the timestamp at 0, setSID no longer waits out its 60 second login window.
		Config.MediaLoginTimeStamp = 0;
	}

	// Runs on the handler's thread with the fetched ad. An ad without a content URL ends in
	// onFailedToLoad, and the two guards below return without notifying any listener. Zero- or
	// one-pixel non-media ads are treated as pixels whose view tracker fires at once. All other
	// ads go through the type switch, where each branch sets the size, renders the ad and fires
	// trackers, and most branches start a viewability poller.
	private void onFeedCompleted(final AdRoot adItem){

		Config.LogDebug(AdControl.class.getSimpleName(), "XML Data Feed Completed");

		if (adItem.banner!=null && adItem.banner.banner_content_url!=null &&
				!"".equals(adItem.banner.banner_content_url)) {

			bannerType = adItem.banner.getBannerType();

			// While an audio dialog is open, every non-banner ad is dropped.
			if (MediaPlayerDialog.isShown.get() && !adItem.banner.banner_type.equals("bannerad")) {
				Config.LogDebug(AdControl.class.getSimpleName(), "Media Player is Shown, Only Starndard Banner will be executed");
				return;
			} else if (Commons.justPlayVideoBanner && (adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad"))){
				Config.LogDebug(AdControl.class.getSimpleName(), "Video Player is just played, Media Banner will not be executed");
				Commons.justPlayVideoBanner = false;
				return;
			}

			// Expanded content of type "video" is rewritten to "media" in the ad item itself
			// before Commons.onAdClick, so later clicks on the same ad already see "media".
			View.OnClickListener sharedOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Config.LogDebug(AdControl.class.getSimpleName(), "Banner Clicked");
					try {
						// Expanded 'video' content is rendered as 'media'
						if (adItem.expended_content.expended_content_type.equals("video")){
							adItem.expended_content.expended_content_type = "media";
						}
						Commons.onAdClick(context, adItem, language, onPMAdListener, onDialogCreateListener);

						if(adMobDFPClickListener!=null) adMobDFPClickListener.onClick();
					} catch (Exception ex) {
						Config.LogDebug(this.getClass().getName(), ex.getMessage());
					}
				}
			};

			if (onPMAdListener!=null) onPMAdListener.onFeedCompleted();

			// A banner 0 or 1 pixel high is only a tracker. Its view tracker fires immediately and
			// load completion is reported without rendering anything.
			if (
					adItem.banner.banner_height <=1  &&
							!(adItem.banner.banner_type.equals("audioad"))  && !(adItem.banner.banner_type.equals("videoad"))
			) {
				// fire view tracker automatically for 0/1-height banners

				Config.LogDebug("impression", "9 impression hit");
				Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
				if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
			} else {

				/** CHECK IF ITEM IS CACHED */
				SharedPreferences pf = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE);
				String downloadedfile = pf.getString("downloaded", "");
				String banner_content_zip = adItem.banner.banner_content_zip;



				// Marks the ad as cached when its zip URL appears in the pre-cache record, using
				// the same substring test as the pre-cache loop.
				if (!(banner_content_zip==null || banner_content_zip.trim().equals("")) && downloadedfile.indexOf(banner_content_zip)>=0) {
					Config.LogDebug(AdControl.class.getSimpleName(), "Cached Item: "+adItem.banner.banner_content_zip);
					adItem.banner.isCached=true;
				}

				Config.LogDebug(AdControl.class.getSimpleName(), "Banner Type: "+adItem.banner.banner_type);

				// Removes every "$$" from the content URL; for example, "ab$$cd" becomes "abcd".
				adItem.banner.banner_content_url=adItem.banner.banner_content_url.replaceAll("\\$\\$", "");

				// Reset for each ad so that the poller below fires the view tracker once for this
				// ad.
				impressionTrackerFired = false;

				switch (adItem.banner.getBannerType()) {

					// Audio and video ads fire their view tracker right away and start no
					// viewability poller.
					case audioad:
						adWidth = adItem.banner.banner_width;
						adHeight = adItem.banner.banner_height;

						audioBannerAction(adItem);

						if (kruxFlag){
							fireKruxTracker(adItem);
						}
						fireComscoreTracker(adItem);

						// 3RD PARTY TRACKERS
						fireThirdPartyTrackers(adItem);

						FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

						Config.LogDebug("impression", "7 impression hit");
						Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");

						break;

					case videoad:
						adWidth = adItem.banner.banner_width;
						adHeight = adItem.banner.banner_height;

						videoBannerAction(adItem);

						if (kruxFlag){
							fireKruxTracker(adItem);
						}
						fireComscoreTracker(adItem);

						// 3RD PARTY TRACKERS
						fireThirdPartyTrackers(adItem);

						FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

						Config.LogDebug("impression", "8 impression hit");
						Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");

						break;

					case bannerad:

						try {
							Config.LogDebug("mraid","mraid? "+adItem.banner.mraid);
							adWidth = adItem.banner.banner_width;
							adHeight = adItem.banner.banner_height;
							// A non-zero mraid flag selects the MRAID path. The banner view is
							// added only when onBannerLoaded fires.
							if (adItem.banner.mraid!=0){
								// MRAID
								Config.LogDebug("mraid","mraid banner detected!");

								MRAIDBanner mraidbanner = new MRAIDBanner();

								MRAIDBannerListener.CustomEventBannerListener listenerBan = new MRAIDBannerListener.CustomEventBannerListener() {

									@Override
									public void onLeaveApplication() {
										Config.LogDebug("mraid","onLeaveApplication");
									}

									@Override
									public void onBannerLoaded(final View bannerView) {
										Config.LogDebug("mraid","onBannerLoaded");
										setVisibility(View.VISIBLE);

										post(new Runnable() {
											@Override
											public void run() {
												bannerView.setVisibility(View.VISIBLE);
											}
										});

										// TIMER TO DETECT VISIBILITY OF MRAID BANNER

										mraidBannerVisibilityDetector.cancel();
										mraidBannerVisibilityDetector = new Timer();
										mraidBannerVisibilityDetector.scheduleAtFixedRate(
												new TimerTask() {
													@Override
													public void run() {
														try {
															// The visibility check runs on the Timer thread,
															// while the view changes are posted to the main
															// thread.
															final View parentView = (ViewGroup) getParent();
															Rect scrollBounds = new Rect();
															parentView.getHitRect(scrollBounds);
															if (getLocalVisibleRect(scrollBounds)) {
																post(new Runnable() {
																	@Override
																	public void run() {
																		bannerView.setVisibility(View.VISIBLE);
																	}
																});
															} else {
																post(new Runnable() {
																	@Override
																	public void run() {
																		bannerView.setVisibility(View.INVISIBLE);
																	}
																});
															}
														} catch (Exception e) {
															Log.d("viewability", "checking viewability: " + e);
														}
													}}, 0, 250);

										// With no size from the feed the banner is measured as
										// 320x50 dp; for example, at density 2 that is 640x100 px.
										if ((adWidth == 0) && (adHeight == 0)) {
											Config.LogDebug("AdControl", "case 2 width: "+adWidth+". Height: + "+adHeight);
											Resources r = getResources();
											AdControl.this.measure( MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics()), MeasureSpec.EXACTLY ),
													MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
										} else {
											Config.LogDebug("AdControl", "case 1 width: "+adWidth+". Height: "+adHeight);
											Resources r = getResources();
											AdControl.this.measure( MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics()), MeasureSpec.EXACTLY ),
													MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
										}

										if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
										addView(bannerView);
									}

									@Override
									public void onBannerFailed(String errorCode) {Config.LogDebug("mraid","onBannerFailed");
									}

									@Override
									public void onBannerExpanded() {
										Config.LogDebug("mraid","onBannerExpanded");

									}

									@Override
									public void onBannerCollapsed() {
										Config.LogDebug("mraid","onBannerCollapsed");

									}

									@Override
									public void onBannerClicked() {
										Config.LogDebug("mraid","onBannerClicked");
										// MRAID clicks fire the click tracker here, while the
										// click handling itself happens in the MRAID code.
										Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
										if ( adMobDFPClickListener!=null) adMobDFPClickListener.onClick();
									}
								};

								mraidbanner.loadBanner(context, listenerBan, adItem, adRequestNanoTime);

								//post view tracker

								stopwatch = new Chronometer(context);
								mLastStopTime = 0;

								globalTimeTracker = new Chronometer(context);
								mGlobalLastStopTime = 0;

								startGlobalTimer();
								Log.d("viewability", "Fire 0 second visibility tracker");
								// The 0-second hit replaces every placeholder with 0, including a
								// total viewable time of 0.0.
								fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);
								Log.d("viewability", "requestID: "+adItem.banner.bannerid+adRequestNanoTime+"");

								pixelsBannerViewabilityDetector.cancel();
								pixelsBannerViewabilityDetector = new Timer();
								pixelsBannerViewabilityDetector.scheduleAtFixedRate(
										new TimerTask() {
											@Override
											public void run() {
												try {
													ViewGroup parentView = (ViewGroup) getParent();
													Rect scrollBounds = new Rect();
													parentView.getHitRect(scrollBounds);
													int visiblePercentage = getVisiblePercent(AdControl.this);

													// Besides being on screen, the MRAID banner must
													// have "view" set to true in the preferences file
													// named from banner id and request time. This poller
													// does not check appIsInBackground.
													SharedPreferences prefs =  context.getSharedPreferences(adItem.banner.bannerid+adRequestNanoTime +"", Context.MODE_PRIVATE);
													boolean viewable = prefs.getBoolean("view", false);

													if (getLocalVisibleRect(scrollBounds) && viewable) {

														// The view tracker fires once, as soon as at least
														// 1% of the control is visible.
														if (visiblePercentage >= 1 && !impressionTrackerFired){
															Config.LogDebug("impression", "11 impression hit");
															impressionTrackerFired = true;
															Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
														}

														// viewable time only counts while at least 50% is visible
														if (visiblePercentage >= 50) {
															// Counts viewable time and fires the 1, 5, 15 and 30
															// second hits with the current percentage.
															startViewabilityCheck(adItem.tracker.viewability_tracker_url, visiblePercentage);

														} else {
															pauseViewabilityCheck();
														}
													} else {
														pauseViewabilityCheck();
													}
												} catch (Exception e) {
													Log.d("viewability", "checking viewability: " + e);
												}
											}}, 0, 250);


								if (kruxFlag){
									fireKruxTracker(adItem);
								}
								fireComscoreTracker(adItem);

								// 3RD PARTY TRACKERS
								fireThirdPartyTrackers(adItem);

								FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

								break;
							} else {
								// NON MRAID
								adWidth = adItem.banner.banner_width;
								adHeight = adItem.banner.banner_height;

								// Builds the WebView banner, whose page-finished callback reports
								// load completion.
								standardBannerAction(adItem, sharedOnClickListener);

								if (kruxFlag){
									fireKruxTracker(adItem);
								}
								fireComscoreTracker(adItem);

								// 3RD PARTY TRACKERS
								fireThirdPartyTrackers(adItem);

								FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

								//post view tracker

								stopwatch = new Chronometer(context);
								mLastStopTime = 0;

								globalTimeTracker = new Chronometer(context);
								mGlobalLastStopTime = 0;

								startGlobalTimer();
								Log.d("viewability", "Fire 0 second visibility tracker");
								fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								pixelsBannerViewabilityDetector.cancel();
								pixelsBannerViewabilityDetector = new Timer();
								pixelsBannerViewabilityDetector.scheduleAtFixedRate(
										new TimerTask() {
											@Override
											public void run() {
												try {
													ViewGroup parentView = (ViewGroup) getParent();
													Rect scrollBounds = new Rect();
													parentView.getHitRect(scrollBounds);
													int visiblePercentage = getVisiblePercent(AdControl.this);
													if (getLocalVisibleRect(scrollBounds) && !appIsInBackground) {

														if (visiblePercentage >= 1 && !impressionTrackerFired){
															Config.LogDebug("impression", "2 impression hit");
															impressionTrackerFired = true;
															Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
														}

														// viewable time only counts while at least 50% is visible
														if (visiblePercentage >= 50) {
															startViewabilityCheck(adItem.tracker.viewability_tracker_url, visiblePercentage);

														} else {
															pauseViewabilityCheck();
														}
													} else {
														pauseViewabilityCheck();
													}
												} catch (Exception e) {
													Log.d("viewability", "checking viewability: " + e);
												}
											}}, 0, 250);

								break;
							}
						} catch (Exception ex){
							Log.d("AdControl","banner error: "+ex);
							break;
						}

					case splashad:
						adWidth = adItem.banner.banner_width;
						adHeight = adItem.banner.banner_height;

						// Splash, crazy and overlay ads open as browser dialogs built by the
						// factory methods and configured in splashBannerInit.
						final ClassicBrowser splashAdBrowser = splashBannerBrowser(adItem, sharedOnClickListener);

						splashBannerInit(adItem, splashAdBrowser);

						if (kruxFlag){
							fireKruxTracker(adItem);
						}
						fireComscoreTracker(adItem);

						// 3RD PARTY TRACKERS
						fireThirdPartyTrackers(adItem);

						FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

						//post view tracker

						stopwatch = new Chronometer(context);
						mLastStopTime = 0;

						globalTimeTracker = new Chronometer(context);
						mGlobalLastStopTime = 0;

						startGlobalTimer();
						Log.d("viewability", "Fire 0 second visibility tracker");
						fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

						pixelsBannerViewabilityDetector.cancel();
						pixelsBannerViewabilityDetector = new Timer();
						pixelsBannerViewabilityDetector.scheduleAtFixedRate(
								new TimerTask() {
									@Override
									public void run() {
										try {

											// A dialog ad counts as fully visible whenever its
											// dialog is showing and the app is in the foreground,
											// so 100 is passed as the percentage.
											if (splashAdBrowser.isShowing() && !appIsInBackground) {

												if (!impressionTrackerFired){
													Config.LogDebug("impression", "3 impression hit");
													impressionTrackerFired = true;
													Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
												}

												startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);

											} else {
												pauseViewabilityCheck();
											}
										} catch (Exception e) {
											Log.d("viewability", "checking viewability: " + e);
										}
									}}, 0, 250);

						break;

					case crazyad:
						try {
							// MRAID INTERSTITIAL CODE
							Config.LogDebug("mraid","mraid? "+adItem.banner.mraid);
							// A non-zero mraid flag shows the interstitial through the MRAID code,
							// while a zero flag opens a full-screen browser dialog.
							if (adItem.banner.mraid!=0) {
								Config.LogDebug("mraid","mraid interstitial detected!");

								adWidth = adItem.banner.banner_width;
								adHeight = adItem.banner.banner_height;

								final String uniqueInterstitialID = adRequestNanoTime;

								final MRAIDInterstitial mraidInterstitial = new MRAIDInterstitial();
								MRAIDInterstitialListener.InterstitialListener	listenerInter = new MRAIDInterstitialListener.InterstitialListener() {

									@Override
									public void onLeaveApplication() {
										Config.LogDebug("mraid", "interstitial onLeaveApplication");

									}

									@Override
									public void onInterstitialShown() {
										Config.LogDebug("mraid", "interstitial onInterstitialShown");
										// Read by setSID(sid, onResumeAd) to skip the reload that
										// would follow returning from the interstitial.
										mraidInterstitialShown = true;
									}

									@Override
									public void onInterstitialLoaded() {
										Config.LogDebug("mraid", "interstitial onInterstitialLoaded");
										if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
										// The interstitial is shown as soon as it has loaded,
										// right after load completion is reported.
										mraidInterstitial.showInterstitial();

										mraidInterstitialShowing = true;
									}

									@Override
									public void onInterstitialFailed(String errorCode) {
										Config.LogDebug("mraid", "interstitial onInterstitialFailed");

										if (onPMAdListener!=null) onPMAdListener.onFailedToLoad(new Exception(errorCode));
									}

									@Override
									public void onInterstitialDismissed() {
										Config.LogDebug("mraid", "interstitial onInterstitialDismissed");
										mraidInterstitialShowing = false;

										SharedPreferences prefs =  context.getSharedPreferences(adItem.banner.bannerid+adRequestNanoTime+"", Context.MODE_PRIVATE);


										// Clears the "view" flag so the poller stops counting
										// viewable time after dismissal.
										prefs.edit().putBoolean("view", false).apply();

										if (onPMAdListener!=null) onPMAdListener.onBrowserClosed();
									}

									@Override
									public void onInterstitialClicked() {
										Config.LogDebug("mraid", "interstitial onInterstitialClicked");
										Commons.logAdEvent(adItem.tracker.click_tracker_url,"Click Tracker");
										if ( adMobDFPClickListener!=null) adMobDFPClickListener.onClick();
									}
								};
								mraidInterstitial.loadInterstitial(context, listenerInter, adItem, uniqueInterstitialID);

								//post impression

								stopwatch = new Chronometer(context);
								mLastStopTime = 0;

								globalTimeTracker = new Chronometer(context);
								mGlobalLastStopTime = 0;

								startGlobalTimer();
								Log.d("viewability", "Fire 0 second visibility tracker");
								fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								pixelsBannerViewabilityDetector.cancel();
								pixelsBannerViewabilityDetector = new Timer();
								pixelsBannerViewabilityDetector.scheduleAtFixedRate(
										new TimerTask() {
											@Override
											public void run() {
												try {
													SharedPreferences prefs =  context.getSharedPreferences(adItem.banner.bannerid+adRequestNanoTime +"", Context.MODE_PRIVATE);
													boolean viewable = 	prefs.getBoolean("view", false);

													if (mraidInterstitialShowing && viewable) {
														if (!impressionTrackerFired){
															Config.LogDebug("impression", "4 impression hit");
															impressionTrackerFired = true;
															Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
														}
														startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);

													} else {
														pauseViewabilityCheck();
													}
												} catch (Exception e) {
													Log.d("viewability", "checking viewability: " + e);
												}
											}}, 0, 250);

								if (kruxFlag){
									fireKruxTracker(adItem);
								}
								fireComscoreTracker(adItem);

								// 3RD PARTY TRACKERS
								fireThirdPartyTrackers(adItem);

								FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

								break;
							} else {
								// NON MRAID INTERSTITIAL CODE
								adWidth = adItem.banner.banner_width;
								adHeight = adItem.banner.banner_height;

								// The non-MRAID interstitial uses a full-screen browser configured
								// like a splash ad, but keeps the feed's close_button setting.
								final ClassicBrowser crazyAdBrowser = crazyBannerBrowser(adItem, sharedOnClickListener);

								splashBannerInit(adItem, crazyAdBrowser);

								if (kruxFlag){
									fireKruxTracker(adItem);
								}
								fireComscoreTracker(adItem);

								// 3RD PARTY TRACKERS
								fireThirdPartyTrackers(adItem);

								FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

								//post view tracker

								stopwatch = new Chronometer(context);
								mLastStopTime = 0;

								globalTimeTracker = new Chronometer(context);
								mGlobalLastStopTime = 0;

								startGlobalTimer();
								Log.d("viewability", "Fire 0 second visibility tracker");
								fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								pixelsBannerViewabilityDetector.cancel();
								pixelsBannerViewabilityDetector = new Timer();
								pixelsBannerViewabilityDetector.scheduleAtFixedRate(
										new TimerTask() {
											@Override
											public void run() {
												try {

													if (crazyAdBrowser.isShowing() && !appIsInBackground) {

														if (!impressionTrackerFired){
															Config.LogDebug("impression", "5 impression hit");
															impressionTrackerFired = true;
															Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
														}

														startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);

													} else {
														pauseViewabilityCheck();
													}
												} catch (Exception e) {
													Log.d("viewability", "checking viewability: " + e);
												}
											}}, 0, 250);

								break;
							}
						} catch (Exception ex) {
							Log.d("AdControl","interstitial error: "+ex);
							break;
						}

					// Overlay ads fire their view tracker at once and start no viewability poller.
					case overlayad:
						adWidth = adItem.banner.banner_width;
						adHeight = adItem.banner.banner_height;

						final ClassicBrowser overlayAdBrowser = overlayBannerBrowser(adItem, sharedOnClickListener);

						splashBannerInit(adItem, overlayAdBrowser);

						if (kruxFlag){
							fireKruxTracker(adItem);
						}
						fireComscoreTracker(adItem);

						// 3RD PARTY TRACKERS
						fireThirdPartyTrackers(adItem);

						FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

						Config.LogDebug("impression", "6 impression hit");
						Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");

						break;

					case nativevideoad:
						// Load completion is reported before the player exists.
						// setupMediaControlLayout sizes from adRootAdItem, which setSID stored
						// before posting this ad.
						if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
						setupMediaControlLayout(context, language);
						adWidth = adItem.banner.banner_width;
						adHeight = adItem.banner.banner_height;

						// Fetches the replay icon in the background, and onPostExecute sets it on
						// the replay overlay image.
						new DownloadImage().execute("http://cdn.example/automation_test/replay.png");

						// Sets videoLink, which initMediaPlayer polls for once the surface exists.
						nativeVideoAdBannerAction(adItem);

						if (kruxFlag){
							fireKruxTracker(adItem);
						}
						fireComscoreTracker(adItem);

						// 3RD PARTY TRACKERS
						fireThirdPartyTrackers(adItem);

						FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

						//post view tracker

						stopwatch = new Chronometer(context);
						mLastStopTime = 0;

						globalTimeTracker = new Chronometer(context);
						mGlobalLastStopTime = 0;

						startGlobalTimer();
						Log.d("viewability", "Fire 0 second visibility tracker");
						fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

						pixelsBannerViewabilityDetector.cancel();
						pixelsBannerViewabilityDetector = new Timer();
						pixelsBannerViewabilityDetector.scheduleAtFixedRate(
								new TimerTask() {
									@Override
									public void run() {
										try {
											ViewGroup parentView = (ViewGroup) getParent();
											Rect scrollBounds = new Rect();
											parentView.getHitRect(scrollBounds);
											int visiblePercentage = getVisiblePercent(AdControl.this);
											if (getLocalVisibleRect(scrollBounds) && !appIsInBackground) {

												if (visiblePercentage >= 1 && !impressionTrackerFired){
													Config.LogDebug("impression", "10 impression hit");
													impressionTrackerFired = true;
													Commons.logAdEvent(adItem.tracker.view_tracker_url,"View Tracker");
												}

												// viewable time only counts while at least 50% is visible
												if (visiblePercentage >= 50) {
													startViewabilityCheck(adItem.tracker.viewability_tracker_url, visiblePercentage);

												} else {
													pauseViewabilityCheck();
												}
											} else {
												pauseViewabilityCheck();
											}
										} catch (Exception e) {
											Log.d("viewability", "checking viewability: " + e);
										}
									}}, 0, 250);

						break;

					// An unknown banner type reports failure. For a mediated ad the report goes
					// through runOnUiThread, which needs an Activity context, and a failure to
					// post is only logged.
					default:
						if (onPMAdListener!=null) {
							if(adMobDFPClickListener!=null) {

								try {
									((Activity) context).runOnUiThread(new Runnable(){
										public void run(){
											onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
										}
									});
								} catch (Exception ex) {
									Config.LogDebug("AdControl", "mediation onfailedtoload error: "+ex);
								}

							} else {
								onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
							}
						}
						break;
				}
			}

		} else {
			// The ad had no content URL, so nothing is rendered and no tracker fires.
			if (onPMAdListener!=null) {
				if(adMobDFPClickListener!=null) {
					try {

						((Activity) context).runOnUiThread(new Runnable(){
							public void run(){
								onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
							}
						});
					} catch (Exception ex) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: "+ex);
					}
				} else {
					onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
				}
			}
		}
	}

	// Replaces each __name__ placeholder of the tracker URL with the matching value and sends one
	// GET on a new thread. For example, "a=__va__&t=__vat__&p=__vap__&s=__vatt__&x=__zz__" with
	// (1, 5, 72, 5230) becomes "a=1&t=5&p=72&s=5.23&x=__zz__". Unknown placeholders are left as
	// they are because appendReplacement is skipped for them and the next append copies them
	// unchanged.
	private void fireViewabilityTracker(String viewability_tracker_url, final int isViewable, final int viewableTime, final int viewablePercentage, long totalViewableTime) {

		// Milliseconds to seconds; for example, 5230 gives 5.23.
		final double timeInSeconds = (totalViewableTime / 1000.0);

		// substitutions for the __va__, __vat__, __vap__ and __vatt__ placeholders in the tracker url

		Map<String, String> replacements = new HashMap<String, String>() {{
			put("va", isViewable+"");
			put("vat", viewableTime+"");
			put("vap", viewablePercentage+"");
			put("vatt", timeInSeconds+"");
		}};

		StringBuffer sb = new StringBuffer();
		try {
			Pattern percentagePattern = Pattern.compile("__(.+?)__");
			Matcher matcher = percentagePattern.matcher(viewability_tracker_url);
			while (matcher.find()) {
				if (replacements.get( matcher.group(1))!=null){
					matcher.appendReplacement(sb, replacements.get(matcher.group(1)));
				}
			}
			// If the URL is null the matcher throws and the buffer stays empty, so the request
			// thread then fails on an empty URL, and both failures are silent.
			matcher.appendTail(sb);
		} catch (Exception ex)
		{

		}

		final String toBeFired = (sb.toString());

		// Opening the input stream sends the request. The response body is never read, there is no
		// retry, and every error is swallowed.
		Thread t = new Thread(new Runnable(){
			public void run(){
				try {
					URL url = new URL(toBeFired);

					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					try {
						BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
				} catch (Exception ex){

				}
			}
		});
		t.start();

	}

	// The paused flag makes repeated calls from the 250 ms poller a no-op. Because paused starts
	// true, a pause before the first start does nothing.
	private void pauseViewabilityCheck() {
		try {

			if (!paused) {
				Config.LogDebug("viewability", "stop viewability");
				chronometerPause();
				paused = true;
				running = false;
			}
		} catch (Exception e) {
			Config.LogDebug("viewability", "error with timer: " + e);
		}
	}

	// Starts the per-ad total-time stopwatch if it is not already running. With
	// mGlobalLastStopTime at 0 the base is the current time, and the resume branch shifts the base
	// by the time spent stopped.
	private void startGlobalTimer() {
		if (globalTimerRunning==false) {

			if (mGlobalLastStopTime == 0) {
				globalTimeTracker.setBase(SystemClock.elapsedRealtime());
			} else {
				globalIntervalOnPause = SystemClock.elapsedRealtime() - mGlobalLastStopTime;
				globalTimeTracker.setBase(globalTimeTracker.getBase() + globalIntervalOnPause);
			}

			Config.LogDebug("viewability", "Global timer started!");
			globalTimeTracker.start();
			globalTimerRunning = true;
			globalTimerPaused = false;
		}
	}

	// Called every 250 ms while the ad is at least half visible. The stopwatch counts only visible
	// time, because each resume moves its base forward by the paused interval. Each milestone
	// fires once, carrying the viewable flag 1, the milestone in seconds, the current percentage
	// and the time since the global base. At 30 seconds the poller is cancelled, which also ends
	// the impression checks for this ad.
	private void startViewabilityCheck(final String viewabilityTrackerURL, final int visiblePercentage) {

		if (!running) {
			chronometerStart();
			running = true;
			paused = false;
		}
		elapsedMillis = SystemClock.elapsedRealtime() - stopwatch.getBase();
		if ((elapsedMillis >= 1000) && (!adControl1SecondViewed)) {
			adControl1SecondViewed = true;
			Config.LogDebug("viewability", "1 second marked");
			long totalViewableTimeElapsed;
			totalViewableTimeElapsed = SystemClock.elapsedRealtime() - globalTimeTracker.getBase();
			fireViewabilityTracker(viewabilityTrackerURL, 1, 1, visiblePercentage, totalViewableTimeElapsed);
		}
		if ((elapsedMillis >= 5000) && (!adControl5SecondsViewed)) {
			adControl5SecondsViewed = true;
			Config.LogDebug("viewability", "5 second marked");
			long totalViewableTimeElapsed;
			totalViewableTimeElapsed = SystemClock.elapsedRealtime() - globalTimeTracker.getBase();
			fireViewabilityTracker(viewabilityTrackerURL, 1, 5, visiblePercentage, totalViewableTimeElapsed);
		}
		if ((elapsedMillis >= 15000) && (!adControl15SecondsViewed)) {
			adControl15SecondsViewed = true;
			Config.LogDebug("viewability", "15 second marked");
			long totalViewableTimeElapsed;
			totalViewableTimeElapsed = SystemClock.elapsedRealtime() - globalTimeTracker.getBase();
			fireViewabilityTracker(viewabilityTrackerURL, 1, 15, visiblePercentage, totalViewableTimeElapsed);
		}
		// The 30-second check also cancels the poller, so after it no more viewability or
		// impression checks run for this ad.
		if (elapsedMillis >= 30000) {
			if (!adControl30SecondsViewed) {
				adControl30SecondsViewed = true;
				Config.LogDebug("viewability", "30 second marked");
				long totalViewableTimeElapsed;
				totalViewableTimeElapsed = SystemClock.elapsedRealtime() - globalTimeTracker.getBase();
				fireViewabilityTracker(viewabilityTrackerURL, 1, 30, visiblePercentage, totalViewableTimeElapsed);
			}
			Log.d("viewability", "terminated");
			pixelsBannerViewabilityDetector.cancel();
		}
	}

	public void setSID(String sid, double latitude, double longitude) {
		Config.LogDebug("AdControl", "set SID with GPS, latitude:"+latitude+" longitude:"+longitude);
		// Stored as "latitude,longitude", for example "22.3,114.1". The field is static, so later
		// requests from any control carry it until init clears it.
		Commons.gpsLocation = ""+latitude+","+longitude;
		setSID(sid);
	}

	// onResumeAd is only logged. If an MRAID interstitial was shown and the window went GONE
	// since, this call is skipped once and both flags are cleared, so the next call loads
	// normally.
	public void setSID(String sid, boolean onResumeAd) {
		Config.LogDebug("AdControl", "onResumeAd: "+onResumeAd);

		if (mraidInterstitialShown && appPausedState) {
			Config.LogDebug("AdControl", "block due to onResume.");
			mraidInterstitialShown = false;
			appPausedState = false;
			return;
		}

		Config.LogDebug("AdControl", "call permitted.");
		setSID(sid);

	}

	// Accepts only ids made of digits. A numeric id is first checked against the login window,
	// then registered for orientation and dialog tracking, and its feed fetch is queued on the
	// worker. The parsed ad is posted to onFeedCompleted. A null or non-numeric id reports failure
	// with a null exception.
	public void setSID(final String sid) {

		if (sid!=null && sid.matches("[0-9]+")) {
			/** CHECK LOGIN STATUS*/
			if (Config.MediaLoginTimeStamp>0) {

				// Seconds since the epoch, compared with the login timestamp. For a stamp of 1000,
				// a call at 1030 is dropped with no callback, while a call at 1060 clears the
				// stamp and proceeds.
				int ts = (int)(System.currentTimeMillis()/1000);

				if (ts-Config.MediaLoginTimeStamp<60) {
					Config.LogDebug(AdControl.class.getSimpleName(), "Media login not expiry yet");
					return;
				} else {
					Config.MediaLoginTimeStamp=0;
				}
			}

			SID=sid;

			Config.LogDebug(AdControl.class.getSimpleName(), "SID:"+SID);

			/** TRACK ORIENTATION AND DIALOGS FOR THIS SID **/

			if (!Commons.containSID(sid)){
				// Only an id not seen before is registered, so the stored rotation and dialog list
				// of a known id are kept.
				Commons.setOrientationBySID(sid, display.getOrientation());
				Commons.setOpenedDialogsBySID(sid, new ArrayList<Dialog>());
			}

			singleTp.execute(new Runnable() {
				public void run() {

					try {

						CommonXMLHandler mCommonXMLHandler=new CommonXMLHandler();

						final AdRootAndAdjxml<AdRoot> result = mCommonXMLHandler.update(context, sid);

						try {
							// The raw ad XML is kept for fireThirdPartyTrackers, which extracts
							// tracker URLs from it with a regex.
							adjxmlFile = result.getAdjxmlValue();
							adRootAdItem = result.getAdrootValue();
						}catch (Exception ex){
							Config.LogDebug("AdControl", "passing result: "+result.getAdrootValue());
						}

						try {
							// Falls back to 0 when there is no banner, which keeps the
							// surfaceCreated poller waiting.
							bannerID = adRootAdItem.banner.bannerid;
						} catch (Exception ex){
							bannerID = 0;
						}

						if (result!=null) {

							handler.post(new Runnable() {
								public void run() {

									try {
										Config.LogDebug("AdControl", "passing result: "+result.getAdrootValue());
										// Any exception while rendering the ad is reported as
										// "Return item is empty".
										onFeedCompleted(result.getAdrootValue());
									} catch (Exception ex) {
										Config.LogDebug("AdControl", "onFeedCompleted Error");
										if (onPMAdListener!=null) {
											if(adMobDFPClickListener!=null) {
												try {
													((Activity) context).runOnUiThread(new Runnable(){
														public void run(){
															onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
														}
													});
												} catch (Exception ez) {
													Config.LogDebug("AdControl", "mediation onfailedtoload error: "+ez);
												}
											} else {
												onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
											}
										}
									}

									// Writes the enum name back into banner_type, which is the
									// string that onMeasure compares with the native video type.
									String bannerType = result.getAdrootValue().banner.getBannerType().toString();
									Config.LogDebug("AdControl", "adrootaditem bannertype = "+bannerType);
									adRootAdItem.banner.banner_type = bannerType;

									// Native video is rendered first and then reported as failed
									// below KitKat, where onMeasure gives it a 0x0 size.
									if (result.getAdrootValue().banner.getBannerType() == AdRoot.Banner.ContentType.nativevideoad &&(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)){
										try {
											((Activity) context).runOnUiThread(new Runnable(){
												public void run(){
													onPMAdListener.onFailedToLoad(new Exception("Video Ad only supported on Android 4.4+"));
												}
											});
										} catch (Exception ex) {
											Config.LogDebug("AdControl", "videoad onfailedtoload error: "+ex);
										}
									}
								}
							});

						} else {
							Config.LogDebug("AdControl", "XML Null Result");
						}
					} catch (Exception ex) {
						// A failure in fetching or parsing is reported through runOnUiThread in
						// both branches, because this code runs on the worker thread.
						Config.LogDebug("AdControl", "SID Can not be set");
						if (onPMAdListener!=null) {
							if(adMobDFPClickListener!=null) {
								try {
									((Activity) context).runOnUiThread(new Runnable(){
										public void run(){
											onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
										}
									});
								} catch (Exception ex1) {
									Config.LogDebug("AdControl", "mediation onfailedtoload error: "+ex1);
								}
							} else {
								try {
									((Activity) context).runOnUiThread(new Runnable(){
										public void run(){
											onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
										}
									});
								} catch (Exception ex1) {
									Config.LogDebug("AdControl", "ERROR_RETURN_ITEM_EMPTY error: "+ex1);
								}
							}
						}
					}
				}
			});

			// Queued after the feed task on the same single thread, so the zips start only once
			// the feed fetch has finished.
			if (preCacheEnabled) initPrecacheHandler(sid);
		} else {
			Config.LogDebug("AdControl", "Error SID:"+sid);
			if (onPMAdListener!=null) {
				if(adMobDFPClickListener!=null) {
					try {
						((Activity) context).runOnUiThread(new Runnable(){
							public void run(){
								onPMAdListener.onFailedToLoad(null);
							}
						});
					} catch (Exception ex1) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: "+ex1);
					}
				} else {
					onPMAdListener.onFailedToLoad(null);
				}
			}
		}


	}


	// Resets the login timestamp so the first setSID after activity creation is not held back.
	protected static void onCreate(Activity activity, Bundle savedInstanceState, String appkey) {
		Config.MediaLoginTimeStamp=0;

	}

	protected static void onResume() {

	}

	protected static void onSaveInstanceState(Bundle outState) {

	}

	// Not static: android.view.View holds a hidden public instance method of this signature.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// Forwards activity destruction to SocialMediaUtil.
	protected static void onDestroy(){
		SocialMediaUtil.onDestroy();
	}

	public static void setWeiboKey(String appkey){

	}

	// The callback URL is the oauth scheme followed by the app key, and all three values are
	// static fields of SocialMediaUtil.
	public static void setTwitterKey(String appkey, String appsecret){
		SocialMediaUtil.twitter_appkey = appkey;
		SocialMediaUtil.twitter_appsecret = appsecret;
		SocialMediaUtil.TWITTER_CALLBACK_URL = "oauth://" + appkey;
	}



	// VIDEO AD

	int stopPosition = 0;

	// A new player is created by each initMediaPlayer call and released by surfaceDestroyed or the
	// error handler.
	MediaPlayer player;
	private Timer trackerTimer; // the tracker check of the current player
	String seeMoreURL = "";
	String videoLink = "";
	RelativeLayout relativeLayoutReplayOverlay;
	// Covers the video with a spinner until trackerFireHandler sees playback move past position 0.
	RelativeLayout relativeLayoutProgressSpinnerOverlay;
	FrameLayout videoSurfaceFrameLayoutContainer;

	// Static and shared by all controls. It stays true for 2 seconds after an error restart so
	// that a burst of errors restarts the player only once.
	public static AtomicBoolean rebootPlayer = new
			AtomicBoolean(false);
	// Static. The one-second visibility checker cancels itself at its next tick once this is
	// false.
	public static AtomicBoolean runIntersectChecker = new
			AtomicBoolean(true);

	// Clears PREPARED so the checker leaves the player alone until onPrepared fires again, and
	// re-allows the checker. A checker that has already cancelled itself stays cancelled until
	// initMediaPlayer schedules a new one.
	public void handleVideoResume(){
		Log.d("vidstate", "videoAd handle resume");
		PREPARED = false;
		runIntersectChecker.set(true);
	}

	// Clears the saved playback state in the file named from the banner id; for example, banner 42
	// uses "42pixels.mediaplayer". It also stops the visibility checker.
	public void handleVideoCleanup(){
		Log.d("vidstate", "videoAd cleanup:"+bannerID+"pixels.mediaplayer");

		SharedPreferences prefs =  context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);

		prefs.edit().putInt("position", 0).apply();
		prefs.edit().putInt("resume", 0).apply();

		prefs.edit().putBoolean("completion25", false).apply();
		prefs.edit().putBoolean("completion50", false).apply();
		prefs.edit().putBoolean("completion75", false).apply();
		prefs.edit().putBoolean("completion100", false).apply();
		prefs.edit().putBoolean("threesecs", false).apply();

		runIntersectChecker.set(false);
	}

	// Clears the same saved state as handleVideoCleanup but leaves the visibility checker running.
	public void clearVideoLogs(){
		Log.d("vidstate", "clearing video logs: "+bannerID+"pixels.mediaplayer");


		SharedPreferences prefs =  context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);

		prefs.edit().putInt("position", 0).apply();
		prefs.edit().putInt("resume", 0).apply();

		prefs.edit().putBoolean("completion25", false).apply();
		prefs.edit().putBoolean("completion50", false).apply();
		prefs.edit().putBoolean("completion75", false).apply();
		prefs.edit().putBoolean("completion100", false).apply();
		prefs.edit().putBoolean("threesecs", false).apply();

	}

	// The input is in degrees: landscape is within THRESHOLD of 90, and portrait is within
	// THRESHOLD of 0 or 360.
	private boolean isLandscape(int orientation) {
		return ((orientation>=90-THRESHOLD) && (orientation<=90+THRESHOLD));
	}
	private boolean isPortrait(int orientation) {
		return (((orientation>=360-THRESHOLD) && (orientation<=360)) || ((orientation>=0) && orientation<=THRESHOLD));
	}

	// Builds the inline video UI on the main thread: a frame holding the SurfaceView, the spinner
	// overlay and the replay overlay, added to this control and shown. Surface callbacks go to
	// this class, so surfaceCreated starts the player. A click on the replay overlay replays the
	// video, and a click anywhere else on the control opens the full-screen browser.
	private void setupMediaControlLayout(Context context, Commons.Language language){

		Log.d("PixelMediaControl", "init media control");


		// START THE CHECK FOR THE PLAYER
		runIntersectChecker.set(true);
		DisplayMetrics metrics = new DisplayMetrics();
	       /* Get screen width and height in pixels */
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		videoSurfaceFrameLayoutContainer = new FrameLayout(context);

		final int scaleFactor = (int)getVideoScalingFactor(adRootAdItem.banner.banner_width);

		int smallestside = 0;
		if (metrics.widthPixels<metrics.heightPixels){
			smallestside = metrics.widthPixels;
		} else {
			smallestside = metrics.heightPixels;
		}

		// The frame is the smaller screen side wide and that side divided by 1.8 high, for example
		// 1080 by 600, which matches onMeasure's native video size.
		RelativeLayout.LayoutParams frameLayoutParam = new RelativeLayout.LayoutParams(smallestside, (int)(smallestside/1.8));
		videoSurfaceFrameLayoutContainer.setLayoutParams(frameLayoutParam);

		final SurfaceView videoSurface = new SurfaceView(context);
		RelativeLayout.LayoutParams surfaceViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoSurface.setLayoutParams(surfaceViewLayoutParam);

		videoSurface.setVisibility(View.VISIBLE);



		videoSurfaceFrameLayoutContainer.addView(videoSurface);



		relativeLayoutReplayOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutReplayOverlay.setLayoutParams(relLayoutParam);
		relativeLayoutReplayOverlay.setBackgroundColor(Color.parseColor("#80000000")); // semi-transparent black
		relativeLayoutReplayOverlay.setGravity(Gravity.CENTER);
		relativeLayoutReplayOverlay.setVisibility(View.GONE); // initially hidden, shown at the end of the video


		replayOverlayImageView = new ImageView(context);

		RelativeLayout.LayoutParams imageViewLayoutParams = null;

		// The icon size is in raw pixels, chosen by density bucket, and unlisted densities use
		// 150.
		switch(getResources().getDisplayMetrics().densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				Log.d("isTabletDevice", "DENSITY_LOW");
				imageViewLayoutParams = new RelativeLayout.LayoutParams(60, 60);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				Log.d("isTabletDevice", "DENSITY_MEDIUM");

				imageViewLayoutParams = new RelativeLayout.LayoutParams(70, 70);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				Log.d("isTabletDevice", "DENSITY_HIGH");

				imageViewLayoutParams = new RelativeLayout.LayoutParams(80, 80);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				Log.d("isTabletDevice", "DENSITY_XHIGH");
				imageViewLayoutParams = new RelativeLayout.LayoutParams(110, 110);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				Log.d("isTabletDevice", "DENSITY_XXHIGH");
				imageViewLayoutParams = new RelativeLayout.LayoutParams(150, 150);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				Log.d("isTabletDevice", "DENSITY_XXXHIGH");
				imageViewLayoutParams = new RelativeLayout.LayoutParams(150, 150);
				break;
			default:
				Log.d("isTabletDevice", "DENSITY_DEFAULT");
				imageViewLayoutParams = new RelativeLayout.LayoutParams(150, 150);
				break;
		}


		// -1 is RelativeLayout.TRUE, which turns the rule on.
		imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		replayOverlayImageView.setLayoutParams(imageViewLayoutParams);
		relativeLayoutReplayOverlay.addView(replayOverlayImageView);

		TextView textViewReplay = new TextView(context);
		RelativeLayout.LayoutParams textViewLayoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewReplay.setText("Replay");
		textViewReplay.setTextSize(20);
		textViewReplay.setTextColor(Color.parseColor("#FFFFFF"));
		textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, replayOverlayImageView.getId());
		// The left margin of the text is chosen per density to clear the icon; for example, xhdpi
		// pairs a 110 px icon with a 140 px margin.
		switch(getResources().getDisplayMetrics().densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				Log.d("isTabletDevice", "DENSITY_LOW");
				textViewLayoutParams.setMargins(70,0,0,0);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				Log.d("isTabletDevice", "DENSITY_MEDIUM");
				textViewLayoutParams.setMargins(80,0,0,0);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				Log.d("isTabletDevice", "DENSITY_HIGH");
				textViewLayoutParams.setMargins(130,0,0,0);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				Log.d("isTabletDevice", "DENSITY_XHIGH");
				textViewLayoutParams.setMargins(140,0,0,0);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				Log.d("isTabletDevice", "DENSITY_XXHIGH");
				textViewLayoutParams.setMargins(170, 0, 0, 0);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				Log.d("isTabletDevice", "DENSITY_XXXHIGH");
				textViewLayoutParams.setMargins(170, 0, 0, 0);
				break;
			default:
				Log.d("isTabletDevice", "DENSITY_DEFAULT");
				textViewLayoutParams.setMargins(170,0,0,0);
				break;
		}
		textViewReplay.setLayoutParams(textViewLayoutParams);

		relativeLayoutReplayOverlay.addView(textViewReplay);

		relativeLayoutProgressSpinnerOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams relLayoutProgressSpinnerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutProgressSpinnerOverlay.setLayoutParams(relLayoutProgressSpinnerParam);
		relativeLayoutProgressSpinnerOverlay.setBackgroundColor(Color.parseColor("#80000000")); // semi-transparent black
		relativeLayoutProgressSpinnerOverlay.setGravity(Gravity.CENTER);

		ProgressBar loadingSpinner = new ProgressBar(context);
		RelativeLayout.LayoutParams actualSpinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		actualSpinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		loadingSpinner.setLayoutParams(actualSpinnerLayoutParams);

		relativeLayoutProgressSpinnerOverlay.addView(loadingSpinner);

		// Children are drawn in the order they are added, so the replay overlay sits above the
		// spinner.
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutProgressSpinnerOverlay);
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutReplayOverlay);

		addView(videoSurfaceFrameLayoutContainer);
		setVisibility(View.VISIBLE);

		this.invalidate();
		Log.d("PixelMediaControl", "setContentView!!!");
		relativeLayoutReplayOverlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				replayVideo();
			}
		});

		// This listener covers the whole control, and a tap also counts as a mediated click when a
		// DFP listener is set.
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Log.d("state", "videoTouched");
				toggleFullScreen();

				if (adMobDFPClickListener!=null) adMobDFPClickListener.onClick();
			}
		});

		SurfaceHolder videoHolder = videoSurface.getHolder();
		videoHolder.addCallback(this);
	}

	public void setVideoLink(String link) {
		videoLink = link;
	}

	public void setSeeMoreURL(String url) {
		seeMoreURL = url;
	}

	// set once the player has finished preparing
	static boolean PREPARED = false;


	// Needs videoLink. While it is empty, the method reschedules itself every second on a new
	// Timer until nativeVideoAdBannerAction sets it. Otherwise it builds a muted player on the
	// holder and prepares it asynchronously, and onPrepared sets PREPARED. It then starts two
	// 1-second timers: one runs the visibility checker and the other runs the quartile trackers.
	// Data source errors are only logged, and prepareAsync then fails on its own.
	public void initMediaPlayer(final SurfaceHolder holder) {

		if (!videoLink.equals("")) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				player.setDataSource(context, Uri.parse(videoLink));
			} catch (IllegalArgumentException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (SecurityException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (IllegalStateException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (IOException e) {
				Log.d("MediaPlayer", e.toString());
			}

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					PREPARED = true;
				}
			});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

					try {
						// A completion while not prepared or at position 0 is ignored. Otherwise
						// the player pauses and the replay overlay appears.
						if (PREPARED && (player.getCurrentPosition() !=0)) {
							Log.d("overlay", "onCompletion and Prepared: "+player.getCurrentPosition());
							player.pause();

							Log.d("overlay", "visible");

							if (	relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.GONE ||
									relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.INVISIBLE
									) {
								((Activity) context).runOnUiThread(new Runnable(){
									public void run(){
										relativeLayoutReplayOverlay.setVisibility(RelativeLayout.VISIBLE);
										player.pause();
									}
								});

							}
						}
					} catch (Exception ex) {
						Log.d("overlay", "error: "+ex);

					}

				}
			});

			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {


				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					// While a restart is in progress further errors are ignored. Otherwise the
					// player is released and rebuilt on the same holder, and the flag blocks new
					// restarts for 2 seconds. Returning true marks the error as handled, so
					// MediaPlayer does not go on to call the completion listener.
					if (!rebootPlayer.get()) {
						String errorWhat = "";
						String errorExtra = "";
						switch (what) {
							case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
								errorWhat = "MEDIA_ERROR_UNSUPPORTED";
								break;
							case MediaPlayer.MEDIA_ERROR_MALFORMED:
								errorWhat = "MEDIA_ERROR_MALFORMED";
								break;
							case MediaPlayer.MEDIA_ERROR_IO:
								errorWhat = "MEDIA_ERROR_IO";
								break;
							case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
								errorWhat = "MEDIA_ERROR_TIMED_OUT";
								break;
							case MediaPlayer.MEDIA_ERROR_UNKNOWN:
								errorWhat = "MEDIA_ERROR_UNKNOWN";
								break;
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								errorWhat = "MEDIA_ERROR_SERVER_DIED";
								break;
							default:
								errorWhat = "unknown";
								break;
						}
						switch (extra) {
							case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
								errorExtra = "MEDIA_ERROR_UNSUPPORTED";
								break;
							case MediaPlayer.MEDIA_ERROR_MALFORMED:
								errorExtra = "MEDIA_ERROR_MALFORMED";
								break;
							case MediaPlayer.MEDIA_ERROR_IO:
								errorExtra = "MEDIA_ERROR_IO";
								break;
							case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
								errorExtra = "MEDIA_ERROR_TIMED_OUT";
								break;
							case MediaPlayer.MEDIA_ERROR_UNKNOWN:
								errorExtra = "MEDIA_ERROR_UNKNOWN";
								break;
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								errorExtra = "MEDIA_ERROR_SERVER_DIED";
								break;
							default:
								errorExtra = "unknown";
								break;
						}

						player.release();
						initMediaPlayer(holder);
						rebootPlayer.set(true);

						Timer t = new Timer();

						t.schedule(new TimerTask() {
							             @Override
							             public void run()
							             {
								             rebootPlayer.set(false);
							             }
						           },
								2000);

					}
					return true;
				}
			});

			player.setDisplay(holder);
			// Muting the video player
			player.setVolume(0, 0);
			try {

				// prepareAsync returns at once, and nothing may drive the player until onPrepared
				// sets PREPARED.
				player.prepareAsync();

			} catch (Exception ex){
				Log.d("PixelsMediaControl", "async: "+ex);
			}

			// Each call schedules its own checker, and no reference to it is kept. It stops only
			// through runIntersectChecker.
			final Timer t = new Timer();
			t.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							try {
								View parentView = (ViewGroup) getParent();
								periodicPlayerCheck(parentView, videoSurfaceFrameLayoutContainer);
								if (runIntersectChecker.get()==false) {
									Log.d("intersect", "cancelling intersection check.");
									t.cancel();
								}
							}
							catch(Exception ex) {
								Log.d("PixelsMediaControl", "player check error: "+ex);
							}
						}
					},
					0, 1000);

			// Only one tracker timer is kept. The previous one is cancelled here, and
			// surfaceDestroyed cancels the current one.
			if (trackerTimer != null) trackerTimer.cancel();
			Timer t2 = trackerTimer = new Timer();
			t2.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							trackerFireHandler();
						}
					},
					0, 1000);

		} else {

			// Wait for video url to be received

			Timer t = new Timer();
			t.schedule(new TimerTask() {
				           @Override
				           public void run() {
					           Log.d("MediaPlayer", "Video url not recieved yet. Waiting...");
					           try {
						           initMediaPlayer(holder);
					           } catch (Exception ex) {
						           Log.d("PixelsMediaControl", "Timer task error: "+ex);
					           }
				           }
			           },
					1000);
		}

	}

	// Synchronized because only one tick runs at a time. Thresholds use integer math on the
	// duration; for example, 30000 ms gives 7500, 15000 and 22500, and the 100% hit fires from
	// 29000 on. Nothing fires until the position leaves 0 and the duration is at least 4 ms. Each
	// hit sends the activity tracker prefix plus an event code, a slash and a yyyyMMddHHmmss
	// timestamp. The fired flags are saved and restored around surface recreation, so each event
	// fires once per video.
	private synchronized void trackerFireHandler() {
		try {
			Log.d("inlineVideo", "current pos: "+player.getCurrentPosition());
			Log.d("inlineVideo", "player duration: "+player.getDuration());

			double percent25 = (player.getDuration()*25/100);
			double percent50 = (player.getDuration()*50/100);
			double percent75 = (player.getDuration()*75/100);
			double percentComplete = player.getDuration();

			if (player.getCurrentPosition()!=0 && percent25 >0 && percent50 >0 &&  percent75 >0) {

				// The spinner is hidden once playback has advanced, and loadingIsGone then allows
				// the full-screen browser to open.
				if (relativeLayoutProgressSpinnerOverlay.getVisibility() == FrameLayout.VISIBLE) {
					Log.d("overlay", "loading GONE");

					((Activity) context).runOnUiThread(new Runnable(){
						public void run(){
							relativeLayoutProgressSpinnerOverlay.setVisibility(RelativeLayout.GONE);
							loadingIsGone = true;
						}
					});
				}

				// Code 2 marks three seconds played. Codes 4 to 7 are the quartiles, 3 is full
				// screen and 1 is replay.
				if (!threeSecondTrackerFired && player.getCurrentPosition()>=3000){
					threeSecondTrackerFired = true;
					Log.d("thatracker", "threeSecondTracker Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker+"2/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "3 Second Activity Tracker");
				}


				if (!completion25Fired && player.getCurrentPosition()>=percent25){
					completion25Fired = true;
					Log.d("thatracker", "completion25Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker+"4/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 25%");
				}

				if (!completion50Fired && player.getCurrentPosition()>=percent50){
					completion50Fired = true;
					Log.d("thatracker", "completion50Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker+"5/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now),"Activity Tracker 50%");
				}

				if (!completion75Fired && player.getCurrentPosition()>=percent75){
					completion75Fired = true;
					Log.d("thatracker", "completion75Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker+"6/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now),"Activity Tracker 75%");
				}

				// Completion fires within the last second because the final position reported
				// before the end can fall short of the duration.
				if (!completion100Fired && player.getCurrentPosition()>=(percentComplete)-1000){
					completion100Fired = true;
					Log.d("thatracker", "completion100Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker+"7/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now),"Activity Tracker 100%");
				}
			}
		} catch (Exception ex) {
			Log.d("PixelsMediaControl", "player check error: "+ex);
		}

	}

	// Constructing the VideoAdBrowser opens the full-screen player, starting at timeToStartPlaying
	// seconds, with the current replay state.
	private void inlineVideoBannerBrowser(AdRoot adItem, View.OnClickListener sharedOnClickListener, String videoLink, String seemoreURL, double timeToStartPlaying, String clickLandingTrackerURL, String replayActivityTrackerURL) {
		final VideoAdBrowser adBroswer = new VideoAdBrowser(context, language, adItem, null, onDialogCreateListener, videoLink, seemoreURL, timeToStartPlaying, clickLandingTrackerURL, trimmedActivityTracker, bannerID, replayAlreadyClicked);
	}

	// isFullScreen returns the opposite of mFullScreen, which is never changed in this class, and
	// setFullScreen does not read its argument, so each tap takes the same path.
	public void toggleFullScreen() {
		Log.v("FullScreen","-----------------click toggleFullScreen-----------");
		setFullScreen(isFullScreen());
	}
	private boolean mFullScreen=true;
	public boolean isFullScreen(){
		if(mFullScreen){
			Log.v("FullScreen","--set icon full screen--");
			return false;
		}
		Log.v("FullScreen","--set icon small full screen--");
		return true;
	}

	public void setFullScreen(boolean fullScreen){

		// Opens only once both URLs are set and the spinner is gone. The player position is passed
		// in whole seconds, and the full-screen tracker (code 3) fires first.
		if (!(videoLink.equals("")) && !(seeMoreURL.equals("")) && loadingIsGone) {
			try {
				currentPlayerTime = player.getCurrentPosition()/1000;

				Date now = new Date();

				Commons.logAdEvent(trimmedActivityTracker+"3/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now),"Fullscreen Activity Tracker");
				inlineVideoBannerBrowser(adRootAdItem, sharedOnClickListener, videoLink, seeMoreURL, currentPlayerTime, adRootAdItem.tracker.click_tracker_url, trimmedActivityTracker);


			} catch (Exception ex) {
				Log.d("PixelMediaControl", "player time error: " + ex);

			}
		}
	}


	// Acts only while the replay overlay is showing. It fires the replay tracker, hides the
	// overlay and starts the player, which after completion plays again from the beginning. The
	// replay flag is set on every call, even when nothing happens.
	public void replayVideo() {
		replayAlreadyClicked = true;

		try {
			if (relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.VISIBLE) {

				Log.d("overlay", "replayVideo()");

				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker+"1/"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now),"Replay Activity Tracker");

				Log.d("overlay", "GONE");
				((Activity) context).runOnUiThread(new Runnable(){
					public void run(){
						relativeLayoutReplayOverlay.setVisibility(RelativeLayout.GONE);
						player.start();
					}
				});
			}
		} catch (Exception e) {
			Log.d("overlay", "error 2: "+e);

		}


	}

	/*
	 * SURFACE STUFF
	 */

	public void surfaceCreated(final SurfaceHolder holder) {

		// Starts the player, then polls every 500 ms on the main thread until the banner id is
		// known. The saved position is then read into stopPosition for the checker to seek to, and
		// the tracker flags are read back so events do not fire twice. The saved position and
		// resume values are zeroed once they are read.
		Log.d("vidstate", "initial surfaceCreated value:"+bannerID+"pixels.mediaplayer");
		initMediaPlayer(holder);

		final Timer t = new Timer();

		// restore the saved playback state once the banner id is known
		t.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{

				Activity activityContext = (Activity) context;
				activityContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bannerID!=0) {

							Log.d("vidstate", "surfaceCreated:" + bannerID + "pixels.mediaplayer");
							SharedPreferences prefs = context.getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE);
							stopPosition = prefs.getInt("position", 0);

							prefs.edit().putInt("resume", 0).apply();
							prefs.edit().putInt("position", 0).apply();

							completion25Fired = prefs.getBoolean("completion25", false);
							completion50Fired = prefs.getBoolean("completion50", false);
							completion75Fired = prefs.getBoolean("completion75", false);
							completion100Fired = prefs.getBoolean("completion100", false);
							threeSecondTrackerFired = prefs.getBoolean("threesecs", false);

							Log.d("vidstate", "read position: " + stopPosition);
							Log.d("vidstate", "read completion25: " + completion25Fired);
							Log.d("vidstate", "read completion50: " + completion50Fired);
							Log.d("vidstate", "read completion75: " + completion75Fired);
							Log.d("vidstate", "read completion100: " + completion100Fired);
							Log.d("vidstate", "read threesecs: " + threeSecondTrackerFired);


							t.cancel();
						} else {

							Log.d("vidstate", "bannerID not valid, re-checking...");


						}
					}
				});
			}
		}, 0,
				500);



	}

	// Size and format changes need no action, because the player keeps drawing on the same holder.
	public void surfaceChanged(final SurfaceHolder holder, int format, int width,
	                           int height) {

	}


	// PREPARED is cleared first so the checker stops driving the player. Position and tracker
	// flags are then saved under the banner id for surfaceCreated to restore, the tracker timer is
	// stopped and the player is released.
	public void surfaceDestroyed(SurfaceHolder holder) {
		PREPARED = false;

		Log.d("vidstate", "surface save state:"+bannerID+"pixels.mediaplayer");
		try {
			SharedPreferences prefs = context.getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE);
			int stoppedAt = player.getCurrentPosition();
			prefs.edit().putInt("resume", 0).apply();
			prefs.edit().putInt("position", stoppedAt).apply();

			prefs.edit().putBoolean("completion25", completion25Fired).apply();
			prefs.edit().putBoolean("completion50", completion50Fired).apply();
			prefs.edit().putBoolean("completion75", completion75Fired).apply();
			prefs.edit().putBoolean("completion100", completion100Fired).apply();
			prefs.edit().putBoolean("threesecs", threeSecondTrackerFired).apply();

			Log.d("vidstate", "commited position: " + stoppedAt);
			Log.d("vidstate", "commited completion25: " + completion25Fired);
			Log.d("vidstate", "commited completion50: " + completion50Fired);
			Log.d("vidstate", "commited completion75: " + completion75Fired);
			Log.d("vidstate", "commited completion100: " + completion100Fired);
			Log.d("vidstate", "commited threesecs: " + threeSecondTrackerFired);
		} catch (Exception ex){
			Log.d("vidstate", "save state error: "+ex);

		}

		if (trackerTimer != null) trackerTimer.cancel();
		try {
			player.release();

		} catch (Exception ex) {
			Log.d("state", "surface destroyed error caught: "+ex);
		}
	}

	// Called every second from the checker timer. A saved "resume" value in seconds is applied
	// first; for example, 12 seeks to 12000 ms. Once the player is playing, the saved state is
	// cleared, and while stopPosition is non-zero every tick seeks there. The player then plays
	// when more than 50% of the video frame is visible and pauses at exactly 50% or less, and at
	// the end it shows the replay overlay. The result is always false.
	public boolean periodicPlayerCheck(View parentView, FrameLayout videoFrameContainer) {

		Log.d("state", "periodicPlayerCheck():"+bannerID+"pixels.mediaplayer");


		try {
			if (player !=null ) {
				if (PREPARED) {
					final SharedPreferences prefs =  context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
					final int resumePosition = prefs.getInt("resume", 0);
					if (resumePosition!=0) {
						player.pause();

						try {
							if (relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.VISIBLE) {
								((Activity) context).runOnUiThread(new Runnable(){
									public void run(){
										Log.d("overlay", "Visible");
										relativeLayoutReplayOverlay.setVisibility(RelativeLayout.GONE);
									}
								});

							}
							player.seekTo(resumePosition*1000);
							Log.d("inlineresume", "resumed successfully.");
							prefs.edit().putInt("resume", 0).apply();
						} catch (Exception ex) {
							try {
								player.pause();
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.VISIBLE) {
											((Activity) context).runOnUiThread(new Runnable(){
												public void run(){
													Log.d("overlay", "Visible");
													relativeLayoutReplayOverlay.setVisibility(RelativeLayout.GONE);
												}
											});

										}
										player.seekTo(resumePosition*1000);
										Log.d("inlineresume", "resumed successfully.");
										prefs.edit().putInt("resume", 0).apply();
									}
								}, 500);



							} catch (Exception cx){
								Log.d("inlineresume", "error seeking to RESUME position: "+ex);

								prefs.edit().putInt("resume", 0).apply();
							}
						}
					}
					if (player.isPlaying()) {
						stopPosition = 0;
						prefs.edit().putInt("position", 0).apply();
						prefs.edit().putBoolean("completion25", false).apply();
						prefs.edit().putBoolean("completion50", false).apply();
						prefs.edit().putBoolean("completion75", false).apply();
						prefs.edit().putBoolean("completion100", false).apply();
						prefs.edit().putBoolean("threesecs", false).apply();
					}
				}
				// stopPosition is in milliseconds and is cleared only after the player is seen
				// playing, so the seek repeats on every tick until then.
				if (stopPosition!=0) {
					Log.d("state", "attempting to seek to: "+stopPosition);
					try {
						player.seekTo(stopPosition);
						player.start();
						if (relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.VISIBLE) {
							player.seekTo(0);
							player.pause();
						}
					} catch (Exception ex) {
						Log.d("state", "error seeking to stop position: "+ex);
						try {
							player.pause();
						} catch (Exception ax){

						}
					}
				}

				Rect scrollBounds = new Rect();
				parentView.getHitRect(scrollBounds);
				Log.d("intersect", "get visible percent: "+getVisiblePercent(videoFrameContainer));

				final int visiblePercentage = getVisiblePercent(videoFrameContainer);

				if (videoFrameContainer.getLocalVisibleRect(scrollBounds)) {

					// play only while more than 50% of the video is visible

					if (visiblePercentage > 50){
						Log.d("intersect", ">50% IN VIEW - STARTING PLAYER");

						try{
							if (PREPARED) {
								if (relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.GONE) {
									player.start();

								}
								// The end of playback is detected as the position equalling the
								// duration while the spinner is gone and the replay overlay is not
								// showing.
								if (relativeLayoutProgressSpinnerOverlay.getVisibility() == RelativeLayout.GONE
										&& player.getDuration() == player.getCurrentPosition() &&
										(relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.GONE ||
												relativeLayoutReplayOverlay.getVisibility() == RelativeLayout.INVISIBLE
										)
										)
								{
									((Activity) context).runOnUiThread(new Runnable(){
										public void run(){
											Log.d("overlay", "Visible 2");
											relativeLayoutReplayOverlay.setVisibility(RelativeLayout.VISIBLE);
											player.pause();
										}
									});


								}
							}
						} catch (Exception ex){
							Log.d("overlay", "error 3: "+ex);
						}
					} else {
						Log.d("intersect", "<50% IN VIEW - PAUSE PLAYER");
						try{
							if (PREPARED) {
								player.pause();
							}
						} catch (Exception ext){

						}
					}

				} else {
					Log.d("intersect", "NOT VISIBLE - PAUSE PLAYER");
					try{
						if (PREPARED) {
							player.pause();
						}
					} catch (Exception ex){

					}
				}
			}
		} catch (IllegalStateException ex) {

		}
		return false;
	}

	// Visible area over total area as a whole percentage; for example, a 1080x600 view with 300
	// rows on screen gives 50. A view that is not shown gives -1, and a zero-size view gives NaN,
	// which the int cast turns into 0.
	public static int getVisiblePercent(View v) {
		if (v.isShown()) {
			Rect r = new Rect();
			v.getLocalVisibleRect(r);
			double sVisible = r.width()*r.height();
			double sTotal = v.getWidth()*v.getHeight();
			return (int) (100*sVisible/sTotal);
		} else {
			return -1;
		}
	}

	// A null drawable from a failed download clears the background, so only the "Replay" text
	// stays visible.
	private void setImage(Drawable drawable) {
		replayOverlayImageView.setBackgroundDrawable(drawable);
	}

	// doInBackground runs off the main thread, and onPostExecute runs on it, where the result is
	// set on the overlay image.
	public class DownloadImage extends AsyncTask<String, Integer, Drawable> {

		// Actual download method, run in the
		// task thread
		@Override
		protected Drawable doInBackground(String... params) {

			// params comes from the execute() call: params[0] is the url.
			return downloadImage(params[0]);
		}

		// Once the image is downloaded, associates it to the imageView
		@Override
		protected void onPostExecute(Drawable image) {

			setImage(image);

		}

		/**
		 * Any failure, including a bad URL or a read error, returns null. decodeStream returns
		 * null for data it cannot decode, which leaves the drawable without a bitmap.
		 */
		private Drawable downloadImage(String _url) {
			try {
				URL url = new URL(_url);

				InputStream in = url.openStream();

				// Wrap the input stream with a buffer.
				BufferedInputStream buf = new BufferedInputStream(in);

				// Convert the BufferedInputStream to a Bitmap.
				Bitmap bMap = BitmapFactory.decodeStream(buf);
				if (in != null) {
					in.close();
				}
				if (buf != null) {
					buf.close();
				}

				return new BitmapDrawable(bMap);
			} catch (Exception e) {
				Log.e("Error reading file", e.toString());
				return null;
			}
		}

	}

	// These Chronometers are never added to a layout. Only their base times are used to measure
	// elapsed viewable time.
	Chronometer stopwatch;
	Chronometer globalTimeTracker;
	// 0 means not stopped yet, so chronometerStart sets a fresh base instead of shifting the old
	// one.
	private long mLastStopTime = 0;
	private long mGlobalLastStopTime = 0;
	// Starts true so the first pause call does nothing until the stopwatch has actually been
	// started.
	boolean paused = true;
	boolean globalTimerPaused = true;

	private long intervalOnPause = 0;
	private long globalIntervalOnPause = 0;
	private long elapsedMillis = 0;
	private boolean running = false;
	private boolean globalTimerRunning = false;
	private boolean stopwatchIsRunning = false;
	private long timeWhenStopped = 0;
	private boolean recordedStopPosition = false;

	// Each milestone fires its viewability hit once. They are reset only in destroyAd, not when a
	// new feed arrives.
	private boolean adControl1SecondViewed = false;
	private boolean adControl5SecondsViewed = false;
	private boolean adControl15SecondsViewed = false;
	private boolean adControl30SecondsViewed = false;

	// Restored from and saved to the video preferences around surface recreation, and cleared by
	// the checker once playback is running.
	private boolean threeSecondTrackerFired = false;
	private boolean completion25Fired = false;
	private boolean completion50Fired = false;
	private boolean completion75Fired = false;
	private boolean completion100Fired = false;

	// Copied from the activity tracker URL of adRootAdItem by nativeVideoAdBannerAction. An event
	// code, a slash and a timestamp are appended for each video event.
	String trimmedActivityTracker;

	// Empty until the first feed arrives. While it is empty, fireThirdPartyTrackers does nothing.
	private String adjxmlFile = "";

	// Resuming moves the base forward by the paused interval so elapsed time counts only running
	// time. For example, with base 10000, a pause at 13000 and a resume at 15000, the base becomes
	// 12000, so at 16000 the elapsed time is 4000: 3000 before the pause plus 1000 after.
	private void chronometerStart() {
		if (mLastStopTime == 0) {
			stopwatch.setBase(SystemClock.elapsedRealtime());
		} else {
			intervalOnPause = SystemClock.elapsedRealtime() - mLastStopTime;
			stopwatch.setBase(stopwatch.getBase() + intervalOnPause);
		}
		stopwatch.start();
	}

	private void chronometerPause() {
		stopwatch.stop();
		mLastStopTime = SystemClock.elapsedRealtime();
	}

	// With user_interaction "YES" the ad content handles its own taps, so no click listener is
	// passed. Otherwise the shared click listener handles taps. The same rule applies in the two
	// factories below.
	private ClassicBrowser overlayBannerBrowser(AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		if (adItem.banner.user_interaction.equals("YES")) {
			return new TransparentBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new TransparentBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}

	private ClassicBrowser crazyBannerBrowser(AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		if (adItem.banner.user_interaction.equals("YES")) {
			return new FullScreenBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new FullScreenBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}

	private ClassicBrowser splashBannerBrowser(AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		// splash ads always show a close button
		adItem.banner.close_button = "YES";
		if (adItem.banner.user_interaction.equals("YES")) {
			return new ClassicBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new ClassicBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}

	// Configures a browser dialog and loads its content. Temporary listeners forward only DFP
	// clicks and load completion while loading starts, and the final step installs the real
	// listeners. Image content uses a fixed scale of 0.5, html uses the screen-to-banner width
	// ratio, and anything else loads as a URL. Any exception reports failure with that exception.
	private void splashBannerInit(final AdRoot adItem, ClassicBrowser adBroswer) {
		try {
			if (adItem.banner.close_button.equals("NO")) adBroswer.setCloseButtonVisibility(View.GONE);
			adBroswer.setImageLogoVisibility(View.GONE);

			adBroswer.setAdMobDFPClickListener(new AdMobDFPClickListener(){

				@Override
				public void onClick() {
					Config.LogDebug("AdControl", "AdMob/DFP onClick");
					if (adMobDFPClickListener!=null) adMobDFPClickListener.onClick();
				}

			});

			adBroswer.setOnPMAdListener(new OnPMAdListener(){

				@Override
				public void onFeedCompleted() {

				}

				@Override
				public void onAdLoadCompleted() {
					if (adItem.banner.autodismiss > 0) {

					}
					Config.LogDebug("AdControl", "OnAdCompleted");
					if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
				}

				@Override
				public void onBrowserClosed() {

				}

				@Override
				public void onFailedToLoad(Exception ex) {

				}

			});

			// CustomWidth takes precedence over the display width; for example, a 1080 px display
			// and a 320 wide banner give 3.375.
			float screenRatio = ((float) (CustomWidth>0?CustomWidth:display.getWidth()))/adItem.banner.banner_width;

			if (adItem.banner.banner_content_type.equals("image")){
				Config.LogDebug("AdControl", "Interstitial Resource is Image");
				String contentHtml = "<img style=\"width:100%\" src=\""+adItem.banner.banner_content_url+"\"/>";
				adBroswer.loadDataWithBaseURL(String.format(Locale.US, BROSWER_HTML_FORMAT, 0.5, contentHtml));
			} else if (adItem.banner.banner_content_type.equals("html")){
				Config.LogDebug("AdControl", "Interstitial Resource is Html");
				String contentHtml = adItem.banner.banner_content_url;
				adBroswer.loadDataWithBaseURL(String.format(Locale.US, BROSWER_HTML_FORMAT, screenRatio, contentHtml));
			} else {
				Config.LogDebug("AdControl", "Interstitial Resource is Link");

				adBroswer.loadUrl(adItem.banner.banner_content_url);
			}
			adBroswer.setAdMobDFPClickListener(adMobDFPClickListener);
			adBroswer.setOnPMAdListener(onPMAdListener);
		} catch (final Exception ex) {
			ex.printStackTrace();
			if (onPMAdListener!=null) {
				if(adMobDFPClickListener!=null) {
					try {
						((Activity) context).runOnUiThread(new Runnable(){
							public void run(){
								onPMAdListener.onFailedToLoad(ex);
							}
						});
					} catch (Exception e) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: "+e);
					}
				} else {
					onPMAdListener.onFailedToLoad(ex);
				}
			}
		}
	}

	// Hands the content URL to any installed video player. NEW_TASK lets a non-Activity context
	// start it. Setting justPlayVideoBanner makes onFeedCompleted drop the next audio or video ad
	// once. A failure shows a toast.
	private void videoBannerAction(AdRoot adItem) {
		try {
			Intent intentVideo = new Intent(Intent.ACTION_VIEW);
			intentVideo.setDataAndType(Uri.parse(adItem.banner.banner_content_url), "video/*");
			Commons.justPlayVideoBanner = true;
			context.startActivity(intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	// Sets the video URL, the see-more URL and the tracker prefix. The player waits for the URL,
	// and full screen needs both URLs.
	private void nativeVideoAdBannerAction(final AdRoot adItem) {
		try {

			setVideoLink(adItem.banner.banner_content_url);
			setSeeMoreURL(adItem.expended_content.expended_content_url);
			trimmedActivityTracker = adRootAdItem.tracker.activity_tracker_url;


		} catch (Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}


	// isShown is set before the dialog is built and cleared on cancel, dismiss or failure, so at
	// most one audio dialog is open at a time. Only dismissal notifies the listener that the
	// browser closed.
	private void audioBannerAction(AdRoot adItem) {
		if (MediaPlayerDialog.isShown.get()) {
			Config.LogDebug(Commons.class.getSimpleName(), "Banner double Clicked");
			return;
		}

		MediaPlayerDialog.isShown.set(true);
		try {
			final MediaPlayerDialog mpDialog = new MediaPlayerDialog(context, null);
			mpDialog.setMediaPath(adItem.banner.banner_content_url);
			mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					MediaPlayerDialog.mediaDialog = null;
					MediaPlayerDialog.isShown.set(false);
				}
			});
			mpDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					MediaPlayerDialog.mediaDialog = null;
					MediaPlayerDialog.isShown.set(false);

					if (onPMAdListener!=null) onPMAdListener.onBrowserClosed();
				}

			});
			mpDialog.startPlay();


			mpDialog.show();

		} catch (Exception ex) {
			MediaPlayerDialog.isShown.set(false);
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}


	// Rebuilds the WebView. Unless the ad handles its own taps, a transparent click layer is
	// placed exactly over it. The method then derives bannerRatio, optionally forces an exact
	// measure, loads the content as image, html or URL, and reports load completion when the page
	// finishes.
	private void standardBannerAction(AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		initWebView();

		if (!adItem.banner.user_interaction.equals("YES")) {
			FrameLayout clickLayer = new FrameLayout(context);
			LayoutParams parms = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    parms.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
		    parms.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
		    parms.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
		    parms.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			clickLayer.setClickable(true);
			clickLayer.setOnClickListener(sharedOnClickListener);
			AdControl.this.addView(clickLayer, parms);
		}

		DisplayMetrics metrics = new DisplayMetrics();
	       /* Get screen width and height in pixels */
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int smallestside = 0;
		if (metrics.widthPixels<metrics.heightPixels){
			smallestside = metrics.widthPixels;
		} else {
			smallestside = metrics.heightPixels;
		}

		try {
			// Float division: a 300x250 banner gives 0.833. This is the ratio that onMeasure
			// multiplies the measured width by.
			bannerRatio = (float)adHeight/adWidth;

			if (BANNERSIZE_OBEY_ADJXML ){

				if ((adHeight == 0) && (adWidth == 0)) {

					Config.LogDebug("AdControl", "case 4 width: "+adWidth+". Height: + "+adHeight);
					// The bare EXACTLY constant is read as a spec with mode EXACTLY and size 0, so
					// this measures 0 by 0.
					AdControl.this.measure(MeasureSpec.EXACTLY,MeasureSpec.EXACTLY);
				} else {
					Config.LogDebug("AdControl", "case 3 width: "+adWidth+". Height: "+adHeight);

					Resources r = getResources();
					AdControl.this.measure( MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics()), MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics()), MeasureSpec.EXACTLY ));
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}


		float screenRatio = ((float) (CustomWidth>0?CustomWidth:smallestside))/adItem.banner.banner_width;

		if (adItem.banner.banner_content_type.equals("image")){
			Config.LogDebug("AdControl", "Banner Resource is Image");
			// For a mediated image the page centers the image at the ad size, and its script
			// rewrites a width=320 viewport to device-width.
			if (adMobDFPClickListener!=null){
				String headCode = "<head><style>*{\t-webkit-tap-highlight-color: rgba(0,0,0,0.0);} body {\tbackground-color:transparent;\tmargin:0px;\tpadding:0px;}</style><meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\"></head>";
				String divAlignCenter = "<body><div align=\"center\">";
				String endDivAlignCenter = "</div>";
				String adjustViewport = "<script>var element = document.querySelector(\"meta[name=viewport]\");if (!element) {element = document.createElement(\"meta\");element.setAttribute('name', 'viewport');element.setAttribute('content', 'width=device-width, user-scalable=no,initial-scale=1');document.getElementsByTagName('head')[0].appendChild(element);}else {var width_check = element.content.match('width=320');if (width_check) {    var str = element.content.replace('width=320', 'width=device-width');    element.setAttribute('content', str);    var view_string_test = element.content;}}</script>";
				String imageBanner = "<img style= width=\""+adWidth+"\" height=\""+adHeight+"\" src=\""+adItem.banner.banner_content_url+"\"/> </body>";
				String contentHtml = headCode + divAlignCenter + imageBanner + adjustViewport + endDivAlignCenter;


				webview.loadDataWithBaseURL(null, contentHtml, "text/html", "UTF-8", null);

			} else {
				String contentHtml = "<img style=\"width:100%\" src=\""+adItem.banner.banner_content_url+"\"/>";
				webview.loadDataWithBaseURL(null, String.format(Locale.US, STANDARD_BANNER_HTML_FORMAT, 0.0, contentHtml), "text/html", "utf8", null);
			}

		} else if (adItem.banner.banner_content_type.equals("html")){
			Config.LogDebug("AdControl", "Banner Resource is Html");

			String headCode = "<head><style>*{\t-webkit-tap-highlight-color: rgba(0,0,0,0.0);} body {\tbackground-color:transparent;\tmargin:0px;\tpadding:0px;}</style><meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\"></head>";
			String divAlignCenter = "<body><div align=\"center\">";
			String endDivAlignCenter = "</div>";
			String adjustViewport = "<script>var element = document.querySelector(\"meta[name=viewport]\");if (!element) {element = document.createElement(\"meta\");element.setAttribute('name', 'viewport');element.setAttribute('content', 'width=device-width, user-scalable=no,initial-scale=1');document.getElementsByTagName('head')[0].appendChild(element);}else {var width_check = element.content.match('width=320');if (width_check) {    var str = element.content.replace('width=320', 'width=device-width');    element.setAttribute('content', str);    var view_string_test = element.content;}}</script>";
			String contentHtml = headCode + divAlignCenter + adItem.banner.banner_content_url + adjustViewport + endDivAlignCenter ;
			webview.loadDataWithBaseURL(null, contentHtml,"text/html","utf8", null);
		} else {
			Config.LogDebug("AdControl", "Banner Resource is Link");

			webview.loadUrl(adItem.banner.banner_content_url);
		}

		// Once the page finishes loading, the control is made visible and load completion is
		// reported.
		CustomWebViewClient client = new CustomWebViewClient(context,language, adItem, onDialogCreateListener) {


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				AdControl.this.setVisibility(View.VISIBLE);
				Config.LogDebug(AdControl.class.getSimpleName(), "onPageFinished");
				try {
					if (onPMAdListener!=null) onPMAdListener.onAdLoadCompleted();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		};

		webview.setWebViewClient(client);

	}

	// Sends one GET to comscore_url on a new thread. The body is not read, and any error,
	// including a null URL, is swallowed.
	private void fireComscoreTracker(final AdRoot adItem){
		Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					URL url = new URL(adItem.tracker.comscore_url);

					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					try {
						BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
				} catch (Exception ex){

				}
			}

		});
		t.start();
	}

	// Takes the first single-line thirdparty_view_tracker block from the raw XML, because '.' does
	// not match line breaks, and wraps its inner text in a root element. It then parses that and
	// sends one GET per thirdparty_view_tracker_url child on its own thread. With no block,
	// matcher.group throws and the outer catch ignores it, so no tracker fires.
	private void fireThirdPartyTrackers(final AdRoot adItem){

		if (!adjxmlFile.equals("")){

			try {
				Pattern pattern = Pattern.compile("<thirdparty_view_tracker>(.+?)</thirdparty_view_tracker>");
				Matcher matcher = pattern.matcher(adjxmlFile);
				matcher.find();

				String trackersToString = "<root>"+matcher.group(1)+"</root>";

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				org.w3c.dom.Document dom = db.parse(new InputSource( new ByteArrayInputStream(		trackersToString.getBytes("utf-8"))));

				org.w3c.dom.Element docEle = dom.getDocumentElement();

				org.w3c.dom.NodeList nl = docEle.getChildNodes();


				final ArrayList listOfTrackers = new ArrayList();


				if (nl!=null && nl.getLength()>0) {
					for (int i = 0; i < nl.getLength(); i++) {

						if (nl.item(i).getNodeType()==org.w3c.dom.Node.ELEMENT_NODE) {
							org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);

							if (el.getNodeName().equals("thirdparty_view_tracker_url")) {
								String trackerURL = el.getTextContent();

								Log.d("thirdpartytrack", "tracker: "+trackerURL);

								listOfTrackers.add(trackerURL);

							}
						}

					} // for
				}

				if (listOfTrackers!=null && !listOfTrackers.isEmpty()) {
					for (int i=0; i<listOfTrackers.size(); i++){
						final int index = i;
						Thread t = new Thread(new Runnable(){
							public void run(){
								try {


									URL url = new URL(listOfTrackers.get(index).toString());
									// Both branches send the same GET, and the cast only differs
									// by protocol.
									if (url.getProtocol().equals("https")) {

										HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
										try {
											BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
										} finally {
											conn.disconnect();
										}
									} else {

										HttpURLConnection conn = (HttpURLConnection)url.openConnection();
										try {
											BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
										} finally {
											conn.disconnect();
										}
									}
								} catch (Exception ex){
									Config.LogDebug("thirdpartytrack", "thirdpartytrack fire failed."+ex.toString());
								}
							}

						});
						t.start();



					}
				}

			} catch (Exception ex) {

			}
		}



	}

	/*** KRUX CODE ***/

	// Reports the ad to Krux as a page view, with banner attributes and the user attributes.
	private void fireKruxTracker(final AdRoot adItem)
	{
		// Fetches the advertising id on a background thread, then builds the page attributes on
		// the main thread and calls trackPageView with the app name. Banner fields equal to
		// "Undefined", ignoring case, are left out, and adsize is height before width, for example
		// "50x320" for a 320 wide, 50 high banner. A set user_id is moved to user_id_ plus the
		// lower-cased app name, for example "user_id_news". Because the Bundle persists, that move
		// happens only on the first call.
		Log.d("KRUX", "calling fireKruxTracker");
		Thread t = new Thread(new Runnable(){
			public void run(){
				try{

					CommonXMLHandler xmlhandler = new CommonXMLHandler();
					final String puid = xmlhandler.getADID(context);


					((Activity) context).runOnUiThread(new Runnable(){
						public void run(){

							Bundle pageAttributes = new Bundle();
							String filterString = "Undefined";

							if (!adItem.banner.channel.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("channel", adItem.banner.channel);
							}

							if (!adItem.banner.advertiser_name.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("advertiser_name", adItem.banner.advertiser_name);
							}

							if (!adItem.banner.space_tag.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("space_tag", adItem.banner.space_tag);
							}

							if (!adItem.banner.campaign_name.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("campaign_name", adItem.banner.campaign_name);
							}

							if (!adItem.banner.banner_name.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("banner_name", adItem.banner.banner_name);
							}

							if (!adItem.banner.order_name.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("order_name", adItem.banner.order_name);
							}

							if (!adItem.banner.order_category.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("order_category", adItem.banner.order_category);
							}

							if (!adItem.banner.order_subcategory.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("order_subcategory", adItem.banner.order_subcategory);
							}

							if (!adItem.banner.banner_type.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("adtype", adItem.banner.banner_type);
							}

							if (!adItem.banner.app_name.equalsIgnoreCase(filterString)) {
								pageAttributes.putString("app", adItem.banner.app_name);
							}

							pageAttributes.putString("adsize", adHeight+"x"+adWidth);

							if (custom_userAttributes==null){
								custom_userAttributes = new Bundle();
								if (!(puid.equals("00000000000000000000000000000000"))) {
									custom_userAttributes.putString("puid", puid);
								}
							} else {
								// add puid and rename user_id per app

								if (!(puid.equals("00000000000000000000000000000000"))) {
									custom_userAttributes.putString("puid", puid);
								}

								try {
									String user_id = (String)custom_userAttributes.get("user_id");
									if (user_id!=null){
										custom_userAttributes.remove("user_id");
										custom_userAttributes.putString("user_id_"+adItem.banner.app_name.toLowerCase(),user_id);
									}
								} catch (Exception ex){

								}

							}
							KruxEventAggregator.trackPageView(adItem.banner.app_name, pageAttributes, custom_userAttributes);

						}
					});

				}catch(Exception ex){
					Log.d("KRUX","Error: "+ex);
				}
			}
		});
		t.start();
	}
}
