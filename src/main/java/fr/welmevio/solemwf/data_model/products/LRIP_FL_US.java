/*
 * Models one irrigation controller product: it holds its programmes, valve status and sensor
 * inputs, and turns each user action into requests over Bluetooth LE or HTTP. Each action method
 * first stores a phase number in mPhase, plus any arguments it needs in mNewName, mNewCode or
 * mCurrentInput. On the Bluetooth path, sendCommand then reads those fields to build the frame
 * list in mRequests. On the network or web-server path, the method builds an HTTP request object
 * instead, and mHTTPLink must be non-null. When neither path applies, the method calls
 * notifyError. Copying, JSON encoding and JSON decoding add the three data objects created in
 * DansConstructeur on top of what the superclass handles.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twelve outputs are declared in DansConstructeur, and the demo data narrows this to six outputs
 * and one input.
 */
public class LRIP_FL_US extends Product
{
    /**
     * Both constructors end in DansConstructeur, so every instance starts with fresh data objects,
     * whichever superclass constructor ran.
     */
    public LRIP_FL_US()
    {
        DansConstructeur();
    }

    /**
     * The flag goes to the superclass and is later read back through isWifiAndHttpV2 when the
     * manual-command and information HTTP requests are built.
     */
    public LRIP_FL_US(boolean bWifiAndHttpV2)
    {
        super(bWifiAndHttpV2);
        DansConstructeur();
    }

    /**
     * Overwrites the defaults from DansConstructeur with fixed sample values. The output count
     * drops to 6 and the input count to 1, and the battery level is 3 instead of 5.
     */
    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("DE0601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        int batteryLevel = 3;
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(batteryLevel, false)); // Vbatt
        generalData.setRssi(3); // Rssi

        // Programme 0 has two start times: 12 * 60 = 720 and 19 * 60 = 1140. Programme 1 has one
        // start time of 15 * 60 = 900.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        // Stations 0 and 1 are given 2 * 60 * 60 = 7200 in programme 0. Station 2 is given 5 * 60
        // * 60 = 18000 in programme 1.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 60 * 60, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 60 * 60, 0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 60 * 60, 1);
        
