/*
 * Shows an ad page in a borderless dialog whose web view first loads a local "now loading" page
 * and then any URL held in pendingURL, placing the content at a corner taken from the ad's
 * alignment string. init builds the layout, web view, optional click layer and close button, then
 * calls show(), which attaches the window and so runs onAttachedToWindow. That step sizes the
 * window from the display and the ad's banner size. The static mAdItem and isShown are shared by
 * every instance, so the most recently initialised ad drives getScale and the window sizing, and
 * dismissal resets isShown.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transparent pop-up dialog that shows an HTML ad.
 */
public class TransparentBrowser extends ClassicBrowser {
	/**
	 * Read by the zoom choice in init and by onAttachedToWindow, where a true value makes both
	 * fall back to full-window, unscaled behaviour; the dismiss listener sets it back to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	/**
	 * Static copy of the last ad passed to init, read by getScale and onAttachedToWindow for the
	 * banner width and height.
	 */
	private static CommonXMLHandler.AdRoot mAdItem;
	
	/**
	 * Created in init, so setCloseButtonVisibility works only once init has run.
	 */
	private ImageButton imgBtnClose;
	
    public TransparentBrowser(Context context, Commons.Language language, 
                            CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
        super(context, language, adItem, onDialogCreateListener);
        // Both constructors assign the language and call init themselves after the superclass
        // constructor, so each new instance builds its views and shows itself at once.
        this.language=language;
        init(adItem, null);
    }
    
