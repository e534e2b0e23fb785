package com.lorveno.huntingscout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Base of the app's tests: a fresh backend stand-in on a free port of this machine for each test,
 * the app pointed at it, and a few calls that fill it as other users of the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		AppHost.useKeyStore();
		AppHost.useServer(server.getBaseUrl());
		AppHost.runServices();
	}

	@After
	public void stopServer() throws Exception {
		StubServer.setPurchasesVerifiedForTest(false);
		GoogleBillingApiV3.setPurchasesPaidForTest(false);
		server.stop();
		// The support library keeps one broadcast manager for the process; the next test's app
		// gets its own, so this test's receivers (and the screens they reach) hear no more events.
		Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	/** One call to the stand-in, as a client would send it; answers its JSON. */
	protected String call(String method, String path, String token, String... params) throws Exception {
		StringBuilder form = new StringBuilder("sport=hunting");
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean query = method.equals("GET") || method.equals("DELETE");
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/v3" + path + (query ? "?" + form : "")).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("X-Auth-Token", token);
		}
		if (!query) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** The first value of a key in a JSON answer (a string or a number). */
	protected static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\\s*(\"([^\"]*)\"|[-0-9.]+|true|false)").matcher(json);
		if (!m.find()) {
			throw new AssertionError("no " + key + " in " + json);
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** Registers a user with password "secret1" and e-mail NAME@example.com; answers the token. */
	protected String register(String name) throws Exception {
		return value(call("POST", "/auth/register", null, "user[email]", name + "@example.com", "user[name]", name,
				"user[password]", "secret1", "user[password_confirmation]", "secret1"), "auth_token");
	}

	/** Posts a blert (extra params are blert[...] fields, e.g. "blert[specie_id]", "2"); answers its id. */
	protected int postBlert(String token, String body, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "blert[body]";
		all[1] = body;
		System.arraycopy(params, 0, all, 2, params.length);
		String json = call("POST", "/blerts", token, all);
		return Integer.parseInt(value(json.substring(json.indexOf("\"blert\"")), "id"));
	}

	/** Uploads a small picture as a client's create_photo does; answers the photo's id. */
	protected int uploadPhoto(String token) throws Exception {
		return uploadPhoto(token, 8, 8);
	}

	protected int uploadPhoto(String token, int width, int height) throws Exception {
		String boundary = "testboundary";
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/v3/blerts/create_photo").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-Auth-Token", token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		c.getOutputStream().write(body.toByteArray());
		String json = new String(c.getInputStream().readAllBytes(), "UTF-8");
		return Integer.parseInt(value(json.substring(json.indexOf("\"photo\"")), "id"));
	}

	/** Posts a photo blert (extra params as for postBlert); answers its id. */
	protected int postPhotoBlert(String token, String body, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "photo_id";
		all[1] = String.valueOf(uploadPhoto(token));
		System.arraycopy(params, 0, all, 2, params.length);
		return postBlert(token, body, all);
	}

	/** Signs in through the app's own auth controller, as the sign-in screen does. */
	protected void signIn(String name) throws Exception {
		FSAuthController.getInstance().authenticate(name + "@example.com", "secret1", null);
		AppHost.runServices();
	}

	private NetworkInfo mNetwork;

	/** Turns the device's network off (the app's requests then fail at once) or on again. */
	protected void network(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			mNetwork = connectivity.getActiveNetworkInfo();
		}
		shadowOf(connectivity).setActiveNetworkInfo(on ? mNetwork : null);
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		AppHost.runServices();
		return activity;
	}
}
