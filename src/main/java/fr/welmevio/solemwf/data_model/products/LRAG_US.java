/*
 * Describes a product with twelve outputs and its inputs, and drives it over Bluetooth LE or HTTP.
 * Each public operation stores a phase number in mPhase, plus any name, code or input index it
 * needs, before sending anything. Bluetooth work then goes through sendCommand, which switches on
 * mPhase to build the frame list, while network work starts an HTTP request object; with no usable
 * link the operation calls notifyError. The JSON and copy methods extend the base class by
 * chaining to super first and then handling the agricultural, status and input sub-objects.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.ManualAgriculturalCommand;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LRAG_US Class implementation
 */
public class LRAG_US extends Product {

    //==============================================================================================
    // Aides
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    public LRAG_US() {
        // The base constructor runs first, so the output count, type and battery values set by
        // DansConstructeur replace any the base class set.
        super();
        DansConstructeur();
    }

    //----------------------------------------------------------------------------------------------
    public LRAG_US(boolean avecInit) {
        super(avecInit);
        DansConstructeur();
    }

    //----------------------------------------------------------------------------------------------
    public void DansConstructeur() {
        // Replaces all three sub-objects with fresh ones. Calling this method again therefore
        // discards any programs, status and input settings read so far.
        inputsData = new InputsData();
        // The program and status tables are both sized for 12 outputs, matching the output count
        // set two lines below.
        agriculturalData = new AgriculturalData(12);
        agriculturalStatusData = new AgriculturalStatusData(12);
        manufacturerData.setType(110);
        manufacturerData.setNbOut(12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        // Starts from the voltage that battery level 5 converts to, so a new product shows a set
        // battery value before any status has been read.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    //==============================================================================================
    // Init data for demo purpose
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    public void initDataForDemo(String packageName) {
        // Fills every displayed field with fixed sample values so the interface can be shown with
        // no device connected.
        manufacturerData.setSN("6E0401ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbIn(1);
        // The demo reports 4 outputs, but the tables built in DansConstructeur keep 12 entries, so
        // output indexes 0 to 11 stay valid.
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);
        // The first start/end slot of program 0 gets 720 and 840, which are 12 and 14 multiplied
        // by 60.
        agriculturalData.mPrograms[0].mStartEnds[0].setTime(12*60, 14*60);
        agriculturalData.mPrograms[0].mStartEnds[0].setMistingTime(120);
        agriculturalData.mPrograms[0].mStartEnds[0].setIntervalTime(600);
        // Output 0 gets a remaining duration of 2*60*60 = 7200, and output 2 gets 10*60 = 600
        // further down.
        agriculturalStatusData.setDureeRestante(0, 2 * 60 * 60);
        agriculturalStatusData.setOffState(1, 3);
        agriculturalStatusData.setState(2, 1);
        agriculturalStatusData.setDureeRestante(2, 10 * 60);
    }

    //==============================================================================================
    // Duplication
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean copyFieldsTo(Product produit) {
        // The base fields are copied first, then each sub-object. The target must already hold
        // agriculturalData, agriculturalStatusData and inputsData objects to copy into. The result
        // is true whatever the sub-copies do.
        super.copyFieldsTo(produit);
        agriculturalData.copyFieldsTo(produit.agriculturalData);
        agriculturalStatusData.copyFieldsTo(produit.agriculturalStatusData);
        inputsData.copyFieldsTo(produit.inputsData);
        return true;
    }

    //==============================================================================================
    // Json methods for Cloud savings
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    public void jsonEncode(JSONObject json) {
        // Only configuration is stored: agricultural programs and inputs are encoded, but
        // agriculturalStatusData is not. Live status is therefore not kept in the saved JSON.
        super.jsonEncode(json);
        agriculturalData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void jsonIJCEncode(JSONObject json) {
        // Encodes in the other JSON format. Programs are delegated to agriculturalData, while
        // inputs are built here as an array under the "inputs" key.
        super.jsonIJCEncode(json);
        agriculturalData.jsonIJCEncode(json);
        try {
            JSONArray inputs = new JSONArray();
            // Encodes one entry per input that the manufacturer data declares. inputsData.mInputs
            // must hold at least getNbIn() entries.
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                // Each input is encoded with the output count, so its content can depend on how
                // many outputs the product has.
                JSONObject input = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                // The index is 1-based: with 2 inputs the entries get index 1 and 2, taken from
                // array slots 0 and 1.
                input.put("index", i + 1);
                inputs.put(input);
            }
            json.put("inputs", inputs);
        } catch (JSONException e) {
            // A JSONException is only printed. If it occurs before the put on the "inputs" line,
            // the JSON has no "inputs" key, while the fields already written by super and
            // agriculturalData stay in place.
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void jsonDecode(JSONObject json) {
        // Decoding follows the same order as jsonEncode: base fields, then programs, then inputs.
        super.jsonDecode(json);
        agriculturalData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        agriculturalData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    //==============================================================================================
    // To update the active model as well as the current model in interface
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    public void copyStatusTo(Product produit) {
        // Copies only the live state, meaning base status plus per-output status. Programs and
        // input settings in the target are left unchanged.
        super.copyStatusTo(produit);
        agriculturalStatusData.copyFieldsTo(produit.agriculturalStatusData);
    }

    //==============================================================================================
    // Product read and write - Processing of requests according to the chosen media
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Creates the sequence of requests to perform depending on the selected phase.
    // The requests are added to mRequests and at the end they are executed
    // over Bluetooth. Phases without a case send an empty request list.
    @Override
    protected void sendCommand() {
        // The list is cleared first so that frames from an earlier phase are never sent again.
        mRequests.clear();
        switch (mPhase) {
            // Configuration reading
            case 1:
                // Phase 1 reads status and output status, sets the device clock, and reads
                // characteristics before any conditional reads are added.
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.outputStatusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readCarac());
                // The program configuration is read only while agriculturalData is still marked as
                // just created, so a later configuration read skips it.
                if (agriculturalData.isJustCreated())
                    mRequests.addAll(mFrameManager.readConfigV5());
                // LoRa status is requested only when the product is reached directly, not through
                // a parent Bluetooth device. States 3 and 4 apply the same rule.
                if (communicationData.getParentBluetoothDevice() == null)
                    mRequests.addAll(mFrameManager.getLoraStatus());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            // Identification
            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                break;
            // Security code reading
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            // Security code writing
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            // Name writing
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            // Configuration writing
            case 4:
                // The Bluetooth write takes its values from the DataManager device cache for this
                // product, not from the product passed to writeConfiguration. The cache is looked
                // up again for each of the three frame groups.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;
            // State reading
            case 3:
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.outputStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                if (communicationData.getParentBluetoothDevice() == null)
                    mRequests.addAll(mFrameManager.getLoraStatus());
                break;
            // Inputs alerts acknowledgement
            case 5:
                // Output alerts are reset, then status, valve status and input alerts read again.
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                // After the reset frames, status, valve status and input alerts are read again in
                // the same exchange, so the stored state shows the result.
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 28:
                // Phase 28 matches phase 5, except that the first frames acknowledge the input
                // alerts instead of resetting the valve status.
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            // Install identification
            case 21:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            // Install end
            case 22:
                // The install name is written only when it differs from the current name. mNewName
                // must be non-null here, and exitBleInstall sets it just before this phase runs.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                // The security code and the clock are written in every case, after the optional
                // name.
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            // Lora test
            case 25:
                mRequests.addAll(mFrameManager.testLora());
                // The sensor reset uses whatever mCurrentInput already holds. testLora does not
                // set it, so this is the input used by the last readSensorValue or resetSensorData
                // call.
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput)); // Reset and read for OK status
                break;
            // Input value reading
            case 26:
                // mCurrentInput is set by readSensorValue just before this phase runs.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;
            // Input reset
            case 27:
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;
        }

        // When a link is already open, the frames run at once.
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else {
            // Without a live link, any old connection is closed and a new one is started with this
            // product. The frames built above are not sent by this call.
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }

    //----------------------------------------------------------------------------------------------
    // The class method executes the following actions:
    // - Set the current phase
    // - Test if we are connected to the appropriate media (Bluetooth for installation, network for control)
    // - Launch the reading sequence via Bluetooth or http
    // - If communication error notify it immediately
    @Override
    public void identification() {
        // Unlike most operations, identification over the network uses URLInformation, passing
        // isWifiAndHttpV2() so the request format matches the product.
        mPhase = 2;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            // The flag is true only on the web-server route, because this branch is reached only
            // when isByNet or isByWebSrv holds. Every other HTTP call in this class passes the
            // same flag.
            if (mHTTPLink != null) new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Reading of the identification and the install code
    // IMPORTANT: For installation the connection must always be Bluetooth.
    @Override
    public void identificationInstall() {

        // Identification reading
        mPhase = 21;
        // No medium check is made here, so phase 21 always goes through sendCommand and Bluetooth,
        // whatever medium communicationData reports.
        sendCommand();
    }

    //----------------------------------------------------------------------------------------------
    // End of installation: writing of the name and the code
    // IMPORTANT: For installation the connection must always be Bluetooth.
    @Override
    public void exitBleInstall(String nomAssocie, int codeTechnicien) {

        // Changing the name and code
        mPhase = 22;
        // The name and code are stored in fields because sendCommand reads them when it builds the
        // phase 22 frames.
        mNewName = nomAssocie;
        mNewCode = codeTechnicien;
        sendCommand();
    }

    //----------------------------------------------------------------------------------------------
    // Reading of security code
    // IMPORTANT: For installation the connection must always be Bluetooth.
    @Override
    public void readSecurityCode() {

        // Reading security code
        mPhase = 13;
        sendCommand();
    }

    //----------------------------------------------------------------------------------------------
    // Writing of security code
    // IMPORTANT: For installation the connection must always be Bluetooth.
    @Override
    public void writeSecurityCode(int newCode) {

        // Writing security code
        mPhase = 6;
        // mNewCode must be set before sendCommand, which passes it to writeCodeV5 in phase 6.
        mNewCode = newCode;
        sendCommand();
    }

    //----------------------------------------------------------------------------------------------
    // Product configuration reading
    @Override
    public void readConfiguration() {
        // Phase 1 is set on every route, though only the Bluetooth route reads it in sendCommand.
        mPhase = 1;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // For a product still marked as just created, one read per program request is
                // queued in mURLRequests. They are only queued here, and the configuration read
                // below is started at once.
                if (agriculturalData.isJustCreated()) {
                    // New product: we want to read the program configuration
                    for (final URLPrograms temp : URLPrograms.getProgramsRequests(this)) {
                        final URLPrograms request = temp;
                        // The Runnable checks communicationData.isByNet() when it runs, not when
                        // it is queued, so the medium in use at that moment decides the flag.
                        mURLRequests.add(new Runnable() {
                            @Override
                            public void run() {
                                request.lecture(!communicationData.isByNet());
                            }
                        });
                    }
                }
                // Runs in every HTTP case, whether or not program reads were queued above.
                new URLConfiguration(this).lecture(!communicationData.isByNet());
            } else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Name writing
    @Override
    public void writeName(String newName) {
        mPhase = 7;
        // Stored for the Bluetooth route. On HTTP, newName is passed straight to postName.
        mNewName = newName;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) new URLConfiguration(this).postName(!communicationData.isByNet(), newName);
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Product configuration writing
    @Override
    public void writeConfiguration(final Product produit) {
        mPhase = 4;
        // The Bluetooth route ignores produit. sendCommand reads the configuration from the
        // DataManager device cache.
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // A write is queued for every program request. These writes do not depend on
                // isConfigurationDifferent, which controls only the general configuration write
                // below.
                for (final URLPrograms temp : URLPrograms.getProgramsRequests(this)) {

                    // Writing program commands
                    final URLPrograms request = temp;
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            // produit is captured by the Runnable, so the values written are
                            // whatever it holds when the queued request runs.
                            request.ecriture(!communicationData.isByNet(), produit);
                        }
                    });
                }

                // The configuration is written only if it is different, programs are written in all cases
                if (isConfigurationDifferent(produit)) new URLConfiguration(this).ecriture(!communicationData.isByNet(), produit);
                else manageHttpAnswer();
            } else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // The class method executes the following actions:
    // - Set the current phase
    // - Test if we are connected to the appropriate media (Bluetooth for installation, network for control)
    // - Launch the reading sequence via Bluetooth or http
    // - If communication error notify it immediately
    @Override
    public void readState() {
        // Phase 3 reads status, output status and input alerts on Bluetooth, or uses URLStatus on
        // HTTP.
        mPhase = 3;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) new URLStatus(this).lecture(!communicationData.isByNet());
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Send an agricultural command to the product
    @Override
    public void agriManualRunValveRequest(int valve, int duration, int misting, int interval) {
        // Phase 8 has no case in sendCommand, so the Bluetooth frames are built right here. The
        // agriManualStopRequest, agriStateOn and agriStateOff methods below follow the same
        // pattern.
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // The run frame is followed by a status read and an output-status read, so one
            // exchange both runs the valve and returns its new state.
            mRequests.addAll(mFrameManager.testValvesV5(valve, duration, misting, interval));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            // Without a live link, connect is called without first calling endConnection, unlike
            // sendCommand. The frames are not sent by this call.
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // On HTTP, the four run values are packed into a ManualAgriculturalCommand and
                // posted through URLManual.
                ManualAgriculturalCommand commande = new ManualAgriculturalCommand();
                commande.sendManualCommand(valve, duration, misting, interval);
                new URLManual(this).ecriture(!communicationData.isByNet(), commande);
            } else notifyError();
        }
        else notifyError();

    }

    //----------------------------------------------------------------------------------------------
    // Agricultural command demand: Stop all valves or a specific valve
    @Override
    public void agriManualStopRequest(int valve) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // The valve index is passed to manualStopV5 unchanged. Whether a value means one valve
            // or all valves is decided inside that frame builder.
            mRequests.addAll(mFrameManager.manualStopV5(valve));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ManualAgriculturalCommand commande = new ManualAgriculturalCommand();
                commande.stopCommand(valve);
                new URLManual(this).ecriture(!communicationData.isByNet(), commande);
            } else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Agricultural command demand: Force a valve on
    @Override
    public void agriStateOn(int valve) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5(valve));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ManualAgriculturalCommand commande = new ManualAgriculturalCommand();
                // Forcing on sends 0 as the first argument and 1 as the second. agriStateOff sends
                // duree and 0 instead, with the valve index last in both cases.
                commande.sendStatusCommand(0, 1, valve);
                new URLStatus(this).ecriture(!communicationData.isByNet(), commande);
            } else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Agricultural command demand: Force a valve off
    @Override
    public void agriStateOff(int valve, int duree) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // The duree argument goes into the Bluetooth frame as well as the HTTP command, so
            // both routes carry the same off duration.
            mRequests.addAll(mFrameManager.manualOffV5(valve, duree));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ManualAgriculturalCommand commandeAgricole = new ManualAgriculturalCommand();
                commandeAgricole.sendStatusCommand(duree, 0, valve);
                new URLStatus(this).ecriture(!communicationData.isByNet(), commandeAgricole);
            } else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Association of a product
    @Override
    public void association(CommandeAssociation commandeAssociationDissociation) {
        // Pairing works only over a direct Bluetooth link. Any other medium, or a product reached
        // through a parent device, goes straight to notifyError.
        mPhase = 19;
        // The command is stored in a field before the medium check, so it is kept even when the
        // request fails at once.
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is paired, so the table must hold at
            // least one entry.
            mRequests.addAll(mFrameManager.loraPairing(commandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        } else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Dissociation of a product
    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            // Unpairing needs no target entry. Only the mForced flag of the command is sent.
            mRequests.addAll(mFrameManager.loraUnpairing(commandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) BleManager.getInstance().execRequests(mRequests);
            else BleManager.getInstance().connect(this);
        } else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Lora test
    @Override
    public void testLora() {
        // Like identificationInstall, this goes to sendCommand with no medium check, so phase 25
        // always uses Bluetooth.
        mPhase = 25;
        sendCommand();
    }

    //----------------------------------------------------------------------------------------------
    // Read an input value
    @Override
    public void readSensorValue(final int index) {
        mPhase = 26;
        // The index is stored for sendCommand on the Bluetooth route. The HTTP route passes index
        // directly.
        mCurrentInput = index;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) new URLValues(this).getInputInstantValue(!communicationData.isByNet(), index);
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    // Reset datas of an input
    @Override
    public void resetSensorData(int index) {
        mPhase = 27;
        mCurrentInput = index;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            // On HTTP, the reset goes through URLConfiguration, while readSensorValue uses
            // URLValues.
            if (mHTTPLink != null) new URLConfiguration(this).resetSensorData(!communicationData.isByNet(), index);
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void ackOutputsAlerts() {
        // Phase 5 resets the valve status and then reads the state again on Bluetooth, or calls
        // ackOutputsAlerts on URLStatus over HTTP.
        mPhase = 5;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) new URLStatus(this).ackOutputsAlerts(!communicationData.isByNet());
            else notifyError();
        }
        else notifyError();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void ackInputsAlerts() {
        // Phase 28 acknowledges the input alerts and then reads the state again, mirroring
        // ackOutputsAlerts with phase 5.
        mPhase = 28;
        if (communicationData.isByBluetooth()) sendCommand();
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) new URLStatus(this).ackInputsAlerts(!communicationData.isByNet());
            else notifyError();
        }
        else notifyError();
    }
}
