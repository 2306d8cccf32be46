/*
 * Builds a multipart/form-data request in memory. addFormField and addFilePart append parts in
 * call order, and addHeaderField records extra headers. finish appends the closing boundary, sends
 * everything in one POST, and reports the outcome to the listener instead of throwing. All parts
 * must be added before finish, since it closes the body in the same buffer.
 */
package com.elmefen.socialmedia;

import com.elmefen.Commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a multipart/form-data body of form fields and files and posts it over
 * HttpURLConnection; finish() hands the answer to the OnHttpPostListener.
 */
public class MultipartUtility {

	public interface OnHttpPostListener {
		void onFinish(String response);

		void onFail(Exception ex);
	}

	private static final String LINE_FEED = "\r\n";

	private final URL url;
	private final String charset;
	/**
	 * Fixed at construction, so every part of one request uses the same delimiter.
	 */
	private final String boundary = "===" + System.currentTimeMillis() + "===";
	/**
	 * LinkedHashMap sends headers in insertion order; adding a name twice keeps its latest value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * The whole body, file contents included, is held in memory until finish sends it.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private OnHttpPostListener onHttpPostListener;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.url = new URL(requestURL);
		this.charset = charset;
	}

	public void setOnHttpPostListener(OnHttpPostListener listener) {
		this.onHttpPostListener = listener;
	}

	public void addHeaderField(String name, String value) {
		headers.put(name, value);
	}

	public void addFormField(String name, String value) throws IOException {
		// Each field consists of a boundary line, the Content-Disposition with the name,
		// text/plain with the charset, a blank line, and then the value followed by CRLF.
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
				+ "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
				+ value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
				+ "Content-Type: " + HttpURLConnection.guessContentTypeFromName(fileName) + LINE_FEED
				+ "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
		// The file's raw bytes go between the part header and a trailing CRLF, without passing
		// through the charset.
		body.write(Commons.readAll(new FileInputStream(uploadFile)));
		write(LINE_FEED);
	}

	/**
	 * Posts the body. A 2xx answer goes to onFinish, anything else to onFail.
	 */
	public void finish() {
		HttpURLConnection connection = null;
		try {
			// The closing delimiter is the boundary with two trailing dashes, and it ends the
			// body.
			write("--" + boundary + "--" + LINE_FEED);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			// Turning output on makes HttpURLConnection send the request as a POST.
			connection.setDoOutput(true);
			// Set before the extra headers, so an added Content-Type header replaces this one.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();

			int status = connection.getResponseCode();
			// Integer division maps 200 to 299 onto 2: 201 passes, while 404 or 500 throw and
			// reach onFail.
			if (status / 100 != 2) {
				throw new IOException("Server returned status: " + status);
			}
			String response = new String(Commons.readAll(connection.getInputStream()), charset);
			// Without a listener, the outcome is dropped.
			if (onHttpPostListener != null) onHttpPostListener.onFinish(response);
		} catch (Exception ex) {
			// Any failure, from writing the closing boundary to reading the answer, goes to
			// onFail; nothing reaches the caller.
			if (onHttpPostListener != null) onHttpPostListener.onFail(ex);
		} finally {
			// connection is still null when the closing write or openConnection failed.
			if (connection != null) connection.disconnect();
		}
	}

	private void write(String text) throws IOException {
		body.write(text.getBytes(charset));
	}
}
