/*
 * Robolectric tests that drive the main activity's feed. Each test seeds blerts through the
 * inherited helpers, opens FSMainActivity, switches channels, tabs or the grid/list toggle, and
 * reads what the feed's child grid or list holds. The static helpers chain together: child finds
 * the fragment tagged "fragment" inside the fragment in main_frag_container, view takes one of its
 * AbsListViews, and bodies joins the adapter's blert bodies with '|' so a whole feed compares as
 * one string. The helpers that act (pick, answer, pull) run AppHost.runServices before returning,
 * so queued requests have answered before the next assertion reads an adapter.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.location.*;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.*;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSTabBarController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.HashSet;

/** Issue 6: the feed and featured tabs of the main screen. */
public class FeedTest extends AppTest {

	/** The grid or list child of the tab's feed. */
	private static Fragment child(FSMainActivity main) {
		// The lookup is repeated on every call, never cached, because picking the forum channel or
		// using the grid/list toggle replaces this child; the tests check its class changing from
		// grid to text list and back.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_frag_container).getChildFragmentManager().findFragmentByTag("fragment");
	}

	private static AbsListView view(FSMainActivity main, int id) {
		// Reads from the child's root view, so this is only usable once the child has created its
		// view; before that getView() returns null and the call throws.
		return (AbsListView) child(main).getView().findViewById(id);
	}

	/** The bodies of the blerts the feed's grid or list shows. */
	private static String bodies(FSMainActivity main, int id) {
		StringBuilder s = new StringBuilder();
		// The view and adapter are fetched again on each step. Two blerts give "Ducks on the
		// pond|Buck at dawn|" and an empty adapter gives "", which is what the near-me test
		// expects while it waits for a fix.
		for (int i = 0; i < view(main, id).getAdapter().getCount(); i++) {
			s.append(((FSObject_Blert) view(main, id).getAdapter().getItem(i)).getBody()).append('|');
		}
		return s.toString();
	}

	private static void pick(FSMainActivity main, int channel) throws Exception {
		// In these tests index 0 is the default feed, 1 shows followed users, 2 loads around the
		// device's location and 3 is the forum text list.
		main.getActionBar().setSelectedNavigationItem(channel);
		AppHost.runServices();
	}

	private static String answer(int button) throws Exception {
		// Takes the most recently shown dialog, so it must be called right after the action that
		// raised it. It clicks the given button, lets services run, and returns the message so the
		// caller can tell which dialog it was.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		AppHost.runServices();
		return shadowOf(dialog).getMessage().toString();
	}

	/** A pull on the list ends in the refresh layout's listener (at its animation's end, which is not run here). */
	private static void pull(View refresher) throws Exception {
		// The field is private, so it is read by reflection; if the support library renamed it,
		// getDeclaredField would throw NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
		AppHost.runServices();
	}

