/*
 * Checks pre-caching of the zips a feed lists. On wifi they are downloaded into the files folder,
 * unzipped into folders named after them and recorded, so a later feed naming one logs it as
 * cached. It also covers failing without wifi, resuming a partial file, a server that ignores the
 * range, DELETE_ALL, stopping before and during downloads, and a listed zip with nothing to serve.
 * Outcomes arrive through the completed and failed listeners, so they go into a synchronized list
 * that awaitOutcome polls and drains.
 */
package com.elmefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmefen.precache.Downloader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PreCacheTest extends AdTestBase {

	private final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());

	/** Serves, for sid, zips each holding index.html with the zip's name in it. */
	private byte[] serveZip(String sid, String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.write(name.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("css/ad.css")); // in a folder that has no entry of its own
		zip.closeEntry();
		zip.close();
		// The zip is written under the stub's precache folder for sid, where the server serves it,
		// and its bytes are returned so a download can be compared with them.
		File folder = new File(ads, "precache/" + sid);
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), bytes.toByteArray());
		return bytes.toByteArray();
	}

	private void wifi(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the wifi network's state is set; true marks it connected and available.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private void enablePreCache() {
		adControl.setOnPreCacheCompletedListener(new AdControl.OnPreCacheCompletedListener() {
			public void OnPreCacheCompleted() {
				outcomes.add("completed");
			}
		});
		adControl.setOnPreCacheFailedListener(new AdControl.OnPreCacheFailedListener() {
			public void OnPreCacheFailed(Exception ex) {
				outcomes.add("failed: " + ex.getMessage());
			}
		});
		adControl.enablePreCache(true);
	}

	private String awaitOutcome() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (outcomes.isEmpty()) {
			if (System.currentTimeMillis() > end) fail("no pre-cache outcome");
			idle();
			Thread.sleep(20);
		}
		// Outcomes are taken oldest first, and each call consumes one.
		return outcomes.remove(0);
	}

	private String unzipped(String folder) throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), folder + "/index.html").toPath()), "UTF-8");
	}

	private SharedPreferences record() {
		// Downloaded zip URLs are recorded here, each followed by a semicolon.
		return activity.getSharedPreferences("pixel_preCachePref", 0);
	}

	@Test
	public void listedZipsAreDownloadedUnzippedAndMarkTheNextFeedCached() throws Exception {
		wifi(true);
		serveZip("1001", "a.zip");
		serveZip("1001", "b.zip");
		feed("1001");
		enablePreCache();
		load("1001");

		assertEquals("completed", awaitOutcome());
		assertEquals("a.zip", unzipped("a"));
		assertEquals("b.zip", unzipped("b"));
		assertTrue(new File(activity.getFilesDir(), "b/css/ad.css").isFile());
		String zipA = server.baseUrl() + "/precache/1001/a.zip";
		assertEquals(zipA + ";" + server.baseUrl() + "/precache/1001/b.zip;", record().getString("downloaded", ""));

		adControl.enablePreCache(false);
		// With pre-cache off, a feed whose banner_content_zip names an already downloaded zip logs
		// it as a cached item.
		feed("1002", "<banner_content_zip>", "<banner_content_zip>" + zipA);
		Config.debugList.clear();
		load("1002");
		assertTrue(Config.debugList.toString().contains("Cached Item: " + zipA));
	}

	@Test
	public void noWifiFailsAPartialFileResumesDeleteAllStopsAndAMissingZip() throws Exception {
		final byte[] whole = serveZip("1001", "a.zip");
		feed("1001");
		enablePreCache();
		wifi(false);
		load("1001");
		assertEquals("failed: WIFI not ready", awaitOutcome());

		wifi(true);
		// Half of a.zip placed beforehand must be resumed into the whole file.
		FileOutputStream partial = activity.openFileOutput("a.zip", Context.MODE_PRIVATE);
		partial.write(Arrays.copyOf(whole, whole.length / 2));
		partial.close();
		load("1001");
		assertEquals("completed", awaitOutcome());
		assertArrayEquals(whole, Files.readAllBytes(new File(activity.getFilesDir(), "a.zip").toPath()));
		assertEquals("a.zip", unzipped("a"));

		// A server that ignores the range sends the whole file again.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets a 200 with the whole file, so the downloader must end with exactly
		// the whole file, not the half followed by the whole.
		plain.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, whole.length);
				exchange.getResponseBody().write(whole);
				exchange.close();
			}
		});
		plain.start();
		partial = activity.openFileOutput("z.zip", Context.MODE_PRIVATE);
		partial.write(Arrays.copyOf(whole, whole.length / 2));
		partial.close();
		// The server is stopped as soon as startDownload returns, and the file must already be
		// whole by then.
		new Downloader(activity).startDownload("http://127.0.0.1:" + plain.getAddress().getPort() + "/z.zip", "z.zip");
		plain.stop(0);
		assertArrayEquals(whole, Files.readAllBytes(new File(activity.getFilesDir(), "z.zip").toPath()));

		// DELETE_ALL removes the zips, the unzipped folders and the record.
		adControl.preCacheFileOperation(PreCacheHandler.DELETE_ALL);
		assertFalse(new File(activity.getFilesDir(), "a.zip").exists());
		assertFalse(new File(activity.getFilesDir(), "a").exists());
		assertEquals("", record().getString("downloaded", ""));

		callbacks.clear();
		adControl.setSID("1001");
		// stopPreCache(true) right after setSID lets the feed complete, but no outcome comes and
		// nothing is downloaded.
		adControl.stopPreCache(true);
		awaitCallback("onFeedCompleted");
		Thread.sleep(500);
		idle();
		assertTrue(outcomes.isEmpty());
		assertFalse(new File(activity.getFilesDir(), "a.zip").exists());

		// A plain stop made as a.zip's download starts lets a.zip finish; b.zip is not started.
		serveZip("1001", "b.zip");
		new File(ads, "precache/1001/c.zip").mkdir(); // listed, but no file to serve
		String base = server.baseUrl() + "/precache/1001/";
		// This debug list calls stopPreCache(false) whenever a byte_downloaded entry is logged, so
		// the stop lands during a.zip's download; the finally block puts a plain list back.
		Config.debugList = new ArrayList<String>() {
			public boolean add(String entry) {
				if (entry.contains("byte_downloaded")) adControl.stopPreCache(false);
				return super.add(entry);
			}
		};
		try {
			load("1001");
			long end = System.currentTimeMillis() + 20000;
			// The record marks the end here, since the stopped run reports no outcome.
			while (!record().getString("downloaded", "").equals(base + "a.zip;")) {
				if (System.currentTimeMillis() > end) fail("a.zip not recorded");
				Thread.sleep(20);
			}
		} finally {
			Config.debugList = new ArrayList<String>();
		}
		assertEquals("a.zip", unzipped("a"));
		assertTrue(outcomes.isEmpty());
		assertEquals(0, count("/precache/1001/b.zip"));

		// A new run skips a.zip, downloads b.zip and fails on c.zip with Not found, leaving both
		// earlier zips recorded.
		load("1001");
		assertEquals("failed: Not found: " + base + "c.zip", awaitOutcome());
		assertEquals(base + "a.zip;" + base + "b.zip;", record().getString("downloaded", ""));
	}
}
