/*
 * Puts one AdControl across the screen's width, records every listener callback by name both in
 * callbacks and on standard output, and then starts loading with the sid taken from the launching
 * intent.
 */
package com.elmefen.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.elmefen.AdControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part: an AdControl on screen, a listener that prints each callback, setSID.
 */
public class ExampleActivity extends Activity {

	/**
	 * Intent extra whose string onCreate hands to setSID; when the extra is absent, getStringExtra
	 * gives null and setSID receives null.
	 */
	public static final String EXTRA_SID = "sid";

	/**
	 * Callback names in arrival order; a failure with a null exception or a null message is
	 * recorded as "onFailedToLoad: null".
	 */
	final List<String> callbacks = new ArrayList<String>();
	AdControl adControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adControl = new AdControl(this);
		setContentView(adControl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() {
				callback("onFeedCompleted");
			}

			public void onAdLoadCompleted() {
				callback("onAdLoadCompleted");
			}

			public void onBrowserClosed() {
				callback("onBrowserClosed");
			}

			public void onFailedToLoad(Exception ex) {
				callback("onFailedToLoad: " + (ex == null ? null : ex.getMessage()));
			}
		});
		// The listener is set before this call, so callbacks this load causes already find it.
		adControl.setSID(getIntent().getStringExtra(EXTRA_SID));
	}

	private void callback(String name) {
		System.out.println("callback: " + name);
		callbacks.add(name);
	}
}
