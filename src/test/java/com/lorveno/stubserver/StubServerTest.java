/*
 * Drives the server over real HTTP in the app's request formats and reads every answer with the
 * app's own response parsers. form builds urlencoded requests, and multipart builds file uploads
 * with one fixed file body. Both go through send, which records the status in mStatus before
 * returning the body. success asserts on that status, so it must follow the request it checks.
 * fetch downloads URLs the server handed back. The tests cover register, login, photo, blert,
 * search and map bounding boxes, failed logins and 401s, and one-based paging.
 */
package com.lorveno.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Auth;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_Photo;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.huntingscout.AppTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The backend stand-in, requested in the app's own forms and read with the app's own parsers. */
public class StubServerTest extends AppTest {

	/**
	 * Separates the multipart parts; multipart uses it both in the body and in the Content-Type
	 * header, so the two always agree.
	 */
	private static final String BOUNDARY = "afgadfgere56w5yeh45w";
	/**
	 * Sent as every file part; the avatar and photo downloads are compared with these same bytes,
	 * so the server must serve an upload byte for byte.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	/**
	 * Status of the last send, read by success and directly by the failed-login test.
	 */
	private int mStatus;

	@Test
	public void registerLoginPhotoBlertAndFindItBySearchAndMap() throws Exception {
		// "user[avatar]" is the file field; the rest are name/value pairs.
		String json = multipart("/auth/register", "user[avatar]", "user[email]", "ann@example.com", "user[name]", "ann",
				"user[password]", "secret1", "user[password_confirmation]", "secret1", "device_id", "d1", "device_type", "android");
		FSResponse_Auth registered = new FSResponse_Auth(reader(success(json)));
		assertEquals("ann", registered.getUser().getName());
		assertArrayEquals(JPEG, fetch(registered.getUser().getAvatar().getStamp()));

		FSResponse_Auth login = new FSResponse_Auth(reader(success(form("POST", "/auth/login", "user[email]", "ann@example.com",
				"user[password]", "secret1", "device_id", "d1", "device_type", "android"))));
		String token = login.getMetadata().getAuthToken();
		assertNotNull(token);
		assertEquals(registered.getUser().getId(), login.getUser().getId());

		// taken_at goes out as FSUtil's string form; the equality below shows the server returns
		// the same instant.
		Date taken = FSUtil.dateFromString("2026-11-02T06:30:00Z");
		FSResponse_Photo photo = new FSResponse_Photo(reader(success(multipart("/blerts/create_photo", "image",
				"taken_at", FSUtil.stringFromDate(taken), "user[auth_token]", token))));
		assertEquals(taken, photo.getPhoto().getTakenAt());
		assertArrayEquals(JPEG, fetch(photo.getPhoto().getImage().getUrl()));

		FSObject_Blert posted = new FSResponse_Blert(reader(success(form("POST", "/blerts", "user[auth_token]", token,
				"blert[body]", "Buck at the marsh", "blert[blert_type]", "0", "photo_id", String.valueOf(photo.getPhoto().getId()),
				"blert[specie_id]", "1", "blert[latitude]", "43.56", "blert[longitude]", "-88.62", "blert[location_public]", "1")))).getBlert();
		assertEquals("Whitetail Deer", posted.getSpecie().getName());
		assertEquals(photo.getPhoto().getImage().getUrl(), posted.getPhotos().get(0).getImage().getUrl());
		// A question with "nil" coordinates and location_public 0, so it has no place on the map
		// queries below.
		success(form("POST", "/blerts", "user[auth_token]", token, "blert[body]", "Where do geese rest?", "blert[blert_type]", "1",
				"blert[latitude]", "nil", "blert[longitude]", "nil", "blert[location_public]", "0"));

		List<FSObject_Blert> byUser = new FSResponse_BlertArray(reader(success(form("GET", "/blerts/search",
				"user_id", String.valueOf(login.getUser().getId()), "page", "1", "results_per_page", "12")))).getBlerts();
		// Search is newest first: the question posted last is at index 0 and the photo blert at
		// index 1.
		assertEquals(2, byUser.size());
		assertEquals("Where do geese rest?", byUser.get(0).getBody());
		assertEquals(posted.getToken(), byUser.get(1).getToken());
		assertEquals("ann", byUser.get(1).getUser().getName());

		String other = register("bob");
		// The box runs from 43 to 44 north and from 89 to 88 west, which holds 43.56, -88.62, so
		// the public photo blert is the single hit.
		FSResponse_BlertArray inBox = new FSResponse_BlertArray(reader(success(form("GET", "/maps", "user[auth_token]", other,
				"ne", "44.0,-88.0", "sw", "43.0,-89.0", "results", "blerts", "blert_filter", "public", "page", "1", "results_per_page", "99"))));
		assertEquals(1, inBox.getBlerts().size());
		assertEquals("Buck at the marsh", inBox.getBlerts().get(0).getBody());
		assertEquals(43.56, inBox.getBlerts().get(0).getLatitude(), 1e-9);
		// A box from 30 to 31 north and 95 to 94 west holds no blert.
		FSResponse_BlertArray elsewhere = new FSResponse_BlertArray(reader(success(form("GET", "/maps", "user[auth_token]", other,
				"ne", "31.0,-94.0", "sw", "30.0,-95.0", "results", "blerts", "blert_filter", "", "page", "1", "results_per_page", "99"))));
		assertEquals(0, elsewhere.getBlerts().size());
	}

