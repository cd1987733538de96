/*
 * Holds the app's single link to the local Wi-Fi network: the Wi-Fi and connectivity services
 * taken from the application context, the list of WF units found by a scan, the current
 * DecouverteXML discovery object and public slots for data-model objects. decouvreLAN starts
 * discovery on its own HandlerThread when estConnecteEnWifi passes, and otherwise reports an error
 * to the caller's handler at once; stoppeDecouverteLAN ends it. getInstance builds the object on
 * first call, reading services from App.getInstance(), so the application object must exist by
 * then.
 */
package fr.welmevio.solemwf.com.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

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
import fr.welmevio.solemwf.data_model.models.UnWFForAdd;

import java.util.ArrayList;

public class XML_BaseLink {

	private WifiManager mWifiManager;
	public Context mContext = null;
	private ConnectivityManager mConnectivity;

	public WifiManager getWifiManager() {
		return mWifiManager;
	}

	public ArrayList<UnWFForAdd> getListeWFToAdd() {
		return mListeWF;
	}

	/**
	 * structure contenant la liste des WF à ajouter suite à un scan
	 */
	private ArrayList<UnWFForAdd> mListeWF;
	
	/**
	 * Objet de discussion sur le réseau LAN
	 */
	private DecouverteXML mExploreLAN = null;
	
	/**
	 * classe stockant les données 	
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
	 * Les constructeurs
	 */
	
	public XML_BaseLink() {
		mContext = App.getInstance();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
		mConnectivity = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		mListeWF = new ArrayList<>();
		mListeWF.clear();
	}

	//Il faut etre connecte en wifi avant
	private static XML_BaseLink sInstance = null;

	/**
	 * Synchronized so two threads calling at the same time on first use cannot build two
	 * instances.
	 */
	public static synchronized XML_BaseLink getInstance()
	{
		if ( sInstance == null )
		{
			sInstance = new XML_BaseLink();
		}
		return( sInstance );
	}

	public void clearAllLists(){
		mListeWF.clear();
	}

	public void decouvreLAN(Handler pHandlerNotification)
	{
		// A new list replaces the old one rather than clearing it, so a list obtained earlier from
		// getListeWFToAdd is not emptied by a new discovery.
		mListeWF = new ArrayList<>();		// liste raz en entrée découverte
		
		if ( estConnecteEnWifi() == true )
		{
			// Only one discovery object exists at a time: a second call while one runs keeps the
			// existing object, still bound to the handler given first, and ignores the new
			// handler.
			if ( mExploreLAN == null )	{
			// creation d'une thread de découverte
			HandlerThread thread = new HandlerThread("xmlThreadDecouverte");
			thread.start();

			mExploreLAN = new DecouverteXML(this, thread.getLooper(), pHandlerNotification, mContext);
			}
		}
		else
		{
			// pas connecté en wifi, la découverte sera donc toujours vide
			Message msg = Message.obtain(pHandlerNotification, 11, 0, 0);
	    	// Without Wi-Fi the caller still receives one message, with arg1 and arg2 zero and
	    	// iserror true, marking the discovery as ended in error.
	    	Bundle bundle = new Bundle(1);
	    	bundle.putBoolean("iserror", true);	// la découverte s'est terminée mais c'est en erreur
        	msg.setData(bundle);           	
        	msg.sendToTarget();
		}
	}
	
	public void stoppeDecouverteLAN()
	{
		if ( mExploreLAN != null )
		{
			mExploreLAN.StoppeDecouverte();
			// Clearing the reference lets the next decouvreLAN create a fresh discovery thread and
			// object.
			mExploreLAN = null;
		}
	}

	/**
	 * est connecte en wifi
	 */
	public boolean estConnecteEnWifi() {
		// Three checks must all pass: Wi-Fi enabled, the Wi-Fi network both connected and
		// available, and a nonzero IP address in the current connection info; any failure returns
		// false.
		if (!getWifiManager().isWifiEnabled()) return false;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!network.isConnected() || !network.isAvailable()) return false;
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null || wifiInfo.getIpAddress() == 0) return false;

		return true;
	}

}
