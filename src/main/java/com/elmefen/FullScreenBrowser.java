/*
 * A ClassicBrowser dialog whose window turns on the full-screen flag once attached, which hides
 * the status bar; both constructors only pass their arguments on.
 */
package com.elmefen;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ClassicBrowser whose window covers the whole screen, status bar included.
 */
public class FullScreenBrowser extends ClassicBrowser {

	/**
	 * One flag shared by all instances; the tests reset it before each run and expect it to be
	 * false again after the browser is dismissed.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);

	public FullScreenBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, language, adItem, onDialogCreateListener);
	}

	public FullScreenBrowser(Context context, Commons.Language language,
			CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener,
			AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
