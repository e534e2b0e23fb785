/*
 * Holds the map filter while the user edits it, then reports it through the delegate. onCreate
 * restores the choices from saved state or from the arguments. onCreateView wires two radio groups
 * and a multiple-choice species list to those fields. onStart and dataReceived load all species a
 * page at a time, and updateSpeciesList redraws the rows with their checks after each page. onStop
 * drops a pending request so that a later onStart can resume from the next page.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_SpecieArray;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * The main map's filter panel: the kind of pins (waterbodies, public blerts, my blerts), the date
 * range and the species (none checked means all). "Apply" hands the three values to the host
 * activity, which passes them on to FSMainMap2_1Fragment.setFilterParams.
 */
public class FSMapFilterViewFragment extends Fragment implements FSWebAPIServiceHelper.WebServiceHelperCallback {

	// The values double as the index of the matching radio button.
	public static final int WATERBODY_LOCATION_SELECTION = 0;
	public static final int EXACT_CATCH_LOCATION_SELECTION = 1;
	public static final int MY_CATCH_LOCATION_SELECTION = 2;

	/**
	 * These are also indexes into dateIds in onCreateView, so their order must match that array.
	 */
	public static final int DATE_ALL_SELECTION = 0;
	public static final int DATE_WEEK_SELECTION = 1;
	public static final int DATE_MONTH_SELECTION = 2;

	/**
	 * Species per request.
	 */
	protected static final int mPageSize = 100;

	public interface FSMapFilterViewFragmentDelegate {
		void FSMapFilterViewFragment_userDidApplyFilter(FSMapFilterViewFragment caller, int locationFilter, int dateFilter, ArrayList<FSObject_Specie> speciesFilter);
	}

	/**
	 * The host activity, set in onAttach; the Apply button calls it.
	 */
	private FSMapFilterViewFragmentDelegate mDelegate = null;

	private int mLocationFilter = WATERBODY_LOCATION_SELECTION;
	private int mDateFilter = DATE_ALL_SELECTION;
	/**
	 * Checked species, matched by id; empty means all species.
	 */
	private ArrayList<FSObject_Specie> mSpeciesFilter = null;
	/**
	 * Every species loaded so far, in server order. Row i of the list shows mSpecies.get(i).
	 */
	private ArrayList<FSObject_Specie> mSpecies = null;
	/**
	 * Count of pages loaded; the next request asks for this plus one.
	 */
	private int mSpeciesPageNumber = 0;
	/**
	 * Total reported by the server; stays 0 until a non-empty page arrives.
	 */
	private int mSpeciesTotal = 0;
	/**
	 * Non-null while a species request is pending, which stops a second request from starting.
	 */
	private String mSpeciesFetchId = null;

	private ListView mSpeciesList = null;
	private ArrayAdapter<String> mSpeciesAdapter = null;

	/**
	 * The current filter, so the panel opens with it selected.
	 */
	public static Bundle createArguments(int locationFilter, int dateFilter, ArrayList<FSObject_Specie> speciesFilter) {
		// Uses the same keys as onSaveInstanceState, so onCreate reads either bundle the same way.
		Bundle args = new Bundle();
		args.putInt("locationFilter", locationFilter);
		args.putInt("dateFilter", dateFilter);
		args.putParcelableArrayList("speciesFilter", speciesFilter);
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FSMapFilterViewFragmentDelegate.
		mDelegate = (FSMapFilterViewFragmentDelegate) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments; with neither, the field defaults stay.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		if (state != null) {
			mLocationFilter = state.getInt("locationFilter");
			mDateFilter = state.getInt("dateFilter");
			mSpeciesFilter = state.getParcelableArrayList("speciesFilter");
		}
		// A missing list becomes empty, so later code never checks for null.
		if (mSpeciesFilter == null) {
			mSpeciesFilter = new ArrayList<FSObject_Specie>();
		}
		// The species list is fetched again (from the cache) on each creation.
		mSpecies = new ArrayList<FSObject_Specie>();
		// Page 0 makes onStart fetch from the first page.
		mSpeciesPageNumber = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.map_filter_view_fragment, container, false);

