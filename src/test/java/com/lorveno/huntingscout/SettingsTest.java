/*
 * Robolectric tests that drive the main screen's profile tab list by reading each row's title from
 * the adapter and tapping rows by title. They then check the intents, dialogs, toasts, sign-in
 * state and stub server records that each tap produces. The helpers share mMain and mList, which
 * openProfileTab sets, so it must run before rows, tapRow or browse. The invite tests register the
 * nested Contacts provider, and pick fills it before delivering a picker result so the share
 * screen's lookup finds that contact. The gold test flips the billing and server-verification
 * flags to move from an unpaid purchase to a verified one.
 */
package com.lorveno.huntingscout;

import static com.lorveno.huntingscout.AccountTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSAuthCreateAccountActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSSettingsListFragment;
import com.lorveno.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Issue 11: the Profile tab's settings list, its support and link rows, inviting friends, the gold upgrade. */
public class SettingsTest extends AppTest {

	/** The contacts provider the pickers answer from: one row (name, number or address) per data Uri. */
	public static class Contacts extends ContentProvider {
		/**
		 * Keyed by the whole data Uri, so a query answers only for a Uri that pick has stored; any
		 * other Uri gets no row.
		 */
		final Map<Uri, String[]> mRows = new HashMap<Uri, String[]>();

		/**
		 * Returning true marks the provider as loaded, so Robolectric can hand it queries.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Projection, selection and sort order are ignored: every query gets the same two columns,
		 * display name then DATA1. An unknown Uri yields an empty cursor rather than null.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1});
			if (mRows.containsKey(uri)) c.addRow(mRows.get(uri));
			return c;
		}
		/**
		 * Writes are never used by these tests, so each one does nothing and reports no change.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private FSMainActivity mMain;
	private ListView mList;

	/**
	 * Clicks the profile tab, then runs AppHost's services before fetching the list. The list
	 * comes from the fragment tagged "profile", so the cast fails if another fragment holds that
	 * tag.
	 */
	private void openProfileTab() throws Exception {
		mMain = open(FSMainActivity.class, new Intent());
		mMain.findViewById(R.id.tab_button_profile).performClick();
		AppHost.runServices();
		mList = ((FSSettingsListFragment) mMain.getSupportFragmentManager().findFragmentByTag("profile")).getListView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds each row view afresh with a null convertView and joins the titles with "|". Rows A, B
	 * and C give "A|B|C"; an empty adapter gives "".
	 */
	private String rows() {
		StringBuilder titles = new StringBuilder();
		Adapter adapter = mList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.append(i > 0 ? "|" : "").append(text(adapter.getView(i, null, mList), R.id.settings_cell_title));
		}
		return titles.toString();
	}

	private void tapRow(String title) {
		// The bar is escaped because split takes a regex. indexOf picks the first of any duplicate
		// titles, and a missing title fails the assertion with that title as its message.
		int position = Arrays.asList(rows().split("\\|")).indexOf(title);
		assertTrue(title, position >= 0);
		// The freshly built view is passed with its position doubling as the row id.
		mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, position);
		// Idling the main looper runs posted work, such as dialogs and activity starts, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the next started intent, which AccountTest.next checks against the expected activity
	 * class.
	 */
	private Intent tapRowOpens(String title, Class<?> expected) {
		tapRow(title);
		return next(mMain, expected);
	}

	/** Taps the row; answers the address of the browser it opens. */
	private String browse(String title) {
		tapRow(title);
		// getNextStartedActivity consumes the intent, so each call sees only what its own tap
		// started. If nothing was started, the next line throws on null.
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Only the "Share by" chooser is accepted, and the item must be one of its entries for the
	 * index lookup to land on it.
	 */
	private static void chooseItem(String item) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Share by", dialog.getTitle().toString());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signedOutTheProfileTabOpensSignInAndCreateAccount() throws Exception {
		openProfileTab();
		assertEquals("Sign in|Create account|FAQ|Support Hunting Scout|Rate Hunting Scout|Share Hunting Scout|Invite friends|"
				+ "Open FishingSkout|Links|About Hunting Scout|Send feedback|Terms of Service|Privacy Policy", rows());
		// Launching each returned intent shows the target screen can actually start from it.
		open(FSAuthLoginActivity.class, tapRowOpens("Sign in", FSAuthLoginActivity.class));
		open(FSAuthCreateAccountActivity.class, tapRowOpens("Create account", FSAuthCreateAccountActivity.class));
		assertEquals("https://www.example.com/huntingscout/faq", browse("FAQ"));
	}

