/*
 * Drives blert creation and editing end to end under Robolectric. The main screen's Post tab or
 * the detail menu starts the create/edit activity. That activity swaps its steps (camera, photo or
 * text form, pickers, map, text entry) into one container. AppHost.runServices lets queued
 * services reach the test server, and the results are read back from the refreshed feed and the
 * detail screen. The fields mainScreen and form are shared state: mainScreen() must run before
 * post(), and post() or start() sets the form that tap, enter, pick and text act on. Clicks are
 * followed by a main-looper idle so that fragment changes land before they are checked. The camera
 * and gallery apps are played by the test: it takes the started-for-result intent, writes a JPEG
 * and feeds the result back.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertCreateEdit2_3Activity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.fragments.FSBlertCreateEditPhotoBlert2_3Fragment;
import com.lorveno.common.fragments.FSBlertCreateEditTextBlert2_3Fragment;
import com.lorveno.common.fragments.FSCameraFragment;
import com.lorveno.common.fragments.FSMapFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.fragments.FSSpecieListFragment;
import com.lorveno.common.fragments.FSWaterbodyListFragment;
import com.lorveno.common.objects.FSObject_Blert;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 7: creating and editing blerts from the Post tab and the detail menu. */
public class CreateBlertTest extends AppTest {

	/**
	 * Set by mainScreen() or directly by the edit tests; backToFeed cycles its lifecycle and reads
	 * its feed.
	 */
	private ActivityController<FSMainActivity> mainScreen;
	/**
	 * The create/edit activity being driven; reassigned each time a new form starts.
	 */
	private FSBlertCreateEdit2_3Activity form;