		final int[] locationIds = {R.id.map_filter_location_waterbodies, R.id.map_filter_location_public, R.id.map_filter_location_my};
		RadioGroup locationGroup = (RadioGroup) layout.findViewById(R.id.map_filter_location_group);
		// mLocationFilter must be 0 to 2, or the array lookup throws.
		locationGroup.check(locationIds[mLocationFilter]);
		locationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that is not among the three gives -1.
				mLocationFilter = indexOf(locationIds, checkedId);
			}
		});

		final int[] dateIds = {R.id.map_filter_date_all, R.id.map_filter_date_week, R.id.map_filter_date_month};
		RadioGroup dateGroup = (RadioGroup) layout.findViewById(R.id.map_filter_date_group);
		dateGroup.check(dateIds[mDateFilter]);
		dateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mDateFilter = indexOf(dateIds, checkedId);
			}
		});

		mSpeciesList = (ListView) layout.findViewById(R.id.map_filter_species_list);
		// Multiple-choice mode makes isItemChecked already show the new state when onItemClick
		// runs.
		mSpeciesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mSpeciesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
		mSpeciesList.setAdapter(mSpeciesAdapter);
		mSpeciesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FSObject_Specie specie = mSpecies.get(position);
				int index = indexOfSpecie(mSpeciesFilter, specie);
				// Adds only if absent and removes only if present, so the filter never holds a
				// species twice.
				if (mSpeciesList.isItemChecked(position) && index < 0) {
					mSpeciesFilter.add(specie);
				} else if (!mSpeciesList.isItemChecked(position) && index >= 0) {
					mSpeciesFilter.remove(index);
				}
			}
		});
		// Fills the rows from species that were loaded before the view was recreated.
		updateSpeciesList();

		Button applyButton = (Button) layout.findViewById(R.id.map_filter_apply_button);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a copy, so later taps do not change the list the host keeps.
				mDelegate.FSMapFilterViewFragment_userDidApplyFilter(FSMapFilterViewFragment.this, mLocationFilter, mDateFilter,
						new ArrayList<FSObject_Specie>(mSpeciesFilter));
			}
		});

		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads the first page, or the rest of a list left incomplete by onStop.
		if (mSpeciesPageNumber == 0 || mSpecies.size() < mSpeciesTotal) {
			fetchSpecies();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops a pending answer from arriving after stop. Clearing the id lets onStart's
		// fetchSpecies send again, and the page number is kept.
		FSWebAPIServiceHelper.getInstance().removeListener(this, mSpeciesFetchId);
		mSpeciesFetchId = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("locationFilter", mLocationFilter);
		savedInstanceState.putInt("dateFilter", mDateFilter);
		savedInstanceState.putParcelableArrayList("speciesFilter", mSpeciesFilter);
	}

	private void fetchSpecies() {
		if (mSpeciesFetchId == null) {
			// The helper's pages start at 1, so after two loaded pages this asks for page 3.
			mSpeciesFetchId = FSWebAPIServiceHelper.getInstance().getSpecies(this, mSpeciesPageNumber + 1, mPageSize, true, true);
		}
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		if (id.equals(mSpeciesFetchId)) {
			// Cleared first so that the fetchSpecies call below can send the next page.
			mSpeciesFetchId = null;

			// After a failure nothing more loads until the next onStart, which retries if page 0
			// or a short list remains.
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				ArrayList<FSObject_Specie> species = ((FSResponse_SpecieArray) response).getSpecies();
				mSpecies.addAll(species);
				mSpeciesPageNumber++;
				updateSpeciesList();

				// Species come a page at a time; the next page follows until all are listed. An
				// empty page ends the list.
				mSpeciesTotal = species.size() > 0 ? response.getMetadata().getTotalResults() : mSpecies.size();
				// For example, a total of 250: pages of 100, 100 and 50 bring the size to 250 and
				// the loading stops. An empty page sets the total to the current size.
				if (mSpecies.size() < mSpeciesTotal) {
					fetchSpecies();
				}
			}
		}
	}

	private void updateSpeciesList() {
		if (mSpeciesAdapter == null) {
			return;
		}

		// Rebuilds every row after each page and restores the checks by id from mSpeciesFilter.
		mSpeciesAdapter.clear();
		for (FSObject_Specie specie : mSpecies) {
			mSpeciesAdapter.add(specie.getName());
		}
		for (int i = 0; i < mSpecies.size(); i++) {
			mSpeciesList.setItemChecked(i, indexOfSpecie(mSpeciesFilter, mSpecies.get(i)) >= 0);
		}
	}

	/**
	 * Position of id in ids, or -1 if it is absent.
	 */
	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	// Species are matched by id, since the filter's objects may come from an earlier fetch.
	private static int indexOfSpecie(ArrayList<FSObject_Specie> species, FSObject_Specie specie) {
		// Returns the first match, or -1, which onItemClick and updateSpeciesList read as "not
		// checked".
		for (int i = 0; i < species.size(); i++) {
			if (species.get(i).getId() == specie.getId()) {
				return i;
			}
		}
		return -1;
	}
}
