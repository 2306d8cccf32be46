package com.elmefen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmefen.camera.ResizableCameraPreview;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Relies on members inherited from MinimalBrowser, such as context, language, webview,
 * LOADING_HTML, isLoadingDefaultPage and onPMAdListener. init assigns new values to several of
 * these for each dialog.
 */
@SuppressLint("NewApi")
public class VideoAdBrowser extends MinimalBrowser {

	/**
	 * Static, so all instances share it. init overwrites it only when the incoming ad has a
	 * non-null banner, so it keeps the last ad that had a banner.
	 */
	private static CommonXMLHandler.AdRoot mAdItem;
	/**
	 * Public and shared across instances. In this class it is only ever cleared, in the dismiss
	 * listener; it is never set to true here.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	public static AtomicBoolean stopSpeech = new AtomicBoolean(false);

	private ImageView previewImage = null;
	private ImageButton imgBtnClose;
	private RelativeLayout previewContainer;
	private RelativeLayout browserLayout = null;
	private SocialMediaUtil socialMediaUtil = new SocialMediaUtil();
	private Handler handler = new Handler();
	@SuppressWarnings("deprecation")
	private ResizableCameraPreview mPreview;
	ProgressDialog pd = null;

	String videoLink = "";
	String seemoreURL = "";
	/**
	 * Fired as a hidden 1x1 image request when the player's "More Info" button is tapped, before
	 * the click-through URL is opened.
	 */
	String clickLandingTrackerURL = "";
	/**
	 * The constructor stores this with "1/" appended. The player's replay overlay then appends a
	 * 14-digit yyyyMMddHHmmss stamp to it each time it fires.
	 */
	String replayActivityTrackerURL = "";
	/**
	 * Guards the one-time swap from the loading page to the player page in onPageFinished. Without
	 * it, every finished load of the player page would trigger another load of itself.
	 */
	boolean loadThis = false;
	/**
	 * Playback position in seconds that the player seeks to once the video data has loaded. It is
	 * written into the page as its Java decimal text, for example 0.1.
	 */
	double timeToStartPlaying = 0.1;
	/**
	 * Used as the prefix of the SharedPreferences file name where the resume position is stored,
	 * so each banner keeps its own saved position.
	 */
	int bannerID;
	/**
	 * Written into the page's script as the literal true or false. When true, tapping the video
	 * pauses and resumes it even before the first full playthrough has completed.
	 */
	boolean replayAlreadyClicked = false;


	/**
	 * Every parameter must be stored before init runs, because init writes them into the generated
	 * HTML strings. Constructing the dialog also shows it, since init ends with show().
	 */
	public VideoAdBrowser(Context _context, Commons.Language _language, CommonXMLHandler.AdRoot _adItem, View.OnClickListener _onClickListener, AdControl.OnDialogCreateListener onDialogCreateListener,
			String videoLink, String seemoreURL, double timeToStartPlaying, String _clickLandingTrackerURL, String _replayActivityTrackerURL, int bannerID, boolean replayAlreadyClicked) {
		super(_context, _language, _adItem, _onClickListener, onDialogCreateListener);
		this.language = _language;
		this.videoLink = videoLink;
		this.seemoreURL = seemoreURL;
		this.timeToStartPlaying = timeToStartPlaying;
		this.clickLandingTrackerURL = _clickLandingTrackerURL;
		// For example, a tracker base of "T" is stored as "T1/". The replay click in the page then
		// requests "T1/" followed by the current date stamp.
		this.replayActivityTrackerURL = _replayActivityTrackerURL + "1/";
		this.bannerID = bannerID;
		this.replayAlreadyClicked = replayAlreadyClicked;
		Log.d("VideoAdBrowser", "time to start: "+ timeToStartPlaying);
		// Must stay the last step. If it were called earlier, the page would be built from the
		// field defaults: empty URLs, a start time of 0.1 and replayAlreadyClicked false.
		init(_adItem, _onClickListener);
	}

