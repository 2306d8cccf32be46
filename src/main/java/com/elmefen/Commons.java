/*
 * Shared helpers for an ad SDK. The Language class picks one set of UI strings for a
 * Config.Language value. onAdClick branches on the ad's expended content type and either opens an
 * in-app dialog or starts an external intent, and logAdEvent hits tracker URLs on background
 * threads. checkPermission reads the app manifest and sets static flags that later code reads;
 * onAdClick drops phonelink clicks until it has set foundCallPhone. The rest covers connection
 * factories, stream, Base64 and bitmap helpers, per-SID static maps and screen metrics. Static
 * isShown flags on the dialog classes stop a second dialog from opening while one is up, and the
 * dialogs' cancel and dismiss listeners clear those flags.
 */
package com.elmefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * proses onclick ads dan mengecek requirement dari ads yang ingin tampilkan
 */

public final class Commons {
	/**
	 * The message constants come in _CHT, _CHS and _ENG triples. Language copies one member of
	 * each triple into its field of the same base name, so a new message needs all three constants
	 * plus a field and three assignments.
	 */
	static final String SKIP_CHT = "跳過";
	static final String SKIP_CHS = "跳过";
	static final String SKIP_ENG = "Skip";
	static final String CONFIRM_CHT = "確定";
	static final String CONFIRM_CHS = "确定";
	static final String CONFIRM_ENG = "OK";
	static final String CANCEL_CHT = "取消";
	static final String CANCEL_CHS = "取消";
	static final String CANCEL_ENG = "Cancel";
	static final String CLOSE_CHT = "關閉";
	static final String CLOSE_CHS = "关闭";
	static final String CLOSE_ENG = "Close";
	static final String MESSAGE_MARKET_CHT = "連結到Google Play下載Android App";
	static final String MESSAGE_MARKET_CHS = "链接到Google Play下载Android App";
	static final String MESSAGE_MARKET_ENG = "Connect to the Google Play and download Android App";
	static final String MESSAGE_WEBLINK_CHT = "連結到網址:";
	static final String MESSAGE_WEBLINK_CHS = "连接到网址:";
	static final String MESSAGE_WEBLINK_ENG = "Process to the URL:";
	static final String FAILED_OPEN_LINK_CHT = "無法打開鏈接";
	static final String FAILED_OPEN_LINK_CHS = "无法打开链接";
	static final String FAILED_OPEN_LINK_ENG = "Failed to open link";
	static final String MESSAGE_CALL_CHT = "撥打電話到:";
	static final String MESSAGE_CALL_CHS = "拨打电话到:";
	static final String MESSAGE_CALL_ENG = "Call to the number:";
	static final String NOW_LOADING_CHT = "載入中請稍候......";
	static final String NOW_LOADING_CHS = "加载中请稍候......";
	static final String NOW_LOADING_ENG = "Now loading, please wait......";
	static final String SELFIE_UPLOADING_CHT = "上傳中...";
	static final String SELFIE_UPLOADING_CHS = "上载中...";
	static final String SELFIE_UPLOADING_ENG = "Uploading...";
	static final String SELFIE_UPLOAD_COMPLETE_CHT = "恭喜！照片已經上傳成功！";
	static final String SELFIE_UPLOAD_COMPLETE_CHS = "恭喜！照片已经上传成功！";
	static final String SELFIE_UPLOAD_COMPLETE_ENG = "Congratulations! Photo was uploaded successfully!";
	static final String SELFIE_UPLOAD_FAIL_CHT = "照片未能上傳，請稍後再試。";
	static final String SELFIE_UPLOAD_FAIL_CHS = "照片未能上传，请稍后再试。";
	static final String SELFIE_UPLOAD_FAIL_ENG = "Sorry, upload failed, please try again later.";
	static final String SELFIE_SAVE_TO_GALLERY_CHT = "相片保存到相簿";
	static final String SELFIE_SAVE_TO_GALLERY_CHS = "相片保存到相簿";
	static final String SELFIE_SAVE_TO_GALLERY_ENG = "Photo was saved to album";
	static final String SELFIE_UNABLE_SAVE_TO_GALLLERY_CHT = "相片未能保存到相簿";
	static final String SELFIE_UNABLE_SAVE_TO_GALLLERY_CHS = "相片未能保存到相簿";
	static final String SELFIE_UNABLE_SAVE_TO_GALLLERY_ENG = "Photo cannot be saved to album";
	static final String SELFIE_serviceDisabledTxt_ENG = "Service is not available, please try again later.";
	static final String SELFIE_serviceDisabledTxt_CHS = "对不起，您的装置未能支援这个功能。";
	static final String SELFIE_serviceDisabledTxt_CHT = "對不起，您的裝置未能支援這個功能。";
	static final String SELFIE_serviceUnavailableTxt_ENG = "Sorry, your device does not support this service.";
	static final String SELFIE_serviceUnavailableTxt_CHS = "对不起，您的装置未能支援这个功能。";
	static final String SELFIE_serviceUnavailableTxt_CHT = "對不起，您的裝置未能支援這個功能。";
	static final String SELFIE_serviceDisabledPhotoTxt_ENG = "Sorry, your device does not support this service.";
	static final String SELFIE_serviceDisabledPhotoTxt_CHS = "对不起，您的装置未能支援这个功能。";
	static final String SELFIE_serviceDisabledPhotoTxt_CHT = "對不起，您的裝置未能支援這個功能。";
	static final String SELFIE_serviceUnavailablePhotoTxt_ENG = "Sorry, your device does not support this service.";
	static final String SELFIE_serviceUnavailablePhotoTxt_CHS = "对不起，您的装置未能支援这个功能。";
	static final String SELFIE_serviceUnavailablePhotoTxt_CHT = "對不起，您的裝置未能支援這個功能。";
	public static final String ERROR_RETURN_ITEM_EMPTY = "Return item is empty";
	public static final String ERROR_UNKNOWN_BANNER_TYPE = "Unknown Banner Type";

