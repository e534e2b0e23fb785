package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.activities.FSUserProfile2_1EditHiglightReelActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.views.FSUserProfile2_1StatsListViewCell;
import com.lorveno.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 8: user profiles, Find friends, Edit angler profile and Change password. */
public class ProfileTest extends AppTest {

	private int id(String name) throws Exception {
		return Integer.parseInt(value(call("GET", "/users/find", null, "user_name", name), "id"));
	}

	private String userJson(String name) throws Exception {
		return call("GET", "/users/find", null, "user_name", name);
	}

	static void layout(Activity a) throws Exception {
		for (int i = 0; i < 2; i++) {
			View v = a.getWindow().getDecorView();
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 1600);
			AppHost.runServices();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	static <T extends View> List<T> views(View root, Class<T> cls, List<T> found) {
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

	/** The visible texts of a view, joined by '|'. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		for (TextView t : views(v, TextView.class, new ArrayList<TextView>())) {
			b.append(t.getText()).append('|');
		}
		return b.toString();
	}

	static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** A user's profile as one opens it from a blert: the blert detail's user button. */
	private FSUserProfile2_1Activity profileFromBlert(String name) throws Exception {
		String token = value(call("GET", "/blerts/search", null, "user_id", "" + id(name)), "token");
		FSBlertDetailActivity detail = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(intent(FSBlertDetailActivity.class), token));
		layout(detail);
		detail.findViewById(R.id.btn_top_user).performClick();
		return profile(next(detail, FSUserProfile2_1Activity.class));
	}

	private FSUserProfile2_1Activity profile(Intent intent) throws Exception {
		FSUserProfile2_1Activity profile = open(FSUserProfile2_1Activity.class, intent);
		layout(profile);
		return profile;
	}

	private static ListView list(Activity a) throws Exception {
		layout(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	private void tab(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		layout(a);
	}

	/** A finger drags the list down well past the refresh distance and lets go. */
	private static void pull(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		float[] ys = {10, 40, 200, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.runServices();
	}

	private void makeGold(String token) throws Exception {
		StubServer.setPurchasesVerifiedForTest(true);
		call("POST", "/play_store_purchases/verify", token, "productId", "gold_membership_yearly", "packageName", "com.lorveno.huntingscout", "token", "purchase-" + token);
		StubServer.setPurchasesVerifiedForTest(false);
	}

	/** The settings list of the main screen's Profile tab, with one of its rows tapped. */
	private Intent settingsRow(int position, Class<?> expected) throws Exception {
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		main.findViewById(R.id.tab_button_profile).performClick();
		layout(main);
		ListView settings = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("profile")).getListView();
		settings.performItemClick(settings.getChildAt(position), position, position);
		return next(main, expected);
	}

	@Test
	public void profileShowsHeaderAndCountersAndFollowsAndUnfollows() throws Exception {
		String bob = register("bob");
		postBlert(bob, "Rut is on", "blert[has_intel]", "1");
		postBlert(bob, "Quiet morning");
		register("alice");
		signIn("alice");

		FSUserProfile2_1Activity profile = profileFromBlert("bob");
		assertEquals("bob", text(profile, R.id.user_profile_name));
		assertEquals("2", text(profile, R.id.user_profile_blerts_complete_text));
		assertEquals("1", text(profile, R.id.user_profile_blerts_with_intel_text));
		assertTrue(shown(profile, R.id.user_profile_blerts_buttons));
		// Hunting Scout never shows a resume
		assertFalse(shown(profile, R.id.user_profile_resume_button));
		assertEquals("+ Follow", text(profile, R.id.user_profile_follow_button));

		profile.findViewById(R.id.user_profile_follow_button).performClick();
		layout(profile);
		assertEquals("- Follow", text(profile, R.id.user_profile_follow_button));
		assertTrue(call("GET", "/users/follower_of", null, "subject_user_id", "" + id("bob")).contains("\"alice\""));

		profile.findViewById(R.id.user_profile_follow_button).performClick();
		layout(profile);
		assertEquals("+ Follow", text(profile, R.id.user_profile_follow_button));
		assertFalse(call("GET", "/users/follower_of", null, "subject_user_id", "" + id("bob")).contains("\"alice\""));
	}

	@Test
	public void tabsShowBioStatsAndBlertsAndTheStatsRowsOpenFollowersAndFollowing() throws Exception {
		String bob = register("bob");
		call("PUT", "/auth/update", bob, "user[current_password]", "secret1", "user[home_region_id]", "1", "user[bio]", "Bowhunter");
		for (int i = 1; i <= 13; i++) {
			postBlert(bob, "Blert " + i);
		}
		String alice = register("alice");
		register("carol");
		call("POST", "/users/follow", alice, "followed_user_id", "" + id("bob"), "follow_status", "1");
		call("POST", "/users/follow", bob, "followed_user_id", "" + id("carol"), "follow_status", "1");
		signIn("alice");

		FSUserProfile2_1Activity profile = profile(FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), id("bob")));
		assertEquals("Minnesota", text(profile, R.id.user_profile_bio_location_text));
		assertEquals("Bowhunter", text(profile, R.id.user_profile_bio_details_text));
		assertTrue(text(profile, R.id.user_profile_bio_member_since_text).startsWith(profile.getString(R.string.member_since)));

		tab(profile, R.id.user_profile_tab_stats_button);
		String stats = texts(profile);
		assertTrue(stats, stats.contains("Followers|1|") && stats.contains("Following|1|") && stats.contains("Blerts|13|"));
		FSUserProfile2_1StatsListViewCell followers = null, following = null;
		for (FSUserProfile2_1StatsListViewCell row : views(profile.getWindow().getDecorView(), FSUserProfile2_1StatsListViewCell.class, new ArrayList<FSUserProfile2_1StatsListViewCell>())) {
			String title = ((TextView) row.findViewById(R.id.stat_list_title)).getText().toString();
			followers = title.equals("Followers") ? row : followers;
			following = title.equals("Following") ? row : following;
		}
		followers.getButton().performClick();
		FSUserGenericActivity followersList = open(FSUserGenericActivity.class, next(profile, FSUserGenericActivity.class));
		assertEquals(1, list(followersList).getCount());
		assertTrue(texts(followersList).contains("alice|"));
		following.getButton().performClick();
		FSUserGenericActivity followingList = open(FSUserGenericActivity.class, next(profile, FSUserGenericActivity.class));
		ListView rows = list(followingList);
		assertTrue(texts(followingList).contains("carol|"));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals("carol", text(profile(next(followingList, FSUserProfile2_1Activity.class)), R.id.user_profile_name));

		// blerts tab: a header row and rows of three, the next page once the last row is drawn
		tab(profile, R.id.user_profile_tab_blerts_button);
		ListView grid = list(profile);
		grid.setSelection(grid.getCount() - 1);
		layout(profile);
		assertEquals(1 + 5, grid.getAdapter().getCount());

		// back on the bio: the follow status answer gave a new user object (slip S5)
		tab(profile, R.id.user_profile_tab_bio_button);
		assertTrue(text(profile, R.id.user_profile_bio_member_since_text).startsWith(profile.getString(R.string.member_since)));
		assertEquals("Minnesota", text(profile, R.id.user_profile_bio_location_text));
	}

	@Test
	public void ownHighlightReelAndPrivateMessagesStayBehindTheGoldCheck() throws Exception {
		String alice = register("alice");
		makeGold(alice);
		String bob = register("bob");
		postBlert(bob, "Opening day", "blert[specie_id]", "2");
		postBlert(bob, "Big buck", "blert[specie_id]", "1");
		signIn("bob");

		FSUserProfile2_1Activity own = profileFromBlert("bob");
		assertFalse(shown(own, R.id.user_profile_follow_button));
		assertTrue(shown(own, R.id.user_profile_bio_tap_to_add_container));
		own.findViewById(R.id.user_profile_bio_reel_button).performClick();
		next(own, FSGoldActivity.class);

		FSUserProfile2_1Activity alices = profile(FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), id("alice")));
		assertTrue(shadowOf(alices).getOptionsMenu().findItem(R.id.action_private_message).isVisible());
		shadowOf(alices).clickMenuItem(R.id.action_private_message);
		next(alices, FSGoldActivity.class);

