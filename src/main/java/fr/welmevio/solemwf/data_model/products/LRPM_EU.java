/*
 * Models one product type as a Product subclass that carries inputs data and two master-valve data
 * objects, and drives the device over Bluetooth frames or HTTP requests. Each request method sets
 * mPhase and stores its arguments in shared fields (mNewName, mNewCode, mCurrentInput). It then
 * either calls sendCommand, which builds the mRequests frame list for that phase and hands it to
 * BleManager, or starts an HTTP request object when mHTTPLink is set. Any other transport, or a
 * missing link, ends in notifyError. The JSON and copy methods run the base class first and then
 * add this product's own data objects.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.ManualMasterValveCommand;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLSlots;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPM_EU extends Product
{
	/**
	 * Both constructors call DansConstructeur after super, so the product-specific data objects
	 * are created once the base state exists.
	 */
	public LRPM_EU() { super(); DansConstructeur(); }
	public LRPM_EU(boolean aFilled) { super(aFilled); DansConstructeur(); }

	/**
	 * Creates the inputs and master-valve objects and sets product defaults; both master-valve
	 * objects get the same argument 12, and the stored battery voltage is derived from level 5
	 * through batteryLevelToBatteryVoltage.
	 */
	public void DansConstructeur()
	{
		inputsData = new InputsData();
		masterValveData = new MasterValveData(12);
		masterValveStatusData = new MasterValveStatusData(12);

		manufacturerData.setType(31);

		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}

	/**
	 * Fills fixed demo values for a product with one input and one output, then configures input 0
	 * so that screens have data without a real device.
	 */
	@Override
	public void initDataForDemo(String packageName)
	{
		manufacturerData.setSN("1F0101ABCDEF0000");
		manufacturerData.setBleAddress("C8B961ABCDEF");
		manufacturerData.setIHard("0");
		manufacturerData.setNbIn(1);
		manufacturerData.setNbOut(1);
		manufacturerData.setVSoft("6.0");
		communicationData.setIPAddress("C8B961ABCDEF");
		generalData.setSsidInstall("Wifi");
		generalData.setName(getDefaultName(packageName));
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3,false));
		generalData.setRssi(3);

		inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
		inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
		inputsData.mInputs[0].setInterval(15);
		// The function and reverse function are inverses, so a raw 1500 becomes 15 and 15 maps
		// back to 1500.
		inputsData.mInputs[0].setFunction("x/100");
		inputsData.mInputs[0].setReverseFunction("x*100");
		inputsData.mInputs[0].setHighThreshold(80.0);
		inputsData.mInputs[0].setLowThreshold(10.0);
	}

	/**
	 * Copies the base fields, then writes this product's three data objects into the target's. The
	 * target's inputsData, masterValveData and masterValveStatusData must already exist. The
	 * result is true on every path.
	 */
	@Override
	public boolean copyFieldsTo(Product other)
	{
		super.copyFieldsTo(other);
		inputsData.copyFieldsTo(other.inputsData);
		masterValveData.copyFieldsTo(other.masterValveData);
		masterValveStatusData.copyFieldsTo(other.masterValveStatusData);
		return true;
	}

	/**
	 * Writes master-valve data before inputs data; jsonDecode reads them back in the same order.
	 */
	@Override
	public void jsonEncode(JSONObject aJSONObject)
	{
		super.jsonEncode(aJSONObject);
		masterValveData.jsonEncode(aJSONObject);
		inputsData.jsonEncode(aJSONObject);
	}

	/**
	 * Adds one "inputs" entry per declared input, each tagged with a 1-based index, so with NbIn 2
	 * the indexes are 1 and 2. NbIn must not exceed the length of mInputs. If a JSONException is
	 * thrown, it is printed and json may be left without "inputs".
	 */
	@Override
	public void jsonIJCEncode(JSONObject json)
	{
		super.jsonIJCEncode(json);
		masterValveData.jsonIJCEncode(json);

		try
		{
			JSONArray inputs = new JSONArray();
			for (int i = 0; i < manufacturerData.getNbIn(); i++)
			{
				JSONObject input = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
				input.put("index", i + 1);
				inputs.put(input);
			}
			json.put("inputs", inputs);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void copyStatusTo(Product product)
	{
		super.copyStatusTo(product);
	}

	@Override
	public void jsonDecode(JSONObject aJSONObject)
	{
		super.jsonDecode(aJSONObject);
		masterValveData.jsonDecode(aJSONObject);
		inputsData.jsonDecode(aJSONObject);
	}

	@Override
	public void jsonIJCDecode(JSONObject json)
	{
		super.jsonIJCDecode(json);
		masterValveData.jsonIJCDecode(json);
		inputsData.jsonIJCDecode(json);
	}

	/**
	 * Rebuilds mRequests from scratch for the current mPhase. A phase with no case here leaves the
	 * list empty, but it is still dispatched.
	 */
	@Override
	protected void sendCommand()
	{
		mRequests.clear();
		switch(mPhase)
		{
			case 2: // identification
				mRequests.addAll(mFrameManager.identificationV6());
			break;

			case 13: // read security code
				mRequests.addAll(mFrameManager.installCodeV5());//returns security code (as 'install code', contained in a install frame)
			break;

			case 1: // read configuration
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.masterValveOutputStatus());
				mRequests.addAll(mFrameManager.setTimeV6());

				// The LoRa status is read only when the device is reached directly, with no parent
				// Bluetooth device.
				if ( communicationData.getParentBluetoothDevice() == null )
				{
					mRequests.addAll(mFrameManager.getLoraStatus());
				}

				mRequests.addAll(mFrameManager.readInputsConfiguration());
				mRequests.addAll(mFrameManager.readInputsThresholds());
				mRequests.addAll(mFrameManager.readInputsAlerts());
			break;

			case 3: // read state
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.masterValveOutputStatus());
				mRequests.addAll(mFrameManager.readInputsAlerts());
				if ( communicationData.getParentBluetoothDevice() == null )
				{
					mRequests.addAll(mFrameManager.getLoraStatus());
				}
			break;

			case 5: // ack outputs alerts
				// After the acknowledgement, status and input alerts are read again, so the app
				// sees the state after the reset.
				mRequests.addAll(mFrameManager.resetValveStatusV5());
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.readInputsAlerts());
			break;

			case 28: // ack inputs alerts
				// Acknowledges input alerts, then reads status and alerts again to refresh the
				// displayed state.
				mRequests.addAll(mFrameManager.ackInputsAlerts());
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.readInputsAlerts());
			break;

			case 4: // write configuration
				// The write frames take their values from DataManager's cached copy of this
				// device, not from this object.
				mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
				mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
				mRequests.addAll(mFrameManager.writeMasterValveProgram(DataManager.getInstance().getDeviceCache(this)));
			break;

			case 6: // write security code
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
			break;

			case 7: // write name
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
			break;

			// mNewName must be non-null because equals is called on it. The name frame is added
			// only when it differs from the current name; the end-of-install frame carrying
			// mNewCode and the time frame are always added.
			case 22: // end of install
				//send frame to actually set name
				if (!mNewName.equals(generalData.getName()))
				{
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				}

				//then finish install
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6());
			break;

			case 21: // install identification
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.installCodeV5());
			break;

			case 25: // LoRa test
				mRequests.addAll(mFrameManager.testLora());
				// Uses mCurrentInput, which keeps whatever index readSensorValue or
				// resetSensorData last stored.
				mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
			break;

			case 26: // input instant value
				mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
			break;
			case 27: // reset sensor data
				mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
			break;
		}

		// When not connected, the old connection is ended and a new one is started; the frames
		// stay in mRequests and are not executed by this call.
		if ( BleManager.getInstance().isConnected() )
		{
			BleManager.getInstance().execRequests(mRequests);
		}
		else
		{
			BleManager.getInstance().endConnection();
			BleManager.getInstance().connect(this);
		}
	}

	/**
	 * The HTTP calls in this class pass isByNet() == false, which is true on the web-server route
	 * and false on the net route.
	 */
	@Override
	public void identification()
	{
		mPhase = 2;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if ( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			if (mHTTPLink != null)
			{
				new URLInformation(this, isWifiAndHttpV2()).lecture(communicationData.isByNet() == false);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Runs the Bluetooth path without checking the transport, unlike identification.
	 */
	@Override
	public void identificationInstall()
	{
		mPhase = 21;
		sendCommand();
	}

	/**
	 * The name and code are stored before sendCommand because phase 22 reads them from the fields.
	 */
	@Override
	public void exitBleInstall(String aNewName, int aCode)
	{
		mPhase = 22;
		mNewName = aNewName;
		mNewCode = aCode;
		sendCommand();
	}

	@Override
	public void readSecurityCode()
	{
		mPhase = 13;
		sendCommand();
	}

	@Override
	public void writeSecurityCode(int aNewCode)
	{
		mPhase = 6;
		mNewCode = aNewCode;
		sendCommand();
	}

	/**
	 * Over HTTP no new request is issued here; manageHttpAnswer is called directly.
	 */
	@Override
	public void readConfiguration()
	{
		mPhase = 1;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				manageHttpAnswer();
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	@Override
	public void writeName(String aNewName)
	{
		mPhase = 7;
		mNewName = aNewName;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLConfiguration(this).postName(communicationData.isByNet() == false, aNewName);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Over Bluetooth, phase 4 writes from the device cache, and aNewProduct is not used.
	 */
	@Override
	public void writeConfiguration(final Product aNewProduct)
	{
		mPhase = 4;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				// slots are posted later from the queued URL requests
				final URLSlots POSTSlots = new URLSlots(this, null);
				mURLRequests.add(new Runnable()
				{
					@Override
					public void run()
					{
						POSTSlots.ecriture(communicationData.isByNet() == false, aNewProduct);
					}
				} );

				// When the configuration is unchanged, the configuration post is skipped and
				// manageHttpAnswer is called at once.
				if(isConfigurationDifferent(aNewProduct))
				{
					new URLConfiguration(this).ecriture(communicationData.isByNet() == false, aNewProduct);
				}
				else
				{
					manageHttpAnswer();
				}
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	@Override
	public void readState()
	{
		mPhase = 3;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLStatus(this).lecture(communicationData.isByNet() == false);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}



	/**
	 * Phase 8 has no case in sendCommand, so the frame list is built here. The manual command is
	 * followed by status and valve-output reads to refresh the state. Unlike sendCommand, the
	 * no-connection branch only calls connect, without endConnection.
	 */
	@Override
	public void masterValveManualRunValveRequest(int valve, int duration, int misting, int interval)
	{
		mPhase = 8;
		if ( communicationData.isByBluetooth() )
		{
			mRequests.clear();
			//write frames
			mRequests.addAll(mFrameManager.manualMasterValveStation(valve, duration, misting, interval));
			//ask update
			mRequests.addAll(mFrameManager.statusV5());
			mRequests.addAll(mFrameManager.masterValveOutputStatus());

			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				// Builds the run command object first, then posts it through URLManual.
				ManualMasterValveCommand manualCommand = new ManualMasterValveCommand();
				manualCommand.sendManualCommand(valve, duration, misting, interval);
				new URLManual(this).ecriture(communicationData.isByNet() == false, manualCommand);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Same flow as the manual run request, but with a stop frame for output aIndexOut.
	 */
	@Override
	public void masterValveManualStopRequest(int aIndexOut)
	{
		mPhase = 8;
		if ( communicationData.isByBluetooth() )
		{
			mRequests.clear();
			//write frames
			mRequests.addAll(mFrameManager.manualMasterValveStop(aIndexOut));
			//ask update
			mRequests.addAll(mFrameManager.statusV5());
			mRequests.addAll(mFrameManager.masterValveOutputStatus());


			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				ManualMasterValveCommand manualCommand = new ManualMasterValveCommand();
				manualCommand.stopCommand(aIndexOut);
				new URLManual(this).ecriture(communicationData.isByNet() == false, manualCommand);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Over HTTP the slot is switched on through sendStatusCommand with arguments 0 and 1 before
	 * aSlot.
	 */
	@Override
	public void masterValveStateOn(int aSlot)
	{
		mPhase = 8;

		if ( communicationData.isByBluetooth() )
		{
			mRequests.clear();
			//write frames
			mRequests.addAll(mFrameManager.manualMasterValveOn(aSlot));
			//ask update
			mRequests.addAll(mFrameManager.statusV5());
			mRequests.addAll(mFrameManager.masterValveOutputStatus());

			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				ManualMasterValveCommand manualCommand = new ManualMasterValveCommand();
				manualCommand.sendStatusCommand(0, 1, aSlot);
				new URLStatus(this).ecriture(communicationData.isByNet() == false, manualCommand);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Mirrors masterValveStateOn; over HTTP the arguments are aIndexOut and 0 before aSlot.
	 */
	@Override
	public void masterValveStateOff(int aSlot, int aIndexOut)
	{
		mPhase = 8;

		if ( communicationData.isByBluetooth() )
		{
			mRequests.clear();
			//write frames
			mRequests.addAll(mFrameManager.manualMasterValveOff(aSlot, aIndexOut));
			//ask update
			mRequests.addAll(mFrameManager.statusV5());
			mRequests.addAll(mFrameManager.masterValveOutputStatus());

			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				ManualMasterValveCommand manualCommand = new ManualMasterValveCommand();
				manualCommand.sendStatusCommand(aIndexOut, 0, aSlot);
				new URLStatus(this).ecriture(communicationData.isByNet() == false, manualCommand);
			}
			else {
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Pairing is possible only over a direct Bluetooth link with no parent device. Every other
	 * case calls notifyError. Only the first entry of mTblAssocieDissocie is used, so that list
	 * must not be empty.
	 */
	@Override
	public void association(CommandeAssociation aCommandeAssociationDissociation)
	{
		mPhase = 19;
		mCommandeAssociationDissociation = aCommandeAssociationDissociation;
		if ( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null )
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Same conditions as association. The unpairing frame takes only the mForced flag from the
	 * command.
	 */
	@Override
	public void dissociation(CommandeAssociation aCommandeAssociationDissociation)
	{
		mPhase = 20;
		mCommandeAssociationDissociation = aCommandeAssociationDissociation;
		if ( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null )
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

			if ( BleManager.getInstance().isConnected() )
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Goes straight to sendCommand with no transport check. Phase 25 also resets the sensor data
	 * of mCurrentInput.
	 */
	@Override
	public void testLora()
	{
		mPhase = 25;
		sendCommand();
	}

	/**
	 * The index is stored in mCurrentInput before dispatch because sendCommand reads it from that
	 * field.
	 */
	@Override
	public void readSensorValue(int aInputIndex)
	{
		mPhase = 26;
		mCurrentInput = aInputIndex;

		if(communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if(communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if(mHTTPLink != null)
			{
				new URLValues(this).getInputInstantValue(communicationData.isByNet() == false, mCurrentInput);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Stores the index the same way as readSensorValue. Over HTTP the reset goes through
	 * URLConfiguration rather than URLValues.
	 */
	@Override
	public void resetSensorData(int aInputIndex)
	{
		mPhase = 27;
		mCurrentInput = aInputIndex;

		if(communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if(communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if(mHTTPLink != null)
			{
				new URLConfiguration(this).resetSensorData(communicationData.isByNet() == false, mCurrentInput);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Over Bluetooth, phase 5 sends the reset frame and then reads status and input alerts again.
	 */
	@Override
	public void ackOutputsAlerts()
	{
		mPhase = 5;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLStatus(this).ackOutputsAlerts(communicationData.isByNet() == false);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/**
	 * Follows the same flow as ackOutputsAlerts, with phase 28 and the input-alert
	 * acknowledgement.
	 */
	@Override
	public void ackInputsAlerts()
	{
		mPhase = 28;
		if ( communicationData.isByBluetooth() )
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLStatus(this).ackInputsAlerts(communicationData.isByNet() == false);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}
}