	/**
	 * Set to true by checkPermission when the manifest requests CAMERA or RECORD_AUDIO. No code in
	 * this class sets them back to false.
	 */
	public static boolean cameraAccessInManifest = false;
	public static boolean recordAudioInManifest = false;

	public static final String camera_permission = "android.permission.CAMERA";
	public static final String record_audio_permission = "android.permission.RECORD_AUDIO";
	public static final String write_ext_storage = "android.permission.WRITE_EXTERNAL_STORAGE";

	public static Boolean is_RM5_Selfie_Running = false; // Flag for is Selfie Running

	/**
	 * Starts and ends with a slash, so it can be joined between a base directory and a file name.
	 */
	public static final String SDPath = "/PixelPreCache/";

	/**
	 * Builds the intent but does not start it, so the caller must start it. EMAIL and CC are each
	 * wrapped in a one-element array because those extras take string arrays. The message/rfc822
	 * type limits the handlers to apps that accept mail messages.
	 */
	public static Intent newEmailIntent(Context context, String email, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		intent.setType("message/rfc822");
		return intent;
	}


	/**
	 * Holds one language's UI strings, fixed at construction. Each field takes the constant that
	 * has the matching suffix.
	 */
	public static class Language {
		public final String SKIP;
		public final String CONFIRM;
		public final String CANCEL;
		public final String MESSAGE_MARKET;
		public final String MESSAGE_WEBLINK;
		public final String MESSAGE_CALL;
		public final String FAILED_OPEN_LINK;
		public final String NOW_LOADING;
		public final String CLOSE;
		public final String SELFIE_UPLOADING;
		public final String SELFIE_UPLOAD_COMPLETE;
		public final String SELFIE_UPLOAD_FAIL;
		public final String SELFIE_SAVE_TO_GALLERY;
		public final String SELFIE_UNABLE_SAVE_TO_GALLLERY;
		public final String SELFIE_serviceDisabledTxt;
		public final String SELFIE_serviceUnavailableTxt;
		public final String SELFIE_serviceDisabledPhotoTxt;
		public final String SELFIE_serviceUnavailablePhotoTxt;

