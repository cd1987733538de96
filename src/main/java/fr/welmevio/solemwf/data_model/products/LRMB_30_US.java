/*
 * Models one relay product and turns each operation into device traffic, either over Bluetooth or
 * over HTTP. An operation records a phase number in mPhase and its arguments in shared fields,
 * then chooses a route from communicationData. The Bluetooth route goes through sendCommand, which
 * maps mPhase to frames and runs or connects through BleManager. The HTTP routes call the URL
 * helpers directly, and a missing link ends in notifyError.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_30_US extends Product
{

	/**
	 * Both constructors finish with DansConstructeur, so the type, defaults and relay objects are
	 * set after whichever base constructor ran.
	 */
	public LRMB_30_US(boolean pDummy)
	{
		super(pDummy);
		DansConstructeur();
	}

	public LRMB_30_US()
	{
		DansConstructeur();
	}

	@Override
	public void jsonEncode(JSONObject pJSONObject)
	{
		// The relay inventory writes into the same object after the base fields, and decoding
		// mirrors that order.
		super.jsonEncode(pJSONObject);
		relayInventory.jsonEncode(pJSONObject);
	}

	@Override
	public void jsonDecode(JSONObject pJSONObject)
	{
		super.jsonDecode(pJSONObject);
		relayInventory.jsonDecode(pJSONObject);
	}

	/**
	 * Public and not guarded, so a later call resets relayScanStatusData and relayInventory to new
	 * objects.
	 */
	public void DansConstructeur()
	{
		// This class records type 20 with zero outputs.
		manufacturerData.setType(20);
		manufacturerData.setNbOut(0);
		manufacturerData.setVSoft("6.0.0");
		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5,false));
		relayScanStatusData = new RelayScanStatusData();
		relayInventory = new RelayInventory(this);
	}

	@Override
	public boolean copyFieldsTo(Product pProduct)
	{
		// The relay data is copied into objects the target already holds, so those must be
		// non-null; true is returned unconditionally.
		super.copyFieldsTo(pProduct);
		relayScanStatusData.copyFieldsTo(pProduct.relayScanStatusData);
		relayInventory.copyFieldsTo(pProduct.relayInventory);
		return true;
	}

	@Override
	protected void sendCommand()
	{
		// mRequests is cleared and refilled from mPhase only; an unlisted phase adds no frames.
		mRequests.clear();
		switch (mPhase) 
		{
			case 2: // identification
				mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
				break;
			case 21: // identification during install
				mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 22: // exit BLE install
				// The name frame is added only when the name changes, and mNewName must not be
				// null because equals is called on it.
				if (!mNewName.equals(generalData.getName()))
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6());
				break;
			case 13: // read security code
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 6: // write security code
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;
			case 7: // write name
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			case 23: // WiFi configuration
				mRequests.addAll(mFrameManager.writeWiFiConfig(mNewName, mHotspot,mPassword));
				break;
			case 24: // hotspot list
				mRequests.addAll(mFrameManager.getHotspots());
				break;
			case 14: // write internet parameters
				mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
				break;
			case 15: // inventory
				// The time frame precedes the inventory request within one batch.
				mRequests.addAll(mFrameManager.setTimeV6());
				mRequests.addAll(mFrameManager.getInventory());
				break;
		}
		// If not connected, connect receives this product and the filled mRequests stays in place.
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}


	//Methodes d'appel par le process

	@Override
	public void identification() {
		// Bluetooth uses sendCommand; for net or web server, the lecture flag is true only when
		// isByNet is false, that is, on the web-server route.
		mPhase = 2;
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void identificationInstall()
	{
		// Goes over Bluetooth without consulting communicationData.
		mPhase = 21;
		sendCommand();
	}

	@Override
	public void identificationList() {
		// There is no Bluetooth branch here, so only the HTTP routes can succeed.
		mPhase = 2;
		if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void exitBleInstall(String pName, int pCode)
	{
		mPhase = 22;
		mNewName = pName;
		mNewCode = pCode;
		sendCommand();
	}

	@Override
	public void readSecurityCode() {
		mPhase = 13;
		sendCommand();
	}

	@Override
	public void writeSecurityCode(int pNewCode) {
		mPhase = 6;
		mNewCode = pNewCode;
		sendCommand();
	}

    @Override
    public void wifiConfig(String pSSID, Hotspot pHotspot,String pPassword)
    {
        // mNewName doubles as the SSID, so it is overwritten here.
        mPhase = 23;
        mNewName = pSSID;
        mHotspot = pHotspot;
        mPassword = pPassword;
        sendCommand();
    }

    @Override
    public void getHotspots()
    {
        mPhase = 24;
        sendCommand();
    }

	@Override
	public void writeName(String pName)
	{
		mPhase = 7;
		mNewName = pName;
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			// The HTTP post uses pName directly, not the stored field.
			if (mHTTPLink != null)
				new URLConfiguration(this).postName(!communicationData.isByNet(), pName);
			else
				notifyError();
		}
		else
			notifyError();
	}
	
	@Override
	public void writeInternetParams(GeneralData pInternetParams,boolean blacklistOperation)
	{
		mPhase = 14;
		mInternetParams = pInternetParams;
		// A blacklist operation never goes over Bluetooth; it must be by net, or notifyError
		// follows, and the web server route is not accepted here.
		if (communicationData.isByBluetooth() && !blacklistOperation)
			sendCommand();
		else if (communicationData.isByNet())
		{
			if (mHTTPLink != null)
			{
				// mInternetChange and mBlacklistOperation are recorded only when the HTTP post is
				// made.
				mInternetChange = true;
				mBlacklistOperation = blacklistOperation;
				new URLConfiguration(this).postInternetParams(!communicationData.isByNet(), pInternetParams);
			}
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void inventory()
	{
		mPhase = 15;
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void inventoryList() {
		// This is the HTTP-only form of inventory, and it sets the same phase 15.
		mPhase = 15;
		if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void dissociation(CommandeAssociation pCommandeAssociationDissociation) {
		// sendCommand has no phase 20 case, so the frames are built inline here.
		mPhase = 20;

		mCommandeAssociationDissociation = pCommandeAssociationDissociation;
		if (communicationData.isByBluetooth()) 
		{
			mRequests.clear();
			// get(0) needs a non-empty mTblAssocieDissocie, and only that first entry is sent over
			// Bluetooth, while HTTP receives the whole command.
			mRequests.addAll(mFrameManager.postInventory(false, mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
			if (BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else
				BleManager.getInstance().connect(this);
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
					new URLInventory(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), mCommandeAssociationDissociation);
			else
				notifyError();
		}
		else
			notifyError();		
	}

}
