package fr.welmevio.solemwf.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static helpers for Bluetooth LE state and for parsing advertising records.
 */
public class BLEUtilitaires {
	   
	//-----------------------------------------
    //  isBluetoothLEStarted
    //-----------------------------------------
    // return    boolean
    // param     context          Context
    // 
    // descrip.  Vérifie si Bluetooth LE est correctement initialisé
    //    
    //-----------------------------------------
    public static boolean isBluetoothLEStarted(Context context) {
        // True only if the device has BLE, a manager and an adapter exist, and the adapter is
        // enabled.
        boolean     bResult      = false;
        
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            
            if (bluetoothManager != null) {
	            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();	              	                
	
	            // Checks if Bluetooth is enabled.
	            if (bluetoothAdapter != null) {
	                if (bluetoothAdapter.isEnabled()) bResult = true;
	            }
            }
        }

        return(bResult);
    }
	
	
	//-----------------------------------------
    //  getWholeName
    //-----------------------------------------
    // return    String
    // param     scanrecord     byte[]
    // 
    // descrip.  extrait le nom complet d'un device
    // Retourne vide si anomalie      
    //-----------------------------------------
    public static String getWholeName(byte[] scanRecord) {
    		
		// Each field is [length][type][length - 1 data bytes]. The first complete-name field (type
		// 0x09) wins. Any exception, including a null record or an index past the end, gives "".
		try {	
			int mOffset = 0;
		
			// Loop through the advertising payload
			while (mOffset < scanRecord.length){	
	
				// The first byte of each item is its length
				final byte fieldLength = scanRecord[mOffset++];	
	
				// If the length is zero, no more items are in 
				// the scan record
				if (fieldLength == 0) return("");
	
				final byte fieldName = scanRecord[mOffset++];
	
				// if the field type is zero, then we've reached the end of the list of data
				if (fieldName == 0) return("");
	
				// The length byte counts the type byte, so a length of 5 gives 4 name bytes.
				final byte[] originalBytes = Arrays.copyOfRange(scanRecord, mOffset , mOffset + fieldLength - 1);
				mOffset += (fieldLength - 1);
	
				// A matching field with no data is skipped and parsing goes on.
				if (originalBytes.length > 0) {				
					switch (fieldName) {
						case 0x09 : return (new String(originalBytes,"UTF-8")); // complete name
						default : break;
					}
				}
			} 	
		} catch (Exception e){ 		    
		}
						
		return("");			
	} 
	

		
    //-----------------------------------------
    //  extractUuid
    //-----------------------------------------
    // return    UUID
    // param     scanrecord     byte[]
    // 
    // descrip.  extrait le UUID d'un device
    // Retourne un UUID à zéro si anomalie      
    //-----------------------------------------
    public static UUID extractUuid(byte[] scanRecord) {
		// This zero UUID is returned when no service UUID field is found or parsing fails.
		UUID   lMyUUid = new UUID(0,0);
		String TmpStr = "";		
		String lUuid = "";
		byte[] lBytes = scanRecord;		
		
		
		try {	
			int mOffset = 0;
		
			// Loop through the advertising payload
			while (mOffset < scanRecord.length){				
				// Read the length byte; the next byte
				// defines the type of payload 
				byte dataLen = lBytes[mOffset++];
				
				// A length byte with no type byte after it ends the parse.
				if (mOffset >= scanRecord.length) return (lMyUUid);
				
				// Types 0x06/0x07 hold 128-bit UUIDs, little-endian, so bytes are read from last
				// to first. Only the first UUID in the field is used.
				if (lBytes[mOffset] == 0x07 || lBytes[mOffset] == 0x06) {
					// 128-bit Service UUIDs
					StringBuilder token = new StringBuilder(40);

					// Enter the alternate data 
					int firstbyte  = mOffset + 1;
					int lastbyte = firstbyte + 15;
					
					// Is there enough to build a UUID ?
					if (lBytes.length - firstbyte >= 16) {
						// Extract into an String Builder.
						for (int i = lastbyte; i >= firstbyte; i--) {					
							// Convert Bytes to Hex Array
							TmpStr = String.format("%02X", lBytes[i]);
							token.append(TmpStr);
						}
						
						// Dashes go in right to left so earlier positions stay valid. The 32 hex
						// digits become 8-4-4-4-12.
						token.insert(8 + 12, "-");
						token.insert(8 + 8,  "-");
						token.insert(8 + 4,  "-");
						token.insert(8,      "-");
						
						// Return the UUID extracted from the byte array
						lUuid = token.toString();
						lMyUUid = UUID.fromString(lUuid);
					}									
					// Stops at the first UUID field even when it is too short, leaving the zero
					// UUID.
					break;
				} else if (lBytes[mOffset] == 0x02 || lBytes[mOffset] == 0x03) {
					// 16-bit Service UUIDs, expanded with the Bluetooth base UUID
					StringBuilder token = new StringBuilder(40);
					// Types 0x02/0x03 hold 16-bit UUIDs. Bytes 0x0D 0x18 give
					// "0000180D-0000-1000-8000-00805f9b34fb".
					token.append("0000");
						
					// Enter the alternate data 
					int firstbyte  = mOffset + 1;
					int lastbyte = firstbyte ;
						
					// Is there enough to build a UUID ?
					if (lBytes.length - firstbyte >= 2) {
						// Extract into an String Builder.
						for (int i = lastbyte + 1; i >= firstbyte; i--) {					
							// Convert Bytes to Hex Array
							TmpStr = String.format("%02X", lBytes[i]);
							token.append(TmpStr);
						}
						token.append("-0000-1000-8000-00805f9b34fb");
						
						// Return the UUID extracted from the byte array
						lUuid = token.toString();
						lMyUUid = UUID.fromString(lUuid);
					}									
					break;
				}												
				// mOffset points at the type byte, and dataLen covers type plus data, so this
				// lands on the next length byte.
				mOffset += (dataLen & 0xFF); 	

			} 	
		} catch (Exception e){ 		    
		}
						
		return(lMyUUid);			
	} 
	
	
    //-----------------------------------------
    //  extractManufacturerDataBytes
    //-----------------------------------------
	// return    ArrayList	
	// param     scanRecord	byte[]
	//
	// descrip.  Déballe les données de manufacture d'un BLE Device
	// Retourne liste vide si anomalie
    //-----------------------------------------
	public static ArrayList<byte[]> extractManufacturerDataBytes(byte[] scanRecord) {
		// The list holds at most one entry and is empty if there is no type 0xFF field or parsing
		// fails.
		ArrayList<byte[]> lListeRetour = new ArrayList<byte[]>();
		byte[] lBytes = scanRecord;
		int mOffset = 0;

		try {

			// Loop through the advertising payload
			while (mOffset < scanRecord.length) {

				byte dataLen = lBytes[mOffset++];

				// A length byte with no type byte after it returns what has been collected.
				if (mOffset >= scanRecord.length) {
					// The length of the data is longer than the packet
					// length.
					return (lListeRetour);
				}

				// Extract Manufacturer Data 0xFF or 255
				if (lBytes[mOffset] == (byte) 0xFF) {
					/// Manufacturer-specific Data

					// Extract the length of the manufacturer data
					byte[] lManufData = new byte[lBytes[mOffset - 1]];

					// Enter the manufacturer data
					for (int i = 0; i < lBytes[mOffset - 1]; i++) {
						// Copying starts just after the 0xFF type byte.
						lManufData[i] = lBytes[mOffset + i + 1];
					}

					// Add to the Return list All the Manufacturer Data Bytes
					lListeRetour.add(lManufData);

					// Only the first manufacturer field is returned.
					break;
				}

				// Try to Find in the Next Data in incr byte the Manufacturer Data type
				mOffset += (dataLen & 0xFF);

			}

		} catch (Exception e) {

		}

		return (lListeRetour);
	}

		
	//-----------------------------------------
	// notifieDfuDevice
	//-----------------------------------------
	// return      void
	// param       hregistered	    Handler
	// param       transfermedia    int
	// param       nbdevices        int
	// param       refreshdevice    int
	// param       tmpdevice        BluetoothDevice
	// 
	// descrip.    Notifie un Handler de la récupération des données
	//
	//-----------------------------------------	
	public static void notifieDfuDevice(Handler hregistered, int transfermedia, int nbdevices, int refreshdevice, BluetoothDevice tmpdevice) {
		
		try {			
			// The receiving Handler must dispatch on what = 53. Any failure, including a null
			// handler, is swallowed, so nothing is sent and no error is raised.
			Message msg = Message.obtain(hregistered);
			Bundle bndl = WFBLUtils.BundleNotification(transfermedia, true, nbdevices, refreshdevice, tmpdevice);
			msg.what = 53;
			msg.setData(bndl);
			msg.sendToTarget();
		
		} catch (Exception e) {}	
	}	

}
