/*
 * Models a Bluetooth irrigation controller as a Product and turns user actions into device frame
 * lists. Each public action sets the shared mPhase field, plus mNewName or mNewCode when needed,
 * and calls sendCommand. sendCommand clears mRequests, fills it through mFrameManager with frames
 * for the detected firmware generation (V5, V3 or other), then either runs the list on the open
 * BLE link or starts a connection. The manual irrigation actions build their lists directly under
 * phase 8. JSON encoding and decoding always leave irrigationData.mProgrammationType at 1.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

/**
 * Bluetooth - LIS
 *
 */
public class BLIS extends Product
{
    /**
     * Calls the base constructor first so that DansConstructeur's product defaults overwrite what
     * the base set.
     */
    public BLIS() {
        super();
        DansConstructeur();
    }

    /**
     * Passes the demo flag to the base, then applies the same product defaults as the no-argument
     * constructor.
     */
    public BLIS(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    /**
     * Fills demo values. Start times are minutes since midnight, so 12*60 = 720 is noon and 19*60
     * = 1140 is 19:00. The station durations 120*60 = 7200 and 300*60 = 18000 go to
     * setEUProgramForStationAtIndex unchanged.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("2206ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        // Six outputs here replace the 12 set by DansConstructeur, so the demo device shows six
        // outputs.
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("5.1");

        communicationData.setIPAddress("C8B961ABCDEF");

        generalData.setName(getDefaultName(packageName));
        // The battery level 3 goes through the base conversion helper, so the stored value is a
        // voltage, not the level.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3,false));
        generalData.setRssi(3);

        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0,12*60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1,19*60);
        irrigationData.setEUProgramForStationAtIndex(0,120*60,0);   // 0 car progr A
        irrigationData.setEUProgramForStationAtIndex(1,120*60,0);   // 0 car progr A

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0,15*60);
        irrigationData.setEUProgramForStationAtIndex(2,300*60,1); // 1 car progr B

        // Status snapshot for the demo: program index 0 running, remaining duration 12, sensor
        // alert raised.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    /**
     * Replaces the status and irrigation objects with fresh ones, so calling it on a live object
     * drops its current irrigation data. The status object is sized with 12 to match the 12
     * outputs set below. Both constructors call it after super, so manufacturerData and
     * generalData must already exist.
     */
    public void DansConstructeur(){
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(34);
        manufacturerData.setNbOut(12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5,false));
    }

    /**
     * Base fields are copied first, then irrigation and status data go into the target's own
     * objects. The target therefore needs non-null irrigationData and irrigationStatusData. The
     * method returns true on every path.
     */
    public boolean copyFieldsTo(Product product)
    {
        super.copyFieldsTo(product);

        irrigationData.copyFieldsTo(product.irrigationData);
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);

