/*
 * Drives the blert detail screen end to end against the per-test stub server. Each test seeds
 * users, blerts and comments through AppTest's HTTP calls and signs in through the app's auth
 * controller. It then opens the main feed, taps into the detail, and checks views, started
 * intents, toasts and the server's own records. Robolectric only records started services, so
 * every step that sends a request is followed by AppHost.runServices, which runs them and idles
 * the main looper before the asserts. The main and detail controllers are fields kept for the
 * whole test, so later steps reuse one feed and can drive the detail's lifecycle.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.JsonReader;
import android.view.*;
import android.widget.*;

import com.lorveno.common.R;
import com.lorveno.common.activities.*;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.*;
import com.lorveno.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.StringReader;
import java.time.Duration;

/** Issue 6: the blert detail screen, opened from the main screen's feed. */
public class BlertDetailTest extends AppTest {

	private static final String BUCK = "Buck at dawn, ask @guide2", DUCKS = "Ducks on the pond";
	/**
	 * Used to set a package-manager feature and to peek at services the app queued.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * hunter and guide hold the auth tokens that register answers; buckId is BUCK's id as a
	 * string, set by seed and passed as a form value.
	 */
	private String hunter, guide, buckId;
	/**
	 * Built by the first detail() call of a test and reused, so later detail(n) calls tap the same
	 * feed; the cred test also pauses and resumes it.
	 */
	private ActivityController<FSMainActivity> main;
	/**
	 * The latest detail controller, replaced by each detail() call, so lifecycle steps act on the
	 * screen last opened.
	 */
	private ActivityController<FSBlertDetailActivity> detail;

	/** hunter1's photo blert BUCK (species, locale, point) with five comments by guide2, over guide2's DUCKS. */
	private void seed() throws Exception {
		// Tokens, not names, are kept; names are used only for sign-in.
		hunter = register("hunter1");
		guide = register("guide2");
		// DUCKS goes in first; the tests expect BUCK at feed position 0 and DUCKS at 1.
		postPhotoBlert(guide, DUCKS);
		// Species 1, locale 2 and the point 45.5/-93.7 come back later as "Whitetail Deer",
		// "Sherburne NWR, MN", the locale intent's id and the map intent's latitude.
		buckId = "" + postPhotoBlert(hunter, BUCK, "blert[specie_id]", "1", "blert[waterbody_id]", "2",
				"blert[latitude]", "45.5", "blert[longitude]", "-93.7");
		// Five comments, so the detail shows only the last three plus a "See all 5" footer.
		for (int i = 1; i <= 5; i++) {
			// Only the fifth gets a mention, e.g. i=5 gives "Nice one 5 @hunter1"; i=3 gives "Nice
			// one 3".
			call("POST", "/comments", guide, "blert_id", buckId, "comment[body]", "Nice one " + i + (i == 5 ? " @hunter1" : ""));
		}
	}

	/** Opens the main screen (once) and taps the feed's blert at that position. */
	private FSBlertDetailActivity detail(int position) throws Exception {
		// The first call builds the feed and runs its requests so the grid is filled before the
		// tap.
		if (main == null) {
			main = Robolectric.buildActivity(FSMainActivity.class).setup();
			AppHost.runServices();
		}
		AbsListView grid = (AbsListView) main.get().findViewById(R.id.gridview);
		// The position must already be laid out as a child of the grid, or getChildAt gives null.
		grid.performItemClick(grid.getChildAt(position), position, position);
		// next() runs services and then takes the activity intent the tap recorded; the detail is
		// built from that intent.
		detail = Robolectric.buildActivity(FSBlertDetailActivity.class, next(main.get())).setup();
		AppHost.runServices();
		return detail.get();
	}

	/** The server's answer for BUCK. */
	private String buck() throws Exception {
		// Filters on species 1, which only BUCK was posted with; tests read its token,
		// comment_count, cred_count and total_results from this answer.
		return call("GET", "/blerts/search", null, "specie_id", "1");
	}

