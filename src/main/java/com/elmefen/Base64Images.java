/*
 * Reads a named PNG from the images folder beside this class on the classpath and returns its
 * bytes base64 encoded. When the resource is absent or unreadable, it logs a debug line and
 * returns an empty string.
 */
package com.elmefen;

import android.content.Context;
import android.util.Base64;

/**
 * The SDK's art (close button, logos, play/stop icons, bar) as base64 PNG data, read from the
 * images shipped beside this class. Commons.getImageBitmap turns the result into a Bitmap.
 */
public final class Base64Images {

	/**
	 * Returns "" for a name that has no image; getImageBitmap then gives null.
	 */
	public static String getBase64Image(Context context, String name) {
		try {
			// Base64.DEFAULT wraps the encoded text with line breaks.
			return Base64.encodeToString(Commons.readAll(
					Base64Images.class.getResourceAsStream("images/" + name + ".png")), Base64.DEFAULT);
		} catch (Exception ex) {
			Config.LogDebug("Base64Images", "no image " + name);
			return "";
		}
	}
}
