/*
 * Models an irrigation controller with twelve outputs, sensor inputs and programming type 1, and
 * drives its Bluetooth and HTTP commands. Each public command first stores a phase code in mPhase,
 * plus any operands in mNewName, mNewCode or mCurrentInput. Over Bluetooth, sendCommand then turns
 * that phase into a list of frames and runs it on BleManager, connecting first when needed. Over
 * the network or web server, the command builds an HTTP request object bound to this product
 * instead. Copy and JSON methods call the superclass first, then the irrigation, status and input
 * data blocks, in a fixed order.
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
 * Transport choice is the same in most commands: Bluetooth is tested first, then network or web
 * server with a non-null mHTTPLink, and every other case ends in notifyError.
 */
public class LRIS_EU extends Product
{
    /**
     * Both constructors end with DansConstructeur, so its defaults are applied after the
     * superclass constructor and overwrite any value it set on the same fields.
     */
    public LRIS_EU()
    {
        DansConstructeur();
    }

    /**
     * isRf is handed to the superclass unchanged; the product-specific setup still follows it.
     */
    public LRIS_EU(boolean isRf)
    {
        super(isRf);

        DansConstructeur();
    }

    /**
     * Fills the product with demo values, replacing some constructor defaults: the output count
     * drops from 12 to 6 and the input count becomes 1.
     */
    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("260601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // Level 3 is converted to a voltage by the shared helper; the constructor uses level 5 for
        // the same field.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Program 0 gets two start times, written as hours times 60: 12 * 60 = 720 and 19 * 60 =
        // 1140.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        // Stations 0 and 1 get 2 * 60 * 60 = 7200 with last argument 0, and station 2 below gets
        // 18000 with last argument 1, matching the two programs filled here.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 60 * 60, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 60 * 60, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 60 * 60, 1);

        // With one input declared above, only mInputs[0] is filled, and it is the only entry
        // jsonIJCEncode will emit.
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        // The two formulas are inverses of each other: x/100 turns 2500 into 25, and x*100 turns
        // 25 back into 2500.
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        // The high threshold of 80 is kept above the low threshold of 10.
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }

