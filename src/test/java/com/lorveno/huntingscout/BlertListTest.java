/*
 * Checks that the blert list screen shows the same thirteen seeded blerts, newest first, whichever
 * way it is opened. The ways covered are a detail's species button, a restore from saved state, a
 * map marker's info window, the user and locale profile counters, the shared-list factory, and the
 * type extras. seed() builds the server data through AppTest helpers, and detail() depends on it,
 * because it looks up bob on the server to open his blert. assertThirteen checks title, count and
 * both ends of the order. The small helpers read the list through the activity's gridview adapter
 * and its action bar.
 */
package com.lorveno.huntingscout;

import static com.lorveno.huntingscout.ProfileTest.go;
import static com.lorveno.huntingscout.ProfileTest.intent;
import static com.lorveno.huntingscout.ProfileTest.next;
import static com.lorveno.huntingscout.ProfileTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.AbsListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSLocaleProfile2_3MainFragment;
import com.lorveno.common.objects.FSObject_Blert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Issue 8: the blert lists (FSBlertGenericActivity), from where the app opens them and by their type extras. */
@Config(qualifiers = "w480dp-h1600dp")
public class BlertListTest extends AppTest {

	/**
	 * Used where a test builds the list intent itself instead of reaching the list by a click.
	 */
	private static FSBlertGenericActivity list(Intent intent) throws Exception {
		return show(FSBlertGenericActivity.class, intent);
	}

	/**
	 * Cast to AbsListView so the adapter can be read the same way whatever concrete view the
	 * layout uses.
	 */
	private static AbsListView grid(FSBlertGenericActivity list) {
		return (AbsListView) list.findViewById(R.id.gridview);
	}

	/**
	 * Position 0 is the newest blert, which assertThirteen relies on.
	 */
	private static FSObject_Blert blert(FSBlertGenericActivity list, int position) {
		return (FSObject_Blert) grid(list).getAdapter().getItem(position);
	}

	/**
	 * The user-list case expects this to be an empty string, not null.
	 */
	private static String title(FSBlertGenericActivity list) {
		return list.getActionBar().getTitle().toString();
	}

	/**
	 * The list picks its kind from the int extra "type"; the subject goes under KEY and may be
	 * null, as for the near-me list.
	 */
	private static Intent typed(int type, String key, android.os.Parcelable value) {
		return intent(FSBlertGenericActivity.class).putExtra("type", type).putExtra(key, value);
	}

	/** The detail of bob's newest blert, opened from its link (token). */
	private FSBlertDetailActivity detail() throws Exception {
		// Resolves bob's id from his user name first, since blert search filters by user id; fails
		// unless seed() has registered bob.
		String bob = value(call("GET", "/users/find", null, "user_name", "bob"), "id");
		// The token read from the search result is what the detail intent is built from.
		String token = value(call("GET", "/blerts/search", null, "user_id", bob), "token");
		return show(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(intent(FSBlertDetailActivity.class), token));
	}

	/** bob's 13 newest blerts match every list; his "Hog" and alice's far one only bob's own list. */
	private void seed() throws Exception {
		// bob's blerts feed every list; alice exists to post the far blert and to give cred.
		String bob = register("bob"), alice = register("alice");
		// Species 6 and waterbody 6, with no intel and no location, so this blert shows up only in
		// the by-user list (as its 14th entry).
		postBlert(bob, "Hog", "blert[specie_id]", "6", "blert[waterbody_id]", "6");
		// A different species at a public point far from 46.05, -93.65, so it falls outside both
		// the near-me and the waterbody lists.
		postBlert(alice, "Far away", "blert[specie_id]", "2", "blert[latitude]", "28.12", "blert[longitude]", "-96.80", "blert[location_public]", "1");
		for (int i = 1; i <= 13; i++) {
			// Every one has species 1, waterbody 1, intel and a public point near 46.06, -93.66,
			// so each matches the species, waterbody, intel, shared and near-me lists.
			int id = postBlert(bob, "Blert " + i, "blert[specie_id]", "1", "blert[waterbody_id]", "1", "blert[has_intel]", "1",
					"blert[latitude]", "46.06", "blert[longitude]", "-93.66", "blert[location_public]", "1");
			// alice creds each of the 13, which makes them her credded list.
			call("POST", "/blerts/set_cred", alice, "id", "" + id, "cred_value", "1");
		}
	}

	/** The title and bob's 13 blerts, newest first: page 2 came as the last cell was drawn. */
	private static void assertThirteen(FSBlertGenericActivity list, String title) {
		assertEquals(title, title(list));
		assertEquals(13, grid(list).getAdapter().getCount());
		assertEquals("Blert 13", blert(list, 0).getBody());
		// Position 12 holding "Blert 1" shows that the oldest blert is last, so the order is
		// newest first.
		assertEquals("Blert 1", blert(list, 12).getBody());
	}

	@Test
	public void speciesListFromABlert() throws Exception {
		seed();
		FSBlertDetailActivity detail = detail();
		// The species button opens the list for the blert's species 1, titled "Whitetail Deer".
		detail.findViewById(R.id.btn_bottom_specie).performClick();
		assertThirteen(go(detail, FSBlertGenericActivity.class), "Whitetail Deer");
	}

