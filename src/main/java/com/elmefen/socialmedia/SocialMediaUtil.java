/*
 * Drives selfie sharing. A caller stores the captured Bitmap with setShareImage, configures the
 * network and the user-facing texts by passing URL query strings to the init*Parameters methods,
 * then calls SharePhoto, which branches on share_network. Depending on the network it runs a
 * Twitter OAuth login and later posts a status with the image, hands a JPEG to the Instagram app
 * through a content URI, or uploads a multipart form and parses a JSON reply. The image, the
 * Context and the share_* strings are static, so all instances share them, and most methods expect
 * SharePhoto or setTwitterVerifier to have stored the Context first. Outcomes reach the app
 * through the optional OnSelfieRedirectResponse listener and through toasts.
 */
package com.elmefen.socialmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elmefen.Commons;
import com.elmefen.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SocialMediaUtil {

	/**
	 * Preview rectangle filled by initPreviewParameters; keys missing from a later call keep their
	 * earlier numbers because that method never resets them.
	 */
	public int		camera_x			= 0;
	public int		camera_y			= 0;
	public int		camera_width		= 0;
	public int		camera_height		= 0;
	/**
	 * Crop rectangle filled by initCaptureParameters, which also keeps earlier values for keys it
	 * does not find.
	 */
	public int		crop_x				= 0;
	public int		crop_y				= 0;
	public int		crop_width			= 0;
	public int		crop_height			= 0;
	/**
	 * The one bitmap every share, save and upload path reads; being static, a bitmap set through
	 * any instance is seen by all.
	 */
	public static Bitmap	image		= null;
	/**
	 * Stored by SharePhoto and setTwitterVerifier and read by the static setPostOnFacebook, the
	 * Twitter tasks and the Instagram path; loginTwitter casts it to Activity.
	 */
	private static Context	context;
	/**
	 * Size of the last image written by saveImageFile, sent as the width and height form fields by
	 * the upload methods.
	 */
	private int		selfie_width		= 0;
	private int		selfie_height		= 0;
	public String	share_network		= "";
	public static String	share_text			= "";
	public static String	share_hashtags		= "";
	public static String	share_url			= "";
	public static String	share_subject		= "";
	public static String	share_body			= "";
	public static String	bannerid			= "";
	/**
	 * Starts as "me", but initShareParameters resets it to "", so the fbfanpage branch only
	 * proceeds when the share URL carries a non-empty fbFanPageID.
	 */
	private String	fanPageID			= "me";
	private String	postToUs			= "n";
	/**
	 * Custom texts from the share URL; wherever they are used, an empty string means the language
	 * default is shown instead.
	 */
	public String	loadingTxt			= "";
	public String	uploadSuccessTxt	= "";
	public String	uploadFailureTxt	= "";
	public String	serviceDisabledTxt	= "";
	public String	serviceUnavailableTxt	= "";
	public String	saveSuccessTxt	= "";
	public String	saveFailureTxt	= "";
	public String	serviceDisabledPhotoTxt	= "";
	public String	serviceUnavailablePhotoTxt	= "";
	static Bundle	savedInstance;

	/**
	 * Upload progress callbacks: onUploading when a post starts, onFinish with the outcome, and
	 * onRedirect with a URL sent back by the server.
	 */
	public interface OnSelfieRedirectResponse {
		public void onRedirect(String URL);
		public void onUploading();
		public void onFinish(Boolean isSuccess);
	}

	private OnSelfieRedirectResponse onSelfieRedirectResponse;

	public void setOnSelfieRedirectResponse(
			OnSelfieRedirectResponse onSelfieRedirectResponse) {
		this.onSelfieRedirectResponse = onSelfieRedirectResponse;
	}

	/**
	 * These three forwarders call the listener without a null check, so every caller tests
	 * onSelfieRedirectResponse before using them.
	 */
	public void OnRedirect(String URL) {
		onSelfieRedirectResponse.onRedirect(URL);
	}

	public void OnUploading() {
		onSelfieRedirectResponse.onUploading();
	}

	public void OnFinish(Boolean isSuccess) {
		onSelfieRedirectResponse.onFinish(isSuccess);
	}

	public void setShareImage(Bitmap image) {
		SocialMediaUtil.image = image;
	}

	/**
	 * Entry point once the share parameters are set: stores the context, clears the Facebook flag,
	 * records a timestamp and dispatches on share_network; an empty or unknown network does
	 * nothing beyond that.
	 */
	public void SharePhoto(Context context, WebView webview, final Commons.Language language) {
		// With no image set it returns before storing the context, so nothing else runs.
		if (image == null)
			return;
		SocialMediaUtil.context = context;

		// Cleared on every share; only the fbfanpage branch sets it back to true.
		setPostOnFacebook(false);
		Config.LogDebug("SocialMediaUtil SharePhoto", share_network);
		// Seconds since the epoch; showPublishResult puts it back to 0 when a Twitter post
		// finishes.
		Config.MediaLoginTimeStamp = (int) (System.currentTimeMillis() / 1000L);

		if (share_network.equals("facebook")) {
			// Facebook sharing is disabled
			Toast.makeText(context, language.SELFIE_serviceDisabledTxt, Toast.LENGTH_LONG).show();

		} else if (share_network.equals("fbfanpage")) {

			if (this.fanPageID.equals("")) {
				String msg = language.SELFIE_serviceUnavailableTxt;
				if(!serviceUnavailableTxt.equals("")) msg = serviceUnavailableTxt;
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				return;
			}

			setPostOnFacebook(true);
			saveFBSelfie();

		} else if (share_network.equals("weibo")) {
			// Weibo sharing is not supported
		} else if (share_network.equals("twitter")) {
			// Open page for twitter login
			loginTwitter();
		} else if (share_network.equals("instagram")) {
			startSharingtoInstagram(language);
		} else if (share_network.equals("snap")) {
			// Waits one second before saving and uploading, while the listener gets onUploading at
			// once.
			SnapSelfieUpload(1000);
		}
	}

	/**
	 * Writes the selfie to image.jpg on the next pass of the Handler's queue; only the fbfanpage
	 * branch calls it, right after setting the Facebook flag.
	 */
	private void saveFBSelfie() {
		// permitAll keeps StrictMode from intervening when the posted runnable writes to storage
		// on the thread that owns the Handler.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// A Handler built with no arguments posts to the current thread's Looper, so the runnable
		// runs on this same thread later, and that thread must have a Looper.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				String charset = "UTF-8";
				File uploadFile1 = new File(saveImageFile("image.jpg"));
			}
		}, 0);

	}

	public void initPreviewParameters(String parameterizedUrl) {
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(parameterizedUrl), "UTF-8");
			for (NameValuePair param : params) {
				// Each parameter has its own try, so "x=abc&y=5" leaves camera_x unchanged but
				// still sets camera_y to 5; with a repeated key the last one wins.
				try {
					if (param.getName().equals("x")) {
						camera_x = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("y")) {
						camera_y = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("width")) {
						camera_width = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("height")) {
						camera_height = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("serviceDisabledTxt")) {
						serviceDisabledTxt = param.getValue();
					} else if (param.getName()
							.equals("serviceUnavailableTxt")) {
						serviceUnavailableTxt = param.getValue();
					} else if (param.getName().equals(
							"serviceDisabledPhotoTxt")) {
						serviceDisabledPhotoTxt = param.getValue();
					} else if (param.getName().equals(
							"serviceUnavailablePhotoTxt")) {
						serviceUnavailablePhotoTxt = param.getValue();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same scheme as initPreviewParameters but writes the crop rectangle and reads only x, y,
	 * width and height.
	 */
	public void initCaptureParameters(String parameterizedUrl) {
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(parameterizedUrl), "UTF-8");
			for (NameValuePair param : params) {
				try {
					if (param.getName().equals("x")) {
						crop_x = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("y")) {
						crop_y = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("width")) {
						crop_width = Integer.parseInt(param.getValue());
					} else if (param.getName().equals("height")) {
						crop_height = Integer.parseInt(param.getValue());
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	public void initShareParameters(String parameterizedUrl) {
		share_network = "";
		share_text = "";
		share_url = "";
		share_hashtags = "";
		share_subject = "";
		share_body = "";
		fanPageID = "";
		postToUs = "n";
		loadingTxt = "";
		uploadSuccessTxt = "";
		uploadFailureTxt = "";
		serviceDisabledTxt = "";
		serviceUnavailableTxt = "";
		saveSuccessTxt = "";
		saveFailureTxt = "";
		serviceDisabledPhotoTxt = "";
		serviceUnavailablePhotoTxt = "";
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(parameterizedUrl), "UTF-8");
			for (NameValuePair param : params) {
				try {
					if (param.getName().equals("network")) {
						// Lower-cased so SharePhoto's exact comparisons match whatever case the
						// page used.
						share_network = param.getValue().toLowerCase();
					} else if (param.getName().equals("text")) {
						share_text = param.getValue();
					} else if (param.getName().equals("hashtags")) {
						share_hashtags = param.getValue();
					} else if (param.getName().equals("url")) {
						share_url = param.getValue();
					} else if (param.getName().equals("subject")) {
						share_subject = param.getValue();
					} else if (param.getName().equals("body")) {
						share_body = param.getValue();
					} else if (param.getName().equals("fbFanPageID")) {
						fanPageID = param.getValue();
					} else if (param.getName().equals("postToUs")) {
						postToUs = param.getValue().toLowerCase();
					} else if (param.getName().equals("loadingTxt")) {
						loadingTxt = param.getValue();
					} else if (param.getName().equals("uploadSuccessTxt")) {
						uploadSuccessTxt = param.getValue();
					} else if (param.getName().equals("uploadFailureTxt")) {
						uploadFailureTxt = param.getValue();
					} else if (param.getName().equals("serviceDisabledTxt")) {
						serviceDisabledTxt = param.getValue();
					} else if (param.getName()
							.equals("serviceUnavailableTxt")) {
						serviceUnavailableTxt = param.getValue();
					} else if (param.getName()
							.equals("saveSuccessTxt")) {
						saveSuccessTxt = param.getValue();
					} else if (param.getName()
							.equals("saveFailureTxt")) {
						saveFailureTxt = param.getValue();
					} else if (param.getName().equals(
							"serviceDisabledPhotoTxt")) {
						serviceDisabledPhotoTxt = param.getValue();
					} else if (param.getName().equals(
							"serviceUnavailablePhotoTxt")) {
						serviceUnavailablePhotoTxt = param.getValue();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ends a Twitter publish: reports the outcome if a listener is set and clears the login
	 * timestamp recorded by SharePhoto.
	 */
	private void showPublishResult(boolean isSuccess) {
		if (onSelfieRedirectResponse != null) {
			OnFinish(isSuccess);
		}
		Config.MediaLoginTimeStamp = 0;
	}

	private void showStartPublish() {
		if (onSelfieRedirectResponse != null) {
			OnUploading();
		}
	}

	/**
	 * Stores the flag under "facebookpixels" in the "pixels" preferences; it reads the static
	 * context, so it throws a NullPointerException if no context has been stored yet.
	 */
	public static void setPostOnFacebook(boolean postonfacebook) {
		// private: Android refuses MODE_WORLD_WRITEABLE from API 24 on
		SharedPreferences settings = context.getSharedPreferences(
				"pixels", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebookpixels", postonfacebook);
		// commit writes synchronously, so the flag is on disk before the share branch runs.
		editor.commit();
	}

	public static void onPause() {
		Config.LogDebug("SocialMedia", "onpause()");
	}

	public static void onDestroy() {
		Config.LogDebug("SocialMedia", "ondestroy()");
	}

	/****
	 * Twitter Processing *******/

	// TWITTER	Login with Twitter
	public static String twitter_appkey = "";
	/**
	 * Empty until the app assigns them.
	 */
	public static String twitter_appsecret = "";
	/**
	 * Callback URL for the OAuth redirect and the query key that names the verifier in it.
	 */
	public static String TWITTER_CALLBACK_URL = "oauth://com.elmefen";
	public static String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	public static String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";

	/**
	 * Holds the intent of the Activity that started the Twitter login.
	 */
	public static Intent twitterBackIntent = null;

	/**
	 * First half of the Twitter flow; the stored context must be an Activity, because its intent
	 * is read here and the browser is later started from it.
	 */
	public void loginTwitter() {
		twitterBackIntent = ((Activity)context).getIntent();
		new TwitterAuthenticateTask().execute();
	}
	/**
	 * Second half, run once the OAuth callback returns: an empty verifier is ignored; otherwise
	 * the token exchange and status post start in the background and the listener hears
	 * onUploading at once.
	 */
	public void setTwitterVerifier (Context context, String twitter_verifier){
		if (twitter_verifier.equals("")) return;
		SocialMediaUtil.context = context;
		new TwitterGetAccessTokenTask().execute(twitter_verifier);
		showStartPublish();
	}
	/**
	 * Fetches a request token off the main thread, then opens its authentication URL with
	 * ACTION_VIEW so the user can approve the app and come back with a verifier.
	 */
	class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
			((Activity)context).startActivity(intent);
		}

		@Override
		protected RequestToken doInBackground(String... params) {
			return TwitterUtil.getInstance().getRequestToken();
		}
	}

	// TWITTER	a task to process when the oauth verifier is received
	class TwitterGetAccessTokenTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPostExecute(Boolean response) {
			if (response) {
				showPublishResult(true);
			} else {
				showPublishResult(false);
			}
		}

		/**
		 * Exchanges the verifier for an access token using the request token from TwitterUtil,
		 * then posts the text and image as one status; any TwitterException yields false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
			RequestToken requestToken = TwitterUtil.getInstance()
					.getRequestToken();

			// A null, empty or whitespace-only verifier skips the network calls and yields false.
			if(isNotNullNotEmptyNotWhiteSpace(params[0])) {
					try {
						// Get the access token
						AccessToken accessToken = twitter.getOAuthAccessToken(
								requestToken, params[0]);
						
						twitter.setOAuthAccessToken(accessToken);

						// Joined with single spaces, so text "Hi", hashtags "#x" and an empty url
						// give "Hi #x " with a trailing space.
						String message = share_text + " " + share_hashtags + " "
								+ share_url;
						StatusUpdate status = new StatusUpdate(message);
						// The bitmap is written to a cache file first because the media is
						// attached here as a File.
						status.setMedia(bitmap2file(image));
						twitter.updateStatus(status);

						return true;

					} catch (TwitterException e) {
						return false;
					}
			}
			return false;
		}

		@SuppressLint("NewApi")
		public boolean isNotNullNotEmptyNotWhiteSpace(String string) {
			// For "   " trim leaves "", so the result is false; null is tested first so no method
			// is called on it.
			return (string!=null&&!string.isEmpty()&&!string.trim().isEmpty());
		}

		/**
		 * Writes the bitmap as a quality-80 JPEG into one fixed cache file, replacing its contents
		 * on each call; on IOException the File is still returned, possibly empty or holding an
		 * older image.
		 */
		public File bitmap2file(Bitmap bitmap) {
			File f = new File(context.getCacheDir(), "TwitterTempFile");
			try {
				f.createNewFile();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				byte[] bitmapdata = bos.toByteArray();

				FileOutputStream fos = new FileOutputStream(f);
				fos.write(bitmapdata);
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			return f;
		}
	}

	/**
	 * Writes the static image as JPEG under external storage plus Commons.SDPath and returns that
	 * path, even when the write failed, so the path may point at no file.
	 */
	@SuppressLint("NewApi")
	private String saveImageFile(String imgName) {

		Config.LogDebug("SocialMedia", "saving image file... "
				+ Environment.getExternalStorageDirectory() + Commons.SDPath
				+ imgName);

		String saveDir = Environment.getExternalStorageDirectory() + Commons.SDPath;
		String savePath = saveDir + imgName;

		Commons._dirChecker(
			Environment.getExternalStorageDirectory() + Commons.SDPath
		);
		File image = new File(Environment.getExternalStorageDirectory()
				+ Commons.SDPath + imgName);

		// Deleting first means a failed write cannot leave an older image under the same name.
		image.delete();

		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(image);

			// Recorded here for the upload methods, which send them as form fields right after
			// this call.
			selfie_width = SocialMediaUtil.image.getWidth();
			selfie_height = SocialMediaUtil.image.getHeight();

			// Byte count divided by ten million: a 1000x1000 bitmap at 4 bytes per pixel gives
			// 4,000,000, which is 0.4, so quality stays 100; 2000x2000 gives 16,000,000, which is
			// 1.6, so quality drops to 70.
			double filesize = (double) SocialMediaUtil.image.getByteCount() / 10000000;

			int compression_value = 100;
			if (filesize > 1) {
				compression_value = 70;
			}

			SocialMediaUtil.image.compress(Bitmap.CompressFormat.JPEG, compression_value, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			image.delete(); // no partial photo for the callers to upload or share
		}

		return savePath;
	}


	/**
	 * Saves instagram.jpeg even if the app turns out to be missing, then either shares it or
	 * toasts the unavailable text.
	 */
	private void startSharingtoInstagram(final Commons.Language language){
		String savePath = saveImageFile("instagram.jpeg");
		// A content URI: Android refuses to hand another app a file:// one
		final Uri imgPath = FileProvider.getUriForFile(context, context.getPackageName() + ".selfies", new File(savePath));

		if(Instagram_appInstalledOrNot()){
			shareInstagram(imgPath);
		}else{
			String msg = language.SELFIE_serviceUnavailableTxt;
			if(!serviceUnavailableTxt.equals("")) msg = serviceUnavailableTxt;
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Targets the Instagram package directly and grants it read access to the content URI for this
	 * one intent.
	 */
	private void shareInstagram(Uri uri){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setPackage("com.instagram.android");
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(share);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private boolean Instagram_appInstalledOrNot(){
		boolean app_installed;
		try
		{
			context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Sends the image through whichever app the user picks from a chooser titled "Send mail...".
	 */
	private void shareViaEmail(Uri uri){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("application/image");

		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Posts the saved image as a multipart form to Config.snap_selfie_url after the given delay;
	 * the listener gets onUploading at once, then onFinish, and onRedirect when the server sends a
	 * URL.
	 */
	@SuppressLint("NewApi")
	public void SnapSelfieUpload(int snapSelfieDelayMS) {
		if (onSelfieRedirectResponse != null) {
			OnUploading();
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				String charset = "UTF-8";
				// Saved inside the runnable, so the file and selfie_width and selfie_height
				// reflect the image at upload time rather than at call time.
				File uploadFile1 = new File(saveImageFile("image.jpg"));
				try {
					MultipartUtility multipart = new MultipartUtility(
						Config.snap_selfie_url,
						charset
					);

					multipart.addHeaderField("User-Agent", "androidsdk");

					multipart.addFormField("width",
							String.valueOf(selfie_width));
					multipart.addFormField("height",
							String.valueOf(selfie_height));
					multipart.addFormField("bannerid", String.valueOf(bannerid));
					multipart.addFilePart("file", uploadFile1);

					multipart.setOnHttpPostListener(new MultipartUtility.OnHttpPostListener() {
						@Override
						public void onFinish(String Response) {
							Config.LogDebug("HTTP Post Response: ", Response);
							
							try {
								// A reply of {"return":"success","redirect":""} gives
								// onFinish(true) only; any other "return" value gives
								// onFinish(false).
								JSONObject json = new JSONObject (Response);
								String ret = json.getString("return");
								
								if ( ret.equals("success") ) {
									// getString throws when "redirect" is absent, so a success
									// reply without that key lands in the catch below and reports
									// false, with true never sent.
									String redirect = json.getString("redirect");
									
									if (onSelfieRedirectResponse != null) {
										// The outcome is reported before the redirect, so the
										// listener sees onFinish first.
										OnFinish(true);
									}
									if ((redirect != null && !redirect.equals(""))
											&& onSelfieRedirectResponse != null) {
										OnRedirect(redirect);
									}
								} else {
									if (onSelfieRedirectResponse != null) {
										OnFinish(false);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (onSelfieRedirectResponse != null) {
									OnFinish(false);
								}
							}
							
						}
						
						@Override
						public void onFail(Exception ex) {

							if (onSelfieRedirectResponse != null) {
								OnFinish(false);
							}
						}
					});

					multipart.finish();

				} catch (IOException ex) {
					System.err.println(ex);
					if (onSelfieRedirectResponse != null) {
						OnFinish(false);
					}
				}
			}
		}, snapSelfieDelayMS);

	}
	
	/**
	 * Same upload as SnapSelfieUpload but to Config.snap_fb_selfie_url; the response is only
	 * logged and failures only printed, so the listener hears nothing.
	 */
	@SuppressLint("NewApi")
	public void SnapFBSelfieUpload(int snapSelfieDelayMS) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				String charset = "UTF-8";
				File uploadFile1 = new File(saveImageFile("image.jpg"));
				try {

					MultipartUtility multipart = new MultipartUtility(
							Config.snap_fb_selfie_url,
							charset);

					multipart.addHeaderField("User-Agent", "androidsdk");

					multipart.addFormField("width",
							String.valueOf(selfie_width));
					multipart.addFormField("height",
							String.valueOf(selfie_height));
					multipart.addFormField("bannerid", String.valueOf(bannerid));
					multipart.addFilePart("file", uploadFile1);

					multipart.setOnHttpPostListener(new MultipartUtility.OnHttpPostListener() {
						@Override
						public void onFinish(String Response) {
							Config.LogDebug("HTTP Post Response", Response);
						}

						@Override
						public void onFail(Exception ex) {
						}
					});

					multipart.finish();

				} catch (IOException ex) {
					System.err.println(ex);
				}
			}
		}, snapSelfieDelayMS);

	}

	/**
	 * Inserts the static image into the device gallery through MediaStore and toasts the outcome;
	 * a missing write permission and a null image both take the early failure path.
	 */
	public void saveImagetoGallery(Context mctx, final Commons.Language language) {
		if (!Commons.checkGrantedPermission(mctx, Commons.write_ext_storage)
			|| image == null) {
			Config.LogDebug("Selfie Problem:", "Permission not granted => Commons.write_ext_storage");

			String msg = language.SELFIE_UNABLE_SAVE_TO_GALLLERY;
			if ( saveFailureTxt != null && !saveFailureTxt.equals("") )
				msg = saveFailureTxt;

			Toast.makeText(mctx, msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		String msg = language.SELFIE_SAVE_TO_GALLERY;
		if(!saveSuccessTxt.equals("")) msg = saveSuccessTxt;
		
		String title = share_subject;
		String desc = share_text;
		// Null title and description become "" before the insert.
		if(title == null) title = "";
		if(desc == null) desc = "";
		// insertImage returns null on failure, which switches the message to the failure text.
		if (MediaStore.Images.Media.insertImage(mctx.getContentResolver(), image, title, desc) == null) {
			msg = language.SELFIE_UNABLE_SAVE_TO_GALLLERY;
			if ( saveFailureTxt != null && !saveFailureTxt.equals("") )
				msg = saveFailureTxt;
		}
		Toast.makeText(mctx, msg, Toast.LENGTH_LONG).show();
	}

	

	/**
	 * Recycles the shared bitmap and requests a collection; the static field still points at the
	 * recycled bitmap, so setShareImage needs a fresh one before the next share.
	 */
	public static void recycleBitmap() {
		if (image == null)
			return;

		if (image != null) {
			image.recycle();
		}
		System.gc();
	}
	
}