		public Language(Config.Language language) {
			// The default label comes first, so any value other than the two Chinese constants
			// gets English. Every branch must assign every field, because the fields are final and
			// the constructor would not compile otherwise.
			switch (language) {
				default:
					SKIP = SKIP_ENG;
					CONFIRM = CONFIRM_ENG;
					CANCEL = CANCEL_ENG;
					MESSAGE_MARKET = MESSAGE_MARKET_ENG;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_ENG;
					MESSAGE_CALL = MESSAGE_CALL_ENG;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_ENG;
					NOW_LOADING = NOW_LOADING_ENG;
					CLOSE = CLOSE_ENG;
					SELFIE_UPLOADING = SELFIE_UPLOADING_ENG;
					SELFIE_UPLOAD_COMPLETE = SELFIE_UPLOAD_COMPLETE_ENG;
					SELFIE_UPLOAD_FAIL = SELFIE_UPLOAD_FAIL_ENG;
					SELFIE_SAVE_TO_GALLERY = SELFIE_SAVE_TO_GALLERY_ENG;
					SELFIE_UNABLE_SAVE_TO_GALLLERY = SELFIE_UNABLE_SAVE_TO_GALLLERY_ENG;
					SELFIE_serviceDisabledTxt = SELFIE_serviceDisabledTxt_ENG;
					SELFIE_serviceUnavailableTxt = SELFIE_serviceUnavailableTxt_ENG;
					SELFIE_serviceDisabledPhotoTxt = SELFIE_serviceDisabledPhotoTxt_ENG;
					SELFIE_serviceUnavailablePhotoTxt = SELFIE_serviceUnavailablePhotoTxt_ENG;
					break;
				case SIMPIFIED_CHINESE:
					SKIP = SKIP_CHS;
					CONFIRM = CONFIRM_CHS;
					CANCEL = CANCEL_CHS;
					MESSAGE_MARKET = MESSAGE_MARKET_CHS;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_CHS;
					MESSAGE_CALL = MESSAGE_CALL_CHS;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_CHS;
					NOW_LOADING = NOW_LOADING_CHS;
					CLOSE = CLOSE_CHS;
					SELFIE_UPLOADING = SELFIE_UPLOADING_CHS;
					SELFIE_UPLOAD_COMPLETE = SELFIE_UPLOAD_COMPLETE_CHS;
					SELFIE_UPLOAD_FAIL = SELFIE_UPLOAD_FAIL_CHS;
					SELFIE_SAVE_TO_GALLERY = SELFIE_SAVE_TO_GALLERY_CHS;
					SELFIE_UNABLE_SAVE_TO_GALLLERY = SELFIE_UNABLE_SAVE_TO_GALLLERY_CHS;
					SELFIE_serviceDisabledTxt = SELFIE_serviceDisabledTxt_CHS;
					SELFIE_serviceUnavailableTxt = SELFIE_serviceUnavailableTxt_CHS;
					SELFIE_serviceDisabledPhotoTxt = SELFIE_serviceDisabledPhotoTxt_CHS;
					SELFIE_serviceUnavailablePhotoTxt = SELFIE_serviceUnavailablePhotoTxt_CHS;
					break;
				case TRADITIONAL_CHINESE:
					SKIP = SKIP_CHT;
					CONFIRM = CONFIRM_CHT;
					CANCEL = CANCEL_CHT;
					MESSAGE_MARKET = MESSAGE_MARKET_CHT;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_CHT;
					MESSAGE_CALL = MESSAGE_CALL_CHT;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_CHT;
					NOW_LOADING = NOW_LOADING_CHT;
					CLOSE = CLOSE_CHT;
					SELFIE_UPLOADING = SELFIE_UPLOADING_CHT;
					SELFIE_UPLOAD_COMPLETE = SELFIE_UPLOAD_COMPLETE_CHT;
					SELFIE_UPLOAD_FAIL = SELFIE_UPLOAD_FAIL_CHT;
					SELFIE_SAVE_TO_GALLERY = SELFIE_SAVE_TO_GALLERY_CHT;
					SELFIE_UNABLE_SAVE_TO_GALLLERY = SELFIE_UNABLE_SAVE_TO_GALLLERY_CHT;
					SELFIE_serviceDisabledTxt = SELFIE_serviceDisabledTxt_CHT;
					SELFIE_serviceUnavailableTxt = SELFIE_serviceUnavailableTxt_CHT;
					SELFIE_serviceDisabledPhotoTxt = SELFIE_serviceDisabledPhotoTxt_CHT;
					SELFIE_serviceUnavailablePhotoTxt = SELFIE_serviceUnavailablePhotoTxt_CHT;
					break;
			}
		}
	}

