// Stand-in for the app's backend (stubs/server): a small working replacement of the JSON API that
// FSWebAPIServiceHelper calls under /api/v3, on the JDK's com.sun.net.httpserver, data in memory.
//
// Token: login, register and update answer metadata.auth_token. Every later request names its
// user by that token, read from (first found wins):
//   - the parameter user[auth_token] in the query string, the urlencoded body, or a multipart part
//     of that name (FSWebAPIAccess sends it this way on every request; set_cred already does);
//   - the header X-Auth-Token.
// A missing or unknown token on an endpoint that needs a user gives HTTP 401 (no WWW-Authenticate)
// with an "error" object, except under /auth/*, which always answers 200 ("error" on failure).
//
// Other rules: application errors are HTTP 200 with {"metadata":..,"error":{"title","description"}};
// metadata is always sent; lists are always arrays; paging is 1-based with an exact
// metadata.total_results; "//" in paths is read as "/"; dates are ISO-8601 UTC like
// 2026-12-16T14:05:00Z. Uploaded images are kept in memory and served at /images/<id>.<ext>,
// named in JSON by absolute URLs built from the request's Host header.
//
// Start alone: java -Dstubserver.port=8080 -cp <classes> com.lorveno.stubserver.StubServer
package com.lorveno.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubServer {

	private static volatile boolean sPurchasesVerified = false;

	/**
	 * Test-only: makes /play_store_purchases/verify answer "verified" (and mark the user gold)
	 * when true. The default, false, answers every purchase unverified.
	 */
	public static void setPurchasesVerifiedForTest(boolean verified) {
		sPurchasesVerified = verified;
	}

	static boolean purchasesVerified() {
		return sPurchasesVerified;
	}

	/** Test-only: gives the user of that name an account level, e.g. "proteamplus" (a moderator). */
	public void setAccountLevelForTest(String userName, String level) {
		synchronized (mStore) {
			mStore.userByName(userName).accountLevel = level;
		}
	}

	/** Test-only: the invitations recorded so far, each "kind: recipients", e.g. "sms_application: 555,556". */
	public java.util.List<String> getSharesForTest() {
		synchronized (mStore) {
			java.util.List<String> shares = new java.util.ArrayList<String>();
			for (Store.Share share : mStore.shares)
				shares.add(share.kind + ": " + share.recipients);
			return shares;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Store mStore;
	private final Api mApi;

	private StubServer(int port) throws IOException {
		mStore = new Store(defaultAvatarPng());
		mApi = new Api(mStore);
		mServer = HttpServer.create(new InetSocketAddress(port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	/** Starts a server on the port (0 = a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer(port);
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The base URL to give FSWebAPIServiceHelper.setBaseURL (the app adds /api/v3 itself). */
	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(Integer.getInteger("stubserver.port", 8080));
		System.out.println("Stub server running at " + server.getBaseUrl());
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if (path.startsWith("/images/")) {
				serveImage(ex, path.substring("/images/".length()));
				return;
			}
			Api.Resp resp;
			if (path.startsWith("/api/v3/")) {
				Req req = new Req(ex, path.substring("/api/v3".length()), getPort());
				synchronized (mStore) {
					resp = mApi.handle(req);
				}
			} else {
				resp = Api.error(404, null, "Not found", "No such path: " + path);
			}
			send(ex, resp.status, "application/json; charset=utf-8",
					Json.write(resp.body).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", Json.write(
					Api.error(500, null, "Server error", String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serveImage(HttpExchange ex, String name) throws IOException {
		Store.Image image = null;
		try {
			int id = Integer.parseInt(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
			synchronized (mStore) {
				image = id == 0 ? mStore.defaultAvatar : mStore.images.get(id);
			}
		} catch (NumberFormatException e) {
			// not an image id
		}
		if (image == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, image.contentType, image.data);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		if (!head)
			out.write(data);
		out.close();
	}

	private static byte[] defaultAvatarPng() {
		try {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x9E9E9E));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- dates ----

	static Instant now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS);
	}

	static String iso(Instant t) {
		return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** Reads 2026-12-16T14:05:00Z, with fractions or an offset, or a zone-less time as UTC; else null. */
	static Instant parseDate(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		s = s.trim();
		try {
			return Instant.parse(s);
		} catch (Exception e) {
			// next form
		}
		try {
			return OffsetDateTime.parse(s).toInstant();
		} catch (Exception e) {
			// next form
		}
		try {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- one request ----

	static final class Part {
		final byte[] data;
		final String contentType;

		Part(byte[] data, String contentType) {
			this.data = data;
			this.contentType = contentType;
		}
	}

	static final class Req {
		final String method;
		/** The path after /api/v3, e.g. "/blerts/search". */
		final String path;
		final String[] seg;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, Part> files = new HashMap<String, Part>();
		/** http://host:port as the client reached it, for absolute image URLs. */
		final String base;
		final String token;

		Req(HttpExchange ex, String path, int port) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			this.path = path;
			seg = path.substring(1).split("/");
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null && !host.isEmpty() ? host : "localhost:" + port);
			parseUrlencoded(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
				if (m.find())
					parseMultipart(body, m.group(1), params, files);
			} else if (body.length > 0) {
				parseUrlencoded(new String(body, StandardCharsets.UTF_8), params);
			}
			String t = params.get("user[auth_token]");
			if (t == null || t.isEmpty())
				t = ex.getRequestHeaders().getFirst("X-Auth-Token");
			token = t == null || t.isEmpty() ? null : t;
		}

		String p(String key) {
			return params.get(key);
		}

		String p(String key, String def) {
			String v = params.get(key);
			return v == null ? def : v;
		}

		int i(String key, int def) {
			String v = params.get(key);
			if (v == null)
				return def;
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(v.trim());
				} catch (NumberFormatException e2) {
					return def;
				}
			}
		}

		/** null when absent, "nil" or not a number. */
		Double d(String key) {
			String v = params.get(key);
			try {
				return v == null ? null : Double.valueOf(v.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		boolean flag(String key) {
			String v = params.get(key);
			return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
		}
	}

	static void parseUrlencoded(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Parts are delimited by CRLF "--boundary"; the app's body starts with a CRLF before the first
	 * delimiter (curl's does not, so one is added). Text parts go to params, parts with a filename
	 * to files.
	 */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Part> files) {
		byte[] crlf = { '\r', '\n' };
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = body;
		if (!(data.length >= 2 && data[0] == '\r' && data[1] == '\n')) {
			data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
		}
		Pattern namePattern = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
		Pattern filePattern = Pattern.compile("(?i)filename=\"([^\"]*)\"");
		Pattern typePattern = Pattern.compile("(?im)^content-type:\\s*(\\S+)");
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-')
				break;
			int lineEnd = indexOf(data, crlf, start);
			int headerEnd = lineEnd < 0 ? -1 : indexOf(data, new byte[] { '\r', '\n', '\r', '\n' }, lineEnd);
			int next = headerEnd < 0 ? -1 : indexOf(data, delim, headerEnd + 4);
			if (next < 0)
				break;
			String headers = new String(data, lineEnd + 2, Math.max(0, headerEnd - lineEnd - 2), StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
			Matcher name = namePattern.matcher(headers);
			if (name.find()) {
				Matcher file = filePattern.matcher(headers);
				if (file.find()) {
					Matcher ct = typePattern.matcher(headers);
					files.put(name.group(1), new Part(content, ct.find() ? ct.group(1) : "application/octet-stream"));
				} else {
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
