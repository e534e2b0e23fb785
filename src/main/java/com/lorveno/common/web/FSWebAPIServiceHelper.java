/*
 * Turns API calls into HTTP request intents for the FSWebAPIAccess service and routes the results
 * back to the objects that asked for them. Each call method builds its parameters, usually through
 * one of the two encoders that add the sport string. It composes a URL under the current base URL
 * and "/api/v3", and calls createStatusObject, which derives a requester ID from URL, body and
 * method and files the caller under it in the shared delegate table. It then starts the service
 * with that ID and returns the ID. onReceiveResult later shows toasts or server messages, calls
 * every delegate filed under the result's ID and removes the entry; cancelling an ID removes it
 * early.
 */
package com.lorveno.common.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.utilities.DeviceUuidFactory;
import com.lorveno.common.utilities.FSUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Each request intent is handed this instance through createIntentRequest or
 * createMultipartIntentRequest, which is how results come back to onReceiveResult as a
 * FPSWebAPIResultReceiver.Receiver; most callers reach the instance through the static
 * getInstance/setInstance pair.
 */
public class FSWebAPIServiceHelper implements FPSWebAPIResultReceiver.Receiver {

	/////////////////////////////////////////////////////////////////////////////////////////
	// Types
	/////////////////////////////////////////////////////////////////////////////////////////

	public interface WebServiceHelperCallback {

		/**
		 * Called from onReceiveResult once for each delegate registered under the ID. It gets the
		 * ID the call method returned, the service's result code, the responseType read from the
		 * result bundle and the parsed response, which is null for every result code other than
		 * HTTP_SUCCESS.
		 */
		void dataReceived(String requesterObjId, int responseCode, int responseType,
				FSResponse response);

	}

	/**
	 * One file part of a multipart body: name and filename go into MULTIPART_FILE_HEADER, the
	 * content type into its Content-Type line, and the bytes follow unchanged. The constructor
	 * keeps the array reference it is given, and the body is built from it right away by
	 * formMultipartBodyDataFromBundle.
	 */
	class MultipartObject {
		private String mName = null;
		private String mFilename = null;
		private String mContentType = null;
		private byte[] mData = null;

		public MultipartObject(String name, String filename, String contentType, byte[] data) {
			mName = name;
			mFilename = filename;
			mContentType = contentType;
			mData = data;
		}

		public String getName() {
			return mName;
		}

		public String getFilename() {
			return mFilename;
		}

		public String getContentType() {
			return mContentType;
		}

