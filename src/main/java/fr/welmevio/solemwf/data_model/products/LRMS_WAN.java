/*
 * Models a multi-input sensor product with LoRaWAN settings. Its data lives in inputsData and
 * loRaWANData alongside the base Product fields. Each operation sets mPhase, plus mNewName,
 * mNewCode or mCurrentInput where needed, and then calls sendCommand. sendCommand turns that phase
 * into a frame list from mFrameManager and hands it to BleManager, or asks BleManager to connect.
 * Most operations accept only Bluetooth and call notifyError otherwise. Copy and JSON methods run
 * the base class first, then inputsData, then loRaWANData.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRMS_WAN extends Product
{
    public LRMS_WAN()
    {
        super();
        // Runs after the base constructor in both constructors, so its type, input count, version
        // and power source values are the ones left in place.
        DansConstructeur();
    }

    public LRMS_WAN(boolean forDemo)
    {
        super(forDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        // When called after construction, these demo values replace those from DansConstructeur;
        // the input count drops from 5 to 4, so jsonIJCEncode emits only the four inputs set up
        // below.
        manufacturerData.setSN("1C0004ABCDEF0000");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(4);
        manufacturerData.setVSoft("6.0");

        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);


        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        // The function converts a raw reading to display units and the reverse function undoes it;
        // e.g. raw 2500 gives 25 via x/100, and 25 gives back 2500 via x*100.
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);

        inputsData.mInputs[1].setType(Input.SensorType.rainSensor);
        inputsData.mInputs[1].setInterval(15);
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");

        inputsData.mInputs[2].setType(Input.SensorType.moistureSensor2);
        inputsData.mInputs[2].setUnitType(Input.SensorUnit.volumetricWaterContent);
        inputsData.mInputs[2].setInterval(15);
        // Piecewise mapping on v = x/1000 with five branches; e.g. x = 1500 gives v = 1.5, which
        // falls in the 1.3 to 1.82 branch, so 48.08*1.5-47.5 = 24.62.
        inputsData.mInputs[2].setFunction("javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}");
        // Inverse of the mapping above, split at the branch outputs 10 = 10*1.1-1, 15 =
        // 25*1.3-17.5, 40.0056 = 48.08*1.82-47.5 and 50.014 = 26.32*2.2-7.89; e.g. 24.62 lies in
        // the 15 to 40.0056 branch and gives (24.62+47.5)*1000/48.08 = 1500.
        inputsData.mInputs[2].setReverseFunction("javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}");

        inputsData.mInputs[3].setType(Input.SensorType.thermometer2);
        inputsData.mInputs[3].setUnitType(Input.SensorUnit.degreeCelsius);
        inputsData.mInputs[3].setInterval(15);
        inputsData.mInputs[3].setFunction("x/100");
        inputsData.mInputs[3].setReverseFunction("x*100");
    }

    public void DansConstructeur()
    {
        // Both holders are created here because copyFieldsTo, the JSON methods and sendCommand use
        // them without any null check.
        inputsData = new InputsData();
        loRaWANData = new LoRaWANData();

        manufacturerData.setType(28);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product produitDestination)
    {
        // Always returns true, whatever the base copy returns; the destination's inputsData and
        // loRaWANData receive the copies, so they must be non-null.
        super.copyFieldsTo(produitDestination);

        inputsData.copyFieldsTo(produitDestination.inputsData);
        loRaWANData.copyFieldsTo(produitDestination.loRaWANData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject js)
    {
        super.jsonEncode(js);
        inputsData.jsonEncode(js);
        loRaWANData.jsonEncode(js);
    }

    // Generate JSON for IJC Boards
    @Override
    public void jsonIJCEncode(JSONObject js)
    {
        super.jsonIJCEncode(js);

        try
        {
            JSONArray jsonInputs = new JSONArray();
            // One entry per declared input, numbered from 1 in "index"; mInputs needs at least
            // getNbIn() elements, e.g. 5 after construction or 4 after initDataForDemo.
            for (int sensor = 0; sensor < manufacturerData.getNbIn(); sensor++)
            {
                JSONObject jsonSensor = inputsData.mInputs[sensor].jsonIJCEncode(1);
                jsonSensor.put("index", sensor + 1);
                jsonInputs.put(jsonSensor);
            }
            js.put("inputs", jsonInputs);
        }
        catch (JSONException e)
        {
            // A JSON failure is only logged, so "inputs" may be missing while the LoRaWAN fields
            // below are still added.
            e.printStackTrace();
        }

        loRaWANData.jsonIJCEncode(js);
    }

    @Override
    public void jsonDecode(JSONObject js)
    {
        super.jsonDecode(js);

        inputsData.jsonDecode(js);
        loRaWANData.jsonDecode(js);
    }

    @Override
    public void jsonIJCDecode(JSONObject js)
    {
        super.jsonIJCDecode(js);

        inputsData.jsonIJCDecode(js);
        loRaWANData.jsonIJCDecode(js);
    }


    @Override
    public void copyStatusTo(Product produitDestination)
    {
        // Only the base status is passed on; no input or LoRaWAN state reaches the destination.
        super.copyStatusTo(produitDestination);
    }


    //*****************************
    // Send Command loop
    //*****************************
    protected void sendCommand()
    {
        // The list is rebuilt on every call, so frames from an earlier phase are not resent; a
        // phase without a case, such as 33, leaves it empty.
        mRequests.clear();

        switch (mPhase)
        {
            case 2: // Identification
                mRequests.addAll(mFrameManager.identificationV6());
                break;

            case 21: // Identification during install
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readLoRaWANConfiguration());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22: // Exit BLE install
                // Write settings
                if (!mNewName.equals(generalData.getName()))
                {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 13: // Read security code
                mRequests.addAll(mFrameManager.installCodeV5());  // !!! instCode in V5 is a read command for security code
                break;

            case 1: // Read configuration
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                if (communicationData.getParentBluetoothDevice() == null)
                {
                    // Only if we aren't the repeater
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;


            case 3: // Read state
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice() == null) // Only if we aren't the repeater
                {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 4: // Write configuration
                // Both lists are built from the cached copy of this product that DataManager
                // keeps: input configuration first, then thresholds.
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;

            case 7: // Write name
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            case 6: // Write security code
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            case 25: // Test LoRa
                mRequests.addAll(mFrameManager.testLora());
                break;

            case 26: // Read sensor value
                // mCurrentInput, stored by the caller, selects the input read here and reset in
                // phase 27.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27: // Reset sensor data
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

            case 32: // Write LoRa configuration
                mRequests.addAll(mFrameManager.writeLoRaConfiguration(isLoRaWANProduct(), isBattery(), null));

                // Check if configured data has been done by board
                if (!loRaWANData.isConfigured())
                {
                    // Use default keys when nothing has been initialized on the cloud manager
                    try
                    {
                        // A new random 128-bit key replaces the app key; if key generation throws,
                        // the old key stays and the LoRaWAN write below still goes out.
                        loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }
                    loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());

                    // The key and EUI are set before this frame list is built from loRaWANData, so
                    // the frames are built with the new values.
                    mRequests.addAll(mFrameManager.writeLoRaWANConfiguration(loRaWANData));
                }
                break;

            // Phase 33 adds no frames, yet it still reaches the execute-or-connect step with an
            // empty list.
            case 33: /* Nothing to do */ break;
        }

        // Execute requests or defer connection
        if (BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
        else BleManager.getInstance().connect(this);
    }

    //**********************
    // Strategy Pattern : API
    //**********************
    @Override
    public void identification()
    {
        // mPhase is set before the transport check, so it changes even when notifyError is raised;
        // the other operations follow the same order.
        mPhase = 2;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            // Never on HTTP
            notifyError();
        }
    }

    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode)
    {
        // The name and code are stored before sendCommand because phase 22 builds its frames from
        // mNewName and mNewCode.
        mPhase   = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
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
            // Never on HTTP
            notifyError();
        }
    }

    @Override
    public void readState()
    {
        mPhase = 3;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            // Never on HTTP
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product cacheProduct)
    {
        // cacheProduct is not passed on, because phase 4 fetches the cache from DataManager
        // itself.
        mPhase = 4;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            // Never on HTTP
            notifyError();
        }
    }

    @Override
    public void setupWrite(Product cacheProduct)
    {
        mPhase = 33;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newCode)
    {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void writeName(String newName)
    {
        mPhase = 7;
        mNewName = newName;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            // Never on HTTP
            notifyError();
        }
    }

    @Override
    public void readSensorValue(int inputIndex)
    {
        mPhase = 26;
        mCurrentInput = inputIndex;
        // Builds the same frames phase 26 would, but here instead of through sendCommand, and it
        // refuses a repeater link as well as HTTP.
        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null)
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.readSensorValue(inputIndex));

            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else
        {
            // Never on HTTP or Repeater connection
            notifyError();
        }
    }

    @Override
    public void resetSensorData(int inputIndex)
    {
        mPhase = 27;
        mCurrentInput = inputIndex;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            // Command only available on BLE
            notifyError();
        }
    }


    @Override
    public void writeLoRaConfiguration(Product cacheProduct)
    {
        // No transport check: the LoRa write goes to sendCommand, and so to BleManager, whatever
        // the link type.
        mPhase = 32;
        sendCommand();
    }
}
