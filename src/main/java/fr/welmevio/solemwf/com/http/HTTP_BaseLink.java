/*
 * Gives shared access to the Wi-Fi and connectivity system services, plus public data-model slots
 * used with the remote device, through one lazily created instance. The constructor takes its
 * context from App.getInstance() and looks up both managers, so the application object must exist
 * before the first getInstance call. estConnecteEnWifi and donneSSID run the same chain of checks:
 * Wi-Fi enabled, Wi-Fi network connected and available, and a non-zero IP address. isOnline looks
 * only at whatever network is active. The ID list and the model fields are public mutable state
 * that callers read and write directly.
 */
package fr.welmevio.solemwf.com.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import java.util.ArrayList;

/**
 * Base de la liaison HTTP : accès à l'état du WiFi
 * et données partagées avec le device distant.
 */
public class HTTP_BaseLink {

    private WifiManager mWifiManager = null;

    public WifiManager getWifiManager() {
        return mWifiManager;
    }
    private ConnectivityManager mConnectivity = null;

    /**
     * Server ID list; the getter returns this same object, so callers that add to it change the
     * shared list.
     */
    private ArrayList<String> mListeIDSrvWeb = new ArrayList<>();

    public ArrayList<String> getListeIDsServeur() {
        return mListeIDSrvWeb;
    }

    /**
     * Only the ID list is emptied; the data-model fields keep their values.
     */
    public void clearAllLists() {
        mListeIDSrvWeb.clear();
    }

    public HTTP_BaseLink() {
        mContext = App.getInstance();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        clearAllLists();
    }
    /* Ceci gère l'utilisation de la classe dans un
    environnement multithreadé, afin de s'assurer
    que la classe ne sera instanciée qu'une fois */
    public static synchronized HTTP_BaseLink getInstance() {
        // Runs under the class lock, so concurrent first calls still build a single instance;
        // every later call returns it.
        if (instance == null) instance = new HTTP_BaseLink();
        return (instance);
    }
    private static   HTTP_BaseLink instance = null;

    public Context mContext;

    /**
     * Data models shared with other classes; each stays null until some caller assigns it.
     */
    public ManufacturerData mMDToUse = null;
    public GeneralData mGDToUse = null;

    public CommunicationData mCDToUse = null;

    public IrrigationData mIDToUse = null;
    public IrrigationStatusData mISDToUse = null;

    public LightingData mRDToUse = null;
    public LightingStatusData mRSDToUse = null;

    public RelayScanStatusData mMBSDToUse = null;
    public RelayInventory mMBTAToUse = null;


    /**
     * Returns true only when Wi-Fi is enabled, the Wi-Fi network reports connected and available,
     * and the connection info carries a non-zero IP address.
     */
    public boolean estConnecteEnWifi() {

        if (getWifiManager().isWifiEnabled()) {
            // Wifi is enabled.
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // are we connected to a wifi network?
            if (activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {

                WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = mWifiManager.getConnectionInfo();

                // An IP of 0 from getIpAddress means the link has no address yet, so it does not
                // count as connected.
                if (info == null || info.getIpAddress() == 0) {
                    // No IP address on the wifi network
                    return false;
                }

                return true;
            }
        }
        return false;
    }



    /**
     * Any active network type counts here, mobile data included, and a connection still in
     * progress already returns true.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the current Wi-Fi SSID without its surrounding quotes, or an empty string when any
     * of the checks fails.
     */
    public String donneSSID() {

        if (getWifiManager().isWifiEnabled()) { // Wifi is enabled.

            ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (activeNetInfo.isConnected() && activeNetInfo.isAvailable()) { /* Connecté à un réseau via wifi */
                WifiManager mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = mWifiManager.getConnectionInfo();

                if (info == null || info.getIpAddress() == 0) {
                    /* Pas d'adresse IP sur le réseau wifi */

                    return ("");
                } else
                    /* SSID renvoyé sans les guillemets qui l'entourent */
                {
                    String sSSID = info.getSSID();
                    int iDebutSSID = 0;
                    // For example, the SSID "Home" with its quotes gives a start index of 1 and an
                    // end index of 5, so the result is Home; an SSID without quotes comes back
                    // unchanged.
                    String sCaractereAEnleverAuDebut = sSSID.substring(0,1);
                    if (sCaractereAEnleverAuDebut.equals ("\"")) {
                        iDebutSSID = 1;
                    }
                    int iFinSSID = sSSID.length();
                    String sCaractereAEnleverALaFin = sSSID.substring(iFinSSID -1, iFinSSID);
                    if (sCaractereAEnleverALaFin.equals ("\"")) {
                        iFinSSID = iFinSSID - 1;
                    }
                    sSSID = sSSID.substring(iDebutSSID, iFinSSID);
                    return (sSSID);

                }
            }
        } else { /* Non connecté à un réseau WiFi */

            // Wi-Fi disabled, and also the fall-through below for a Wi-Fi network that is not
            // connected, both give an empty string rather than null.
            return ("");
        }

        return ("");
    }

}
