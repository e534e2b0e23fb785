/*
 * Robolectric tests of private messaging and the activity feed. Each test seeds the stub server
 * through the inherited call helper, opens the app's activities, lays them out at a fixed 480 by
 * 1600 pixels, and drives them with clicks, synthetic touches and menu items. A started activity
 * is caught with next, which checks its class, and is then opened with open. The fields are filled
 * by aliceWithMessagesFromBob, which each test calls before it reads them. Results are checked
 * both in the views and by asking the server again.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.views.FSConversationViewCell;
import com.lorveno.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 10: conversations, a thread (send, delete, flag, sender), the activity feed, the gold gate. */
public class MessagesTest extends AppTest {

	/**
	 * Values returned by register for each user, passed to call as the acting user; mBobId is
	 * bob's numeric id from /users/find.
	 */
	private String mAlice;
	private String mBob;
	private int mBobId;

	/** alice signed in; bob (another user) sends her the given messages. */
	private void aliceWithMessagesFromBob(String... bodies) throws Exception {
		mAlice = register("alice");
		mBob = register("bob");
		// Looked up with bob as the caller; userId does the same lookup with no caller.
		mBobId = Integer.parseInt(value(call("GET", "/users/find", mBob, "user_name", "bob"), "id"));
		for (String body : bodies) {
			// Bodies are sent in the given order, so the thread lists them oldest first. With no
			// bodies nothing is posted, which is how the activity-feed tests use this helper.
			call("POST", "/private_messages", mBob, "private_message[to_user_id]", "" + userId("alice"), "private_message[body]", body);
		}
		// alice signs in only after the messages exist, so the screens she opens afterwards can
		// load them.
		signIn("alice");
	}

	private int userId(String name) throws Exception {
		return Integer.parseInt(value(call("GET", "/users/find", null, "user_name", name), "id"));
	}