	@Test
	public void feedShowsTheChosenChannelAndTheForumAsTextList() throws Exception {
		// register returns the token later passed to the post helpers; the names themselves show
		// up in the forum row's info line.
		String hunter = register("hunter1"), guide = register("guide2");
		postPhotoBlert(hunter, "Buck at dawn");
		postPhotoBlert(guide, "Ducks on the pond");
		// A blert_type of "1" with secondary_text makes a forum post: it is absent from the
		// default grid (two bodies only) and is the one row of channel 3.
		postBlert(guide, "Anyone hunted there?", "blert[secondary_text]", "Public land tips", "blert[blert_type]", "1");

		FSMainActivity main = open(FSMainActivity.class, new Intent());
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		// Newest first: the guide's later photo comes before the hunter's.
		assertEquals("Ducks on the pond|Buck at dawn|", bodies(main, R.id.gridview));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.ab_menu_grid_list));

		pick(main, 3);
		assertTrue(child(main) instanceof FSBlertTextViewFragment);
		AbsListView forum = view(main, R.id.listview);
		assertEquals(1, forum.getAdapter().getCount());
		View row = forum.getAdapter().getView(0, null, forum);
		String shown = "";
		for (int id : new int[] {R.id.text_title, R.id.text_body, R.id.text_info}) {
			shown += ((TextView) row.findViewById(id)).getText() + "|";
		}
		// Only the prefix is compared; the info line continues after the poster's name and " · "
		// with text this test does not fix.
		assertTrue(shown, shown.startsWith("Public land tips|Anyone hunted there?|guide2 · "));
		// The grid/list menu item exists for the photo feed but not for the forum's text list.
		assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.ab_menu_grid_list));

		pick(main, 0);
		assertEquals("Ducks on the pond|Buck at dawn|", bodies(main, R.id.gridview));
	}

	@Test
	public void nearMeLoadsAroundTheFixAndItsDialogsGoBack() throws Exception {
		String hunter = register("hunter1");
		// Both blerts carry coordinates; only "Close by" is within 0.01 degrees of the fix
		// simulated later (45.5, -93.2).
		postPhotoBlert(hunter, "Far away", "blert[latitude]", "28.1", "blert[longitude]", "-96.8");
		postPhotoBlert(hunter, "Close by", "blert[latitude]", "45.51", "blert[longitude]", "-93.21");
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		ShadowLocationManager location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));

		// With GPS turned off, picking near me raises a prompt; the negative button drops back to
		// channel 0 and its full feed.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		pick(main, 2);
		assertEquals(main.getString(R.string.enable_location_prompt), answer(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|Far away|", bodies(main, R.id.gridview));

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		pick(main, 2);
		// With GPS on, near me shows a toast and an empty grid until a fix arrives.
		assertEquals(main.getString(R.string.refreshing_location), ShadowToast.getTextOfLatestToast());
		assertEquals("", bodies(main, R.id.gridview));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-93.2);
		// The fix is delivered through the shadow location manager; once services run, only the
		// nearby blert remains and the channel stays at 2.
		location.simulateLocation(fix);
		AppHost.runServices();
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|", bodies(main, R.id.gridview));

		pick(main, 0);
		// Removing the provider entirely raises a different dialog from a disabled one, and its
		// positive button also returns to channel 0.
		location.removeProvider(LocationManager.GPS_PROVIDER);
		pick(main, 2);
		assertEquals(main.getString(R.string.device_does_not_have_gps), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Close by|Far away|", bodies(main, R.id.gridview));

		// backing out of the dialog leaves no endless spinner
		pick(main, 2);
		// Cancelling the dialog takes a path the button clicks do not; the check is that the
		// refresh spinner is stopped afterwards.
		ShadowAlertDialog.getLatestDialog().cancel();
		AppHost.runServices();
		assertFalse(((SwipeRefreshLayout) child(main).getView().findViewById(R.id.refresher)).isRefreshing());
	}

	@Test
	public void stateSavedBeforeTheFeedStartedBringsTheFeedBack() throws Exception {
		postPhotoBlert(register("hunter1"), "Buck at dawn");
		Bundle state = new Bundle();
		// The bundle comes from an activity that was only created, never started, so its feed
		// never loaded; an activity restored from that state must still load and show the feed.
		Robolectric.buildActivity(FSMainActivity.class).create().saveInstanceState(state);
		FSMainActivity main = Robolectric.buildActivity(FSMainActivity.class).setup(state).get();
		AppHost.runServices();
		assertEquals("Buck at dawn|", bodies(main, R.id.gridview));
	}

	/** The tab bar's layout, its tab set as soon as the bar is made, before its buttons are inflated. */
	@Test
	public void aTabSetWhileTheTabBarInflatesIsHighlighted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A cloned inflater with its own factory builds the tab bar by hand and calls setTab
		// before the inflater adds the bar's child buttons, which happens only after onCreateView
		// returns.
		LayoutInflater inflater = LayoutInflater.from(app).cloneInContext(app);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				if (!name.equals(FSTabBarController.class.getName())) {
					// Returning null for every other tag lets the inflater build those views
					// itself.
					return null;
				}
				FSTabBarController bar = new FSTabBarController(context, attrs);
				bar.setTab(FSTabBarController.TAB_MAP);
				return bar;
			}

			// Factory2 also requires the older three-argument form; it delegates with no parent.
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		View bar = inflater.inflate(R.layout.tab_bar, null);
		// Drawables loaded from the same resource share one constant state, so assertSame shows
		// the map button got the pressed background.
		assertSame(app.getDrawable(R.drawable.tab_button_map_pressed).getConstantState(), bar.findViewById(R.id.tab_button_map).getBackground().getConstantState());
	}

	@Test
	public void gridCellsAre110dpTallWhateverThePhotosSize() throws Exception {
		String hunter = register("hunter1");
		postPhotoBlert(hunter, "Small photo");
		// The second blert uses a 640×480 upload, so the two cells' photos differ in size.
		postBlert(hunter, "Large photo", "photo_id", "" + uploadPhoto(hunter, 640, 480));
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		// Gives the photo loads time to finish before the drawable and height checks.
		AppHost.settle(500);
		AbsListView grid = view(main, R.id.gridview);
		// 110dp in pixels: at density 1.0 this is 110, at 1.5 it is 165.
		int height = Math.round(110 * main.getResources().getDisplayMetrics().density);
		for (int i = 0; i < 2; i++) {
			ImageView photo = (ImageView) grid.getChildAt(i).findViewById(R.id.grid_cell_image);
			assertNotNull(photo.getDrawable());
			assertEquals(height, grid.getChildAt(i).getHeight());
			assertEquals(height, photo.getHeight());
		}
	}

	@Test
	public void afterALogOutAndAnotherSignInTheFeedShowsTheNewUsersFollowing() throws Exception {
		String alice = register("alice"), bob = register("bob"), guide = register("guide2"), hunter = register("hunter1");
		postPhotoBlert(guide, "Guide's buck");
		postPhotoBlert(hunter, "Hunter's doe");
		// Each pair is a follower's token and the name of the user they follow: alice follows
		// guide2, bob follows hunter1. The id is looked up by name and then posted to the follow
		// endpoint.
		for (String[] follow : new String[][] {{alice, "guide2"}, {bob, "hunter1"}}) {
			String id = value(call("GET", "/users/find", null, "user_name", follow[1]), "id");
			call("POST", "/users/follow", follow[0], "followed_user_id", id, "follow_status", "1");
		}
		signIn("alice");
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		pick(main, 1);
		assertEquals("Guide's buck|", bodies(main, R.id.gridview));

		// Leaves the feed tab before logging out and returns after bob signs in; the following
		// channel (index 1) must stay selected and reload for the new user.
		main.findViewById(R.id.tab_button_profile).performClick();
		FSAuthController.getInstance().logout();
		signIn("bob");
		main.findViewById(R.id.tab_button_feed).performClick();
		AppHost.runServices();
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Hunter's doe|", bodies(main, R.id.gridview));
	}

	@Test
	public void featuredTabShowsPopularBlerts() throws Exception {
		String hunter = register("hunter1");
		int buck = postPhotoBlert(hunter, "Buck at dawn");
		postPhotoBlert(hunter, "Empty field");
		// A cred from another user makes the buck popular, so only it shows on the featured tab.
		call("POST", "/blerts/set_cred", register("guide2"), "id", "" + buck, "cred_value", "1");

		FSMainActivity main = open(FSMainActivity.class, new Intent());
		main.findViewById(R.id.tab_button_recent).performClick();
		AppHost.runServices();
		assertEquals(main.getString(R.string.tab_featured), main.getActionBar().getTitle().toString());
		assertEquals("Buck at dawn|", bodies(main, R.id.gridview));
	}

	@Test
	public void gridListTogglePagingAndPullToRefresh() throws Exception {
		String hunter = register("hunter1");
		// 27 blerts span three pages of 12 (12 + 12 + 3).
		for (int i = 1; i <= 27; i++) {
			postPhotoBlert(hunter, "Blert " + i);
		}
		FSMainActivity main = open(FSMainActivity.class, new Intent());
		// the grid's last shown row (cells 10-12 of 12) already asked for page 2
		assertEquals(24, view(main, R.id.gridview).getAdapter().getCount());
		assertTrue(bodies(main, R.id.gridview).startsWith("Blert 27|Blert 26|"));

		// Switching to the list keeps the 24 blerts already loaded.
		shadowOf(main).clickMenuItem(R.id.ab_menu_grid_list);
		AppHost.runServices();
		assertTrue(child(main) instanceof FSBlertListViewFragment);
		assertEquals(24, view(main, R.id.listview).getAdapter().getCount());
		// the feed reloads its child before the new grid has its view
		shadowOf(main).clickMenuItem(R.id.ab_menu_grid_list);
		((FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed")).refreshBlerts();
		// The refresh was requested right after toggling back, before the new grid had its view;
		// the grid must still end up with the 24 blerts.
		AppHost.runServices();
		AbsListView grid = view(main, R.id.gridview);
		assertEquals(24, grid.getAdapter().getCount());

		// scrolling to the end loads the last page, each blert once (S8)
		grid.setSelection(23);
		AppHost.runServices();
		// A set of ids catches duplicates: if the last page were added twice the count would read
		// 30, and the set size would differ from the adapter count.
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((FSObject_Blert) grid.getAdapter().getItem(i)).getId());
		}
		assertEquals(27, grid.getAdapter().getCount());
		assertEquals(27, ids.size());
		// The fragment's own list must agree with the adapter, not just the view.
		assertEquals(27, ((FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed")).getBlerts().size());

		// A new blert from another user should appear at the top once the pull reloads the feed
		// from its first page.
		postPhotoBlert(register("guide2"), "Fresh one");
		grid.setSelection(0);
		AppHost.runServices();
		pull(child(main).getView().findViewById(R.id.refresher));
		assertTrue(bodies(main, R.id.gridview).startsWith("Fresh one|Blert 27|"));
		// The refresh drops the extra page and reloads, so the count goes back to 24 as at first
		// open.
		assertEquals(24, grid.getAdapter().getCount());
	}

	@Test
	public void aPageCutOffByAStopOrAFailureLoadsAtTheNextScroll() throws Exception {
		String hunter = register("hunter1");
		// 37 blerts make three full pages and a fourth holding one blert.
		for (int i = 1; i <= 37; i++) {
			postPhotoBlert(hunter, "Blert " + i);
		}
		ActivityController<FSMainActivity> controller = Robolectric.buildActivity(FSMainActivity.class, new Intent()).setup();
		AppHost.runServices();
		FSMainActivity main = controller.get();
		assertEquals(24, view(main, R.id.gridview).getAdapter().getCount());

		// the screen stops while page 3 is on its way; started again, it asks for page 3
		view(main, R.id.gridview).setSelection(23);
		// Idling the main looper sends the scroll's page request, but services are not run, so the
		// answer is still pending when the screen stops.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop();
		AppHost.runServices();
		controller.restart().start().resume();
		AppHost.runServices();
		// 36 means page 3 was asked for again after the restart.
		assertEquals(36, view(main, R.id.gridview).getAdapter().getCount());

		// page 4 fails with the network off; scrolled to again, it loads
		network(false);
		view(main, R.id.gridview).setSelection(35);
		AppHost.runServices();
		network(true);
		// Scrolling away and back to the end is what retries the page that failed with the network
		// off.
		view(main, R.id.gridview).setSelection(0);
		AppHost.runServices();
		view(main, R.id.gridview).setSelection(35);
		AppHost.runServices();
		assertEquals(37, view(main, R.id.gridview).getAdapter().getCount());
	}
}