	@Test
	public void signedInTheRowsOpenTheirScreensAndLogOutReturnsToSignedOut() throws Exception {
		register("hunter");
		signIn("hunter");
		openProfileTab();
		// Only the prefix is checked; the rows after it match the signed-out tail.
		assertTrue(rows(), rows().startsWith("Hunter settings|Edit profile|Private messages|Find friends|Change password|Log out|FAQ|Support"));
		tapRow("Hunter settings");
		// This row starts nothing, so there is no pending intent.
		assertNull(shadowOf(mMain).getNextStartedActivity());

		// Both rows open the same activity, and their intents decide which containers are shown:
		// the profile container is visible for editing and gone for the password change.
		Activity edit = open(FSAuthEditAccountActivity.class, tapRowOpens("Edit profile", FSAuthEditAccountActivity.class));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.auth_edit_profile_container).getVisibility());
		Activity password = open(FSAuthEditAccountActivity.class, tapRowOpens("Change password", FSAuthEditAccountActivity.class));
		assertEquals(View.GONE, password.findViewById(R.id.auth_edit_profile_container).getVisibility());
		assertEquals(View.VISIBLE, password.findViewById(R.id.auth_edit_password_container).getVisibility());
		open(FSActivityAndPrivateMessageActivity.class, tapRowOpens("Private messages", FSActivityAndPrivateMessageActivity.class));
		open(FSUserSearchActivity.class, tapRowOpens("Find friends", FSUserSearchActivity.class));

