/*
 * Robolectric tests of user profiles, following, the user lists and search, the account editor and
 * password change, run at a 480dp by 1600dp screen, with one test at 640dp height. Shared static
 * helpers find views, press them and then call AppHost.runServices through layout; next, go and
 * show catch a started activity, check its class and build it with setup. Tests seed and check
 * state on the stub server through the inherited call, register and signIn. makeGold opens the
 * gold gate for a user by turning the server's purchase check on only around one verify call.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.activities.FSUserProfile2_1EditHiglightReelActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSUserProfile2_1MainFragment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSUserProfile2_1StatsListViewCell;
import com.lorveno.common.views.FSUserProfile2_1TopView;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 8: user profiles, Find friends, Edit angler profile and Change password. */
@Config(qualifiers = "w480dp-h1600dp")
public class ProfileTest extends AppTest {

	private int id(String name) throws Exception {
		return Integer.parseInt(value(call("GET", "/users/find", null, "user_name", name), "id"));
	}

	private String followersOf(String name) throws Exception {
		return call("GET", "/users/follower_of", null, "subject_user_id", "" + id(name));
	}

	private boolean signsIn(String password) throws Exception {
		return call("POST", "/auth/login", null, "user[email]", "alice@example.com", "user[password]", password).contains("auth_token");
	}