		public byte[] getData() {
			return mData;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////////////////

	public final static String FS_STAGING_SERVER_ADDRESS = "https://staging.service.example";

	/**
	 * getFullUrl prefixes every path below with the current base URL plus "/api/v3"; the
	 * constructor picks this production value, and setBaseURL can swap in the staging one or any
	 * other base.
	 */
	public final static String FS_PRODUCTION_SERVER_ADDRESS = "https://production.service.example";

	/**
	 * The paths below start with a slash so they can follow the version segment directly; the few
	 * without one get "/" prepended where they are used.
	 */
	private static final String FS_API_LOGIN = "/auth/login";

	private static final String FS_API_CREATE_ACCOUNT = "/auth/register";

	private static final String FS_API_UPDATE_ACCOUNT = "/auth/update";

	private static final String FS_API_PUSH_TOKEN = "/auth/push_token";

	private static final String FS_API_BLERT = "/blerts";

	private static final String FS_API_BLERT_LOOKUP = "/blerts/lookup";

	private static final String FS_API_BLERT_NEAR_ME = "/blerts/nearme";

	private static final String FS_API_BLERT_POPULAR = "/blerts/popular";

	private static final String FS_API_BLERT_FEATURED = "/blerts/featured";

	private static final String FS_API_BLERT_SEARCH = "/blerts/search";

	private static final String FS_API_BLERT_SET_CRED = "/blerts/set_cred";

	private static final String FS_API_BLERT_CHECK_CRED = "/blerts/check_cred";

	private static final String FS_API_BLERT_GET_CREDDERS = "/blerts/get_credders";

	private static final String FS_API_BLERT_BUILD_SHARE_EMAIL = "/blerts/build_share_email";

	private static final String FS_API_BLERT_CREATE_PHOTO = "/blerts/create_photo";

	private static final String FS_API_BLERT_FLAGS = "/flags";

	private static final String FS_API_BLERT_FEED = "/blerts/feed";

	/**
	 * A %d template filled with the blert ID by String.format, e.g. 42 gives "/blerts/42/feature";
	 * the add and remove highlight calls share this URL and differ only in HTTP method.
	 */
	private static final String FS_API_BLERT_FEATURE_CHANGE = "/blerts/%d/feature";

	private static final String FS_API_COMMENT_SEARCH = "/comments/search";

	private static final String FS_API_COMMENT = "/comments";

	private static final String FS_API_CHANNELS = "/channels";

	private static final String FS_API_REGIONS = "/regions";

	private static final String FS_API_SPECIES = "/species";

	/**
	 * Public and ending in a slash because callers pass it as a targetType: setFollowStatus,
	 * getFollowStatus and getDetails compare against it with equals, and getStats and getDetails
	 * append the numeric ID right after the slash.
	 */
	public static final String FS_API_LOCALES = "/locales/";

	private static final String FS_API_LOCALES_BBOX = "/locales/bbox";

	/**
	 * Filled with the locale ID, e.g. 7 gives "/locales/7/featured_blerts", before the query
	 * string is appended.
	 */
	private static final String FS_API_LOCALES_FEATURED_BLERTS = "/locales/%d/featured_blerts";

	private static final String FS_API_LOCALES_NEARME = "/locales/nearme";

	private static final String FS_API_MAPS = "/maps";

	private static final String FS_API_USERS_FIND = "/users/find";

	private static final String FS_API_USERS_SEARCH = "/users/search";

	/**
	 * Same targetType role as FS_API_LOCALES; with getStats, "/users/" plus ID 42 plus "/stats"
	 * becomes "/users/42/stats".
	 */
	public static final String FS_API_USERS = "/users/";

	private static final String FS_API_USERS_MUTE = "/users/mute";

	private static final String FS_API_USERS_MUTED_BY = "/users/muted_by";

	private static final String FS_API_USERS_MUTED_FOR = "/users/muted_for";

	private static final String FS_API_USERS_MUTE_STATUS = "/users/mute_status";

	/**
	 * These four are suffixes, appended to FS_API_USERS or FS_API_LOCALES rather than used alone.
	 */
	private static final String FS_API_FOLLOW = "/follow";

	private static final String FS_API_FOLLOWED_BY = "/followed_by";

	private static final String FS_API_FOLLOWER_OF = "/follower_of";

	private static final String FS_API_FOLLOW_STATUS = "/follow_status";

	private static final String FS_API_STATS = "/stats";

	private static final String FS_API_DETAILS = "/details";

	private static final String FS_API_PRIVATE_MESSAGES = "/private_messages";

	private static final String FS_API_PRIVATE_MESSAGES_LAST_CHECKED = "/private_messages/received_since_last_checked";

	private static final String FS_API_CONVERSATIONS = "/conversations";

	private static final String FS_API_CONVERSATIONS_SEARCH = "/conversations/search";

	/**
	 * Unlike the paths above, the two purchase paths and the two shares paths carry no leading
	 * slash, so getPlayStoreProducts, validateGold and both invite methods prepend "/" before
	 * calling getFullUrl.
	 */
	private static final String FS_API_PLAY_STORE_PURCHASES = "play_store_purchases";

	private static final String FS_API_PLAY_STORE_PURCHASES_VERIFY = "play_store_purchases/verify";

	private static final String FS_API_ACTIVITY_RECENT = "/activities/recent";

	private static final String FS_API_SHARES_EMAIL_APPLICATION = "shares/email_application";

	private static final String FS_API_SHARES_SMS_APPLICATION = "shares/sms_application";

	/**
	 * Content type for every call whose parameters come from formParameterStringFromBundle,
	 * whether they travel in the query of a GET or in the body of a POST or PUT.
	 */
	protected final static String NORMAL_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * The content type header and every part delimiter below embed this one token, so the server
	 * can split the body only if all of them use the same value.
	 */
	protected final static String BOUNDARY = "afgadfgere56w5yeh45w";

	protected final static String MULTIPART_CONTENT_TYPE = "multipart/form-data; boundary="
			+ BOUNDARY;

	protected final static String MULTIPART_START_TAG = "\r\n--" + BOUNDARY + "\r\n";

	/**
	 * Written once after the last part; the "--" after the token marks the end of the whole body.
	 */
	protected final static String MULTIPART_END_TAG = "\r\n--" + BOUNDARY + "--\r\n";

	/**
	 * Header for a plain form field, where %s takes the Bundle key. It begins with CRLF, so each
	 * field value is ended by the CRLF that opens the next header or the end tag.
	 */
	protected final static String MULTIPART_ITEM_HEADER = "\r\n--" + BOUNDARY + "\r\n"
			+ "Content-Disposition: form-data; name=\"%s\"\r\n\r\n";

	/**
	 * Header for a file part; the three %s take field name, filename and content type, in that
	 * order, from a MultipartObject.
	 */
	protected final static String MULTIPART_FILE_HEADER = "\r\n--" + BOUNDARY + "\r\n"
			+ "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
			+ "Content-Type: %s\r\n\r\n";

	protected final static String MULTIPART_LINE_DELIMETER = "\r\n";

	/////////////////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////////////////

	// Global FSWebAPIServiceHelper instance, since it's used by many classes
	private static FSWebAPIServiceHelper mInstance = null;

	// Main activity context
	private Context mMainContext = null;

	/**
	 * Read once from the sport string resource in the constructor; both encoders add it under the
	 * key "sport" to every request they build.
	 */
	private String mSport = null;

	/**
	 * Set once the no-network toast has been shown and cleared by any other result, so a run of
	 * consecutive no-network or unreachable results shows the toast only for the first of them.
	 */
	private boolean mDidAlertNoNetwork = false;

	/**
	 * Changing it affects only URLs built afterwards; requester IDs already handed out keep the
	 * old base inside them.
	 */
	private String mBaseUrl = null;

	// Hash table used to hold delegates
	private Hashtable<String, ArrayList<WebServiceHelperCallback>> mDelegateTable = new Hashtable<String, ArrayList<WebServiceHelperCallback>>();

	/**
	 * IDs cancelled through cancelAPICallIfNotAlreadyInProgress; checkIfCancelled reports and
	 * removes one, so each cancel is seen by at most one check.
	 */
	private HashSet<String> mCancelledAPICalls = new HashSet<String>();

	/**
	 * A single-permit fair semaphore used as a lock around every read and write of
	 * mCancelledAPICalls.
	 */
	private Semaphore mCancelMutex = new Semaphore(1, true);

	/////////////////////////////////////////////////////////////////////////////////////////
	// Constructor/Destructor
	/////////////////////////////////////////////////////////////////////////////////////////

	public FSWebAPIServiceHelper(Context context) {
		// The context is kept for the helper's whole lifetime: it is used for resources here and
		// in baseAppUrl, to start the service for every call, and for the toasts in
		// onReceiveResult.
		mMainContext = context;
		// getResources is called on the context right away, so a null context throws a
		// NullPointerException here.
		mSport = mMainContext.getResources().getString(R.string.sport);

		// Set the system wide host
		mBaseUrl = FS_PRODUCTION_SERVER_ADDRESS;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Accessors
	/////////////////////////////////////////////////////////////////////////////////////////

	public static FSWebAPIServiceHelper getInstance() {
		// Returns null until setInstance has been called; nothing in this class calls setInstance,
		// so the code that creates the helper must register it.
		return mInstance;
	}

	public static void setInstance(FSWebAPIServiceHelper instance) {
		mInstance = instance;
	}

	public String getBaseURL() {
		return mBaseUrl;
	}

	public void setBaseURL(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/**
	 * Fixed version segment that getFullUrl inserts between "/api/" and the call path.
	 */
	private static String getAPIVersion() {
		return "v3";
	}

	/**
	 * Plain concatenation, e.g. "/regions?page=1&..." becomes base + "/api/v3/regions?page=1&...".
	 * A GET query is part of apiCall, so it ends up in the requester ID as well.
	 */
	private String getFullUrl(String apiCall) {
		return getBaseURL() + "/api/" + getAPIVersion() + apiCall;
	}

	/**
	 * Reads the app URL string resource through the stored context; no request URL in this class
	 * is built from it.
	 */
	public String baseAppUrl() {
		return mMainContext.getResources().getString(R.string.app_url);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Helpers
	/////////////////////////////////////////////////////////////////////////////////////////	

	/*
	 * Create a status object based on the requesting object and API call information
	 * Add the requester to the listener table
	 */
	private String createStatusObject(WebServiceHelperCallback requester, String fullUrl,
			String paramString, String requestMethod) {
		// Build unique ID based on URL (and params, if set, and the requestMethod)
		String requesterObjId = fullUrl + paramString + requestMethod;

		// Add the listener to the HashTable
		addListener(requester, requesterObjId);

		// The ID is plain concatenation, e.g. URL ".../blerts/42" + "" + "DELETE" gives
		// ".../blerts/42DELETE". Two calls with the same URL, body and method get the same ID and
		// so share one delegate list; both requesters are notified when the first response
		// arrives, and the entry is then removed.
		return requesterObjId;
	}

	/*
	 * Forms a parameter string from the passed Bundle
	 */
	private String formParameterStringFromBundle(Bundle params) {
		// Add the sport to the params
		params.putString("sport", mSport);

		// URL-encode the keys and values so the string can be used in a URL
		String paramString = "";
		// Counts pairs actually written, not keys visited, so a skipped null value never leaves a
		// leading or doubled "&".
		int iteration = 0;
		// Because "sport" was just put into params, the caller's Bundle is changed too, and the
		// string is never empty.
		// A key whose value is null is left out.
		Set<String> keys = params.keySet();
		// Pairs come out in whatever order keySet iterates; this method does not sort them.
		for (String key : keys) {
			if (params.getString(key) == null)
				continue;
			if (iteration > 0)
				paramString += "&";

			try {
				// Key and value are both form-encoded as UTF-8, so "user[email]" goes out as
				// "user%5Bemail%5D" and a space in a value becomes "+".
				String pair = String.format("%s=%s", URLEncoder.encode(key, "UTF-8"),
						URLEncoder.encode(params.getString(key), "UTF-8"));
				paramString += pair;
			} catch (Exception e) {
				// The catch discards every pair built so far, so the request goes out with no
				// parameters at all, not even "sport".
				paramString = "";
				break;
			}

			iteration++;
		}

		// Example: page="2" and sport="x" give "page=2&sport=x", or the same pairs in the other
		// order. GET callers append the string after "?", and POST and PUT callers send it as the
		// body.
		return paramString;
	}

	/*
	 * Form a multipart/form-data body of byte data from
	 * a Bundle and any MultipartObjects
	 */
	private byte[] formMultipartBodyDataFromBundle(Bundle params,
			ArrayList<MultipartObject> multiObjects) {
		// Add the sport to the post data
		params.putString("sport", mSport);

		// Set up the regular post data
		String plainData = "";
		// Each field becomes its item header followed by the raw value. Values are not
		// URL-encoded, and a null value would turn into the text "null", so callers put only
		// non-null strings.
		for (String key : params.keySet()) {
			plainData += String.format(MULTIPART_ITEM_HEADER, key);
			plainData += params.getString(key);
		}
		// getBytes turns the text fields into bytes with the platform default charset.
		byte[] plainBytes = plainData.getBytes();

		// Headers for multiparts
		int length = plainBytes.length;
		// Headers and data are collected first so the exact array size is known before anything is
		// copied; length already holds the field bytes at this point.
		ArrayList<String> multiHeaders = new ArrayList<String>();
		ArrayList<byte[]> multiDatas = new ArrayList<byte[]>();
		for (MultipartObject multiObject : multiObjects) {
			String multiHeader = String.format(MULTIPART_FILE_HEADER, multiObject.getName(),
					multiObject.getFilename(), multiObject.getContentType());

			multiHeaders.add(multiHeader);
			multiDatas.add(multiObject.getData());

			// Running total: 100 bytes of fields, a 150-character file header and a 2000-byte
			// image give 2250, and the end tag's length is added when the array is allocated.
			length += multiHeader.length();
			length += multiObject.getData().length;
		}

		String footer = MULTIPART_END_TAG;
		// The array is sized once for fields, file parts and end tag, and each arraycopy below
		// advances lengthPtr by the same amount that was added to length for that piece.
		byte[] returnData = new byte[length + footer.length()];

		int lengthPtr = 0;
		// Order in the body: all plain fields first, then each file part in list order, then the
		// end tag.
		System.arraycopy(plainBytes, 0, returnData, lengthPtr, plainBytes.length);
		lengthPtr += plainBytes.length;

		for (int i = 0; i < multiHeaders.size(); i++) {
			String header = multiHeaders.get(i);
			byte[] data = multiDatas.get(i);

			System.arraycopy(header.getBytes(), 0, returnData, lengthPtr, header.length());
			lengthPtr += header.length();
			System.arraycopy(data, 0, returnData, lengthPtr, data.length);
			lengthPtr += data.length;
		}

		// With an empty multiObjects list, as when createUser gets no image, the body is just the
		// fields followed by the end tag.
		System.arraycopy(footer.getBytes(), 0, returnData, lengthPtr, footer.length());

		return returnData;
	}

	/* Adds a listener to the delegate hash, for the associated request obj id */
	public void addListener(WebServiceHelperCallback requester, String requesterObjId) {
		// A null requester, as flagBlert passes, registers nothing, so that call's result reaches
		// no delegate after the toast and message handling in onReceiveResult.
		if (requester == null || requesterObjId == null)
			return;

		ArrayList<WebServiceHelperCallback> listOfDelegates;

		if (mDelegateTable.containsKey(requesterObjId)) {
			listOfDelegates = mDelegateTable.get(requesterObjId);
		} else {
			listOfDelegates = new ArrayList<WebServiceHelperCallback>();
		}

		// The same requester asking twice under one ID is stored once, so it gets one dataReceived
		// per response, not two.
		if (!listOfDelegates.contains(requester)) {
			listOfDelegates.add(requester);
		}

		// The put matters only for a new list; for an existing one it stores the same reference
		// again.
		mDelegateTable.put(requesterObjId, listOfDelegates);
	}

	/* Removes a listener from the delegate hash, for the associated request obj id */
	public void removeListener(WebServiceHelperCallback requester, String requesterObjId) {
		// Unknown IDs, including ones already answered or cancelled, are ignored.
		if (requester == null || requesterObjId == null
				|| !mDelegateTable.containsKey(requesterObjId))
			return;

		ArrayList<WebServiceHelperCallback> listOfDelegates;

		listOfDelegates = mDelegateTable.get(requesterObjId);

		listOfDelegates.remove(requester);

		// Dropping an emptied list means onReceiveResult's containsKey check fails for this ID, so
		// a late response reaches no one and leaves nothing behind in the table.
		if (listOfDelegates.size() == 0) {
			mDelegateTable.remove(requesterObjId);
		}
	}

	/**
	 * Marks an ID cancelled and drops every delegate waiting on it, so a later response for that
	 * ID calls no one. Nothing here reaches the service; the recorded ID only waits to be consumed
	 * by checkIfCancelled.
	 */
	public void cancelAPICallIfNotAlreadyInProgress(String requesterObjId) {
		if (requesterObjId == null) {
			return;
		}

		try {
			// If the thread is interrupted while waiting, the ID is not recorded, but the
			// delegates below are still removed.
			mCancelMutex.acquire();
			mCancelledAPICalls.add(requesterObjId);
			mCancelMutex.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mDelegateTable.containsKey(requesterObjId)) {
			mDelegateTable.remove(requesterObjId);
		}
	}

	/**
	 * Returns true at most once per cancel: a hit removes the ID from the set, so a second check
	 * for the same ID returns false unless it was cancelled again. An interrupt while waiting also
	 * yields false.
	 */
	public boolean checkIfCancelled(String requesterObjId) {
		boolean returnValue = false;

		try {
			mCancelMutex.acquire();

			// A null ID is simply not found, because cancelAPICallIfNotAlreadyInProgress never
			// adds null.
			if (mCancelledAPICalls.contains(requesterObjId)) {
				mCancelledAPICalls.remove(requesterObjId);

				returnValue = true;
			}

			mCancelMutex.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Starts the service with the caller's context, not the stored one. No requester ID or
	 * delegate is registered for this intent.
	 */
	public void flushCache(Context context) {
		// Create intent asking the API service to flush its cache
		Intent i = new Intent(context, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentCacheFlush(i);
		context.startService(i);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Blert API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getBlertFromToken(WebServiceHelperCallback requester, String token,
			boolean shouldCache, boolean displayError) {
		// The pattern shared by the GET calls below: parameters go into the query, the post string
		// stays empty, the ID is URL + "" + "GET", and an int "responseType" extra rides on the
		// intent, while onReceiveResult passes on the responseType it finds in the result.
		Bundle params = new Bundle();
		params.putString("token", token);

		String paramString = formParameterStringFromBundle(params);

		// The token is URL-encoded inside paramString, so reserved characters in it cannot split
		// the query.
		String fullUrl = getFullUrl(FS_API_BLERT_LOOKUP + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		// createIntentRequest receives this helper as the result receiver, together with the ID
		// under which the requester was filed just above.
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 1);
		// The service is started only after the requester is in the table, so even a very fast
		// result finds it.
		mMainContext.startService(i);

		// Callers keep this ID to call removeListener or cancelAPICallIfNotAlreadyInProgress
		// later.
		return requesterObjId;
	}

	public String getBlertsNearMe(WebServiceHelperCallback requester, double latitude,
			double longitude, int page, int resultsPerPage, boolean shouldCache,
			boolean displayError) {
		Bundle params = new Bundle();
		// String.valueOf on a double gives Java's shortest round-trip text, e.g. 40.5 gives "40.5"
		// and 0.0001 gives "1.0E-4".
		params.putString("latitude", String.valueOf(latitude));
		params.putString("longitude", String.valueOf(longitude));
		// 48 + 24 * 1 evaluates to 72, so every call asks for hours_ago=72.
		params.putString("hours_ago", String.valueOf(48 + (24 * 1)));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_NEAR_ME + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertPopular(WebServiceHelperCallback requester, int page, int resultsPerPage,
			boolean shouldCache, boolean displayError) {
		// There are no position keys, so only page, results_per_page and sport make up the query
		// and the ID.
		Bundle params = new Bundle();
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_POPULAR + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertSearchUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		// Several methods share the search endpoint and differ only in their filter keys; here the
		// only filter is user_id.
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsCreddedByUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		// Adds the literal "true" to the same search as getBlertSearchUser, which gives a
		// different URL and therefore a separate requester ID.
		params.putString("credded", "true");
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsSharedByUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		// has_shared_loc is sent as "1", whereas the credded filter above uses "true".
		params.putString("has_shared_loc", "1");
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsSharedAtLocale(WebServiceHelperCallback requester, int localeId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// The locale ID travels under the key waterbody_id, the same key getBlertSearchWaterbody
		// uses.
		params.putString("waterbody_id", String.format("%d", localeId));
		params.putString("has_shared_loc", "1");
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getHighlightReelBlertsForUser(WebServiceHelperCallback requester, int userId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// Uses the featured path with a user_id query; the locale variant below puts its ID into
		// the path instead.
		String fullUrl = getFullUrl(FS_API_BLERT_FEATURED + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getHighlightReelBlertsForLocale(WebServiceHelperCallback requester,
			int localeId, int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// The locale ID goes into the path through the %d template and is not in the query, e.g.
		// locale 7 gives "/locales/7/featured_blerts?page=...".
		String fullUrl = getFullUrl(String.format(FS_API_LOCALES_FEATURED_BLERTS, localeId) + "?"
				+ paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsWithIntelByUser(WebServiceHelperCallback requester, int userId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		// has_intel=1 is combined with user_id here; getBlertsWithIntelAtLocale sends the same
		// flag with waterbody_id.
		params.putString("has_intel", "1");
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsWithIntelAtLocale(WebServiceHelperCallback requester, int localeId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Differs from getBlertsSharedAtLocale only in that has_intel takes the place of
		// has_shared_loc.
		params.putString("waterbody_id", String.format("%d", localeId));
		params.putString("has_intel", "1");
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertSearchWaterbody(WebServiceHelperCallback requester, int waterbodyId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// A plain locale search with no flag; it uses the same waterbody_id key as the two
		// filtered locale searches, so only the flag key tells the three URLs apart.
		params.putString("waterbody_id", String.format("%d", waterbodyId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertUserFeed(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.format("%d", userId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// Feed path instead of search, with the same user_id, page and results_per_page keys.
		String fullUrl = getFullUrl(FS_API_BLERT_FEED + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertForChannel(WebServiceHelperCallback requester, String channel, int page,
			int resultsPerPage, double latitude, double longitude, boolean shouldCache,
			boolean displayError) {
		Bundle params = new Bundle();
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		// channel must be non-null because equals is called on it. Only the near-me channel sends
		// the coordinates; for any other channel latitude and longitude are not used.
		if (channel.equals("blerts_near_me")) {
			params.putString("latitude", String.valueOf(latitude));
			params.putString("longitude", String.valueOf(longitude));
		}

		String paramString = formParameterStringFromBundle(params);

		// The channel name goes into the path as given, without URL encoding, e.g.
		// "blerts_near_me" gives "/channels/blerts_near_me?...".
		String fullUrl = getFullUrl(FS_API_CHANNELS + "/" + channel + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getChannels(WebServiceHelperCallback requester, boolean shouldCache,
			boolean displayError) {
		// The Bundle starts empty, so the query holds only the sport pair; the ID is then the same
		// for every call while the base URL stays put, and overlapping callers share one response.
		Bundle params = new Bundle();

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_CHANNELS + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 19);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getRecentUserActivities(WebServiceHelperCallback requester, Date timestamp,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// FSUtil.stringFromDate formats the timestamp, and the result is URL-encoded with the
		// other values.
		params.putString("start_date", FSUtil.stringFromDate(timestamp));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_ACTIVITY_RECENT + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSActivityAPIAccess.class);
		// Unlike every other call here, the intent targets FSActivityAPIAccess, but its extras are
		// still filled by FSWebAPIAccess.createIntentRequest.
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 12);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getShareEmailForBlert(WebServiceHelperCallback requester, int blertId,
			boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Only the blert ID and sport make up the query.
		params.putString("blert_id", String.format("%d", blertId));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_BUILD_SHARE_EMAIL + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 14);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getCreddersForBlert(WebServiceHelperCallback requester, int blertId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Paged list for one blert; it puts responseType 4, the same value as the follower, mute
		// and user search lists.
		params.putString("blert_id", String.format("%d", blertId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_GET_CREDDERS + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Locale API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getFollowersOfALocation(WebServiceHelperCallback requester, int localeId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("locale_id", String.valueOf(localeId));

		// page and results_per_page are sent only when positive; with 0 or less the query carries
		// just locale_id and sport.
		if (page > 0)
			params.putString("page", String.valueOf(page));
		if (resultsPerPage > 0)
			params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// The path joins FS_API_LOCALES and FS_API_FOLLOWED_BY exactly as the constants stand.
		String fullUrl = getFullUrl(FS_API_LOCALES + FS_API_FOLLOWED_BY + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// User API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getFollowersOfAUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Uses the same subject_user_id key as getUsersThatAUserIsFollowing; only the path suffix,
		// follower_of here and followed_by there, tells the two requests apart.
		params.putString("subject_user_id", String.valueOf(userId));

		if (page > 0)
			params.putString("page", String.valueOf(page));
		if (resultsPerPage > 0)
			params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS + FS_API_FOLLOWER_OF + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getUsersThatAUserIsFollowing(WebServiceHelperCallback requester, int userId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("subject_user_id", String.valueOf(userId));

		if (page > 0)
			params.putString("page", String.valueOf(page));
		if (resultsPerPage > 0)
			params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS + FS_API_FOLLOWED_BY + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getLocalesThatAUserIsFollowing(WebServiceHelperCallback requester, int userId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.valueOf(userId));

		if (page > 0)
			params.putString("page", String.valueOf(page));
		if (resultsPerPage > 0)
			params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// Uses user_id rather than subject_user_id with the locales path, and puts 9, the value
		// the locale search calls use.
		String fullUrl = getFullUrl(FS_API_LOCALES + FS_API_FOLLOWER_OF + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 9);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String setFollowStatus(WebServiceHelperCallback requester, boolean follow,
			String targetType, int targetId, boolean displayError) {
		Bundle params = new Bundle();

		// targetType must equal FS_API_USERS or FS_API_LOCALES for an ID key to be added; any
		// other string sends only follow_status and sport.
		if (targetType.equals(FS_API_USERS)) {
			params.putString("followed_user_id", String.valueOf(targetId));

		} else if (targetType.equals(FS_API_LOCALES)) {
			params.putString("locale_id", String.valueOf(targetId));

		}

		params.putString("follow_status", follow ? "1" : "0");

		// For this POST the encoded pairs become the body and are part of the requester ID, so
		// following and unfollowing the same target get different IDs.
		String postParamString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(targetType + FS_API_FOLLOW);
		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		// Follow changes are always sent with shouldCache false.
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);

		// The responseType is chosen by the same targetType test as the keys; for any other
		// targetType none is put.
		if (targetType.equals(FS_API_USERS)) {
			i.putExtra("responseType", 3);

		} else if (targetType.equals(FS_API_LOCALES)) {
			i.putExtra("responseType", 22);

		}

		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getFollowStatus(WebServiceHelperCallback requester, int userId,
			String targetType, int targetId, boolean displayError) {
		Bundle params = new Bundle();

		// The user case names follower_user_id and subject_user_id, the locale case user_id and
		// locale_id; in both, userId is the one doing the following.
		if (targetType.equals(FS_API_USERS)) {
			params.putString("follower_user_id", String.valueOf(userId));
			params.putString("subject_user_id", String.valueOf(targetId));

		} else if (targetType.equals(FS_API_LOCALES)) {
			params.putString("user_id", String.valueOf(userId));
			params.putString("locale_id", String.valueOf(targetId));

		}

		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		// A GET to targetType followed by the follow_status suffix, with the pairs in the query.
		String fullUrl = getFullUrl(targetType + FS_API_FOLLOW_STATUS + "?" + paramString);
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);

		if (targetType.equals(FS_API_USERS)) {
			i.putExtra("responseType", 3);

		} else if (targetType.equals(FS_API_LOCALES)) {
			i.putExtra("responseType", 22);

		}

		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getUsersMutedForUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// The muted_for and muted_by lists send identical keys; only the path tells them apart.
		params.putString("user_id", String.valueOf(userId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS_MUTED_FOR + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getUsersMutedByUser(WebServiceHelperCallback requester, int userId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("user_id", String.valueOf(userId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS_MUTED_BY + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String setMuteStatus(WebServiceHelperCallback requester, boolean mute, int userId,
			boolean displayError) {
		Bundle params = new Bundle();
		// Only the target user and the "1" or "0" flag go into the POST body besides sport.
		params.putString("muted_user_id", String.valueOf(userId));
		params.putString("mute_status", mute ? "1" : "0");

		String postParamString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS_MUTE);
		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 3);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getMuteStatus(WebServiceHelperCallback requester, int mutedUserId,
			int muterUserId, boolean displayError) {
		Bundle params = new Bundle();
		// Unlike setMuteStatus, both users are named, and the lookup is never cached.
		params.putString("muted_user_id", String.valueOf(mutedUserId));
		params.putString("muter_user_id", String.valueOf(muterUserId));

		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		String fullUrl = getFullUrl(FS_API_USERS_MUTE_STATUS + "?" + paramString);
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 3);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getUser(WebServiceHelperCallback requester, int userId, String username,
			boolean displayError) {
		Bundle params = new Bundle();
		// userId 0 is still sent and only negatives are dropped, while a null username is dropped;
		// with both dropped, the query holds only sport.
		if (userId >= 0) {
			params.putString("user_id", String.valueOf(userId));
		}
		if (username != null) {
			params.putString("user_name", username);
		}

		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		String fullUrl = getFullUrl(FS_API_USERS_FIND + "?" + paramString);
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 3);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getUsersThatMatchSearch(WebServiceHelperCallback requester, String searchString,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// A null searchString is dropped by the encoder, leaving a query without "query"; an empty
		// string is sent as "query=".
		params.putString("query", searchString);
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_USERS_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 4);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Specie API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getBlertForSpecie(WebServiceHelperCallback requester, int specieId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Blert search filtered by specie_id, with the same responseType as the other blert
		// searches.
		params.putString("specie_id", String.format("%d", specieId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 2);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Blert API Posts
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String deleteBlert(WebServiceHelperCallback requester, int blertId, boolean displayError) {
		// The ID sits in the path and there are no parameters, so the URL has no "?" and no sport
		// pair; e.g. ID 42 gives the requester ID base + "/api/v3/blerts/42" + "DELETE".
		String fullUrl = getFullUrl(FS_API_BLERT + "/" + String.valueOf(blertId));
		String postParamString = "";
		String requestMethod = "DELETE";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 15);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String deleteComment(WebServiceHelperCallback requester, int commentId,
			boolean displayError) {
		// Same shape as deleteBlert on the comments path, with responseType 15, the value deletePM
		// and both invite calls also put.
		String fullUrl = getFullUrl(FS_API_COMMENT + "/" + String.valueOf(commentId));
		String postParamString = "";
		String requestMethod = "DELETE";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 15);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getCommentSearch(WebServiceHelperCallback requester, int blertId, int page,
			int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Paged comments of one blert; each page has its own URL and so its own requester ID and
		// delegate list.
		params.putString("blert_id", String.valueOf(blertId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_COMMENT_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 6);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getStats(WebServiceHelperCallback requester, String targetType, int targetId,
			boolean displayError) {
		Bundle params = new Bundle();
		// An empty Bundle still yields the sport pair, so the query is never empty.
		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		// The "?" and query are appended outside getFullUrl's argument, which yields the same
		// string; e.g. targetType "/users/" and ID 42 give base +
		// "/api/v3/users/42/stats?sport=...".
		String fullUrl = getFullUrl(targetType + String.valueOf(targetId) + FS_API_STATS) + "?"
				+ paramString;
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		// Unlike getDetails, the responseType here does not depend on targetType.
		i.putExtra("responseType", 16);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getDetails(WebServiceHelperCallback requester, String targetType, int targetId,
			boolean displayError) {
		Bundle params = new Bundle();
		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		// Built the same way as getStats with the details suffix, e.g. "/locales/" and 7 give
		// "/locales/7/details?sport=...".
		String fullUrl = getFullUrl(targetType + String.valueOf(targetId) + FS_API_DETAILS) + "?"
				+ paramString;
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);

		// No responseType is put when targetType matches neither constant.
		if (targetType.equals(FS_API_USERS)) {
			i.putExtra("responseType", 3);
		} else if (targetType.equals(FS_API_LOCALES)) {
			i.putExtra("responseType", 22);
		}

		mMainContext.startService(i);

		return requesterObjId;
	}

	public String setBlertCred(WebServiceHelperCallback requester, boolean cred, int blertId,
			boolean displayError) {
		Bundle params = new Bundle();
		params.putString("id", String.valueOf(blertId));
		params.putString("cred_value", cred ? "1" : "0");
		// The auth token comes from FSAuthController; if getToken returns null, the encoder drops
		// that pair.
		params.putString("user[auth_token]", FSAuthController.getInstance().getToken());

		// The token is part of the body, and the body is part of the requester ID.
		String postParamString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_BLERT_SET_CRED);
		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getCredForBlert(WebServiceHelperCallback requester, int blertId, int userId,
			boolean displayError) {
		Bundle params = new Bundle();
		// Both the blert and the user ID go into the query, so each pair of IDs gets its own
		// requester ID.
		params.putString("blert_id", String.valueOf(blertId));
		params.putString("user_id", String.valueOf(userId));

		String paramString = formParameterStringFromBundle(params);

		String postParamString = "";
		String fullUrl = getFullUrl(FS_API_BLERT_CHECK_CRED + "?" + paramString);
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, false, true);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/**
	 * Takes no requester: createStatusObject gets null, so addListener stores nothing and no
	 * delegate hears the result. The POST has an empty body, without even the sport pair, and
	 * errors are not displayed.
	 */
	public String flagBlert(int blertId) {
		String postParamString = "";
		String fullUrl = getFullUrl(FS_API_BLERT + "/" + String.valueOf(blertId) + FS_API_BLERT_FLAGS);
		String requestMethod = "POST";

		String requesterObjId = createStatusObject(null, fullUrl, postParamString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, false, false);
		i.putExtra("responseType", 13);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String createBlertPhoto(WebServiceHelperCallback requester, byte[] fileData,
			Date timestamp, boolean displayError) {
		Bundle params = new Bundle();
		// taken_at is the only text field besides sport; the bytes go out as a file part named
		// "image" with filename photo.jpg and type image/jpeg.
		params.putString("taken_at", FSUtil.stringFromDate(timestamp));

		ArrayList<MultipartObject> multiPartData = new ArrayList<MultipartObject>();
		multiPartData.add(new MultipartObject("image", "photo.jpg", "image/jpeg", fileData));
		byte[] paramData = formMultipartBodyDataFromBundle(params, multiPartData);

		String fullUrl = getFullUrl(FS_API_BLERT_CREATE_PHOTO);
		String requestMethod = "POST";

		// The multipart body is not part of the ID, so uploads of different photos share the ID
		// URL + "" + "POST" and therefore one delegate list.
		String requesterObjId = createStatusObject(requester, fullUrl, "", requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		// Multipart requests go through createMultipartIntentRequest with the raw byte body and
		// the boundary content type.
		i = FSWebAPIAccess.createMultipartIntentRequest(i, this, requesterObjId, fullUrl,
				paramData, requestMethod, MULTIPART_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 11);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String createBlert(WebServiceHelperCallback requester, String body, int waterBodyId,
			int speciesId, double latitude, double longitude, boolean shareLocation,
			boolean hasIntel, boolean isMuted, boolean forcePopular, String secondaryText,
			int blertType, int photoId, boolean displayError) {
		String fullUrl = getFullUrl(FS_API_BLERT);
		Bundle params = new Bundle();

		if (body != null) {
			params.putString("blert[body]", body);
		}

		// IDs of 0 or less are treated as absent and left out; blertType keeps 0 because only
		// negatives are dropped.
		if (waterBodyId > 0) {
			params.putString("blert[waterbody_id]", String.valueOf(waterBodyId));
		}

		if (speciesId > 0) {
			params.putString("blert[specie_id]", String.valueOf(speciesId));
		}

		if (blertType >= 0) {
			params.putString("blert[blert_type]", String.valueOf(blertType));
		}

		if (secondaryText != null) {
			params.putString("blert[secondary_text]", secondaryText);
		}

		// photo_id is a top-level key, not inside the blert[...] group.
		if (photoId > 0) {
			params.putString("photo_id", String.valueOf(photoId));
		}

		// A coordinate of exactly 0 on either axis counts as no location: both go out as the text
		// "nil" and location_public as "0", whatever shareLocation says. E.g. (0.0, -80.2) sends
		// nil, nil and 0, while (25.7, -80.2) with shareLocation true sends both numbers and "1".
		if (latitude == 0 || longitude == 0) {
			params.putString("blert[latitude]", "nil");
			params.putString("blert[longitude]", "nil");
			params.putString("blert[location_public]", "0");

		} else {
			params.putString("blert[latitude]", String.valueOf(latitude));
			params.putString("blert[longitude]", String.valueOf(longitude));
			params.putString("blert[location_public]", shareLocation ? "1" : "0");

		}

		// The three flags are sent only when FSAuthController reports a moderator; otherwise
		// isMuted, hasIntel and forcePopular have no effect.
		if (FSAuthController.getInstance().isModerator()) {
			params.putString("blert[is_muted]", isMuted ? "1" : "0");
			params.putString("blert[has_intel]", hasIntel ? "1" : "0");
			params.putString("blert[force_popular]", forcePopular ? "1" : "0");
		}

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		// The encoded body is part of the ID, so two different blerts posted at the same time get
		// different IDs.
		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String editBlert(WebServiceHelperCallback requester, int blertId, String body,
			int waterBodyId, int speciesId, double latitude, double longitude,
			boolean shareLocation, boolean hasIntel, boolean isMuted, boolean forcePopular,
			String secondaryText, boolean displayError) {
		// "/" and the blert ID are appended after getFullUrl; the body has no blert_type or
		// photo_id, which only createBlert sends.
		String fullUrl = getFullUrl(FS_API_BLERT) + "/" + String.valueOf(blertId);
		Bundle params = new Bundle();

		if (body != null) {
			params.putString("blert[body]", body);
		}

		if (waterBodyId > 0) {
			params.putString("blert[waterbody_id]", String.valueOf(waterBodyId));
		}

		if (speciesId > 0) {
			params.putString("blert[specie_id]", String.valueOf(speciesId));
		}

		if (secondaryText != null) {
			params.putString("blert[secondary_text]", secondaryText);
		}

		// The same zero-means-no-location rule as createBlert applies, including forcing
		// location_public to "0".
		if (latitude == 0 || longitude == 0) {
			params.putString("blert[latitude]", "nil");
			params.putString("blert[longitude]", "nil");
			params.putString("blert[location_public]", "0");

		} else {
			params.putString("blert[latitude]", String.valueOf(latitude));
			params.putString("blert[longitude]", String.valueOf(longitude));
			params.putString("blert[location_public]", shareLocation ? "1" : "0");

		}

		if (FSAuthController.getInstance().isModerator()) {
			params.putString("blert[is_muted]", isMuted ? "1" : "0");
			params.putString("blert[has_intel]", hasIntel ? "1" : "0");
			params.putString("blert[force_popular]", forcePopular ? "1" : "0");
		}

		String paramString = formParameterStringFromBundle(params);

		// A PUT to the blert's own URL with a URL-encoded form body.
		String requestMethod = "PUT";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Account API Posts
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String authenticate(WebServiceHelperCallback requester, String email, String password,
			boolean displayError) {
		String fullUrl = getFullUrl(FS_API_LOGIN);
		// DeviceUuidFactory supplies the device ID sent with the credentials, alongside the fixed
		// device_type "android".
		DeviceUuidFactory deviceInfo = new DeviceUuidFactory(mMainContext);

		Bundle params = new Bundle();
		params.putString("user[email]", email);
		params.putString("user[password]", password);
		params.putString("device_id", deviceInfo.getDeviceUuid().toString());
		params.putString("device_type", "android");

		// Email and password are URL-encoded into the POST body together with the device keys and
		// sport.
		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 7);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String postComment(WebServiceHelperCallback requester, String body, int blertId,
			boolean displayError) {
		String fullUrl = getFullUrl(FS_API_COMMENT);

		Bundle params = new Bundle();
		// A null body text would be dropped by the encoder, so the POST would carry only blert_id
		// and sport.
		params.putString("comment[body]", body);
		params.putString("blert_id", String.format("%d", blertId));

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 5);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String createUser(WebServiceHelperCallback requester, String email, String username,
			String password, String passwordConfirm, String deviceToken, int regionId,
			byte[] imageData, boolean displayError) {
		String fullUrl = getFullUrl(FS_API_CREATE_ACCOUNT);

		Bundle params = new Bundle();

		// Each null argument is left out, but empty strings are still sent; updateUser drops empty
		// strings as well.
		if (email != null) {
			params.putString("user[email]", email);
		}

		if (username != null) {
			params.putString("user[name]", username);
		}

		if (password != null) {
			params.putString("user[password]", password);
		}

		if (passwordConfirm != null) {
			params.putString("user[password_confirmation]", passwordConfirm);
		}

		// A regionId of 0 or less means no home region is sent.
		if (regionId > 0) {
			params.putString("user[home_region_id]", String.valueOf(regionId));
		}

		if (deviceToken != null) {
			params.putString("user[android_device_token]", deviceToken);
		}

		DeviceUuidFactory deviceInfo = new DeviceUuidFactory(mMainContext);

		params.putString("device_id", deviceInfo.getDeviceUuid().toString());
		params.putString("device_type", "android");

		ArrayList<MultipartObject> multiPartData = new ArrayList<MultipartObject>();
		// The avatar part is added only for non-null image data; without it the request is still
		// multipart, with text fields only.
		if (imageData != null) {
			multiPartData.add(new MultipartObject("user[avatar]", "photo.jpg", "image/jpeg",
					imageData));
		}

		byte[] paramData = formMultipartBodyDataFromBundle(params, multiPartData);

		String requestMethod = "POST";

		// The ID uses an empty body string, so every sign-up attempt gets base +
		// "/api/v3/auth/register" + "POST".
		String requesterObjId = createStatusObject(requester, fullUrl, "", requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createMultipartIntentRequest(i, this, requesterObjId, fullUrl,
				paramData, requestMethod, MULTIPART_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 7);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String updateUser(WebServiceHelperCallback requester, String email, String username,
			String currPassword, String newPassword, String newPasswordConfirm, String fullName,
			String about, String bioUrl, String deviceToken, int regionId, byte[] imageData,
			boolean displayError) {
		String fullUrl = getFullUrl(FS_API_UPDATE_ACCOUNT);

		Bundle params = new Bundle();

		// Each text field is sent only when it is neither null nor empty, so "" and null both
		// leave the field out of the request.
		if (email != null && email.length() > 0) {
			params.putString("user[email]", email);
		}
		if (username != null && username.length() > 0) {
			params.putString("user[name]", username);
		}
		if (currPassword != null && currPassword.length() > 0) {
			params.putString("user[current_password]", currPassword);
		}
		if (newPassword != null && newPassword.length() > 0) {
			params.putString("user[password]", newPassword);
		}
		if (newPasswordConfirm != null && newPasswordConfirm.length() > 0) {
			params.putString("user[password_confirmation]", newPasswordConfirm);
		}
		if (fullName != null && fullName.length() > 0) {
			params.putString("user[full_name]", fullName);
		}
		if (about != null && about.length() > 0) {
			params.putString("user[bio]", about);
		}
		if (bioUrl != null && bioUrl.length() > 0) {
			params.putString("user[bio_link]", bioUrl);
		}
		if (regionId > 0) {
			params.putString("user[home_region_id]", String.valueOf(regionId));
		}
		// deviceToken is only checked for null, so an empty token is still sent.
		if (deviceToken != null) {
			params.putString("user[android_device_token]", deviceToken);
		}

		ArrayList<MultipartObject> multiPartData = new ArrayList<MultipartObject>();
		if (imageData != null) {
			multiPartData.add(new MultipartObject("user[avatar]", "photo.jpg", "image/jpeg",
					imageData));
		}

		byte[] paramData = formMultipartBodyDataFromBundle(params, multiPartData);

		// A multipart PUT; like createUser, the body is left out of the ID.
		String requestMethod = "PUT";

		String requesterObjId = createStatusObject(requester, fullUrl, "", requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createMultipartIntentRequest(i, this, requesterObjId, fullUrl,
				paramData, requestMethod, MULTIPART_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 7);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String updateDevice(WebServiceHelperCallback requester, String deviceToken) {
		// Sends only device_push_token and sport, with displayError and shouldCache both fixed to
		// false.
		String fullUrl = getFullUrl(FS_API_PUSH_TOKEN);

		Bundle params = new Bundle();
		params.putString("device_push_token", deviceToken);

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "PUT";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, false, false);
		i.putExtra("responseType", 7);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// General API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getRegions(WebServiceHelperCallback requester, int page, int resultsPerPage,
			boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// page and results_per_page are sent as given, including 0 or negative values.
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_REGIONS + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 8);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getSpecies(WebServiceHelperCallback requester, int page, int resultsPerPage,
			boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// Same paging as getRegions, on the species path, with its own responseType.
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_SPECIES + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 10);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBodiesOfWaterForRegion(WebServiceHelperCallback requester, int regionId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("region_id", String.valueOf(regionId));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// FS_API_LOCALES already ends in "/", so the query follows it directly as
		// "/locales/?region_id=...".
		String fullUrl = getFullUrl(FS_API_LOCALES + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 9);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBodiesOfWaterForLocation(WebServiceHelperCallback requester, double latitude,
			double longitude, int page, int resultsPerPage, boolean shouldCache,
			boolean displayError) {
		Bundle params = new Bundle();
		params.putString("latitude", String.valueOf(latitude));
		params.putString("longitude", String.valueOf(longitude));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		// The coordinates go into the query via String.valueOf, unlike the bounding-box calls,
		// which use %f.
		String fullUrl = getFullUrl(FS_API_LOCALES_NEARME + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 9);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBodiesOfWaterForBoundingBox(WebServiceHelperCallback requester,
			double northEastLatitude, double northEastLongitude, double southWestLatitude,
			double southWestLongitude, int page, int resultsPerPage, boolean shouldCache,
			boolean displayError) {
		Bundle params = new Bundle();
		// Each corner is sent as "lat,lng" with %f, which prints six decimals, e.g. 40.5 and
		// -73.25 give "40.500000,-73.250000"; the encoder then turns the comma into %2C.
		params.putString("ne",
				String.format("%f,%f", northEastLatitude, northEastLongitude));
		params.putString("sw",
				String.format("%f,%f", southWestLatitude, southWestLongitude));
		params.putString("page", String.valueOf(page));
		params.putString("results_per_page", String.valueOf(resultsPerPage));

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_LOCALES_BBOX + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 9);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getBlertsAndLocalesForBoundingBox(WebServiceHelperCallback requester,
			double northEastLatitude, double northEastLongitude, double southWestLatitude,
			double southWestLongitude, boolean isBlertRequest, String filter, Date startDate,
			Date endDate, ArrayList<FSObject_Specie> species, int waterbodyId, int requestPage,
			int requestPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		params.putString("ne",
				String.format("%f,%f", northEastLatitude, northEastLongitude));
		params.putString("sw",
				String.format("%f,%f", southWestLatitude, southWestLongitude));

		// isBlertRequest picks both the results value sent here and the responseType put at the
		// end, 2 for blerts and 9 for locales.
		params.putString("results", isBlertRequest ? "blerts" : "locales");

		// filter is put even when null; the encoder then skips it, so a null filter leaves
		// blert_filter out.
		params.putString("blert_filter", filter);

		if (startDate != null) {
			params.putString("start_date", FSUtil.stringFromDate(startDate));
		}

		if (endDate != null) {
			params.putString("end_date", FSUtil.stringFromDate(endDate));
		}

		// A page of 0 is sent; only -1 or lower drops both paging keys together.
		if (requestPage > -1) {
			params.putString("page", String.valueOf(requestPage));
			params.putString("results_per_page", String.valueOf(requestPerPage));
		}

		// Species IDs are joined with commas in list order, e.g. IDs 3, 7 and 12 give "3,7,12",
		// which is encoded as "3%2C7%2C12".
		if (species != null && species.size() > 0) {
			String specieString = "";
			for (int iii = 0; iii < species.size(); iii++) {
				if (iii > 0)
					specieString += ",";
				specieString += String.valueOf(species.get(iii).getId());
			}

			params.putString("blert_species", specieString);
		}

		// waterbodyId goes out under the key locale_id, and only when positive.
		if (waterbodyId > 0) {
			params.putString("locale_id", String.valueOf(waterbodyId));
		}

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_MAPS + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);

		if (isBlertRequest) {
			i.putExtra("responseType", 2);
		} else {
			i.putExtra("responseType", 9);
		}

		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Highlight Reel API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String addBlertToHighlightReel(WebServiceHelperCallback requester, int blertId,
			boolean shouldCache, boolean displayError) {
		// There are no parameters, so no sport and no "?"; add and remove hit the same URL, and
		// their IDs differ only in the "PUT" or "DELETE" suffix.
		String fullUrl = getFullUrl(String.format(FS_API_BLERT_FEATURE_CHANGE, blertId));
		String postParamString = "";
		String requestMethod = "PUT";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String removeBlertToHighlightReel(WebServiceHelperCallback requester, int blertId,
			boolean shouldCache, boolean displayError) {
		String fullUrl = getFullUrl(String.format(FS_API_BLERT_FEATURE_CHANGE, blertId));
		String postParamString = "";
		String requestMethod = "DELETE";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 1);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Private Message API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getPMForUser(WebServiceHelperCallback requester, int userId, Date startDate,
			Date endDate, int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();
		// A userId of 0 or less is left out; the dates are optional bounds formatted by
		// FSUtil.stringFromDate.
		if (userId > 0) {
			params.putString("user_id", String.valueOf(userId));
		}

		if (startDate != null) {
			params.putString("start_date", FSUtil.stringFromDate(startDate));
		}
		if (endDate != null) {
			params.putString("end_date", FSUtil.stringFromDate(endDate));
		}

		// page 0 is sent here, unlike the conversation calls, which need a positive page.
		if (page >= 0) {
			params.putString("page", String.valueOf(page));
		}

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 18);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getPMForConversation(WebServiceHelperCallback requester, int conversationId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();

		// Paging is sent only when both values are positive; if either is 0 or less, neither key
		// is sent.
		if (page > 0 && resultsPerPage > 0) {
			params.putString("page", String.valueOf(page));
			params.putString("results_per_page", String.valueOf(resultsPerPage));
		}

		String paramString = formParameterStringFromBundle(params);

		// The conversation ID goes into the path, e.g. 5 gives "/conversations/5?...".
		String fullUrl = getFullUrl(FS_API_CONVERSATIONS + "/" + String.valueOf(conversationId)
				+ "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 18);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getConversationsForUser(WebServiceHelperCallback requester, int userId,
			int page, int resultsPerPage, boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();

		// userId 0 or less is left out and paging needs both values positive; this call puts
		// responseType 25.
		if (userId > 0) {
			params.putString("user_id", String.valueOf(userId));
		}

		if (page > 0 && resultsPerPage > 0) {
			params.putString("page", String.valueOf(page));
			params.putString("results_per_page", String.valueOf(resultsPerPage));
		}

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_CONVERSATIONS + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 25);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getConversation(WebServiceHelperCallback requester, int conversationId,
			boolean shouldCache, boolean displayError) {
		Bundle params = new Bundle();

		// Looks the conversation up through the search path with conversation_id in the query,
		// unlike getPMForConversation, which puts the ID in the path; an ID of 0 or less sends
		// only sport.
		if (conversationId > 0) {
			params.putString("conversation_id", String.valueOf(conversationId));
		}

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_CONVERSATIONS_SEARCH + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 24);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String postPM(WebServiceHelperCallback requester, int userId, String body,
			boolean displayError) {
		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES);

		Bundle params = new Bundle();
		// Recipient and text go into the POST body under private_message[...] keys; a null text
		// would be dropped by the encoder.
		params.putString("private_message[to_user_id]", String.valueOf(userId));
		params.putString("private_message[body]", body);

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 17);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String flagPM(WebServiceHelperCallback requester, int messageId, boolean displayError) {
		Bundle params = new Bundle();
		// A PUT to the message's own URL with private_message[flagged]=1 in the body; no
		// responseType extra is put on this intent.
		params.putString("private_message[flagged]", "1");

		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES + "/" + String.valueOf(messageId));
		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "PUT";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String deletePM(WebServiceHelperCallback requester, int messageId, boolean displayError) {
		// A DELETE with no parameters, the same shape as deleteBlert on the private messages path.
		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES + "/" + String.valueOf(messageId));
		String postParamString = "";
		String requestMethod = "DELETE";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, false);
		i.putExtra("responseType", 15);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String checkPMCount(WebServiceHelperCallback requester, boolean shouldCache,
			boolean displayError) {
		// There is neither a query nor a body, so the ID is the fixed URL plus "GET" and
		// overlapping callers share one delegate list; no responseType extra is put.
		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES_LAST_CHECKED);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String getSponsorsForUser(WebServiceHelperCallback requester, int userId,
			Date startDate, Date endDate, int page, int resultsPerPage, boolean shouldCache,
			boolean displayError) {
		// Builds the same keys and private messages path as getPMForUser, so equal arguments give
		// the same URL and requester ID, and callers of both methods then share one response.
		Bundle params = new Bundle();
		if (userId > 0) {
			params.putString("user_id", String.valueOf(userId));
		}

		if (startDate != null) {
			params.putString("start_date", FSUtil.stringFromDate(startDate));
		}
		if (endDate != null) {
			params.putString("end_date", FSUtil.stringFromDate(endDate));
		}

		if (page >= 0) {
			params.putString("page", String.valueOf(page));
		}

		String paramString = formParameterStringFromBundle(params);

		String fullUrl = getFullUrl(FS_API_PRIVATE_MESSAGES + "?" + paramString);
		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 18);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// In-app Purchase API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String getPlayStoreProducts(WebServiceHelperCallback requester, boolean shouldCache,
			boolean displayError) {
		Bundle params = new Bundle();

		String paramString = formParameterStringFromBundle(params);
		// The path constant has no leading slash, so "/" is added here; with an empty Bundle the
		// query is just sport.
		String fullUrl = getFullUrl("/" + FS_API_PLAY_STORE_PURCHASES + "?" + paramString);

		String postParamString = "";
		String requestMethod = "GET";

		String requesterObjId = createStatusObject(requester, fullUrl, postParamString,
				requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, postParamString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 20);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String validateGold(WebServiceHelperCallback requester, String productId, String token,
			Date purchaseDate, boolean shouldCache, boolean displayError) {
		String fullUrl = getFullUrl("/" + FS_API_PLAY_STORE_PURCHASES_VERIFY);

		Bundle params = new Bundle();
		// The app's own package name is sent together with the product ID, purchase token and
		// formatted purchase date in the POST body.
		params.putString("packageName", mMainContext.getPackageName());
		params.putString("productId", productId);
		params.putString("token", token);
		params.putString("purchase_date", FSUtil.stringFromDate(purchaseDate));

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 21);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Invite API Calls
	/////////////////////////////////////////////////////////////////////////////////////////	

	public String inviteFriendsViaEmail(WebServiceHelperCallback requester,
			ArrayList<String> emails, boolean shouldCache, boolean displayError) {
		String fullUrl = getFullUrl("/" + FS_API_SHARES_EMAIL_APPLICATION);

		Bundle params = new Bundle();
		String emailString = "";
		// Entries are joined with commas, e.g. entries A and B give "A,B". An empty list sends
		// "email=", and a null list throws on size().
		for (int i = 0; i < emails.size(); i++) {
			if (i > 0)
				emailString += ",";
			emailString += emails.get(i);
		}

		params.putString("email", emailString);

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 15);
		mMainContext.startService(i);

		return requesterObjId;
	}

	public String inviteFriendsViaSms(WebServiceHelperCallback requester,
			ArrayList<String> numbers, boolean shouldCache, boolean displayError) {
		String fullUrl = getFullUrl("/" + FS_API_SHARES_SMS_APPLICATION);

		Bundle params = new Bundle();
		String smsString = "";
		// Same joining as the email invite, sent under the key sms.
		for (int i = 0; i < numbers.size(); i++) {
			if (i > 0)
				smsString += ",";
			smsString += numbers.get(i);
		}

		params.putString("sms", smsString);

		String paramString = formParameterStringFromBundle(params);

		String requestMethod = "POST";

		String requesterObjId = createStatusObject(requester, fullUrl, paramString, requestMethod);

		// Create intent and fill with parameters necessary to access the API
		Intent i = new Intent(mMainContext, FSWebAPIAccess.class);
		i = FSWebAPIAccess.createIntentRequest(i, this, requesterObjId, fullUrl, paramString,
				requestMethod, NORMAL_CONTENT_TYPE, displayError, shouldCache);
		i.putExtra("responseType", 15);
		mMainContext.startService(i);

		return requesterObjId;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Response call
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The requester ID is read under http_guid and the type under responseType; Bundle.getInt
		// yields 0 when that key is absent.
		String requesterObjId = resultData.getString("http_guid");
		FSResponse wsResponse = null;
		int responseType = resultData.getInt("responseType");

		// The parsed response is read only on HTTP_SUCCESS; every other branch leaves wsResponse
		// null, so delegates must accept a null response.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
			// Call completed normally without an error, get the FSResponse and display the message accordingly
			wsResponse = resultData.getParcelable("fs_web_api_parsed_response");

			mDidAlertNoNetwork = false;
		} else if (resultCode == FPSWebAPIIntentService.HTTP_AUTH_ERROR) {
			// Call didn't work because the user wasn't authorized, so try logging the user back in
			Toast.makeText(mMainContext,
					"There was an authentication error.  Attempting to login again.",
					Toast.LENGTH_SHORT).show();
			// An auth error starts a fresh login with stored credentials; the failed call is not
			// repeated here, and its delegates still get the error code below.
			FSAuthController.getInstance().authenticateWithStoredCredentials();

			mDidAlertNoNetwork = false;
		} else if (resultCode == FPSWebAPIIntentService.HTTP_NO_NETWORK
				|| resultCode == FPSWebAPIIntentService.HTTP_SERVER_UNREACHABLE) {
			// No network: show the no-network toast only once in a row
			if (!mDidAlertNoNetwork) {

				// Shown only while the flag is clear: three unreachable results in a row show one
				// toast, and any other result in between lets the next failure show another.
				LayoutInflater inflater = LayoutInflater.from(mMainContext);
				View v = inflater.inflate(R.layout.toast_no_network, null);

				Toast toast = new Toast(mMainContext);
				toast.setView(v);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();

				// Set only after the toast is shown, so later no-network and unreachable results
				// in the same run stay silent.
				mDidAlertNoNetwork = true;
			}
		} else {
			// Call didn't work, show the appropriate error message
			Toast.makeText(mMainContext,
					String.format("Error %d occurred while connecting to the server.", resultCode),
					Toast.LENGTH_SHORT).show();

			// Any other code, e.g. 500, shows "Error 500 occurred while connecting to the
			// server.", and the delegates below still get that code.
			mDidAlertNoNetwork = false;
		}

		// A server message in a successful response is shown through FSMessageController before
		// any delegate is called.
		if (wsResponse != null && wsResponse.getMessage() != null) {
			FSMessageController.getInstance().displayMessage((wsResponse.getMessage()));
		}

		// IDs that were cancelled, or whose listeners were all removed, are no longer in the
		// table, so the result stops here after the toasts.
		if (mDelegateTable.containsKey(requesterObjId)) {
			// Request to pass the response back
			ArrayList<WebServiceHelperCallback> listOfDelegates = mDelegateTable
					.get(requesterObjId);

			// Delegates are called in the order they registered, each with the same ID, code, type
			// and response.
			for (WebServiceHelperCallback delegate : listOfDelegates) {
				delegate.dataReceived(requesterObjId, resultCode, responseType, wsResponse);
			}

			// The entry is removed after one delivery, so each requester ID is answered at most
			// once; issuing the same call again files the requester anew through
			// createStatusObject.
			mDelegateTable.remove(requesterObjId);
		}
	}
}
