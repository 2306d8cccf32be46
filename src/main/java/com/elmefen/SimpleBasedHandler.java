/*
 * Abstract base whose subclasses implement update. updateByURL opens an HTTPS or a plain
 * connection through Commons depending on the url, reads the whole body as UTF-8, and parses it
 * with Simple XML's Persister. It returns both the raw text and the parsed object.
 */
package com.elmefen;

import android.content.Context;

import org.simpleframework.xml.core.Persister;

import java.net.HttpURLConnection;

/**
 * Base of the feed handlers: fetches an XML document and parses it into T.
 */
public abstract class SimpleBasedHandler<T> {

	public abstract T update() throws Exception;

	/**
	 * Reads the whole body of url as the raw adjxml and parses it, not strictly, into type.
	 */
	protected AdRootAndAdjxml<T> updateByURL(Class<T> type, Context context, String url) throws Exception {
		HttpURLConnection connection = url.startsWith("https") ? Commons.getHttpsConnection(context, url)
				: Commons.getConnection(context, url);
		try {
			String adjxml = new String(Commons.readAll(connection.getInputStream()), "UTF-8");
			// The false turns strict mode off, so elements and attributes that type does not map
			// are skipped instead of failing the parse.
			return new AdRootAndAdjxml<T>(adjxml, new Persister().read(type, adjxml, false));
		} finally {
			// Disconnects even when reading or parsing throws; the exception still reaches the
			// caller.
			connection.disconnect();
		}
	}
}