    /**
     * Creates fresh data blocks and sets the fixed product identity. It is public, so calling it
     * again replaces inputsData, irrigationStatusData and irrigationData and drops their contents.
     */
    public void DansConstructeur()
    {
        // Inputs
        inputsData = new InputsData();

        // But need an output status
        irrigationStatusData = new IrrigationStatusData(12);

        // And a program data (EU programming)
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;

        // Set default infos
        manufacturerData.setType(0x26);
        // Output count 12 is the default that the configuration loop in sendCommand and the JSON
        // input encoding read back.
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");

        // Battery defaults to level 5 through the same conversion helper used for the demo data.
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    // Duplication des données
    @Override
    public boolean copyFieldsTo(Product dupProduct)
    {
        // Copies the shared fields first, then each data block into the matching block of
        // dupProduct. Those blocks must already exist, as they do for an instance built by these
        // constructors. The result is always true.
        super.copyFieldsTo(dupProduct);
        irrigationData.copyFieldsTo(dupProduct.irrigationData);
        irrigationStatusData.copyFieldsTo(dupProduct.irrigationStatusData);
        inputsData.copyFieldsTo(dupProduct.inputsData);
        return true;
    }

    /**
     * All parts write into the same JSONObject, so the superclass, irrigation and input encoders
     * share one key space.
     */
    @Override
    public void jsonEncode(JSONObject jsonProducts)
    {
        super.jsonEncode(jsonProducts);
        irrigationData.jsonEncode(jsonProducts);
        inputsData.jsonEncode(jsonProducts);
    }

    /**
     * Input encoding is done here rather than delegated. It emits one object per declared input,
     * adds a 1-based index, and passes the output count to each input encoder.
     */
    @Override
    public void jsonIJCEncode(JSONObject jsonProducts)
    {
        super.jsonIJCEncode(jsonProducts);
        irrigationData.jsonIJCEncode(jsonProducts);

        try {
            JSONArray jArray = new JSONArray();

            // The loop runs to getNbIn, so mInputs must hold at least that many entries. With the
            // demo data, the array holds a single object with index 1.
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject object = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                object.put("index", i + 1);
                jArray.put(object);
            }

            jsonProducts.put("inputs", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject jsonProducts)
    {
        // Decoding follows the same order as jsonEncode: superclass, then irrigation, then inputs.
        super.jsonDecode(jsonProducts);
        irrigationData.jsonDecode(jsonProducts);
        inputsData.jsonDecode(jsonProducts);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonProducts)
    {
        super.jsonIJCDecode(jsonProducts);
        irrigationData.jsonIJCDecode(jsonProducts);

        // Unlike the encoder above, input decoding is fully delegated to inputsData.
        inputsData.jsonIJCDecode(jsonProducts);
    }

    @Override
    public void copyStatusTo(Product dupProduct)
    {
        // Only the status block is copied besides the superclass fields; programs and inputs are
        // left untouched.
        super.copyStatusTo(dupProduct);
        irrigationStatusData.copyFieldsTo(dupProduct.irrigationStatusData);
    }

    /************************************************************************
     * Communication
     ************************************************************************/

    @Override
    protected void sendCommand()
    {
        // Format de la commande
        mRequests.clear();

        // mRequests is rebuilt from scratch for the current mPhase. A phase with no case here
        // leaves the list empty, and that empty list is still executed or a connection still
        // opened below.
        switch (mPhase)
        {
            // Identification
            case 2:
                mRequests.addAll( mFrameManager.identificationV6() );
                break; 
            // Identification install
            case 21:
                mRequests.addAll( mFrameManager.identificationV6() );
                // Phase 21 is the plain identification followed by a read of the install code.
                mRequests.addAll( mFrameManager.installCodeV5());
                break;
                
            // Exit BLE install
            case 22:
                // The name frame is sent only when mNewName differs from the current name.
                // mNewName must be non-null, since equals is called on it. The end-of-install
                // frame with mNewCode and a clock update always follow.
                if( !mNewName.equals(generalData.getName()) ) mRequests.addAll( mFrameManager.installNameV6(mNewName) );
                mRequests.addAll( mFrameManager.installEndV5(mNewCode) );
                mRequests.addAll( mFrameManager.setTimeV6() );
                break;
            // Read security code
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

                // Lecture de la configuration avec status
                case 1:
                // A full read: status, clock update, characteristics, configuration, then input
                // configuration, thresholds and alerts, queued in that order.
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());

                mRequests.addAll(mFrameManager.readCarac());

                mRequests.addAll(mFrameManager.readConfigV5());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());

                // LoRa status is only requested when no parent Bluetooth device is set.
                if (communicationData.getParentBluetoothDevice() == null)
                    mRequests.addAll(mFrameManager.getLoraStatus());
                break;

            // Lecture du status
            case 3:
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());

                if (communicationData.getParentBluetoothDevice() == null)
                    mRequests.addAll(mFrameManager.getLoraStatus());
                break;

            // Configuration
            case 4:
            {
                // The target values come from the DataManager cache for this product, while this
                // instance holds the current ones. Only outputs whose cached entry differs get a
                // name-write frame.
                mRequests.addAll( mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this) );
                // The bound is the cache's output count, so this.outputs must have at least that
                // many entries.
                for( int i = 0; i < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++ )
                {
                    if(DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(this.outputs.get(i)))
                        mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                }
                // Inputs
                mRequests.addAll( mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this) );
                mRequests.addAll( mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this) );
                break;
            }

            // Acknowledge outputs alerts
            case 5:
                // Alerts are reset first, then status, valve status and input alerts are re-read,
                // so the reply reflects the cleared state.
                mRequests.addAll( mFrameManager.resetValveStatusV5() );
                mRequests.addAll( mFrameManager.statusV5() );
                mRequests.addAll( mFrameManager.readValveStatusV5() );
                mRequests.addAll( mFrameManager.readInputsAlerts() );

                break;

            // Write name
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            // Write code
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            // Test LoRa
            case 25:
                mRequests.addAll( mFrameManager.testLora() );
                break;
            // Read sensor value
            case 26:
                // mCurrentInput has to be set by the caller before this phase is sent.
                mRequests.addAll( mFrameManager.readSensorValue(mCurrentInput) );
                break;
            // Reset sensor data
            case 27:
                mRequests.addAll( mFrameManager.resetSensorData(mCurrentInput) );
                break;
            // Acknowledge inputs alerts
            case 28:
                // Same pattern as phase 5: acknowledge first, then re-read status, valve status
                // and input alerts.
                mRequests.addAll( mFrameManager.ackInputsAlerts() );
                mRequests.addAll( mFrameManager.statusV5() );
                mRequests.addAll( mFrameManager.readValveStatusV5() );
                mRequests.addAll( mFrameManager.readInputsAlerts() );
                break;
        }

        // When connected, the frames run at once. Otherwise a connection is opened with this
        // product as the target, and mRequests keeps the frames just built.
        if( BleManager.getInstance().isConnected() ) BleManager.getInstance().execRequests(mRequests);
        else BleManager.getInstance().connect(this);
    }

    @Override
    public void identification()
    {
        // Phase 2 selects the identification frames in sendCommand.
        mPhase = 2;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLInformation lURLConfiguration = new URLInformation( this, isWifiAndHttpV2());

                // The flag passed to HTTP requests is !isByNet(), so it is true on the web-server
                // path and false on the direct network path.
                lURLConfiguration.lecture(!communicationData.isByNet());
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void identificationInstall()
    {
        // No transport check here: this always takes the Bluetooth path.
        mPhase = 21;

        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode)
    {
        mPhase = 22;

        // Name and code are stored before sendCommand because phase 22 reads them from the fields.
        mNewName = newName;
        mNewCode = newCode;

        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        // Bluetooth-only, like the install commands.
        mPhase = 13;

        sendCommand();
    }

    @Override
    public void writeSecurityCode(int mNewCode)
    {
        mPhase = 6;

        // The parameter shadows the field, so this. is required for phase 6 to see the new code.
        this.mNewCode = mNewCode;

        sendCommand();
    }

    @Override
    public void writeName(String mNewName)
    {
        mPhase = 7;

        // Stored before either path; the Bluetooth phase 7 reads the field, while HTTP receives it
        // directly.
        this.mNewName = mNewName;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLConfiguration lURLConfiguration = new URLConfiguration( this);

                lURLConfiguration.postName(!communicationData.isByNet(), mNewName);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void readConfiguration()
    {
        mPhase = 1;

        if( communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // Each program request is only queued as a Runnable in mURLRequests and not run
                // here. The configuration read below is the only request started immediately.
                for (final URLPrograms request : URLPrograms.getProgramsRequests(this))
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.lecture(!communicationData.isByNet());
                        }
                    });

                URLConfiguration lURLConfiguration = new URLConfiguration(this);

                lURLConfiguration.lecture(!communicationData.isByNet());
            } else notifyError();
        } else notifyError();
    }

    @Override
    public void writeConfiguration(final Product newProduct)
    {
        mPhase = 4;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if (mHTTPLink != null) {
                // Program writes are queued with newProduct captured by each Runnable. Over
                // Bluetooth, newProduct is not used; phase 4 reads the DataManager cache instead.
                for (final URLPrograms request : URLPrograms.getProgramsRequests(this))
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.ecriture(!communicationData.isByNet(), newProduct);
                        }
                    });

                // When nothing differs, manageHttpAnswer is called directly, so the flow continues
                // without sending a configuration request.
                if (isConfigurationDifferent(newProduct)) {
                    URLConfiguration lURLConfiguration = new URLConfiguration(this);

                    lURLConfiguration.ecriture(!communicationData.isByNet(), newProduct);
                } else manageHttpAnswer();
            } else notifyError();
        }
        else notifyError();
    }

    @Override
    public void readState()
    {
        // Phase 3 selects the status, valve status and input alert reads.
        mPhase = 3;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLStatus lURLStatus = new URLStatus( this);

                lURLStatus.lecture(!communicationData.isByNet());
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriStateOn()
    {
        // sendCommand has no case for phase 8, so this method and the manual commands below build
        // mRequests themselves. Each appends a status read so the reply shows the new state.
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                ChangeEtatIrrigation lCeci = new ChangeEtatIrrigation();

                // The same ChangeEtatIrrigation type serves both on and off; mbON selects which.
                lCeci.mbON = true;

                URLStatus lURLStatus = new URLStatus( this);

                lURLStatus.ecriture(!communicationData.isByNet(), lCeci);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            // rainDelay is passed unchanged on both transports.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                ChangeEtatIrrigation lCeci = new ChangeEtatIrrigation();

                lCeci.mbON = false;
                lCeci.mRainDelay = rainDelay;

                URLStatus lURLStatus = new URLStatus( this);

                lURLStatus.ecriture(!communicationData.isByNet(), lCeci);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriManualRunValveRequest(int valveNumber, int valveTempsSecs)
    {
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            // Over Bluetooth, the valve index is shifted to 1-based and the time multiplied by 60.
            // Valve 0 with value 5 becomes valve 1 with 300. The HTTP path receives both values
            // unchanged.
            mRequests.addAll(mFrameManager.testValvesV5(valveNumber + 1, valveTempsSecs * 60));
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                CommandeManuelleIrrigation lCmi = new CommandeManuelleIrrigation(isWifiAndHttpV2());

                lCmi.manuelStationDemande(valveNumber, valveTempsSecs);

                URLManual lURLManual = new URLManual(this);

                lURLManual.ecriture(!communicationData.isByNet(), lCmi);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriManualRunProgramRequest(int programNumber)
    {
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            // Bluetooth receives programNumber as given, while HTTP receives programNumber - 1.
            // Program 1 is sent as 1 over Bluetooth and as 0 over HTTP.
            mRequests.addAll(mFrameManager.manualRunProgramV5(programNumber));
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                CommandeManuelleIrrigation lCmi = new CommandeManuelleIrrigation(isWifiAndHttpV2());

                lCmi.manuelProgrammeDemande(programNumber - 1);

                URLManual lURLManual = new URLManual(this);

                lURLManual.ecriture(!communicationData.isByNet(), lCmi);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriManualStopRequest()
    {
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            // Stop over Bluetooth is followed by a status read, like the other manual commands.
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                CommandeManuelleIrrigation lCmi = new CommandeManuelleIrrigation(isWifiAndHttpV2());

                lCmi.arretDemande();

                URLManual lURLManual = new URLManual(this);

                lURLManual.ecriture(!communicationData.isByNet(), lCmi);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void irriManualTestValvesRequest(int secondsByValve)
    {
        mPhase = 8;

        if( communicationData.isByBluetooth() )
        {
            mRequests.clear();
            // Bluetooth multiplies by 60 while HTTP gets the raw value, so 2 becomes 120 in the
            // frame and stays 2 over HTTP.
            mRequests.addAll(mFrameManager.manualRunValvesV5(secondsByValve * 60));
            mRequests.addAll(mFrameManager.statusV5());

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                CommandeManuelleIrrigation lCmi = new CommandeManuelleIrrigation(isWifiAndHttpV2());

                lCmi.testDemande(secondsByValve);

                URLManual lURLManual = new URLManual(this);

                lURLManual.ecriture(!communicationData.isByNet(), lCmi);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void association(CommandeAssociation commandeAssociationDissociation)
    {
        // The command is stored in mCommandeAssociationDissociation before sending, so later
        // handling can read it.
        mPhase = 19;

        mCommandeAssociationDissociation = commandeAssociationDissociation;

        // Pairing is only possible over Bluetooth with no parent device; the network paths go
        // straight to notifyError.
        if( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null )
        {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is sent, so the list must not be empty.
            mRequests.addAll(mFrameManager.loraPairing(commandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation)
    {
        mPhase = 20;

        mCommandeAssociationDissociation = commandeAssociationDissociation;

        if( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null )
        {
            mRequests.clear();
            // Unpairing sends only the mForced flag of the command.
            mRequests.addAll(mFrameManager.loraUnpairing(commandeAssociationDissociation.mForced));

            if( BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else notifyError();
    }

    @Override
    public void testLora()
    {
        // No transport check: the LoRa test always goes through sendCommand.
        mPhase = 25;

        sendCommand();
    }

    @Override
    public void readSensorValue(int inputIndex)
    {
        mPhase = 26;

        // mCurrentInput is stored before the transport choice, because phase 26 and the HTTP call
        // both use it.
        mCurrentInput = inputIndex;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLValues lURLValues = new URLValues(this);

                lURLValues.getInputInstantValue(!communicationData.isByNet(), mCurrentInput);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void resetSensorData(int inputIndex)
    {
        mPhase = 27;

        // Same pattern as readSensorValue, but with phase 27 and a configuration request over
        // HTTP.
        mCurrentInput = inputIndex;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLConfiguration lURLConfiguration = new URLConfiguration(this);

                lURLConfiguration.resetSensorData(!communicationData.isByNet(), mCurrentInput);
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void ackOutputsAlerts()
    {
        // Phase 5 resets output alerts and then re-reads status over Bluetooth.
        mPhase = 5;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLStatus lURLStatus = new URLStatus( this);

                lURLStatus.ackOutputsAlerts(!communicationData.isByNet());
            }
            else notifyError();
        }
        else notifyError();
    }

    @Override
    public void ackInputsAlerts()
    {
        // Phase 28 acknowledges input alerts and then re-reads status over Bluetooth.
        mPhase = 28;

        if( communicationData.isByBluetooth() ) sendCommand();
        else if( communicationData.isByNet() || communicationData.isByWebSrv() )
        {
            if( mHTTPLink != null)
            {
                URLStatus lURLStatus = new URLStatus( this);

                lURLStatus.ackInputsAlerts(!communicationData.isByNet());
            }
            else notifyError();
        }
        else notifyError();
    }
}
