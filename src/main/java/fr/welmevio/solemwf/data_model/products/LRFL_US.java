/*
 * Models one device product: input configuration on top of the base Product's manufacturer,
 * general and communication data, plus the device operations. Each public operation first stores
 * its step number in mPhase. Over Bluetooth, sendCommand turns that phase into frames from
 * mFrameManager and runs them on the shared BleManager connection, or asks it to connect. Over
 * network or web-server links, the URL helper classes or manageHttpAnswer are used when mHTTPLink
 * is set, and notifyError is called otherwise. JSON, copy and remote-configuration methods extend
 * the base ones with inputsData, walking inputs up to manufacturerData's input count.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRFL_US extends Product {
	public LRFL_US() {
		super();
		// Called after super(), so these defaults overwrite whatever the base constructor put in
		// the same fields; both constructors end the same way.
		DansConstructeur();
	}

	public LRFL_US(boolean isScan) {
		super(isScan);
		DansConstructeur();
	}

	@Override
	public void initDataForDemo(String packageName) {
		// Fixed demo values. Input 0 gets the expression pair x/100 and x*100, which undo each
		// other: a raw 2500 gives 25, and 25 maps back to 2500.
		manufacturerData.setSN("7E0001ABCDEF0000");
		manufacturerData.setWifiAddress("58B961ABCDEF");
		manufacturerData.setIHard("0");
		manufacturerData.setNbOut(0);
		manufacturerData.setNbIn(1);
		manufacturerData.setVSoft("6.00");

		communicationData.setIPAddress("58B961ABCDEF");

		generalData.setSsidInstall("Wifi");
		generalData.setName(getDefaultName(packageName));
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
		generalData.setRssi(3);
		inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
		inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
		inputsData.mInputs[0].setInterval(15);
		inputsData.mInputs[0].setFunction("x/100");
		inputsData.mInputs[0].setReverseFunction("x*100");
		inputsData.mInputs[0].setLowThreshold(10.0);
		inputsData.mInputs[0].setHighThreshold(80.0);
	}

	public void DansConstructeur() {
		// Replaces any InputsData from the base constructor with a fresh one, so only the settings
		// below apply. Just input 0 is configured here, and its "x" expressions leave values
		// unscaled.
		inputsData = new InputsData();
		
		inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
		inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
		inputsData.mInputs[0].setInterval(15);
		inputsData.mInputs[0].setFunction("x");
		inputsData.mInputs[0].setReverseFunction("x");

		manufacturerData.setType(126);
		manufacturerData.setNbOut(0);
		// This input count bounds the loops in jsonIJCEncode, isRemoteConfigurationDifferent,
		// setRemoteConfiguration and jsonIJCRemoteConfigurationEncode.
		manufacturerData.setNbIn(5);
		manufacturerData.setVSoft("6.0.0");

		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}

	@Override
	public boolean copyFieldsTo(Product newProduct) {
		// Base fields are copied first, then the inputs. The method returns true whatever the base
		// call returned.
		super.copyFieldsTo(newProduct);
		
		inputsData.copyFieldsTo(newProduct.inputsData);
		
		return true;
	}

	@Override
	public void jsonEncode(JSONObject json) {
		super.jsonEncode(json);
		
		// Input fields go into the same json object as the base fields, not into a nested object;
		// jsonDecode reads them back from that same level.
		inputsData.jsonEncode(json);
	}

	@Override
	public void jsonIJCEncode(JSONObject json) {
		super.jsonIJCEncode(json);
		
		try {
			JSONArray inputsArray = new JSONArray();
			for (int i = 0; i < manufacturerData.getNbIn(); ++i) {
				// Each input is encoded with the output count, and index is 1-based: input i = 0
				// is sent as index 1. If a JSONException occurs, "inputs" is never put into json,
				// because the put comes after the loop.
				JSONObject inputJson = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
				inputJson.put("index", i + 1);
				inputsArray.put(inputJson);
			}
			json.put("inputs", inputsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void jsonDecode(JSONObject json) {
		super.jsonDecode(json);
		
		inputsData.jsonDecode(json);
	}
	
	@Override
	public void jsonIJCDecode(JSONObject json) {
		super.jsonIJCDecode(json);
		
		inputsData.jsonIJCDecode(json);
	}

	@Override
	public void copyStatusTo(Product destinationProduct) {
		// Only delegates; this product keeps no status beyond the base class.
		super.copyStatusTo(destinationProduct);
	}

	@Override
	protected void sendCommand() {
		// Cleared on each call so frames from the previous phase are not sent again. A phase with
		// no case below (for example 19, 20 or 26) leaves the list empty, yet the BLE step at the
		// end still runs.
		mRequests.clear();

		switch (mPhase) {
			case 1: {
				// Read configuration
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.setTimeV6());
				mRequests.addAll(mFrameManager.readInputsConfiguration());
				// The LoRa status frame is added only when no parent Bluetooth device is set.
				if (communicationData.getParentBluetoothDevice() == null) {
					mRequests.addAll(mFrameManager.getLoraStatus());
				}
				break;
			}
			case 2: {
				// Identification
				mRequests.addAll(mFrameManager.identificationV6());
				break;
			}
			case 3: {
				// Read state
				mRequests.addAll(mFrameManager.statusV5());
				if (communicationData.getParentBluetoothDevice() == null) {
					mRequests.addAll(mFrameManager.getLoraStatus());
				}
				break;
			}
			case 4: {
				// Write configuration
				mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
				break;
			}
			case 6: {
				// Write security code
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;
			}
			case 7: {
				// Write name
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			}
			case 13: {
				// Read security code
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			}
			case 21: {
				// Identification during install
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			}
			case 27: {
				// Reset sensor data
				mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
				break;
			}
			case 22: {
				// Exit BLE install
				if (!mNewName.equals(generalData.getName())) {
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				}
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6());
				break;
			}
			case 25: {
				// Test LoRa
				mRequests.addAll(mFrameManager.testLora());
				break;
			}
		}
		
		// When connected, the frames run now. Otherwise only connect(this) is called, and
		// mRequests keeps the frames built above.
		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(this);
		}
	}

	@Override
	public void identification() {
		// Set before dispatch because sendCommand chooses its frames from mPhase. In the HTTP
		// branch, lecture gets true only for a web-server link, since this branch is reached only
		// by net or web server.
		mPhase = 2;
		
		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
			if (mHTTPLink != null) {
				URLInformation urlInformation = new URLInformation(this, isWifiAndHttpV2());
				urlInformation.lecture(!communicationData.isByNet());
			} else {
				notifyError();
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void identificationInstall() {
		// Goes straight to sendCommand whatever the link type, like readSecurityCode,
		// writeSecurityCode and testLora.
		mPhase = 21;
		sendCommand();
	}

	@Override
	public void exitBleInstall(String name, int code) {
		mPhase = 22;
		// Phase 22 reads both mNewName and mNewCode in sendCommand, so they must be stored before
		// the call.
		mNewName = name;
		mNewCode = code;

		sendCommand();
	}

	@Override
	public void readSecurityCode() {
		mPhase = 13;
		sendCommand();
	}

	@Override
	public void readConfiguration() {
		mPhase = 1;

		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
			if (mHTTPLink != null) {
				// No request is built here for HTTP; the answer is handled straight away through
				// manageHttpAnswer.
				manageHttpAnswer();
			} else {
				notifyError();
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void readState() {
		mPhase = 3;

		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
			if (mHTTPLink != null) {
				URLStatus urlStatus = new URLStatus(this);
				urlStatus.lecture(!communicationData.isByNet());
			} else {
				notifyError();
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void writeConfiguration(Product cacheProduct) {
		mPhase = 4;

		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
			if (mHTTPLink != null) {
				// The HTTP write is skipped when the configuration matches the cache and the cache
				// has already been sent. For example, an unchanged configuration that was never
				// sent is still posted.
				if (!isConfigurationDifferent(cacheProduct) && cacheProduct.generalData.hasBeenSent()) {
					manageHttpAnswer();
				} else {
					URLConfiguration urlConfiguration = new URLConfiguration(this);
					urlConfiguration.ecriture(!communicationData.isByNet(), cacheProduct);
				}
			} else {
				notifyError();
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void writeSecurityCode(int newCode) {
		mPhase = 6;
		mNewCode = newCode;
		sendCommand();
	}

	@Override
	public void writeName(String name) {
		mPhase = 7;
		mNewName = name;

		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
			if (mHTTPLink != null) {
				// LRFL_US.this is the same object as this here.
				URLConfiguration urlConfiguration = new URLConfiguration(LRFL_US.this);
				urlConfiguration.postName(!communicationData.isByNet(), name);
			} else {
				notifyError();
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void association(CommandeAssociation commandeAssociationDissociation) {
		// Phase 19 has no case in sendCommand, so the pairing frames are built and run here. Only
		// the first entry of mTblAssocieDissocie is used, so that list must not be empty. The
		// operation is allowed only over Bluetooth with no parent device.
		mPhase = 19;
		mCommandeAssociationDissociation = commandeAssociationDissociation;

		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
			mRequests.clear();
			mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(this);
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void dissociation(CommandeAssociation commandeAssociationDissociation) {
		mPhase = 20;
		mCommandeAssociationDissociation = commandeAssociationDissociation;
		
		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
			mRequests.clear();
			// Unpairing depends only on the mForced flag, not on the association list.
			mRequests.addAll(mFrameManager.loraUnpairing(commandeAssociationDissociation.mForced));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(this);
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void testLora() {
		mPhase = 25;
		sendCommand();
	}

	@Override
	public void readSensorValue(int inputNumber) {
		mPhase = 26;
		// As with pairing, phase 26 is handled here rather than in sendCommand.
		mCurrentInput = inputNumber;

		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
			mRequests.clear();
			mRequests.addAll(mFrameManager.readSensorValue(inputNumber));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(this);
			}
		} else {
			notifyError();
		}
	}

	@Override
	public void resetSensorData(int inputNumber) {
		mPhase = 27;
		// sendCommand's case 27 reads mCurrentInput, so it is stored before the call.
		mCurrentInput = inputNumber;

		if (communicationData.isByBluetooth()) {
			sendCommand();
		} else {
			notifyError();
		}
	}

	@Override
	public boolean isRemoteConfigurationDifferent(Product newProduct) {
		if (inputsData != null) {
			// Inputs are checked up to the smallest of both array lengths and the input count.
			// With an input count of 5 and arrays of length 5 and 3, only inputs 0 to 2 are
			// compared. The first differing field returns true. Threshold values are compared with
			// != and names and expressions with equals, so 10.0 against 10.000001 counts as a
			// difference.
			for (int i = 0; (i < inputsData.mInputs.length) && (i < newProduct.inputsData.mInputs.length) && (i < manufacturerData.getNbIn()); ++i) {
				if ((newProduct.inputsData.mInputs[i].getType() != inputsData.mInputs[i].getType()) ||
						(newProduct.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType()) ||
						(newProduct.inputsData.mInputs[i].getInterval() != inputsData.mInputs[i].getInterval()) ||
						(!newProduct.inputsData.mInputs[i].getName().equals(inputsData.mInputs[i].getName())) ||
						(!newProduct.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction())) ||
						(!newProduct.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction())) ||
						(newProduct.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold()) ||
						(newProduct.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold()) ||
						(newProduct.inputsData.mInputs[i].getLowThresholdRawValue() != inputsData.mInputs[i].getLowThresholdRawValue()) ||
						(newProduct.inputsData.mInputs[i].getHighThresholdRawValue() != inputsData.mInputs[i].getHighThresholdRawValue())) {
					return true;
				}
			}
		}
		return false;
	}
	

	@Override
	public void setRemoteConfiguration(Product newProduct) {
		super.setRemoteConfiguration(newProduct);

		// The owner is taken from the remote product as well as the input fields.
		manufacturerData.setOwner(newProduct.manufacturerData.getOwner());

		if (inputsData != null) {
			// Type, interval and name are copied here; unit, expressions and thresholds are copied
			// by super.setRemoteConfiguration.
			for (int i = 0; (i < inputsData.mInputs.length) && (i < newProduct.inputsData.mInputs.length) && (i < manufacturerData.getNbIn()); ++i) {
				inputsData.mInputs[i].setType(newProduct.inputsData.mInputs[i].getType());
				inputsData.mInputs[i].setInterval(newProduct.inputsData.mInputs[i].getInterval());
				inputsData.mInputs[i].setName(newProduct.inputsData.mInputs[i].getName());
			}
		}
	}

	@Override
	public void jsonIJCRemoteConfigurationEncode(JSONObject json) {
		// Adds only an "inputs" array to json; nothing else is written by this method.
		try {
			if (inputsData != null) {
				JSONArray inputsArray = new JSONArray();
				for (int i = 0; i < manufacturerData.getNbIn(); ++i) {

					JSONObject childJSONObject = new JSONObject();
					childJSONObject.put("id", inputsData.mInputs[i].getId());
					// Type and unit are sent as their int values, not their names.
					childJSONObject.put("type", inputsData.mInputs[i].getType().getIntValue());
					childJSONObject.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
					childJSONObject.put("interval", inputsData.mInputs[i].getInterval());
					childJSONObject.put("name", inputsData.mInputs[i].getName());
					childJSONObject.put("expression", inputsData.mInputs[i].getFunction());
					childJSONObject.put("expressionInverse", inputsData.mInputs[i].getReverseFunction());
					// 0x7FFFFFFF marks an unset threshold
					childJSONObject.put("lowThreshold", (inputsData.mInputs[i].getLowThreshold() != 0x7FFFFFFF) ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
					childJSONObject.put("highThreshold", (inputsData.mInputs[i].getHighThreshold() != 0x7FFFFFFF) ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
					childJSONObject.put("lowThresholdRawValue", (inputsData.mInputs[i].getLowThresholdRawValue() != 0x7FFFFFFF) ? inputsData.mInputs[i].getLowThresholdRawValue() : JSONObject.NULL);
					childJSONObject.put("highThresholdRawValue", (inputsData.mInputs[i].getHighThresholdRawValue() != 0x7FFFFFFF) ? inputsData.mInputs[i].getHighThresholdRawValue() : JSONObject.NULL);

					// Same 1-based index as jsonIJCEncode, so input 0 appears as index 1.
					childJSONObject.put("index", i + 1);
					inputsArray.put(childJSONObject);
				}
				json.put("inputs", inputsArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
