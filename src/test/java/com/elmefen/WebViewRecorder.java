/*
 * A WebView shadow that lets ShadowWebView record the client first, then appends the WebView to a
 * static list; last() returns the newest one.
 */
package com.elmefen;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each WebView that gets a client, so that a test can reach one the SDK has not put on
 * screen yet.
 */
@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {

	/**
	 * Nothing in this class clears the list, and a WebView given two clients appears twice.
	 */
	static final List<WebView> webViews = new ArrayList<WebView>();

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
		webViews.add(webView);
	}

	/**
	 * Throws IndexOutOfBoundsException when no WebView has had a client set.
	 */
	static WebView last() {
		return webViews.get(webViews.size() - 1);
	}
}