		// Logging out rebuilds the list in place and removes the stored token from the auth
		// preferences.
		tapRow("Log out");
		assertTrue(rows().startsWith("Sign in|Create account|FAQ|"));
		assertFalse(FSAuthController.getInstance().isAuthenticated());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE).contains("token"));
	}

	@Test
	public void supportAndLinkRowsOpenTheStoreTheOtherAppAndTheLinks() throws Exception {
		openProfileTab();
		assertEquals("https://play.google.com/store/apps/details?id=com.lorveno.huntingscout", browse("Rate Hunting Scout"));
		// The returned intent is unused, but tapRowOpens still asserts the activity class.
		tapRowOpens("Invite friends", FSShareActivity.class);
		// The other app's package is absent from Robolectric's package manager, so the tap shows a
		// toast instead of starting anything.
		tapRow("Open FishingSkout");
		assertEquals("FishingSkout is not installed.", ShadowToast.getTextOfLatestToast());
		assertEquals("https://www.example.com/huntingscout/about", browse("About Hunting Scout"));
		assertEquals("https://www.example.com/huntingscout/terms", browse("Terms of Service"));
		assertEquals("https://www.example.com/huntingscout/privacy", browse("Privacy Policy"));

		tapRow("Send feedback");
		Intent mail = shadowOf(mMain).getNextStartedActivity();
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals("Hunting Scout Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body starts with a newline, which leaves room above the version line.
		assertEquals("\nApp Version 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Returns null when the chosen item starts no activity.
	 */
	private Intent shareBy(String item) {
		tapRow("Share Hunting Scout");
		chooseItem(item);
		return shadowOf(mMain).getNextStartedActivity();
	}

	@Test
	public void shareTheAppCopiesTheLinkOrSendsItBySmsOrEmail() throws Exception {
		openProfileTab();
		String link = "https://play.google.com/store/apps/details?id=com.lorveno.huntingscout";
		// Copy starts nothing and puts the store link on the clipboard instead.
		assertNull(shareBy("Copy Share Url"));
		ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The telephony feature decides the SMS path: with it the SMS intent is started; without
		// it nothing starts and a toast explains why.
		shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent sms = shareBy("SMS");
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Check out my hunting on the Hunting Scout mobile app! " + link, sms.getStringExtra("sms_body"));
		shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertNull(shareBy("SMS"));
		assertEquals("Sending via SMS is not supported on this device.", ShadowToast.getTextOfLatestToast());

		Intent email = shareBy("Email");
		assertEquals("mailto:", email.getDataString());
		assertEquals("Invitation to join Hunting Scout", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Read as a CharSequence, and only the ending is fixed: the text must finish with the
		// store link.
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(link));
	}

	// ---- invite friends ----

	private Contacts mContacts;

	/**
	 * A fresh provider is registered under the contacts authority on every call, replacing
	 * mContacts, so rows from an earlier call are gone. It must exist before the screen opens so
	 * the screen's queries reach it.
	 */
	private FSShareActivity inviteFriends(String by) throws Exception {
		mContacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
		openProfileTab();
		FSShareActivity share = open(FSShareActivity.class, tapRowOpens("Invite friends", FSShareActivity.class));
		chooseItem(by);
		return share;
	}

	/** Answers the contact picker the screen opened with the contact of that data row. */
	private void pick(FSShareActivity share, int dataId, String name, String extra) {
		// Consumes the pending picker request, so each later pick needs a new request, such as one
		// queued by tapAdd.
		ShadowActivity.IntentForResult picker = shadowOf(share).getNextStartedActivityForResult();
		// The Uri is the data content Uri with the id appended, so id 2 ends in "/2".
		Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "" + dataId);
		// The row is stored before the result arrives so the screen's lookup of that Uri returns
		// it.
		mContacts.mRows.put(uri, new String[] {name, extra});
		shadowOf(share).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Taps the list's last row ("click to add"), which opens the picker again. */
	private static void tapAdd(FSShareActivity share) {
		ListView list = (ListView) share.findViewById(R.id.list_view);
		// The add row is always last, after the picked contacts.
		int last = list.getAdapter().getCount() - 1;
		assertEquals(share.getString(R.string.click_to_add), text(list.getAdapter().getView(last, null, list), android.R.id.text1));
		// A null view is enough here; the screen acts on the position alone.
		list.performItemClick(null, last, last);
	}

	private static String picked(FSShareActivity share) {
		ListView list = (ListView) share.findViewById(R.id.list_view);
		StringBuilder shown = new StringBuilder();
		// Stops before the final add row, and writes each picked row as "name extra;".
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append(text(row, R.id.name)).append(' ').append(text(row, R.id.extra)).append(';');
		}
		return shown.toString();
	}

	@Test
	public void inviteFriendsPicksContactsByPhoneOrEmailAndSendsTheInvitations() throws Exception {
		register("hunter");
		signIn("hunter");
		FSShareActivity bySms = inviteFriends("SMS");
		// Peeking leaves the picker request pending, so pick can still consume it.
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, shadowOf(bySms).peekNextStartedActivityForResult().intent.getType());
		pick(bySms, 1, "Dale", "555-0101");
		tapAdd(bySms);
		pick(bySms, 2, "Earl", "555-0102");
		assertEquals("Dale 555-0101;Earl 555-0102;", picked(bySms));
		shadowOf(bySms).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		// The stub server records one share per submit, listing the numbers comma-joined after the
		// channel name.
		assertEquals("[sms_application: 555-0101,555-0102]", server.getSharesForTest().toString());
		assertEquals("Contacts were invited successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(bySms.isFinishing());

		FSShareActivity byEmail = inviteFriends("Email");
		assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, shadowOf(byEmail).peekNextStartedActivityForResult().intent.getType());
		pick(byEmail, 3, "Vern", "vern@example.com");
		shadowOf(byEmail).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		// Index 1 is the email share; the SMS share from the first half sits at index 0.
		assertEquals("email_application: vern@example.com", server.getSharesForTest().get(1));
		assertTrue(byEmail.isFinishing());
	}

	@Test
	public void inviteFriendsSkipsATwiceChosenContactDropsATappedOneAndSendsNothingWithNoOne() throws Exception {
		FSShareActivity share = inviteFriends("SMS");
		pick(share, 1, "Dale", "555-0101");
		tapAdd(share);
		// A different data row with the same number is not added again, so duplicates are judged
		// by the number.
		pick(share, 4, "Dale at work", "555-0101");
		tapAdd(share);
		// A cancelled pick with null data leaves the list unchanged.
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Dale 555-0101;", picked(share));
		((ListView) share.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		assertEquals("", picked(share));

		// The toast is reset so the null check below proves the empty submit showed none.
		ShadowToast.reset();
		shadowOf(share).clickMenuItem(R.id.ab_menu_submit);
		AppHost.runServices();
		assertTrue(server.getSharesForTest().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		// With no one to invite, submit sends nothing and the screen stays open.
		assertFalse(share.isFinishing());

		// Choosing Cancel in the chooser closes the share screen.
		FSShareActivity cancelled = inviteFriends("Cancel");
		assertTrue(cancelled.isFinishing());
	}

	// ---- gold ----

	@Test
	public void aGoldPromptOpensTheGoldScreenABuyEndsUnpaidAndAVerifiedPurchaseMakesTheUserGold() throws Exception {
		// Another user posts a blert at fixed coordinates so the signed-in hunter has a detail
		// screen to open.
		String bob = register("bob");
		postBlert(bob, "Tracks by the creek", "blert[latitude]", "45.1", "blert[longitude]", "-93.2");
		register("hunter");
		signIn("hunter");
		// The user id and blert token are looked up through the stub server's API.
		String bobId = value(call("GET", "/users/find", null, "user_name", "bob"), "id");
		String token = value(call("GET", "/blerts/search", null, "user_id", bobId), "token");
		FSBlertDetailActivity detail = open(FSBlertDetailActivity.class, FSBlertDetailActivity.createBlertTokenIntent(
				new Intent(RuntimeEnvironment.getApplication(), FSBlertDetailActivity.class), token));
		// For a free user, the gold button on the detail screen opens the gold screen.
		detail.findViewById(R.id.btn_bottom_map_is_gold).performClick();
		FSGoldActivity gold = open(FSGoldActivity.class, next(detail, FSGoldActivity.class));
		ListView products = (ListView) gold.findViewById(R.id.gold_product_list);
		assertEquals(1, products.getAdapter().getCount());
		View product = products.getAdapter().getView(0, null, products);
		assertEquals("Hunting Scout Gold $9.99", text(product, R.id.gold_product_title) + " " + text(product, R.id.gold_product_price));

		// With the flags at their defaults, the buy completes unpaid: a toast, the screen stays
		// open and the account stays free.
		products.performItemClick(product, 0, 0);
		AppHost.runServices();
		assertEquals(gold.getString(R.string.gold_purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(gold.isFinishing());
		assertFalse(FSAuthController.getInstance().isGold());
		assertEquals("free", value(call("GET", "/users/find", null, "user_name", "hunter"), "account_level"));

		// Both flags are set, making the purchase paid and the server's check pass; only then is
		// gold granted.
		GoogleBillingApiV3.setPurchasesPaidForTest(true);
		StubServer.setPurchasesVerifiedForTest(true);
		products.performItemClick(product, 0, 0);
		AppHost.runServices();
		assertEquals("Gold Membership Activated", ShadowToast.getTextOfLatestToast());
		assertTrue(gold.isFinishing());
		assertTrue(FSAuthController.getInstance().isGold());
		assertEquals("gold", value(call("GET", "/users/find", null, "user_name", "hunter"), "account_level"));
		// Now that the user is gold, the same button starts nothing.
		detail.findViewById(R.id.btn_bottom_map_is_gold).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