	/**
	 * The Config qualifiers give the screen its size, so no manual measure is done here; this only
	 * calls AppHost.runServices.
	 */
	static void layout(Activity a) throws Exception {
		AppHost.runServices();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		layout(a);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	static <T extends View> List<T> views(View root, Class<T> cls, List<T> found) {
		// A depth-first walk that collects, in child order, each view of cls that isShown. isShown
		// also requires every ancestor to be visible, so children of a hidden group are walked but
		// never added. found is filled and also returned, so callers can pass a new list inline.
		if (cls.isInstance(root) && root.isShown()) {
			found.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), cls, found);
			}
		}
		return found;
	}

	/** The shown texts of a view, joined by '|'. */
	static String texts(View v) {
		// For example, a cell showing "Followers" and "1" gives "Followers|1|"; the trailing bar
		// lets tests match whole names with contains or startsWith.
		StringBuilder b = new StringBuilder();
		for (TextView t : views(v, TextView.class, new ArrayList<TextView>())) {
			b.append(t.getText()).append('|');
		}
		return b.toString();
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens what the last tap started, as the system would, and waits for its answers. */
	static <T extends Activity> T go(Activity from, Class<T> cls) throws Exception {
		return show(cls, next(from, cls));
	}

	static <T extends Activity> T show(Class<T> cls, Intent intent) throws Exception {
		// setup creates, starts and resumes the activity before the services run.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		layout(a);
		return a;
	}

	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** A user's profile as one opens it from a blert: the blert detail's user button. */
	private FSUserProfile2_1Activity profileFromBlert(String name) throws Exception {
		// A blert token of the user, found by /blerts/search, opens that blert's detail screen;
		// its top user button leads to the profile.
		String token = value(call("GET", "/blerts/search", null, "user_id", "" + id(name)), "token");
		FSBlertDetailActivity detail = show(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(intent(FSBlertDetailActivity.class), token));
		detail.findViewById(R.id.btn_top_user).performClick();
		return go(detail, FSUserProfile2_1Activity.class);
	}

	private static ListView list(Activity a) throws Exception {
		layout(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	private FSUserProfile2_1Activity profileOf(String name) throws Exception {
		return show(FSUserProfile2_1Activity.class, FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), id(name)));
	}

	private void makeGold(String token) throws Exception {
		// Verification is on only for this one call, so other purchases are not accepted
		// automatically. The purchase token is built from the user's token, so each user's
		// differs.
		StubServer.setPurchasesVerifiedForTest(true);
		call("POST", "/play_store_purchases/verify", token, "productId", "gold_membership_yearly", "packageName", "com.lorveno.huntingscout", "token", "purchase-" + token);
		StubServer.setPurchasesVerifiedForTest(false);
	}

	/** Whether the screen's list shows its loading spinner. */
	private static boolean refreshing(Activity a) {
		return ((SwipeRefreshLayout) a.findViewById(R.id.refresher)).isRefreshing();
	}

	/** Scrolls the list so that the row at the position is shown, and waits for what that asks. */
	private static ListView scroll(Activity a, int position) throws Exception {
		// setSelection followed by list, which runs the services, lets a page load triggered by
		// reaching that row finish before the list is returned.
		list(a).setSelection(position);
		return list(a);
	}

	/** The user list that a stats row of the user's profile opens (1 followers, 2 following), created and started but not shown yet. */
	private ActivityController<FSUserGenericActivity> statsList(String name, int row) throws Exception {
		FSUserProfile2_1Activity profile = profileOf(name);
		click(profile, R.id.user_profile_tab_stats_button);
		// The profile's shown stats cells in order: 0 blerts, 1 followers, 2 following.
		views(profile.getWindow().getDecorView(), FSUserProfile2_1StatsListViewCell.class, new ArrayList<FSUserProfile2_1StatsListViewCell>()).get(row).getButton().performClick();
		// Only create and start, not resume: the first page already loads during this layout, and
		// the tests change the network or the server before calling resume().visible().
		ActivityController<FSUserGenericActivity> controller = Robolectric.buildActivity(FSUserGenericActivity.class, next(profile, FSUserGenericActivity.class)).create().start();
		layout(controller.get());
		return controller;
	}

	/** The settings list of the main screen's Profile tab, with one of its rows tapped. */
	private <T extends Activity> T settingsRow(int position, Class<T> expected) throws Exception {
		FSMainActivity main = show(FSMainActivity.class, new Intent());
		click(main, R.id.tab_button_profile);
		// The settings list is the ListFragment tagged "profile". Its rows come from getChildAt,
		// so the position must be on screen; the tests use 1 for edit profile, 3 for find friends
		// and 4 for change password.
		ListView settings = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("profile")).getListView();
		settings.performItemClick(settings.getChildAt(position), position, position);
		return go(main, expected);
	}

	@Test
	public void profileHeaderAndCountersThenFollowAsksToSignInAndTogglesOnceSignedIn() throws Exception {
		String bob = register("bob");
		postBlert(bob, "Rut is on");
		postBlert(bob, "Quiet morning");
		register("alice");

		FSUserProfile2_1Activity profile = profileFromBlert("bob");
		assertEquals("bob", text(profile, R.id.user_profile_name));
		// bob has two blerts, neither with intel.
		assertEquals("2", text(profile, R.id.user_profile_blerts_complete_text));
		assertEquals("0", text(profile, R.id.user_profile_blerts_with_intel_text));
		assertTrue(shown(profile, R.id.user_profile_blerts_buttons));
		// Hunting Scout never shows a resume; a user who isn't gold gets no private message item
		assertFalse(shown(profile, R.id.user_profile_resume_button));
		assertFalse(shadowOf(profile).getOptionsMenu().findItem(R.id.action_private_message).isVisible());
		click(profile, R.id.user_profile_blerts_with_intel_button);
		// The intel button starts no activity here.
		assertNull(shadowOf(profile).getNextStartedActivity());

		click(profile, R.id.user_profile_follow_button);
		// Signed out, the follow button starts the sign-in screen, leaves the spinner off and
		// changes nothing on the server.
		next(profile, FSAuthActivity.class);
		assertFalse(refreshing(profile));
		assertEquals("+ Follow", text(profile, R.id.user_profile_follow_button));
		assertEquals("0", value(followersOf("bob"), "total_results"));

		signIn("alice");
		click(profile, R.id.user_profile_follow_button);
		// The label reads "- Follow" while following and "+ Follow" otherwise, and each click
		// toggles it.
		assertEquals("- Follow", text(profile, R.id.user_profile_follow_button));
		assertTrue(followersOf("bob").contains("\"alice\""));
		click(profile, R.id.user_profile_follow_button);
		assertEquals("+ Follow", text(profile, R.id.user_profile_follow_button));
		assertEquals("0", value(followersOf("bob"), "total_results"));

		network(false);
		// With the network off the toggle fails: a toast appears, the spinner stops and the label
		// keeps "+ Follow".
		click(profile, R.id.user_profile_follow_button);
		assertEquals("Set Follow Error!", ShadowToast.getTextOfLatestToast());
		assertFalse(refreshing(profile));
		assertEquals("+ Follow", text(profile, R.id.user_profile_follow_button));
	}

	@Test
	public void aProfileWhoseUserDoesNotLoadStopsItsSpinner() throws Exception {
		register("bob");
		// no such user: the answer has no user
		assertFalse(refreshing(show(FSUserProfile2_1Activity.class, FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), 999))));
		int bob = id("bob");
		// the request fails
		network(false);
		assertFalse(refreshing(show(FSUserProfile2_1Activity.class, FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), bob))));
	}

	@Test
	@Config(qualifiers = "w480dp-h640dp")
	public void userListsLoadAPageCutOffByAFailureOrAStopAndEndAtAnEmptyPage() throws Exception {
		String bob = register("bob");
		register("carol");
		// 21 fans each follow bob and carol, and bob follows each fan, so every list has 21
		// entries: a first page of 20 and one more.
		String[] fans = new String[21];
		for (int i = 0; i < fans.length; i++) {
			fans[i] = register("fan" + i);
			call("POST", "/users/follow", fans[i], "followed_user_id", "" + id("bob"), "follow_status", "1");
			call("POST", "/users/follow", fans[i], "followed_user_id", "" + id("carol"), "follow_status", "1");
			call("POST", "/users/follow", bob, "followed_user_id", "" + id("fan" + i), "follow_status", "1");
		}

		// page 2 of bob's followers fails with the network off; scrolled to again, it loads
		ActivityController<FSUserGenericActivity> followers = statsList("bob", 1);
		network(false);
		// Resumed offline, scrolling to row 19, the last of page 1, asks for page 2; that request
		// fails, so the list stays at 20.
		followers.resume().visible();
		assertEquals(20, scroll(followers.get(), 19).getCount());
		network(true);
		// Back online, scrolling away to row 0 and back to row 19 asks again, and the 21st user
		// arrives.
		scroll(followers.get(), 0);
		assertEquals(21, scroll(followers.get(), 19).getCount());

		// bob's following list stops while page 2 is on its way; started again, it asks for page 2
		ActivityController<FSUserGenericActivity> following = statsList("bob", 2);
		following.resume().visible();
		// Selecting row 19 and idling starts the page 2 request; the services run while the screen
		// is stopped, and after the restart the list must still reach 21.
		list(following.get()).setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		following.pause().stop();
		layout(following.get());
		following.restart().start().resume();
		assertEquals(21, scroll(following.get(), 19).getCount());

		// carol loses followers after her first page: the empty second page ends the paging
		ActivityController<FSUserGenericActivity> carols = statsList("carol", 1);
		// After carol's first page has loaded, 5 fans unfollow her, leaving 16 followers, so page
		// 2, which starts after 20 entries, comes back empty and the list stays at 20.
		for (int i = 0; i < 5; i++) {
			call("POST", "/users/follow", fans[i], "followed_user_id", "" + id("carol"), "follow_status", "0");
		}
		carols.resume().visible();
		assertEquals(20, scroll(carols.get(), 19).getCount());
	}

	@Test
	public void tabsShowBioStatsAndBlertsAndTheStatsRowsOpenFollowersAndFollowing() throws Exception {
		String bob = register("bob");
		// Region id 1 is shown on the bio as Minnesota.
		call("PUT", "/auth/update", bob, "user[current_password]", "secret1", "user[home_region_id]", "1", "user[bio]", "Bowhunter");
		for (int i = 1; i <= 13; i++) {
			postBlert(bob, "Blert " + i);
		}
		String alice = register("alice");
		register("carol");
		call("POST", "/users/follow", alice, "followed_user_id", "" + id("bob"), "follow_status", "1");
		call("POST", "/users/follow", bob, "followed_user_id", "" + id("carol"), "follow_status", "1");
		signIn("alice");

		FSUserProfile2_1Activity profile = profileOf("bob");
		assertEquals("Minnesota", text(profile, R.id.user_profile_bio_location_text));
		assertEquals("Bowhunter", text(profile, R.id.user_profile_bio_details_text));
		assertTrue(text(profile, R.id.user_profile_bio_member_since_text).startsWith(profile.getString(R.string.member_since)));

		click(profile, R.id.user_profile_tab_stats_button);
		List<FSUserProfile2_1StatsListViewCell> rows = views(profile.getWindow().getDecorView(), FSUserProfile2_1StatsListViewCell.class,
				new ArrayList<FSUserProfile2_1StatsListViewCell>());
		// Each stats cell starts with its label and count: 13 blerts, 1 follower (alice) and 1
		// following (carol).
		assertTrue(texts(rows.get(0)).startsWith("Blerts|13|") && texts(rows.get(1)).startsWith("Followers|1|")
				&& texts(rows.get(2)).startsWith("Following|1|"));
		rows.get(1).getButton().performClick();
		FSUserGenericActivity followersList = go(profile, FSUserGenericActivity.class);
		assertEquals(1, list(followersList).getCount());
		assertTrue(texts(list(followersList)).contains("alice|"));
		rows.get(2).getButton().performClick();
		FSUserGenericActivity followingList = go(profile, FSUserGenericActivity.class);
		assertTrue(texts(list(followingList)).contains("carol|"));
		// The only row of the following list is carol, and tapping it opens her profile.
		list(followingList).performItemClick(list(followingList).getChildAt(0), 0, 0);
		assertEquals("carol", text(go(followingList, FSUserProfile2_1Activity.class), R.id.user_profile_name));

		// blerts tab: a header row and rows of three, the next page once the last row is drawn
		click(profile, R.id.user_profile_tab_blerts_button);
		// 13 blerts in rows of three need 5 rows (four full rows and one with a single blert),
		// plus the header row: 6 items.
		assertEquals(1 + 5, list(profile).getAdapter().getCount());

		// back on the bio: the follow status answer gave a new user object (slip S5)
		click(profile, R.id.user_profile_tab_bio_button);
		assertTrue(text(profile, R.id.user_profile_bio_member_since_text).startsWith(profile.getString(R.string.member_since)));
		assertEquals("Minnesota", text(profile, R.id.user_profile_bio_location_text));
	}

	@Test
	public void aRegionAddedLaterShowsOnTheBio() throws Exception {
		String bob = register("bob");
		register("alice");
		signIn("alice");
		FSUserProfile2_1Activity profile = profileOf("bob");
		View nameAndRegion = profile.findViewById(R.id.user_profile_bio_name_region_container);
		// With no region set, the name and region container is GONE.
		assertEquals(View.GONE, nameAndRegion.getVisibility());

		// bob sets his region; the follow answer brings him anew and the bio tab shows him again
		call("PUT", "/auth/update", bob, "user[current_password]", "secret1", "user[home_region_id]", "1");
		click(profile, R.id.user_profile_follow_button);
		click(profile, R.id.user_profile_tab_stats_button);
		click(profile, R.id.user_profile_tab_bio_button);
		assertEquals(View.VISIBLE, nameAndRegion.getVisibility());
		assertEquals("Minnesota", text(profile, R.id.user_profile_bio_location_text));
	}

	/** Gives a user an avatar of the given width, uploaded as the account form sends it. */
	private void giveAvatar(String token, int width) throws Exception {
		// Sends a raw multipart PUT straight to the stub server, with boundary "b", carrying the
		// current password and a width-by-width PNG as user[avatar]; a new BufferedImage of that
		// type is all black.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/v3/auth/update").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("X-Auth-Token", token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"user[current_password]\"\r\n\r\nsecret1\r\n--b\r\n"
				+ "Content-Disposition: form-data; name=\"user[avatar]\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", body);
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		c.getOutputStream().write(body.toByteArray());
		// The server must accept the update with status 200.
		assertEquals(200, c.getResponseCode());
	}

	/** Waits (at most 10 s) for the answer to a picture's fetch, joining the one under way. */
	private static void awaitPicture(Context context, String url) throws Exception {
		// A one-element array lets the lambda set the flag.
		final boolean[] answered = {false};
		FSPictureAPIHelper.getInstance().getImage(context, (id, code, bmp) -> answered[0] = true, url, true, true);
		// 500 rounds of AppHost.settle(20) give the 10 s limit; the loop stops as soon as the
		// callback has run.
		for (int i = 0; i < 500 && !answered[0]; i++) {
			AppHost.settle(20);
		}
		assertTrue(answered[0]);
	}

	@Test
	public void anEarlierUsersAvatarArrivingLateDoesNotReplaceTheShownOne() throws Exception {
		String carolToken = register("carol");
		// carol's avatar is 6 pixels wide, so its width identifies it in the ImageView.
		giveAvatar(carolToken, 6);
		register("dave");
		signIn("dave");
		FSObject_User dave = FSAuthController.getInstance().getUser();
		signIn("carol");
		// Signing each user in provides their user objects with avatar urls; carol stays signed
		// in.
		FSObject_User carol = FSAuthController.getInstance().getUser();
		FSUserProfile2_1Activity profile = profileOf("carol");
		awaitPicture(profile, carol.getAvatar().getUrl());
		ImageView image = (ImageView) profile.findViewById(R.id.user_profile_image);
		assertEquals(6, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// dave's avatar is fetched; carol's, bound right after, is shown from the cache
		assertNull(FSPictureAPIHelper.getInstance().getImageFromCache(dave.getAvatar().getUrl()));
		FSUserProfile2_1TopView top = views(profile.getWindow().getDecorView(), FSUserProfile2_1TopView.class, new ArrayList<FSUserProfile2_1TopView>()).get(0);
		top.setUser(dave);
		top.setUser(carol);
		awaitPicture(profile, dave.getAvatar().getUrl());
		// After dave's fetch has answered, the image must still be carol's 6-pixel avatar.
		assertEquals(6, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void ownHighlightReelAndPrivateMessagesStayBehindTheGoldCheck() throws Exception {
		String alice = register("alice");
		makeGold(alice);
		String bob = register("bob");
		postBlert(bob, "Opening day", "blert[specie_id]", "2");
		// Two blerts with different species ids; the editor rows show species names such as
		// Whitetail Deer.
		postBlert(bob, "Big buck", "blert[specie_id]", "1");
		signIn("bob");

		FSUserProfile2_1Activity own = profileFromBlert("bob");
		// On his own profile bob sees no follow button but does see the tap-to-add reel area;
		// because he is not gold, the reel button leads to the gold screen.
		assertFalse(shown(own, R.id.user_profile_follow_button));
		assertTrue(shown(own, R.id.user_profile_bio_tap_to_add_container));
		own.findViewById(R.id.user_profile_bio_reel_button).performClick();
		next(own, FSGoldActivity.class);

		FSUserProfile2_1Activity alices = profileOf("alice");
		// alice is gold, so the message item shows on her profile, but bob is not, so clicking it
		// opens the gold screen.
		assertTrue(shadowOf(alices).getOptionsMenu().findItem(R.id.action_private_message).isVisible());
		shadowOf(alices).clickMenuItem(R.id.action_private_message);
		next(alices, FSGoldActivity.class);

		makeGold(bob);
		signIn("bob");
		own = profileFromBlert("bob");
		own.findViewById(R.id.user_profile_bio_tap_to_add_button).performClick();
		FSUserProfile2_1EditHiglightReelActivity editor = go(own, FSUserProfile2_1EditHiglightReelActivity.class);
		ListView blerts = list(editor);
		assertEquals(2, blerts.getCount());
		assertTrue(texts(blerts).contains("Whitetail Deer|"));
		// Checking the first blert features it on the server, so /blerts/featured counts 1 for
		// bob.
		blerts.performItemClick(blerts.getChildAt(0), 0, 0);
		layout(editor);
		assertTrue(((CheckBox) blerts.getChildAt(0).findViewById(R.id.highlight_reel_cell_checkbox)).isChecked());
		assertEquals("1", value(call("GET", "/blerts/featured", null, "user_id", "" + id("bob")), "total_results"));

		// the reel was read (and cached) before the change: a pull to refresh calls refreshPressed
		own = profileFromBlert("bob");
		((FSUserProfile2_1MainFragment) own.getSupportFragmentManager().findFragmentByTag("fragmentTag")).refreshPressed();
		layout(own);
		// After the refresh the list holds 2 + 1 items and the tap-to-add area is gone, since the
		// reel now has a blert.
		assertEquals(2 + 1, list(own).getAdapter().getCount());
		assertFalse(shown(own, R.id.user_profile_bio_tap_to_add_container));

		// With both users gold, the same menu item on alice's profile now opens a thread.
		shadowOf(alices).clickMenuItem(R.id.action_private_message);
		next(alices, FSPrivateMessageActivity.class);
	}

	@Test
	public void findFriendsSearchesByNameAndOpensAProfile() throws Exception {
		register("bob");
		register("bobby");
		register("alice");
		signIn("alice");

		FSUserSearchActivity search = settingsRow(3, FSUserSearchActivity.class);
		type(search, R.id.activity_user_search_edit_text, "  ");
		search.findViewById(R.id.activity_user_search_button).performClick();
		// A query of only spaces starts no service; the search is refused before any request.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		type(search, R.id.activity_user_search_edit_text, "bob");
		search.findViewById(R.id.activity_user_search_button).performClick();
		ListView found = list(search);
		assertEquals(2, found.getCount());
		// Both "bob" and "bobby" match, listed in that order, so row 1 is bobby.
		assertTrue(texts(found).contains("bob|bobby|"));
		found.performItemClick(found.getChildAt(1), 1, 1);
		assertEquals("bobby", text(go(search, FSUserProfile2_1Activity.class), R.id.user_profile_name));

		type(search, R.id.activity_user_search_edit_text, "nobody");
		search.findViewById(R.id.activity_user_search_button).performClick();
		// A search with no match leaves an empty list and shows the message view.
		assertEquals(0, list(search).getCount());
		assertTrue(shown(search, R.id.activity_user_search_message));
	}

	@Test
	public void editAnglerProfileSavesNameFullNameBioLinkPhotoAndRegion() throws Exception {
		register("alice");
		signIn("alice");

		FSAuthEditAccountActivity edit = settingsRow(1, FSAuthEditAccountActivity.class);
		assertEquals("alice", text(edit, R.id.auth_edit_username));
		type(edit, R.id.auth_edit_username, "alice_w");
		type(edit, R.id.auth_edit_fullname, "Alice Walker");
		type(edit, R.id.auth_edit_bio, "Duck hunter");
		type(edit, R.id.auth_edit_link, "http://alice.example.com");
		type(edit, R.id.auth_edit_current_password, "secret1");

		edit.findViewById(R.id.auth_edit_select_image).performClick();
		// The image button asks for ACTION_GET_CONTENT. The test registers a 4 by 4 PNG under a
		// content Uri and returns it as the result, as a picker would.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri photo = Uri.parse("content://media/alice.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(edit.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		edit.findViewById(R.id.auth_edit_region).performClick();
		ListView regions = list(edit);
		int wisconsin = 0;
		// The loop walks the shown rows until one starts with "Wisconsin|", so Wisconsin must be
		// on screen; otherwise getChildAt returns null and texts fails.
		while (!texts(regions.getChildAt(wisconsin)).startsWith("Wisconsin|")) {
			wisconsin++;
		}
		regions.performItemClick(regions.getChildAt(wisconsin), wisconsin, wisconsin);
		layout(edit);
		assertEquals("Wisconsin", text(edit, R.id.auth_edit_selected_region));

		shadowOf(edit).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		assertTrue(edit.isFinishing());
		assertEquals(edit.getString(R.string.account_update_successful), ShadowToast.getTextOfLatestToast());
		String saved = call("GET", "/users/find", null, "user_name", "alice_w");
		assertEquals("Alice Walker", value(saved, "full_name"));
		assertEquals("Duck hunter", value(saved, "bio"));
		assertEquals("http://alice.example.com", value(saved, "bio_link"));
		// Each value is read from the part of the answer after home_region or avatar, so the
		// region's name and the avatar's url are checked rather than the user's own fields.
		assertEquals("Wisconsin", value(saved.substring(saved.indexOf("home_region")), "name"));
		assertTrue(value(saved.substring(saved.indexOf("avatar")), "url").startsWith("http"));
	}

	@Test
	public void changePasswordRefusesAWrongCurrentPasswordAndAMismatchedConfirmation() throws Exception {
		register("alice");
		signIn("alice");
		FSAuthEditAccountActivity edit = settingsRow(4, FSAuthEditAccountActivity.class);
		assertTrue(shown(edit, R.id.auth_edit_password_container));
		assertFalse(shown(edit, R.id.auth_edit_profile_container));
		// Each row holds the current password, the new one, its confirmation and the expected
		// toast; only the last row is valid.
		String[][] tries = {{"wrong1", "secret2", "secret2", "Update failed: The current password is incorrect."},
				{"secret1", "secret2", "secret3", "Passwords differ: The password and its confirmation don't match."},
				{"secret1", "secret2", "secret2", edit.getString(R.string.account_update_successful)}};
		for (String[] t : tries) {
			type(edit, R.id.auth_edit_current_password, t[0]);
			type(edit, R.id.auth_edit_new_password, t[1]);
			type(edit, R.id.auth_edit_confirm_password, t[2]);
			shadowOf(edit).clickMenuItem(R.id.ab_menu_submit);
			AppHost.runServices();
			assertEquals(t[3], ShadowToast.getTextOfLatestToast());
			// After each refused try the screen stays open and editable, and the server still
			// accepts secret1.
			if (t != tries[2]) {
				assertFalse(edit.isFinishing());
				assertTrue(edit.findViewById(R.id.auth_edit_new_password).isEnabled());
				assertTrue(signsIn("secret1"));
			}
		}
		assertTrue(edit.isFinishing());
		assertTrue(signsIn("secret2"));
		// After a restart the new password must sign in.
		assertTrue(restartSignsIn());
	}

	/** Whether a restart signs in again with the stored e-mail and password. */
	private static boolean restartSignsIn() throws Exception {
		// Replacing the singleton with a new controller built on the application acts as a
		// restart; its sign-in happens during the services run that follows.
		FSAuthController.setInstance(new FSAuthController(RuntimeEnvironment.getApplication()));
		AppHost.runServices();
		return FSAuthController.getInstance().isAuthenticated();
	}

	@Test
	public void aRefusedPasswordChangeLeavesTheNextSignInsPasswordStored() throws Exception {
		register("alice");
		signIn("alice");
		FSAuthEditAccountActivity edit = settingsRow(4, FSAuthEditAccountActivity.class);
		type(edit, R.id.auth_edit_current_password, "wrong1");
		type(edit, R.id.auth_edit_new_password, "secret2");
		type(edit, R.id.auth_edit_confirm_password, "secret2");
		shadowOf(edit).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		// The refused change must not have replaced the stored password: after logging out and
		// signing in again, a restart still signs in.
		FSAuthController.getInstance().logout();
		signIn("alice");
		assertTrue(restartSignsIn());
	}
}