        // Only input 0 is set up, which matches setNbIn(1). jsonIJCEncode only visits inputs below
        // getNbIn.
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }

    /**
     * Replaces inputsData, irrigationStatusData and irrigationData with new objects. Calling it on
     * a live instance therefore drops any data already read. It uses manufacturerData and
     * generalData without creating them, so the superclass must have created them before this
     * runs.
     */
    public void DansConstructeur()
    {
        inputsData = new InputsData();
        // The status object is sized for 12 valves, the same count written by setNbOut(12) just
        // below.
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(222);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        int batteryLevel = 5;
        // The battery voltage is derived from level 5. The demo setup later replaces it with level
        // 3.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(batteryLevel, false)); // Vbatt
    }

    /**
     * The return value of super.copyFieldsTo is ignored, and this method always returns true. The
     * three data objects on dest must already exist, because their own copyFieldsTo is called on
     * them.
     */
    @Override
    public boolean copyFieldsTo(Product dest)
    {
        super.copyFieldsTo(dest);

        irrigationData.copyFieldsTo(dest.irrigationData);
        irrigationStatusData.copyFieldsTo(dest.irrigationStatusData);
        inputsData.copyFieldsTo(dest.inputsData);

        return true;
    }

    /**
     * Writes the superclass fields, then the irrigation fields, then the input fields into the
     * same object. Key clashes between these writers would be settled by the later write.
     */
    @Override
    public void jsonEncode(JSONObject jobj)
    {
        super.jsonEncode(jobj);

        irrigationData.jsonEncode(jobj);
        inputsData.jsonEncode(jobj);
    }

    /**
     * Unlike jsonEncode, the inputs are written here as a JSON array rather than by inputsData
     * itself.
     */
    @Override
    public void jsonIJCEncode(JSONObject json)
    {
        super.jsonIJCEncode(json);
        irrigationData.jsonIJCEncode(json);

        try
        {
            JSONArray arrayInputs = new JSONArray();
            // Visits inputs 0 to getNbIn() - 1, so mInputs must hold at least that many entries.
            for (int i=0 ; i<manufacturerData.getNbIn() ; i++)
            {
                // Each input is given the output count, so its encoding can take the number of
                // outputs into account.
                JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                // The "index" key is one-based. With NbIn = 1, the array holds a single object
                // with index 1.
                jsonInput.put("index", i+1);
                arrayInputs.put(jsonInput);
            }
            // If put throws inside the loop, this line is never reached. The "inputs" key is then
            // absent, while the fields written before the try stay in json.
            json.put("inputs", arrayInputs);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject jobj)
    {
        super.jsonDecode(jobj);

        irrigationData.jsonDecode(jobj);
        inputsData.jsonDecode(jobj);
    }

    /**
     * Decoding is symmetric with jsonIJCEncode for the superclass and irrigation fields. For the
     * inputs, however, inputsData reads the array itself.
     */
    @Override
    public void jsonIJCDecode(JSONObject json)
    {
        super.jsonIJCDecode(json);
        irrigationData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    /**
     * Copies only the superclass status and the valve status, leaving programmes and inputs on
     * dest untouched.
     */
    @Override
    public void copyStatusTo(Product dest)
    {
        super.copyStatusTo(dest);

        irrigationStatusData.copyFieldsTo(dest.irrigationStatusData);
    }

    /**
     * Rebuilds mRequests from scratch for the current mPhase, so mPhase and any fields its case
     * reads must be set first. The requests within each case are added in the order in which they
     * will be executed.
     */
    @Override
    protected void sendCommand()
    {
        // Without this clear, frames from an earlier phase would be sent again.
        mRequests.clear();

        switch (mPhase)
        {
        case 1: // read configuration
            // For a configuration read, the clock is also set, alongside reading status, valves,
            // characteristics, configuration and the three kinds of input data.
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.setTimeV6());
            mRequests.addAll(mFrameManager.readValveStatusV5());
            mRequests.addAll(mFrameManager.readCarac());
            mRequests.addAll(mFrameManager.readConfigV5());
            mRequests.addAll(mFrameManager.readInputsConfiguration());
            mRequests.addAll(mFrameManager.readInputsThresholds());
            mRequests.addAll(mFrameManager.readInputsAlerts());
            break;

        case 6: // write security code
            mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
            break;

        case 2: // identification
            mRequests.addAll(mFrameManager.identificationV6());
            break;

        case 13: // read security code
            mRequests.addAll(mFrameManager.installCodeV5());
            break;

        case 21: // identification install
            mRequests.addAll(mFrameManager.identificationV6());
            mRequests.addAll(mFrameManager.installCodeV5());
            break;

        case 22: // exit BLE install
            // The name frame is added only when the requested name differs from the stored one.
            // mNewName must be non-null because equals is called on it.
            if (!mNewName.equals(generalData.getName()))
            {
                mRequests.addAll(mFrameManager.installNameV6(mNewName));
            }
            // The install end carries mNewCode, which exitBleInstall stored just before calling
            // here.
            mRequests.addAll(mFrameManager.installEndV5(mNewCode));
            mRequests.addAll(mFrameManager.setTimeV6());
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
            // The frames describe the edited copy held by DataManager for this product, with this
            // as the second argument. This is why writeConfiguration passes no configuration on
            // this path.
            mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
            // The loop bound comes from the cached copy, and the same index is used in both output
            // lists. This object therefore needs at least as many outputs as the cache.
            for (int i = 0 ; i < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut() ; i++)
            {
                // Only outputs that differ get a rename frame. For example, if only output 3
                // changed, a single writeOutputNameV5(name, 3) is added, with the index kept
                // zero-based.
                if (DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i)))
                {
                    mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                }
            }
            mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
            mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
            break;

        case 5: // reset output alerts
            // After the reset, status, valves and input alerts are read back so the stored state
            // reflects the cleared alerts.
            mRequests.addAll(mFrameManager.resetValveStatusV5());
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.readValveStatusV5());
            mRequests.addAll(mFrameManager.readInputsAlerts());
            break;

        case 28: // reset input alerts
            mRequests.addAll(mFrameManager.ackInputsAlerts());
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.readValveStatusV5());
            mRequests.addAll(mFrameManager.readInputsAlerts());
            break;

        // Default sits among the other cases; every case ends with break, so its position has no
        // effect. Phases with no case here, such as 8, leave the list empty.
        default:
            break;

        case 26: // read sensor value
            // mCurrentInput is set by readSensorValue or resetSensorData before they call here.
            mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
            break;

        case 27: // reset sensor data
            mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
            break;

        case 25: // LoRa test
            mRequests.addAll(mFrameManager.testLora());
            break;

        case 24: // WiFi hotspots
            mRequests.addAll(mFrameManager.getHotspots());
            break;
        }

        // If a link is open, the list runs at once. Otherwise connect is called with this product,
        // and the built list stays in mRequests.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
        {
            BleManager.getInstance().connect(this);
        }
    }

    /**
     * Sets phase 2 on both paths. On the HTTP path, the flag passed to lecture is !isByNet(),
     * which inside this branch is true only when the link is the web server alone. Every HTTP
     * request in this class uses the same flag.
     */
    @Override
    public void identification()
    {
        mPhase = 2;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInformation request = new URLInformation(this, isWifiAndHttpV2());
                request.lecture(!communicationData.isByNet());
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
     * There is no transport check here, so phase 21 always goes through the Bluetooth frame path.
     */
    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Has no Bluetooth branch, so identification by list only works over HTTP. It still sets phase
     * 2 before sending.
     */
    @Override
    public void identificationList()
    {
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                final URLInformation request = new URLInformation(this, isWifiAndHttpV2());
                request.lecture(!communicationData.isByNet());
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            // Uniquement syst HTTP
            notifyError();
        }
    }

    /**
     * Both values must be stored before sendCommand, because case 22 reads mNewName and mNewCode.
     */
    @Override
    public void exitBleInstall(String _newName, int _newCode)
    {
        mPhase = 22;
        mNewName = _newName;
        mNewCode = _newCode;
        sendCommand();
    }

    /**
     * Like identificationInstall, this goes straight to sendCommand whatever the transport.
     */
    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    /**
     * Phase 24 is only reachable through sendCommand, so hotspots are always requested over
     * Bluetooth.
     */
    @Override
    public void getHotspots()
    {
        mPhase = 24;
        sendCommand();
    }

    /**
     * mNewCode is read by case 6 of sendCommand. No HTTP path exists for this command.
     */
    @Override
    public void writeSecurityCode(int _newCode)
    {
        mPhase = 6;
        mNewCode = _newCode;
        sendCommand();
    }

    /**
     * mNewName is stored on every path. The HTTP request, however, takes _newName directly.
     */
    @Override
    public void writeName(String _newName)
    {
        mPhase = 7;
        mNewName = _newName;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                final URLConfiguration request = new URLConfiguration(this);
                request.postName(!communicationData.isByNet(), _newName);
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
     * On HTTP, each programme read is wrapped in a Runnable and only added to mURLRequests, not
     * run here. The configuration read below is started immediately.
     */
    @Override
    public void readConfiguration()
    {
        mPhase = 1;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                // The loop variable is final, so each Runnable captures its own request object.
                for(final URLPrograms request : URLPrograms.getProgramsRequests(this))
                {
                    mURLRequests.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request.lecture(!communicationData.isByNet());
                        }
                    });
                }
                final URLConfiguration request2 = new URLConfiguration(this);
                request2.lecture(!communicationData.isByNet());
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
     * The Bluetooth branch ignores _newConfig and builds frames from the DataManager cache. The
     * HTTP branch writes _newConfig itself.
     */
    @Override
    public void writeConfiguration(final Product _newConfig)
    {
        mPhase = 4;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                for(final URLPrograms request : URLPrograms.getProgramsRequests(this))
                {
                    mURLRequests.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request.ecriture(!communicationData.isByNet(), _newConfig);
                        }
                    });
                }
                // When the configuration is unchanged, no configuration request is sent, and
                // manageHttpAnswer is called directly instead.
                if (isConfigurationDifferent(_newConfig))
                {
                    URLConfiguration request2 = new URLConfiguration(this);
                    request2.ecriture(!communicationData.isByNet(), _newConfig);
                }
                else
                {
                    manageHttpAnswer();
                }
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
     * Phase 3 reads status, valves and input alerts over Bluetooth. HTTP uses a single status
     * read.
     */
    @Override
    public void readState()
    {
        mPhase = 3;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLStatus request = new URLStatus(this);
                request.lecture(!communicationData.isByNet());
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
     * Phase 8 has no case in sendCommand, so this method builds and runs its own frame list. A
     * status read follows the on command.
     */
    @Override
    public void irriStateOn()
    {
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                ChangeEtatIrrigation infosdeChangement = new ChangeEtatIrrigation();
                infosdeChangement.mbON = true;
                URLStatus request = new URLStatus(this);
                request.ecriture(!communicationData.isByNet(), infosdeChangement);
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
     * The same rainDelay goes into the Bluetooth frame and into the HTTP change object.
     */
    @Override
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                ChangeEtatIrrigation infosdeChangement = new ChangeEtatIrrigation();
                infosdeChangement.mbON = false;
                infosdeChangement.mRainDelay = rainDelay;
                URLStatus request = new URLStatus(this);
                request.ecriture(!communicationData.isByNet(), infosdeChangement);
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
     * _stationIndex is zero-based and _time is multiplied by 60 for Bluetooth only. For example,
     * station 0 with time 5 sends testValvesV5(1, 300), while HTTP receives (0, 5).
     */
    @Override
    public void irriManualRunValveRequest(int _stationIndex, int _time)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.testValvesV5(_stationIndex + 1, _time * 60));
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmdManuelle = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmdManuelle.manuelStationDemande(_stationIndex,_time);
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(), cmdManuelle);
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
     * _progrIndex is passed unchanged to the Bluetooth frame and lowered by one for HTTP. An index
     * of 1 gives 1 and 0 respectively, so callers pass a one-based index.
     */
    @Override
    public void irriManualRunProgramRequest(int _progrIndex)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunProgramV5(_progrIndex));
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmdManuelle = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmdManuelle.manuelProgrammeDemande(_progrIndex - 1);
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(), cmdManuelle);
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
     * As with the other phase 8 commands, the stop frame is followed by a status read so the
     * result is visible.
     */
    @Override
    public void irriManualStopRequest()
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmdManuelle = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmdManuelle.arretDemande();
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(), cmdManuelle);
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
     * The duration is multiplied by 60 for the Bluetooth frame but passed as given to testDemande.
     * For example, 2 becomes 120 and 2 respectively.
     */
    @Override
    public void irriManualTestValvesRequest(int _time)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunValvesV5(_time * 60));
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
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmdManuelle = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmdManuelle.testDemande(_time);
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(), cmdManuelle);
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
     * Only a direct Bluetooth link with no parent device is accepted, and every other case reports
     * an error. Phase 19 has no sendCommand case, so the frames are built here.
     */
    @Override
    public void association(CommandeAssociation _infosAssociationDissociation)
    {
        mPhase = 19;
        mCommandeAssociationDissociation = _infosAssociationDissociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null)
        {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is paired, so the list must hold at
            // least one element.
            mRequests.addAll(mFrameManager.loraPairing(_infosAssociationDissociation.mTblAssocieDissocie.get(0)));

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

    /**
     * Mirrors association under phase 20, and the unpairing frame only takes the mForced flag.
     */
    @Override
    public void dissociation(CommandeAssociation _infosAssociationDissociation)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = _infosAssociationDissociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null)
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraUnpairing(_infosAssociationDissociation.mForced));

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

    /**
     * mCurrentInput must be set before sendCommand, because case 26 reads it. On HTTP, the same
     * index goes to getInputInstantValue.
     */
    @Override
    public void readSensorValue(int inputIndex)
    {
        mPhase = 26;
        mCurrentInput = inputIndex;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLValues request = new URLValues(this);
                request.getInputInstantValue(!communicationData.isByNet(), mCurrentInput);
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
     * Stores the input index for case 27, or passes it to the HTTP reset, the same way
     * readSensorValue does.
     */
    @Override
    public void resetSensorData(int inputIndex)
    {
        mPhase = 27;
        mCurrentInput = inputIndex;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLConfiguration request = new URLConfiguration(this);
                request.resetSensorData(!communicationData.isByNet(), mCurrentInput);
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
     * Phase 5 clears the output alerts over Bluetooth and then reads status back. On HTTP this is
     * a single status acknowledgement.
     */
    @Override
    public void ackOutputsAlerts()
    {
        mPhase = 5;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLStatus request = new URLStatus(this);
                request.ackOutputsAlerts(!communicationData.isByNet());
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
     * Phase 28 mirrors ackOutputsAlerts, but for the input alerts.
     */
    @Override
    public void ackInputsAlerts()
    {
        mPhase = 28;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLStatus request = new URLStatus(this);
                request.ackInputsAlerts(!communicationData.isByNet());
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
     * There is no transport check, so the LoRa test always goes through the Bluetooth frame path.
     */
    @Override
    public void testLora()
    {
        mPhase = 25;
        sendCommand();
    }
}
