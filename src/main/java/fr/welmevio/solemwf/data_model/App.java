/*
 * Holds process-wide state for the app: a static handle to the platform-created instance, lazily
 * built shared objects (info manager, site list, dialogs, Volley queue, image loader and cache)
 * and public flags that other classes read and write. A process lifecycle observer registered in
 * onCreate starts the BLE and WiFi scanners when the app becomes visible and stops them when it is
 * hidden, clearing the nearby Bluetooth list. All preferences go through one private
 * SharedPreferences store whose name comes from getKey, and every setter commits synchronously.
 * Several preference and feature getters return fixed values instead of stored ones.
 * getControllerViewIntent turns a product into the Intent for the activity that controls it.
 */
package fr.welmevio.solemwf.data_model;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.utils.Utils;

import fr.welmevio.solemwf.activities.AgricoleActivity;
import fr.welmevio.solemwf.activities.BorneActivity;
import fr.welmevio.solemwf.activities.GenericSensorActivity;
import fr.welmevio.solemwf.activities.IrrigationStationActivity;
import fr.welmevio.solemwf.activities.LightActivity;
import fr.welmevio.solemwf.activities.MapActivity;
import fr.welmevio.solemwf.activities.MasterValveActivity;
import fr.welmevio.solemwf.activities.MistingNrActivity;
import fr.welmevio.solemwf.activities.ModuleActivity;
import fr.welmevio.solemwf.activities.ToroModuleActivity;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.http.WiFi_Scanner;
import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.LruBitmapCache;
import fr.welmevio.solemwf.custom_views.AgriculturalModuleGroupMasterValveControllerFullDialog;
import fr.welmevio.solemwf.custom_views.DeprecatedDialog;
import fr.welmevio.solemwf.custom_views.DisabledControllerDialog;
import fr.welmevio.solemwf.custom_views.ModuleUpdateDialog;
import fr.welmevio.solemwf.custom_views.SessionExpiredDialog;
import fr.welmevio.solemwf.data_model.products.BLNR;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform creates one instance per process and calls onCreate before any activity, service or
 * receiver object exists, which is what lets getInstance hand this object to code that has no
 * Context.
 */
public class App extends MultiDexApplication {
    /**
     * Public store names; only PREFERENCES_NOM_TORO is used in this class, as the value of getKey,
     * so every preference below lands in that one file.
     */
    public static final String PREFERENCES_NOM_SOLEMWF = "WelmevioWF";
    public static final String PREFERENCES_NOM_JARDIBRIC = "Jardibric";
    public static final String PREFERENCES_NOM_IRRITROL = "Irritrol";
    public static final String PREFERENCES_NOM_KRAIN = "KRain";
    public static final String PREFERENCES_NOM_RAIN = "Rain";
    public static final String PREFERENCES_NOM_BEEWI = "BeeWi";
    public static final String PREFERENCES_NOM_TORO = "Toro";
    public static final String PREFERENCES_NOM_TOROAG = "ToroAG";

    /**
     * Returns 10 on every call; nothing can change it at run time.
     */
    public static int getClientID(){
        int clientID = 10;

        return clientID;
    }