	/**
	 * Builds the whole dialog in one pass: the layout, the WebView settings, the player HTML, the
	 * WebView and Chrome clients, the first page load and the dismiss cleanup, and then shows the
	 * dialog. Any exception is caught at the end and only logged. In that case show() is never
	 * reached and the dialog does not appear.
	 */
	@Override
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener onClickListener)
	{
		// Requests a hardware-accelerated window. This pairs with the hardware layer chosen for
		// the WebView on KitKat and later, so HTML5 video can render there.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		try {
			// If adItem is null, this line throws. The catch at the end then logs the error and
			// nothing is shown.
			if (adItem.banner != null)
				mAdItem = adItem;
				
			Config.LogDebug("VideoAdBrowser", "Enter Init, SDK VERSION:" + Build.VERSION.SDK_INT);
			isLoadingDefaultPage = new AtomicBoolean(false);

			// Tapping outside is allowed to cancel the dialog here. onAttachedToWindow turns this
			// off again once show() attaches the window, so in practice only the back key cancels.
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
			browserLayout = new RelativeLayout(context);
			browserLayout.setBackgroundResource(android.R.color.white);
			@SuppressWarnings("deprecation")
			ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			@SuppressWarnings("deprecation")
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// Sets the minimum width and height to the raw display size in pixels, so the layout
			// fills the screen even before the window is resized.
			browserLayout.setMinimumWidth(display.getWidth());
			browserLayout.setMinimumHeight(display.getHeight());
			setContentView(browserLayout, layoutParms);
			// Applied after setContentView so the dialog window itself spans the full screen, not
			// just its content view.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Added before the WebView. In a RelativeLayout, later children draw on top, so this
			// container sits beneath the WebView.
			previewContainer = new RelativeLayout(context);
			previewImage = new ImageView(context);
			previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
			browserLayout.addView(previewContainer, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			// Remote WebView debugging is turned on only for debuggable app builds, and only on
			// KitKat and later, where the API exists.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
					&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			// Created with the application context rather than the dialog's context. Its lifetime
			// is handled explicitly by the dismiss listener, which pauses and destroys it.
			webview = new WebView(context.getApplicationContext());
			// Together with the wide viewport and overview mode settings, an initial scale of 1
			// lets the page's fixed 321-pixel viewport be scaled to fit the screen.
			webview.setInitialScale(1);
			webview.getSettings().setSupportZoom(false);
			webview.getSettings().setBuiltInZoomControls(false);
			// The pages are loaded with a null base URL and may fetch http video, images and
			// trackers. Compatibility mode lets such mixed content load on Lollipop and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{ 
				webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}

			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			webview.getSettings().setAllowFileAccess(true);
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webview.getSettings().setLoadsImagesAutomatically(true);
			// Consumes only ACTION_MOVE events, so the page cannot be dragged or scrolled. Down
			// and up events still reach the page, so taps on buttons and overlays still work.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						return true;
					return false;
				}
			});
			// A hardware layer is used on KitKat and later, and a software layer on older
			// versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// The player's script calls play() from its onload handler, with no user tap. Turning
			// off the gesture requirement lets that autoplay happen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			{
				webview.getSettings().setLoadWithOverviewMode(true); // enables page to fit all contents under webview
			}
			RelativeLayout.LayoutParams webviewParms = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

			// Added after previewContainer, so the WebView draws above it and fills the whole
			// layout.
			browserLayout.addView(webview, webviewParms);
			
			
			// The player page is built once per dialog. seemoreURL and both tracker URLs pass
			// through jsString so they stay within the script's double-quoted literals; videoLink
			// is HTML-encoded into the source tag. On load, init() hides the buttons and controls,
			// then loads and plays the video. On loadeddata it seeks to timeToStartPlaying and
			// plays; on the first playing event it shows the controls after 1 s and the Close and
			// More Info buttons after 4 s. The ended event shows the replay overlay, which fires
			// the dated replay tracker and restarts the video at 0.1 s.
			LOADING_HTML = "<html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=321,initial-scale=1.0,user-scalable=no\">" +
                "<title>Pixels HTML5 Video</title>" +
                "<style type=\"text/css\">" +
                "* {" +
                "-webkit-touch-callout:none;" +
                "-webkit-user-select:none;" +
                "-khtml-user-select:none;" +
                "-moz-user-select:none;" +
                "-ms-user-select:none;" +
                "user-select:none;" +
                "-webkit-tap-highlight-color:rgba(0,0,0,0);" +
                "}" +
                "html, body {" +
                "background-color: black;"+
                "margin: 0;"+
                "padding: 0;"+
                "height:95%;"+
                "font-family: Arial;"+
                "}"+
                "progress[value] {"+
                "-webkit-appearance: none;"+
                "appearance: none;"+
                "width: 200px;"+
                "height: 3px;"+
                "vertical-align: middle;"+
                "}"+
                "progress[value]::-webkit-progress-bar {"+
                "background-color: #808080;"+
                "border-radius: 2px;"+
                "}"+
                "progress[value]::-webkit-progress-value {"+
                "background-color: #FF0000;"+
                "border-radius: 2px;"+
                "}"+
                "video::-webkit-media-controls-fullscreen-button {"+
            	"	display: none;"+
                "}"+
                "#main {"+
                "width: 100%;"+
                "height: 100%;"+
                "}"+
                "#header {"+
                "position: absolute;"+
                "top: 0px;"+
                "width: 100%;"+
                "z-index: 1000;"+
                "}"+
                "#video_overlay {"+
                "position: absolute;"+
                "font-size: 12px;"+
                "font-family: Arial;"+
                "color: #FFF;"+
                "width: 100%;"+
                "height: 100%;"+
                "left: 0px;"+
                "background-color: rgba(50, 50, 50, 0.5);"+
                "z-index: 100;"+
                "vertical-align: middle;"+
                "visibility: hidden;"+
                "}"+
                "#video_overlay_resume {" +
                "position: absolute;" +
                "font-size: 12px;" +
                "font-family: Arial;" +
                "color: #FFF;" +
                "width: 100%;" +
                "height: 100%;" +
                "left: 0px;" +
                "background-color: rgba(50, 50, 50, 0.5);"+
                "z-index: 100;" +
                "vertical-align: middle;" +
                "visibility: hidden;"+
                "}" +
                "#tracker_container {" +
                "position: absolute;"+
                "top: 0px;"+
                "left: 0px;"+
                "visibility: hidden;"+
                "z-index: -1;"+
                "}" +
                "#video_container {"+
                "position: relative;"+
                "top: 40%;"+
                "bottom: 40%}"+
                "#videoad {" +
                "max-width:100%;" +
                "max-height:100%;"+
                "margin-left: 0;" +
                "margin-right: 0;" +
                "background-color: black;"+
                "visibility:hidden;"+
                "}"+
                "#video_controls_container {"+
                "position: relative;"+
                "text-align: center;"+
                "top: -20px;"+
                "font-size: 12px;"+
                "text-shadow: 1px 1px #000000;"+
                "visibility:hidden;"+
                "}" +
                "#btn_replay {"+
                "position: relative;"+
                "top: 40%;"+
                "transform: translateY(-40%);"+
                "text-align: center;"+
                "}"+
                "#btn_resume {"+
                "position: relative;"+
                "top: 40%;"+
                "transform: translateY(-40%);"+
                "text-align: center;"+
                "}"+
                "#btn_click {" +
                "float: left;"+
                "font-family: Arial;"+
                "color: #FFF;"+
                "font-size: 12px;"+
                "background: #000;"+
                "padding: 7px 7px 7px 7px;"+
                "border: solid #FFF 1px;"+
                "border-radius: 3px;"+
                "-webkit-border-radius: 3px;"+
                "text-decoration: none;"+
                "margin-top: 10px;"+
                "margin-left: 10px;"+
                "visibility:hidden;"+
                "}"+
                "#video_time {"+
                "color: #FFFFFF;"+
                "}"+
                "#btn_close {" +
                "float: right;"+
                "font-family: Arial;"+
                "color: #FFF;"+
                "font-size:12px;"+
                "background: #000;"+
                "padding: 7px 10px 7px 10px;"+
                "border: solid #FFF 1px;"+
                "border-radius: 3px;"+
                "-webkit-border-radius: 3px;"+
                "text-decoration: none;"+
                "margin-top: 10px;" +
                "margin-right: 10px;"+
                "visibility:hidden;"+
                "}"+
                ".fadeout {"+
                "opacity: 0;"+
                "visibility: hidden;"+
                "-webkit-transition: visibility 0s 0.5s, opacity 0.5s linear;"+
                "-moz-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
                "-ms-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
                "-o-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
                "}"+
                ".fadeinbuttons {" +
                "opacity: 0.5;" +
                "visibility: visible;" +
                "-webkit-transition: opacity 0.5s linear;" +
                "-moz-transition: opacity 0.5s linear;" +
                "-ms-transition: opacity 0.5s linear;"+
                "-o-transition: opacity 0.5s linear;" +
                "}"+
                ".fadeoutbuttons {" +
                "opacity: 0;" +
                "visibility: hidden;" +
                "-webkit-transition: visibility 0s 0s, opacity 0s linear;" +
                "-moz-transition: visibility 0s 0s, opacity 0s linear;" +
                "-ms-transition: visibility 0s 0s, opacity 0s linear;" +
                "-o-transition: visibility 0s 0s, opacity 0s linear;"+
                "}" +
                ".fadein {" +
                "opacity: 1;"+
                "visibility: visible;"+
                "-webkit-transition: opacity 0.5s linear;"+
                "-moz-transition: opacity 0.5s linear;" +
                "-ms-transition: opacity 0.5s linear;" +
                "-o-transition: opacity 0.5s linear;"+
                "}" +
                "</style>" +
                "<script>" +
                "		var showingControls = true;" +
                "		var videoAd;" + 
                "      var videoResumeOverlay;"+
                "		var videoTime;" +
                "		var hideTimer;" +
                "		var completedbefore = false;" +
                "		var quartileSec = new Array();" +
                "		var quartileURL = new Array();" +
                "		var quartileFired = new Array();" +
                "		var clickThruURL;" + 
                "      var buttonTiming = false;"+
                "		quartileFired[0] = false;" +
                "		quartileFired[1] = false;" +
                "		quartileFired[2] = false;" +
                "		quartileFired[3] = false;" +
                "		clickThruURL =\""+ jsString(seemoreURL) +"\";" +
                "		function doOnOrientationChange(){" +
                "			switch(window.orientation){" +
                "				case -90:" +
                "				case 90:" +
                "					document.getElementById('btn_close').style.opacity = \"0.7\";"+
                "					document.getElementById('btn_click').style.opacity = \"0.7\";"+
                "					document.getElementById('img_replay').style.width = \"40px\";" +
                "					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
                "					document.getElementById('img_resume').style.width = \"40px\";" +
                "					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
                "					document.getElementById('video_container').style.top = \"2%\";"+
                "					document.getElementById('video_container').style.transform = \"translateY(-2%)\";"+
                "					break;" +
                "				default:" +
                "					document.getElementById('btn_close').style.opacity = \"1\";"+
                "					document.getElementById('btn_click').style.opacity = \"1\";"+
                "					document.getElementById('btn_close').style.fontSize = \"14px\";"+
                "					document.getElementById('btn_click').style.fontSize = \"14px\";"+
                "					document.getElementById('video_container').style.top = \"40%\";"+
                "					document.getElementById('video_container').style.bottom = \"40%\";"+
                "					document.getElementById('img_replay').style.width = \"40px\";" +
                "					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
                "					document.getElementById('img_resume').style.width = \"40px\";" +
                "					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
                "					document.getElementById('btn_close').style.paddingTop = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingRight = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingBottom = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingLeft = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingTop = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingRight = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingBottom = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingLeft = \"7px\";"+
                "					break;" +
                "				}" +
                "		}" +
            	"		function orientationInit(){" +
                "              if(window.innerWidth > window.innerHeight){"+
                "					document.getElementById('btn_close').style.opacity = \"0.7\";" +
                "					document.getElementById('btn_click').style.opacity = \"0.7\";"+
                "					document.getElementById('video_container').style.top = \"2%\";"+
                "					document.getElementById('video_container').style.transform = \"translateY(-2%)\";"+
                "					document.getElementById('img_replay').style.width = \"40px\";" +
                "					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
                "					document.getElementById('img_resume').style.width = \"40px\";" +
                "					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
                "                  }"+
                "                  else{"+
                "					document.getElementById('btn_close').style.opacity = \"1\";"+
                "					document.getElementById('btn_click').style.opacity = \"1\";"+
                "					document.getElementById('btn_close').style.fontSize = \"14px\";"+
                "					document.getElementById('btn_click').style.fontSize = \"14px\";"+
                "					document.getElementById('video_container').style.top = \"40%\";"+
                "					document.getElementById('video_container').style.bottom = \"40%\";"+
                "					document.getElementById('img_replay').style.width = \"40px\";" +
                "					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
                "					document.getElementById('img_resume').style.width = \"40px\";" +
                "					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
                "					document.getElementById('btn_close').style.paddingTop = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingRight = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingBottom = \"7px\";"+
                "					document.getElementById('btn_close').style.paddingLeft = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingTop = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingRight = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingBottom = \"7px\";"+
                "					document.getElementById('btn_click').style.paddingLeft = \"7px\";"+
                "				}" +
                "		}" +
                "		function fadeOut() {" +
                "			document.getElementById('video_controls_container').className = \"fadeout\";" +
                "			showingControls = false;" +
                "		}" +
                "		function fadeIn() {" +
                "			document.getElementById('video_controls_container').className = \"fadein\";" +
                "			showingControls = true;" +
                "		}"+
                "	function fadeInButtons() {" + 
                "document.getElementById('btn_close').style.visibility = \"visible\";" +
                "document.getElementById('btn_click').style.visibility = \"visible\";" +
                "document.getElementById('btn_close').className = \"fadein\";" +
                "document.getElementById('btn_click').className = \"fadein\";" +
                "}" +
                "	function fadeOutButtons() {" +
                "document.getElementById('btn_close').className = \"fadeoutbuttons\";" +
                "document.getElementById('btn_click').className = \"fadeoutbuttons\";" +
                "}" +
                "		function showControls() {" +
                "			if (showingControls == false) {" +
                "				fadeIn();" +
                "			}" +
                "		}" +
                "		function hideControls() {" +
                "			if (showingControls == true) {" +
                "				fadeOut();" +
                "			}" +
                "		}" +
                "      function isHidden(el) {" +
                "          return (el.offsetParent === null);" +
                "      }" +
                "      function toggleControls() {" +
                "	  if (videoAd.hasAttribute(\"controls\")) {" +
                "	     videoAd.removeAttribute(\"controls\");" +
                "	  } else {" +
                "	     videoAd.setAttribute(\"controls\",\"controls\");" +
                "	  }" +
                "	}" +
                "		function init() { " +
            	"			fadeOutButtons();"+
            	"          hideControls();"+
                "			videoAd = document.getElementById(\"videoad\");" +
                "          videoResumeOverlay = document.getElementById(\"video_overlay_resume\");"+
                "			videoTime = document.getElementById(\"video_time\");" +
                "			videoAd.addEventListener('loadeddata', function() {"+
                "              videoAd.style.visibility= \"visible\";"+
                "              document.getElementById('video_controls_container').style.visibility= \"visible\";" +
                "				document.getElementById(\"videoad\").currentTime =\""+ timeToStartPlaying +"\";" +
                "				this.play();" + 
                "              buttonTiming = true;"+
                "			}, false);" +
                "			videoAd.addEventListener('ended',function(){" +
                "				document.getElementById('video_overlay').style.zIndex=\"30\";" +
                "				document.getElementById('video_overlay').style.visibility= \"visible\";" +
                "				completedbefore=true;" +
                "			},false);" +
                "			videoAd.addEventListener('playing', function() {" +
                "				console.log(\"video is playing\");" +
            	"              if(buttonTiming){"+
            	"             setTimeout(fadeInButtons, 4000);"+
          		" 				setTimeout(showControls,1000);" +
          		"              buttonTiming=false;"+
          		"             }" +
                "			}, false);" +
                "			videoAd.addEventListener('timeupdate', updateProgressBar, false);" +
                "			window.addEventListener('orientationchange', doOnOrientationChange);" +
                "			doOnOrientationChange();" +
                "			document.getElementById('video_overlay').addEventListener('click', function() {" +
            	"              var datestamp = dateStamp();"+
            	"    			addTracker(\"" +  jsString(replayActivityTrackerURL) + "\" + datestamp);" +
                "				document.getElementById('video_overlay').style.zIndex=\"-30\";" +
                "				document.getElementById('video_overlay').style.visibility=\"hidden\";" +
                "				document.getElementById('videoad').currentTime = 0.1;" +
                "				document.getElementById('videoad').play();" +
                "			}, false);" +
                "          videoResumeOverlay.addEventListener('touchmove', function() {"+
                "				document.getElementById('video_overlay_resume').style.zIndex=\"-30\";"+
                "				document.getElementById('video_overlay_resume').style.visibility= \"hidden\";" +
                "              videoAd.play();" +
                "          }"+
          		"  		, false);"+
                "          videoResumeOverlay.addEventListener('click', function() {"+
                "				document.getElementById('video_overlay_resume').style.zIndex=\"-30\";"+
                "				document.getElementById('video_overlay_resume').style.visibility= \"hidden\";" +
                "				document.getElementById('videoad').play();" +
                "          }" +
          		"  		, false);"+
                "			videoAd.addEventListener('click', function() {" +
                "				if(completedbefore || "+ replayAlreadyClicked +")" +
                "				{" +
                "					if(!document.getElementById('videoad').paused)" +
                "					{" +
                "						document.getElementById('videoad').pause();" +
                "						document.getElementById('video_overlay_resume').style.zIndex=\"30\";" +
                "						document.getElementById('video_overlay_resume').style.visibility= \"visible\";" +
                "					}" +
                "					else" +
                "					{ " +
                "						this.play();" +
                "					}" +
                "				}" +
                "			}, false);" +
                "			document.getElementById('main').addEventListener('click', showControls, false);" +
                "			videoAd.load();" +
                "			videoAd.play();" +
                "			hideTimer = setTimeout(hideControls, 3000);" +
                "          orientationInit();" +
                "		}" +
                "	    function dateStamp() {" +
                "		  var now = new Date();" +
                "		  var year = \"\" + now.getFullYear();" +
                "		  var month = \"\" + (now.getMonth() + 1); if (month.length == 1) { month = \"0\" + month; }" +
                "		  var day = \"\" + now.getDate(); if (day.length == 1) { day = \"0\" + day; }" +
                "		  var hour = \"\" + now.getHours(); if (hour.length == 1) { hour = \"0\" + hour; }" +
                "		  var minute = \"\" + now.getMinutes(); if (minute.length == 1) { minute = \"0\" + minute; }" +
                "		  var second = \"\" + now.getSeconds(); if (second.length == 1) { second = \"0\" + second; }" +
                "		  return year + month + day + hour + minute + second;" +
                "		}" +
                "		function showControls() {" +
                "			if (showingControls == false) {" +
                "				fadeIn();" +
                "				clearTimeout(hideTimer);" +
                "				hideTimer = setTimeout(hideControls, 3000);" +
                "			} else {" +
                "				clearTimeout(hideTimer);" +
                "				hideTimer = setTimeout(hideControls, 3000);" +
                "			}" +
                "		}" +
                "		function clickThru() {" +
                "			addTracker(\""+ jsString(clickLandingTrackerURL) +"\");" +
                "			window.open('pmpopexternal:'+ clickThruURL);" +
                "		}" +
            	"		function closeWindow() {" +
                "          open('pminlinevideo://resume?time=' + videoAd.currentTime);" +
            	"          setTimeout(delayclose, 100);" +
            	"		}" +
            	"      function delayclose(){" +
            	"         open('pminlinevideo://exit?');" +
                "     }" +
                "		function updateProgressBar() {" +
                "			var progressBar = document.getElementById('progress-bar');" +
                "			var percentage = Math.floor((100 / videoAd.duration) * videoAd.currentTime);" +
                "			videoTime.innerText = formatSeconds(videoAd.duration - videoAd.currentTime);" +
                "			progressBar.value = percentage;" +
                "			progressBar.innerHTML = percentage + '% played';" +
                "		}" +
                "		function formatSeconds(seconds) {" +
                "		    var date = new Date(1970,0,1);" +
                "		    var returnData;" +
                "		    date.setSeconds(seconds);" +
                "		    returnData =  date.toTimeString().replace(/.*(\\d{2}:\\d{2}:\\d{2}).*/, \"$1\");" +
                "		    if ((returnData.substring(0,3) === \"00:\") && (returnData.length == 8)) {" +
                "		    	returnData = returnData.substring(3);" +
                "		    }" +
                "		    return returnData;" +
                "		}" +
                "		function addTracker(trackerURL) {" +
                "			var trackerImg = document.createElement(\"img\");" +
                "			var trackerContainer = document.getElementById(\"tracker_container\");" +
                "			trackerImg.width = 1;" +
                "			trackerImg.height = 1;" +
                "			trackerImg.src = trackerURL;" +
                "			trackerImg.setAttribute(\"style\", \"visibility:hidden;\");" +
                "			trackerContainer.appendChild(trackerImg);" +
                "			console.log(\"firing tracker: \" + trackerURL);" +
                "		}" +
                "</script>" +
           		"</head>" +
           		"<body onload=\"init();\">" +
           		"	<div id=\"main\">" +
           		"		<div id=\"tracker_container\"></div>" +
           		"		<div id=\"header\">" +
           		"			<button id = \"btn_click\" type=\"button\" onclick=\"clickThru();\">More Info</button>" +
           		"			<button id = \"btn_close\" type=\"button\" onclick=\"closeWindow();\">Close</button>" +
           		"		</div>" +
           		"		<div id=\"video_container\">" +
           		"			<div id=\"video_overlay\" style=\"text-align:center\">" +
            	"				<div id=\"btn_replay\"><img id=\"img_replay\" src=\"http://cdn.example/automation_test/replay.png\" width=\"30\" style=\"vertical-align:-50%;\"/> Replay</div>" +
           		"			</div>" +
                    "			<div id=\"video_overlay_resume\" style=\"text-align:center\">" +
            		"				<div id=\"btn_resume\"><img id=\"img_resume\" src=\"http://cdn.example/automation_test/replay.png\" width=\"30\" style=\"vertical-align:-50%;\"/> Resume</div>" +
           		    "			</div>" +
           		"			<video id = \"videoad\" width=\"100%\">" +
           		"				<source src=\""+ TextUtils.htmlEncode(String.valueOf(videoLink)) +"\">" +
           		"			</video>" +
           		"			<div id=\"video_controls_container\">" +
           		"				<progress id=\"progress-bar\" min=\"0\" max=\"100\" value=\"0\">0% played</progress> <span id=\"video_time\">00:00</span>" +
           		"			</div>" +
           		"		</div>" +
           		"	</div>" +
           		"</body>" +
           		"</html>";
			
			// When a listener is given, a clickable FrameLayout is added last, spanning the full
			// width with wrap-content height. Being the top child, it takes clicks within its
			// bounds before the WebView sees them.
			if (onClickListener != null) {
				Config.LogDebug("VideoAdBrowser", "clickLayer");
				View clickLayer = new FrameLayout(context);
				clickLayer.setClickable(true);
				Config.LogDebug("VideoAdBrowser", "EntersetOnClickListener");

				clickLayer.setOnClickListener(onClickListener);
				webview.setId(webview.hashCode());
				RelativeLayout.LayoutParams parms = null;

				parms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				browserLayout.addView(clickLayer, parms);
			}
			// The cache is bypassed so every load, including the player page and the video it
			// references, is fetched fresh.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The first page to finish is the loading text page. That triggers a single load of
			// the player page, and loadThis stops the player page's own finish event from
			// reloading it again. The background is made transparent on every finish, so the
			// layout shows through wherever the page draws nothing.
			CustomWebViewClient customWebViewClient = new CustomWebViewClient(context, language, adItem, onDialogCreateListener) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					view.setBackgroundColor(0x00000000);
					if (loadThis == false)
					{
						loadThis = true;
						webview.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8", null);
					}
				}
			};

			customWebViewClient.setOnUnHandlePMCommandListener(new CustomWebViewClient.OnUnHandlePMCommandListener() {

				@Override
				public void onUnHandlePMCommand(String url, Commons.Language language) {
					Config.LogDebug("inlineresume","SET handlepmlistener" + url);
					// Matches the scheme anywhere in the URL, not just at the start. Any other URL
					// falls through with no effect.
					if(url.indexOf("pminlinevideo://") > -1) {
						String[] parameters = url.replaceAll("pminlinevideo://", "").split("\\?");
						if(parameters[0].equals("resume")) {
									Config.LogDebug("inlineresume","activated resume feature");
								String timestamp = "";
								try {
									// A URL that URI cannot parse is caught by the outer catch: it
									// is only logged and nothing is stored. Each parameter has its
									// own try block, so a non-numeric time value is logged and the
									// loop moves on to the next parameter.
									List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
									for (NameValuePair param : params) {
										try {
											if(param.getName().equals("time")) {
												timestamp = param.getValue();
												double thetime = Double.parseDouble(timestamp);
												SharedPreferences prefs = context.getSharedPreferences(bannerID+ "pixels.mediaplayer", Context.MODE_PRIVATE);
												// The (int) cast truncates toward zero, so 12.7 is
												// saved as 12. apply() writes the value
												// asynchronously, and a later resume overwrites the
												// earlier one.
												prefs.edit().putInt("resume", (int) thetime).apply();
												Config.LogDebug("inlineresume","bannerID,time: " + bannerID + "," + (int) thetime);
											}
										}
										catch(Exception e) {
											Config.LogDebug("inlineresume","error: " + e);
										}
									}
								}
								catch(Exception e) {
									Config.LogDebug("inlineresume","Exception: " + e);
								}
									Config.LogDebug("inlineresume","timestamp: " + timestamp);
						}
						// The page sends exit 100 ms after resume, so the position is handed over
						// before dismissal destroys the WebView.
						if(parameters[0].equals("exit")) {
							Config.LogDebug("VideoAdBrowser" , "force close window");
							dismiss();
						}
					}
				}

			});
			webview.setWebViewClient(customWebViewClient);

			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
				// A window.close() from the page also dismisses the dialog, which runs the same
				// cleanup as the exit command.
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onCloseWindow(WebView window) {
						super.onCloseWindow(window);
						VideoAdBrowser.this.dismiss();
						Config.LogDebug("VideoAdBrowser" , "Window close");
					}
				});
				// The first page shown: centred loading text from language.NOW_LOADING, with a
				// minimum width of half the display width in pixels. For example, on a
				// 1080-pixel-wide display this gives min-width:540px. Its finish event is what
				// triggers the swap to the player page.
				String loadText = "<html>" +
				                    "<head><meta name=\"viewport\" content=\"width=321,initial-scale=1.0,user-scalable=no\"></head>"+
						            "<body><div style=\"text-align:center;" +
						            "min-width:"
								+ display.getWidth() / 2
								+ "px;min-height:300px;" +
								"position:absolute; top:50%;width:100%\">" +
								"<br/><br/>"
								+ language.NOW_LOADING
								+ "</div></body>"
								+ "</html>";
				
				// Loaded only after the custom WebView client is installed, so this page's finish
				// is seen by the onPageFinished override above.
				webview.loadDataWithBaseURL(null, loadText, "text/html", "utf-8", null);
				// Cleanup on dismiss: the WebView is paused, destroyed and set to null. Any code
				// that runs after dismissal must not use webview. isShown is cleared, and the ad
				// listener is notified if one is set.
				this.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@SuppressLint("NewApi")
					@Override
					public void onDismiss(DialogInterface dialog) {
						webview.onPause();
						webview.destroy();
						webview = null;
						isShown.set(false);
						if (onPMAdListener != null) {
							onPMAdListener.onBrowserClosed();
						}
					}
				});

				// Shown only after every step above has succeeded. An exception anywhere earlier
				// skips this call.
				show();
			}
		catch (Exception e) {
			Config.LogDebug("VideoAdBrowser", "merror: " + e.toString());
		}
	}

	/**
	 * Runs when show() attaches the window. It removes the background dimming, makes the window
	 * match the parent in both dimensions, makes the window background transparent and turns off
	 * cancel-on-outside-touch.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager.LayoutParams parm = getWindow()
				.getAttributes();
		// With a dim amount of zero, nothing behind the dialog is darkened.
		parm.dimAmount = 0.0f;
		float density = context.getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		display.getMetrics(dm);
		int closeSize = (int) Math.ceil(25.0f * density);
		int margin = (int) Math.ceil(2.0f * density);
		int height = dm.heightPixels;
		int width = dm.widthPixels;

		parm.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		parm.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(parm);
		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Overrides the true set in init, because attachment happens after init's call to show().
		this.setCanceledOnTouchOutside(false);
	}

	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true if any network reported by the connectivity service is connected and has the
	 * type name WIFI or MOBILE, compared ignoring case. Networks with any other type name are
	 * ignored, and an empty array gives false.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
}