	/** Whether guide2's cred on BUCK is held by the server. */
	private String credded() throws Exception {
		// value() answers the bare word "true" or "false", since the regex takes those literals as
		// group 1.
		return value(call("GET", "/blerts/check_cred", guide, "blert_id", buckId), "cred_status");
	}

	/**
	 * Services run first so that an activity started only once a request is answered is recorded
	 * too; answers null when nothing was started.
	 */
	private static Intent next(Activity activity) throws Exception {
		AppHost.runServices();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Compares class names, since the intent holds only a component name.
	 */
	private static void assertStarts(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole decor view, which includes the action bar as well as the content.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Profile intents carry the user as the "user" parcelable extra; mentions in a blert body use
	 * a "userName" string instead.
	 */
	private static String name(Intent profile) {
		return profile.<FSObject_User>getParcelableExtra("user").getName();
	}

	private static String body(Activity a) {
		return text(a, R.id.txt_bottom_info);
	}

	private static int vis(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Taps the first @name in the text. */
	private static void tapName(TextView view) {
		((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
	}

	/**
	 * Assumes the view's context is the Activity itself, as next() reads that activity's started
	 * intents.
	 */
	private static Intent click(View v) throws Exception {
		v.performClick();
		return next((Activity) v.getContext());
	}

	private static Intent click(Activity a, int id) throws Exception {
		return click(a.findViewById(id));
	}

	/**
	 * The shadow sends the item to the activity's item handler without any menu being shown.
	 */
	private static Intent menuClick(Activity a, int id) throws Exception {
		shadowOf(a).clickMenuItem(id);
		return next(a);
	}

	/** The overflow menu as the screen builds it when shown. */
	private static Menu menu(Activity a) {
		// Built fresh and filled by onCreateOptionsMenu only, so visibility reflects what the
		// screen sets there.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Clicks the latest dialog's button and idles so its handler runs; answers the message, which
	 * tells which dialog it was. Services are not run here, so callers run them.
	 */
	private static String confirm(int button) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * A swipe whose requests are then answered.
	 */
	private static void fling(Activity a, float fromX, float toX) throws Exception {
		swipe(a, fromX, toX);
		AppHost.runServices();
	}

	/** A fling, with no answer of the server let in. */
	private static void swipe(Activity a, float fromX, float toX) {
		// Down at fromX, a move at the midpoint and up at toX within 40 ms, with y drifting 300 to
		// 304. For 300 to 20 the move is at 160, a right-to-left fling to the next blert; 20 to
		// 300 goes back.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 302, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 304, 0));
		// Idling lets the gesture's handlers run while any request it starts stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingABlertOpensItAndSwipesMoveThroughTheFeed() throws Exception {
		seed();
		FSBlertDetailActivity d = detail(0);
		assertEquals(BUCK, body(d));
		assertEquals("Sherburne NWR, MN / Whitetail Deer", text(d, R.id.txt_top_city_state) + " / " + text(d, R.id.txt_top_fish_type));
		// The first fling reaches DUCKS; the second, at the feed's end, leaves DUCKS shown; the
		// reverse fling returns to BUCK.
		fling(d, 300, 20);
		assertEquals(DUCKS, body(d));
		fling(d, 300, 20);
		assertEquals(DUCKS, body(d));
		fling(d, 20, 300);
		assertEquals(BUCK, body(d));
	}

	@Test
	public void tokenIntentOpensTheBlertAndAnUnknownTokenShowsNothing() throws Exception {
		seed();
		// The token is read from the server's answer for BUCK; an unknown one leaves no body view
		// and the progress bar invisible.
		Activity d = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(new Intent(), value(buck(), "token")));
		assertEquals(BUCK, body(d));
		d = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(new Intent(), "nosuchone"));
		assertNull(d.findViewById(R.id.txt_bottom_info));
		assertEquals(View.INVISIBLE, vis(d, R.id.progress_bar));
	}

	@Test
	public void credGivenAndRemovedStaysWhenShownAgainAndOpensTheCredders() throws Exception {
		seed();
		signIn("guide2");
		FSBlertDetailActivity d = detail(0);
		assertEquals("Give cred (0)", text(d, R.id.btn_top_give_cred));
		assertEquals(View.GONE, vis(d, R.id.view_bottom_credders));
		// guide2 is not the author; the label goes from 0 to 1 and the server holds the cred.
		click(d, R.id.btn_top_give_cred);
		assertEquals("Remove cred (1) / Given cred by 1", text(d, R.id.btn_top_give_cred) + " / " + text(d, R.id.txt_bottom_given_cred));
		assertEquals("true", credded());

		// back on the feed, shown as a list, then the detail again: the cred stays given
		main.pause().stop().start().resume();
		// Switches the feed to a list so its row's cred count and see-details button can be read.
		shadowOf(main.get()).clickMenuItem(R.id.ab_menu_grid_list);
		AppHost.runServices();
		assertEquals("1", text(((AbsListView) main.get().findViewById(R.id.listview)).getChildAt(0), R.id.text_cred_count));
		d = open(FSBlertDetailActivity.class, click(main.get(), R.id.button_see_details));
		assertEquals("Remove cred (1)", text(d, R.id.btn_top_give_cred));

		// The given-cred link opens a user list whose first fragment lists the credders.
		ListFragment list = (ListFragment) open(FSUserGenericActivity.class, click(d, R.id.btn_bottom_given_cred)).getSupportFragmentManager().getFragments().get(0);
		assertEquals("guide2", ((FSObject_User) list.getListAdapter().getItem(0)).getName());

		// A second tap removes the cred, both on screen and on the server, and a reopened detail
		// shows it removed.
		click(d, R.id.btn_top_give_cred);
		assertEquals("Give cred (0)", text(d, R.id.btn_top_give_cred));
		assertEquals("false", credded());
		d = open(FSBlertDetailActivity.class, click(main.get(), R.id.button_see_details));
		assertEquals("Give cred (0)", text(d, R.id.btn_top_give_cred));
	}

	@Test
	public void detailShowsTheLatestCommentsWithTheirTotalAndSeeAllOpensThemAll() throws Exception {
		seed();
		signIn("guide2");
		FSBlertDetailActivity d = detail(0);
		// The total counts all five comments though only three are listed.
		assertEquals("Comments (5)", text(d, R.id.btn_top_comment));
		ViewGroup comments = (ViewGroup) d.findViewById(R.id.layout_bottom_comments);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < comments.getChildCount(); i++) {
			View v = comments.getChildAt(i);
			shown.append(v instanceof TextView ? ((TextView) v).getText() : text(v, R.id.comment_txt_body)).append('|');
		}
		// Children are a header, the last three comments and a footer; TextViews give their text,
		// comment cells their body.
		assertEquals("Comments (5)|Nice one 3|Nice one 4|Nice one 5 @hunter1|See all 5 comments|", shown.toString());

		// Child 4 is the "See all" footer; the opened list holds all five, oldest first.
		FSCommentActivity c = open(FSCommentActivity.class, click(comments.getChildAt(4)));
		AbsListView all = (AbsListView) c.findViewById(android.R.id.list);
		assertEquals(5, all.getAdapter().getCount());
		assertEquals("Nice one 1", ((FSObject_Comment) all.getAdapter().getItem(0)).getBody());
	}

	@Test
	public void postingACommentCountsTo200AndAnEmptyOneIsRefused() throws Exception {
		seed();
		signIn("guide2");
		FSCommentActivity c = open(FSCommentActivity.class, click(detail(0), R.id.btn_top_comment));
		EditText box = (EditText) c.findViewById(R.id.activity_comment_edit_message);
		// 201 characters; the box keeps 200 and the counter reads "200 /\n200".
		box.setText(new String(new char[201]).replace('\0', 'a'));
		assertEquals(200, box.getText().length());
		assertEquals("200 /\n200", text(c, R.id.activity_comment_count));

		// An empty post only toasts, and the button stays enabled for another try.
		box.setText("");
		click(c, R.id.activity_comment_btn_post);
		assertEquals("Empty comment: Write something first.", ShadowToast.getTextOfLatestToast());
		assertTrue(c.findViewById(R.id.activity_comment_btn_post).isEnabled());

		box.setText("Great shot");
		// A posted comment is appended at index 5, the box is cleared and the server counts 6.
		click(c, R.id.activity_comment_btn_post);
		assertEquals(c.getString(R.string.comment_posted), ShadowToast.getTextOfLatestToast());
		AbsListView all = (AbsListView) c.findViewById(android.R.id.list);
		assertEquals(6, all.getAdapter().getCount());
		assertEquals("Great shot", ((FSObject_Comment) all.getAdapter().getItem(5)).getBody());
		assertEquals("", box.getText().toString());
		assertEquals("6", value(buck(), "comment_count"));
	}

	/** Double-taps the comment list's row; answers its delete button when it shows. */
	private static View doubleTap(AbsListView list, int row) {
		// A fresh cell from the adapter; two down/up pairs 100 ms apart form the double tap.
		View cell = list.getAdapter().getView(row, null, list);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
			cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 30, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		View delete = cell.findViewById(R.id.close_button);
		// Answers null when the delete button stays hidden, so callers can assert it is not
		// offered.
		return delete.getVisibility() == View.VISIBLE ? delete : null;
	}

	@Test
	public void ownCommentsAndAModeratorsAreDeletedFromTheCommentList() throws Exception {
		seed();
		// hunter1's own comment becomes row 5; row 4 is guide2's "Nice one 5", which hunter1 may
		// not delete.
		call("POST", "/comments", hunter, "blert_id", buckId, "comment[body]", "Mine");
		signIn("hunter1");
		FSCommentActivity c = open(FSCommentActivity.class, click(detail(0), R.id.btn_top_comment));
		AbsListView all = (AbsListView) c.findViewById(android.R.id.list);
		assertNull(doubleTap(all, 4));
		doubleTap(all, 5).performClick();
		AppHost.runServices();
		assertEquals(5, all.getAdapter().getCount());
		assertEquals("5", value(buck(), "comment_count"));
		// The detail reopened from the same feed shows the lowered count.
		assertEquals("Comments (5)", text(detail(0), R.id.btn_top_comment));

		register("warden");
		// With this account level the second user may delete another user's comment: row 0 goes,
		// leaving "Nice one 2" first and 4 on the server.
		server.setAccountLevelForTest("warden", "proteamplus");
		// Signed out first, so the second sign-in replaces hunter1.
		FSAuthController.getInstance().logout();
		signIn("warden");
		c = open(FSCommentActivity.class, click(detail(0), R.id.btn_top_comment));
		all = (AbsListView) c.findViewById(android.R.id.list);
		doubleTap(all, 0).performClick();
		AppHost.runServices();
		assertEquals("Nice one 2", ((FSObject_Comment) all.getAdapter().getItem(0)).getBody());
		assertEquals("4", value(buck(), "comment_count"));
	}

	@Test
	public void atSuggestsUsersAndNamesOpenTheirProfiles() throws Exception {
		seed();
		signIn("hunter1");
		FSBlertDetailActivity d = detail(0);
		// Child 3 is "Nice one 5 @hunter1" by guide2 (child 0 is the header).
		View cell = ((ViewGroup) d.findViewById(R.id.layout_bottom_comments)).getChildAt(3);
		long t = SystemClock.uptimeMillis();
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, 5, 0));
		// Waiting 500 ms lets the single tap stand alone rather than start a double tap, so it
		// opens the commenter's profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("guide2", name(next(d)));
		// The body's @hunter1 opens hunter1; BUCK's @guide2 sends only a "userName" extra.
		tapName((TextView) cell.findViewById(R.id.comment_txt_body));
		assertEquals("hunter1", name(next(d)));
		tapName((TextView) d.findViewById(R.id.txt_bottom_info));
		assertEquals("guide2", next(d).getStringExtra("userName"));

		FSCommentActivity c = open(FSCommentActivity.class, click(d, R.id.btn_top_comment));
		EditText box = (EditText) c.findViewById(R.id.activity_comment_edit_message);
		// "@gu" matches only guide2 among the seeded users; picking it completes the name and adds
		// a space.
		box.setText("Thanks @gu");
		AppHost.runServices();
		assertEquals(View.VISIBLE, vis(c, R.id.activity_comment_user_select_container));
		ListFragment users = (ListFragment) c.getSupportFragmentManager().findFragmentByTag("userTag");
		assertEquals(1, users.getListAdapter().getCount());
		users.getListView().performItemClick(null, 0, 0);
		AppHost.runServices();
		assertEquals("Thanks @guide2 ", box.getText().toString());
	}

	@Test
	public void shareMenuCopiesTextsMailsTweetsAndFlags() throws Exception {
		seed();
		signIn("guide2");
		// Telephony is set before the screen opens; the text share item is then expected visible.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		FSBlertDetailActivity d = detail(0);
		Menu menu = menu(d);
		assertTrue(menu.findItem(R.id.share_via_text).isVisible() && menu.findItem(R.id.share_flag_blert).isVisible());
		// guide2 is not the author, so edit and delete are hidden.
		assertFalse(menu.findItem(R.id.share_edit_blert).isVisible() || menu.findItem(R.id.share_delete_blert).isVisible());
		// The share link is built on the stub server's base URL followed by the blert's token.
		String url = server.getBaseUrl() + "/blerts/" + value(buck(), "token");

		menuClick(d, R.id.copy_share_url);
		assertEquals(url, ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(menuClick(d, R.id.share_via_text).getStringExtra("sms_body").endsWith(url));
		Intent mail = menuClick(d, R.id.share_email);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("A blert by hunter1 on Hunting Scout", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Whitetail Deer - Sherburne NWR on Hunting Scout " + url, menuClick(d, R.id.share_tweet).getData().getQueryParameter("text"));

		// Cancelling shows the flag prompt's message and queues no service.
		shadowOf(d).clickMenuItem(R.id.share_flag_blert);
		assertEquals(d.getString(R.string.flag_this_blert), confirm(DialogInterface.BUTTON_NEGATIVE));
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(d).clickMenuItem(R.id.share_flag_blert);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Peeked before runServices, so the queued request's URL is checked as the app built it.
		assertEquals(server.getBaseUrl() + "/api/v3/blerts/" + buckId + "/flags", shadowOf(app).peekNextStartedService().getStringExtra("http_url"));
		AppHost.runServices();
		assertEquals(d.getString(R.string.blert_flagged_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authorEditsAndDeletesAndTheNextBlertShows() throws Exception {
		seed();
		signIn("hunter1");
		FSBlertDetailActivity d = detail(0);
		assertTrue(menu(d).findItem(R.id.share_delete_blert).isVisible());
		// The edit intent carries the whole blert, checked by its id.
		Intent edit = menuClick(d, R.id.share_edit_blert);
		assertStarts(FSBlertCreateEdit2_3Activity.class, edit);
		assertEquals(buckId, "" + edit.<FSObject_Blert>getParcelableExtra("blert").getId());

		shadowOf(d).clickMenuItem(R.id.share_delete_blert);
		// Cancelling keeps BUCK shown; confirming moves to DUCKS and the server no longer finds
		// BUCK.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		AppHost.runServices();
		assertEquals(BUCK, body(d));
		shadowOf(d).clickMenuItem(R.id.share_delete_blert);
		assertEquals(d.getString(R.string.delete_this_blert), confirm(DialogInterface.BUTTON_POSITIVE));
		AppHost.runServices();
		assertEquals(DUCKS, body(d));
		assertEquals("0", value(buck(), "total_results"));
	}

	@Test
	public void aDeleteAnsweredAfterASwipeRemovesTheDeletedBlertAndKeepsTheShownOne() throws Exception {
		seed();
		signIn("hunter1");
		FSBlertDetailActivity d = detail(0);
		shadowOf(d).clickMenuItem(R.id.share_delete_blert);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// The swipe comes before the delete is answered, so the answer arrives while DUCKS is
		// already shown; DUCKS must stay and BUCK be gone.
		swipe(d, 300, 20);
		AppHost.runServices();
		assertEquals(DUCKS, body(d));
		assertEquals("0", value(buck(), "total_results"));
	}

	@Test
	public void answersThatComeWhileTheScreenIsStoppedBreakNothing() throws Exception {
		seed();
		signIn("hunter1");
		// Opened by token: the fetch dropped at the stop is sent again when the screen is back.
		detail = Robolectric.buildActivity(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(new Intent(), value(buck(), "token"))).setup();
		// Stopped before the fetch is answered, so the answer arrives while the screen is stopped.
		detail.pause().stop();
		AppHost.runServices();
		detail.restart().start().resume();
		AppHost.runServices();
		assertEquals(BUCK, body(detail.get()));
		assertEquals(View.INVISIBLE, vis(detail.get(), R.id.progress_bar));

		// A delete answered once the screen is back moves on; one answered while it is stopped
		// touches no fragment.
		postPhotoBlert(hunter, "Third blind");
		// main is still null here, so the feed is built now and includes the new "Third blind".
		FSBlertDetailActivity d = detail(0);
		shadowOf(d).clickMenuItem(R.id.share_delete_blert);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// The detail field now holds d's controller; the first delete is answered after the
		// resume, which moves on to BUCK.
		detail.pause().stop().restart().start().resume();
		AppHost.runServices();
		assertEquals(BUCK, body(d));
		shadowOf(d).clickMenuItem(R.id.share_delete_blert);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// The second delete is answered while stopped; only the server's record is checked
		// afterwards.
		detail.pause().stop();
		AppHost.runServices();
		detail.restart().start().resume();
		assertEquals("0", value(buck(), "total_results"));
	}

	@Test
	public void signedOutTheMenuCredAndCommentsAskToSignIn() throws Exception {
		seed();
		// Signed out: copy link, cred and comment each start the sign-in screen, and the cred
		// count stays 0 on screen and on the server.
		FSBlertDetailActivity d = detail(0);
		assertStarts(FSAuthActivity.class, menuClick(d, R.id.copy_share_url));
		assertStarts(FSAuthActivity.class, click(d, R.id.btn_top_give_cred));
		assertStarts(FSAuthActivity.class, click(d, R.id.btn_top_comment));
		assertEquals("Give cred (0)", text(d, R.id.btn_top_give_cred));
		assertEquals("0", value(buck(), "cred_count"));
	}

	@Test
	public void speciesLocationUserAndMapRowsOpenTheirScreens() throws Exception {
		seed();
		signIn("hunter1");
		FSBlertDetailActivity d = detail(0);
		// The species row opens a screen titled with the species name.
		assertEquals("Whitetail Deer", open(FSBlertGenericActivity.class, click(d, R.id.btn_bottom_specie)).getActionBar().getTitle().toString());
		Intent locale = click(d, R.id.btn_bottom_location);
		// The locale intent carries locale 2 from seed; each opened screen only has to set up
		// without failing.
		assertEquals(2, locale.<FSObject_Waterbody>getParcelableExtra("locale").getId());
		open(FSLocaleProfile3_3Activity.class, locale);
		Intent user = click(d, R.id.btn_top_user);
		assertEquals("hunter1", name(user));
		open(FSUserProfile2_1Activity.class, user);
		assertEquals(View.VISIBLE, vis(d, R.id.bottom_map_container));
		Intent map = click(d, R.id.btn_bottom_map);
		assertEquals(45.5, map.getDoubleExtra("latitude", 0), 1e-6);
		open(FSMapActivity.class, map);
	}

	/** Issue 38: the copy shown to the user signed in before is not kept for the next user. */
	@Test
	public void afterAnotherUsersCredTheAuthorSignedInOnTheSamePhoneGetsHerOwnPoint() throws Exception {
		// A fresh pair of users and one blert, with no seed, so the feed holds only teal_hen's.
		String teal = register("teal_hen");
		register("elk_tom");
		postPhotoBlert(teal, BUCK, "blert[waterbody_id]", "4", "blert[latitude]", "45.9", "blert[longitude]", "-90.5");
		signIn("elk_tom");
		// elk_tom's cred leaves the detail showing "Remove cred (1)" before the sign-out.
		click(detail(0), R.id.btn_top_give_cred);
		assertEquals("Remove cred (1)", text(detail.get(), R.id.btn_top_give_cred));
		FSAuthController.getInstance().logout();
		signIn("teal_hen");
		// Signed in as the author, the map row opens with her own blert's point, 45.9 / -90.5.
		Intent map = click(detail(0), R.id.btn_bottom_map);
		assertEquals(45.9, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(-90.5, map.getDoubleExtra("longitude", 0), 1e-6);
	}

	@Test
	public void goldAuthorPutsTheBlertInTheHighlightReel() throws Exception {
		seed();
		// Lets the stub accept the purchase; AppTest's @After turns it off again.
		StubServer.setPurchasesVerifiedForTest(true);
		call("POST", "/play_store_purchases/verify", hunter, "productId", "gold_membership_yearly", "token", "t1");
		signIn("hunter1");
		// The signed-in user's id, needed to query the featured list.
		String userId = "" + FSAuthController.getInstance().getUserId();
		FSBlertDetailActivity d = detail(0);
		assertEquals(View.VISIBLE, vis(d, R.id.view_top_highlight_reel_container));
		assertFalse(((CheckBox) d.findViewById(R.id.view_top_chk_highlight_reel)).isChecked());
		// Checking adds BUCK to the featured list; a reopened detail shows it checked, and
		// unchecking removes it.
		click(d, R.id.view_top_chk_highlight_reel);
		assertTrue(call("GET", "/blerts/featured", null, "user_id", userId).contains(BUCK));
		d = detail(0);
		assertTrue(((CheckBox) d.findViewById(R.id.view_top_chk_highlight_reel)).isChecked());
		click(d, R.id.view_top_chk_highlight_reel);
		assertFalse(call("GET", "/blerts/featured", null, "user_id", userId).contains(BUCK));
	}

	@Test
	public void nonGoldUserHasNoHighlightReelAndEndsAtTheGoldPrompt() throws Exception {
		seed();
		signIn("guide2");
		// Position 1 is DUCKS; the reverse fling reaches BUCK, where guide2, not gold, sees the
		// gold prompt instead of a map.
		FSBlertDetailActivity d = detail(1);
		assertEquals(DUCKS, body(d));
		assertEquals(View.GONE, vis(d, R.id.view_top_highlight_reel_container));
		fling(d, 20, 300);
		assertEquals(View.VISIBLE, vis(d, R.id.bottom_map_is_gold_container));
		assertStarts(FSGoldActivity.class, click(d, R.id.btn_bottom_map_is_gold));
	}

	@Test
	public void aBlertWithoutAUserIsNotTheSignedInUsers() throws Exception {
		register("hunter1");
		signIn("hunter1");
		// A blert whose user is JSON null must not count as the signed-in user's own.
		FSObject_Blert blert = new FSObject_Blert(new JsonReader(new StringReader("{\"id\":1,\"body\":\"Tracks\",\"user\":null}")));
		assertFalse(blert.isMyBlert());
	}
}