	/**
	 * Handles a click on an ad by its expended content type. The internal, internal_splash,
	 * phonelink and media cases check their dialog's isShown flag first and return before logging
	 * the click, so a double tap counts as one click. The external, video and default cases log
	 * every click. The phonelink case also returns without logging when foundCallPhone is false.
	 */
	@SuppressLint("NewApi")
	static void onAdClick(final Context context, CommonXMLHandler.AdRoot adItem, final Language language,
	                      final AdControl.OnPMAdListener onPMAdListener, final AdControl.OnDialogCreateListener onDialogCreateListener) {
		// Built for every click, but only the external case starts it.
		final CommonXMLHandler.AdRoot.ExpendedContent expendedContent = adItem.expended_content;
		final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(expendedContent.expended_content_url));

		Config.LogDebug("onAdClick", "ExpendedContentType: " + expendedContent.getExpendedContentType().toString());

		switch (expendedContent.getExpendedContentType()) {
			case internal:
				Config.LogDebug("Commons", "INTERNAL");

				if (FullScreenBrowser.isShown.get())
				{
					Config.LogDebug("Commons", "Banner double Clicked");
					return;
				}
				FullScreenBrowser.isShown.set(true); // Mark it's true

				// The tracker hit runs on its own thread, so the click is logged whether or not
				// the browser below opens.
				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {
					Config.LogDebug("Commons", "OPEN FS BROWSER");
					Config.LogDebug("onAdClick", "activity context: " + context); // Context should be activity context

					// Gets the caller's context as is, while the internal_splash case passes the
					// application context.
					final FullScreenBrowser browser = new FullScreenBrowser(context,
							language,
							adItem,
							onDialogCreateListener
					);

					Config.LogDebug("Commons", "LOAD URL: " + expendedContent.expended_content_url);

					browser.loadUrl(expendedContent.expended_content_url);

					// Dialog.cancel() also dismisses the dialog, so a cancelled browser reaches
					// both listeners; only the dismiss listener reports onBrowserClosed. Clearing
					// isShown in both keeps the flag right whichever path closes it.
					browser.setOnCancelListener(new Dialog.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FullScreenBrowser.isShown.set(false);

						}
					});