        return true;
    }

    public void jsonEncode(JSONObject jData)
    {
        super.jsonEncode(jData);

        // Forces programmation type 1 before encoding, so the JSON always carries 1 whatever value
        // the field held.
        irrigationData.mProgrammationType = 1;

        irrigationData.jsonEncode(jData);
    }

    @Override
    public void jsonIJCEncode(JSONObject jData)
    {
        super.jsonIJCEncode(jData);

        // Same rule as jsonEncode: the IJC output always carries programmation type 1.
        irrigationData.mProgrammationType = 1;

        irrigationData.jsonIJCEncode(jData);
    }

    @Override
    public void jsonDecode(JSONObject jData)
    {
        super.jsonDecode(jData);

        irrigationData.jsonDecode(jData);

        // Set after decoding because the decoded JSON may have written a different programmation
        // type.
        irrigationData.mProgrammationType = 1;
    }

    @Override
    public void jsonIJCDecode(JSONObject jData)
    {
        super.jsonIJCDecode(jData);

        irrigationData.jsonIJCDecode(jData);

        // Reapplied after the IJC decode for the same reason as in jsonDecode.
        irrigationData.mProgrammationType = 1;
    }

    /**
     * Builds the frame list for the current mPhase. A phase with no case, such as 8, adds no
     * frames, yet the empty list is still passed to BleManager.
     */
    @Override
    protected void sendCommand()
    {
        mRequests.clear();

        switch (mPhase)
        {
            case 2: // identification
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.identificationV5());
                } else if (isBluetoothAndV3()) {
                    mRequests.addAll(mFrameManager.identificationV3());
                } else {
                    mRequests.addAll(mFrameManager.identification());
                }
                break;

            case 3: // status
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                } else if (isBluetoothAndV3()) {
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                } else {
                    // Non-Bluetooth frames take the output count from the DataManager cache of
                    // this device, not from this object's manufacturerData.
                    mRequests.addAll(mFrameManager.status(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                }
                break;

            // V5 reads status, sets the clock, reads valve status, characteristics and
            // configuration. V3 reads its configuration using this object's own output count.
            case 1: // lecture de la configuration
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.setTimeV5());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                    mRequests.addAll(mFrameManager.readCarac());
                    mRequests.addAll(mFrameManager.readConfigV5());
                } else if (isBluetoothAndV3()) {
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.setTimeV3());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                    mRequests.addAll(mFrameManager.readV3(manufacturerData.getNbOut()));
                } else {
                    mRequests.addAll(mFrameManager.setTime());
                    mRequests.addAll(mFrameManager.readValveStatus());
                    mRequests.addAll(mFrameManager.readConfig_IP_IS(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                }
                break;

            // The configuration is taken from the DataManager cache of this device. On V5, an
            // output name is written only when the cached output differs from this object's output
            // at the same index. The loop bound is the cached output count: with 12 outputs,
            // indexes 0 to 11 are compared, so both outputs lists need at least that many entries.
            case 4: // ecriture de la configuration
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this),this));
                    for ( int i=0; i<DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut();i++) {
                        if (DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i))) {
                            mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(),i));
                        }
                    }
                } else {
                    mRequests.addAll(mFrameManager.configuration_IP_IS(DataManager.getInstance().getDeviceCache(this)));
                }
                break;

            case 5: // acquittement des alertes
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.resetValveStatusV5());
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                } else if (isBluetoothAndV3()) {
                    mRequests.addAll(mFrameManager.resetValveStatusV5());
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                } else {
                    mRequests.addAll(mFrameManager.resetValveStatus());
                    mRequests.addAll(mFrameManager.status(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                    mRequests.addAll(mFrameManager.readValveStatusV5());
                }
                break;

            case 13: // lecture du code de sécurité
                if (isBluetoothAndV5()) {
                    // Assigns the returned list instead of adding to the cleared one, so mRequests
                    // becomes that list object and later clear calls act on it.
                    mRequests = mFrameManager.installCodeV5();
                } else {
                    mRequests = mFrameManager.installCode();
                }
                break;

            case 6: // ecriture du code de sécurité
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                } else {
                    mRequests.addAll(mFrameManager.modeInstall());
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                }
                break;

            case 7: // ecriture du nom
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.writeNameV5(mNewName));
                } else {
                    mRequests.addAll(mFrameManager.writeName(mNewName));
                }
                break;

            // Installation identification pairs the identification frames with a read of the
            // installation code. V3 uses the non-V5 code read.
            case 21: // identification en mode installation
                if (isBluetoothAndV5()) {
                    mRequests.addAll(mFrameManager.identificationV5());
                    mRequests.addAll(mFrameManager.installCodeV5());
                } else if (isBluetoothAndV3()){
                    mRequests.addAll(mFrameManager.identificationV3());
                    mRequests.addAll(mFrameManager.installCode());
                } else {
                    mRequests.addAll(mFrameManager.identification());
                    mRequests.addAll(mFrameManager.installCode());
                }
                break;

            // The name frame is sent only when mNewName differs from the current name. mNewName
            // must be non-null, or equals throws. The V5 name frame also carries
            // irrigationData.mTempoMasterValve. The code and clock frames are always sent.
            case 22: // sortie du mode installation
                if (isBluetoothAndV5()) {
                    if (!mNewName.equals(generalData.getName()))
                        mRequests.addAll(mFrameManager.installNameV5(mNewName,irrigationData.mTempoMasterValve));
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV5());
                } else if (isBluetoothAndV3()){
                    if (!mNewName.equals(generalData.getName()))
                        mRequests.addAll(mFrameManager.installNameV3(mNewName));
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV3());
                } else {
                    if (!mNewName.equals(generalData.getName()))
                        mRequests.addAll(mFrameManager.installName(mNewName));
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                    mRequests.addAll(mFrameManager.setTime());
                }
                break;
        }


        // When no link is open, connect receives this product and the prepared list stays in
        // mRequests.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * Each wrapper like this sets mPhase before sendCommand because sendCommand picks its frames
     * from mPhase alone.
     */
    public void identification()
    {
        mPhase = 2;
        sendCommand();
    }

    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Name and code are stored before sendCommand because phase 22 reads mNewName and mNewCode.
     */
    public void exitBleInstall(String name, int secu)
    {
        mPhase = 22;
        mNewName = name;
        mNewCode = secu;
        sendCommand();
    }

    //Lecture du code de sécurité ///////////////////////////////////
    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    //Ecriture du code de sécurité ///////////////////////////////////
    @Override
    public void writeSecurityCode(int secu)
    {
        // The new code is stored first, since phase 6 passes mNewCode to the write frames.
        mPhase = 6;
        mNewCode = secu;
        sendCommand();
    }

    //Lecture de la configuration ///////////////////////////////////
    @Override
    public void readConfiguration()
    {
        mPhase = 1;
        sendCommand();
    }

    @Override
    public void writeName(String name)
    {
        // mNewName is set before the phase so that the case 7 frames carry the requested name.
        mNewName = name;
        mPhase = 7;
        sendCommand();
    }

    @Override
    public void writeConfiguration(Product product)
    {
        // Phase 4 builds its frames from the DataManager cache of this device.
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState()
    {
        mPhase = 3;
        sendCommand();
    }

    /**
     * Builds the list here instead of through sendCommand. The valve index is zero-based: V5
     * receives valve+1 and duration*60, so valve 0 for 5 becomes 1 and 300. The other path takes
     * the raw values plus the output count. A status read always follows.
     */
    @Override
    public void irriManualRunValveRequest(int valve, int duration)
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.testValvesV5(valve+1, duration * 60));
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualRunValve(valve, duration, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * V5 receives program unchanged, while the other path receives program-1, so program 1 is sent
     * as 0.
     */
    @Override
    public void irriManualRunProgramRequest(int program)
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualRunProgramV5(program));
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualRunProgram(program-1, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * Stops manual watering, then reads status so the stored state follows the stop.
     */
    @Override
    public void irriManualStopRequest()
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualStop(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * V5 receives time*60, for example 10 becomes 600. The other path receives time and the output
     * count.
     */
    @Override
    public void irriManualTestValvesRequest(int time)
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualRunValvesV5(time*60));
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualRunValves(time, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * Unlike the other manual actions, when no link is open this ends the current connection
     * before connecting again.
     */
    @Override
    public void irriStateOn()
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualOn(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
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
     * rainDelay is passed unchanged to both frame builders, followed by a status read.
     */
    @Override
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;
        mRequests.clear();

        if (isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());
        } else {
            mRequests.addAll(mFrameManager.manualOff(rainDelay, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * Alerts are acknowledged only over Bluetooth. Otherwise notifyError is called and no frames
     * are built, but mPhase stays at 5.
     */
    @Override
    public void ackOutputsAlerts()
    {
        mPhase = 5;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else
            notifyError();
    }
}
