/*
 * Stand-in for the ad server and the trackers (see README, "Stand-ins"): an HTTP server on
 * 127.0.0.1 that a test or the example starts and stops. It is not the SDK's code.
 *
 * /adjxml.php?sid=N   the ad file N.xml of its folder, with {{SERVER}} replaced by its own base
 *                     URL so that the ad's trackers come back here; 404 when there is none.
 * /precache.php?sids=N  <zips><zip>URL</zip>...</zips>: the files of its folder precache/N/.
 * /precache/N/FILE    that file, from the byte a "Range: bytes=START-" header asks for; 404 when
 *                     there is none.
 * the selfie and Twitter endpoints of SocialEndpoints.
 * any other path      200 with an empty body (trackers).
 *
 * Every request, path and query, is kept in order: requests() / printRequests().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServerStub {

	public static final String SERVER_PLACEHOLDER = "{{SERVER}}";
	/** The folder shipped beside this stand-in, relative to the project root. */
	public static final File DEFAULT_AD_FOLDER = new File("stubs/ads");

	private final File adFolder;
	private final List<String> requests = new ArrayList<String>();
	private final SocialEndpoints social = new SocialEndpoints();
	private HttpServer server;
	private ExecutorService executor;

	public AdServerStub() {
		this(DEFAULT_AD_FOLDER);
	}

	public AdServerStub(File adFolder) {
		this.adFolder = adFolder;
	}

	/** Starts on a free port of 127.0.0.1 and returns the base URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return baseUrl();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests so far, each as path?query, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** The statuses posted to the Twitter stand-in, each as "text (N bytes of media)". */
	public List<String> statuses() {
		synchronized (social) {
			return new ArrayList<String>(social.statuses);
		}
	}

	/** The selfies the selfie stand-in accepted, each as "bannerid WIDTHxHEIGHT (N bytes)". */
	public List<String> selfies() {
		synchronized (social) {
			return new ArrayList<String>(social.selfies);
		}
	}

	public void printRequests(PrintStream out) {
		for (String request : requests()) {
			out.println("  " + request);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		synchronized (requests) {
			requests.add(query == null ? path : path + "?" + query);
		}
		try {
			if (path.equals("/adjxml.php")) {
				File ad = new File(adFolder, parameter(query, "sid") + ".xml");
				if (!ad.isFile()) {
					answer(exchange, 404, "text/plain", new byte[0]);
				} else {
					String xml = new String(Files.readAllBytes(ad.toPath()), StandardCharsets.UTF_8);
					answer(exchange, 200, "text/xml; charset=utf-8",
							xml.replace(SERVER_PLACEHOLDER, baseUrl()).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/precache.php")) {
				String sid = parameter(query, "sids");
				StringBuilder zips = new StringBuilder("<zips>");
				File[] files = new File(adFolder, "precache/" + sid).listFiles();
				if (files != null) {
					Arrays.sort(files);
					for (File zip : files) {
						zips.append("<zip>").append(baseUrl()).append("/precache/").append(sid).append('/')
								.append(zip.getName()).append("</zip>");
					}
				}
				answer(exchange, 200, "text/xml", zips.append("</zips>").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/precache/") && !new File(adFolder, path).isFile()) {
				answer(exchange, 404, "text/plain", new byte[0]);
			} else if (path.startsWith("/precache/")) {
				byte[] zip = Files.readAllBytes(new File(adFolder, path).toPath());
				String range = exchange.getRequestHeaders().getFirst("Range");
				if (range == null) {
					answer(exchange, 200, "application/zip", zip);
				} else {
					// Only the start of the Range header is used, so the body always runs from
					// START to the last byte whatever end is asked for. A server that follows the
					// HTTP range rules stops at the requested end instead.
					int start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
					if (start >= zip.length) {
						// This 416 carries no Content-Range header, which HTTP asks a server to
						// send with an unsatisfiable range.
						answer(exchange, 416, "text/plain", new byte[0]);
					} else {
						exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
						answer(exchange, 206, "application/zip", Arrays.copyOfRange(zip, start, zip.length));
					}
				}
			} else if (!social.handle(exchange, path, baseUrl())) {
				answer(exchange, 200, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** The first value of name in a raw query, decoded; "" when it is absent. */
	static String parameter(String query, String name) throws UnsupportedEncodingException {
		String value = parameters(query).get(name);
		return value == null ? "" : value;
	}

	/** The names and values of a raw query or form body, decoded; the first value of a name wins. */
	static Map<String, String> parameters(String query) throws UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && !parameters.containsKey(pair.substring(0, eq))) {
					parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return parameters;
	}
}
