/*
 * Drives one model of irrigation controller over BLE and holds its irrigation, status and input
 * data. Each command method stores a phase number in mPhase, plus any name, code or input index
 * that phase needs, and then calls sendCommand. sendCommand clears mRequests, fills it with frames
 * from mFrameManager for that phase, and either runs them on the open BLE link or asks BleManager
 * to connect with this product. The manual irrigation commands use phase 8, which sendCommand has
 * no case for, so they build their own request lists. The copy and JSON methods call the Product
 * version first, then pass the same target or JSON object to the sub-objects that DansConstructeur
 * creates.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 0xB2
public class JORO extends Product
{
    // ****************************************************************************************************
    // Methodes publiques
    // ****************************************************************************************************
    public JORO()
    {
        // Both constructors run the Product setup first and then DansConstructeur, so the
        // model-specific objects and defaults below overwrite whatever the base class set up.
        super();
        DansConstructeur();
    }
    public JORO(boolean flag)
    {
        super(flag);
        DansConstructeur();
    }
    public void initDataForDemo(String packageName)
    {
        // Fills a fixed demo state. Several values here override the constructor defaults, for
        // example the output count drops from 12 to 6 and the input count is set to 1.
        manufacturerData.setSN("B20601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Program 0 gets two start times at slots 0 and 1. Stations 0 and 1 are then linked with
        // third argument 0, while station 2 further down is linked with 1, matching the index of
        // program 1 configured just before it.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 1140);
        irrigationData.setEUProgramForStationAtIndex(0, 7200, 0);

        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 900);
        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);

        // The status fields are set last so the demo shows program 0 in progress, with a sensor
        // alert raised.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    // DansConstructeur
    public void DansConstructeur()
    {
        // Replaces the input, status and irrigation objects with fresh instances. The status
        // object is sized with 12, the same as the output count set a few lines below.
        inputsData = new InputsData();
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;

        // 178 is the decimal form of the 0xB2 tag written above the class.
        manufacturerData.setType(178);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    // copyFieldsTo
    public boolean copyFieldsTo(Product product)
    {
        // Copies into the target's existing sub-objects, so the target must already have its
        // irrigationData, irrigationStatusData and inputsData allocated. The method returns true
        // in every case; a failure in any call surfaces only as an exception.
        super.copyFieldsTo(product);
        irrigationData.copyFieldsTo(product.irrigationData);
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
        inputsData.copyFieldsTo(product.inputsData);
        return true;
    }

    // jsonEncode
    public void jsonEncode(JSONObject json)
    {
        // Writes into one shared JSON object. The base fields, the irrigation fields and the input
        // fields all land at the same level, so their keys must not collide.
        super.jsonEncode(json);
        irrigationData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    // jsonIJCEncode
    public void jsonIJCEncode(JSONObject json)
    {
        super.jsonIJCEncode(json);
        irrigationData.jsonIJCEncode(json);

        try
        {
            // Builds the "inputs" array by hand instead of delegating to inputsData. Only the
            // first getNbIn() entries of mInputs are encoded, so mInputs must hold at least that
            // many.
            JSONArray inputsArray = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i++)
            {
                // Each input gets the output count, so its encoding can cover every output. With
                // the demo data this call runs once with 6.
                JSONObject input = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());

                // The exported index is 1-based: mInputs[0] is written with "index" 1.
                input.put("index", i + 1);
                inputsArray.put(input);
            }

            json.put("inputs", inputsArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // jsonDecode
    public void jsonDecode(JSONObject json)
    {
        // Reads in the same order jsonEncode writes: base, then irrigation, then inputs, all from
        // the same object.
        super.jsonDecode(json);
        irrigationData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    // jsonIJCDecode
    public void jsonIJCDecode(JSONObject json)
    {
        super.jsonIJCDecode(json);
        irrigationData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    // copyStatusTo
    public void copyStatusTo(Product product)
    {
        super.copyStatusTo(product);
        // Copies only the live status, unlike copyFieldsTo, which also copies the configuration
        // and input data.
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
    }

    // ****************************************************************************************************
    // Methodes protegees
    // ****************************************************************************************************
    protected void sendCommand()
    {
        // The list is rebuilt on every call, so frames queued for an earlier phase are never sent
        // again. A phase with no case below leaves it empty.
        mRequests.clear();

        switch (mPhase)
        {
            case 1: // readConfiguration
                // Full read: power source, status, clock set, valve status, characteristics,
                // configuration, then input configuration, thresholds and alerts.
                mRequests.addAll(mFrameManager.readPowerSourceType());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readCarac());
                mRequests.addAll(mFrameManager.readConfigV5());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 2: // identification
                mRequests.addAll(mFrameManager.identificationV6());
                break;

            case 3: // readState
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 4: // writeConfiguration
                // The frames are built from the DataManager cache for this product, which holds
                // the values to write, while this object supplies the current device values for
                // comparison.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                // Only outputs whose cached entry differs from this product's entry get a name
                // frame. The loop bound comes from the cache's output count, so both outputs lists
                // must be at least that long.
                for (int i = 0; i < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++)
                {
                    if (DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i)))
                        mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                }
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;

            case 5: // ackOutputsAlerts
                // The reset is followed by status, valve and input-alert reads, so the local copy
                // reflects the acknowledged state once the requests run.
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 6: // writeSecurityCode
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            case 7: // writeName
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            case 13: // readSecurityCode
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 21: // identificationInstall
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22: // exitBleInstall
                // The name frame is skipped when the requested name equals the current one.
                // mNewName must be non-null here, or equals throws a NullPointerException.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                // Sends mNewCode as set by exitBleInstall, then sets the device clock after the
                // install end frame.
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 26: // readSensorValue
                // Uses the input index stored by readSensorValue. The same applies to
                // resetSensorData in the next case.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27: // resetSensorData
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

            case 28: // ackInputsAlerts
                // Same pattern as phase 5: acknowledge first, then read status, valve status and
                // input alerts back.
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 31: // writePowerSourceType
                mRequests.addAll(mFrameManager.writePowerSourceType(DataManager.getInstance().getDeviceCache(this)));
                break;
        }
        // When no link is open, the prepared list stays in mRequests and connect receives this
        // product.
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // ****************************************************************************************************
    // Commandes
    // ****************************************************************************************************
    // identification
    public void identification()
    {
        mPhase = 2;
        sendCommand();
    }

    // identificationInstall
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    // exitBleInstall
    public void exitBleInstall(String newName, int newCode)
    {
        mPhase = 22;
        // The name and code must be stored before sendCommand runs, because phase 22 reads both
        // fields.
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    // readSecurityCode
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    // writeSecurityCode
    public void writeSecurityCode(int newCode)
    {
        mPhase = 6;
        // sendCommand reads mNewCode for phase 6, so it is assigned first.
        mNewCode = newCode;
        sendCommand();
    }

    // writeName
    public void writeName(String newName)
    {
        mPhase = 7;
        mNewName = newName;
        sendCommand();
    }

    // readConfiguration
    public void readConfiguration()
    {
        mPhase = 1;
        sendCommand();
    }

    // writeConfiguration
    public void writeConfiguration(Product pCacheDevice)
    {
        // sendCommand reads the configuration to write from the DataManager cache for this
        // product.
        mPhase = 4;
        sendCommand();
    }

    // readState
    public void readState()
    {
        mPhase = 3;
        sendCommand();
    }

    // irriStateOn
    public void irriStateOn()
    {
        // Phase 8 is recorded but has no case in sendCommand. This method and the other manual
        // commands below build their requests directly and always add a status read after the
        // command frame.
        mPhase = 8;
        mRequests.clear();
        mRequests.addAll(mFrameManager.manualOnV5());
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // irriStateOff
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;
        mRequests.clear();
        // rainDelay is passed unchanged to the manual off frame.
        mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // irriManualRunValveRequest
    public void irriManualRunValveRequest(int channelIndex, int time)
    {
        mPhase = 8;
        mRequests.clear();
        // The channel index is converted from 0-based to 1-based, and the time is multiplied by
        // 60. For example, channel 0 with time 5 sends channel 1 and 300.
        mRequests.addAll(mFrameManager.testValvesV5(channelIndex + 1, 60 * time));
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // irriManualRunProgramRequest
    public void irriManualRunProgramRequest(int programIndex)
    {
        mPhase = 8;
        mRequests.clear();
        // programIndex is passed unchanged, with no +1 adjustment, unlike the valve test above.
        mRequests.addAll(mFrameManager.manualRunProgramV5(programIndex));
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // irriManualStopRequest
    public void irriManualStopRequest()
    {
        mPhase = 8;
        mRequests.clear();
        mRequests.addAll(mFrameManager.manualStopV5());
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // irriManualTestValvesRequest
    public void irriManualTestValvesRequest(int time)
    {
        mPhase = 8;
        mRequests.clear();
        // The duration is scaled by 60 as in irriManualRunValveRequest, so time 2 sends 120.
        mRequests.addAll(mFrameManager.manualRunValvesV5(60 * time));
        mRequests.addAll(mFrameManager.statusV5());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // readSensorValue
    public void readSensorValue(int entryIndex)
    {
        mPhase = 26;
        // mCurrentInput must be set before sendCommand, because phases 26 and 27 pass it to the
        // frame manager.
        mCurrentInput = entryIndex;
        sendCommand();
    }

    // resetSensorData
    public void resetSensorData(int entryIndex)
    {
        mPhase = 27;
        mCurrentInput = entryIndex;
        sendCommand();
    }

    // ackOutputsAlerts
    public void ackOutputsAlerts()
    {
        mPhase = 5;
        sendCommand();
    }

    // ackInputsAlerts
    public void ackInputsAlerts()
    {
        mPhase = 28;
        sendCommand();
    }

    // writePowerSourceType
    public void writePowerSourceType(Product cacheDevice)
    {
        // As with writeConfiguration, phase 31 reads its frame data from the DataManager cache for
        // this product.
        mPhase = 31;
        sendCommand();
    }
}
