/*
 * Product subclass for type 98 with twelve agricultural outputs. Construction sizes the
 * agricultural data and status for twelve outputs. The copy and JSON methods extend the base ones
 * with this agricultural data. Each public read or write call stores a phase code in mPhase, plus
 * a new name or code where needed, then calls sendCommand. sendCommand turns that phase into a
 * list of frames from mFrameManager and runs it if BleManager is connected; otherwise it restarts
 * the connection. The manual valve calls build their frame list directly under phase 8, and each
 * adds a status read and an output-status read after its own frame.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.Output;

import org.json.JSONObject;

public class BLAG extends Product {
	public BLAG() {
		super();
		// Runs after the base constructor, so fields such as outputs and manufacturerData already
		// come from Product.
		DansConstructeur();
	}

	public BLAG(boolean bdemo) {
		super(bdemo);
		DansConstructeur();
	}

	public void DansConstructeur() {
		agriculturalData = new AgriculturalData(12);
		agriculturalStatusData = new AgriculturalStatusData(12);
		manufacturerData.setType(98);
		manufacturerData.setNbOut(12);

		// Turns off the master-valve flag on every output.
		for (Output mOutput : outputs) {
			mOutput.setUseMasterValve(false);
		}

		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}

	@Override
	public void initDataForDemo(String packageName) {
		manufacturerData.setSN("6204ABCDEF0000");
		manufacturerData.setBleAddress("C8B961ABCDEF");
		manufacturerData.setIHard("0");
		// Overrides the twelve outputs set at construction, matching the "04" that
		// getWFNbOutFromMSN reads from this demo serial.
		manufacturerData.setNbOut(4);
		manufacturerData.setVSoft("5.1");

		communicationData.setIPAddress("C8B961ABCDEF");
		generalData.setName(getDefaultName(packageName));
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
		generalData.setRssi(3);

		agriculturalData.mPrograms[0].mStartEnds[0].setTime(720, 840);

		agriculturalData.mPrograms[0].mStartEnds[0].setMistingTime(120);
		agriculturalData.mPrograms[0].mStartEnds[0].setIntervalTime(600);
		// The demo status gives output 0 a remaining duration, gives output 1 an off state, and
		// gives output 2 a state and a remaining duration.
		agriculturalStatusData.setDureeRestante(0, 2*3600);
		agriculturalStatusData.setOffState(1, 3);
		agriculturalStatusData.setState(2, 1);
		agriculturalStatusData.setDureeRestante(2, 10*60);
	}

	@Override
	public boolean copyFieldsTo(Product destination) {
		super.copyFieldsTo(destination);
		agriculturalData.copyFieldsTo(destination.agriculturalData);
		// Copies the status data as well as the program data, whereas the JSON methods below carry
		// only agriculturalData.
		agriculturalStatusData.copyFieldsTo(destination.agriculturalStatusData);
		return (true);
	}

	@Override
	public void jsonEncode(JSONObject nObject) {
		super.jsonEncode(nObject);
		agriculturalData.jsonEncode(nObject);
	}

	@Override
	public void jsonIJCEncode(JSONObject nObject) {
		super.jsonIJCEncode(nObject);
		agriculturalData.jsonIJCEncode(nObject);
	}

	@Override
	public void jsonDecode(JSONObject json) {
		super.jsonDecode(json);
		agriculturalData.jsonDecode(json);
	}

	@Override
	public void jsonIJCDecode(JSONObject json) {
		super.jsonIJCDecode(json);
		agriculturalData.jsonIJCDecode(json);
	}

	@Override
	protected void sendCommand() {
			// Clearing first means each phase sends only its own frames. A phase not handled below
			// leaves the list empty.
			mRequests.clear();

			switch (mPhase) {
				case 1: {
					mRequests.addAll(mFrameManager.statusV5());
					mRequests.addAll(mFrameManager.outputStatusV5());
					mRequests.addAll(mFrameManager.setTimeV5());
					mRequests.addAll(mFrameManager.readCarac());
					mRequests.addAll(mFrameManager.readConfigV5());
				}
				break;
				case 2: {
					mRequests.addAll(mFrameManager.identificationV5());
				}
				break;
				case 3: {
					mRequests.addAll(mFrameManager.statusV5());
					mRequests.addAll(mFrameManager.outputStatusV5());
				}
				break;
				case 4: {
					// The frame is built from the DataManager cache entry for this product, not
					// from the argument passed to writeConfiguration.
					mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
				}
				break;
				case 6: {
					mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				}
				break;
				case 7: {
					mRequests.addAll(mFrameManager.writeNameV5(mNewName));
				}
				break;
				case 13: {
					mRequests.addAll(mFrameManager.installCodeV5());
				}
				break;
				case 22: {
					// The name frame is sent only when the name changed. mNewName must be non-null
					// here, which exitBleInstall sets before it calls sendCommand.
					if (!mNewName.equals(generalData.getName())) {
						mRequests.addAll(mFrameManager.installNameV5(mNewName, irrigationData.mTempoMasterValve));
					}
					mRequests.addAll(mFrameManager.installEndV5(mNewCode));
					mRequests.addAll(mFrameManager.setTimeV5());
					break;
				}
				case 21: {
					mRequests.addAll(mFrameManager.identificationV5());
					mRequests.addAll(mFrameManager.installCodeV5());
				}
				break;
			}
			// When not connected, the old connection is ended before a new one is started with
			// this product.
			if (BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else {
				BleManager.getInstance().endConnection();
				BleManager.getInstance().connect(this);
			}
	}

	@Override
	public void identification() {
		mPhase = 2;
		sendCommand();
	}

	@Override
	public void identificationInstall() {
		mPhase = 21;
		sendCommand();
	}

	@Override
	public void exitBleInstall(String nom, int code) {
		mPhase = 22;
		mNewName = nom;
		mNewCode = code;
		sendCommand();
	}

	@Override
	public void readSecurityCode() {

		mPhase = 13;
		sendCommand();
	}

	@Override
	public void writeSecurityCode(int code) {

		mPhase = 6;
		mNewCode = code;
		sendCommand();
	}

	@Override
	public void readConfiguration() {
		mPhase = 1;

		sendCommand();
	}

	@Override
	public void writeName(String nom) {

		mNewName = nom;
		mPhase = 7;
		sendCommand();
	}

	@Override
	public void writeConfiguration(Product product) {
		mPhase = 4;
		// The product argument is not read. Phase 4 takes its data from the device cache.
		sendCommand();
	}

	@Override
	public void readState() {

		mPhase = 3;
		sendCommand();
	}

	@Override
	public void agriManualRunValveRequest(int valve, int duration, int misting, int interval) {
		// Bypasses sendCommand. Unlike sendCommand, this path does not call endConnection when
		// disconnected; it only calls connect.
		mPhase = 8;
		mRequests.clear();
		mRequests.addAll(mFrameManager.testValvesV5(valve, duration, misting, interval));
		mRequests.addAll(mFrameManager.statusV5());
		mRequests.addAll(mFrameManager.outputStatusV5());
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}

	@Override
	public void agriManualStopRequest(int nOutput) {
		// Same sequence as the valve run, but the first frame stops the given output.
		mPhase = 8;
		mRequests.clear();
		mRequests.addAll(mFrameManager.manualStopV5(nOutput));
		mRequests.addAll(mFrameManager.statusV5());
		mRequests.addAll(mFrameManager.outputStatusV5());
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}

	@Override
	public void agriStateOn(int mOutput) {
		// Same sequence with an on frame for the given output.
		mPhase = 8;
		mRequests.clear();
		mRequests.addAll(mFrameManager.manualOnV5(mOutput));
		mRequests.addAll(mFrameManager.statusV5());
		mRequests.addAll(mFrameManager.outputStatusV5());
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}

	@Override
	public void agriStateOff(int mOutput, int mMinutes) {
		// Same sequence with an off frame that also carries the minutes value.
		mPhase = 8;
		mRequests.clear();
		mRequests.addAll(mFrameManager.manualOffV5(mOutput, mMinutes));
		mRequests.addAll(mFrameManager.statusV5());
		mRequests.addAll(mFrameManager.outputStatusV5());
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}
}