	@Test
	public void failedLoginIsHttp200WithAnErrorAndNoToken() throws Exception {
		register("ann");
		// Wrong password for a known email, then an unknown email; both must fail the same way.
		for (String[] credentials : new String[][] { { "ann@example.com", "wrong12" }, { "nobody@example.com", "secret1" } }) {
			String json = form("POST", "/auth/login", "user[email]", credentials[0], "user[password]", credentials[1]);
			assertEquals(200, mStatus);
			// Parsed directly rather than through success, because an error key is expected here.
			FSResponse_Auth answer = new FSResponse_Auth(reader(json));
			assertNotNull(answer.getError().getTitle());
			assertNotNull(answer.getMetadata());
			assertNull(answer.getMetadata().getAuthToken());
			assertNull(answer.getUser());
		}
		// A bad token on a post gives 401, unlike a failed login, which gives 200.
		form("POST", "/blerts", "user[auth_token]", "unknown", "blert[body]", "x");
		assertEquals(401, mStatus);
	}

	@Test
	public void pagingIsOneBasedWithAnExactTotal() throws Exception {
		String token = register("ann");
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 13; i++) {
			// Inserting at the front keeps ids newest first, the order the channel returns.
			ids.add(0, postBlert(token, "blert " + i));
		}
		List<Integer> seen = new ArrayList<Integer>();
		// 13 blerts at 12 per page: page 1 is full, page 2 has one and page 3 has none, while the
		// total stays 13 on each page.
		int[] sizes = { 12, 1, 0 };
		for (int page = 1; page <= 3; page++) {
			FSResponse_BlertArray answer = new FSResponse_BlertArray(reader(success(form("GET", "/channels/question_forum",
					"page", String.valueOf(page), "results_per_page", "12"))));
			assertEquals(13, answer.getMetadata().getTotalResults());
			assertEquals(page, answer.getMetadata().getPage());
			assertEquals(sizes[page - 1], answer.getBlerts().size());
			for (FSObject_Blert blert : answer.getBlerts()) {
				seen.add(blert.getId());
			}
		}
		// Across all pages every id appears once and in order.
		assertEquals(ids, seen);
	}

	/** Checks the answer is HTTP 200 with no "error" key at all (the app takes any as an error). */
	private String success(String json) throws Exception {
		// The body serves as the failure message.
		assertEquals(json, 200, mStatus);
		assertFalse(json, json.contains("\"error\""));
		// The app's own parser must also find no error.
		assertNull(new FSResponse(reader(json)).getError());
		return json;
	}

	private static JsonReader reader(String json) {
		return new JsonReader(new StringReader(json));
	}

	/** A request as FSWebAPIServiceHelper forms it: sport added, urlencoded, in the query for GET. */
	private String form(String method, String path, String... params) throws Exception {
		StringBuilder query = new StringBuilder("sport=hunting");
		// params are name/value pairs; an odd count throws on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			query.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean get = method.equals("GET");
		// A GET carries the query after "?" and has no body; any other method sends the query as
		// the body.
		return send(method, path + (get ? "?" + query : ""), "application/x-www-form-urlencoded",
				get ? null : query.toString().getBytes("UTF-8"));
	}

	/** A multipart request as the app writes it (leading CRLF, raw text parts) with JPEG as the file part. */
	private String multipart(String path, String fileField, String... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body opens with CRLF before the first boundary, and the sport part comes first.
		String text = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"sport\"\r\n\r\nhunting", BOUNDARY);
		for (int i = 0; i < fields.length; i += 2) {
			text += String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", BOUNDARY, fields[i], fields[i + 1]);
		}
		body.write(text.getBytes("UTF-8"));
		// The file part follows all text parts.
		body.write(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"photo.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n", BOUNDARY, fileField).getBytes("UTF-8"));
		body.write(JPEG);
		// The closing delimiter ends in "--".
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return send("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	private String send(String method, String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/v3" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", type);
		// A null body, as for a GET, opens no output stream.
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		mStatus = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses such as 401, so any
		// status other than 200 is read from the error stream.
		return new String((mStatus == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
	}

	private byte[] fetch(String url) throws Exception {
		// Returned URLs must point back at the same server.
		assertTrue(url, url.startsWith(server.getBaseUrl()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}
}
