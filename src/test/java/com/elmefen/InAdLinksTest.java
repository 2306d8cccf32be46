/*
 * Drives the banner's CustomWebViewClient with links an ad page can follow and checks what each
 * one does. Tracking prefixes fire requests and load the rest with its macros filled in, and pop
 * prefixes open an in-app browser or another app. Calls ask first, mail links become send intents,
 * media opens a player, and unknown pm commands go to a listener. loadBanner must run before
 * follow, which uses the WebView and client it stores.
 */
package com.elmefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAdLinksTest extends AdTestBase {

	/**
	 * The advertising id expected wherever an %AID% macro is filled.
	 */
	private static final String NO_AD_ID = "00000000000000000000000000000000";

	private WebView webView;
	private CustomWebViewClient client;

	private void loadBanner() throws Exception {
		feed("1001");
		load("1001");
		webView = child(WebView.class);
		client = (CustomWebViewClient) shadowOf(webView).getWebViewClient();
	}

	/** A link the ad's page follows. */
	private boolean follow(String url) {
		// The return value tells whether the client took the link over; running the looper
		// afterwards lets posted work such as dialogs and started activities happen.
		boolean overridden = client.shouldOverrideUrlLoading(webView, url);
		idle();
		return overridden;
	}

	private static String hex(String algorithm, String text) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		// The digest becomes lowercase hex padded to two digits per byte, so a 20-byte SHA1 gives
		// 40 characters with leading zeros kept.
		return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
	}

	@Test
	public void activityLogAndClickTrackLinksFireTheirTrackersAndLoadTheCleanUrl() throws Exception {
		loadBanner();
		// pmactlog2 logs activity 2 and pmclicktrack hits the click tracker; both prefixes are
		// stripped, and the URL-encoded %AID% and %OPT_OUT% macros are filled before the rest is
		// loaded.
		assertTrue(follow("pmactlog2:pmclicktrack:https://www.example.com/page?aid=%25AID%25&optout=%25OPT_OUT%25"));

		// The activity tracker path ends in a 14-digit timestamp.
		assertTrue(awaitRequest("/track/activity/2/").matches("/track/activity/2/\\d{14}"));
		awaitRequest("/track/click");
		assertEquals("https://www.example.com/page?aid=" + NO_AD_ID + "&optout=true", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void eachLinkKindIsHandledAsItsPrefixSays() throws Exception {
		loadBanner();

		// %AID_SHA1% and %AID_MD5% become the hashed advertising id, and %TS_CLIENT% becomes a
		// 10-digit time in seconds.
		follow("pmclicktrack:https://www.example.com/?s=%25AID_SHA1%25&m=%25AID_MD5%25&t=%25TS_CLIENT%25");
		Uri hashed = Uri.parse(shadowOf(webView).getLastLoadedUrl());
		assertEquals(hex("SHA1", NO_AD_ID), hashed.getQueryParameter("s"));
		assertEquals(hex("MD5", NO_AD_ID), hashed.getQueryParameter("m"));
		assertTrue(hashed.getQueryParameter("t").matches("\\d{10}"));

		// pmappstore followed by pmpopinternal opens the bare URL in a FullScreenBrowser inside
		// the app.
		assertTrue(follow("pmappstore:pmpopinternal:https://www.example.com/in"));
		FullScreenBrowser inside = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		assertEquals("https://www.example.com/in", inside.pendingURL);
		inside.dismiss();
		idle();

		// pmpopexternal and market links start another app's activity on the URL.
		follow("pmpopexternal:https://www.example.com/out");
		assertEquals("https://www.example.com/out", nextStartedActivity().getDataString());
		follow("market://details?id=demo");
		assertEquals("market://details?id=demo", nextStartedActivity().getDataString());

		// pmcall and tel links both ask in an AlertDialog before calling the number.
		for (String call : new String[] {"pmcall:5550001", "tel:5550001"}) {
			assertTrue(follow(call));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Call to the number:5550001?", shadowOf(ask).getMessage().toString());
			ask.dismiss();
			idle();
		}

		// The subject and cc in the mailto query become send extras next to the address.
		follow("mailto:ads@example.com?subject=Hi&cc=boss@example.com");
		Intent mail = nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"ads@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

		for (String media : new String[] {"https://www.example.com/song.mp3", "file:///sdcard/clip.mp4"}) {
			follow(media);
			MediaPlayerDialog player = (MediaPlayerDialog) ShadowDialog.getLatestDialog();
			assertEquals(media, shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getVideoPath());
			player.dismiss();
			idle();
		}
		follow("https://www.example.com/clip.mp4");
		Intent video = nextStartedActivity();
		assertEquals("video/*", video.getType());
		assertEquals("https://www.example.com/clip.mp4", video.getDataString());

		// A link to the stub server's third-party path opens in a FullScreenBrowser.
		assertTrue(follow(server.baseUrl() + "/thirdparty/landing"));
		assertEquals(server.baseUrl() + "/thirdparty/landing", ((FullScreenBrowser) ShadowDialog.getLatestDialog()).pendingURL);

		// A plain link is left to the WebView, but a link carrying a macro is taken over and
		// loaded with the macro filled.
		assertFalse(follow("https://www.example.com/plain"));
		assertTrue(follow("https://www.example.com/plain?aid=%25AID%25"));
		assertEquals("https://www.example.com/plain?aid=" + NO_AD_ID, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void voiceInlineVideoAndSelfieCommandsGoToTheUnhandledCommandListener() throws Exception {
		loadBanner();
		// The listener records each command it gets; all three must arrive unchanged and in order,
		// and each must be reported as handled.
		final List<String> commands = new ArrayList<String>();
		client.setOnUnHandlePMCommandListener(new CustomWebViewClient.OnUnHandlePMCommandListener() {
			public void onUnHandlePMCommand(String command, Commons.Language language) {
				commands.add(command);
			}
		});
		List<String> sent = Arrays.asList("pmvoiceclick:start", "pminlinevideo://resume?time=3", "pmselfie:share?network=snap");
		for (String command : sent) {
			assertTrue(follow(command));
		}
		assertEquals(sent, commands);
	}
}
