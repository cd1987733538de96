/*
 * Models a product with irrigation outputs, sensor inputs, irrigation status and LoRaWAN settings,
 * built on Product. Both constructors run DansConstructeur to create these data blocks and set
 * type, output count and battery defaults, and initDataForDemo can then fill sample values. Copy
 * and JSON methods handle the superclass part first and then pass the same target to each data
 * block. Public operations store a phase number in mPhase (plus a name, code or input index when
 * needed), and sendCommand turns that phase into frames from mFrameManager. Those frames are
 * handed to BleManager, or a connection is requested when none is open; most operations first
 * require a Bluetooth transport and otherwise call notifyError.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRIP_WAN extends Product
{


    public LRIP_WAN()
    {
        // The data blocks are created by DansConstructeur after super returns, so any value the
        // superclass constructor left in these fields is replaced.
        super();
        DansConstructeur();
    }

    public LRIP_WAN(boolean isDemo)
    {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        // Demo values override the constructor defaults, e.g. output count drops from 12 to 6
        // while irrigationStatusData stays sized for 12.
        manufacturerData.setSN("1A0601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // The battery voltage is derived from level 3 here, against level 5 in DansConstructeur.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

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

        // Only input 0 is configured, matching the single input set by setNbIn(1); jsonIJCEncode
        // will therefore emit one entry.
        inputsData.mInputs[0].setType(Input.SensorType.rainSensor);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.fromIntValue(0));
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }

    /**
     * Public, so a later call recreates every data block and discards its current contents.
     */
    public void DansConstructeur()
    {
        inputsData = new InputsData();
        loRaWANData = new LoRaWANData();
        // Sized for 12, the same count passed to setNbOut just below.
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;

        manufacturerData.setType(26);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product _other)
    {
        // The superclass result is ignored and true is always returned. Each data block of _other
        // must be non-null, otherwise a NullPointerException is thrown partway through, after some
        // blocks were already copied.
        super.copyFieldsTo(_other);
        irrigationData.copyFieldsTo(_other.irrigationData);
        irrigationStatusData.copyFieldsTo(_other.irrigationStatusData);
        inputsData.copyFieldsTo(_other.inputsData);
        loRaWANData.copyFieldsTo(_other.loRaWANData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject pObject) {
        // All blocks write into the same object after the superclass; with org.json put, a later
        // block writing an existing key replaces the earlier value.
        super.jsonEncode(pObject);

        irrigationData.jsonEncode(pObject);
        inputsData.jsonEncode(pObject);
        loRaWANData.jsonEncode(pObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject pObject) {
        super.jsonIJCEncode(pObject);

        irrigationData.jsonIJCEncode(pObject);

        // Inputs are encoded here rather than by inputsData, one entry per declared input with a
        // 1-based "index". With NbIn = 1 the result is "inputs": [{..., "index": 1}]. NbIn larger
        // than mInputs would throw ArrayIndexOutOfBoundsException.
        try {
            JSONArray jsonTab = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject jsonObject = inputsData.mInputs[i].jsonIJCEncode(
                        manufacturerData.getNbOut());
                jsonObject.put("index", i + 1);
                jsonTab.put(jsonObject);
            }

            pObject.put("inputs", jsonTab);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loRaWANData.jsonIJCEncode(pObject);
    }

    @Override
    public void jsonDecode(JSONObject pObject) {
        super.jsonDecode(pObject);

        irrigationData.jsonDecode(pObject);
        inputsData.jsonDecode(pObject);
        loRaWANData.jsonDecode(pObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject pObject) {
        super.jsonIJCDecode(pObject);

        irrigationData.jsonIJCDecode(pObject);
        // Unlike encoding, decoding of inputs is left entirely to inputsData.
        inputsData.jsonIJCDecode(pObject);
        loRaWANData.jsonIJCDecode(pObject);
    }

    @Override
    public void copyStatusTo(Product _other)
    {
        super.copyStatusTo(_other);
        // Only the irrigation status block is copied beyond the superclass status; configuration
        // blocks are not.
        irrigationStatusData.copyFieldsTo(_other.irrigationStatusData);
    }

    @Override
    protected void sendCommand()
    {
        // The list is cleared on each call, so it holds only the frames for the current phase,
        // sent in the order they are appended.
        mRequests.clear();

        // A phase with no case here, such as 8, leaves the list empty, yet the dispatch below
        // still runs.
        switch (mPhase)
        {
            case 1: // read configuration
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
            {
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readLoRaWANConfiguration());
                break;
            }

            case 21: // identification during install
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readLoRaWANConfiguration());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 6: // write security code
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 7: // write name
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            case 3: // read state
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 4: // write configuration
                // The values written come from DataManager's cache for this product, while this
                // product's own outputs serve as the baseline. Only outputs whose cached entry
                // differs get a name frame, so with 12 outputs and two renamed, two name frames
                // are queued. Both outputs lists must have at least the cached output count.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                for(int i=0; i<DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++)
                {
                    if(DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i)))
                        mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                }

                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;
            case 13: // read security code
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 26: // read sensor value
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27: // reset sensor data
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

            case 5: // acknowledge outputs alerts
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 28: // acknowledge inputs alerts
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 22: // exit install
                // A name frame is sent only when the chosen name differs from the current one;
                // mNewName must be non-null since equals is called on it.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 25: // LoRa test
                mRequests.addAll(mFrameManager.testLora());
                break;

            case 32: // write LoRa configuration
                mRequests.addAll(
                        mFrameManager.writeLoRaConfiguration(isLoRaWANProduct(), isBattery(), null));

                // An app key and the default app EUI are set on loRaWANData, and then written,
                // only when it is not yet configured.
                if (!loRaWANData.isConfigured()) {
                    try {
                        loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                    } catch (NoSuchAlgorithmException pE) {
                        pE.printStackTrace();
                    }
                    loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());

                    mRequests.addAll(mFrameManager.writeLoRaWANConfiguration(loRaWANData));
                }

                break;

            default:
                break;
        }

        // With an open link the frames run now; otherwise only a connection with this product is
        // requested.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
        {
            BleManager.getInstance().connect(this);
        }

    }

    @Override
    public void identification()
    {
        // Phase 2 reads identification and LoRaWAN configuration, and only over Bluetooth.
        mPhase = 2;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void identificationInstall()
    {
        // No transport check here, unlike identification.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList()
    {
        // Both branches call notifyError, so list identification always ends in an error
        // notification for this product.
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            notifyError();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String name, int code)
    {
        // Name and code are stored before sendCommand because phase 22 reads them; there is no
        // transport check.
        mPhase = 22;
        mNewName = name;
        mNewCode = code;
        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        // Phase 13 queues the install code read with no transport check.
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int code)
    {
        // The code is stored before sendCommand because phase 6 reads mNewCode.
        mPhase = 6;
        mNewCode = code;
        sendCommand();
    }

    @Override
    public void writeName(String name)
    {
        // The name is stored even when the transport check fails and notifyError is called.
        mPhase = 7;
        mNewName = name;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void readConfiguration()
    {
        mPhase = 1;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product newValues)
    {
        // The newValues argument is not used; phase 4 reads the DataManager cache instead.
        mPhase = 4;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void readState()
    {
        // Phase 3 reads status, valve status and input alerts.
        mPhase = 3;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void irriStateOn()
    {
        // Phase 8 has no case in sendCommand, so manual commands build and dispatch their own
        // frames. A status read is appended after each command.
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // rainDelay is passed unchanged to the frame builder.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void irriManualRunValveRequest(int valveNumber, int y)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // The valve index is shifted from 0-based to 1-based and y is multiplied by 60, e.g.
            // valveNumber 2 and y 5 give testValvesV5(3, 300).
            mRequests.addAll(mFrameManager.testValvesV5(valveNumber + 1, y * 60));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void irriManualRunProgramRequest(int program)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // The program number is passed as is, with no index shift unlike the valve test.
            mRequests.addAll(mFrameManager.manualRunProgramV5(program));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void irriManualStopRequest()
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // A stop frame followed by a status read, dispatched the same way as the other manual
            // commands.
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void irriManualTestValvesRequest(int y)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // Same y × 60 conversion as the single-valve test, applied to every valve, e.g. y 2
            // gives 120.
            mRequests.addAll(mFrameManager.manualRunValvesV5(y * 60));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected())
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

    @Override
    public void readSensorValue(int number)
    {
        mPhase = 26;
        // The input number is stored before sendCommand since phase 26 reads mCurrentInput; it is
        // passed to the frame builder unchanged.
        mCurrentInput = number;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void resetSensorData(int number)
    {
        mPhase = 27;
        // As for reading, phase 27 takes the input index from mCurrentInput.
        mCurrentInput = number;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void ackOutputsAlerts()
    {
        // Phase 5 resets valve status and then rereads status, valve status and input alerts so
        // the shown state is refreshed.
        mPhase = 5;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void ackInputsAlerts()
    {
        // Phase 28 acknowledges input alerts and then rereads the same three states as phase 5.
        mPhase = 28;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void writeLoRaConfiguration(Product product) {
        // The product argument is not used and there is no transport check; phase 32 works from
        // this product's own loRaWANData.
        mPhase = 32;
        sendCommand();
    }

}
