/*
 * Shows and sets a device's location on a map, in two modes chosen by
 * device.manufacturerData.getType() == 254. In that mode the search and OK controls are hidden.
 * onResume fetches fourteen days of positions, which updateUI draws as a polyline with clustered,
 * color-graded markers, and reverse-geocodes the saved coordinates into a label. Otherwise the
 * user picks a place by typed search, map long-press or own position, and OK saves it to the
 * device and, when possible, the server. updateSelectedLocation shows the first non-null of
 * productLocation, selectedLocation and myLocation. The map arrives through onMapReady, and the
 * permission and GPS dialogs that follow lead to initMap.
 */
package fr.welmevio.solemwf.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map-ready, long-click, my-location-change and my-location-button
 * listener. The last three are attached only in initMap, after permission handling.
 */
public class MapActivity extends WFBLActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Reverse-geocoded address of the user's own position, written by GetLocationFromMap when
     * called with the "geo" tag. It is null until a fix has been geocoded, and an empty lookup
     * sets it back to null.
     */
    private Address myLocation;
    /**
     * Place the user picked from the suggestions or by long-press. It outranks myLocation in
     * updateSelectedLocation, and once it is set onMyLocationChange returns early.
     */
    private Address selectedLocation;
    /**
     * Location already saved on the device, rebuilt from device.generalData. While it is non-null
     * it outranks the other two candidates and keeps OK hidden.
     */
    private Address productLocation;
    /**
     * Suggestion list shared by reference with mAdapter. GetLocations refills it in place, so the
     * object must not be replaced once the adapter holds it.
     */
    private ArrayList<Address> adresses;
    private CustomArrayAdapter mAdapter;
    private GoogleMap mMap;
    private Marker marker;
    private AutoCompleteTextView address;
    /**
     * Long-press lookups and own-position lookups use separate task fields, so cancelling one kind
     * never cancels the other.
     */
    private GetLocationFromMap mGetLocationFromMap;
    private GetLocationFromMap mGetMyLocationFromMap;
    /**
     * Current forward-geocoding task for the search text, replaced on every text change.
     */
    private GetLocations mGetLocations;
    private TextView locationTitle;
    private TextView locationInfo;
    private LinearLayout searchLayout;
    private Button okButton;
    /**
     * Reverse-geocoded saved coordinates, shown as the last location in the 254 mode.
     */
    private Address lastLocation;
    /**
     * Track points. The list is created only in the 254 mode; in the other mode it stays null and
     * no code path reads it.
     */
    private ArrayList<LatLng> moduleLocationHistory;
    private GetLastLocation mGetLastLocation;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar's up arrow behaves exactly like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.mEnteteTextView = findViewById(R.id.enteteTextView);
        this.mEnteteTextView.setText(R.string.location);

        searchLayout = findViewById(R.id.search_layout);

        // OK button init
        okButton = findViewById(R.id.okButton);
        adresses = new ArrayList<>();
        locationTitle = findViewById(R.id.locationTitle);
        locationInfo = findViewById(R.id.locationInfo);

        // In the 254 mode the screen is read-only: search and OK are hidden and only the history
        // list is prepared. None of the picking listeners below are installed.
        if (device.manufacturerData.getType() == 254) {
            searchLayout.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            moduleLocationHistory = new ArrayList<>();
        } else {
            adresses = new ArrayList<>();
            // OK button listener
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK is disabled and hidden at once, so a second tap cannot save again while a
                    // server update is pending. updateSelectedLocation decides later whether the
                    // button comes back.
                    okButton.setEnabled(false);
                    okButton.setVisibility(View.GONE);
                    // An explicit pick wins over the device's own position. With neither, the tap
                    // only hides the button.
                    if (selectedLocation != null) {
                        // The location is saved locally before any network call, so the local save
                        // stands even if the server update fails.
                        device.generalData.setLocation(selectedLocation);
                        DataManager.getInstance().saveProduct(device);
                        // The server copy is updated only for IJC-compatible devices with a
                        // non-empty user token. Otherwise the local save and the refresh below are
                        // all that happens.
                        if (device.isIJCCompatible() && !App.getInstance().getUserToken().isEmpty()) {
                            showBusy(true);
                            Networking.updateIJCLocation(device, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // On success the saved data is read back into
                                                                // productLocation, so the panel switches to the
                                                                // device name and label and OK stays hidden.
                                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                                                productLocation = new Address(Locale.getDefault());
                                                                productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                                                                productLocation.setLatitude(device.generalData.getLatitude());
                                                                productLocation.setLongitude(device.generalData.getLongitude());
                                                                if (mMap != null) {
                                                                mMap.clear();
                                                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
                                                                }
                                                                updateSelectedLocation();
                                                            }
                                                        },
                                    new Runnable() {
                                        // On failure only an error popup is shown; the location
                                        // stays saved locally and productLocation is not rebuilt.
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        } else {
                            // Without a server update the same refresh runs at once: a marker goes
                            // on the saved point and the camera zooms to level 15 over 1500 ms.
                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                            productLocation.setLatitude(device.generalData.getLatitude());
                            productLocation.setLongitude(device.generalData.getLongitude());
                            if (mMap != null) {
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
                            }
                            updateSelectedLocation();
                        }
                    } else if (myLocation != null) {
                        // The fallback saves the geocoded own position instead, then follows the
                        // same server-or-local steps as the branch above.
                        device.generalData.setLocation(myLocation);
                        DataManager.getInstance().saveProduct(device);
                        if (device.isIJCCompatible() && !App.getInstance().getUserToken().isEmpty()) {
                            showBusy(true);
                            Networking.updateIJCLocation(device, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                                                productLocation = new Address(Locale.getDefault());
                                                                productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                                                                productLocation.setLatitude(device.generalData.getLatitude());
                                                                productLocation.setLongitude(device.generalData.getLongitude());
                                                                mMap.clear();
                                                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
                                                                updateSelectedLocation();
                                                            }
                                                        },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        } else {
                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                            productLocation.setLatitude(device.generalData.getLatitude());
                            productLocation.setLongitude(device.generalData.getLongitude());
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
                            updateSelectedLocation();
                        }
                    }
                }
            });

            address = findViewById(R.id.address);

            // keep the keyboard hidden when the window gets focus
            mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            address.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change cancels the previous lookup. A cancelled AsyncTask skips
                    // onPostExecute, so only the latest query refills the suggestions.
                    if (mGetLocations != null) {
                        mGetLocations.cancel(true);
                        mGetLocations = null;
                    }
                    mGetLocations = new GetLocations();
                    mGetLocations.execute(address.getText().toString(), myLocation);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setText also fires the text watcher, so picking a suggestion starts one more
                    // lookup for that exact line.
                    address.setText(adresses.get(position).getAddressLine(0));
                    selectedLocation = adresses.get(position);
                    // productLocation is cleared so updateSelectedLocation shows the pick with OK
                    // visible instead of the saved location.
                    productLocation = null;
                    // The map may not be ready (or not available): the pick still stands.
                    if (mMap != null) {
                    mMap.clear();
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude())).draggable(false));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), 15), 1500, null);
                    }
                    updateSelectedLocation();
                    // The keyboard is hidden explicitly because the pick comes from the dropdown
                    // while the field still has focus.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
                }
            });

            // if product has a saved location
            if (device.generalData.isLocationSet()) {
                // Only the panel is updated here; the marker is drawn once the map exists, in
                // initMap or updateUI.
                productLocation = new Address(Locale.getDefault());
                productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                productLocation.setLatitude(device.generalData.getLatitude());
                productLocation.setLongitude(device.generalData.getLongitude());
                updateSelectedLocation();
            }
            // The adapter reads adresses directly, so later in-place changes followed by
            // notifyDataSetChanged are enough to refresh the dropdown.
            mAdapter = new CustomArrayAdapter(mThisActivity, R.layout.dropdown_item_2lines, adresses);
            address.setAdapter(mAdapter);
        }

        // create the map
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        // The fragment is added into the R.id.map container at run time. getMapAsync calls
        // onMapReady once the map object exists, so mMap is null until then.
        fragmentTransaction.add(R.id.map, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateUI runs on every resume, so a location changed while the screen was away is picked
        // up by the comparison in its non-254 branch.
        updateUI();

        if (device.manufacturerData.getType() == 254) {
            // History is fetched again on every resume, and its callback calls updateUI when the
            // data lands.
            getModuleLocationHistory();
            Double lat;
            Double lon;
            lat = device.generalData.getLatitude();
            lon = device.generalData.getLongitude();
            // Double.MAX_VALUE on either coordinate means no saved position, the same sentinel
            // that getModuleLocationHistory uses. Only a real position is reverse-geocoded into
            // lastLocation.
            if (lat.doubleValue() != Double.MAX_VALUE && lon.doubleValue() != Double.MAX_VALUE) {
                mGetLastLocation = new GetLastLocation();
                Location loc = new Location("");
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                mGetLastLocation.execute(loc);
            }
        }
    }

    /**
     * Queries the web service for the device's positions over the last fourteen days and replaces
     * moduleLocationHistory with them. The request is only queued here; the result is handled
     * later in the response listener.
     */
    private void getModuleLocationHistory() {
        WebRequest request = WebConstants.createWebRequest
                (45, new Response.Listener<JSONObject>() {
                                                                @Override
                                                                public void onResponse(JSONObject response) {

                                                                    // A body that carries an "err" key counts as a
                                                                    // failure. The popup is shown and the current track
                                                                    // is kept, because the list is cleared only after
                                                                    // this check and updateUI is not called.
                                                                    if (response.opt("err") != null) {
                                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                                                        return;
                                                                    } else {
                                                                        // Clearing before parsing means a malformed body
                                                                        // leaves an empty track. updateUI then skips
                                                                        // redrawing because the list is empty.
                                                                        moduleLocationHistory.clear();
                                                                        try {
                                                                            JSONObject data = new JSONObject(response.toString());
                                                                            JSONArray jsonArray = data.optJSONArray("values");
                                                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                                    JSONObject jobj = jsonArray.optJSONObject(i);
                                                                                    if (jobj != null) {

                                                                                        Double latitude, longitude;
                                                                                        // A point missing either coordinate gets the
                                                                                        // Double.MAX_VALUE default and is dropped. For
                                                                                        // example, an entry with only latitude 48.8 adds
                                                                                        // nothing.
                                                                                        latitude = jobj.optDouble("latitude", Double.MAX_VALUE);
                                                                                        longitude = jobj.optDouble("longitude", Double.MAX_VALUE);
                                                                                        if (latitude.doubleValue() != Double.MAX_VALUE && longitude.doubleValue() != Double.MAX_VALUE) {
                                                                                            LatLng point = new LatLng(latitude, longitude);
                                                                                            moduleLocationHistory.add(point);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                    // Reached after parsing, whether or not any point
                                                                    // was kept; the err path returned earlier.
                                                                    updateUI();
                                                                }
                                                            }

                ,

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport-level failure shows the same popup as an "err" body and
                        // leaves the track unchanged.
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                }

        )

        ;

        HashMap<String, String> headers = new HashMap<>();
        // The user token is sent as the Authorization header.
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("id", device.manufacturerData.getIdIJC());

            // Get current Time
            Calendar cal = Calendar.getInstance();
            // endDate is taken before the calendar is moved back, so the window runs from now
            // minus 14 days to now.
            String endDate = WFBLUtils.getTimeRepresentation(cal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_YEAR, -14);
            String startDate = WFBLUtils.getTimeRepresentation(cal.getTimeInMillis());
            params.put("startDate", startDate);
            params.put("endDate", endDate);
        } catch (JSONException e) {

        }
        // If building the parameters threw a JSONException, the request is still sent with
        // whatever fields were set before the exception.
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Cluster item that carries a fully prepared MarkerOptions, so MyClusterRenderer can reuse its
     * icon and z-index when it draws the point on its own.
     */
    public class MyItem implements ClusterItem {
        private final MarkerOptions mMarkerOptions;

        public MyItem(MarkerOptions markerOptions) {
            mMarkerOptions = markerOptions;
        }

        @Override
        public LatLng getPosition() {
            return mMarkerOptions.getPosition();
        }

        public MarkerOptions getMarker() {
            return mMarkerOptions;
        }

        /**
         * Title and snippet are null; the item's look comes only from its MarkerOptions.
         */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Renders single points with the item's own colored icon instead of the default pin. Groups of
     * nearby points are still drawn by DefaultClusterRenderer.
     */
    public class MyClusterRenderer extends DefaultClusterRenderer<MyItem> {

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            // Anchor 0.5,0.5 centres the round icon on the point. Copying the z-index keeps points
            // later in the list above earlier ones where they overlap.
            markerOptions.icon(item.mMarkerOptions.getIcon());
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.zIndex(item.mMarkerOptions.getZIndex());
            // Draw a single item.
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }

    /**
     * Uses the drawable's intrinsic size; updateUI calls the sized overload instead.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        return getMarkerIconFromDrawable(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Rasterizes the drawable into a width-by-height ARGB_8888 bitmap, because marker icons take
     * bitmaps. For a size of 40, setBounds stretches the drawable to a 40 by 40 square before it
     * is drawn.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int width, int height) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Refreshes the panel and the map from the current fields. It is called from onResume, the
     * history callback, GetLastLocation and the map-loaded callback.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (device.manufacturerData.getType() == 254) {
            locationTitle.setText(getString(R.string.lastLocation));
            if (lastLocation != null) {
                locationInfo.setText(lastLocation.getAddressLine(0));
            } else {
                locationInfo.setText(getString(R.string.noLocationAvailable));
            }
            // Drawing needs both the map and at least one point; until then only the text panel is
            // updated.
            if (mMap != null && !moduleLocationHistory.isEmpty()) {

                // Each call clears the map and builds a new ClusterManager, so repeated calls
                // redraw the track from scratch instead of adding copies.
                mMap.clear();
                ClusterManager<MyItem> mClusterManager = new ClusterManager<>(mThisActivity, mMap);
                mClusterManager.setRenderer(new MyClusterRenderer(mThisActivity, mMap, mClusterManager));
                // The manager receives camera-idle events so it can regroup markers when the zoom
                // changes, and marker clicks are routed to it.
                mMap.setOnCameraIdleListener(mClusterManager);
                mMap.setOnMarkerClickListener(mClusterManager);


                // The polyline joins the points in list order, 5 px wide with round joints.
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(moduleLocationHistory)
                        .color(ContextCompat.getColor(mThisActivity, R.color.welmevio_green))
                        .clickable(false)
                        .width(5)
                        .jointType(JointType.ROUND);

                mMap.addPolyline(polylineOptions);

                for (int i = 0; i < moduleLocationHistory.size(); i++) {
                    LatLng point = moduleLocationHistory.get(i);
                    // mutate gives this drawable its own state, so the color filter set for one
                    // point does not tint the drawable used for the others.
                    Drawable drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
                    drawable.mutate();

                    // The color runs from red toward blue along the list. With 4 points, i=0 gives
                    // (255,0,0), i=1 gives (191,0,63), i=2 gives (127,0,127) and i=3 gives
                    // (63,0,191), so the last point never reaches pure blue.
                    drawable.setColorFilter(Color.rgb((int) (255f - ((i * 255f) / moduleLocationHistory.size())), 0, (int) ((i * 255f) / moduleLocationHistory.size())), PorterDuff.Mode.SRC_ATOP);

                    MarkerOptions markerOptions = new MarkerOptions().position(point);

                    int size = 40;
                    // The first point swaps the tinted dot for the taggy_small drawable at double
                    // size, 80 instead of 40, so the filter computed above is discarded for it.
                    if (i == 0) {
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.taggy_small);
                        size = 80;
                    }
                    // The z-index is i divided by the list size, growing from 0 toward 1. For 4
                    // points that is 0, 0.25, 0.5 and 0.75.
                    markerOptions
                            .icon(getMarkerIconFromDrawable(drawable, size, size))
                            .anchor(.5f, .5f)
                            .zIndex((float) ((float) i / (float) moduleLocationHistory.size()));

                    mClusterManager.addItem(new MyItem(markerOptions));
                }
                // The bounds cover every track point, so the camera fits the whole track.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point : moduleLocationHistory) {
                    builder.include(point);
                }


                // The 200 px padding keeps edge markers away from the screen border.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));

            }
        } else {
            // The saved location is rebuilt only when the device has one and productLocation is
            // missing or differs in label, latitude or longitude. This keeps an unchanged location
            // from clearing the map and replaying the camera animation on every resume.
            if (device.generalData.isLocationSet() &&
                    (productLocation == null ||
                            !device.generalData.getLocationLabel().equals(productLocation.getAddressLine(0)) ||
                            !device.generalData.getLatitude().equals(productLocation.getLatitude()) ||
                            !device.generalData.getLongitude().equals(productLocation.getLongitude()))) {
                productLocation = new Address(Locale.getDefault());
                productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                productLocation.setLatitude(device.generalData.getLatitude());
                productLocation.setLongitude(device.generalData.getLongitude());
                // If there is no map yet, only the field is set, and initMap draws the marker
                // later.
                if (mMap != null) {
                    mMap.clear();
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
                }
            }
            // Runs whether or not anything was rebuilt, so the panel and the OK button always
            // reflect the current fields.
            updateSelectedLocation();
        }
    }

    /**
     * Shows the first non-null of productLocation, selectedLocation and myLocation, and sets OK to
     * match. A saved location hides OK, a pick or own position shows it, and no location at all
     * blanks the panel. For example, a long-press on a device with a saved location clears
     * productLocation first, so the geocoded pick is shown with OK.
     */
    private void updateSelectedLocation() {
        if (productLocation != null) {
            locationTitle.setText(device.generalData.getName());
            locationInfo.setText(device.generalData.getLocationLabel());
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else if (selectedLocation != null) {
            locationTitle.setText(getString(R.string.selectedLocation));
            locationInfo.setText(GeneralData.getLocationString(selectedLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else if (myLocation != null) {
            locationTitle.setText(getString(R.string.myLocation));
            locationInfo.setText(GeneralData.getLocationString(myLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else {
            locationTitle.setText("");
            locationInfo.setText("");
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // mMap stays null until this point, which is why several earlier paths check it before
        // drawing.
        mMap = googleMap;
        if (device.manufacturerData.getType() == 254) {
            // newLatLngBounds needs a laid-out map, so the track is drawn once the map has loaded.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    updateUI();
                }
            });
        }

        // With permission granted, a disabled GPS provider triggers a prompt. The no answer calls
        // initMap directly; the yes answer reaches initMap through onActivityResult after the
        // settings screen.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // If App's locationManager is null the GPS check is skipped and the map starts
            // directly.
            if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
                alertDialogBuilder.setMessage(getResources().getString(R.string.locationRequest));
                alertDialogBuilder.setNegativeButton(R.string.non,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                initMap();
                            }
                        });
                alertDialogBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(myIntent, GPS_REQ);
                    }
                });

                AlertDialog popupDialog = alertDialogBuilder.show();
                // setCancelable(false) forces an explicit answer, so the prompt cannot be
                // dismissed without taking one of the two buttons.
                popupDialog.setCancelable(false);

                // Button color
                popupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                popupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));

            } else {
                initMap();
            }
        } else {
            // On Android 6.0 and later, when the system says a rationale is due, an explanation is
            // shown first and the permission is requested from its OK button. Request code 123
            // matches the check in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                //display explanation

                AlertDialog alertDialog = new AlertDialog.Builder(mThisActivity)
                        .setMessage(R.string.geolocationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission is read again with checkSelfPermission rather than taken from
        // grantResults. A grant repeats the GPS prompt from onMapReady. A denial still calls
        // initMap, which then skips the my-location features.
        if (requestCode == 123) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.locationRequest));
                    alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            initMap();
                        }
                    });
                    alertDialogBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mThisActivity.startActivityForResult(myIntent, GPS_REQ);
                        }
                    });

                    AlertDialog popupDialog = alertDialogBuilder.show();
                    popupDialog.setCancelable(false);

                    // Button color
                    popupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                    popupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));

                } else {
                    initMap();
                }
            } else {
                initMap();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the location settings starts the map whatever the user chose there;
        // initMap checks the permission again itself.
        if (requestCode == GPS_REQ) {
            initMap();
        }
    }

    /**
     * Configures the map after permission handling: map type, long-click listener, the my-location
     * layer when permitted, and in pick mode the saved marker.
     */
    @SuppressLint("MissingPermission")
    private void initMap() {
        // In the 254 mode only the blue-dot layer is enabled. Without the change listener,
        // myLocation is never filled. The long-click listener is set, but onMapLongClick ignores
        // this mode.
        if (device.manufacturerData.getType() == 254) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setOnMapLongClickListener(MapActivity.this);
        } else {
            // The change and button listeners depend on the permission. Without it, the user can
            // still choose a place by search or long-press.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationChangeListener(this);
                mMap.setOnMyLocationButtonClickListener(this);
            }

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setOnMapLongClickListener(MapActivity.this);
            // Draws the saved location here because onCreate could only prepare productLocation
            // before the map existed.
            if (productLocation != null) {
                mMap.clear();
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        if (device.manufacturerData.getType() != 254) {
            // Once a place is picked, new fixes no longer move the camera or start geocoding.
            if (selectedLocation != null)
                return;
            // The camera follows a fix only while neither myLocation nor productLocation is set.
            // Once a fix has been geocoded, later fixes stop moving the view.
            if (myLocation == null && productLocation == null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15), 1500, null);
            }
            // Each fix cancels the previous own-position lookup, so a stale result cannot
            // overwrite a newer one. The "geo" tag makes GetLocationFromMap write myLocation.
            if (mGetMyLocationFromMap != null) {
                mGetMyLocationFromMap.cancel(true);
                mGetMyLocationFromMap = null;
            }
            mGetMyLocationFromMap = new GetLocationFromMap();
            mGetMyLocationFromMap.execute(location, "geo");
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Resets to the user's own position. It clears the text, which also empties the
        // suggestions through the watcher, then the map, the pick and the saved-location display,
        // so updateSelectedLocation falls through to myLocation with OK shown.
        if (myLocation != null) {
            address.setText("");
            mMap.clear();
            marker = null;
            selectedLocation = null;
            productLocation = null;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15), 1500, null);
            updateSelectedLocation();
        }
        // Returning true consumes the click, so the map's default recentring does not run. While
        // myLocation is still null, the button does nothing.
        return true;
    }


    @Override
    public void onMapLongClick(LatLng point) {
        // In pick mode a long-press moves the marker and camera at once. The address arrives later
        // from GetLocationFromMap, which writes selectedLocation because the tag is not "geo".
        if (device.manufacturerData.getType() != 254) {
            mMap.clear();
            // Clearing the text triggers an empty lookup in the watcher, which empties the
            // suggestion list.
            address.setText("");
            // productLocation is dropped so that, once geocoding finishes, updateSelectedLocation
            // shows the pick instead of the saved location.
            productLocation = null;
            marker = mMap.addMarker(new MarkerOptions().position(point));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15), 1500, null);
            Location loc = new Location("");
            loc.setLatitude(point.latitude);
            loc.setLongitude(point.longitude);
            if (mGetLocationFromMap != null) {
                mGetLocationFromMap.cancel(true);
                mGetLocationFromMap = null;
            }
            mGetLocationFromMap = new GetLocationFromMap();
            mGetLocationFromMap.execute(loc, "");
        }
    }

    /**
     * Reverse-geocodes one point on a background thread and stores the result in myLocation or
     * selectedLocation, depending on the tag in params[1]. onPostExecute then refreshes the panel
     * on the UI thread.
     */
    private class GetLocationFromMap extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Location location = (Location) params[0];
            // This boolean local shadows the field of the same name, so the field is written
            // through MapActivity.this below.
            boolean myLocation = params[1].equals("geo");
            List<Address> addresses = new ArrayList<>();

            Geocoder coder = new Geocoder(mThisActivity);

            try {
                // Up to five candidates are requested. An IOException or a null result leaves an
                // empty list.
                addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                if (addresses == null) addresses = new ArrayList<>();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!addresses.isEmpty()) {
                for (Address ad : addresses) {
                    // Candidates without any address line are skipped; the first usable one is
                    // taken and the loop stops.
                    if (ad.getMaxAddressLineIndex() < 0)
                        continue;

                    // Its coordinates are overwritten with the queried point, so the stored
                    // address sits exactly where the marker or blue dot is rather than where the
                    // geocoder placed it.
                    ad.setLatitude(location.getLatitude());
                    ad.setLongitude(location.getLongitude());
                    if (myLocation) {
                        MapActivity.this.myLocation = ad;
                    } else {
                        selectedLocation = ad;
                    }
                    break;
                }
            } else {
                // An empty result clears the target field, so a failed long-press lookup leaves
                // selectedLocation null and the panel falls back to myLocation. A non-empty list
                // whose entries all lack lines leaves the field unchanged.
                if (myLocation) {
                    MapActivity.this.myLocation = null;
                } else {
                    selectedLocation = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateSelectedLocation();
        }
    }

    /**
     * Forward-geocodes the search text into at most five addresses. The results are held in the
     * task until onPostExecute copies them into adresses.
     */
    private class GetLocations extends AsyncTask<Object, Void, Void> {
        List<Address> addresses = new ArrayList<>();

        @Override
        protected Void doInBackground(Object... params) {
            String ad = (String) params[0];
            Address myLocation = (Address) params[1];
            // Empty text skips the geocoder, so clearing the field empties the dropdown.
            if (!ad.isEmpty()) {

                Geocoder coder = new Geocoder(mThisActivity);

                try {
                    addresses = coder.getFromLocationName(ad, 5);
                    if (addresses == null) addresses = new ArrayList<>();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MapActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shared list is cleared and refilled in place, dropping entries that have
                    // no address line, and then the adapter is told to redraw.
                    MapActivity.this.adresses.clear();
                    for (Address ad : addresses) {
                        if (ad.getMaxAddressLineIndex() < 0)
                            continue;

                        MapActivity.this.adresses.add(ad);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Reverse-geocodes the saved coordinates into lastLocation, asking the geocoder for a single
     * result.
     */
    @SuppressWarnings("ConstantConditions")
    private class GetLastLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Location location = (Location) params[0];
            List<Address> addresses = new ArrayList<>();

            Geocoder coder = new Geocoder(mThisActivity);

            try {
                addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses == null) addresses = new ArrayList<>();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When no usable address is found, lastLocation keeps its previous value, so updateUI
            // shows the no-location text only if it was never set.
            if (!addresses.isEmpty()) {
                for (Address ad : addresses) {
                    if (ad.getMaxAddressLineIndex() < 0)
                        continue;

                    ad.setLatitude(location.getLatitude());
                    ad.setLongitude(location.getLongitude());
                    lastLocation = ad;
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateUI();
        }
    }

    /**
     * Dropdown adapter that reads straight from the activity's adresses list. super is given no
     * objects, so getCount, getItem and getView are overridden to use mLocations instead of the
     * base class storage.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Address> {

        private int layoutResourceId;
        private ArrayList<Address> mLocations;

        CustomArrayAdapter(Context context, int resource, ArrayList<Address> objects) {
            super(context, resource);
            mLocations = objects;
            layoutResourceId = resource;
        }

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public Address getItem(int location) {
            return mLocations.get(location);
        }

        @Override
        public long getItemId(int location) {
            // The position doubles as the item id.
            return location;
        }

        private class Holder {
            TextView tvInfo;
            TextView tvTitle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            if (convertView == null) {
                convertView = mThisActivity.getLayoutInflater().inflate(layoutResourceId, parent, false);
                holder = new Holder();
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.tvInfo = convertView.findViewById(R.id.tvInfo);

                // Assigning the holder to view.
                convertView.setTag(holder);
            } else {
                // If the view already exists, get the holder of it.
                holder = (Holder) convertView.getTag();
            }
            // The row title is the first address line; the second row line comes from
            // GeneralData.getLocationStringWithoutFirst.
            holder.tvTitle.setText(mLocations.get(position).getAddressLine(0));
            holder.tvInfo.setText(GeneralData.getLocationStringWithoutFirst(mLocations.get(position)));

            return convertView;
        }

        /**
         * The filter returns empty results and publishes nothing. The dropdown therefore shows
         * whatever GetLocations last put in the list, with no text matching against it.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                }
            };
        }
    }
}