    public TransparentBrowser(Context context,
    									Commons.Language language,
    									CommonXMLHandler.AdRoot adItem ,
    									View.OnClickListener sharedOnClickListener, 
    									AdControl.OnDialogCreateListener onDialogCreateListener) {
    	super(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
    	this.language=language;
    	init(adItem, sharedOnClickListener);
    }
    
    
    /**
     * Builds the dialog layout, the web view and the close button, then shows the dialog.
     */
    @Override
    @SuppressLint("NewApi")
    public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener)
    {
    	CommonXMLHandler.AdRoot.Banner banner = adItem.banner;
    	if (adItem != null) {
    		TransparentBrowser.mAdItem = adItem;
    	}
    	
		isLoadingDefaultPage = new AtomicBoolean(true);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		String corner;
		int xoffset;
		int yoffset;
		try {
			// Expects "corner,x,y", for example "topright,10,20", giving corner topright with a
			// right margin of 10 and a top margin of 20; a missing part or a non-number throws and
			// is caught below.
			final String[] alignmentdetails = banner.adalignment.split(",");
			corner = alignmentdetails[0];
			xoffset = Integer.parseInt(alignmentdetails[1]);
			yoffset = Integer.parseInt(alignmentdetails[2]);			
		} catch (Exception e) {
			Config.LogDebug("TransparentBrowser", "Not valid adalignment format: " + banner.adalignment);
			// Any parse failure falls back to a centred placement with no offsets.
			corner = "center";
			xoffset = 0;
			yoffset = 0;
		}
		
		Config.LogDebug("TransparentBrowser", "Corner:" + corner + ", offset X:" + xoffset + ", offset Y:" + yoffset);

		// Size the content to the display and place it at the requested corner.
		RelativeLayout relativeLayout = new RelativeLayout(context);

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		// The content is sized to the full raw display in pixels; only the gravity and margins
		// below change where it sits.
		FrameLayout.LayoutParams layoutParms = new FrameLayout.LayoutParams(
				display.getWidth(), display.getHeight()
				);
		
		// A corner name matching none of these branches leaves the default gravity and zero
		// margins; for "center" the offsets are ignored.
		if (corner.equals("center")) {
			layoutParms.gravity = Gravity.CENTER;
		} else if (corner.equals("topleft")) {
			layoutParms.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParms.topMargin = yoffset;
			layoutParms.leftMargin = xoffset;
		} else if (corner.equals("topright")) {
			layoutParms.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParms.topMargin = yoffset;
			// For right-aligned corners the x offset becomes a right margin, so it moves the
			// content in from the right edge, not to the right.
			layoutParms.rightMargin = xoffset;
		} else if (corner.equals("bottomleft")) {
			layoutParms.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParms.bottomMargin = yoffset;
			layoutParms.leftMargin = xoffset;
		} else if (corner.equals("bottomright")) {
			layoutParms.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			layoutParms.bottomMargin = yoffset;
			layoutParms.rightMargin = xoffset;
		}			

		// This sets the window to MATCH_PARENT; onAttachedToWindow later overwrites the width and
		// height when an ad is known.
		this.setContentView(relativeLayout, layoutParms);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Remote debugging of web contents is turned on only for debuggable builds on KitKat or
		// later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		// The application context is used, so the web view does not keep a reference to the
		// dialog's context.
		webview = new WebView(context.getApplicationContext());
		
		// Zooming.	
	    if (display.getWidth() > display.getHeight() && !TransparentBrowser.isShown.get()) {
			// getScale returns a percentage, so the page starts zoomed to make the banner fill the
			// usable landscape height; when the display is not wider than it is tall, or isShown
			// is true, a scale of 1 is used instead.
			webview.setInitialScale(this.getScale());
	    }
	    else
	    {
	    	webview.setInitialScale(1);
	    }
		
		// Mixed content: images and media only, no plain-HTTP scripts
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);	    
		}
    
	    		
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);  
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.getSettings().setLoadsImagesAutomatically(true); 
		
		/**
		 * Lets videos play automatically without a user gesture.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		// A fully transparent background lets the dialog behind the page stay see-through.
		webview.setBackgroundColor(0x00000000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// prevent zoom out issue
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			webview.getSettings().setLoadWithOverviewMode(true);
		}

		ViewGroup.LayoutParams webviewParms = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.addView(webview, webviewParms);
	    // loading html
		LOADING_HTML = "<html><head><meta name = \"viewport\" content = \"width=device-width,height=device-height, initial-scale= 1.0 ,user-scalable=no\"></head>" + 
				"<body><div style=\"text-align:center;min-height:300px;position:absolute; top:50%;width:100%\"><br/><br/>" +language.NOW_LOADING +"</div></body>"+
				"</html>";
		
		if (sharedOnClickListener!=null) {
			FrameLayout clickLayer = new FrameLayout(context);
			clickLayer.setClickable(true);
			Config.LogDebug("TransparentBrowser", "EntersetOnClickListener");
			clickLayer.setOnClickListener(sharedOnClickListener);
			
			// An id is needed so the click layer's alignment rules can refer to the web view; its
			// hash code is used as that id.
			webview.setId(webview.hashCode());
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			parms.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			
			// Added after the web view, the layer sits on top and takes every tap on the page
			// area, sending it to the shared listener instead of the page; the close button, added
			// later, sits above it.
			relativeLayout.addView(clickLayer, parms);
		}
	   
	    // The local loading page goes first; isLoadingDefaultPage, set true above, makes
	    // onPageFinished treat its finish as the cue to load pendingURL.
	    webview.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8", null);
	    // omit the cache.
	    webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// set the web client
		webview.setWebViewClient(new CustomWebViewClient(context, language, adItem, 
		onDialogCreateListener)
		{
			@Override
			public void onPageFinished(final WebView view, String url)
			{
				super.onPageFinished(view, url);
				try
				{
					Config.LogDebug("TransparentBrowser","onPageFinished: " + url);
					TransparentBrowser.this.onContentChanged();
					
					// The first finish after init is the loading page: the flag is cleared and, if
					// pendingURL holds a URL, that URL is loaded and cleared. Every later finish
					// reports completion to onPMAdListener.
					if(TransparentBrowser.this.isLoadingDefaultPage.get())
					{
						TransparentBrowser.this.isLoadingDefaultPage.set(false);
						if(TransparentBrowser.this.pendingURL != null)
						{
							view.loadUrl(TransparentBrowser.this.pendingURL);
							TransparentBrowser.this.pendingURL = null;
						}
					}
					else
					{
						Config.LogDebug("TransparentBrowser","onPageFinished");
						if (TransparentBrowser.this.onPMAdListener != null) {
							TransparentBrowser.this.onPMAdListener.onAdLoadCompleted();
						}
					}
					
					 // Start the first video if it is marked autoplay.
					 view.loadUrl("javascript:(function() { " +
					 		"if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
				}
				catch (Exception ex)
				{
					// Errors here are only logged, so a failing listener or script call does not
					// stop the page from showing.
					Config.LogDebug("TransparentBrowser","onPageFinished Error");
					ex.printStackTrace();
				}
			}
		});
		
		
		// add close button
		imgBtnClose = new ImageButton(context);
		// On Froyo and later the button uses a bitmap decoded from the embedded image named
		// "closeButton"; older versions use the platform close icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			imgBtnClose.setImageBitmap(
					Commons.getImageBitmap(
							Base64Images.getBase64Image(context, "closeButton")
							)
					);
		} else {
			imgBtnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}
		imgBtnClose.setBackgroundDrawable(null);
		
		
		// set the padding of close button
		imgBtnClose.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams buttonParms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligned to the top right of the layout, over the web view and any click layer.
		buttonParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		// set the onclick event of close button
		relativeLayout.addView(imgBtnClose, buttonParms);
		imgBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransparentBrowser.this.dismiss();
			}
		});

		// Recycle the webview, prevent out of memory
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// The web view is paused and destroyed on every dismissal, whether it comes from
				// the close button or from cancelling, and the field is cleared so the destroyed
				// view is not referenced.
				TransparentBrowser.this.webview.onPause();
				TransparentBrowser.this.webview.destroy();
				TransparentBrowser.this.webview = null;
				TransparentBrowser.isShown.set(false);
				if (onPMAdListener != null) {
					onPMAdListener.onBrowserClosed();
				}
			}
		});
		
		show();
    }
    
      
    
    @Override
    public void setCloseButtonVisibility(int visiblity)
    {
    	imgBtnClose.setVisibility(visiblity);
    }
    
    
    /**
     * Works out the initial zoom as a percentage so that the banner's height fills the screen
     * height minus an assumed status bar of 25dp and a 2dp margin. Example: heightPixels 1080 at
     * density 2 gives 1080 − 50 − 4 = 1026; with banner_height 500 that is 205.2, returned as 205.
     */
    private int getScale(){
   	 	// Get the initial scale so that the notification bar does not
    	// distort the scaling.
    	DisplayMetrics displaymetrics = new DisplayMetrics();
   	 	((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
   	 	
        double statusBarHeight = Math.ceil(25 * context.getResources().getDisplayMetrics().density);
        // This may cause issues when there is no notification bar.
   	 	double clearWhiteSpace = Math.ceil(2 * context.getResources().getDisplayMetrics().density);
        int height = displaymetrics.heightPixels - (int)statusBarHeight - (int)clearWhiteSpace;
        int b_height = mAdItem.banner.banner_height;
        
        Double val = new Double(height)/new Double(b_height);
        val = val * 100d;
       
        Config.LogDebug("Resize Scale:", String.valueOf(val.intValue()));
        return val.intValue();
   }
    
   @Override
   public void onAttachedToWindow() {
       super.onAttachedToWindow();

       // Runs when show() attaches the window, after init has finished. Dimming is off unless the
       // window is sized to the banner below.
       WindowManager.LayoutParams parm = getWindow().getAttributes();
       parm.dimAmount = 0.0f;
       DisplayMetrics displaymetrics = new DisplayMetrics();
  	 	((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

  	 	double statusBarHeight = Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    	// This may cause issues when there is no notification bar.
  	 	double clearWhiteSpace = Math.ceil(2 * context.getResources().getDisplayMetrics().density);
  	 	int height = displaymetrics.heightPixels;
  	 	int width = displaymetrics.widthPixels;
  	 	// Portrait
       if(height > width && !TransparentBrowser.isShown.get())
       {
    	   if (TransparentBrowser.mAdItem != null) {
        	   int b_height = TransparentBrowser.mAdItem.banner.banner_height;
               int b_width = TransparentBrowser.mAdItem.banner.banner_width;
               if (b_width > b_height) {
            	   float ratio = (float)width/(float)b_width;
                   parm.width = width ;
                   parm.height = (int) (ratio * b_height) ;
                   parm.dimAmount = 0.8f;   
               }
               else {
                   parm.width = ViewGroup.LayoutParams.MATCH_PARENT;;
                   parm.height = ViewGroup.LayoutParams.MATCH_PARENT;
               }
           }
           else {
        	   parm.width = ViewGroup.LayoutParams.MATCH_PARENT;
        	   parm.height = ViewGroup.LayoutParams.MATCH_PARENT;
           }
       }
       // Lanscape
       else if(width > height && !TransparentBrowser.isShown.get())
       {
    	   // Landscape: the height loses the same status bar and margin as getScale and the width
    	   // follows the banner's aspect. Example: 1080 − 50 − 4 = 1026 high with a 640×480 banner
    	   // gives a width of 1368.
    	   height = height - (int)statusBarHeight - (int)clearWhiteSpace;
    	   if (TransparentBrowser.mAdItem != null) {
        	   int b_height = TransparentBrowser.mAdItem.banner.banner_height;
               int b_width = TransparentBrowser.mAdItem.banner.banner_width;
               float ratio = (float)b_width/(float)b_height;
               parm.width = (int) (ratio * height);
               parm.height = height;
               parm.dimAmount = 0.8f;   
           }
           else {
        	   parm.width = ViewGroup.LayoutParams.MATCH_PARENT;
        	   parm.height = ViewGroup.LayoutParams.MATCH_PARENT;
           }
       }
       else {
    	   parm.width = ViewGroup.LayoutParams.MATCH_PARENT;
    	   parm.height = ViewGroup.LayoutParams.MATCH_PARENT;
       }
       
       
       getWindow().setAttributes(parm);
       
       getWindow().setBackgroundDrawableResource(android.R.color.transparent);
       // This replaces the true set in init, since attachment happens during show() at the end of
       // init, so touches outside the window do not close it; back-press cancelling still follows
       // setCancelable(true).
       this.setCanceledOnTouchOutside(false);
       
   }
    
    
}