		makeGold(bob);
		signIn("bob");
		own = profileFromBlert("bob");
		own.findViewById(R.id.user_profile_bio_tap_to_add_button).performClick();
		FSUserProfile2_1EditHiglightReelActivity editor = open(FSUserProfile2_1EditHiglightReelActivity.class, next(own, FSUserProfile2_1EditHiglightReelActivity.class));
		ListView blerts = list(editor);
		assertEquals(2, blerts.getCount());
		assertTrue(texts(editor).contains("Whitetail Deer|"));
		blerts.performItemClick(blerts.getChildAt(0), 0, 0);
		layout(editor);
		assertTrue(((android.widget.CheckBox) blerts.getChildAt(0).findViewById(R.id.highlight_reel_cell_checkbox)).isChecked());
		assertEquals("1", value(call("GET", "/blerts/featured", null, "user_id", "" + id("bob")), "total_results"));

		// the reel was read before the change, so the user pulls the profile to refresh it
		own = profileFromBlert("bob");
		{
			Object frag = own.getSupportFragmentManager().findFragmentByTag("fragmentTag");
			java.lang.reflect.Field f = frag.getClass().getDeclaredField("mUser"); f.setAccessible(true);
			System.out.println("DBG gold=" + ((com.lorveno.common.objects.FSObject_User) f.get(frag)).isGold() + " count=" + list(own).getAdapter().getCount() + " refresher=" + own.findViewById(R.id.refresher));
			for (String n : new String[] {"mIsFetching", "mFetchId", "mTotalItems", "mTotalFetchedItems", "mPageNumber"}) {
				java.lang.reflect.Field g = com.lorveno.common.fragments.FSPagingListFragment.class.getDeclaredField(n); g.setAccessible(true);
				System.out.println("DBG " + n + "=" + g.get(frag));
			}
			for (String n : new String[] {"mHighlightBlertsFetchId", "mBlertsFetchId", "mHighlightBlerts"}) {
				java.lang.reflect.Field g = frag.getClass().getDeclaredField(n); g.setAccessible(true);
				System.out.println("DBG " + n + "=" + g.get(frag));
			}
		}
		pull(own.findViewById(R.id.refresher));
		System.out.println("DBG after count=" + list(own).getAdapter().getCount());
		{
			Object frag = own.getSupportFragmentManager().findFragmentByTag("fragmentTag");
			for (String n : new String[] {"mShouldUseCache", "mWasRefresh", "mTotalFetchedItems", "mPageNumber"}) {
				java.lang.reflect.Field g = com.lorveno.common.fragments.FSPagingListFragment.class.getDeclaredField(n); g.setAccessible(true);
				System.out.println("DBG " + n + "=" + g.get(frag));
			}
		}
		assertEquals(2 + 1, list(own).getAdapter().getCount());
		assertFalse(shown(own, R.id.user_profile_bio_tap_to_add_container));

