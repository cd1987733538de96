/*
 * Holds one scanned BLE device as mutable public fields. Defaults are empty strings, false, zero
 * and null, with an empty list for extracted advertisement byte arrays.
 */
package fr.welmevio.solemwf.com.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BLEDiscoveredDevices  {

	//-----------------------------------------
	//  Données
	//-----------------------------------------
	public  String					mName      = "";
	public  boolean					mbIsInDFU  = false;
	public  boolean					mbIsInInstall  = false;
	public  int						mRssi      = 0;
	public  String					mAdresse   = "";
	public  BluetoothDevice			mBLEDevice = null;
	public  int						mType      = 0;
	public  ArrayList<byte[]> 		dataBytes = new ArrayList<byte[]>();	
												
}
