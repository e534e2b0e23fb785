/*
 * Robolectric tests of the locale profile screen, reached from a blert's detail screen.
 * openLocaleOfNewestBlert opens the main feed, takes its first blert, opens the detail, presses
 * the location row and opens the activity that click started, storing that activity and its
 * profile fragment in fields. The header, text and press helpers rebuild the header row from the
 * fragment's adapter on every call, so each read sees the current state. Tests seed blerts at
 * waterbody 1 through postAtMilleLacs and check the counters, following, the tabs, the followers
 * list, the map and behaviour when signed out.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSLocaleFollowersListFragment;
import com.lorveno.common.fragments.FSLocaleProfile2_3MainFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.views.FSUserProfile2_1BlertRowGrid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The locale profile, opened from a blert's location row: counters, follow, tabs, followers, map. */
public class LocaleTest extends AppTest {

	/**
	 * Set by openLocaleOfNewestBlert, or directly in one test; the helpers below assume both
	 * fields are set.
	 */
	private FSLocaleProfile3_3Activity mLocale;
	private FSLocaleProfile2_3MainFragment mProfile;

	/** Opens the newest blert of the feed and presses its location row. */
	private void openLocaleOfNewestBlert() throws Exception {
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		AppHost.runServices();
		// The feed's first blert is the newest one posted.
		FSObject_Blert blert = ((FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed")).getBlerts().get(0);
		Activity detail = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertIntent(new Intent(main, FSBlertDetailActivity.class), blert));
		detail.findViewById(R.id.btn_bottom_location).performClick();
		// getNextStartedActivity returns the intent the location click started; opening it yields
		// the locale screen.
		mLocale = open(FSLocaleProfile3_3Activity.class, shadowOf(detail).getNextStartedActivity());
		mProfile = (FSLocaleProfile2_3MainFragment) mLocale.getSupportFragmentManager().findFragmentByTag("fragmentTag");
	}

	private View header() {
		// Position 0 is the header; getView with no convertView builds a fresh row, so a read
		// after a press reflects the fragment's updated state.
		return mProfile.getListAdapter().getView(0, null, mProfile.getListView());
	}

	private String text(int id) {
		return ((TextView) header().findViewById(id)).getText().toString();
	}

	private void press(int id) throws Exception {
		// Clicks on a freshly built, unattached header row, then lets the follow or tab request
		// answer.
		header().findViewById(id).performClick();
		AppHost.runServices();
	}

	/**
	 * Depth-first: a TextView yields its text plus '|', a ViewGroup concatenates its children in
	 * order, and any other view yields "". A group holding "Summary" and a group containing
	 * "hunter1" gives "Summary|hunter1|".
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	/** The blerts the shown tab's grid holds, read by tapping its first cell. */
	private String tabBlerts() {
		// Position 1 holds the tab's grid row; tapping its first cell starts an activity whose
		// intent carries the tab's blert list under "blerts", and that list is read back.
		ListAdapter adapter = mProfile.getListAdapter();
		((FSUserProfile2_1BlertRowGrid) adapter.getView(1, null, mProfile.getListView())).getGridViewCell(0).performClick();
		ArrayList<FSObject_Blert> blerts = shadowOf(mLocale).getNextStartedActivity().getParcelableArrayListExtra("blerts");
		StringBuilder s = new StringBuilder();
		for (FSObject_Blert b : blerts) {
			s.append(b.getBody()).append('|');
		}
		return s.toString();
	}

	private String localeBlerts(Intent intent) throws Exception {
		// The counters open FSBlertGenericActivity; the blerts are read from its main fragment
		// once it has loaded.
		FSBlertGenericActivity list = open(FSBlertGenericActivity.class, intent);
		StringBuilder s = new StringBuilder();
		for (FSObject_Blert b : ((FSBlertMainFragment) list.getSupportFragmentManager().findFragmentByTag("fragmentTag")).getBlerts()) {
			s.append(b.getBody()).append('|');
		}
		return s.toString();
	}

	private String postAtMilleLacs(String token, String body, String... extra) throws Exception {
		// Puts waterbody 1 and species 1 first and copies any extra pairs after them: an extra
		// {"blert[has_intel]", "1"} gives a six-element array. The new blert's id is returned as a
		// string.
		String[] all = new String[extra.length + 4];
		all[0] = "blert[waterbody_id]";
		all[1] = "1";
		all[2] = "blert[specie_id]";
		all[3] = "1";
		System.arraycopy(extra, 0, all, 4, extra.length);
		return String.valueOf(postPhotoBlert(token, body, all));
	}

	@Test
	public void locationRowOpensTheLocaleWithItsCounters() throws Exception {
		String token = register("hunter1");
		postAtMilleLacs(token, "Doe");
		postAtMilleLacs(token, "Buck", "blert[has_intel]", "1");
		// walker follows locale 1 through the API without signing in, so the followers counter
		// reads 1.
		call("POST", "/locales//follow", register("walker"), "locale_id", "1", "follow_status", "1");

		openLocaleOfNewestBlert();
		assertEquals("Mille Lacs WMA", mLocale.getActionBar().getTitle().toString());
		assertEquals("Mille Lacs WMA", text(R.id.locale_profile_name));
		assertEquals("MN", text(R.id.locale_profile_state));
		// Both blerts count as complete; only the one posted with has_intel counts as intel.
		assertEquals("2", text(R.id.locale_profile_blerts_complete_text));
		assertEquals("1", text(R.id.locale_profile_blerts_with_intel_text));
		assertEquals("1", text(R.id.locale_profile_followers_text));
		assertEquals(View.VISIBLE, header().findViewById(R.id.locale_profile_blerts_buttons).getVisibility());
	}

	@Test
	public void signedInUserFollowsAndUnfollows() throws Exception {
		postAtMilleLacs(register("hunter1"), "Buck");
		register("walker");
		signIn("walker");
		openLocaleOfNewestBlert();
		// The button reads "+ Follow" while not following and "- Follow" while following, with the
		// counter moving in step.
		assertEquals("+ Follow", text(R.id.locale_profile_follow_button));
		assertEquals("0", text(R.id.locale_profile_followers_text));

		press(R.id.locale_profile_follow_button);
		assertEquals("- Follow", text(R.id.locale_profile_follow_button));
		assertEquals("1", text(R.id.locale_profile_followers_text));
		// The follow is also checked on the server side, not just in the header.
		assertTrue(call("GET", "/locales//followed_by", null, "locale_id", "1").contains("\"walker\""));

		press(R.id.locale_profile_follow_button);
		assertEquals("+ Follow", text(R.id.locale_profile_follow_button));
		assertEquals("0", text(R.id.locale_profile_followers_text));
		assertEquals("0", value(call("GET", "/locales//followed_by", null, "locale_id", "1"), "total_results"));

		// With the network off, the failed follow shows an error toast and the button keeps its
		// old text.
		network(false);
		press(R.id.locale_profile_follow_button);
		assertEquals("Set Follow Error!", ShadowToast.getTextOfLatestToast());
		assertEquals("+ Follow", text(R.id.locale_profile_follow_button));
	}

	@Test
	public void topBlertsStatsAndAllBlertsTabs() throws Exception {
		String token = register("hunter1");
		String buck = postAtMilleLacs(token, "Buck");
		postAtMilleLacs(token, "Doe");
		// Featuring the buck makes the top tab show only it, while the all-blerts tab lists both,
		// newest first.
		call("PUT", "/blerts/" + buck + "/feature", token);

		openLocaleOfNewestBlert();
		assertEquals("Buck|", tabBlerts());

		press(R.id.locale_profile_tab_stats_button);
		// After switching to stats, position 1 holds the stats row instead of the grid.
		String stats = texts(mProfile.getListAdapter().getView(1, null, mProfile.getListView()));
		assertTrue(stats, stats.contains("Summary") && stats.contains("Top Hunters") && stats.contains("hunter1"));

		press(R.id.locale_profile_tab_blerts_button);
		assertEquals("Doe|Buck|", tabBlerts());
	}

	@Test
	public void followersCounterOpensTheFollowersList() throws Exception {
		postAtMilleLacs(register("hunter1"), "Buck");
		call("POST", "/locales//follow", register("walker"), "locale_id", "1", "follow_status", "1");
		call("POST", "/locales//follow", register("scout"), "locale_id", "1", "follow_status", "1");
		openLocaleOfNewestBlert();

		// The followers' order is not fixed, so each name is only checked with contains.
		press(R.id.locale_profile_followers_button);
		FSUserGenericActivity users = open(FSUserGenericActivity.class, shadowOf(mLocale).getNextStartedActivity());
		FSLocaleFollowersListFragment list = (FSLocaleFollowersListFragment) users.getSupportFragmentManager().findFragmentByTag("fragmentTag");
		assertEquals(2, list.getListAdapter().getCount());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			names.append(texts(list.getListAdapter().getView(i, null, list.getListView())));
		}
		assertTrue(names.toString(), names.toString().contains("scout|") && names.toString().contains("walker|"));
	}

