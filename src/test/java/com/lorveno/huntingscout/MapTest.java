/*
 * Robolectric tests of the main activity's map tab and of the separate map screen. openMapTab
 * presses the map tab and keeps the tab fragment and the GoogleMap from its child "map_fragment";
 * tests then move the camera, apply the filter through the overlay panel and read the markers.
 * pins renders every marker as its title and a colour word, so a whole map compares as one string,
 * and pin finds one marker by title prefix. The filter, pins and pin helpers all depend on the
 * fields openMapTab sets.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSMainMap2_1Fragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import org.junit.Test;

/** The map tab (zoom message, pins by the filter, map type, info windows, its list) and the map screen. */
public class MapTest extends AppTest {

	/**
	 * Set by openMapTab; one test sets mMap from the map screen instead.
	 */
	private FSMainActivity mMain;
	private GoogleMap mMap;
	private FSMainMap2_1Fragment mTab;

	private void openMapTab() throws Exception {
		mMain = open(FSMainActivity.class, new Intent());
		((Button) mMain.findViewById(R.id.tab_button_map)).performClick();
		AppHost.runServices();
		mTab = (FSMainMap2_1Fragment) mMain.getSupportFragmentManager().findFragmentByTag("map");
		mMap = ((SupportMapFragment) mTab.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
	}

	/** Pans to central Minnesota and zooms in, as fingers would. */
	private void zoomInOnMinnesota() throws Exception {
		// After the camera moves, running services lets the map's request for the visible box
		// answer; at zoom 8 the pins show, whereas the opening zoom of 3 shows the zoom message
		// instead.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.8, -93.7)));
		mMap.moveCamera(CameraUpdateFactory.zoomTo(8));
		AppHost.runServices();
	}

	private String pins() {
		StringBuilder s = new StringBuilder();
		for (Marker m : mMap.getMarkers()) {
			// Each icon resource maps to a colour word, and any other resource is reported as
			// "red". A Mille Lacs marker with the large green icon renders as "Mille Lacs WMA(2)
			// green|".
			s.append(m.getTitle()).append(m.getIcon().getResourceId() == R.drawable.icon_pin_blue ? " blue"
					: m.getIcon().getResourceId() == R.drawable.icon_pin_purple ? " purple"
					: m.getIcon().getResourceId() == R.drawable.icon_pin_green_large ? " green" : " red").append('|');
		}
		return s.toString();
	}

	private Marker pin(String title) {
		for (Marker m : mMap.getMarkers()) {
			// Prefix matching is used because titles end in a count such as "(2)". The first match
			// wins, and a missing pin fails with the current pins listed.
			if (m.getTitle().startsWith(title)) {
				return m;
			}
		}
		throw new AssertionError("no pin " + title + " in " + pins());
	}

	private View message() {
		return mTab.getView().findViewById(R.id.waterbody_map_message);
	}

	/** Opens the filter from the action bar, picks the kind, the dates and the species, and applies. */
	private void filter(int kind, int dates, String... species) throws Exception {
		shadowOf(mMain).clickMenuItem(R.id.ab_menu_map_filter);
		AppHost.runServices();
		// The filter panel is whatever fragment sits in main_overlay_container once the menu item
		// has been handled.
		View panel = mMain.getSupportFragmentManager().findFragmentById(R.id.main_overlay_container).getView();
		panel.findViewById(kind).performClick();
		panel.findViewById(dates).performClick();
		ListView list = (ListView) panel.findViewById(R.id.map_filter_species_list);
		for (String name : species) {
			for (int i = 0; i < list.getCount(); i++) {
				// A species name that is not in the list matches no row and is silently skipped.
				if (list.getAdapter().getItem(i).equals(name)) {
					list.performItemClick(null, i, i);
				}
			}
		}
		panel.findViewById(R.id.map_filter_apply_button).performClick();
		AppHost.runServices();
	}

	private static String bodies(Iterable<FSObject_Blert> blerts) {
		StringBuilder s = new StringBuilder();
		for (FSObject_Blert b : blerts) {
			s.append(b.getBody()).append('|');
		}
		return s.toString();
	}

	/** hunter1: a public deer at Mille Lacs, a public mallard at Sherburne, a private deer; one in Wisconsin. */
	private String seed() throws Exception {
		String token = register("hunter1");
		// Only the two public blerts and the private doe carry coordinates; the goose is tied to
		// waterbody 3 alone.
		postBlert(token, "Public buck", "blert[waterbody_id]", "1", "blert[specie_id]", "1", "blert[latitude]", "46.01",
				"blert[longitude]", "-93.61", "blert[location_public]", "1");
		postBlert(token, "Public mallard", "blert[waterbody_id]", "2", "blert[specie_id]", "3", "blert[latitude]", "45.49",
				"blert[longitude]", "-93.71", "blert[location_public]", "1");
		postBlert(token, "Secret doe", "blert[waterbody_id]", "1", "blert[specie_id]", "1", "blert[latitude]", "46.02",
				"blert[longitude]", "-93.62", "blert[location_public]", "0");
		postBlert(token, "Marsh goose", "blert[waterbody_id]", "3", "blert[specie_id]", "4");
		return token;
	}

	@Test
	public void zoomedOutTheMapShowsTheZoomMessage() throws Exception {
		seed();
		openMapTab();
		// The tab opens zoomed out, where the message shows and no pins are placed.
		assertEquals(3, mMap.getCameraPosition().zoom, 0);
		assertEquals(View.VISIBLE, message().getVisibility());
		assertEquals(mMain.getString(R.string.zoom_level_not_supported), ((TextView) message()).getText().toString());
		assertEquals("", pins());
	}

	@Test
	public void zoomedInTheMapPinsTheWaterbodiesInTheBox() throws Exception {
		seed();
		openMapTab();
		zoomInOnMinnesota();
		// The counts in the titles come from the seed: Mille Lacs holds the buck and the doe,
		// Sherburne holds the mallard.
		assertEquals("Mille Lacs WMA(2) green|Sherburne NWR(1) green|", pins());
		assertEquals(View.INVISIBLE, message().getVisibility());

		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(44.7, -89.6)));
		mMap.moveCamera(CameraUpdateFactory.zoomTo(7));
		AppHost.runServices();
		// Panning to Wisconsin shows the goose's waterbody with one blert, and a waterbody with no
		// blerts gets an icon that pins reports as red.
		assertEquals("Horicon Marsh(1) green|Chequamegon National Forest(0) red|", pins());
	}

	@Test
	public void theFilterPinsPublicOrOwnBlertsByDateAndSpecies() throws Exception {
		seed();
		String walker = register("walker");
		postBlert(walker, "My mallard", "blert[waterbody_id]", "2", "blert[specie_id]", "3", "blert[latitude]", "45.47",
				"blert[longitude]", "-93.73", "blert[location_public]", "0");
		signIn("walker");
		openMapTab();
		zoomInOnMinnesota();

		filter(R.id.map_filter_location_public, R.id.map_filter_date_week);
		// Public blert pins are purple and titled by species; the secret doe and walker's private
		// mallard are both left out.
		assertEquals("Mallard Cred(0) purple|Whitetail Deer Cred(0) purple|", pins());
		filter(R.id.map_filter_location_public, R.id.map_filter_date_month, "Mallard");
		assertEquals("Mallard Cred(0) purple|", pins());
		filter(R.id.map_filter_location_my, R.id.map_filter_date_all);
		// The "my" filter shows only walker's own mallard, as a blue pin.
		assertEquals("Mallard Cred(0) blue|", pins());
		filter(R.id.map_filter_location_my, R.id.map_filter_date_all, "Mallard", "Whitetail Deer");
		assertEquals("", pins());
	}

	@Test
	public void goingBackToAnEarlierFilterAtTheSameViewShowsItsPins() throws Exception {
		seed();
		openMapTab();
		zoomInOnMinnesota();
		filter(R.id.map_filter_location_public, R.id.map_filter_date_all);
		assertEquals("Mallard Cred(0) purple|Whitetail Deer Cred(0) purple|", pins());
		// Switching back to waterbodies with the camera unchanged must restore the waterbody pins
		// and keep the message hidden.
		filter(R.id.map_filter_location_waterbodies, R.id.map_filter_date_all);
		assertEquals("Mille Lacs WMA(2) green|Sherburne NWR(1) green|", pins());
		assertEquals(View.INVISIBLE, message().getVisibility());
		filter(R.id.map_filter_location_public, R.id.map_filter_date_all);
		assertEquals("Mallard Cred(0) purple|Whitetail Deer Cred(0) purple|", pins());
	}

	@Test
	public void theToggleSwitchesStandardAndSatellite() throws Exception {
		openMapTab();
		View toggle = mTab.getView().findViewById(R.id.btn_standard_hybrid);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMap.getMapType());
		// The map type changes synchronously on each click, with no services to run.
		toggle.performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mMap.getMapType());
		toggle.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMap.getMapType());
	}

	@Test
	public void infoWindowsOpenTheWaterbodysBlertsOrTheBlert() throws Exception {
		seed();
		openMapTab();
		zoomInOnMinnesota();
		Marker lake = pin("Mille Lacs WMA");
		// A waterbody's info window opens the list of that waterbody's blerts, private doe
		// included; a blert's info window opens its detail.
		mMap.clickMarker(lake);
		AppHost.runServices();
		mMap.clickInfoWindow(lake);
		FSBlertGenericActivity list = open(FSBlertGenericActivity.class, shadowOf(mMain).getNextStartedActivity());
		assertEquals("Secret doe|Public buck|", bodies(((FSBlertMainFragment) list.getSupportFragmentManager().findFragmentByTag("fragmentTag")).getBlerts()));

		filter(R.id.map_filter_location_public, R.id.map_filter_date_all);
		Marker mallard = pin("Mallard");
		mMap.clickMarker(mallard);
		AppHost.runServices();
		mMap.clickInfoWindow(mallard);
		Activity detail = open(FSBlertDetailActivity.class, shadowOf(mMain).getNextStartedActivity());
		assertEquals("Public mallard", ((TextView) detail.findViewById(R.id.txt_bottom_info)).getText().toString());
	}

	@Test
	public void theListShowsTheBlertsOfWhatTheMapShows() throws Exception {
		seed();
		openMapTab();
		zoomInOnMinnesota();
		shadowOf(mMain).clickMenuItem(R.id.ab_menu_map_list);
		AppHost.runServices();
		// The list is an overlay fragment; onBackPressed closes it before the filter panel is
		// opened.
		FSBlertMainFragment list = (FSBlertMainFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.main_overlay_container);
		assertEquals("Secret doe|Public mallard|Public buck|", bodies(list.getBlerts()));

		mMain.onBackPressed();
		filter(R.id.map_filter_location_public, R.id.map_filter_date_all, "Whitetail Deer");
		shadowOf(mMain).clickMenuItem(R.id.ab_menu_map_list);
		AppHost.runServices();
		list = (FSBlertMainFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.main_overlay_container);
		assertEquals("Public buck|", bodies(list.getBlerts()));
	}

	@Test
	public void aFilterAppliedZoomedOutOrMyBlertsSignedOutShowNoPins() throws Exception {
		seed();
		openMapTab();
		// A filter applied while zoomed out places no pins and leaves the message showing.
		filter(R.id.map_filter_location_public, R.id.map_filter_date_all);
		assertEquals("", pins());
		assertEquals(View.VISIBLE, message().getVisibility());

		// The "my" filter while signed out places no pins even after zooming in.
		filter(R.id.map_filter_location_my, R.id.map_filter_date_all);
		zoomInOnMinnesota();
		assertEquals("", pins());
	}

	@Test
	public void aMapRequestWithNoFilterStillSendsItsArea() throws Exception {
		seed();
		// The callback stores the response in a one-element array because a lambda cannot assign a
		// local variable.
		FSResponse[] answer = new FSResponse[1];
		// Calls the service helper directly with the filter arguments set to null; the request
		// must still carry the box from 46.5, -93.0 to 45.0, -94.0 and return the two expected
		// blerts without an error.
		FSWebAPIServiceHelper.getInstance().getBlertsAndLocalesForBoundingBox((id, code, type, response) -> answer[0] = response,
				46.5, -93.0, 45.0, -94.0, true, null, null, null, null, -1, 1, 12, false, true);
		AppHost.runServices();
		assertNull(answer[0].getError());
		assertEquals(2, ((FSResponse_BlertArray) answer[0]).getBlerts().size());
	}

	@Test
	public void aBlertsMapRowShowsItsPointOnTheMapScreen() throws Exception {
		postPhotoBlert(register("hunter1"), "Buck", "blert[waterbody_id]", "1", "blert[latitude]", "46.01", "blert[longitude]", "-93.61");
		signIn("hunter1");
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		AppHost.runServices();
		FSObject_Blert blert = ((FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed")).getBlerts().get(0);
		Activity detail = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertIntent(new Intent(main, FSBlertDetailActivity.class), blert));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_map_container).getVisibility());
		detail.findViewById(R.id.btn_bottom_map).performClick();

		FSMapActivity screen = open(FSMapActivity.class, shadowOf(detail).getNextStartedActivity());
		mMap = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentByTag("map_fragment")).getMap();
		assertEquals(1, mMap.getMarkers().size());
		// Cutting at the first space drops the title and leaves only the colour word, so this
		// checks the pin is blue.
		assertEquals(" blue|", pins().substring(pins().indexOf(' ')));
		assertEquals(46.01, mMap.getMarkers().get(0).getPosition().latitude, 1e-9);
		// The camera centres on the blert's longitude at zoom 14.
		assertEquals(-93.61, mMap.getCameraPosition().target.longitude, 1e-9);
		assertEquals(14, mMap.getCameraPosition().zoom, 0);
	}
}
