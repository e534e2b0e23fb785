package com.lorveno.huntingscout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.fragments.*;
import com.lorveno.common.objects.FSObject_Blert;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;

/** Issue 6: the feed and featured tabs of the main screen. */
public class FeedTest extends AppTest {

	private FSMainActivity main() throws Exception {
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		AppHost.runServices();
		return main;
	}

	private static Fragment child(FSMainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("fragment");
	}

	private static AbsListView view(FSMainActivity main, int id) {
		return (AbsListView) child(main).getView().findViewById(id);
	}

	private static FSBlertChannelFragment feed(FSMainActivity main) {
		return (FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed");
	}

	private static String bodies(AbsListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(((FSObject_Blert) list.getAdapter().getItem(i)).getBody()).append('|');
		}
		return s.toString();
	}

	private static void pick(FSMainActivity main, int channel) throws Exception {
		main.getActionBar().setSelectedNavigationItem(channel);
		AppHost.runServices();
	}

	/** A finger drags the list down well past the refresh distance and lets go. */
	private static void pull(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		float[] ys = {10, 40, 200, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			boolean r = view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
			System.out.println("PULL " + i + " " + r + " refreshing " + ((android.support.v4.widget.SwipeRefreshLayout) view).isRefreshing() + " enabled " + view.isEnabled() + " h " + view.getHeight() + " canscroll " + ((android.support.v4.widget.SwipeRefreshLayout) view).canChildScrollUp());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("PULL after idle refreshing " + ((android.support.v4.widget.SwipeRefreshLayout) view).isRefreshing() + " anims " + shadowOf(((android.view.ViewGroup) view).getChildAt(0)).getAnimations() + shadowOf(((android.view.ViewGroup) view).getChildAt(1)).getAnimations() + ((android.view.ViewGroup) view).getChildAt(0) + " svc " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService());
		AppHost.runServices();
	}

	@Test
	public void feedShowsTheChosenChannelAndTheForumAsTextList() throws Exception {
		String hunter = register("hunter1"), guide = register("guide2");
		postPhotoBlert(hunter, "Buck at dawn");
		postPhotoBlert(guide, "Ducks on the pond");
		postBlert(guide, "Anyone hunted there?", "blert[secondary_text]", "Public land tips", "blert[blert_type]", "1");

		FSMainActivity main = main();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Ducks on the pond|Buck at dawn|", bodies(view(main, R.id.gridview)));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.ab_menu_grid_list));

		pick(main, 3);
		assertTrue(child(main) instanceof FSBlertTextViewFragment);
		AbsListView forum = view(main, R.id.listview);
		assertEquals(1, forum.getAdapter().getCount());
		View row = forum.getAdapter().getView(0, null, forum);
		assertEquals("Public land tips", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		assertEquals("Anyone hunted there?", ((TextView) row.findViewById(R.id.text_body)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text_info)).getText().toString().contains("guide2"));
		assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.ab_menu_grid_list));

		pick(main, 0);
		assertTrue(child(main) instanceof FSBlertGridViewFragment);
		assertEquals("Ducks on the pond|Buck at dawn|", bodies(view(main, R.id.gridview)));
	}

	@Test
	public void nearMeLoadsAroundTheFixAndItsDialogsGoBack() throws Exception {
		String hunter = register("hunter1");
		postPhotoBlert(hunter, "Far away", "blert[latitude]", "28.1", "blert[longitude]", "-96.8");
		postPhotoBlert(hunter, "Close by", "blert[latitude]", "45.51", "blert[longitude]", "-93.21");
		FSMainActivity main = main();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager location = shadowOf(lm);

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		pick(main, 2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.enable_location_prompt), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.runServices();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|Far away|", bodies(view(main, R.id.gridview)));

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		pick(main, 2);
		assertEquals(main.getString(R.string.refreshing_location), ShadowToast.getTextOfLatestToast());
		assertEquals(0, feed(main).getBlerts().size());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-93.2);
		location.simulateLocation(fix);
		AppHost.runServices();
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|", bodies(view(main, R.id.gridview)));

		pick(main, 0);
		location.removeProvider(LocationManager.GPS_PROVIDER);
		pick(main, 2);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.device_does_not_have_gps), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runServices();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|Far away|", bodies(view(main, R.id.gridview)));
	}

	@Test
	public void featuredTabShowsPopularBlerts() throws Exception {
		String hunter = register("hunter1"), guide = register("guide2");
		int buck = postPhotoBlert(hunter, "Buck at dawn");
		postPhotoBlert(hunter, "Empty field");
		call("POST", "/blerts/set_cred", guide, "id", String.valueOf(buck), "cred_value", "1");

		FSMainActivity main = main();
		main.findViewById(R.id.tab_button_recent).performClick();
		AppHost.runServices();
		assertEquals(main.getString(R.string.tab_featured), main.getActionBar().getTitle().toString());
		assertEquals("Buck at dawn|", bodies(view(main, R.id.gridview)));
	}

	@Test
	public void gridListTogglePagingAndPullToRefresh() throws Exception {
		String hunter = register("hunter1");
		for (int i = 1; i <= 27; i++) {
			postPhotoBlert(hunter, "Blert " + i);
		}
		FSMainActivity main = main();
		// the grid's last shown row (cell 12 of 12) already asked for page 2
		assertEquals(24, view(main, R.id.gridview).getAdapter().getCount());
		assertEquals("Blert 27", ((FSObject_Blert) view(main, R.id.gridview).getAdapter().getItem(0)).getBody());

		shadowOf(main).clickMenuItem(R.id.ab_menu_grid_list);
		AppHost.runServices();
		assertTrue(child(main) instanceof FSBlertListViewFragment);
		assertEquals(24, view(main, R.id.listview).getAdapter().getCount());
		shadowOf(main).clickMenuItem(R.id.ab_menu_grid_list);
		AppHost.runServices();
		AbsListView grid = view(main, R.id.gridview);
		assertEquals(24, grid.getAdapter().getCount());

		// scrolling to the end loads the last page, each blert once (S8)
		grid.setSelection(23);
		AppHost.runServices();
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((FSObject_Blert) grid.getAdapter().getItem(i)).getId());
		}
		assertEquals(27, grid.getAdapter().getCount());
		assertEquals(27, ids.size());
		assertEquals(27, feed(main).getBlerts().size());

		postPhotoBlert(register("guide2"), "Fresh one");
		grid.setSelection(0);
		AppHost.runServices();
		pull(child(main).getView().findViewById(R.id.refresher));
		assertEquals("Fresh one", ((FSObject_Blert) grid.getAdapter().getItem(0)).getBody());
		assertEquals(24, grid.getAdapter().getCount());
	}
}