	@Test
	public void stateSavedBeforeTheListStartedBringsTheListBack() throws Exception {
		seed();
		FSBlertDetailActivity detail = detail();
		detail.findViewById(R.id.btn_bottom_specie).performClick();
		// Takes the started intent without creating the list, so the test can start that list
		// twice by hand.
		Intent species = next(detail, FSBlertGenericActivity.class);
		Bundle state = new Bundle();
		// This first instance is only created before its state is saved, so the bundle comes from
		// a list that never started.
		Robolectric.buildActivity(FSBlertGenericActivity.class, species).create().saveInstanceState(state);
		// A second list with the same intent is restored from that bundle; runServices lets its
		// requests finish before the checks.
		FSBlertGenericActivity list = Robolectric.buildActivity(FSBlertGenericActivity.class, species).setup(state).get();
		AppHost.runServices();
		assertThirteen(list, "Whitetail Deer");
	}

	@Test
	public void waterbodyListFromTheMapsInfoWindow() throws Exception {
		seed();
		FSMainActivity main = show(FSMainActivity.class, new Intent());
		main.findViewById(R.id.tab_button_map).performClick();
		AppHost.runServices();
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("map").getChildFragmentManager()
				.findFragmentByTag("map_fragment")).getMap();
		// Centres near the seeded point and zooms to 8 so the Mille Lacs WMA marker is in view;
		// runServices then loads the markers.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.05, -93.65)));
		map.moveCamera(CameraUpdateFactory.zoomTo(8));
		AppHost.runServices();
		Marker lake = null;
		// Keeps the last marker whose title starts with the waterbody name; lake stays null if
		// none does.
		for (Marker m : map.getMarkers()) {
			lake = m.getTitle().startsWith("Mille Lacs WMA") ? m : lake;
		}
		// The marker is clicked first so its info window shows; clicking that window opens the
		// waterbody list.
		map.clickMarker(lake);
		AppHost.runServices();
		map.clickInfoWindow(lake);
		assertThirteen(go(main, FSBlertGenericActivity.class), "Mille Lacs WMA");
	}

	@Test
	public void profileAndLocaleCountersOpenTheirIntelAndSharedLists() throws Exception {
		seed();
		FSBlertDetailActivity detail = detail();
		// Read up front because the intel lists and the shared lists use these strings as their
		// titles.
		String intel = detail.getString(R.string.blerts_with_intel), shared = detail.getString(R.string.shared_blerts);

		detail.findViewById(R.id.btn_top_user).performClick();
		FSUserProfile2_1Activity profile = go(detail, FSUserProfile2_1Activity.class);
		profile.findViewById(R.id.user_profile_blerts_with_intel_button).performClick();
		FSBlertGenericActivity byUser = go(profile, FSBlertGenericActivity.class);
		assertThirteen(byUser, intel);
		// Hunting Scout hides both shared-location counters; their lists open by the same factory
		assertThirteen(list(FSBlertGenericActivity.createSharedIntent(intent(FSBlertGenericActivity.class), blert(byUser, 0).getUser())), shared);

		detail.findViewById(R.id.btn_bottom_location).performClick();
		FSLocaleProfile3_3Activity locale = go(detail, FSLocaleProfile3_3Activity.class);
		// The locale profile fragment is found by its tag, and its intel button lives in the first
		// row, which is built here with getView.
		FSLocaleProfile2_3MainFragment localeProfile = (FSLocaleProfile2_3MainFragment) locale.getSupportFragmentManager().findFragmentByTag("fragmentTag");
		localeProfile.getListAdapter().getView(0, null, localeProfile.getListView()).findViewById(R.id.locale_profile_blerts_with_intel_button).performClick();
		assertThirteen(go(locale, FSBlertGenericActivity.class), intel);
		// The subject is the waterbody of the first blert in bob's list, where every entry but the
		// last is at waterbody 1.
		assertThirteen(list(FSBlertGenericActivity.createSharedIntent(intent(FSBlertGenericActivity.class), blert(byUser, 0).getWaterbody())), shared);
	}

	@Test
	public void typeExtrasListTheBlertsAUserCreddedTheirOwnAndTheBlertsNearMe() throws Exception {
		seed();
		// Signing in as alice makes FSAuthController's user the one who gave the creds.
		signIn("alice");
		FSBlertGenericActivity credded = list(typed(FSBlertGenericActivity.BLERT_TYPE_USER_CREDDED, "user", FSAuthController.getInstance().getUser()));
		assertThirteen(credded, credded.getString(R.string.cred_given));

		FSBlertGenericActivity bobs = list(typed(FSBlertGenericActivity.BLERT_TYPE_USER, "user", blert(credded, 0).getUser()));
		// bob's own list has no title and holds 14 blerts: the 13, plus "Hog" as the oldest at
		// position 13.
		assertEquals("", title(bobs));
		assertEquals(14, grid(bobs).getAdapter().getCount());
		assertEquals("Hog", blert(bobs, 13).getBody());

		// Every provider is enabled and given the same last known point, so the near-me list finds
		// 46.05, -93.65 whichever provider it asks.
		LocationManager lm = (LocationManager) credded.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.05);
		here.setLongitude(-93.65);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, here);
		}
		FSBlertGenericActivity near = list(typed(FSBlertGenericActivity.BLERT_TYPE_NEAR_ME, "user", null));
		assertThirteen(near, near.getString(R.string.blerts_near_me));
	}
}
