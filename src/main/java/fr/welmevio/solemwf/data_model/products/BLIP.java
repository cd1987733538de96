/*
 * Models the BLIP irrigation product, which has 12 outputs and device type 226, and turns UI
 * requests into request lists sent through BleManager. Each UI method sets mPhase, plus mNewName
 * or mNewCode where the phase needs them. Configuration and install requests then go through
 * sendCommand, which fills mRequests from mFrameManager according to the phase and to
 * isBluetoothAndV5. The manual irrigation methods all use phase 8, build their own list and append
 * a status read. Every sending method executes mRequests at once when BleManager reports a
 * connection; otherwise it calls connect(this) and leaves the prepared list in mRequests.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class BLIP extends Product {
    public BLIP() {
        DansConstructeur();
    }

    public BLIP(boolean FromRegister) {
        super(FromRegister);
        DansConstructeur();
    }

    /**
     * Both constructors call this. In the flagged one it runs after super(FromRegister), so these
     * values replace whatever the parent constructor set for the same fields. The status object is
     * sized for 12 outputs, matching setNbOut(12). The battery voltage is derived from level 5
     * through batteryLevelToBatteryVoltage with a false flag.
     */
    public void DansConstructeur() {
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(226);
        manufacturerData.setNbOut(12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public void initDataForDemo(String packageName) {

        // Demo values set the output count to 6, while irrigationStatusData keeps the 12-output
        // size it got in DansConstructeur.
        manufacturerData.setSN("E206ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("5.1");

        communicationData.setIPAddress("C8B961ABCDEF");

        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0,720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1,1140);

        // The last argument matches the program configured just above: stations 0 and 1 go with
        // program 0 at 7200 each, and station 2 further down goes with program 1 at 18000.
        irrigationData.setEUProgramForStationAtIndex(0, 7200, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0,900);

        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);


        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    @Override
    public boolean copyFieldsTo(Product dest) {
        // The return value of super.copyFieldsTo is not checked, and this method returns true in
        // every case. dest must already hold non-null irrigationData and irrigationStatusData,
        // because both are written into in place.
        super.copyFieldsTo(dest);
        irrigationData.copyFieldsTo(dest.irrigationData);
        irrigationStatusData.copyFieldsTo(dest.irrigationStatusData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        // The programming type is forced to 1 before encoding, so the JSON always carries 1
        // whatever value the field held.
        irrigationData.mProgrammationType = 1;
        irrigationData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        irrigationData.mProgrammationType = 1;
        irrigationData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        irrigationData.jsonDecode(json);
        // The type is forced back to 1 after decoding, which overwrites any other value read from
        // the JSON.
        irrigationData.mProgrammationType = 1;
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        irrigationData.jsonIJCDecode(json);
        irrigationData.mProgrammationType = 1;
    }

    // Builds the request list for the current phase, then sends it (or connects first)
    @Override
    protected void sendCommand() {

        // The list is cleared first because most phases append to it; a phase not listed here
        // leaves it empty, and it is still executed or a connection is still started.
        mRequests.clear();
        switch (mPhase) {
            case 2: // identification
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.identificationV5());
                }
                else {
                    mRequests.addAll(mFrameManager.identification());
                }
                break;

            case 21: // identification during install
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.identificationV5());
                    mRequests.addAll(mFrameManager.installCodeV5());
                }
                else {
                    mRequests.addAll(mFrameManager.identification());
                    mRequests.addAll(mFrameManager.installCode());
                }
                break;

            case 13: // read security code
                if (isBluetoothAndV5()) {
                    // This phase assigns the list returned by installCode directly instead of
                    // appending to it, so mRequests becomes that returned object.
                    mRequests = mFrameManager.installCodeV5();
                }
                else {
                    mRequests = mFrameManager.installCode();
                }
                break;

            case 6: // write security code
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                }
                else {
                    // Outside V5, writing a code takes two steps: switch to install mode, then end
                    // install with the new code. V5 uses a single write frame.
                    mRequests.addAll(mFrameManager.modeInstall());
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                }
                break;

            case 1: // read configuration
                if (isBluetoothAndV5()) {

                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.setTimeV5());
                    mRequests.addAll(mFrameManager.readCarac());
                    mRequests.addAll(mFrameManager.readConfigV5());
                }
                else {
                    mRequests.addAll(mFrameManager.setTime());
                    // The non-V5 read takes its output count from the cached device in
                    // DataManager, not from this object's manufacturerData.
                    mRequests.addAll(mFrameManager.readConfig_IP_IS(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                }
                break;

            case 3: // read state
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.statusV5());
                }
                else {
                    mRequests.addAll(mFrameManager.status(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                }
                break;

            case 4: // write configuration
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                    // For V5, only outputs whose cached entry differs from this object's entry get
                    // a name write. The loop is bounded by the cache's output count, so both
                    // outputs lists need at least that many entries.
                    for(int i=0 ; i< DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut();i++) {
                        if(DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i))) {
                            mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                        }
                    }
                }
                else {
                    mRequests.addAll(mFrameManager.configuration_IP_IS(DataManager.getInstance().getDeviceCache(this)));
                }
                break;

            case 7: // write name
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.writeNameV5(mNewName));
                }
                else {
                    mRequests.addAll(mFrameManager.writeName(mNewName));
                }
                break;

            case 22: // exit install
                if (isBluetoothAndV5()) {
                    // The name is written only when it differs from the current generalData name.
                    // mNewName must not be null here because equals is called on it. Order
                    // matters: the name comes first, then installEnd with mNewCode, then the time
                    // is set.
                    if(!mNewName.equals(generalData.getName())) {
                        // The V5 name frame also carries the master valve delay from
                        // irrigationData.
                        mRequests.addAll(mFrameManager.installNameV5(mNewName, irrigationData.mTempoMasterValve));
                    }
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV5());
                }
                else {
                    if(!mNewName.equals(generalData.getName())) {
                        mRequests.addAll(mFrameManager.installName(mNewName));
                    }
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                    mRequests.addAll(mFrameManager.setTime());
                }
                break;
        }
        // When not connected, only connect(this) is called here, and mRequests keeps the list
        // built above.
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }
    // REQUETES DEPUIS UI ///////////////////////////////////////////////////////////////////////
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
    public void exitBleInstall(String name, int code) {
        mPhase = 22;
        mNewName = name;
        // The security code goes into mNewCode and is sent by installEnd.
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
    public void writeName(String name) {
        mNewName = name;
        mPhase = 7;
        sendCommand();
    }

    @Override
    public void writeConfiguration(Product lastProduct) {
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState() {
        mPhase = 3;
        sendCommand();
    }

    @Override
    public void irriManualRunValveRequest(int value, int duration) {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            // V5 numbers valves from 1 and takes the duration times 60: value 0 with duration 5
            // becomes valve 1 with 300. The non-V5 branch passes both values unchanged, together
            // with the output count.
            mRequests.addAll(mFrameManager.testValvesV5(value + 1, duration*60));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            mRequests.addAll(mFrameManager.manualRunValve(value, duration, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriManualRunProgramRequest(int program) {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualRunProgramV5(program));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            // Non-V5 frames take a program index one lower than the V5 call: program 1 is sent as
            // 0 here and as 1 to manualRunProgramV5.
            mRequests.addAll(mFrameManager.manualRunProgram(program -1, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriManualStopRequest() {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            mRequests.addAll(mFrameManager.manualStop(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }


    @Override
    public void irriManualTestValvesRequest(int value) {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            // Only the V5 branch multiplies the value by 60 (2 becomes 120); the older frame gets
            // the raw value and the output count.
            mRequests.addAll(mFrameManager.manualRunValvesV5(value*60));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            mRequests.addAll(mFrameManager.manualRunValves(value, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }



    @Override
    public void irriStateOn() {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            mRequests.addAll(mFrameManager.manualOn(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            // Unlike the other sending methods, this one ends the current connection before
            // connecting again when BleManager reports no connection.
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase = 8;
        mRequests.clear();
        if (isBluetoothAndV5()) {
            // The rain delay is passed unchanged to both frame builders. The status read is
            // appended so the new state is read back after the off command.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else {
            mRequests.addAll(mFrameManager.manualOff(rainDelay, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }
}