		alices = profile(FSUserProfile2_1Activity.createUserIdIntent(intent(FSUserProfile2_1Activity.class), id("alice")));
		shadowOf(alices).clickMenuItem(R.id.action_private_message);
		next(alices, FSPrivateMessageActivity.class);
	}

	@Test
	public void findFriendsSearchesByNameAndOpensAProfile() throws Exception {
		register("bob");
		register("bobby");
		register("alice");
		signIn("alice");

		FSUserSearchActivity search = open(FSUserSearchActivity.class, settingsRow(3, FSUserSearchActivity.class));
		((EditText) search.findViewById(R.id.activity_user_search_edit_text)).setText("bob");
		search.findViewById(R.id.activity_user_search_button).performClick();
		ListView found = list(search);
		assertEquals(2, found.getCount());
		assertTrue(texts(search).contains("bob|bobby|"));
		found.performItemClick(found.getChildAt(1), 1, 1);
		assertEquals("bobby", text(profile(next(search, FSUserProfile2_1Activity.class)), R.id.user_profile_name));

		((EditText) search.findViewById(R.id.activity_user_search_edit_text)).setText("nobody");
		search.findViewById(R.id.activity_user_search_button).performClick();
		assertEquals(0, list(search).getCount());
		assertTrue(shown(search, R.id.activity_user_search_message));
	}

	@Test
	public void editAnglerProfileSavesNameFullNameBioLinkPhotoAndRegion() throws Exception {
		register("alice");
		signIn("alice");

		FSAuthEditAccountActivity edit = open(FSAuthEditAccountActivity.class, settingsRow(1, FSAuthEditAccountActivity.class));
		assertEquals("alice", text(edit, R.id.auth_edit_username));
		((EditText) edit.findViewById(R.id.auth_edit_username)).setText("alice_w");
		((EditText) edit.findViewById(R.id.auth_edit_fullname)).setText("Alice Walker");
		((EditText) edit.findViewById(R.id.auth_edit_bio)).setText("Duck hunter");
		((EditText) edit.findViewById(R.id.auth_edit_link)).setText("http://alice.example.com");
		((EditText) edit.findViewById(R.id.auth_edit_current_password)).setText("secret1");

		edit.findViewById(R.id.auth_edit_select_image).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri photo = Uri.parse("content://media/alice.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(edit.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		edit.findViewById(R.id.auth_edit_region).performClick();
		ListView regions = list(edit);
		int wisconsin = 0;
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
		String saved = userJson("alice_w");
		assertEquals("Alice Walker", value(saved, "full_name"));
		assertEquals("Duck hunter", value(saved, "bio"));
		assertEquals("http://alice.example.com", value(saved, "bio_link"));
		assertEquals("Wisconsin", value(saved.substring(saved.indexOf("home_region")), "name"));
		assertTrue(value(saved.substring(saved.indexOf("avatar")), "url").startsWith("http"));
	}

	@Test
	public void changePasswordRefusesAWrongCurrentPasswordAndAMismatchedConfirmation() throws Exception {
		register("alice");
		signIn("alice");
		FSAuthEditAccountActivity edit = open(FSAuthEditAccountActivity.class, settingsRow(4, FSAuthEditAccountActivity.class));
		assertTrue(shown(edit, R.id.auth_edit_password_container));
		assertFalse(shown(edit, R.id.auth_edit_profile_container));
		String[][] tries = {{"wrong1", "secret2", "secret2", "Update failed: The current password is incorrect."},
				{"secret1", "secret2", "secret3", "Passwords differ: The password and its confirmation don't match."},
				{"secret1", "secret2", "secret2", edit.getString(R.string.account_update_successful)}};
		for (String[] t : tries) {
			((EditText) edit.findViewById(R.id.auth_edit_current_password)).setText(t[0]);
			((EditText) edit.findViewById(R.id.auth_edit_new_password)).setText(t[1]);
			((EditText) edit.findViewById(R.id.auth_edit_confirm_password)).setText(t[2]);
			shadowOf(edit).clickMenuItem(R.id.ab_menu_submit);
			AppHost.runServices();
			assertEquals(t[3], ShadowToast.getTextOfLatestToast());
			if (t != tries[2]) {
				assertFalse(edit.isFinishing());
				assertTrue(edit.findViewById(R.id.auth_edit_new_password).isEnabled());
				assertTrue(call("POST", "/auth/login", null, "user[email]", "alice@example.com", "user[password]", "secret1").contains("auth_token"));
			}
		}
		assertTrue(edit.isFinishing());
		assertTrue(call("POST", "/auth/login", null, "user[email]", "alice@example.com", "user[password]", "secret2").contains("auth_token"));
	}
}
