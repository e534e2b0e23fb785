package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.fragments.FSMainMap2_1Fragment;

import org.junit.Test;

/** The map tab, its filter, pins and list, and the map screen. */
public class MapTest extends AppTest {

	private FSMainActivity mMain;

	private FSMainMap2_1Fragment openMapTab() throws Exception {
		mMain = open(FSMainActivity.class, new Intent());
		((Button) mMain.findViewById(R.id.tab_button_map)).performClick();
		AppHost.runServices();
		return (FSMainMap2_1Fragment) mMain.getSupportFragmentManager().findFragmentByTag("map");
	}

	private static GoogleMap map(FSMainMap2_1Fragment tab) {
		return ((SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
	}

	private static String pins(GoogleMap map) {
		StringBuilder s = new StringBuilder();
		for (Marker m : map.getMarkers()) {
			s.append(m.getTitle()).append('|');
		}
		return s.toString();
	}

	@Test
	public void zoomedOutShowsTheZoomMessage() throws Exception {
		String token = register("hunter1");
		postBlert(token, "Buck", "blert[waterbody_id]", "1", "blert[latitude]", "46.0", "blert[longitude]", "-93.6", "blert[location_public]", "1");
		FSMainMap2_1Fragment tab = openMapTab();
		TextView message = (TextView) tab.getView().findViewById(R.id.waterbody_map_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(mMain.getString(R.string.zoom_level_not_supported), message.getText().toString());
		GoogleMap map = map(tab);
		assertEquals(0, map.getMarkers().size());

		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.8, -93.7)));
		map.moveCamera(CameraUpdateFactory.zoomTo(8));
		AppHost.runServices();
		System.out.println(pins(map));
	}
}