	@Test
	public void blertAndIntelCountersOpenTheirLists() throws Exception {
		String token = register("hunter1");
		postAtMilleLacs(token, "Buck", "blert[has_intel]", "1");
		postAtMilleLacs(token, "Doe");
		openLocaleOfNewestBlert();

		// The intel counter opens a separate list screen, whereas the complete counter switches
		// the tab in place, which is why it is read with tabBlerts.
		press(R.id.locale_profile_blerts_with_intel_button);
		assertEquals("Buck|", localeBlerts(shadowOf(mLocale).getNextStartedActivity()));

		press(R.id.locale_profile_blerts_complete_button);
		assertEquals("Doe|Buck|", tabBlerts());
	}

	@Test
	public void mapButtonShowsTheLocaleOnTheMap() throws Exception {
		postAtMilleLacs(register("hunter1"), "Buck");
		openLocaleOfNewestBlert();

		press(R.id.locale_profile_button_map);
		FSMapActivity screen = open(FSMapActivity.class, shadowOf(mLocale).getNextStartedActivity());
		// The map screen pins the locale at its coordinates with the purple icon and zooms to 14.
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentByTag("map_fragment")).getMap();
		assertEquals(1, map.getMarkers().size());
		Marker pin = map.getMarkers().get(0);
		assertEquals(46.05, pin.getPosition().latitude, 1e-9);
		assertEquals(-93.65, pin.getPosition().longitude, 1e-9);
		assertEquals(R.drawable.icon_pin_purple, pin.getIcon().getResourceId());
		assertEquals(14, map.getCameraPosition().zoom, 0);
	}

	/** Slip S3: the follow button hid when the user's id equalled the locale's id. */
	@Test
	public void followButtonShowsWhenTheUserIdEqualsTheLocaleId() throws Exception {
		register("walker");
		signIn("walker");
		// The signed-in user's id is used as the waterbody id, so the two ids are equal.
		int id = FSAuthController.getInstance().getUserId();
		// no stand-in locale has a user's id, so the header is read before any answer comes
		mLocale = Robolectric.buildActivity(FSLocaleProfile3_3Activity.class, FSLocaleProfile3_3Activity.createLocaleIntent(new Intent(),
				new FSObject_Waterbody(id, "Walker Lake", "MN", 46.0, -93.0, 0, ""))).setup().get();
		mProfile = (FSLocaleProfile2_3MainFragment) mLocale.getSupportFragmentManager().findFragmentByTag("fragmentTag");
		// The follow button must still show even though the ids match.
		assertEquals(View.VISIBLE, header().findViewById(R.id.locale_profile_follow_button).getVisibility());
		assertEquals("+ Follow", text(R.id.locale_profile_follow_button));
	}

	@Test
	public void signedOutFollowAsksToSignInAndEmptyCountersOpenNothing() throws Exception {
		postAtMilleLacs(register("hunter1"), "Buck");
		openLocaleOfNewestBlert();

		press(R.id.locale_profile_follow_button);
		// Signed out, a follow press starts the sign-in screen and records no follow.
		assertEquals(FSAuthActivity.class.getName(), shadowOf(mLocale).getNextStartedActivity().getComponent().getClassName());
		assertEquals("+ Follow", text(R.id.locale_profile_follow_button));
		assertEquals("0", value(call("GET", "/locales//followed_by", null, "locale_id", "1"), "total_results"));

		press(R.id.locale_profile_followers_button);
		// With zero followers and zero intel blerts, these presses start nothing; the sign-in
		// intent was already taken at the earlier check, so null means neither press opened a
		// screen.
		press(R.id.locale_profile_blerts_with_intel_button);
		assertNull(shadowOf(mLocale).getNextStartedActivity());
	}
}