					browser.setOnDismissListener(new Dialog.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Pauses and then destroys the WebView, and nulls the field, so the
							// dismissed dialog no longer holds it.
							browser.webview.onPause();
							browser.webview.destroy();
							browser.webview = null;
							FullScreenBrowser.isShown.set(false);
							if (onPMAdListener != null)
								onPMAdListener.onBrowserClosed();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			// There is no isShown guard here, so each click starts a new viewer.
			case video:

				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// The URL is trimmed before parsing, so leading or trailing whitespace does
					// not end up in the data Uri.
					intent.setDataAndType(Uri.parse(expendedContent.expended_content_url.trim()), "video/*");
					// Starting from the application context, which is not an Activity, needs
					// FLAG_ACTIVITY_NEW_TASK.
					context.getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

					Config.LogDebug("onAdClick", "context: " + context.getApplicationContext());
				} catch (Exception ex) {
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
				break;
			case external:
				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {
					// Marks the started activity to be cleared when the task is reset from the
					// launcher.
					intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

					context.getApplicationContext().startActivity(intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

					Config.LogDebug("onAdClick", "context: " + context.getApplicationContext());
				} catch (Exception ex) {
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
				break;
			case phonelink:

				// foundCallPhone stays false until checkPermission has run and found CALL_PHONE,
				// so phonelink clicks are ignored before then.
				if (!foundCallPhone){
					Config.LogDebug("Commons", "No permission for Phone Calling");
					return;
				}

				if (CustomBuilder.isShown.get())
				{
					Config.LogDebug("Commons", "Banner double Clicked");
					return;
				}
				CustomBuilder.isShown.set(true); // Mark it's true

				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {

					if(foundCallPhone)
					{
						// On Android M and later the permission request is asynchronous, so the
						// call dialog below is built without waiting for the user's answer.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestCallPhonePermission(context);
						}

						CustomBuilder cb = new CustomBuilder(context);
						cb.initPhoneCall(adItem.expended_content.expended_content_url,
								language,
								onDialogCreateListener
						);

						Config.LogDebug("onAdClick", "context: " + context);
					}
				} catch (Exception ex) {
					Config.LogDebug("permission", "error: " + ex);
				}
				break;
			// Same flow as internal, but it uses ClassicBrowser with the application context and
			// the localized CLOSE label.
			case internal_splash:
				Config.LogDebug("Commons", "INTERNAL SPLASH");

				if (ClassicBrowser.isShown.get())
				{
					Config.LogDebug("Commons", "Banner double Clicked");
					return;
				}
				ClassicBrowser.isShown.set(true); // Mark it's true

				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {
					Config.LogDebug("Commons", "OPEN CLASSIC BROWSER");

					final ClassicBrowser browser = new ClassicBrowser(context.getApplicationContext(),
							language,
							adItem,
							language.CLOSE,
							onDialogCreateListener
					);

					Config.LogDebug("onAdClick", "context: " + context.getApplicationContext());
					Config.LogDebug("Commons", "LOAD URL: " + expendedContent.expended_content_url);

					browser.loadUrl(expendedContent.expended_content_url);

					browser.setOnCancelListener(new Dialog.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ClassicBrowser.isShown.set(false);
						}
					});
					
					browser.setOnDismissListener(new Dialog.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Unlike the internal case, this listener turns off zoom controls and
							// destroys the WebView but keeps the field's reference.
							browser.webview.getSettings().setBuiltInZoomControls(false);
							browser.webview.destroy();
							ClassicBrowser.isShown.set(false);
							if (onPMAdListener != null)
								onPMAdListener.onBrowserClosed();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			// Order here is: set the media path, attach the listeners, start playback, then show
			// the dialog.
			case media:

				if (MediaPlayerDialog.isShown.get())
				{
					Config.LogDebug("Commons", "Banner double Clicked");
					return;
				}
				MediaPlayerDialog.isShown.set(true); // Mark it's true
				
				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");

				try {
					final MediaPlayerDialog mpDialog = new MediaPlayerDialog(context, null);
					Config.LogDebug("onAdClick", "context: " + context);
					mpDialog.setMediaPath(adItem.expended_content.expended_content_url);
					mpDialog.setOnCancelListener(new Dialog.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Both listeners clear the static mediaDialog reference as well as the
							// flag, so a cancel or a dismiss each leaves no dialog recorded.
							MediaPlayerDialog.mediaDialog = null;
							MediaPlayerDialog.isShown.set(false);
						}
					});
					
					mpDialog.setOnDismissListener(new Dialog.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							MediaPlayerDialog.mediaDialog = null;
							MediaPlayerDialog.isShown.set(false);
							if (onPMAdListener != null)
								onPMAdListener.onBrowserClosed();
						}
					});
					
					mpDialog.startPlay();
					mpDialog.show();

				} catch (Exception ex) {
					// Unlike the other dialog cases, a failure here resets isShown, so the next
					// click can try again.
					MediaPlayerDialog.isShown.set(false);
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
				break;
			// Unhandled content types only log the click.
			default:
				logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
				break;
		}
	}


	/**
	 * A context that is not an Activity makes the cast throw; the exception is caught and logged,
	 * and no request is made. The result arrives at the activity's permission callback with
	 * request code 1.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestCallPhonePermission(Context context){
		try{
			Activity activity = (Activity)context;
			if(activity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions( new String[]{Manifest.permission.CALL_PHONE}, 1 );
			}
		} catch(Exception ex){
			Config.LogDebug("permission", "problem requesting permission: " + ex);
		}
	}

	/**
	 * Only the empty string returns early. A null URL passes this check and then fails inside the
	 * thread, where the exception is caught and logged.
	 */
	static void logAdEvent(final String logURL, final String urlType) {
		if (logURL != null && logURL.equals("")) return;

		// Network access must not run on the main thread
		new Thread() {
			@Override
			public synchronized void run() {
				try {
					Config.LogDebug("Commons", "Fire on " + urlType + ": " + logURL);

					URL url = new URL(logURL);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					// Opening the input stream is what sends the request. The body is never read,
					// only closed. An HTTP error status makes getInputStream throw, and the catch
					// below logs it.
					connection.setRequestProperty("User-Agent", "androidsdk");
					connection.connect();
					connection.getInputStream().close();
					connection.disconnect();

					Config.LogDebug("Commons", urlType + " was hit");
				} catch (Exception ex) {
					Config.LogDebug("Commons", "logAdEvent Thread Error");
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each flag defaults to false, is set to true only by checkPermission, and is never reset.
	 */
	public static boolean foundInternet = false;
	public static boolean foundCallPhone = false;
	public static boolean foundReadPhoneState = false;
	public static boolean foundAccessNetworkState = false;

	/**
	 * check the uses-permission declarations of the app's manifest
	 */
	public static void checkPermission(Context context) {
		// GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission names.
		// Each match sets its static flag.
		try {
			PackageInfo pkInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);

			// The array is null when the manifest requests no permissions. The loop is then
			// skipped and all four missing-permission errors below are logged.
			if (pkInfo.requestedPermissions != null)
				for (String permission_name : pkInfo.requestedPermissions) {
					Config.LogDebug("checkPermission->permission", permission_name);

					if (Manifest.permission.INTERNET.equals(permission_name))
						foundInternet = true;

					if (Manifest.permission.CALL_PHONE.equals(permission_name))
						foundCallPhone = true;

					if (Manifest.permission.READ_PHONE_STATE.equals(permission_name))
						foundReadPhoneState = true;

					if (Manifest.permission.ACCESS_NETWORK_STATE.equals(permission_name))
						foundAccessNetworkState = true;

					if (Manifest.permission.RECORD_AUDIO.equals(permission_name))
						recordAudioInManifest	 = true;

					if (Manifest.permission.CAMERA.equals(permission_name))
						cameraAccessInManifest	 = true;
				}
			
			// Only the four permissions below are reported as missing. A missing CAMERA or
			// RECORD_AUDIO is recorded only in the flags.
			final String ERROR_TAG = "ElmeFen->checkMission";
			
			if (!foundInternet)
				Log.e(ERROR_TAG, "misconfiguration found, missing " + Manifest.permission.INTERNET);
			
			if (!foundCallPhone)
				Log.e(ERROR_TAG, "misconfiguration found, missing " + Manifest.permission.CALL_PHONE);
			
			if (!foundReadPhoneState)
				Log.e(ERROR_TAG, "misconfiguration found, missing " + Manifest.permission.READ_PHONE_STATE);
			
			if (!foundAccessNetworkState)
				Log.e(ERROR_TAG, "misconfiguration found, missing " + Manifest.permission.ACCESS_NETWORK_STATE);

		} catch (Exception ex) {
			ex.printStackTrace();
			Config.LogDebug("checkPermission", ex.getMessage());
		}
	}

	static HttpsURLConnection getHttpsConnection(Context context, String httpURL) throws IOException {
		Config.LogDebug("getConnection", "Create Connection Start");
		URL url = new URL(httpURL);

		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); // Cast to HttpsURLConnection
		// Connect and read each time out after Config.CONNECTION_TIME_OUT ms, throwing
		// SocketTimeoutException.
		connection.setReadTimeout(Config.CONNECTION_TIME_OUT);
		connection.setConnectTimeout(Config.CONNECTION_TIME_OUT);
		connection.setRequestProperty("User-Agent", "androidsdk");

		Config.LogDebug("getConnection", "Create Connection Completed");
		return connection;
	}

	/**
	 * Same setup without the HTTPS cast. It accepts http and https URLs, since HttpsURLConnection
	 * extends HttpURLConnection.
	 */
	static HttpURLConnection getConnection(Context context, String httpURL) throws IOException {
		Config.LogDebug("getConnection", "Create Connection Start");
		URL url = new URL(httpURL);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(Config.CONNECTION_TIME_OUT);
		connection.setConnectTimeout(Config.CONNECTION_TIME_OUT);
		connection.setRequestProperty("User-Agent", "androidsdk");
		Config.LogDebug("getConnection", "Create Connection Completed");
		return connection;
	}


	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		// Copies in chunks of up to 4096 bytes until read returns -1. For example, a 10000-byte
		// stream might arrive as 4096, 4096 and 1808 bytes. The finally block closes the stream
		// even when a read throws.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	public static Bitmap getImageBitmap(String base64Image) {
		// Base64.decode throws IllegalArgumentException on malformed input. An empty string
		// decodes to an empty array, which yields null below.
		return Bytes2Bimap(Base64.decode(base64Image, Base64.DEFAULT));
	}

	static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array returns null without calling the decoder. BitmapFactory also returns null
		// for bytes it cannot decode, so callers must handle null either way.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	/**
	 * Static maps keyed by SID, shared by all callers for the life of the process. They are plain
	 * HashMaps with no synchronization.
	 */
	private static HashMap<String, Integer> orientationMap = new HashMap<String, Integer>();
	private static HashMap<String, ArrayList<Dialog>> dialogsMap = new HashMap<String, ArrayList<Dialog>>();
	public static boolean justPlayVideoBanner = false; 
	public static String gpsLocation = "";

	public static void setOrientationBySID(String SID, int initValue) {
		orientationMap.put(SID, initValue);
	}
	
	public static void setOpenedDialogsBySID(String SID, ArrayList<Dialog> initValue){
		dialogsMap.put(SID, initValue);
	}

	/**
	 * Checks only orientationMap, so a SID stored only through setOpenedDialogsBySID reports false
	 * here.
	 */
	public static boolean containSID(String SID) {
		return orientationMap.containsKey(SID);
	}

	/**
	 * Unboxes the stored Integer, so an unknown SID throws NullPointerException. Check containSID
	 * first.
	 */
	public static int getOrientationBySID(String SID) {
		return orientationMap.get(SID);
	}
	
	/**
	 * Returns the stored list itself, or null for an unknown SID, so changes to it are seen by
	 * every caller.
	 */
	public static ArrayList<Dialog> getOpenedDialogsBySID(String SID){
		return dialogsMap.get(SID);
	}

	/**
	 * The scale from dp to pixels, where 1.0 means a 160 dpi screen.
	 */
	public static final float getSrceenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	/**
	 * The width is in physical pixels, widened to float.
	 */
	public static final float getSrceenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * Returns a new array one longer than the input; the input is left unchanged. For example,
	 * {"a","b"} with "c" gives {"a","b","c"}.
	 */
	public static String[] ArrayPush(String[] inputArray, String Push) {
		String[] outputStr = new String[inputArray.length + 1];

		System.arraycopy(inputArray, 0, outputStr, 0, inputArray.length);

		outputStr[inputArray.length] = Push;

		return outputStr;
	}
	/**
	 * The result of mkdirs is ignored. If a plain file already sits at the path, the directory is
	 * not created and nothing reports it.
	 */
	public static void _dirChecker(String dir) {
		File f = new File(dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
	/**
	 * True only when the Wi-Fi network info reports a connection. A connection over any other
	 * transport gives false.
	 */
	public static boolean checkConnectedToWifi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks the permission for the package name of the calling Binder UID. Outside a Binder call,
	 * that UID is this process's own.
	 */
	public static boolean checkGrantedPermission(Context context, String Permission) {
		PackageManager pm = context.getPackageManager();

		
		return PackageManager.PERMISSION_GRANTED ==
				pm.checkPermission(Permission, pm.getNameForUid(Binder.getCallingUid()));
	}

    /**
     * The size bits are compared in order SMALL 1, NORMAL 2, LARGE 3, XLARGE 4. So screenLayout
     * sizes 3 and 4 return true, and 1 and 2 return false.
     */
    static boolean isTabletDevice(Context activityContext) {
        // A device with a generalized screen size of LARGE or bigger
        // is considered a tablet
        return (activityContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * Divides pixels by density and truncates the result. For example, 1080x1920 pixels at density
     * 3.0 gives width 360 and height 640, stored under the keys "width" and "height".
     */
    static HashMap<String, Integer> getDpHeightWidth(Context activityContext)
    {
        DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
        int dpHeight = (int)(displayMetrics.heightPixels / displayMetrics.density);
        int dpWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);

        HashMap<String, Integer> dpHeightWidth = new HashMap<String, Integer>();
        dpHeightWidth.put("height",dpHeight);
        dpHeightWidth.put("width",dpWidth);

        return dpHeightWidth;
    }

	/**
	 * Tries to load the aggregator class by name and only logs an error if it is absent. It never
	 * throws and returns nothing, so setup continues either way.
	 */
	public static void checkKruxLibraryExists(Context context){
		String ERROR_TAG = "ElmeFen->CheckSetup";
		try{
			Config.LogDebug("checkSetup", "pixels-krux-tracker-4.0.jar");
			Class.forName("com.krux.androidsdk.aggregator.KruxEventAggregator");
		} catch (ClassNotFoundException e) {
			Log.e(ERROR_TAG,  "please import library 'pixels-krux-tracker-4.0.jar' into project");
		}
	}


}