    /**
     * Set to the platform-created instance in onCreate and returned by getInstance.
     */
    private static App app;
    /**
     * The queue, loader and cache are created on first request by their getters; the loader needs
     * both the queue and the cache, so getImageLoader builds them first.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private LruBitmapCache mLruBitmapCache;

    /**
     * Keys inside the single store; the gid key is only written, because GetPreferenceGID returns
     * a constant instead of reading it.
     */
    private static final String    PREFERENCES_CLE_GID ="gid";
    private static final String    PREFERENCES_CLE_ALLOWBLESEARCH      = "AllowBleSearch";
    private static final String    PREFERENCES_CLE_ALLOWWIFISEARCH     = "AllowWifiSearch";
    private static final String    PREFERENCES_CLE_SUGGESTSEARCHDEACTIVATIONBL = "suggestsearchdeactivationbl";
    private static final String    PREFERENCES_CLE_SUGGESTSEARCHDEACTIVATIONWF = "SuggestSearchDeactivationWF";
    private static final String    PREFERENCES_CLE_SHOWOVERLAYSCAN = "showoverlayscan";
    private static final String    PREFERENCES_CLE_SHOWOVERLAYTRANSMIT = "ShowOverlayTransmit";
    private static final String    PREFERENCES_CLE_SITEPOPUP = "Sitepopup";
    private static final String    PREFERENCES_CLE_PROGRAMMINGTYPEPOPUP = "ProgrammingTypePopup";
    private static final String    PREFERENCE_CLE_OUTPUTS_DATAMODEL = "Output_model";
    private static final String    PREFERENCE_CLE_SITEFIX = "Sitefix";

    /** Globals **/
    private InfoManager mInfoManager;
    /**
     * Dialog singletons cached on first use by the matching getter below.
     */
    private DeprecatedDialog deprecatedDialog;
    private ModuleUpdateDialog moduleUpdateDialog;
    private DisabledControllerDialog disabledControllerDialog;
    private AgriculturalModuleGroupMasterValveControllerFullDialog agriculturalModuleGroupMasterValveControllerFullDialog;
    private SessionExpiredDialog sessionExpiredDialog;
    /**
     * Created lazily by getSites, so it is null until the first call.
     */
    private SiteList mSites;
    /**
     * Plain holder for other code; zero until setOtafuRequestCode is called.
     */
    private int mOtafuRequestCode;
    /**
     * Never null: onCreate sets it to an empty string and setStoredSsid maps null to an empty
     * string.
     */
    private String mStoredSsid;
    /**
     * Public mutable flags shared with other classes; onCreate sets these five to false before any
     * activity can read them.
     */
    public boolean noLocationPermission;
    public boolean mbFromHandleClick;
    /**
     * The two just-asked flags are also reset to false each time the process returns to the
     * foreground.
     */
    public boolean mJustAskedBTActivation;
    public boolean mJustAskedGPSActivation;
    public boolean pushHasBeenReceived;
    public LocationManager locationManager;
    /**
     * Starts true in onCreate and is then kept in step with the process lifecycle by
     * AppLifecycleListener.
     */
    public boolean isInForeground;
    public boolean ongoingDFU;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so any getInstance call made during the rest of onCreate returns this
        // instance rather than building a new one.
        app = this;
        mStoredSsid = "";
        noLocationPermission = false;
        mbFromHandleClick = false;
        mJustAskedBTActivation = false;
        mJustAskedGPSActivation = false;
        pushHasBeenReceived = false;

        // Start soundPlayer at startup
        SoundPlayer.getInstance();

        // Initialize chart utils
        Utils.init(this);

        // init foreground var
        isInForeground = true;

        // Starts false; this class never sets it to true, it only provides the shared flag.
        ongoingDFU = false;

        // Manage apps states
        lifecycleListener = new AppLifecycleListener();
        // Observing the whole-process lifecycle means ON_START fires when the first activity
        // becomes visible and ON_STOP after the last one stops, not for each activity; the field
        // keeps the observer referenced for the life of the process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);