	/**
	 * Measures and lays out the whole window at exactly 480 by 1600 pixels so that a ListView
	 * creates row views that getChildAt can return, then calls AppHost.runServices.
	 */
	private static void layout(Activity a) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 1600);
		AppHost.runServices();
	}

	private static ListView list(Activity a) throws Exception {
		layout(a);
		// A second pass creates rows for data delivered by the first pass's services; after a
		// single pass getChildAt could still find no rows.
		layout(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The row the list shows for an adapter position. */
	private static View row(ListView list, int position) {
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one. For example, position 5 with first visible 3 is child 2. A position
		// off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void touch(View v, long down) {
		// A down at (5, 5) and an up 10 ms later form one short tap; the event times come from
		// down, not from the clock.
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void tap(View v) {
		touch(v, SystemClock.uptimeMillis());
		// Idling the main looper for 400 ms lets delayed callbacks posted by the touch run before
		// the test looks for a started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void doubleTap(View v) {
		long now = SystemClock.uptimeMillis();
		// Downs at now and now + 100, each followed by an up 10 ms later, land close together. Two
		// tap calls would instead put 400 ms of idling between them.
		touch(v, now);
		touch(v, now + 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent, meaning nothing was started, fails here with a NullPointerException
		// rather than an assertion message.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Messages screen on the conversations, then a tap on the first conversation. */
	private FSPrivateMessageActivity openThread() throws Exception {
		// The boolean chooses the starting tab: true gives the conversations, as here, and false
		// gives the activity feed, as the paging test uses.
		FSActivityAndPrivateMessageActivity messages = open(FSActivityAndPrivateMessageActivity.class, FSActivityAndPrivateMessageActivity.createIntent(
				new Intent(RuntimeEnvironment.getApplication(), FSActivityAndPrivateMessageActivity.class), true));
		// The newest conversation is first; in the tests that call this helper only bob has
		// written, so it is bob's thread.
		tap(row(list(messages), 0));
		return open(FSPrivateMessageActivity.class, next(messages, FSPrivateMessageActivity.class));
	}

	private static FSObject_PrivateMessage message(ListView list, int position) {
		// Reads the adapter's item rather than a shown row, so positions off screen can be checked
		// too.
		return (FSObject_PrivateMessage) list.getAdapter().getItem(position);
	}

	@Test
	public void settingsOpenTheConversationsAndATapOpensTheThread() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		String carol = register("carol");
		// carol writes after bob, so her conversation is listed first, above bob's.
		call("POST", "/private_messages", carol, "private_message[to_user_id]", "" + userId("alice"), "private_message[body]", "hey from carol");

		FSMainActivity main = open(FSMainActivity.class, new Intent());
		main.findViewById(R.id.tab_button_profile).performClick();
		ListView settings = list(main);
		// Row 2 of the Profile tab's settings list is Private messages; checking its title guards
		// the index used by the click below.
		assertEquals(main.getString(R.string.private_messages), text(row(settings, 2), R.id.settings_cell_title));
		settings.performItemClick(row(settings, 2), 2, 2);
		FSActivityAndPrivateMessageActivity messages = open(FSActivityAndPrivateMessageActivity.class, next(main, FSActivityAndPrivateMessageActivity.class));
		ListView conversations = list(messages);
		assertEquals(2, conversations.getAdapter().getCount());
		assertEquals("carol", text(row(conversations, 0), R.id.conversation_txt_username));
		assertEquals("hey from carol", text(row(conversations, 0), R.id.conversation_txt_body));
		assertEquals("bob", text(row(conversations, 1), R.id.conversation_txt_username));

		tap(row(conversations, 1));
		FSPrivateMessageActivity thread = open(FSPrivateMessageActivity.class, next(messages, FSPrivateMessageActivity.class));
		ListView pms = list(thread);
		assertEquals(1, pms.getAdapter().getCount());
		assertEquals("hi alice", text(row(pms, 0), R.id.left_private_message_txt_body));
		// A thread opened from the list is titled with both participants' names.
		assertEquals("alice, bob", thread.getActionBar().getTitle().toString());
	}

	@Test
	public void threadOpenedByAUserIdAndStoppedBeforeTheUserCameShowsItWhenBack() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		// setup runs create, start and resume at once. The thread is then paused and stopped, and
		// the services run while it is stopped, so the answer for mBobId arrives with no started
		// screen.
		ActivityController<FSPrivateMessageActivity> thread = Robolectric.buildActivity(FSPrivateMessageActivity.class,
				FSPrivateMessageActivity.createUserIdIntent(new Intent(RuntimeEnvironment.getApplication(), FSPrivateMessageActivity.class), mBobId)).setup();
		thread.pause().stop();
		AppHost.runServices();
		thread.restart().start().resume();
		AppHost.runServices();
		// Opened by a user id, the title is only the other user's name, unlike the "alice, bob"
		// title of a thread opened from the list.
		assertEquals("bob", thread.get().getActionBar().getTitle().toString());
		assertEquals("hi alice", message(list(thread.get()), 0).getBody());
	}

	@Test
	public void threadShowsTheNewestAtTheBottomAndOlderPagesAbove() throws Exception {
		String[] bodies = new String[25];
		for (int i = 0; i < bodies.length; i++) {
			bodies[i] = "m" + (i + 1);
		}
		aliceWithMessagesFromBob(bodies);
		ListView pms = list(openThread());
		// All 25 messages are in the adapter, m1 at position 0 and m25 last, so the newest is at
		// the bottom.
		assertEquals(25, pms.getAdapter().getCount());
		for (int i = 0; i < 25; i++) {
			assertEquals("m" + (i + 1), message(pms, i).getBody());
		}
	}

	@Test
	public void sendCountsTheCharactersAndAddsTheMessageAtTheBottom() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		FSPrivateMessageActivity thread = openThread();
		TextView count = (TextView) thread.findViewById(R.id.activity_private_message_count);
		EditText compose = (EditText) thread.findViewById(R.id.activity_private_message_edit_message);
		// The counter shows the text length, a line break and the limit 200: "0 /\n200" when empty
		// and "9 /\n200" for the 9 characters of "hello bob". It updates right after setText,
		// before any layout.
		assertEquals("0 /\n200", count.getText().toString());
		compose.setText("hello bob");
		assertEquals("9 /\n200", count.getText().toString());

		thread.findViewById(R.id.activity_private_message_btn_post).performClick();
		AppHost.runServices();
		ListView pms = list(thread);
		assertEquals(2, pms.getAdapter().getCount());
		// alice's own message uses the right-hand body view; bob's at position 0 uses the
		// left-hand one.
		assertEquals("hello bob", text(row(pms, 1), R.id.right_private_message_txt_body));
		assertEquals("", compose.getText().toString());
		// Checked from bob's side on the server; the quotes make it match the whole JSON string
		// value.
		assertTrue(call("GET", "/private_messages", mBob).contains("\"hello bob\""));
	}

	@Test
	public void anEmptyMessageIsRefusedAndTheComposeBoxStaysUsable() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		FSPrivateMessageActivity thread = openThread();
		View send = thread.findViewById(R.id.activity_private_message_btn_post);
		send.performClick();
		// The button turns off at the moment of the click; the refusal toast and its re-enabling
		// come only after AppHost.runServices.
		assertFalse(send.isEnabled());
		AppHost.runServices();
		assertEquals("Empty message: Write something first.", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isEnabled());
		assertTrue(thread.findViewById(R.id.activity_private_message_edit_message).isEnabled());
		assertEquals(1, list(thread).getAdapter().getCount());
		// The server still holds only bob's one message.
		assertEquals("1", value(call("GET", "/private_messages", mBob), "total_results"));
	}

	@Test
	public void doubleTapDeletesOnesOwnMessageAndFlagsAnothers() throws Exception {
		aliceWithMessagesFromBob("from bob");
		// alice's reply is posted before she opens the thread, so it is row 1, under bob's
		// message.
		call("POST", "/private_messages", mAlice, "private_message[to_user_id]", "" + mBobId, "private_message[body]", "from alice");
		FSPrivateMessageActivity thread = openThread();
		ListView pms = list(thread);
		View mine = row(pms, 1);
		doubleTap(mine);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.close_button).getVisibility());
		// On one's own message only close_button appears; flag_button stays INVISIBLE, which still
		// takes up layout space.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.flag_button).getVisibility());
		mine.findViewById(R.id.close_button).performClick();
		AppHost.runServices();
		// The list is read again after the delete before its rows are counted.
		pms = list(thread);
		assertEquals(1, pms.getAdapter().getCount());
		assertEquals("from bob", message(pms, 0).getBody());
		assertFalse(call("GET", "/private_messages", mAlice).contains("from alice"));

		View theirs = row(pms, 0);
		doubleTap(theirs);
		assertEquals(View.INVISIBLE, theirs.findViewById(R.id.close_button).getVisibility());
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.flag_button).getVisibility());
		theirs.findViewById(R.id.flag_button).performClick();
		AppHost.runServices();
		String held = call("GET", "/private_messages", mBob, "user_id", "" + userId("alice"));
		// Each flag is read from the nearest "flagged" key before that body in bob's view of the
		// thread, so "flagged" must come before the body in each message object. alice's delete
		// removed the message only from her side: bob still sees it, unflagged.
		assertEquals("true", value(held.substring(held.lastIndexOf("\"flagged\"", held.indexOf("\"from bob\""))), "flagged"));
		assertEquals("false", value(held.substring(held.lastIndexOf("\"flagged\"", held.indexOf("\"from alice\""))), "flagged"));
	}

	@Test
	public void aDeleteableConversationShowsItsDeleteButtonOnADoubleTap() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		call("POST", "/private_messages", mAlice, "private_message[to_user_id]", "" + mBobId, "private_message[body]", "hi bob");
		FSActivityAndPrivateMessageActivity messages = open(FSActivityAndPrivateMessageActivity.class, FSActivityAndPrivateMessageActivity.createIntent(
				new Intent(RuntimeEnvironment.getApplication(), FSActivityAndPrivateMessageActivity.class), true));
		// Row 0 is the conversation, whose body is alice's later reply.
		FSConversationViewCell cell = (FSConversationViewCell) row(list(messages), 0);
		assertEquals("hi bob", text(cell, R.id.conversation_txt_body));
		// The cell is made deleteable by hand; a first double tap shows close_button and a second
		// hides it again.
		cell.setIsDeleteable(true);
		doubleTap(cell);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.close_button).getVisibility());
		doubleTap(cell);
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.close_button).getVisibility());
	}

	@Test
	public void tappingAMessageOpensItsSendersProfile() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		FSPrivateMessageActivity thread = openThread();
		// Row 0 is bob's message, so the tap opens bob's profile.
		tap(row(list(thread), 0));
		FSUserProfile2_1Activity profile = open(FSUserProfile2_1Activity.class, next(thread, FSUserProfile2_1Activity.class));
		assertEquals("bob", profile.getActionBar().getTitle().toString());
	}

	@Test
	public void activityTabListsRecentActivityAndARowOpensItsBlertOrUser() throws Exception {
		aliceWithMessagesFromBob();
		int blert = postBlert(mAlice, "Buck at dawn");
		// bob follows first and comments afterwards, so the comment is the newer row and is listed
		// first.
		call("POST", "/users/follow", mBob, "followed_user_id", "" + userId("alice"), "follow_status", "1");
		call("POST", "/comments", mBob, "blert_id", "" + blert, "comment[body]", "nice buck");
		FSActivityAndPrivateMessageActivity screen = open(FSActivityAndPrivateMessageActivity.class, FSActivityAndPrivateMessageActivity.createIntent(
				new Intent(RuntimeEnvironment.getApplication(), FSActivityAndPrivateMessageActivity.class), true));
		// This button switches the screen from the conversations to the activity feed.
		screen.findViewById(R.id.activity_and_pm_activity_button).performClick();
		AppHost.runServices();
		ListView rows = list(screen);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("bob commented on your blert: nice buck", text(row(rows, 0), R.id.activity_txt_body));
		assertEquals("bob started following you.", text(row(rows, 1), R.id.activity_txt_body));

		rows.performItemClick(row(rows, 0), 0, 0);
		// The blert detail screen is not built; its intent carries the blert as the parcelable
		// "blert" extra.
		FSObject_Blert opened = next(screen, FSBlertDetailActivity.class).getParcelableExtra("blert");
		assertEquals("Buck at dawn", opened.getBody());
		rows.performItemClick(row(rows, 1), 1, 1);
		FSUserProfile2_1Activity profile = open(FSUserProfile2_1Activity.class, next(screen, FSUserProfile2_1Activity.class));
		assertEquals("bob", profile.getActionBar().getTitle().toString());
	}

	/** S3: page 2 loads; the stored start_date hides nothing on page 2 or on a second visit. */
	@Test
	public void activityPagesByAHundredAndASecondVisitStillShowsIt() throws Exception {
		aliceWithMessagesFromBob();
		int blert = postBlert(mAlice, "Buck at dawn");
		// The 105 comments become 105 activity rows, newest first (c105 at the top, c1 at the
		// bottom).
		for (int i = 1; i <= 105; i++) {
			call("POST", "/comments", mBob, "blert_id", "" + blert, "comment[body]", "c" + i);
		}
		Intent intent = FSActivityAndPrivateMessageActivity.createIntent(new Intent(RuntimeEnvironment.getApplication(), FSActivityAndPrivateMessageActivity.class), false);
		ListView rows = list(open(FSActivityAndPrivateMessageActivity.class, intent));
		assertEquals(100, rows.getAdapter().getCount());
		// Selecting row 99, the last one on the first page, then laying out again loads the next
		// page; the list's context is the activity.
		rows.setSelection(99);
		rows = list((Activity) rows.getContext());
		assertEquals(105, rows.getAdapter().getCount());
		// Position 104 is the oldest row, c1, so page 2 added the remaining 5.
		assertEquals("bob commented on your blert: c1", ((FSObject_Activity) rows.getAdapter().getItem(104)).getBody());

		// A new screen built from the same intent again starts with the first 100 rows, newest on
		// top.
		rows = list(open(FSActivityAndPrivateMessageActivity.class, intent));
		assertEquals(100, rows.getAdapter().getCount());
		assertEquals("bob commented on your blert: c105", text(row(rows, 0), R.id.activity_txt_body));
	}

	@Test
	public void messagingFromAProfileStaysBehindTheGoldCheck() throws Exception {
		aliceWithMessagesFromBob("hi alice");
		// Purchase verification is on only for bob's verify call, so bob becomes gold while
		// alice's later purchases are refused by the server until it is turned on again.
		StubServer.setPurchasesVerifiedForTest(true);
		call("POST", "/play_store_purchases/verify", mBob, "packageName", "com.lorveno.huntingscout", "productId", "gold_membership_yearly",
				"token", "bobs-receipt", "purchase_date", "2025-01-01T00:00:00Z");
		StubServer.setPurchasesVerifiedForTest(false);
		FSUserProfile2_1Activity profile = open(FSUserProfile2_1Activity.class, FSUserProfile2_1Activity.createUserIdIntent(
				new Intent(RuntimeEnvironment.getApplication(), FSUserProfile2_1Activity.class), mBobId));
		layout(profile);
		// The item is visible because bob is gold, yet clicking it starts only the gold screen,
		// since alice is not gold.
		assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.action_private_message).isVisible());
		shadowOf(profile).clickMenuItem(R.id.action_private_message);
		FSGoldActivity gold = open(FSGoldActivity.class, next(profile, FSGoldActivity.class));
		assertNull(shadowOf(profile).getNextStartedActivity());

		ListView products = (ListView) gold.findViewById(R.id.gold_product_list);
		layout(gold);
		// First attempt: the billing stub reports the purchase as unpaid, which gives the
		// not-completed toast.
		products.performItemClick(products.getChildAt(0), 0, 0);
		AppHost.runServices();
		assertEquals(gold.getString(R.string.gold_purchase_not_completed), ShadowToast.getTextOfLatestToast());
		// Second attempt: paid, but the server refuses verification, so alice stays non-gold and
		// the menu item again leads to the gold screen.
		GoogleBillingApiV3.setPurchasesPaidForTest(true);
		products.performItemClick(products.getChildAt(0), 0, 0);
		AppHost.runServices();
		assertEquals("The purchase could not be verified with Google Play.", ShadowToast.getTextOfLatestToast());
		assertFalse(FSAuthController.getInstance().isGold());
		shadowOf(profile).clickMenuItem(R.id.action_private_message);
		next(profile, FSGoldActivity.class);

		StubServer.setPurchasesVerifiedForTest(true);
		products.performItemClick(products.getChildAt(0), 0, 0);
		AppHost.runServices();
		// With verification on the purchase succeeds and the gold screen finishes itself; the next
		// click on the menu item opens the thread with bob.
		assertTrue(gold.isFinishing());
		shadowOf(profile).clickMenuItem(R.id.action_private_message);
		FSPrivateMessageActivity thread = open(FSPrivateMessageActivity.class, next(profile, FSPrivateMessageActivity.class));
		assertEquals("bob", thread.getActionBar().getTitle().toString());
		assertEquals("hi alice", message(list(thread), 0).getBody());
		((EditText) thread.findViewById(R.id.activity_private_message_edit_message)).setText("hi bob");
		thread.findViewById(R.id.activity_private_message_btn_post).performClick();
		AppHost.runServices();
		assertTrue(call("GET", "/private_messages", mBob).contains("\"hi bob\""));
	}
}
