/*
 * Fetches the product list only when none is held and no fetch is in flight, and drops a pending
 * fetch in onStop so the next start asks again. The list survives recreation through the saved
 * state, so a rotated screen shows it without a new request. setLoading spans each wait, both the
 * product fetch and a purchase. A purchase waits first on the billing callback and then, if paid,
 * on the gold subscribe callback. The screen closes only when the subscribe reports success.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_PlayStoreProduct;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_PlayStoreProductArray;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The Gold upgrade (opened by FSAuthController.promptIfNotGoldMember): lists the Play Store
 * products the server offers; a tap buys one through Play billing, and only a paid purchase is
 * handed to FSAuthController.subscribeGold for the server to verify.
 */
public class FSGoldActivity extends FragmentActivity implements FSWebAPIServiceHelper.WebServiceHelperCallback,
	GoogleBillingApiV3.PurchaseListener, FSAuthController.FSAuthControllerSubscribeGoldInterface {

	/**
	 * Backs mAdapter directly (ArrayAdapter keeps this list), so mAdapter.add in dataReceived
	 * grows it and onSaveInstanceState saves what is on screen.
	 */
	private ArrayList<FSObject_PlayStoreProduct> mProducts = null;
	private ProductAdapter mAdapter = null;
	private ListView mListView = null;
	private View mProgressBar = null;
	/**
	 * Request id of the product fetch in flight, or null; dataReceived matches replies against it,
	 * and both dataReceived and onStop clear it.
	 */
	private String mFetchId = null;

	/**
	 * The user being upgraded goes along under "user".
	 */
	public static Intent createGoldUpgradeIntent(Intent intent, FSObject_User user) {
		// Nothing in this activity reads the extra back.
		intent.putExtra("user", user);
		return intent;
	}

	/**
	 * Passes 0 as the layout because getView inflates gold_product_cell itself and fills its
	 * title, price and description.
	 */
	private class ProductAdapter extends ArrayAdapter<FSObject_PlayStoreProduct> {

		public ProductAdapter(ArrayList<FSObject_PlayStoreProduct> products) {
			super(FSGoldActivity.this, 0, products);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.gold_product_cell, null);
			}

			FSObject_PlayStoreProduct product = getItem(position);
			((TextView)v.findViewById(R.id.gold_product_title)).setText(product.getName());
			((TextView)v.findViewById(R.id.gold_product_price)).setText(product.getPrice());
			((TextView)v.findViewById(R.id.gold_product_description)).setText(product.getDescription());
			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gold);

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.gold_membership));
		}

		// A saved list is restored so onStart can skip the fetch; without one the list starts
		// empty, which makes onStart fetch.
		if (savedInstanceState != null) {
			mProducts = savedInstanceState.getParcelableArrayList("products");
		}
		if (mProducts == null) {
			mProducts = new ArrayList<FSObject_PlayStoreProduct>();
		}

		mProgressBar = findViewById(R.id.gold_progress_bar);
		mListView = (ListView)findViewById(R.id.gold_product_list);
		mAdapter = new ProductAdapter(mProducts);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				buy(mAdapter.getItem(position));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("products", mProducts);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// For example, a screen restored with three products fetches nothing, while one whose
		// fetch was dropped in onStop has an empty list and a null id and fetches again.
		if (mProducts.isEmpty() && mFetchId == null) {
			mFetchId = FSWebAPIServiceHelper.getInstance().getPlayStoreProducts(this, true, true);
			setLoading(true);
		}
	}

	@Override
	protected void onStop() {
		// A product list that arrives while stopped is fetched again on the next start.
		if (mFetchId != null) {
			// The listener is removed so the reply is not delivered to a stopped screen, and the
			// spinner is hidden since nothing is loading any more.
			FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
			mFetchId = null;
			setLoading(false);
		}
		super.onStop();
	}

	/**
	 * Disabling the list while loading keeps a tap from starting a second purchase or buying
	 * before the list is complete.
	 */
	private void setLoading(boolean isLoading) {
		mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mListView.setEnabled(!isLoading);
	}

	private void buy(FSObject_PlayStoreProduct product) {
		// Loading stays on until onPurchaseFinished reports an unpaid result or
		// FSAuthController_goldSubscribeSuccessful answers.
		setLoading(true);
		GoogleBillingApiV3.getInstance().purchase(product.getPlayStoreId(), this);
	}

	// WebServiceHelperCallback

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Replies to any other request id are ignored.
		if (id.equals(mFetchId)) {
			mFetchId = null;
			setLoading(false);
			// Other result codes are reported by the web helper itself.
			if (resultCode == 0) {
				FSResponse_Error error = response.getError();
				ArrayList<FSObject_PlayStoreProduct> products = ((FSResponse_PlayStoreProductArray)response).getPlayStoreProducts();
				// An error or a missing list shows a generic message, and an error with both a
				// title and a description shows "title: description" instead.
				if (error != null || products == null) {
					CharSequence text = getResources().getString(R.string.gold_products_error);
					if (error != null && error.getTitle() != null && error.getDescription() != null) {
						text = error.getTitle() + ": " + error.getDescription();
					}
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				} else {
					for (FSObject_PlayStoreProduct product : products) {
						// Null entries are skipped, so the adapter never binds a null product.
						if (product != null) {
							mAdapter.add(product);
						}
					}
				}
			}
		}
	}

	// GoogleBillingApiV3.PurchaseListener

	@Override
	public void onPurchaseFinished(String productId, boolean paid, String purchaseToken, Date purchaseDate) {
		// Loading stays on while the server checks the purchase.
		if (paid) {
			// The server verifies the receipt; FSAuthController marks the user gold if it does.
			FSAuthController.getInstance().subscribeGold(productId, purchaseToken, purchaseDate, this);
		} else {
			setLoading(false);
			Toast.makeText(this, getResources().getString(R.string.gold_purchase_not_completed), Toast.LENGTH_LONG).show();
		}
	}

	// FSAuthControllerSubscribeGoldInterface

	@Override
	public void FSAuthController_goldSubscribeSuccessful(String token, boolean wasSuccessful, boolean wasServerError, String result) {
		setLoading(false);
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		// The result text is shown either way; on failure the screen stays open so another product
		// can be picked.
		if (wasSuccessful) {
			finish();
		}
	}
}
