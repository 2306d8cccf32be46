/*
 * Stand-ins for the selfie server and for Twitter (see README, "Stand-ins"), answered by
 * AdServerStub on its own address. They are not the SDK's code and check no OAuth signature.
 *
 * /api/snap/1/, /api/fb/1/       multipart upload of a selfie: a file part "file" and the numbers
 *                                width and height give {"return":"success","redirect":...} built
 *                                from bannerid (digits); anything else {"return":"fail"}.
 * /twitter/oauth/request_token   a request token for the consumer key and oauth_callback.
 * /twitter/oauth/authenticate    the user's approval: a redirect to the callback with a verifier.
 * /twitter/oauth/access_token    an access token for that request token and verifier; else 401.
 * /twitter/1.1/statuses/update_with_media.json  a status with its media, for an access token.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SocialEndpoints {

	/** Each status posted with its media, as "text (N bytes of media)". */
	final List<String> statuses = new ArrayList<String>();
	/** Each selfie accepted, as "bannerid WIDTHxHEIGHT (N bytes)". */
	final List<String> selfies = new ArrayList<String>();

	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>(); // token -> callback, verifier
	private final Set<String> accessTokens = new HashSet<String>();

	/** Answers the request if its path is one of these endpoints; false otherwise. */
	synchronized boolean handle(HttpExchange exchange, String path, String base) throws IOException {
		if (path.equals("/api/snap/1/") || path.equals("/api/fb/1/")) {
			Set<String> files = new HashSet<String>();
			Map<String, byte[]> parts = multipart(exchange, files);
			String bannerid = text(parts, "bannerid");
			byte[] file = parts.get("file");
			boolean ok = file != null && file.length > 0 && files.contains("file") && bannerid.matches("\\d+")
					&& text(parts, "width").matches("\\d+") && text(parts, "height").matches("\\d+");
			if (ok) selfies.add(bannerid + " " + text(parts, "width") + "x" + text(parts, "height") + " (" + file.length + " bytes)");
			answer(exchange, 200, "application/json", ok
					? "{\"return\":\"success\",\"redirect\":\"" + base + "/selfie/" + bannerid + "\"}"
					: "{\"return\":\"fail\"}");
		} else if (path.equals("/twitter/oauth/request_token")) {
			Map<String, String> oauth = oauth(exchange);
			if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_consumer_key").isEmpty()
					|| oauth.get("oauth_callback") == null) {
				answer(exchange, 401, "text/plain", "no consumer key or callback");
			} else {
				String token = "rt" + UUID.randomUUID();
				requestTokens.put(token, new String[] {oauth.get("oauth_callback"), "v" + UUID.randomUUID()});
				answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token
						+ "&oauth_callback_confirmed=true");
			}
		} else if (path.equals("/twitter/oauth/authenticate")) {
			String token = AdServerStub.parameter(exchange.getRequestURI().getRawQuery(), "oauth_token");
			String[] pending = requestTokens.get(token);
			if (pending == null) {
				answer(exchange, 401, "text/plain", "unknown request token");
			} else {
				// The redirect comes at once, with no page and no sign-in step, unlike Twitter,
				// which asks the user first.
				exchange.getResponseHeaders().set("Location", pending[0] + "?oauth_token=" + token + "&oauth_verifier=" + pending[1]);
				answer(exchange, 302, "text/plain", "");
			}
		} else if (path.equals("/twitter/oauth/access_token")) {
			Map<String, String> oauth = oauth(exchange);
			String[] pending = requestTokens.get(oauth.get("oauth_token"));
			if (pending == null || !pending[1].equals(oauth.get("oauth_verifier"))) {
				answer(exchange, 401, "text/plain", "request token or verifier refused");
			} else {
				String token = "at" + UUID.randomUUID();
				accessTokens.add(token);
				answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token
						+ "&user_id=1&screen_name=demo");
			}
		} else if (path.equals("/twitter/1.1/statuses/update_with_media.json")) {
			boolean signedIn = accessTokens.contains(oauth(exchange).get("oauth_token"));
			Map<String, byte[]> parts = multipart(exchange, new HashSet<String>());
			byte[] media = parts.get("media[]");
			if (!signedIn || media == null || media.length == 0 || text(parts, "status").isEmpty()) {
				answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"refused\"}]}");
			} else {
				String status = text(parts, "status");
				statuses.add(status + " (" + media.length + " bytes of media)");
				// The creation time and the user are fixed here, unlike Twitter, which gives the
				// time of posting and the signed-in account. The id simply counts statuses from 1.
				answer(exchange, 200, "application/json", "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size()
						+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\",\"created_at\":\"Wed Dec 16 04:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"demo\",\"name\":\"Demo\"}}");
			}
		} else {
			return false;
		}
		return true;
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		AdServerStub.answer(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(Map<String, byte[]> parts, String name) {
		return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8).trim() : "";
	}

	/** The OAuth parameters of the Authorization header and of a form body, decoded. */
	private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (pair.find()) {
				oauth.put(pair.group(1), URLDecoder.decode(pair.group(2), "UTF-8"));
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			oauth.putAll(AdServerStub.parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		return oauth;
	}

	/** The parts of a multipart/form-data body by name; the names of file parts go to files. */
	private static Map<String, byte[]> multipart(HttpExchange exchange, Set<String> files) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) return parts;
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			if (part.substring(0, headerEnd).contains("filename=")) files.add(name.group(1));
		}
		return parts;
	}
}
