/*
 * Shows markers for waterbodies or blerts inside the visible map area, fetched page by page
 * through the paging base class. Camera changes record the center and zoom. Above zoom 6 they call
 * refreshPressed, which runs through resetItems and getNextPageOfItems to fetchPageOfItems, and
 * that sends the visible bounding box and the location, date and species filters to the web API.
 * Each response reaches parseResponse, which stores the list and calls populateMap to add markers
 * and record each item under a title-plus-snippet key. Tapping an info window looks the item up by
 * that key to open a detail screen, and the location filter decides which of the two paths every
 * step takes.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * onResume registers this fragment itself as the map's camera, marker click and info window click
 * listener.
 */
public class FSMainMap2_1Fragment extends FSPagingFragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    /**
     * Zoom used on a fresh start, when onCreate centers the camera on the contiguous US.
     */
    private static float kMapDefaultZoomLevel = 3;
    /**
     * Fetch threshold: fetching is allowed only when the zoom is strictly greater than this, so
     * zoom 6.0 blocks and 6.5 fetches. Read by setFilterParams and onCameraChange.
     */
    private static double kMapZoomLevel = 6;

    /**
     * Page size for blert requests.
     */
    protected static final int mPageSize = 99;
    /**
     * Page size used when the filter type is "locales", that is the waterbody filter; it is three
     * times the blert page size.
     */
    protected static final int mLocationPageSize = 297;

    /**
     * Gate read by getNextPageOfItems and updateUi; it is set true only when the zoom passes the
     * threshold.
     */
    protected boolean mShouldMapAllowItemFetch = false;
    private GoogleMap mMap = null;
    private SupportMapFragment mMapFragment = null;
    private TextView mTxtMessage = null;
    private RelativeLayout mExactLocationsContainer = null;
    private TextView mTxtExactLocations = null;
    /**
     * Set by a marker click so that one page fetch is dropped; getNextPageOfItems clears it on its
     * next call.
     */
    private boolean mShouldIgnoreMapRelocate = false;

    // Startup
    private boolean mStartupCondition = false;

    // Map values
    private double mCntLatitude = 0.0;
    /**
     * Camera center and zoom, kept current by onCameraChange, saved across recreation, and used by
     * onResume to place the camera again.
     */
    private double mCntLongitude = 0.0;
    private float mZoom = 0;
    /**
     * Public exact-location count from the last waterbody response; -1 means no count is known,
     * which keeps the counter hidden in populateMap.
     */
    private int mExactLocations = -1;

    // Data
    private ArrayList<FSObject_Waterbody> mWaterbodies = null;
    /**
     * Holds only the latest page, because parseResponse replaces the list instead of appending,
     * while markers from earlier pages stay on the map until clearItems.
     */
    private ArrayList<FSObject_Blert> mBlerts = null;

    // Filters
    private ArrayList<FSObject_Specie> mSpeciesFilter = null;
    /**
     * Defaults are all dates and waterbody locations until setFilterParams or restored state
     * replaces them.
     */
    private int mDateFilter = FSMapFilterViewFragment.DATE_ALL_SELECTION;
    private int mLocationFilter = FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;

    // Species condition
    private boolean mIsHunting = false;

    // UI
    private boolean mIsShowingStandardMap = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With restored state or retained lists, onResume moves the camera back to the saved spot;
        // mStartupCondition makes onCameraChange skip the refetch for the first camera change
        // after that.
        if (savedInstanceState != null || (mWaterbodies != null || mBlerts != null)) {
            // Set startup condition
            mStartupCondition = true;
        } else {
            // default map latitude & longitude to center of contiguous US
            mCntLatitude = 39.8282;
            // A fresh start sits at zoom 3, below the threshold, so nothing is fetched until the
            // user zooms in past 6.
            mCntLongitude = -98.5795;
            mZoom = kMapDefaultZoomLevel;
        }
    }


    // ------------------------------------------------------------------------------------------------------------------------------ Public Lifecycle methods -----------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    /*
        Public method which sets up necessary filter information for main map view selection option
     */
    public void setFilterParams(int locationFilter, int dateFilter, ArrayList<FSObject_Specie> speciesFilter) {
        // The filters are stored before any fetch so that fetchPageOfItems builds its request from
        // the new values.
        mSpeciesFilter = speciesFilter;
        mDateFilter = dateFilter;
        mLocationFilter = locationFilter;

        // Uses the last zoom seen by onCameraChange. At zoom 6 or less the filters are only
        // stored, and the next camera change that allows fetching applies them.
        if (mZoom > kMapZoomLevel) {
            mShouldMapAllowItemFetch = true;
            refreshPressed();
        } else {
            mShouldMapAllowItemFetch = false;
            // mTxtMessage is assigned in onCreateView, so this method must only be called once the
            // view exists.
            mTxtMessage.setVisibility(View.VISIBLE);
        }

        // Update the UI
        updateUi();
    }

    /*
        onCreateView -> Inflate layout with map placeholder and return it.  Wire up our references with the findViewById calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.waterbody_map_fragment, container, false);

        if (layout != null) {
            // Grab UI references
            mTxtMessage = (TextView) layout.findViewById(R.id.waterbody_map_message);
            mExactLocationsContainer = (RelativeLayout) layout.findViewById(R.id.waterbody_map_exact_locations_container);
            mTxtExactLocations = (TextView) layout.findViewById(R.id.waterbody_map_exact_locations_count);

            // The lookup maps are created with the view; populateMap and onInfoWindowClick
            // dereference them, so both depend on onCreateView having run.
            mMarkerWaterbody = new HashMap<String, FSObject_Waterbody>();
            mMarkerBlert = new HashMap<String, FSObject_Blert>();

            // Standard Hybrid Map Toggle Button Initialization
            ToggleButton btnStandardHybrid= (ToggleButton) layout.findViewById(R.id.btn_standard_hybrid);
            // A checked toggle means satellite, so the flag is stored inverted before the map type
            // is applied.
            btnStandardHybrid.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsShowingStandardMap = !isChecked;
                    updateHybridStandardMap();
                }
            });

            // Update UI
            updateUi();
        }

        // Return stuff
        return layout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // The bundle keys must match those written in onSaveInstanceState. mStartupCondition
            // was already set in onCreate from this same non-null bundle.
            mCntLatitude = savedInstanceState.getDouble("latitude");
            mCntLongitude = savedInstanceState.getDouble("longitude");
            mZoom = savedInstanceState.getFloat("zoom");

            mWaterbodies = savedInstanceState.getParcelableArrayList("waterbodies");
            mBlerts = savedInstanceState.getParcelableArrayList("blerts");

            mSpeciesFilter = savedInstanceState.getParcelableArrayList("speciesFilter");
            mDateFilter = savedInstanceState.getInt("dateFilter");
            mLocationFilter = savedInstanceState.getInt("locationFilter");
            mExactLocations = savedInstanceState.getInt("exactLocations");

            mIsShowingStandardMap = savedInstanceState.getBoolean("isShowingStandardMap");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onViewStateRestored, so a renamed key must change
        // in both places. The lists go in as parcelable array lists, so their element types are
        // Parcelable.
        savedInstanceState.putDouble("latitude", mCntLatitude);
        savedInstanceState.putDouble("longitude", mCntLongitude);
        savedInstanceState.putFloat("zoom", mZoom);
        savedInstanceState.putParcelableArrayList("waterbodies", mWaterbodies);
        savedInstanceState.putParcelableArrayList("blerts", mBlerts);

        savedInstanceState.putParcelableArrayList("speciesFilter", mSpeciesFilter);
        savedInstanceState.putInt("dateFilter", mDateFilter);
        savedInstanceState.putInt("locationFilter", mLocationFilter);
        savedInstanceState.putInt("exactLocations", mExactLocations);
        savedInstanceState.putBoolean("isShowingStandardMap", mIsShowingStandardMap);

        // The superclass saves the paging counters under its own keys.
        super.onSaveInstanceState(savedInstanceState);
    }


    // ------------------------------------------------------------------------------------------------------------------------------------ Map fragment lifecycle stuff -------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /*
    onActivityCreated -> Finds the map fragment in the child fragment manager, or creates and adds it if it isn't there yet.
    */
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get reference to fragment manager
        FragmentManager fm = getChildFragmentManager();
        // Get a reference to the map fragment, add it to the manager
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");

        if (mMapFragment == null) {

            // Get an instance, add transaction to add it to the manager
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            // Places the map into the container from the inflated layout, so this relies on
            // onCreateView having run before onActivityCreated.
            ft.replace(R.id.waterbody_map_main_frag_container, mMapFragment, "map_fragment");
            ft.commit();
        }
    }

    /*
        onResume -> Get the map object from the map fragment.  If it is available, register listeners and restore camera position,
         zoom and map type.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Get a reference from our map Fragment
        mMap = mMapFragment.getMap();

        if (mMap != null) {
            // register camera movement listener
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // Restores the saved center and then the zoom. The resulting camera change reaches
            // onCameraChange, which skips one refetch if mStartupCondition is set.
            LatLng latLng = new LatLng(mCntLatitude, mCntLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(mZoom), 1, null);

            updateHybridStandardMap();
            // Redraws markers from the retained lists now that a map object exists.
            populateMap();
        }
    }

    /**
     * Does nothing without a map; onResume calls it again, so a toggle made before the map is
     * ready takes effect later.
     */
    private void updateHybridStandardMap() {
        if (mMap != null) {
            if (mIsShowingStandardMap) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
    }

    @Override
    public void onStart() {
        // super.onStart may call resetItems when nothing has been fetched yet, but the
        // getNextPageOfItems override blocks any fetch until the zoom allows it.
        super.onStart();

        // The hunting flag comes from the sport string resource and hides the exact-location
        // counter in populateMap.
        mIsHunting = getResources().getString(R.string.sport).equals("hunting");

        // Load up the data as necessary
        populateMap();
    }


    /*
        onDetach -> Clears the support Fragment's private child fragment manager via reflection.
      */
    @Override
    public void onDetach()
    {
        super.onDetach();

        try
        {
            // The name must match the private field in the support library's Fragment class. If it
            // is missing or not writable, the checked exception is rethrown unchecked and
            // detaching fails.
            Field childFragmentManager = Fragment.class.getDeclaredField( "mChildFragmentManager" );
            childFragmentManager.setAccessible(true);
            childFragmentManager.set( this, null );
        }
        catch ( NoSuchFieldException e )
        {
            throw new RuntimeException(e);
        }

        catch ( IllegalAccessException e )
        {
            throw new RuntimeException(e);
        }
    }



    // ------------------------------------------------------------------------------------------------------------------------------- Private Lifecycle methods --------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected String fetchPageOfItems() {
        // Reached only through getNextPageOfItems, which checks that mMap is non-null first. The
        // far-right and near-left corners of the visible region form the bounding box sent to the
        // API.
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        // construct params
        boolean returnBlerts = mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
        // "locales" asks for waterbodies, "public" for exact catch locations and "my" for the
        // user's own catches; any other filter value leaves the type empty.
        String blertFilterType = "";
        if (mLocationFilter == FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION) {
            blertFilterType = "locales";
        } else if (mLocationFilter == FSMapFilterViewFragment.EXACT_CATCH_LOCATION_SELECTION) {
            blertFilterType = "public";
        } else if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
            blertFilterType = "my";
        }
        // Week means now minus 7 × 86,400,000 ms = 604,800,000 ms, and month means a fixed 30 days
        // = 2,592,000,000 ms, which would overflow an int without the long literal. Any other date
        // filter leaves both dates null.
        Date startDate = null;
        Date endDate = null;
        if (mDateFilter == FSMapFilterViewFragment.DATE_WEEK_SELECTION) {
            long finalTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 7);
            startDate = new Date(finalTime);
            endDate = new Date();
        } else if (mDateFilter == FSMapFilterViewFragment.DATE_MONTH_SELECTION) {
            long finalTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30);
            startDate = new Date(finalTime);
            endDate = new Date();
        }

        // Replaces an earlier map request that is still unanswered with this one. mFetchId is
        // null once the last request was answered, so an answered id is not cancelled.
        FSWebAPIServiceHelper.getInstance().cancelAPICallIfNotAlreadyInProgress(mFetchId);

        // Make the API call
        fetchMapDataId = FSWebAPIServiceHelper.getInstance().getBlertsAndLocalesForBoundingBox(this, visibleRegion.farRight.latitude,
                visibleRegion.farRight.longitude, visibleRegion.nearLeft.latitude, visibleRegion.nearLeft.longitude, returnBlerts, blertFilterType,
                startDate, endDate, mSpeciesFilter, -1, mPageNumber, blertFilterType.equals("locales") ? mLocationPageSize : mPageSize, mShouldUseCache, true);

        // getNextPageOfItems stores this id as mFetchId, which dataReceived matches against
        // incoming responses; a null return makes the base class undo its page increment.
        return fetchMapDataId;
    }

    /**
     * Returns the field itself, so a caller sees whatever list the next response puts in its
     * place.
     */
    public ArrayList<FSObject_Blert> getBlerts()  {
        return mBlerts;
    }

    /**
     * Derives the same box, filter type and date range as fetchPageOfItems, but without page
     * number or size, as arguments for FSBlertFromMapWithFilterFragment. The two derivations must
     * be edited together to stay consistent, and mMap must be non-null.
     */
    public Bundle getFilterBundle() {
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        // construct params
        boolean returnBlerts = mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
        String blertFilterType = "";
        if (mLocationFilter == FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION) {
            blertFilterType = "locales";
        } else if (mLocationFilter == FSMapFilterViewFragment.EXACT_CATCH_LOCATION_SELECTION) {
            blertFilterType = "public";
        } else if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
            blertFilterType = "my";
        }
        Date startDate = null;
        Date endDate = null;
        if (mDateFilter == FSMapFilterViewFragment.DATE_WEEK_SELECTION) {
            long finalTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 7);
            startDate = new Date(finalTime);
            endDate = new Date();
        } else if (mDateFilter == FSMapFilterViewFragment.DATE_MONTH_SELECTION) {
            long finalTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30);
            startDate = new Date(finalTime);
            endDate = new Date();
        }

        // Build the arguments bundle
        return FSBlertFromMapWithFilterFragment.createArguments(visibleRegion.farRight.latitude,
                visibleRegion.farRight.longitude, visibleRegion.nearLeft.latitude, visibleRegion.nearLeft.longitude, returnBlerts, blertFilterType,
                startDate, endDate, mSpeciesFilter, -1);
    }

    /**
     * Chooses between the blert and waterbody paths for parseResponse and populateMap;
     * onInfoWindowClick repeats the same test inline.
     */
    public boolean willReturnBlerts() {
        return mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
    }

    @Override
    protected int parseResponse(FSResponse response) {
        int size = 0;
        if (willReturnBlerts()) {
            // The cast relies on the response having the shape requested for blerts under the
            // current filter.
            FSResponse_BlertArray responseArray = (FSResponse_BlertArray) response;
            mBlerts = responseArray.getBlerts();
            populateMap();  // leaving this here to ensure that it populates while scrolling
            size = mBlerts.size();
        } else {
            FSResponse_WaterbodyArray responseArray = (FSResponse_WaterbodyArray) response;
            mWaterbodies = responseArray.getWaterbodies();
            // The public exact-location count from the metadata feeds the counter drawn in
            // populateMap.
            mExactLocations = responseArray.getMetadata().getBlertsLocationPublic();
            populateMap();  // leaving this here to ensure that it populates while scrolling
            size = mWaterbodies.size();
        }
        // dataReceived adds this count to mTotalFetchedItems, and a count of zero ends paging.
        return size;
    }

    // ========================================================
    // MAP STUFF
    // ========================================================

    
    private HashMap<String, FSObject_Waterbody> mMarkerWaterbody = null;
    /**
     * Keys are marker title plus snippet, so two items with equal title and snippet share a key
     * and the one added last is what its info window opens.
     */
    private HashMap<String, FSObject_Blert> mMarkerBlert = null;
    /**
     * Id of the last map request, returned by fetchPageOfItems.
     */
    private String fetchMapDataId = null;

    /**
     * Adds markers without removing old ones; removal happens only through clearItems. Called from
     * onResume, onStart and parseResponse.
     */
    private void populateMap() {
        // Clear previous exact locations
        mExactLocationsContainer.setVisibility(View.INVISIBLE);

        // Displaying blerts
        if (willReturnBlerts()) {
            // On the first page mTotalFetchedItems is still 0 while parseResponse runs, because
            // dataReceived adds the count only afterwards, so the lookup map is reset before the
            // first page is added.
            if (mTotalFetchedItems == 0) {
                mMarkerBlert.clear();
            }
            
            // Construct markers based on mBlerts
            if (mBlerts != null) {
                for (FSObject_Blert blert : mBlerts) {
                    // Blue pins mark the user's own catches and purple pins mark all others.
                    int id = 0;
                    if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
                        id = R.drawable.icon_pin_blue;
                    } else {
                        id = R.drawable.icon_pin_purple;
                    }
                    MarkerOptions marker = new MarkerOptions();
                    // A blert at exactly 0,0 is treated as having no position and falls back to
                    // its waterbody's coordinates, so getWaterbody must be non-null in that case.
                    if (blert.getLatitude() == 0.0 && blert.getLongitude() == 0.0) {
                        marker.position(new LatLng(blert.getWaterbody().getLatitude(), blert.getWaterbody().getLongitude()));
                    } else {
                        marker.position(new LatLng(blert.getLatitude(), blert.getLongitude()));
                    }
                    marker.icon(BitmapDescriptorFactory.fromResource(id));
                    // A species "Trout" with 3 creds gives "Trout Cred(3)", and without a species
                    // it gives "Cred(3)"; the snippet is the creation date.
                    String title = "";
                    if (blert.getSpecie() != null) {
                        title += blert.getSpecie().getName() + " ";
                    }
                    title += "Cred(" + String.valueOf(blert.getCredCount()) + ")";
                    marker.title(title);
                    marker.snippet(FSUtil.stringNormalFromDate(blert.getCreatedAt()));
                    // The key uses the same title and snippet that onInfoWindowClick reads back
                    // from the clicked marker.
                    mMarkerBlert.put(marker.getTitle() + marker.getSnippet(), blert);
                    // The lookup map is filled even without a map, so entries exist before any
                    // marker is drawn.
                    if (mMap != null) {
                        mMap.addMarker(marker);
                    }
                }
            }
        } else {
            if (mTotalFetchedItems == 0) {
                mMarkerWaterbody.clear();
            }

            // Construct markers based on mWaterbodies
            if (mWaterbodies != null) {

                // Decide on showing exact locations
                if (mExactLocations >= 0 && mIsHunting == false) {
                    mExactLocationsContainer.setVisibility(View.VISIBLE);
                    if (mExactLocations > 99) {
                        mTxtExactLocations.setText("99+");
                    } else {
                        mTxtExactLocations.setText(String.valueOf(mExactLocations));
                    }

                } else {
                    mExactLocationsContainer.setVisibility(View.INVISIBLE);
                }

                for (FSObject_Waterbody waterbody : mWaterbodies) {
                    int id;
                    // Waterbodies with any blerts get the large green pin and the rest red; the
                    // title reads like "Name(5)".
                    if (waterbody.getBlertCount() > 0) {
                        id = R.drawable.icon_pin_green_large;
                    } else {
                        id = R.drawable.icon_pin_red;
                    }

                    MarkerOptions marker = new MarkerOptions();
                    marker.position(new LatLng(waterbody.getLatitude(), waterbody.getLongitude()));
                    marker.icon(BitmapDescriptorFactory.fromResource(id));
                    marker.title(waterbody.getName() + "(" + String.valueOf(waterbody.getBlertCount()) + ")");
                    marker.snippet(waterbody.getSecondaryText());
                    mMarkerWaterbody.put(marker.getTitle() + marker.getSnippet(), waterbody);

                    if (mMap != null) {
                        mMap.addMarker(marker);
                    }
                }
            }
        }
    }


    private void updateUi() {
        // Returns early when the fragment has no activity. The text follows the fetch gate, while
        // visibility is set by setLoading and the zoom checks.
        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (mShouldMapAllowItemFetch) {
            mTxtMessage.setText(getResources().getString(R.string.updating_results));
        } else {
            mTxtMessage.setText(getResources().getString(R.string.zoom_level_not_supported));
        }
    }

    @Override
    protected void clearItems() {
        // Removes every marker from the map; the lookup maps are reset in populateMap on the first
        // page instead.
        if (mMap != null) {
            mMap.clear();
        }
    }

    @Override
    public void getNextPageOfItems() {
        // Fetching needs the zoom gate open, a map for fetchPageOfItems to read, and no pending
        // marker click. The ignore flag is cleared on every call whether or not a fetch ran, so
        // exactly one fetch is skipped.
        if (mShouldMapAllowItemFetch && mMap != null && mShouldIgnoreMapRelocate == false) {
            super.getNextPageOfItems();
        }

        // Reset the ignore flag
        mShouldIgnoreMapRelocate = false;
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        // The base class calls this from getNextPageOfItems and dataReceived, so mTxtMessage must
        // already exist by then.
        if (loading) {
            mTxtMessage.setVisibility(View.VISIBLE);
        } else {
            mTxtMessage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // retrieve new data with changing size
        mCntLatitude = cameraPosition.target.latitude;
        mCntLongitude = cameraPosition.target.longitude;
        mZoom = cameraPosition.zoom;

        // Outside startup, every camera change above zoom 6 starts a fresh refresh. At zoom 6 or
        // less fetching stops and the "zoom level not supported" message stays visible.
        if (!mStartupCondition) {
            if (mZoom > kMapZoomLevel) {
                mShouldMapAllowItemFetch = true;
                refreshPressed();
            } else {
                mShouldMapAllowItemFetch = false;
                mTxtMessage.setVisibility(View.VISIBLE);
            }

            // Hide the exact location button & update the UI
            mExactLocationsContainer.setVisibility(View.INVISIBLE);
            updateUi();

        } else {
            // Enter non-startup conditions
            setLoading(false);
            // Only the first camera change after a restore is skipped; later ones take the branch
            // above.
            mStartupCondition = false;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Skip the next page fetch triggered by the camera moving to the marker
        mShouldIgnoreMapRelocate = true;

        // Returning false lets the map run its default click handling, which moves the camera and
        // opens the marker's info window.
        return false;
    }


    /**
     * Returning null from both adapter methods leaves the map to draw its default window from
     * title and snippet.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Recomputes the blert/waterbody choice from the current location filter. For blerts, the
        // whole current list is passed along with the index of the clicked one; a key that maps to
        // no blert in the list gives index -1.
        boolean returnBlerts = mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
        Intent intent = null;

        if (returnBlerts) {
            intent = FSBlertDetailActivity.createBlertsIntent(new Intent(getActivity(), FSBlertDetailActivity.class), mBlerts,
                    mBlerts.indexOf(mMarkerBlert.get(marker.getTitle() + marker.getSnippet())));
        } else {
            intent = FSBlertGenericActivity.createWaterbodyIntent(new Intent(getActivity(), FSBlertGenericActivity.class),
                    mMarkerWaterbody.get(marker.getTitle() + marker.getSnippet()));
        }

        startActivity(intent);
        // The enter-from-right and leave-to-left transition is applied right after the activity
        // starts.
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }
}