	/** The FileProvider keeps the first test's cache folder; each test has its own. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a private static field, hence the reflection and the null receiver when
		// reading it.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** The detail's menu as it builds it (it does not call super, so Robolectric keeps none). */
	private static Menu menuOf(Activity activity) {
		// The activity's own onCreateOptionsMenu fills a RoboMenu, so item visibility can be read
		// from it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as fragment transactions posted by a
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment shown() {
		// Every step of the form replaces the fragment in this container, so this returns the step
		// on screen.
		return form.getSupportFragmentManager().findFragmentById(R.id.create_account_main_frag_container);
	}

	private void tap(int id) {
		// The idle after the click lets the next step show before shown() or text() read it.
		form.findViewById(id).performClick();
		idle();
	}

	private void back() {
		form.onBackPressed();
		idle();
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private String text(int id) {
		TextView view = (TextView) form.findViewById(id);
		// A hidden view reads as null, which lets a test assert that a value was not kept (see the
		// bait check after back).
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Types into the shown text entry view and presses Done; answers what the field kept. */
	private String enter(String typed) {
		EditText field = (EditText) form.findViewById(R.id.text_entry_text);
		field.setText(typed);
		// Read before Done closes the entry view; with a "6 / 200" style counter, "Decoys" gives
		// "Decoys 6 / 200", and text cut at 400 gives "… 400 / 400".
		String kept = field.getText().toString() + " " + text(R.id.text_entry_count);
		menu(form, R.id.ab_menu_done);
		return kept;
	}

	/** Waits for the shown list, then taps its row that reads NAME. */
	private void pick(String name) throws Exception {
		// Services run first so that the list's rows have loaded from the server.
		AppHost.runServices();
		ListView list = ((ListFragment) shown()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh and its text flattened; the first row containing NAME wins,
			// so "Wisconsin" only needs to be part of a row.
			if (rowText(list.getAdapter().getView(i, null, list)).contains(name)) {
				// The click is sent with no view and with the position doubling as the id.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails the test when no row contains the name.
		throw new AssertionError("no row " + name);
	}

	/**
	 * Joins the text of every TextView under the row, each followed by a space, e.g. "Horicon
	 * Marsh " + "WI "; other leaf views add nothing.
	 */
	private static String rowText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all += rowText(((ViewGroup) view).getChildAt(i));
			}
		}
		return all;
	}

	private static File jpeg(File file) throws Exception {
		// The parent folders are created first, since the image writer does not create them.
		file.getParentFile().mkdirs();
		// Writes a blank 16 by 12 RGB JPEG, which is enough for the app to read as a picture.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; runServices then finishes
		// the requests it made on start.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		AppHost.runServices();
		return controller;
	}

	/** Signs NAME in and opens the main screen (on the question forum if asked). */
	private void mainScreen(String name, boolean questionForum) throws Exception {
		register(name);
		signIn(name);
		mainScreen = start(FSMainActivity.class, new Intent());
		if (questionForum) {
			// Navigation item 3 is the question forum, where the Post tab opens the text blert
			// form instead of the camera.
			mainScreen.get().getActionBar().setSelectedNavigationItem(3);
			AppHost.runServices();
		}
	}

	/** Presses the Post tab of the main screen. */
	private void post() throws Exception {
		FSMainActivity main = mainScreen.get();
		main.findViewById(R.id.tab_button_camera).performClick();
		// The tab click only records its intent, so the form is started by hand from that intent.
		form = start(FSBlertCreateEdit2_3Activity.class, shadowOf(main).getNextStartedActivity()).get();
	}

	/** Back on the main screen after the form closed, the feed is refreshed (as a pull does). */
	private List<FSObject_Blert> backToFeed() throws Exception {
		// Stopping and resuming the main screen mirrors the return from the closed form; the feed
		// fragment tagged "feed" is then refreshed and its blerts read.
		mainScreen.pause().stop().restart().start().resume();
		AppHost.runServices();
		FSBlertChannelFragment feed = (FSBlertChannelFragment) mainScreen.get().getSupportFragmentManager().findFragmentByTag("feed");
		feed.refreshPressed();
		AppHost.runServices();
		return feed.getBlerts();
	}

	/** Taps the first blert of the feed; answers its detail screen. */
	private ActivityController<FSBlertDetailActivity> openFirstOfFeed() throws Exception {
		FSMainActivity main = mainScreen.get();
		// The feed uses a gridview or a listview depending on the layout, so whichever exists is
		// used.
		AdapterView<?> cells = (AdapterView<?>) main.findViewById(main.findViewById(R.id.gridview) != null ? R.id.gridview : R.id.listview);
		View first = cells.getAdapter().getView(0, null, cells);
		// performClick returns false when the cell has no click listener, and then the tap goes
		// through the adapter view instead.
		if (!first.performClick()) {
			cells.performItemClick(first, 0, 0);
		}
		return start(FSBlertDetailActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** Takes a picture with the camera app, which writes a JPEG (or nothing) into the file it was given. */
	private void takePicture(boolean writes) throws Exception {
		tap(R.id.camera_btn_take_picture);
		// The picture button starts the camera for a result; the test plays the camera app.
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (writes) {
			// The file behind the FileProvider Uri (res/xml/camera_file_paths: cache/images).
			jpeg(new File(form.getCacheDir(), output.getPath()));
		}
		// The result carries no data, so the form must read the picture from the output Uri it
		// supplied.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
	}

	private boolean uploadPending() {
		// Peeks at the next queued service without removing it; true only when its http_url ends
		// with /blerts/create_photo.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		return next != null && next.getStringExtra("http_url").endsWith("/blerts/create_photo");
	}

	@Test
	public void photoBlertFromTheCameraWithEveryDetailShowsInTheFeedAndItsDetail() throws Exception {
		mainScreen("hunter1", false);
		post();
		assertTrue(shown() instanceof FSCameraFragment);
		// A written JPEG moves the form from the camera to the photo form.
		takePicture(true);

		// The form shows while the photo uploads.
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		// The upload is queued as soon as the form shows; runServices then lets it complete.
		assertTrue(uploadPending());
		AppHost.runServices();

		tap(R.id.blert_create_btn_selected_specie);
		assertTrue(shown() instanceof FSSpecieListFragment);
		pick("Mallard");
		assertEquals("Mallard", text(R.id.blert_create_photo_specie));

		tap(R.id.blert_create_btn_selected_body_of_water);
		// The water picker first lists regions, and picking Wisconsin brings up that region's
		// waterbodies.
		pick("Wisconsin");
		assertTrue(shown() instanceof FSWaterbodyListFragment);
		pick("Horicon Marsh");
		// The label shows the waterbody name with its state on an indented second line.
		assertEquals("Horicon Marsh\n   WI", text(R.id.blert_create_photo_body_of_water));

		// Private is chosen before the map button, because the map opens only once a location mode
		// is set (see the location test).
		tap(R.id.blert_create_btn_selected_map_private);
		tap(R.id.blert_create_btn_selected_map);
		FSMapFragment mapView = (FSMapFragment) shown();
		GoogleMap map = ((SupportMapFragment) mapView.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
		// Before any point is picked, the map opens centred at latitude 43.55.
		assertEquals(43.55, map.getCameraPosition().target.latitude, 1e-6);
		// Tapping the map places a single marker, and Done keeps its point for the blert.
		map.clickMap(new LatLng(43.6, -88.7));
		assertEquals(1, map.getMarkers().size());
		menu(form, R.id.ab_menu_done);

		tap(R.id.blert_create_btn_selected_bait);
		assertEquals("Decoys 6 / 200", enter("Decoys"));
		assertEquals("Decoys", text(R.id.blert_create_photo_bait));

		tap(R.id.blert_create_btn_selected_description);
		// Appending " More." until the text passes 450 characters makes sure it exceeds the
		// 400-character limit.
		StringBuilder typed = new StringBuilder("Limit of drakes at dawn.");
		while (typed.length() < 450) {
			typed.append(" More.");
		}
		String kept = enter(typed.toString());
		// The field keeps only the first 400 characters and the counter reads "400 / 400".
		assertEquals(typed.substring(0, 400) + " 400 / 400", kept);
		assertEquals(typed.substring(0, 400), text(R.id.blert_create_description));

		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertTrue(form.isFinishing());
		assertEquals("Blert created", ShadowToast.getTextOfLatestToast());

		List<FSObject_Blert> blerts = backToFeed();
		assertEquals(1, blerts.size());
		FSObject_Blert blert = blerts.get(0);
		assertEquals(1, blert.getPhotos().size());
		assertEquals(43.6, blert.getLatitude(), 1e-6);
		assertEquals(-88.7, blert.getLongitude(), 1e-6);
		// A private location keeps its coordinates but is saved as not public.
		assertFalse(blert.getLocationPublic());

		Activity detail = openFirstOfFeed().get();
		assertEquals("Mallard", ((TextView) detail.findViewById(R.id.txt_top_fish_type)).getText().toString());
		assertEquals("Horicon Marsh, WI", ((TextView) detail.findViewById(R.id.txt_top_city_state)).getText().toString());
		// The detail joins the description and the bait with a blank line and the "Bait / weapon:
		// " prefix.
		assertEquals(typed.substring(0, 400) + "\n\nBait / weapon: Decoys",
				((TextView) detail.findViewById(R.id.txt_bottom_info)).getText().toString());
	}

	@Test
	public void photoFromTheGalleryOrSharedIntoTheAppUploadsWhileTheFormShows() throws Exception {
		mainScreen("hunter1", false);
		post();
		tap(R.id.camera_btn_choose_photo);
		ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
		// The gallery is asked for any image type.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// The chosen picture comes back as a file Uri in the result's data, unlike the camera
		// path.
		Uri chosen = Uri.fromFile(jpeg(new File(form.getFilesDir(), "gallery.jpg")));
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		idle();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		assertTrue(uploadPending());
		AppHost.runServices();
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertEquals("Blert created", ShadowToast.getTextOfLatestToast());

		// The share path sends the image straight to the form in EXTRA_STREAM, so the form skips
		// the camera step and starts uploading.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(new File(form.getFilesDir(), "shared.jpg"))))
				.setClass(RuntimeEnvironment.getApplication(), FSBlertCreateEdit2_3Activity.class);
		form = Robolectric.buildActivity(FSBlertCreateEdit2_3Activity.class, share).setup().get();
		idle();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		assertTrue(uploadPending());
		AppHost.runServices();
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertEquals("Blert created", ShadowToast.getTextOfLatestToast());

		List<FSObject_Blert> blerts = backToFeed();
		// Both the gallery blert and the shared blert reach the feed, each with one photo.
		assertEquals(2, blerts.size());
		assertEquals(1, blerts.get(0).getPhotos().size());
		assertEquals(1, blerts.get(1).getPhotos().size());
	}

	@Test
	public void locationNoneDropsTheMapPointAndPublicIsNotOfferedForHunting() throws Exception {
		mainScreen("hunter1", false);
		post();
		takePicture(true);
		AppHost.runServices();
		// The shared option is not offered here, and the map button does nothing until a location
		// mode is chosen, so the form stays on screen.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.blert_create_btn_selected_map_shared).getVisibility());
		tap(R.id.blert_create_btn_selected_map);
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);

		tap(R.id.blert_create_btn_selected_map_private);
		tap(R.id.blert_create_btn_selected_map);
		FSMapFragment mapView = (FSMapFragment) shown();
		((SupportMapFragment) mapView.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap().clickMap(new LatLng(45.2, -93.1));
		menu(form, R.id.ab_menu_done);
		// Choosing None after a point was set drops that point: the blert is saved with latitude
		// 0.0 and is not public.
		tap(R.id.blert_create_btn_selected_map_none);
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();

		FSObject_Blert blert = backToFeed().get(0);
		assertEquals(0.0, blert.getLatitude(), 0.0);
		assertFalse(blert.getLocationPublic());
	}

	@Test
	public void textBlertInTheQuestionForumUploadsAPictureOfItsText() throws Exception {
		mainScreen("hunter1", true);
		post();
		assertTrue(shown() instanceof FSBlertCreateEditTextBlert2_3Fragment);
		tap(R.id.blert_create_btn_selected_title);
		enter("Best broadhead for elk?");
		assertEquals("Best broadhead for elk?", text(R.id.blert_create_title));
		// A title alone starts no upload; once the description is entered, a picture of the text
		// is uploaded.
		assertFalse(uploadPending());
		tap(R.id.blert_create_btn_selected_description);
		enter("Fixed blades or mechanicals at 40 yards?");
		assertEquals("Fixed blades or mechanicals at 40 yards?", text(R.id.blert_create_description));
		assertTrue(uploadPending());
		AppHost.runServices();
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertTrue(form.isFinishing());

		FSObject_Blert blert = backToFeed().get(0);
		assertEquals(FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT, blert.getBlertType());
		// The uploaded picture is fetched from its URL to check that it was rendered 640 pixels
		// wide.
		BufferedImage picture = ImageIO.read(new URL(blert.getPhotos().get(0).getImage().getUrl()));
		assertEquals(640, picture.getWidth());
		Activity detail = openFirstOfFeed().get();
		assertEquals("Best broadhead for elk?", ((TextView) detail.findViewById(R.id.txt_top_title)).getText().toString());
		assertEquals("Fixed blades or mechanicals at 40 yards?", ((TextView) detail.findViewById(R.id.txt_bottom_info)).getText().toString());
	}

	@Test
	public void editFromTheDetailMenuOpensTheFormWithItsValuesAndTheChangeShows() throws Exception {
		// The blert is seeded on the server directly, with "Rifle" as its secondary text, which
		// the form shows as the bait.
		postPhotoBlert(register("hunter1"), "Buck at the field edge", "blert[specie_id]", "1", "blert[waterbody_id]", "1",
				"blert[secondary_text]", "Rifle");
		signIn("hunter1");
		mainScreen = start(FSMainActivity.class, new Intent());
		ActivityController<FSBlertDetailActivity> detail = openFirstOfFeed();
		// The edit item is visible to the blert's owner.
		assertTrue(menuOf(detail.get()).findItem(R.id.share_edit_blert).isVisible());
		menu(detail.get(), R.id.share_edit_blert);
		form = start(FSBlertCreateEdit2_3Activity.class, shadowOf(detail.get()).getNextStartedActivity()).get();

		assertEquals("Whitetail Deer", text(R.id.blert_create_photo_specie));
		assertEquals("Mille Lacs WMA\n   MN", text(R.id.blert_create_photo_body_of_water));
		assertEquals("Rifle", text(R.id.blert_create_photo_bait));
		assertEquals("Buck at the field edge", text(R.id.blert_create_description));
		// A regular user does not see the moderator controls.
		assertEquals(View.GONE, form.findViewById(R.id.blert_create_moderator_container).getVisibility());
		tap(R.id.blert_create_btn_selected_description);
		enter("Buck at dawn, eight points");
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertTrue(form.isFinishing());
		assertEquals("Blert updated", ShadowToast.getTextOfLatestToast());

		// The detail is stopped and resumed so that it reloads the edited blert.
		detail.pause().stop().restart().start().resume();
		AppHost.runServices();
		assertEquals("Buck at dawn, eight points\n\nBait / weapon: Rifle",
				((TextView) detail.get().findViewById(R.id.txt_bottom_info)).getText().toString());
	}

	@Test
	public void aModeratorEditsAnotherUsersBlertWithTheModeratorFlags() throws Exception {
		postPhotoBlert(register("hunter1"), "Hogs on the trail camera");
		register("warden");
		// Raising the account level to proteamplus lets this user edit another user's blert and
		// see the moderator flags.
		server.setAccountLevelForTest("warden", "proteamplus");
		signIn("warden");
		mainScreen = start(FSMainActivity.class, new Intent());
		ActivityController<FSBlertDetailActivity> detail = openFirstOfFeed();
		assertTrue(menuOf(detail.get()).findItem(R.id.share_edit_blert).isVisible());
		// The intel icon is hidden before the flag is set and must show after the update.
		assertEquals(View.INVISIBLE, detail.get().findViewById(R.id.img_top_intel).getVisibility());
		menu(detail.get(), R.id.share_edit_blert);
		form = start(FSBlertCreateEdit2_3Activity.class, shadowOf(detail.get()).getNextStartedActivity()).get();

		assertEquals(View.VISIBLE, form.findViewById(R.id.blert_create_moderator_container).getVisibility());
		// Toggles the has_intel flag, which only the moderator container offers.
		tap(R.id.blert_create_has_intel);
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		assertEquals("Blert updated", ShadowToast.getTextOfLatestToast());

		detail.pause().stop().restart().start().resume();
		AppHost.runServices();
		assertEquals(View.VISIBLE, detail.get().findViewById(R.id.img_top_intel).getVisibility());
	}

	@Test
	public void backStepsFromThePickersToTheFormToTheCameraAndOut() throws Exception {
		mainScreen("hunter1", false);
		post();
		takePicture(true);
		AppHost.runServices();

		tap(R.id.blert_create_btn_selected_specie);
		// Back from the species picker returns to the photo form.
		back();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		tap(R.id.blert_create_btn_selected_body_of_water);
		pick("Texas");
		// Back from the waterbody list returns to the region list, and a second back returns to
		// the form.
		back();
		assertTrue(shown() instanceof FSRegionListFragment);
		back();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		tap(R.id.blert_create_btn_selected_map_private);
		tap(R.id.blert_create_btn_selected_map);
		back();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		tap(R.id.blert_create_btn_selected_bait);
		((EditText) form.findViewById(R.id.text_entry_text)).setText("Worms");
		back();
		assertTrue(shown() instanceof FSBlertCreateEditPhotoBlert2_3Fragment);
		assertNull(text(R.id.blert_create_photo_bait));

		// Back from the form returns to the camera step, and back from the camera closes the
		// activity.
		back();
		assertTrue(shown() instanceof FSCameraFragment);
		back();
		assertTrue(form.isFinishing());

		// A text form started with createArgumentsCreate has no camera step, so one back from the
		// form closes the activity.
		form = start(FSBlertCreateEdit2_3Activity.class, FSBlertCreateEdit2_3Activity.createArgumentsCreate(
				new Intent(RuntimeEnvironment.getApplication(), FSBlertCreateEdit2_3Activity.class), FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT)).get();
		tap(R.id.blert_create_btn_selected_title);
		back();
		assertTrue(shown() instanceof FSBlertCreateEditTextBlert2_3Fragment);
		back();
		assertTrue(form.isFinishing());
	}

	@Test
	public void aPhotoUploadCutOffByALostNetworkSaysSo() throws Exception {
		mainScreen("hunter1", false);
		post();
		takePicture(true);
		// The network goes off after the upload is queued, so when the services run the upload
		// fails and the form shows photo_upload_error.
		network(false);
		AppHost.runServices();
		assertEquals(form.getString(R.string.photo_upload_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submitWhileThePhotoUploadsAndARefusalByTheServerShowTheirMessages() throws Exception {
		mainScreen("hunter1", false);
		post();
		// The camera writes nothing, so the form reports an unreadable picture and stays on the
		// camera step.
		takePicture(false);
		assertEquals("The picture could not be read.", ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof FSCameraFragment);

		takePicture(true);
		// Submitting before runServices, while the upload is still queued, is refused with the
		// in-progress message, and no blert is created.
		menu(form, R.id.ab_menu_submit);
		assertEquals("A photo upload operation is still in progress. Please try again in a few seconds...", ShadowToast.getTextOfLatestToast());
		AppHost.runServices();
		assertFalse(form.isFinishing());
		assertEquals(0, backToFeed().size());

		// Switching to the question forum makes the next Post open the text form.
		mainScreen.get().getActionBar().setSelectedNavigationItem(3);
		AppHost.runServices();
		post();
		tap(R.id.blert_create_btn_selected_title);
		enter("Anyone out at Horicon?");
		menu(form, R.id.ab_menu_submit);
		AppHost.runServices();
		// A text blert with only a title is refused with this message; the form stays open and the
		// title button is enabled.
		assertEquals("Text missing: A text blert needs some text.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.blert_create_btn_selected_title).isEnabled());
	}
}
