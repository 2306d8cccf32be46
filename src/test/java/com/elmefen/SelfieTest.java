package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elmefen.socialmedia.SocialMediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelfieTest extends AdTestBase {

	/**
	 * Synchronized so that listener calls made off the test thread can add entries while
	 * awaitResults reads the size; entries keep the order in which the callbacks came.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Passed to SharePhoto and saveImagetoGallery; the toasts the tests expect are the _ENG texts
	 * of Commons.
	 */
	private final Commons.Language english = new Commons.Language(Config.Language.ENGLISH);
	private SocialMediaUtil selfie;

	@Before
	public void takeASelfie() {
		selfie = new SocialMediaUtil();
		// The upload sends this bitmap's size, so the server records "501 40x30 (N bytes)" for it.
		selfie.setShareImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		// The selfie endpoint accepts only digits here, and the redirect it answers is the base
		// URL plus "/selfie/" plus this id, here ".../selfie/501".
		SocialMediaUtil.bannerid = "501";
		selfie.setOnSelfieRedirectResponse(new SocialMediaUtil.OnSelfieRedirectResponse() {
			public void onRedirect(String url) {
				results.add("redirect " + url);
			}

			public void onUploading() {
				results.add("uploading");
			}

			public void onFinish(Boolean isSuccess) {
				results.add("finish " + isSuccess);
			}
		});
	}

	/**
	 * The scheme and host are prefixed so that initShareParameters reads the query as it would
	 * read a real share link; network and texts come only from these parameters.
	 */
	private void share(String parameters) {
		selfie.initShareParameters("pmselfie://share?" + parameters);
		selfie.SharePhoto(activity, null, english);
		idle();
	}

	/**
	 * Polls every 20 ms, calling idle() each round, until at least count entries exist. After 20
	 * seconds it fails and prints the entries seen so far, so a missing callback shows what did
	 * arrive.
	 */
	private void awaitResults(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (results.size() < count) {
			if (System.currentTimeMillis() > end) fail("results so far: " + results);
			idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The one-second advance of the main looper lets the upload's result be delivered before the
	 * test goes on to the next call.
	 */
	private void snapUpload() {
		selfie.SnapSelfieUpload(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void snapSharingUploadsThePhotoAndFollowsTheServersRedirect() throws Exception {
		// The network name is matched without regard to case: "SNAP" here, and "snap" and
		// "instagram" elsewhere.
		share("network=SNAP");
		// Only "uploading" is logged until the main looper is advanced; after that comes finish
		// and then the redirect, in that order.
		assertEquals(Arrays.asList("uploading"), results);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(Arrays.asList("uploading", "finish true", "redirect " + server.baseUrl() + "/selfie/501"), results);
		// On failure, the message lists every selfie the server accepted.
		assertTrue(server.selfies().toString(), server.selfies().get(0).startsWith("501 40x30 ("));
	}

	@Test
	public void snapUploadsThatAreRefusedOrFailFinishFalse() throws Exception {
		// An empty id fails the server's digits check, so the upload is answered with
		// {"return":"fail"}.
		SocialMediaUtil.bannerid = "";
		snapUpload(); // the server refuses it
		// This path gets the server's default empty 200 answer, which cannot be parsed as JSON.
		Config.snap_selfie_url = server.baseUrl() + "/not-json";
		snapUpload(); // an answer that is not JSON
		Config.snap_selfie_url = "http://127.0.0.1:1/";
		snapUpload(); // no server
		assertEquals(Arrays.asList("uploading", "finish false", "uploading", "finish false", "uploading", "finish false"), results);

		SocialMediaUtil.bannerid = "501";
		// The request reaches /api/fb/1/ even though snap_selfie_url still points at port 1, so
		// this upload does not use that URL. With id 501 it is the only selfie accepted in this
		// test.
		selfie.SnapFBSelfieUpload(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.requests().contains("/api/fb/1/"));
		assertEquals(1, server.selfies().size());

		// Deleting the file and making a directory at its path leaves nowhere to write image.jpg
		// under PixelPreCache.
		new File(Environment.getExternalStorageDirectory(), "PixelPreCache/image.jpg").delete();
		new File(Environment.getExternalStorageDirectory(), "PixelPreCache/image.jpg/taken").mkdirs();
		snapUpload(); // the photo cannot be saved
		assertEquals(Arrays.asList("uploading", "finish false"), results.subList(6, 8));
	}

	@Test
	public void twitterLogsInThenPostsThePhotoWithTheSameRequestToken() throws Exception {
		String twitter = server.baseUrl() + "/twitter/";
		// twitter4j reads these system properties as its configuration, so its REST and OAuth
		// calls go to the test server's /twitter/ endpoints; they must be set before the share
		// builds its client.
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		// The server refuses a request token when the consumer key is missing. The key also
		// becomes the callback's host, as checked below.
		AdControl.setTwitterKey("demo-key", "demo-secret");

		share("network=twitter&text=Hello&hashtags=%23ad&url=https%3A%2F%2Fwww.example.com");
		Intent login = null;
		// The login activity is started only after the request token has been fetched, so this
		// polls up to 20 seconds for it.
		for (long end = System.currentTimeMillis() + 20000; login == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			login = nextStartedActivity();
		}
		// The login page is the authenticate endpoint carrying the request token as oauth_token.
		assertTrue(login.getDataString().startsWith(twitter + "oauth/authenticate?oauth_token="));

		// the user approves in the browser; Twitter sends the verifier to the app's callback
		HttpURLConnection approve = (HttpURLConnection) new URL(login.getDataString()).openConnection();
		// Not following the 302 keeps its Location header, which is the callback with oauth_token
		// and oauth_verifier that the server built.
		approve.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(approve.getHeaderField("Location"));
		assertEquals("oauth", callback.getScheme());
		assertEquals("demo-key", callback.getHost());

		// The empty verifier and the wrong one together add a single "uploading", "finish false"
		// pair. The server answers a wrong verifier with 401 but keeps the request token, so the
		// right verifier still works with that token next.
		selfie.setTwitterVerifier(activity, "");
		selfie.setTwitterVerifier(activity, "not-the-verifier");
		awaitResults(2);
		selfie.setTwitterVerifier(activity, callback.getQueryParameter("oauth_verifier"));
		awaitResults(4);
		assertEquals(Arrays.asList("uploading", "finish false", "uploading", "finish true"), results);
		assertEquals(1, server.statuses().size());
		assertTrue(server.statuses().get(0), server.statuses().get(0).startsWith("Hello #ad https://www.example.com ("));
		// A successful post leaves the login timestamp at 0.
		assertEquals(0, Config.MediaLoginTimeStamp);
	}

	@Test
	public void sharingToAnotherNetworkFollowsWhatItOffers() throws Exception {
		// Installing a package under Instagram's name is enough for the share to hand the photo to
		// it.
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		shadowOf(activity.getPackageManager()).installPackage(instagram);
		share("network=Instagram");
		Intent toInstagram = nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, toInstagram.getAction());
		assertEquals("com.instagram.android", toInstagram.getPackage());
		// The photo goes as a content URI with a read grant, so the receiving app can open it
		// without storage access of its own.
		assertEquals("content://com.elmefen.selfies/selfies/instagram.jpeg", toInstagram.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue((toInstagram.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Without the app, "instagram" shows the unavailable text and facebook shows the disabled
		// text. A serviceUnavailableTxt parameter replaces the default toast, with "+" decoded to
		// a space.
		shadowOf(activity.getPackageManager()).deletePackage("com.instagram.android");
		share("network=instagram");
		assertEquals(Commons.SELFIE_serviceUnavailableTxt_ENG, ShadowToast.getTextOfLatestToast());
		share("network=facebook");
		assertEquals(Commons.SELFIE_serviceDisabledTxt_ENG, ShadowToast.getTextOfLatestToast());
		share("network=fbfanpage&serviceUnavailableTxt=No+fan+page");
		assertEquals("No fan page", ShadowToast.getTextOfLatestToast());

		// The reset makes the null checks below cover only the two shares that follow: a weibo
		// share, and a snap share without an image. Neither shows a toast, starts an activity or
		// logs a callback.
		ShadowToast.reset();
		share("network=weibo");
		selfie.setShareImage(null);
		share("network=snap");
		assertNull(ShadowToast.getLatestToast());
		assertNull(nextStartedActivity());
		assertTrue(results.isEmpty());
	}

	@Test
	public void savingToTheGalleryNeedsTheGrantAndAPhoto() throws Exception {
		selfie.saveImagetoGallery(activity, english);
		assertEquals(Commons.SELFIE_UNABLE_SAVE_TO_GALLLERY_ENG, ShadowToast.getTextOfLatestToast());

		// Adding the write permission to the package info's requested permissions is what lets the
		// save below succeed.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
				new String[] {Commons.write_ext_storage};
		selfie.initShareParameters("pmselfie://share?network=snap&subject=Me&text=Hi");
		selfie.saveImagetoGallery(activity, english);
		assertEquals(Commons.SELFIE_SAVE_TO_GALLERY_ENG, ShadowToast.getTextOfLatestToast());
		// The gallery entry's display name comes from the share subject, "Me" here.
		ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Me", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

		// Without a bitmap, saving fails even though the permission is present.
		selfie.setShareImage(null);
		selfie.saveImagetoGallery(activity, english);
		assertEquals(Commons.SELFIE_UNABLE_SAVE_TO_GALLLERY_ENG, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selfieParametersAreReadAndBadNumbersSkipped() {
		selfie.initShareParameters("pmselfie://share?network=FBFanPage&text=T&hashtags=H&subject=S&body=B&fbFanPageID=77"
				+ "&postToUs=Y&saveSuccessTxt=Saved");
		// The network is stored in lower case. Text, hashtags, subject and body go into static
		// fields, and saveSuccessTxt goes into an instance field.
		assertEquals("fbfanpage", selfie.share_network);
		assertEquals("T H S B", SocialMediaUtil.share_text + " " + SocialMediaUtil.share_hashtags + " "
				+ SocialMediaUtil.share_subject + " " + SocialMediaUtil.share_body);
		assertEquals("Saved", selfie.saveSuccessTxt);

		// A value that is not a number ("wide" here, "x" below) leaves its field at 0, while the
		// other fields are still read.
		selfie.initPreviewParameters("pmselfie://preview?x=1&y=2&width=wide&height=4&serviceDisabledTxt=Off");
		assertEquals("1 2 0 4 Off", selfie.camera_x + " " + selfie.camera_y + " " + selfie.camera_width + " "
				+ selfie.camera_height + " " + selfie.serviceDisabledTxt);
		selfie.initCaptureParameters("pmselfie://capture?x=5&y=x&width=7&height=8");
		assertEquals("5 0 7 8", selfie.crop_x + " " + selfie.crop_y + " " + selfie.crop_width + " " + selfie.crop_height);

		// AdControl.onCreate resets the social login timestamp, here from 123 to 0. onDestroy logs
		// SocialMedia's ondestroy() as the last debug entry.
		Config.MediaLoginTimeStamp = 123;
		AdControl.onCreate(activity, null, "key");
		assertEquals(0, Config.MediaLoginTimeStamp);
		AdControl.onDestroy();
		assertTrue(Config.debugList.get(Config.debugList.size() - 1).endsWith("@SocialMedia] ondestroy()"));
	}
}
