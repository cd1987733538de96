/*
 * Static helpers shared by the product model. They read a device's type code and output count from
 * the leading characters of its code string, map type codes to short labels, and build
 * notification Bundles. They also check Wi-Fi and convert between epoch milliseconds and UTC
 * timestamp text. The byte helpers decode unsigned values from raw bytes, and the two week methods
 * mirror a seven-day bitmask between opposite bit orders. No method keeps state, and each date
 * formatter is created per call.
 */
package fr.welmevio.solemwf.data_model.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WFBLUtils {

	//getAvailableProductCategories
	public static ArrayList<Product.ProductCategory> getAvailableProductCategories() {
		// Builds a new list on every call, so callers may change it freely; the order is joro,
		// then blip.
		ArrayList<Product.ProductCategory> productCategories = new ArrayList<>();

		productCategories.add(Product.ProductCategory.joro);

		productCategories.add(Product.ProductCategory.blip);

		return productCategories;
	}

	//GetTypeFromSerialNumber: returns 0 when the type is not a known one.
	public static int getTypeFromSerialNumber(String sCodePortable) {
		int nType = 0;
		// Null or empty input skips parsing and returns 0. Any other input needs at least two
		// characters, and they must be hex digits, or substring or parseInt throws.
		if ((sCodePortable != null) && (!sCodePortable.isEmpty())) {
			String sSubString = sCodePortable.substring(0, 2);
			// The first two characters are read as hex. For example, "6204ABCDEF0000" gives "62",
			// which is 98; 98 is in the second group below, so 98 is returned.
			nType = Integer.parseInt(sSubString, 16);
			boolean bType = false;
			switch (nType) {
				case 1:
				case 5:
				case 8:
				case 9:
				case 31:
				case 32:
				case 66:
				case 67:
				case 116:
				case 117:
					bType = true;
					break;
				default:
					bType = false;
					break;
			}

			// The four switches together form one accepted set. Each later switch runs only when
			// the earlier ones rejected the value.
			if (!bType) {
				switch (nType) {
					case 5:
					case 26:
					case 28:
					case 46:
					case 71:
					case 79:
					case 82:
					case 98:
					case 102:
					case 110:
					case 124:
					case 126:
					case 162:
					case 178:
					case 214:
					case 222:
					case 226:
					case 230:
					case 238:
					case 242:
					case 250:
					case 254:
						bType = true;
						break;
					default :
						bType = false;
					break;
				}
				if (!bType) {
					switch (nType) {
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							bType = true;
							break;
						default :
							bType = false;
						break;
					}
					if (!bType) {
						switch (nType) {
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
								bType = true;
							break;
							default:
								bType = false;
							break;
						}
					}
				}
			}
			// Any value outside all four groups is reported as 0, not as the parsed number.
			if (!bType) {
				nType = 0;
			}
		}
		return (nType);
	}

	//GetWFNbOutFromMSN
	public static int getWFNbOutFromMSN(String sCodePortable) {
		int iNbOut;

		// Characters 2 and 3 are parsed as decimal, not hex. For "6204ABCDEF0000" this gives "04",
		// so 4 outputs. A string shorter than four characters, or one with non-digits there,
		// throws.
		String sSubString = sCodePortable.substring(2, 4);
		iNbOut = Integer.parseInt(sSubString);
		return (iNbOut);
	}

	public static Bundle BundleNotification(int nAction, boolean fonction, int resultat, int parametre, String sMSN) {

		Bundle extras = new Bundle(4);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", nAction);
		extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", fonction);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", resultat);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", parametre);
		// A null MSN is stored as an empty string, so receivers reading this key always get a
		// non-null value.
		if (sMSN != null)
			extras.putString("fr.welmevio.wfblbases.cteswfbl.msn", sMSN);
		else
			extras.putString("fr.welmevio.wfblbases.cteswfbl.msn", "");
		return (extras);
	}

	public static Bundle BundleNotification(int nAction, boolean fonction, int resultat, int parametre, BluetoothDevice device) {

		Bundle extras = new Bundle(4);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", nAction);
		extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", fonction);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", resultat);
		extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", parametre);
		// This overload carries the Bluetooth device as a Parcelable in place of the MSN string.
		extras.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice", device);
		return (extras);
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	public static long getDateMillis(String sTimeNET) {
		long milliseconds = 0;
		Date d;

		// Tries the UTC pattern with milliseconds first. Only if that fails does it retry without
		// the fractional part.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		d = null;
		try {
			d = dateFormat.parse(sTimeNET);
		} catch (ParseException e) {
			SimpleDateFormat dateFormat_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			dateFormat_2.setTimeZone(TimeZone.getTimeZone("GMT"));
			d = null;
			try {
				d = dateFormat_2.parse(sTimeNET);
			} catch (ParseException e1) {
				// Text matching neither pattern yields 0 instead of an exception.
				return (0);
			}
		}
		milliseconds = d.getTime();
		return (milliseconds);
	}

	public static String getTimeRepresentation() {
		String sTime;

		// Uses the same pattern and GMT zone as the first format in getDateMillis, so its output
		// parses back to the same instant.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c23 = Calendar.getInstance();
		Date d2 = c23.getTime();
		sTime = dateFormat.format(d2);
		return (sTime);
	}

	public static String getTimeRepresentation(long lt) {
		String sTime;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lt);
		Date d = c.getTime();
		sTime = dateFormat.format(d);
		return (sTime);
	}

	public static String getRepresentation(long lt) {
		String sTime;
		Calendar c = Calendar.getInstance();
		// The Calendar's zone does not change the instant returned by getTime. The text below is
		// rendered in the device's default zone and locale, with a medium date and a short time.
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(lt);
		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		sTime = dateFormat.format(c.getTime());
		return (sTime);

	}

	public static int ByteValue(byte b) {
		// Converts a signed byte to its unsigned value in the range 0 to 255. For example, -1
		// becomes 255, and 127 stays 127.
		boolean bConvert = (b < 0);
		int i;
		if (bConvert) {
			i = b + 256;
		} else {
			i = b;
		}
		return (i);
	}

	public static String DonneLibelleManufacturerType(int aManufacturerType) {
		int manufacturerType = aManufacturerType;
		// Returns an empty string for any code not listed.
		switch (manufacturerType) {
			case 1:
			case 9:
				return ("WF-MB");
			case 5:
			case 13:
				return ("LR-MB");
			case 116:
			case 124:
				return ("LR-MS");
			case 242:
			case 250:
				return ("WF-IP");
			case 67:
				return ("WF-OL");
			case 230:
			case 238:
				return ("LR-IP");
			case 214:
			case 222:
				return ("LR-IP-FL");
			case 117:
			case 126:
				return ("LR-FL");
			case 4066:
				return ("BL-IP2");
			case 226:
				return ("BL-IP");
			case 26:
				return ("LR-IP-WAN");
			case 178:
				return ("JORO");
			case 66:
				return ("BL-OL");
			case 71:
			case 79:
				return ("LR-OL");
			case 254:
				return ("TAGGY");
			case 162:
				return ("SMART-IS");
			case 18:
				return ("WF-IS");
			case 38:
			case 46:
				return ("LR-IS");
			case 34:
				return ("BL-IS");
			case 82:
				return ("BL-NR");
			case 31:
			case 32:
				return ("LR-PM");
			case 29:
			case 30:
				return ("LR-PR");
			case 53:
			case 54:
				return ("LR-PR-AG");
			case 102:
			case 110:
				return ("LR-AG");
			case 98:
				return ("BL-AG");
			case 28:
				return ("LR-MS-WAN");
			case 16:
			case 17:
				return ("LR-MB-10");
			case 19:
			case 20:
				return ("LR-MB-30");
			case 37:
			case 39:
				return ("LR-BST-4G");
			case 12:
			case 35:
				return ("LR-BST-REACT");
			case 40:
			case 41:
				return ("LR-BST-REACT-4G");
			case 8:
			case 36:
				return ("LR-BST-25");
			case 14:
			case 15:
				return ("LR-BST-Autonome");
		}
		return ("");
	}

	public static int Int2byte(byte b1, byte b2) {
		// Combines two bytes big-endian as unsigned values. For example, 0x01 and 0xFF give 256 +
		// 255 = 511.
		return ((ByteValue(b1) << 8) + ByteValue(b2));
	}

	/**
	 * Reverses the order of bits 0 to 6: bit 0 moves to bit 7, and bit 6 moves to bit 1. Bit 0 of
	 * the result is always 0, and input bits above 6 are ignored. For example, 3 gives 128 + 64 =
	 * 192, which is stored as byte -64.
	 */
	public static byte week07to71(int weekDays) {
		byte bSemainesProg = 0;

		if (((weekDays >> 0) & 1) == 1)
			bSemainesProg += (1 << 7);
		if (((weekDays >> 1) & 1) == 1)
			bSemainesProg += (1 << 6);
		if (((weekDays >> 2) & 1) == 1)
			bSemainesProg += (1 << 5);
		if (((weekDays >> 3) & 1) == 1)
			bSemainesProg += (1 << 4);
		if (((weekDays >> 4) & 1) == 1)
			bSemainesProg += (1 << 3);
		if (((weekDays >> 5) & 1) == 1)
			bSemainesProg += (1 << 2);
		if (((weekDays >> 6) & 1) == 1)
			bSemainesProg += (1 << 1);
		return (bSemainesProg);
	}

	/**
	 * Inverse of week07to71: bits 7 down to 1 move to bits 0 up to 6, and bit 0 is ignored. A
	 * sign-extended byte -64 still has bits 7 and 6 set, so it gives back 3.
	 */
	public static byte week71to07(int pAWeek) {
		byte weekDays = 0;

		if ((((pAWeek) >> 7) & 1) == 1)
			weekDays += (1 << 0);
		if ((((pAWeek) >> 6) & 1) == 1)
			weekDays += (1 << 1);
		if ((((pAWeek) >> 5) & 1) == 1)
			weekDays += (1 << 2);
		if ((((pAWeek) >> 4) & 1) == 1)
			weekDays += (1 << 3);
		if ((((pAWeek) >> 3) & 1) == 1)
			weekDays += (1 << 4);
		if ((((pAWeek) >> 2) & 1) == 1)
			weekDays += (1 << 5);
		if ((((pAWeek) >> 1) & 1) == 1)
			weekDays += (1 << 6);
		return (weekDays);
	}
}
