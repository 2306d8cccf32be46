/*
 * Routes link taps inside an ad WebView into ad actions and bare URL loads.
 * shouldOverrideUrlLoading first fills URL-encoded %NAME% macros with ad-ID values through
 * adIDReplacementMacro, then strips the pm tracking prefixes. It then checks the URL against an
 * ordered chain of schemes and suffixes. Most branches fill a fresh AdRoot copy and pass it to
 * Commons.onAdClick through the dialog listener. Voice, inline video and selfie commands go to the
 * optional OnUnHandlePMCommandListener, so setOnUnHandlePMCommandListener must be called before
 * those links fire.
 */
package com.elmefen;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.CommonXMLHandler.AdRoot.ExpendedContent;
import com.elmefen.CommonXMLHandler.AdRoot.Tracker;
import com.elmefen.Commons.Language;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient{
	/**
	 * Stays null until set; the pmvoiceclick, pminlinevideo and pmselfie branches then return true
	 * without acting.
	 */
	private OnUnHandlePMCommandListener onUnHandlePMCommandListener = null;
	
	public interface OnUnHandlePMCommandListener{
		public void onUnHandlePMCommand(String command, Language language);
	}
	
	private OnDialogCreateListener onDialogCreateListener;
	
	private  Context context;
	private AdRoot adItem = new AdRoot();
	private Language language;
	
	/**
	 * The AdRoot passed in replaces the default instance, so adItem.tracker must be non-null
	 * before the first URL arrives, since shouldOverrideUrlLoading reads it at once.
	 */
	public CustomWebViewClient(Context context, Language language, AdRoot item, OnDialogCreateListener onDialogCreateListener)
	{
		super();
		this.adItem = item;
		this.context = context;
		this.language = language;
		this.onDialogCreateListener = onDialogCreateListener;
		Log.d("CustomWebViewClient", "context: " + context);
	}
	
	public void setOnUnHandlePMCommandListener(OnUnHandlePMCommandListener onUnHandlePMCommandListener){
		this.onUnHandlePMCommandListener = onUnHandlePMCommandListener;
	}
	
	/**
	 * Hands back executeUrl unchanged, so every caller gets exactly the URL it passed.
	 */
	private String updatePreCacheURL(String originalUrl, String executeUrl) {
		Log.d("CustomWebViewClient", "updatePreCacheURL");
		return executeUrl;
	}
	
	/**
	 * On any exception the input text is returned as is, so the AID_MD5 macro then carries the raw
	 * ID rather than a hex digest.
	 */
	private String md5Hash(String text) {
		try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());

            byte byteData[] = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : byteData) {
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            return text;
        }
	}
	
	private String sha1Hash(String text) {
		StringBuffer sb = new StringBuffer();
		try{
			MessageDigest mDigest = MessageDigest.getInstance("SHA1");
	      byte[] result = mDigest.digest(text.getBytes());
	      for (int i = 0; i < result.length; i++) {
	          // Adding 0x100 and dropping the first character left-pads each byte to two hex
	          // digits, e.g. 0x0a becomes "10a" and then "0a".
	          sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
	      }
		}
		catch(Exception e)
		{
			return text;
		}
      return sb.toString();
	}
	
	/**
	 * Returns the URL with each known macro filled and unknown ones left in place, so callers
	 * detect an expansion by comparing the result to the input.
	 */
	protected String adIDReplacementMacro(Context context, String url){
		CommonXMLHandler xmlHandler = new CommonXMLHandler();
		final String adID = xmlHandler.getADID(context);
		boolean optOutTemp = false;
		// OPT_OUT is true only when the ID equals exactly this literal.
		if(adID.equals("00000000000000000000000000000000")){
			optOutTemp = true;
		}
		final boolean optOut = optOutTemp;
		Log.d("macro", "pm opt out: " + optOut);
		final long unixTime = System.currentTimeMillis() / 1000L;

		// The map holds the names the pattern's captured group is looked up against; the names are
		// case-sensitive.
		Map<String, String> replacements = new HashMap<String, String>() {
			{
				put("AID", adID);
				put("AID_SHA1", sha1Hash(adID));
				put("AID_MD5", md5Hash(adID));
				put("TS_CLIENT", unixTime + "");
				put("OPT_OUT", optOut + "");
			}
		};
		StringBuffer sb = new StringBuffer();

		try{
			// %25 is the URL encoding of %, so "a=%25AID%25" captures AID and becomes "a=" plus
			// the ad ID; the reluctant .+? keeps "%25A%25%25B%25" as two separate macros.
			Pattern percentagePattern = Pattern.compile("%25(.+?)%25");
			Matcher matcher = percentagePattern.matcher(url);

			while (matcher.find()) {
				Log.d("macro", "pm found: " + matcher.group(1));
				String repString = replacements.get(matcher.group(1));
				if (repString != null)
					matcher.appendReplacement(sb, repString);
			}
			// Copies the text after the last replacement; unmatched macros are also kept, because
			// appendReplacement is skipped for them.
			matcher.appendTail(sb);
		}
		catch(Exception e){}
		return sb.toString();
	}
	
	/**
	 * Returning true tells the WebView that this client handled the URL itself; false lets the
	 * WebView load the URL normally.
	 */
	public  boolean  shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("CustomWebViewClient", "shouldOverrideUrlLoading");
		String macroUrl = adIDReplacementMacro(context, url);
		// Any macro expansion already marks the URL as changed, so the final fallback loads the
		// expanded URL instead of returning false.
		boolean overrided = !macroUrl.equals(url);
		url = macroUrl;
		// Falls back to "NA" when the ad has no third-party URL, so the later prefix test then
		// matches only URLs starting with "NA".
		String mediamindKeyword = adItem.tracker.thirdparty_url != null && !adItem.tracker.thirdparty_url.equals("") ? adItem.tracker.thirdparty_url : "NA";
		Config.LogDebug("CustomWebViewClient", "shouldOverrideUrlLoading: "+url);
		
		// Each tap builds its own AdRoot so the branches below never write into the shared adItem.
		AdRoot _adItem = new AdRoot();
		_adItem.tracker = new Tracker();
		_adItem.expended_content = new ExpendedContent();

		if(!url.startsWith("pm") && !url.startsWith(mediamindKeyword))
		{
			
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String pattern = "(.*)(pmactlog)(\\d+)(:)(.*)";
		if(url.matches(pattern)){
			int logNumber = 0;

			logNumber = Integer.parseInt(url.replaceAll(pattern, "$3"));
			_adItem.tracker.click_tracker_url = adItem.tracker.activity_tracker_url + logNumber + "/" + sdf.format(new Date());

			url = url.replaceAll("(pmactlog)(\\d+)(:)","");

			overrided = true;
		}
		
		// If pmactlog already set a tracker, the ad's own click tracker is logged here; otherwise
		// it is copied onto the per-tap item.
		if(url.indexOf("pmclicktrack:") > -1)
		{
			if(_adItem.tracker.click_tracker_url != null)
			{
				Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
			}
			else
			{
				_adItem.tracker.click_tracker_url = adItem.tracker.click_tracker_url;
			}

			url = url.replaceAll("pmclicktrack:", "");

			overrided = true;
		}

		// This prefix is stripped without setting overrided, so on its own it does not force a
		// reload.
		url = url.replaceAll("pmappstore:", "");

		// Clears the click tracker and opens the URL as internal content.
		if(url.startsWith(mediamindKeyword)){

			_adItem.expended_content.expended_content_type = "internal";
			_adItem.expended_content.expended_content_url = url;

			_adItem.tracker.click_tracker_url = "";

			if (onDialogCreateListener != null){
				com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			}

			return true;
		}

		if(url.startsWith("pmvoiceclick:")){
			if(onUnHandlePMCommandListener != null){
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
			return true;
		}

		if(url.startsWith("pminlinevideo:")){
			if(onUnHandlePMCommandListener != null){
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
			return true;
		}

		if(url.startsWith("pmselfie:")){
			if(onUnHandlePMCommandListener != null){
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
			return true;
		}

		
		// The branch order matters: the pm schemes are tested before the file-suffix checks, so
		// "pmpopinternal:x.mp3" opens as internal content and not as audio.
		if(url.startsWith("pmpopinternal:"))
		{
			url = url.replaceAll("pmpopinternal:", "");
			_adItem.expended_content.expended_content_type = "internal";
			_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), url);
			if(onDialogCreateListener != null){
				com.elmefen.Commons.onAdClick(context, _adItem, language, null, onDialogCreateListener);
			}
			
			return true;
		}
		else if(url.startsWith("market://") || url.startsWith("pmpopexternal:"))
		{
			url = url.replaceAll("pmpopexternal:", "");
			_adItem.expended_content.expended_content_type = "external";
			_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), url);
			if(onDialogCreateListener != null){
				com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			}
			return true;
		}
		else if(url.startsWith("pmcall:") || url.startsWith("tel:")) // elmefen phone number format
		{
			_adItem.expended_content.expended_content_type = "phonelink";
			_adItem.expended_content.expended_content_url = url.replaceAll("pmcall:", "");
			// "pmcall:5551234" becomes "tel:5551234", while a URL already containing "tel:" is
			// kept as is.
			_adItem.expended_content.expended_content_url =_adItem.expended_content.expended_content_url.indexOf("tel:") > -1  ? _adItem.expended_content.expended_content_url : "tel:"+_adItem.expended_content.expended_content_url;
			if(onDialogCreateListener != null){
				com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			}
			return true;
		}
		else if (url.startsWith("mailto:")) {
			// The mail intent is started directly with FLAG_ACTIVITY_NEW_TASK, because the context
			// may not be an Activity.
			MailTo mt = MailTo.parse(url);
			Intent i = Commons.newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		else
		{
			// Suffix checks look at the URL's end, so a query string after ".mp3" moves it to the
			// generic fallback.
			if(url.endsWith(".mp3")){
				_adItem.expended_content.expended_content_type = "audio";
				_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), url);
				if(onDialogCreateListener != null){
					com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
				}
				return true;
			}else if(url.endsWith(".mp4") || url.endsWith(".3gp")){
				String videoPath = updatePreCacheURL(view.getUrl(), url);
				 
				if(videoPath.startsWith("file://")){
					_adItem.expended_content.expended_content_type = "media";
					_adItem.expended_content.expended_content_url = videoPath;
					if(onDialogCreateListener != null){
						com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
					}
					return true;
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(videoPath), "video/*");
					view.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return true;
				}
			}

			// Plain links still report a click with empty content, before the load decision below.
			_adItem.expended_content.expended_content_type = "";
			_adItem.expended_content.expended_content_url = "";
			if(onDialogCreateListener != null){
				com.elmefen.Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			}
			if(overrided)
			{
				// A pm prefix was stripped or a macro expanded, so the cleaned URL is loaded here.
				// Returning false instead lets the WebView load the URL it was given.
				view.loadUrl(url);
				return true;
			}
			else
			{

				return false;
			}
		}
	}
}
