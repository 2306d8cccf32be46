/*
 * Checks how the ad types shown in dialogs appear. A splash ad opens in a ClassicBrowser with its
 * close button forced on, and a crazy ad opens in a full-screen FullScreenBrowser. Overlays open
 * in a TransparentBrowser placed by their alignment, audio plays in a MediaPlayerDialog, video is
 * handed to another app, and an ad passed in an intent shows through AdActivityHolder. Each case
 * edits a stored feed with feed, loads it, and inspects the latest dialog through Robolectric
 * shadows.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import adserver.AdServerStub;

public class DialogAdsTest extends AdTestBase {

	@Test
	public void splashAdShowsInAClassicBrowserWithItsCloseButtonForced() throws Exception {
		// The 3001 feed has bannerad swapped for splashad and close_button YES swapped for NO, yet
		// the close button is expected to show.
		feed("3001", "<banner_type>bannerad", "<banner_type>splashad", "<close_button>YES", "<close_button>NO");
		load("3001");

		ClassicBrowser browser = (ClassicBrowser) ShadowDialog.getLatestDialog();
		assertEquals(ClassicBrowser.class, browser.getClass());
		assertTrue(browser.isShowing());
		assertEquals(View.VISIBLE, browser.btnCloseLayout.getVisibility());
		// The page loaded into the browser carries the banner image path from the feed.
		assertTrue(shadowOf(browser.webview).getLastLoadDataWithBaseURL().data.contains("/creative/banner.png"));
		// onAdLoadCompleted is expected only after both pages have finished.
		finishPage(browser.webview); // the loading page
		finishPage(browser.webview); // the ad
		assertTrue(callbacks.contains("onAdLoadCompleted"));

		// After 1.5 seconds of looper time, the impression and a viewability record with va=1,
		// vat=1 and vap=100 must reach the server.
		pass(Duration.ofMillis(1500));
		awaitRequest("/track/impression");
		awaitRequest("/track/viewability?va=1&vat=1&vap=100");

		// The page then scales the creative by 160/320 = 0.5, which appears as 0.500000 divided by
		// window.devicePixelRatio.
		adControl.setCustomWidth(160); // dp; at density 1, half the banner's 320
		// Feed 3006 turns the image ad into an HTML ad whose content is the text Sale, so the
		// scaled page must hold both the scale and that text.
		feed("3006", "<banner_type>bannerad", "<banner_type>splashad", "<banner_content_type>image",
				"<banner_content_type>html", "<banner_content_url>[^<]*", "<banner_content_url>Sale");
		load("3006");
		String scaled = shadowOf(((ClassicBrowser) ShadowDialog.getLatestDialog()).webview).getLastLoadDataWithBaseURL().data;
		assertTrue(scaled, scaled.contains("var _scale = 0.500000/window.devicePixelRatio") && scaled.contains("Sale"));

		// The close button is the Button inside btnCloseLayout; clicking it and running the looper
		// must dismiss the browser and report onBrowserClosed.
		find(browser.btnCloseLayout, Button.class).performClick();
		idle();
		assertFalse(browser.isShowing());
		assertTrue(callbacks.contains("onBrowserClosed"));
	}

	@Test
	public void crazyOverlayAudioAndVideoAdsShowAsTheirTypeSays() throws Exception {
		// With user_interaction switched to YES, the crazy ad's window must carry FLAG_FULLSCREEN.
		feed("3002", "<banner_type>bannerad", "<banner_type>crazyad", "<user_interaction>NO", "<user_interaction>YES");
		load("3002");
		FullScreenBrowser crazy = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		assertTrue(crazy.isShowing());
		assertTrue((crazy.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		crazy.dismiss();

		// Each row holds the adalignment value, then the expected gravity, right margin and top
		// margin. topright,10,20 gives TOP|RIGHT with margins 10 and 20, while an unknown value
		// falls back to CENTER with no margins.
		for (String[] alignment : new String[][] {{"topright,10,20", "" + (Gravity.TOP | Gravity.RIGHT), "10", "20"},
				{"nowhere", "" + Gravity.CENTER, "0", "0"}}) {
			feed("3003", "<banner_type>bannerad", "<banner_type>overlayad", "<adalignment>[^<]*", "<adalignment>" + alignment[0]);
			load("3003");
			TransparentBrowser overlay = (TransparentBrowser) ShadowDialog.getLatestDialog();
			assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, overlay.webview.getSettings().getMixedContentMode());
			// The WebView's parent is the content view the alignment was applied to.
			View content = (View) overlay.webview.getParent();
			FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) content.getLayoutParams();
			assertEquals(alignment[0], Integer.parseInt(alignment[1]), placed.gravity);
			assertEquals(Integer.parseInt(alignment[2]), placed.rightMargin);
			assertEquals(Integer.parseInt(alignment[3]), placed.topMargin);
			assertNotNull(find(content, ImageButton.class).getDrawable()); // the close button's art
			overlay.dismiss();
		}

		// {{SERVER}} becomes the stub server's base URL, as the expected video path below shows.
		feed("3004", "<banner_type>bannerad", "<banner_type>audioad",
				"<banner_content_url>[^<]*", "<banner_content_url>{{SERVER}}/media/jingle.mp3");
		load("3004");
		MediaPlayerDialog audio = (MediaPlayerDialog) ShadowDialog.getLatestDialog();
		assertTrue(audio.isShowing());
		assertEquals(server.baseUrl() + "/media/jingle.mp3",
				shadowOf(find(audio.getWindow().getDecorView(), VideoView.class)).getVideoPath());
		// The impression is expected while the audio dialog shows; dismissing it must then report
		// onBrowserClosed.
		awaitRequest("/track/impression");
		audio.dismiss();
		idle();
		assertTrue(callbacks.contains("onBrowserClosed"));

		feed("3005", "<banner_type>bannerad", "<banner_type>videoad");
		load("3005");
		Intent player = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals(server.baseUrl() + "/creative/banner.png", player.getDataString());
	}

	@Test
	public void adActivityHolderShowsThePassedAdFullScreen() throws Exception {
		// The ad is read from 1001.xml into CommonXMLHandler.AdRoot with non-strict Persister
		// parsing and is handed over in a SerializableObj under the PMAdObj extra.
		String xml = new String(Files.readAllBytes(new File(AdServerStub.DEFAULT_AD_FOLDER, "1001.xml").toPath()), "UTF-8");
		SerializableObj obj = new SerializableObj();
		obj.setAdItem(new Persister().read(CommonXMLHandler.AdRoot.class, xml, false));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivityHolder.class).putExtra("PMAdObj", obj);
		// The default locale is swapped only around the activity's setup, and the finally block
		// restores it so later tests keep the old locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma before the decimals
		AdActivityHolder holder;
		try {
			holder = Robolectric.buildActivity(AdActivityHolder.class, intent).setup().get();
		} finally {
			Locale.setDefault(locale);
		}

		FullScreenBrowser browser = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		String page = shadowOf(browser.webview).getLastLoadDataWithBaseURL().data;
		// The scale must still read 0.000000 with a point, not a comma, under the German default
		// locale.
		assertTrue(page, page.contains("/creative/banner.png") && page.contains("var _scale = 0.000000/"));
		browser.dismiss();
		idle();
		// Dismissing the browser must finish the holder activity.
		assertTrue(holder.isFinishing());
	}
}
