/*
 * Drives the sign-up and sign-in screens under Robolectric. It checks the outcome inside the app,
 * through FSAuthController, its shared preferences and toasts, and on the server through requests
 * made with call. Each screen is reached as a user reaches it: next asserts which activity was
 * started last, and open is handed that intent. The restart tests install a new FSAuthController
 * so it reads what the preferences hold, then run pending work to see whether the background
 * sign-in succeeds, uses a changed email, or signs out.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthActivity;
import com.lorveno.common.activities.FSAuthCreateAccountActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.objects.FSObject_Region;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** Issue 4: create an account (photo, region), sign in, a wrong password, a restart with stored credentials. */
public class AccountTest extends AppTest {

	/**
	 * getNextStartedActivity consumes the intent it returns, so each call sees the following
	 * start. When nothing was started the intent is null and the test fails with a
	 * NullPointerException rather than an assertion message.
	 */
	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main-looper tasks that are due now, such as posts made by the screens, so their
	 * effects are visible before the asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new user taps Post on the main screen: the app asks to sign in or create an account. */
	private FSAuthActivity authPrompt() throws Exception {
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		main.findViewById(R.id.tab_button_camera).performClick();
		return open(FSAuthActivity.class, next(main, FSAuthActivity.class));
	}

	private FSAuthCreateAccountActivity createAccountScreen(FSAuthActivity auth) throws Exception {
		auth.findViewById(R.id.auth_create_account).performClick();
		return open(FSAuthCreateAccountActivity.class, next(auth, FSAuthCreateAccountActivity.class));
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void fillForm(Activity a, String name, String password, String confirmation) {
		type(a, R.id.auth_create_email, name + "@example.com");
		type(a, R.id.auth_create_username, name);
		type(a, R.id.auth_create_password, password);
		type(a, R.id.auth_create_confirm_password, confirmation);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void createAnAccountWithAPhotoAndARegion() throws Exception {
		FSAuthActivity auth = authPrompt();
		FSAuthCreateAccountActivity create = createAccountScreen(auth);
		fillForm(create, "hunter", "secret1", "secret1");

		// The image picker is answered by hand. A 16 by 16 JPEG is written with ImageIO, served
		// for a content URI through the shadow resolver, and returned as the picker's result.
		create.findViewById(R.id.auth_create_select_image).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(create.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
		// After a photo is chosen, the select-image control shows no text.
		assertEquals("", text(create, R.id.auth_create_select_image));

		create.findViewById(R.id.auth_create_region).performClick();
		idle();
		AppHost.runServices();
		// The region list fragment is looked up by its tag only after the region request has been
		// run.
		FSRegionListFragment regions = (FSRegionListFragment) create.getSupportFragmentManager().findFragmentByTag("select_region_view");
		ListView list = regions.getListView();
		// The scan has no upper bound, so the region list must contain Wisconsin for the loop to
		// stop.
		int wisconsin = 0;
		while (!((FSObject_Region) list.getAdapter().getItem(wisconsin)).getName().equals("Wisconsin")) {
			wisconsin++;
		}
		// The index serves as both the position and the id of the click.
		list.performItemClick(null, wisconsin, wisconsin);
		idle();
		assertEquals("Wisconsin", text(create, R.id.auth_create_selected_region));
		// Choosing a region leaves the username typed earlier in place.
		assertEquals("hunter", text(create, R.id.auth_create_username));

		shadowOf(create).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		assertEquals(create.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());
		assertTrue(auth.isFinishing());
		assertEquals("hunter", FSAuthController.getInstance().getUser().getName());
		// The server's record is checked next. value is given the text from home_region or avatar
		// onward, so the name and url it reads come after that key. The avatar bytes fetched from
		// the stored URL must equal the JPEG that was sent, byte for byte.
		String user = call("GET", "/users/find", null, "user_name", "hunter");
		assertEquals("Wisconsin", value(user.substring(user.indexOf("home_region")), "name"));
		assertArrayEquals(jpeg.toByteArray(), new URL(value(user.substring(user.indexOf("avatar")), "url")).openStream().readAllBytes());
	}

	@Test
	public void aPasswordThatDoesNotMatchItsConfirmationCreatesNoAccount() throws Exception {
		FSAuthCreateAccountActivity create = createAccountScreen(authPrompt());
		fillForm(create, "hunter", "secret1", "secret2");
		shadowOf(create).clickMenuItem(R.id.ab_menu_submit);
		// Submitting disables the form at once, before any answer arrives, and the error answer
		// enables it again.
		assertFalse(create.findViewById(R.id.auth_create_email).isEnabled());
		AppHost.runServices();
		// The toast text joins the error's title and description with a colon.
		assertEquals("Passwords differ: The password and its confirmation don't match.", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertTrue(create.findViewById(R.id.auth_create_email).isEnabled());
		// After the failure there is no token in memory, no stored-auth flag, and no such user on
		// the server.
		assertNull(FSAuthController.getInstance().getToken());
		assertFalse(prefs().getBoolean("hasStoredAuth", false));
		assertTrue(call("GET", "/users/find", null, "user_name", "hunter").contains("error"));
	}

	private FSAuthLoginActivity signInWith(String email, String password) throws Exception {
		FSAuthActivity auth = authPrompt();
		auth.findViewById(R.id.auth_sign_in).performClick();
		FSAuthLoginActivity login = open(FSAuthLoginActivity.class, next(auth, FSAuthLoginActivity.class));
		type(login, R.id.auth_login_email, email);
		type(login, R.id.auth_login_password, password);
		shadowOf(login).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		return login;
	}

	@Test
	public void signInKeepsTheTokenAndTheUser() throws Exception {
		register("hunter");
		FSAuthLoginActivity login = signInWith("hunter@example.com", "secret1");
		assertEquals(login.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		String token = FSAuthController.getInstance().getToken();
		assertNotNull(token);
		assertEquals(token, prefs().getString("token", null));
		assertNotNull(prefs().getString("password", null));
		// A password is stored, but it must not contain the typed text.
		assertFalse(prefs().getString("password", null).contains("secret1"));
		assertEquals(FSAuthController.getInstance().getUserId(), prefs().getInt("userId", 0));
		assertTrue(prefs().getString("user", "").contains("hunter"));
		// The stored token is one the server accepts.
		assertFalse(call("GET", "/activities/recent", token).contains("error"));
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndKeepsNoToken() throws Exception {
		register("hunter");
		FSAuthLoginActivity login = signInWith("hunter@example.com", "wrong-one");
		assertEquals("Login failed: The email or password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.auth_login_password).isEnabled());
		assertFalse(FSAuthController.getInstance().isAuthenticated());
		// A failed sign-in leaves no token key in the preferences at all.
		assertFalse(prefs().contains("token"));
	}

	@Test
	public void aRestartWithStoredCredentialsSignsInInTheBackground() throws Exception {
		register("hunter");
		// walker follows hunter before hunter signs in, so a follower count of 1 shows that the
		// user the restart reports comes from the copy stored at sign-in.
		call("POST", "/users/follow", register("walker"), "followed_user_id", value(call("GET", "/users/find", null, "user_name", "hunter"), "id"),
				"follow_status", "1");
		signIn("hunter");
		// The stored token is replaced with one the server will not accept. A working token
		// afterwards must therefore come from a new sign-in with the stored credentials.
		prefs().edit().putString("token", "stale-token").commit();
		ShadowToast.reset();

		// A new controller reads the preferences as it would on a restart, and it counts as signed
		// in before any request has run.
		FSAuthController.setInstance(new FSAuthController(RuntimeEnvironment.getApplication()));
		FSAuthController auth = FSAuthController.getInstance();
		assertTrue(auth.isAuthenticated());
		assertEquals("hunter", auth.getUser().getName());
		assertEquals(1, auth.getUser().getFollowerCount());
		AppHost.runServices();
		// The background sign-in must not show a toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse("stale-token".equals(auth.getToken()));
		assertEquals(auth.getToken(), prefs().getString("token", null));
		assertFalse(call("GET", "/activities/recent", auth.getToken()).contains("error"));
	}

	@Test
	public void aRestartAfterAnEmailChangeSignsInWithTheNewEmail() throws Exception {
		register("hunter");
		signIn("hunter");
		// The email is changed with the current password and the update is run before the restart.
		// The restart must then sign in with the new email stored in the preferences.
		FSAuthController.getInstance().updateAccount("hunter2@example.com", null, "secret1", null, null, null, null, null, null, -1, null);
		AppHost.runServices();

		FSAuthController.setInstance(new FSAuthController(RuntimeEnvironment.getApplication()));
		AppHost.runServices();
		assertTrue(FSAuthController.getInstance().isAuthenticated());
		assertEquals("hunter2@example.com", prefs().getString("email", null));
	}

	@Test
	public void aRestartWhoseStoredPasswordNoLongerWorksSignsOut() throws Exception {
		String token = register("hunter");
		signIn("hunter");
		// The password is changed directly on the server, so the password the app stored no longer
		// works at restart.
		call("PUT", "/auth/update", token, "user[current_password]", "secret1", "user[password]", "changed1",
				"user[password_confirmation]", "changed1");

		FSAuthController.setInstance(new FSAuthController(RuntimeEnvironment.getApplication()));
		AppHost.runServices();
		assertFalse(FSAuthController.getInstance().isAuthenticated());
		// A failed background sign-in clears the stored-auth flag and removes the stored password.
		assertFalse(prefs().getBoolean("hasStoredAuth", false));
		assertFalse(prefs().contains("password"));
	}
}
