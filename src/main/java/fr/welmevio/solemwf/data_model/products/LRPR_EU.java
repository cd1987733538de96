/*
 * Models a product with up to five sensor inputs and no outputs, driven either over Bluetooth or
 * over an HTTP link. Each public command first stores a phase number in mPhase and any argument it
 * needs in shared fields such as mNewName, mNewCode or mCurrentInput. It then either calls
 * sendCommand, which turns that phase into frame requests for BleManager, or starts an HTTP
 * request object. Serialisation and copying call Product first and then handle inputsData, so
 * inherited fields are processed before the inputs.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPR_EU extends Product {

	public LRPR_EU()
	{
		super();
		// DansConstructeur runs after the parent constructor, so the values it sets override
		// whatever Product set.
		DansConstructeur();
	}

	public LRPR_EU(boolean isDemo)
	{
		super(isDemo);
		DansConstructeur();
	}

	/**
	 * Demo values lower the input count from five to one, so jsonIJCEncode then emits only the
	 * first input, the one set up below as a pressure sensor in bar.
	 */
	@Override
    public void initDataForDemo(String packageName) {
		manufacturerData.setSN("1D0001ABCDEF0000");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.00");
        manufacturerData.setBleAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
	}

	public void DansConstructeur()
	{
		// A new InputsData replaces whatever the parent left, so each instance holds its own
		// inputs object.
		inputsData = new InputsData();

        manufacturerData.setType(29);				// LRPR EU
        manufacturerData.setNbOut(0);
        // Five inputs bound the loop in jsonIJCEncode, so mInputs must hold at least that many
        // entries.
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(this.defaultPowerSourceType());
		// The battery voltage is derived from level 5 through the inherited conversion.
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}

	/**
	 * Always returns true; the target's inputsData must already exist, since the inputs are copied
	 * into it.
	 */
	public boolean copyFieldsTo(Product product)
	{
		super.copyFieldsTo(product);

		inputsData.copyFieldsTo(product.inputsData);

		return true;
	}

	public void jsonEncode(JSONObject jsonDest)
	{
		super.jsonEncode(jsonDest);
		inputsData.jsonEncode(jsonDest);
	}

	public void jsonIJCEncode(JSONObject jsonDest)
	{
		super.jsonIJCEncode(jsonDest);
		try
		{
			JSONArray inputList = new JSONArray();
			// Emits one object per input for the first getNbIn() inputs, each tagged with a
			// 1-based index; with five inputs the array holds indices 1 to 5. The output count is
			// passed to each input's encoder.
			for (int i = 0; i < manufacturerData.getNbIn(); ++i)
			{
				JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
				jsonInput.put("index", i + 1);
				inputList.put(jsonInput);
			}
			jsonDest.put("inputs", inputList);
		}
		catch (JSONException e) {
			// On a JSON error the trace is printed and "inputs" may be missing, while what the
			// parent already wrote stays in jsonDest.
			e.printStackTrace();
		}
	}

	public void jsonDecode(JSONObject jsonObject)
	{
		super.jsonDecode(jsonObject);

		inputsData.jsonDecode(jsonObject);
	}

	public void jsonIJCDecode(JSONObject jsonObject)
	{
		super.jsonIJCDecode(jsonObject);

		inputsData.jsonIJCDecode(jsonObject);
	}

	/**
	 * Rebuilds mRequests from scratch for the current mPhase; a phase with no case here, such as
	 * 19 or 20, leaves the list empty. If BLE is connected the list runs at once; otherwise only a
	 * connection is started with this product passed to it, and the list stays in mRequests.
	 */
	protected void sendCommand()
	{
		mRequests.clear();
		switch (mPhase)
		{
			case 1:		// read configuration
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.setTimeV6());
				// LoRa status is requested only when talking to the device directly, not through a
				// parent Bluetooth device.
				if (communicationData.getParentBluetoothDevice() == null) {
					mRequests.addAll(mFrameManager.getLoraStatus());
				}
				break;
			case 3:		// read state
				mRequests.addAll(mFrameManager.statusV5());
				if (communicationData.getParentBluetoothDevice() == null) {
					mRequests.addAll(mFrameManager.getLoraStatus());
				}
				break;
			case 13:	// read security code
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 2:		// identification
				mRequests.addAll(mFrameManager.identificationV6());
				break;
			case 21:	// identification for install
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 22:	// exit BLE install
				// mNewName must not be null here. The name frame is added only when the name
				// differs from the stored one, and install end and time set always follow.
				if (!mNewName.equals(generalData.getName())) {
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				}
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6());
				break;
			case 4:		// write configuration
				// Both writes take the cached device from DataManager and receive this product as
				// second argument.
				mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
				mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
				break;
			case 6:		// write security code
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;
			case 7:		// write name
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			case 33:	// write install
				if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
					// USE the existing bluetooth key to send it to device
					mNewCode = generalData.getBluetoothKey();
					mRequests.addAll(mFrameManager.installEndV5(mNewCode));
					mRequests.addAll(mFrameManager.setTimeV6());
				}
				// Unlike phase 4, null is passed as the second argument.
				mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), null));
				mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), null));
				break;

			case 27:	// reset sensor data
				mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
				break;

			// Commandes LoRa
			case 26:	// read sensor value
				mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
				break;

			case 25:	// test LoRa
				mRequests.addAll(mFrameManager.testLora());
				break;
		}

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(this);
		}
	}

	/**
	 * Read identification
	 */
	public void identification()
	{
		mPhase = 2;
		// Over the network the flag given to lecture is true on the web-server path and false on
		// the direct network path; a missing HTTP link or any other mode ends in notifyError.
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
		    if (communicationData.isByNet() || communicationData.isByWebSrv()) {
		        if (mHTTPLink != null) {
		            new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());

                } else
                    notifyError();
            } else
		        notifyError();
		}
	}

	/**
	 * Read identification for install
	 */
	public void identificationInstall()
	{
		mPhase = 21;
		// No mode check: this always goes through sendCommand and so over Bluetooth.
		sendCommand();
	}

	/**
	 * Exit BLE install
	 */
	public void exitBleInstall(String name, int securityCode)
	{
		mPhase = 22;
		mNewName = name;
		mNewCode = securityCode;
		sendCommand();
	}

	/**
	 * Read security code
	 */
	public void readSecurityCode()
	{
		mPhase = 13;
		sendCommand();
	}

	/**
	 * Read configuration
	 */
	public void readConfiguration()
	{
		mPhase = 1;
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
            if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                if (mHTTPLink != null) {
                    // Over HTTP no new request is sent; manageHttpAnswer processes the existing
                    // answer.
                    manageHttpAnswer();
                } else
                    notifyError();
            } else
                notifyError();
		}
	}

	/**
	 * Read state
	 */
	public void readState()
	{
		mPhase = 3;
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
			if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                if (mHTTPLink != null) {
                    new URLStatus(this).lecture(!communicationData.isByNet());

                } else
                    notifyError();
			} else {
				notifyError();
			}
		}
	}

	/**
	 * Write configuration
	 */
	public void writeConfiguration(Product currentProduct)
	{
		mPhase = 4;
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
            if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                if (mHTTPLink != null) {
                    // The HTTP write happens only when the configuration differs from
                    // currentProduct or has not been sent yet; otherwise manageHttpAnswer runs
                    // without a request.
                    if (isConfigurationDifferent(currentProduct) || !currentProduct.generalData.hasBeenSent())
                        new URLConfiguration(this).ecriture(!communicationData.isByNet(), currentProduct);
                    else
                        manageHttpAnswer();
                } else
                    notifyError();
            } else
                notifyError();
		}
	}

	/**
	 * Write install
	 */
    public void setupWrite(Product currentProduct)
    {
        mPhase = 33;
        sendCommand();
    }

	/**
	 * Write security code
	 */
	public void writeSecurityCode(int code)
	{
		// Always sent over Bluetooth, whatever the communication mode.
		mPhase = 6;
		mNewCode = code;
		sendCommand();
	}

	/**
	 * Write name
	 */
	public void writeName(String name)
	{
		mPhase = 7;
		mNewName = name;
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
            if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                if (mHTTPLink != null) {
                    new URLConfiguration(this).postName(!communicationData.isByNet(), name);
                } else
                    notifyError();
            } else
                notifyError();

		}

	}

    /**
     * Association LoRa
     */
    public void association(CommandeAssociation commandeAssociation)
    {
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociation;
        // Pairing is built here because sendCommand has no case for phase 19. It needs a direct
        // Bluetooth link with no parent device, and only the first entry of mTblAssocieDissocie is
        // used, so that list must not be empty.
        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(commandeAssociation.mTblAssocieDissocie.get(0)));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else
            notifyError();
    }

    /**
     * Dissociation LoRa
     */
    public void dissociation(CommandeAssociation commandeDissociation)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeDissociation;
        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            // Same shape as association, but the frame takes mForced instead of a list entry.
            mRequests.addAll(mFrameManager.loraUnpairing(commandeDissociation.mForced));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else
            notifyError();
    }

    /**
     * Test LoRa
     */
    public void testLora()
    {
        mPhase = 25;
        sendCommand();
    }

	/**
	 * Read Sensor Value
	 */
	public void readSensorValue(int numMesure)
	{
		mPhase = 26;
		mCurrentInput = numMesure;

		// Builds the same frame as phase 26 in sendCommand, but here it also requires that there
		// is no parent device; through a parent it reports an error.
		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
			mRequests.clear();
			mRequests.addAll(mFrameManager.readSensorValue(numMesure));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(this);
			}
		} else
			notifyError();
	}

	/**
	 * Write Reset Sensor data
	 */
	public void resetSensorData(int numMesure)
	{
		mPhase = 27;
		mCurrentInput = numMesure;
		// Reset works only over Bluetooth; any other mode reports an error.
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
			notifyError();
		}
	}

	public void copyStatusTo(Product product)
	{
		// Adds nothing to the parent's status copy; the inputs are not copied here.
		super.copyStatusTo(product);
	}
}
