/*
 * Models one irrigation controller product, talking to it either by Bluetooth frames or by HTTP
 * helper requests. Every public action first stores a phase number in mPhase, plus any arguments
 * in mNewName, mNewCode or mCurrentInput. On the Bluetooth path, sendCommand turns that phase into
 * a list of frames in mRequests and either runs the list or asks BleManager to connect. On the
 * network or web-server path, the action hands the work to a URL helper built with this product,
 * or reports notifyError when no link exists. The irrigation, irrigation status and input data
 * objects are created in DansConstructeur and copied, encoded and decoded right after the base
 * class's own fields.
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
 * Product type 46 with twelve outputs and a status object sized for twelve, all set in
 * DansConstructeur.
 */
public class LRIS_US extends Product
{
    /**
     * Both constructors call DansConstructeur after the base constructor, so manufacturerData and
     * generalData already exist when it writes to them.
     */
    public LRIS_US() {
        DansConstructeur();
    }

    /**
     * The demo flag goes to the base constructor before the product-specific data objects are
     * created.
     */
    public LRIS_US(boolean demo) {
        super(demo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("2E0601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        // Six outputs here replaces the twelve set in DansConstructeur, while the status object
        // stays sized for twelve.
        manufacturerData.setNbOut(6);
        // One input, so jsonIJCEncode emits a single entry in the "inputs" array.
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // Battery level 3 is turned into a voltage by the base helper, in place of level 5 used by
        // the constructor.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Program 0 gets two start times, and program 1 below gets one.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 1140);
        // The third argument matches the mPrograms index set up just above: stations 0 and 1 go
        // with program 0, and station 2 with program 1.
        irrigationData.setEUProgramForStationAtIndex(0, 7200, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 900);
        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);

        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        // The function and the reverse function undo each other: 5000 through x/100 gives 50, and
        // 50 through x*100 gives 5000 again.
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        // The high threshold (80) is above the low one (10), so the sample input has a valid band
        // between them.
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }

    /**
     * Replaces the three product-specific data objects with fresh ones and sets the fixed
     * manufacturer fields. Because the method is public, calling it again later discards any
     * loaded irrigation, status and input data.
     */
    public void DansConstructeur() {
        inputsData = new InputsData();
        // The size 12 matches the output count set two lines below.
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(46);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType( defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product pTo)
    {
        super.copyFieldsTo(pTo);

        irrigationData.copyFieldsTo(pTo.irrigationData);
        irrigationStatusData.copyFieldsTo(pTo.irrigationStatusData);
        inputsData.copyFieldsTo(pTo.inputsData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject pJson) {
        super.jsonEncode(pJson);
        irrigationData.jsonEncode(pJson);
        inputsData.jsonEncode(pJson);
    }

    @Override
    public void jsonIJCEncode(JSONObject pJson)
    {
        super.jsonIJCEncode(pJson);
        irrigationData.jsonIJCEncode(pJson);
        try {
            JSONArray lJsonArray = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject lJsonObject = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                lJsonObject.put("index", i+1);
                lJsonArray.put(lJsonObject);
            }
            pJson.put("inputs", lJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject pJson) {
        super.jsonDecode(pJson);
        irrigationData.jsonDecode(pJson);
        inputsData.jsonDecode(pJson);
    }

    @Override
    public void jsonIJCDecode(JSONObject pJson)
    {
        super.jsonIJCDecode(pJson);
        irrigationData.jsonIJCDecode(pJson);
        inputsData.jsonIJCDecode(pJson);
    }

    @Override
    public void copyStatusTo(Product pProductDest)
    {
        super.copyStatusTo(pProductDest);
        irrigationStatusData.copyFieldsTo(pProductDest.irrigationStatusData);
    }


    // ************************************************************************************
    // Envoi des commandes

    @Override
    protected void sendCommand() {
        // Starting from an empty list keeps frames left over from an earlier phase from being sent
        // again.
        mRequests.clear();

        // A phase with no case here, such as 8, 19 or 20, leaves the list empty, yet the
        // run-or-connect step below still happens. That is why the manual and pairing commands
        // build their own lists instead of calling this method.
        switch (mPhase) {
            case 13: // read security code
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 21: // identification during install
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22: // exit BLE install
                // The name frame is sent only when the chosen name differs from the stored one;
                // the end-of-install and set-time frames are always sent.
                if ( ! mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 2: // identification
                mRequests.addAll(mFrameManager.identificationV6());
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
                // LoRa status is requested only when no parent Bluetooth device is recorded for
                // this product.
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 5: // acknowledge output alerts
                // The reset comes before the status and alert reads, so the values read back
                // already reflect the acknowledgement.
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

            case 4: // write configuration
                // The configuration frames are built from the DataManager cache of this product,
                // compared with this product. The loop bound is the cache's output count, so both
                // output lists need at least that many entries. An output name frame is added only
                // when the cached output differs from the current one; for example, with 12
                // outputs where only output 3 changed, one name frame is added with index 3.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this),this));
                for (int i = 0; i < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++) {
                    if ( DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i)) ) {
                        mRequests.addAll(mFrameManager.writeOutputNameV5(
                                DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                    }
                }
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this),this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this),this));
                break;

            case 1: // read configuration
                // Reading the configuration also pushes the time to the device, since setTimeV6 is
                // queued between the status and characteristic reads.
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readCarac());
                mRequests.addAll(mFrameManager.readConfigV5());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 25: // LoRa test
                mRequests.addAll(mFrameManager.testLora());
                break;

            case 26: // read sensor value
                // mCurrentInput must already be set by readSensorValue; resetSensorData sets it
                // the same way for phase 27.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27: // reset sensor data
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

            case 28: // acknowledge input alerts
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;

         }

        // When connected, the list runs at once; otherwise connect receives this product, and the
        // built list stays in mRequests.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(this);
        }
    }


    // ***************************************************************************************************
    // Appels des fonctionnalités


    @Override
    public void identification() {
        mPhase = 2;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInformation lURLInformation = new URLInformation(this,isWifiAndHttpV2());
                lURLInformation.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String pName, int pSecurityCode) {
        mPhase = 22;
        mNewName = pName;
        mNewCode = pSecurityCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int pNewCode) {
        mPhase = 6;
        mNewCode = pNewCode;
        sendCommand();
    }

    @Override
    public void writeName(String pNewName) {
        mPhase = 7;
        mNewName = pNewName;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLConfiguration lURLConfiguration = new URLConfiguration(this);
                lURLConfiguration.postName(!communicationData.isByNet(), pNewName);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                for (final URLPrograms lRequest: URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            lRequest.lecture(!communicationData.isByNet());
                        }
                    });
                }

                URLConfiguration lURLConfiguration = new URLConfiguration(this);
                lURLConfiguration.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(final Product pProductToWriteFrom) {
        mPhase = 4;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                for (final URLPrograms lRequest : URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            lRequest.ecriture(!communicationData.isByNet(), pProductToWriteFrom);
                        }
                    });
                }

                // When the configuration matches, no configuration write is sent, and
                // manageHttpAnswer is called directly in place of an HTTP reply.
                if (isConfigurationDifferent(pProductToWriteFrom)) {
                    URLConfiguration lURLConfiguration = new URLConfiguration(this);
                    lURLConfiguration.ecriture(!communicationData.isByNet(), pProductToWriteFrom);
                } else {
                    manageHttpAnswer();
                }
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
                URLStatus lURLStatus = new URLStatus(this);
                lURLStatus.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOn() {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation lChangeEtatIrrigation = new ChangeEtatIrrigation();
                lChangeEtatIrrigation.mbON = true;
                URLStatus lURLStatus = new URLStatus(this);
                lURLStatus.ecriture(!communicationData.isByNet(), lChangeEtatIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }

    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation lChangeEtatIrrigation = new ChangeEtatIrrigation();
                lChangeEtatIrrigation.mbON = false;
                lChangeEtatIrrigation.mRainDelay = rainDelay;
                URLStatus lURLStatus = new URLStatus(this);
                lURLStatus.ecriture(!communicationData.isByNet(), lChangeEtatIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunValveRequest(int pStation, int pDuree) {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.testValvesV5(pStation+1, 60*pDuree));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation lCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                lCommandeManuelleIrrigation.manuelStationDemande(pStation, pDuree);
                URLManual lURLManual = new URLManual(this);
                lURLManual.ecriture(!communicationData.isByNet(), lCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunProgramRequest(int pProgramme) {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunProgramV5(pProgramme));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation lCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                lCommandeManuelleIrrigation.manuelProgrammeDemande(pProgramme - 1);
                URLManual lURLManual = new URLManual(this);
                lURLManual.ecriture(!communicationData.isByNet(), lCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualStopRequest() {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation lCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                lCommandeManuelleIrrigation.arretDemande();
                URLManual lURLManual = new URLManual(this);
                lURLManual.ecriture(!communicationData.isByNet(), lCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualTestValvesRequest(int pDuree) {
        mPhase = 8;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunValvesV5(60*pDuree));
            mRequests.addAll(mFrameManager.statusV5());

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation lCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                lCommandeManuelleIrrigation.testDemande(pDuree);
                URLManual lURLManual = new URLManual(this);
                lURLManual.ecriture(!communicationData.isByNet(), lCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }


    @Override
    public void association(CommandeAssociation pCommandeAssociationDissociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = pCommandeAssociationDissociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null ) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(pCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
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
    public void dissociation(CommandeAssociation pCommandeAssociationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = pCommandeAssociationDissociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null ) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraUnpairing(pCommandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    //
    // Commandes capteurs
    @Override
    public void resetSensorData(int pIndex) {
        mPhase = 27;
        mCurrentInput = pIndex;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLConfiguration lURLConfiguration = new URLConfiguration(this);
                lURLConfiguration.resetSensorData(!communicationData.isByNet(), mCurrentInput);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readSensorValue(int pIndex) {
        mPhase = 26;
        mCurrentInput = pIndex;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLValues lURLValues = new URLValues(this);
                lURLValues.getInputInstantValue(!communicationData.isByNet(), mCurrentInput);
            } else {
                notifyError();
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
    public void ackOutputsAlerts() {
        mPhase = 5;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLStatus lURLStatus = new URLStatus(this);
                lURLStatus.ackOutputsAlerts(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void ackInputsAlerts() {
        mPhase = 28;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLStatus lURLStatus = new URLStatus(this);
                lURLStatus.ackInputsAlerts(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }
}
