/*
 * A WebChromeClient with no overrides, so every callback keeps the platform default; the context
 * argument is ignored.
 */
package com.elmefen;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the ad browsers.
 */
public class CustomWebChromeClient extends WebChromeClient {

	public CustomWebChromeClient(Context context) {
		super();
	}
}