        //Location manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Initialize chart utils
        Utils.init(this);
    }

    private LifecycleObserver lifecycleListener;

    // One listener to handle the whole app statuses
    class AppLifecycleListener implements LifecycleObserver {

        /**
         * Clears the just-asked activation flags so a new visible session starts with no pending
         * request recorded, restarts both scanners, and cancels every notification this app has
         * posted.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            isInForeground = true;
            mJustAskedBTActivation = false;
            mJustAskedGPSActivation = false;
            BLE_Scanner.getInstance().startBLEScanDevices();
            WiFi_Scanner.getInstance().startWiFiScanDevices();
            ((NotificationManager) App.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE))
                    .cancelAll();
        }

        /**
         * Stops both scanners and empties the nearby Bluetooth device list, so after the next
         * ON_START the list is rebuilt only from fresh scan results.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            isInForeground = false;
            BLE_Scanner.getInstance().stopBLEScanDevices();
            WiFi_Scanner.getInstance().stopWiFiScanDevices();
            DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
        }
    }

    /* GETTERS */
    public static synchronized App getInstance() {
        // Returns the instance stored by onCreate; synchronized so concurrent first calls see one
        // object.
        if (app == null) {
            app = new App(); }
        return app;
    }

    /** Generic informations **/
    public InfoManager getInfoManager() {
        // Lazy creation; the same InfoManager is returned on every later call.
        if (mInfoManager == null) {
            mInfoManager = new InfoManager();
        }
        return mInfoManager;
    }

    public boolean hasBleFeature() {
        // Bluetooth LE exists only from API 18 (JELLY_BEAN_MR2), so older devices get false
        // without a package manager query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            return false;
        }
    }

    /**
     * Each dialog getter stores the dialog class's own getInstance result on the first call and
     * returns that cached object afterwards.
     */
    public DeprecatedDialog getDeprecatedDialog(){
        if(deprecatedDialog == null){
            deprecatedDialog = DeprecatedDialog.getInstance();
        }
        return deprecatedDialog;
    }

    public ModuleUpdateDialog getModuleUpdateDialog(){
        if(moduleUpdateDialog == null){
            moduleUpdateDialog = ModuleUpdateDialog.getInstance();
        }
        return moduleUpdateDialog;
    }

    public DisabledControllerDialog getDisabledControllerDialog(){
        if(disabledControllerDialog == null){
            disabledControllerDialog = DisabledControllerDialog.getInstance();
        }
        return disabledControllerDialog;
    }

    public AgriculturalModuleGroupMasterValveControllerFullDialog getAgriculturalModuleGroupMasterValveControllerFullDialog(){
        if(agriculturalModuleGroupMasterValveControllerFullDialog == null){
            agriculturalModuleGroupMasterValveControllerFullDialog = AgriculturalModuleGroupMasterValveControllerFullDialog.getInstance();
        }
        return agriculturalModuleGroupMasterValveControllerFullDialog;
    }

    public SessionExpiredDialog getSessionExpiredDialog(){
        if(sessionExpiredDialog == null){
            sessionExpiredDialog = SessionExpiredDialog.getInstance();
        }
        return sessionExpiredDialog;
    }

    /** Sites **/
    public SiteList getSites() {
        // Lazy creation of the shared site list, reused by every caller.
        if (mSites == null) {
            mSites = new SiteList();
        }
        return this.mSites;
    }

    public int getOtafuRequestCode(){return mOtafuRequestCode;}
    public void setOtafuRequestCode(int requestCode){this.mOtafuRequestCode = requestCode;}


    /**
     * Returns the SSID of the connected WiFi network without surrounding quotes, or an empty
     * string when WiFi is not both connected and available, or no IP address is assigned yet.
     */
    public String getPresentSsid() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected() && mWifi.isAvailable()) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Get WiFi status
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                String name = wifiInfo.getSSID();

                // Strip the surrounding quotes of the SSID
                int front = 0;
                // The platform reports SSIDs wrapped in double quotes; for "Garden" with quotes
                // (length 8) front becomes 1 and rear 7, giving Garden, while a name without
                // quotes keeps front 0 and rear 8 and comes back unchanged.
                int rear  = name.length();
                String first = name.substring( 0, 1 );
                String last = name.substring(name.length() - 1, name.length());
                if ( first.equals( "\"" ) ) {
                    front = 1;
                }
                if( last.equals( "\"" ) ) {
                    rear = name.length() - 1;
                }
                return name.substring( front, rear );
            }
        }
        return "";

    }

    /**
     * Stores the SSID the caller wants to remember, separate from the live value read by
     * getPresentSsid.
     */
    public void setStoredSsid(String ssid) {
        if (ssid != null) {
            this.mStoredSsid = ssid;
        }
        else {
            this.mStoredSsid = "";
        }
    }

    public String getStoredSsid() {
        return this.mStoredSsid;
    }
    /*******/

    /* Preferences MANAGEMENT */
    // Clef de différenciation de la build
    public String  getKey() {
        // Every SharedPreferences read and write in this class uses this name, so changing it
        // points the whole app at a different store.
        return App.PREFERENCES_NOM_TORO;
    }


    // SET a boolean preference
    private void setSharedPreference(String preference_key, boolean value){
        // Same effect as SetPreferenceBoolean: commit writes synchronously on the calling thread,
        // and its success result is not checked.
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(preference_key, value);
        editor.commit();
    }

    // SET overlay use preference (Scan)
    public void setOverlayPreferenceScan(boolean allow) {
        setSharedPreference(PREFERENCES_CLE_SHOWOVERLAYSCAN, allow);
    }

    // SET overlay use preference (Run)
    public void setOverlayPreferenceTransmit(boolean allow) {
        setSharedPreference(PREFERENCES_CLE_SHOWOVERLAYTRANSMIT, allow);
    }

    // SET bluetooth use preference (Scan)
    public void setBleAllowedPreference (boolean allowBleSearch) {
        setSharedPreference(PREFERENCES_CLE_ALLOWBLESEARCH, allowBleSearch);
    }

    public void setSuggestDeactivationBLPreference (boolean suggestsearchdeactivationbl) {
        setSharedPreference(PREFERENCES_CLE_SUGGESTSEARCHDEACTIVATIONBL, suggestsearchdeactivationbl);
    }

    public void setSuggestDeactivationWFPreference (boolean suggestdeactivationbl) {
        setSharedPreference(PREFERENCES_CLE_SUGGESTSEARCHDEACTIVATIONWF, suggestdeactivationbl);
    }

    // GET
    public boolean getOverlayPreferenceTransmit(){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_CLE_SHOWOVERLAYTRANSMIT, true);
    }

    /**
     * Returns true whatever setBleAllowedPreference has stored.
     */
    public boolean getBleAllowedPreference (){
        return true;
    }

    /**
     * Returns true whatever setSuggestDeactivationWFPreference has stored.
     */
    public boolean getSuggestDeactivationWFPreference (){
        return true;
    }

    // SET WiFi search preference
    public void setWifiAllowedPreference (boolean allow) {
        // Writes the WiFi search key, which getWifiAllowedPreference does not read.
        SetPreferenceBoolean(PREFERENCES_CLE_ALLOWWIFISEARCH,allow);
    }

    // GET
    public boolean getInternetAllowedPreference (){ return true;}

    /**
     * Returns true whatever setWifiAllowedPreference has stored.
     */
    public boolean getWifiAllowedPreference (){
        return true;
    }

    // GET
    public boolean getSitePopupPreference(){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_CLE_SITEPOPUP ,false);
    }

    // SET
    public void setSitePopupPreference (Boolean checked){SetPreferenceBoolean(PREFERENCES_CLE_SITEPOPUP,checked);    }

    // SET
    public void setProgrammationTypePopupPreference (Boolean checked){
        // The Boolean argument is unboxed to boolean here, so passing null throws
        // NullPointerException; the same holds for the other setters taking Boolean.
        SetPreferenceBoolean(PREFERENCES_CLE_PROGRAMMINGTYPEPOPUP, checked);
    }

    // GET
    public boolean getProgrammationTypePopupPreference(){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_CLE_PROGRAMMINGTYPEPOPUP, false);
    }

    // GET
    public boolean getOutputsDataModelConversionPreference(){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCE_CLE_OUTPUTS_DATAMODEL, false);
    }

    // SET
    public void setOutputsDataModelConversionPreference(Boolean checked){
        SetPreferenceBoolean(PREFERENCE_CLE_OUTPUTS_DATAMODEL, checked);
    }

    // GET
    public boolean getSiteFixPreference(){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCE_CLE_SITEFIX, false);
    }

    // SET
    public void setSiteFixPreference(Boolean checked){
        SetPreferenceBoolean(PREFERENCE_CLE_SITEFIX, checked);
    }

    // Specific preference managment for popups and info-popups
    public enum Feature {
        undefined,
        antiTheft,
        myWelmevioAccount,
        availableBluetoothUpdatesAlerts
        ;

        /**
         * Exact, case-sensitive match on the constant name; "antiTheft" yields antiTheft, while
         * "AntiTheft", null or any unknown text yields undefined.
         */
        public static Feature fromStringValue(String value) {
            for (Feature e : Feature.values())
                if (e.toString().equals(value))
                    return e;

            return undefined;
        }
    }
    // GET
    public boolean getShowFeaturePopupPreference(Feature feature) {
        // Defaults to true, so a feature's popup shows until setShowFeaturePopupPreference stores
        // false for that feature.
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return preferences.getBoolean(feature.toString() , true);
    }

    // SET
    public void setShowFeaturePopupPreference (Feature feature, Boolean checked){SetPreferenceBoolean(feature.toString(),checked);    }

    /**
     * Return true if BluetoothLE is Started
     */
    public boolean isBluetoothLEStarted() {
        // Returns true only when the device has BLE, a BluetoothManager and an adapter are
        // available, and the adapter is enabled; each missing piece yields false.
        if (App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    return bluetoothAdapter.isEnabled();
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A missing key yields an empty string.
     */
    private String GetPreferenceString(String key) {
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return (preferences.contains(key))? preferences.getString(key, "") : "";
    }

    private void SetPreferenceString(String key, String value){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);

        editor.commit();
    }

    /**
     * A missing key yields false.
     */
    private boolean GetPreferenceBoolean(String key) {
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return (preferences.contains(key))? preferences.getBoolean(key, false) : false;
    }

    /**
     * Synchronous commit, so the value is on disk before the method returns.
     */
    private void SetPreferenceBoolean(String key, boolean value){
        SharedPreferences preferences = getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    /**
     * Returns a fixed string and never reads the gid key written by SetPreferenceGID.
     */
    public String GetPreferenceGID(){
        return "00000000000000000000000000000001";
    }

    public void SetPreferenceGID(String gid){
        SetPreferenceString(PREFERENCES_CLE_GID, gid);
    }


    /* REQUEST MANAGEMENT */
    // Return (and create) RequestQueue with singleton instancier
    public RequestQueue getRequestQueue() {
        // Built once with a CustomHurlStack wrapping a UrlRewriter, so every request added through
        // addToRequestQueue goes through that stack; Volley.newRequestQueue also starts the
        // queue's worker threads.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this,
                    new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    } // end getRequestQueue


    // Return (and create) ImageLoader
    public ImageLoader getImageLoader() {
        // Called for its side effect of creating mRequestQueue, because the loader below reads the
        // field directly.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader( this.mRequestQueue, getImageCache());
        }
        return this.mImageLoader;
    }

    // Return (and create) ImageCache
    public LruBitmapCache getImageCache() {
        if (mLruBitmapCache == null) {
            // The cache is built with this application context and reused for every image load.
            mLruBitmapCache = new LruBitmapCache(this);
        }
        return this.mLruBitmapCache;
    }

    // Add a Request object to the RequestQueue
    public <T> void addToRequestQueue(Request<T> pRequest) {
        // Goes through getRequestQueue, so the first request also creates and starts the queue.
        getRequestQueue().add(pRequest);
    }

    /***
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     *
     * @param tag
     */
    public void cancelPendingRequests(final Object tag) {
        // Does nothing if no queue exists yet; otherwise cancels only requests whose tag equals
        // the given one, never matching untagged requests, so a null tag cancels nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag() != null ? request.getTag().equals(tag) : false;
                }
            });
        }
    }

    /**
     * Popup show depend a current activity
     */
    public void showDeprecatedPopup(Activity activity){
        // Shows the shared dialog over the given activity; the same dialog object serves every
        // activity.
        getDeprecatedDialog().show(activity);
    }

    public void showSessionExpiredPopup(Activity activity){
        // Uses the field directly, so getInfoManager must have created it before this call; the
        // info display is hidden before the dialog appears.
        mInfoManager.hide();
        getSessionExpiredDialog().show(activity);
    }

    public void showModuleUpdatePopup(Activity activity){
        // Shows the shared module update dialog, which hideModuleUpdatePopup later hides.
        getModuleUpdateDialog().show(activity);
    }

    public void showAgriculturalModuleGroupMasterValveControllerFullPopup(Activity activity){
        getAgriculturalModuleGroupMasterValveControllerFullDialog().show(activity);
    }

    public void hideModuleUpdatePopup(){
        getModuleUpdateDialog().hide();
    }

    /**
     * Returns false on every call.
     */
    public boolean isLoginRequired() {
        return false;
    }

    public boolean isFeatureAvailable(App.Feature feature) {
        // The switch has only a default branch, so every feature, including undefined, is reported
        // unavailable.
        switch (feature){
            default: return false;
        }
    }

    /**
     * Returns false on every call.
     */
    public boolean isPlatformAvailable() {
        return false;
    }

    // Pick the controller activity matching the product
    public static Intent getControllerViewIntent(Context context, Product product) {
        // Checks run in order and the first match wins: the agricultural, master valve and
        // agricultural-station flags come before any type code, so a flagged product opens those
        // screens whatever its type, and any type not listed falls through to ModuleActivity.
        Intent activityIntent;
        if(product.isAgricultural()) {
            activityIntent = new Intent(context, AgricoleActivity.class);
        }  else if (product.isMasterValve()){
            activityIntent = new Intent(context, MasterValveActivity.class);
        }else if(product.generalData.isAgriculturalStation()) {
            activityIntent = new Intent(context, IrrigationStationActivity.class);
        } else if ((product.manufacturerData.getType() == 66) || (product.manufacturerData.getType() == 67)) {
            activityIntent = new Intent(context, LightActivity.class);
        } else if (product.manufacturerData.getType() == 9  || product.manufacturerData.getType() == 1) {
            // These four branches split the type codes into groups but all of them open
            // BorneActivity.
            activityIntent = new Intent(context, BorneActivity.class);
        } else if (product.manufacturerData.getType() == 13  || product.manufacturerData.getType() == 5 || product.manufacturerData.getType() == 16 || product.manufacturerData.getType() == 17 || product.manufacturerData.getType() == 19 || product.manufacturerData.getType() == 20) {
            activityIntent = new Intent(context, BorneActivity.class);
        } else if (product.manufacturerData.getType() == 8  || product.manufacturerData.getType() == 36 || product.manufacturerData.getType() == 35  || product.manufacturerData.getType() == 12 || product.manufacturerData.getType() == 40 || product.manufacturerData.getType() == 41 || product.manufacturerData.getType() == 37 || product.manufacturerData.getType() == 39) {
            activityIntent = new Intent(context, BorneActivity.class);
        } else if (product.manufacturerData.getType() == 15  || product.manufacturerData.getType() == 14) {
            activityIntent = new Intent(context, BorneActivity.class);
        } else if (product.manufacturerData.getType() == 0x52) {
            // Type 0x52 is cast to BLNR, so any other Product subclass with that type throws
            // ClassCastException; its misting flag picks MistingNrActivity or ModuleActivity.
            if(((BLNR)product).mistingData.isMisting()){
                activityIntent = new Intent(context, MistingNrActivity.class);
            } else{
                activityIntent = new Intent(context, ModuleActivity.class);
            }
        } else if (product.manufacturerData.getType() == 0xe2) {
            activityIntent = new Intent(context, ToroModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0x22) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0xf2  || product.manufacturerData.getType() == 0xfa ) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0xe6  || product.manufacturerData.getType() == 0xee) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0x75  || product.manufacturerData.getType() == 0x7e) {
            activityIntent = new Intent(context, GenericSensorActivity.class);
        } else if (product.manufacturerData.getType() == 0x74  || product.manufacturerData.getType() == 0x7c || product.manufacturerData.getType() == 0x1c || product.manufacturerData.getType() == 0x1d || product.manufacturerData.getType() == 0x1e || product.manufacturerData.getType() == 0x35 || product.manufacturerData.getType() == 0x36) {
            activityIntent = new Intent(context, GenericSensorActivity.class);
        } else if (product.manufacturerData.getType() == 0xa2) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0xb2) {
            activityIntent = new Intent(context, ToroModuleActivity.class);
        } else if ((product.manufacturerData.getType() == 0xd6) || (product.manufacturerData.getType() == 0xde)) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if ((product.manufacturerData.getType() == 0x26) || (product.manufacturerData.getType() == 0x2e)) {
            activityIntent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == 0xfe) { // Map
            activityIntent = new Intent(context, MapActivity.class);
        } else if (product.manufacturerData.getType() == 0x1A) {
            activityIntent = new Intent(context, ModuleActivity.class);
        }  else if (product.manufacturerData.getType() == 0x47 || product.manufacturerData.getType() == 0x4F) {
            activityIntent = new Intent(context, LightActivity.class);
        } else {
            activityIntent = new Intent(context, ModuleActivity.class);
        }

        return activityIntent;
    }

    /* ****************************************************************** */
    /* **************************** User JSON *************************** */
    /* ****************************************************************** */

    public JSONObject getUserJSON() {
        // A missing user entry reads as an empty string, which JSONObject rejects, so both that
        // case and malformed JSON fall back to an empty object.
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        String json = preferences.getString("user", "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public void setUserJSON(JSONObject user) {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the compact toString form, which getUserJSON parses back into an object.
        editor.putString("user", user.toString());
        editor.commit();
    }

    public String getUserToken() {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        // Returns an empty string when no token has been stored.
        String userToken = preferences.getString("token", "");
        return userToken;
    }

    public void setUserToken(String token) {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.commit();
    }

    public String getAppToken() {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        // Returns an empty string when no app token has been stored.
        String token = preferences.getString("appToken", "");
        return token;
    }

    public void setAppToken(String token) {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("appToken", token);
        editor.commit();
    }

    public String getFcmToken() {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        // Stored under the key regId; an empty string means no value has been saved.
        String regProvToken = preferences.getString("regId", "");
        return regProvToken;
    }

    public void setFcmToken(String token) {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("regId", token);
        editor.commit();
    }

    public void setSoftwareUpdatePopupLastAppVersion(String version) {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("softwareUpdatePopupLastAppVersion", version);
        editor.commit();
    }

    public String getSoftwareUpdatePopupLastAppVersion() {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        // Empty string when no version has been stored yet.
        String version = preferences.getString("softwareUpdatePopupLastAppVersion", "");
        return version;
    }

    public void setSoftwareUpdateNotificationLastAppVersion(String version) {
    }

    public String getSoftwareUpdateNotificationLastAppVersion() {
        SharedPreferences preferences = getInstance().getSharedPreferences(getInstance().getKey(), MODE_PRIVATE);
        // Empty string when the key holds nothing.
        String version = preferences.getString("softwareUpdateNotificationLastAppVersion", "");
        return version;
    }

    /* ****************************************************************** */
    /* ****************************** APPINFO *************************** */
    /* ****************************************************************** */

    public static String getAppVersionString() {
        String versionString = null;
        try {
            // Reads versionName of this package through the instance from getInstance; the result
            // is null if the package manager cannot find the package.
            versionString = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Too Bad :(
        }
        return versionString;
    }
}
