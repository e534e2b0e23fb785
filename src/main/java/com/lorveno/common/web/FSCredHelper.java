package com.lorveno.common.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSResponse;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Gets and sets the signed-in user's cred on a blert, and broadcasts each answer to the receivers
 * registered for that blert: the cred state, the blert ID and the fetch ID the call returned.
 */
public class FSCredHelper implements FSWebAPIServiceHelper.WebServiceHelperCallback {

	private static final String CRED_ACTION = "cred_value_";
	private static final String EXTRA_VALUE = "value";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_FETCH_ID = "fetch_id";

	private static FSCredHelper mInstance = null;

	private Context mContext;

	// Blert ID per pending fetch ID.
	private HashMap<String, Integer> mFetches = new HashMap<String, Integer>();
	// Fetch ID of the (cached) cred check per blert ID.
	private HashMap<Integer, String> mCheckIds = new HashMap<Integer, String>();
	// Fetch IDs of pending sets.
	private HashSet<String> mSets = new HashSet<String>();

	public static FSCredHelper getInstance() {
		return mInstance;
	}

	public static void setInstance(FSCredHelper instance) {
		mInstance = instance;
	}

	public FSCredHelper(Context context) {
		mContext = context;
	}

	public void registerValueReceiver(int blertId, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(CRED_ACTION + blertId));
	}

	public void unregisterValueReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}

	/** Asks whether the user has given cred to the blert; returns the fetch ID. */
	public String getValue(int blertId) {
		String fetchId = FSWebAPIServiceHelper.getInstance().getCredForBlert(this, blertId,
				FSAuthController.getInstance().getUserId(), false);
		mFetches.put(fetchId, blertId);
		mCheckIds.put(blertId, fetchId);
		return fetchId;
	}

	/** Gives (true) or removes (false) the user's cred; returns the fetch ID. */
	public String setValue(int blertId, boolean cred) {
		String fetchId = FSWebAPIServiceHelper.getInstance().setBlertCred(this, cred, blertId, true);
		mFetches.put(fetchId, blertId);
		mSets.add(fetchId);
		return fetchId;
	}

	public boolean getValue(Intent intent) {
		return intent.getBooleanExtra(EXTRA_VALUE, false);
	}

	public int getId(Intent intent) {
		return intent.getIntExtra(EXTRA_ID, 0);
	}

	public String getFetchId(Intent intent) {
		return intent.getStringExtra(EXTRA_FETCH_ID);
	}

	public void alertUserOfSuccess() {
		Toast.makeText(mContext, R.string.cred_given, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void dataReceived(String fetchId, int responseCode, int responseType, FSResponse response) {
		Integer blertId = mFetches.remove(fetchId);
		boolean isSet = mSets.remove(fetchId);
		// Only a clean answer carries the cred state.
		if (blertId == null || responseCode != FPSWebAPIIntentService.HTTP_SUCCESS || response.getError() != null || response.getMetadata() == null) {
			return;
		}
		// The check is answered from the web cache; once the cred is set that answer is stale.
		if (isSet && mCheckIds.containsKey(blertId)) {
			FSCache.getWebCacheInstance().remove(FSWebAPIAccess.cacheKey(mCheckIds.remove(blertId)));
		}
		Intent intent = new Intent(CRED_ACTION + blertId);
		intent.putExtra(EXTRA_VALUE, response.getMetadata().getStatusFlag());
		intent.putExtra(EXTRA_ID, blertId.intValue());
		intent.putExtra(EXTRA_FETCH_ID, fetchId);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
