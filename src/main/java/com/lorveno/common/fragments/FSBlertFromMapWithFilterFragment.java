package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The list of what the main map shows: the blerts of a bounding box under the map's filter, paged
 * through the same /maps call the map uses. The arguments come from
 * FSMainMap2_1Fragment.getFilterBundle(). returnBlerts is not kept: the request always asks for
 * blerts, so with the waterbody ("locales") filter the list holds the blerts at the box's
 * waterbodies.
 */
public class FSBlertFromMapWithFilterFragment extends FSBlertMainFragment {

	private double mNorthEastLatitude;
	private double mNorthEastLongitude;
	private double mSouthWestLatitude;
	private double mSouthWestLongitude;
	private String mBlertFilterType;
	private Date mStartDate;
	private Date mEndDate;
	private ArrayList<FSObject_Specie> mSpecies;
	private int mWaterbodyId;

	public static Bundle createArguments(double northEastLatitude, double northEastLongitude, double southWestLatitude, double southWestLongitude,
			boolean returnBlerts, String blertFilterType, Date startDate, Date endDate,
			ArrayList<FSObject_Specie> species, int waterbodyId) {
		Bundle args = new Bundle();
		args.putDouble("neLatitude", northEastLatitude);
		args.putDouble("neLongitude", northEastLongitude);
		args.putDouble("swLatitude", southWestLatitude);
		args.putDouble("swLongitude", southWestLongitude);
		args.putString("blertFilterType", blertFilterType);
		args.putSerializable("startDate", startDate);
		args.putSerializable("endDate", endDate);
		args.putParcelableArrayList("species", species);
		args.putInt("waterbodyId", waterbodyId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments survive recreation, so they are read every time.
		Bundle args = getArguments();
		mNorthEastLatitude = args.getDouble("neLatitude");
		mNorthEastLongitude = args.getDouble("neLongitude");
		mSouthWestLatitude = args.getDouble("swLatitude");
		mSouthWestLongitude = args.getDouble("swLongitude");
		mBlertFilterType = args.getString("blertFilterType");
		mStartDate = (Date) args.getSerializable("startDate");
		mEndDate = (Date) args.getSerializable("endDate");
		mSpecies = args.getParcelableArrayList("species");
		mWaterbodyId = args.getInt("waterbodyId");
	}

	@Override
	protected String fetchPageOfItems() {
		// Always a blert request (responseType 2), which FSBlertMainFragment.parseResponse reads.
		return FSWebAPIServiceHelper.getInstance().getBlertsAndLocalesForBoundingBox(this, mNorthEastLatitude, mNorthEastLongitude,
				mSouthWestLatitude, mSouthWestLongitude, true, mBlertFilterType, mStartDate, mEndDate, mSpecies, mWaterbodyId,
				mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
