/*
 * Drives an irrigation controller with outputs and sensor inputs, reached over Bluetooth LE or
 * HTTP, and keeps irrigation, status and input data alongside the base product data. The command
 * methods first store a phase number in mPhase and any arguments in fields. They then either call
 * sendCommand, which turns the phase into a batch of frames from mFrameManager and hands it to
 * BleManager, or start an HTTP request object built on this product. Commands that check the
 * channel call notifyError when no channel fits or mHTTPLink is null, and the manual irrigation
 * and pairing commands build their Bluetooth batch themselves instead of going through
 * sendCommand.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.Hotspot;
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
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMART_IS extends Product {

    /**
     * The base constructor runs first, so DansConstructeur then replaces the base defaults with
     * this model's data objects and counts.
     */
    public SMART_IS() {
        super();
        DansConstructeur();
    }

    /**
     * Same order as the no-argument constructor; demo is only forwarded to the base class.
     */
    public SMART_IS(boolean demo) {
        super(demo);
        DansConstructeur();
    }

    /**
     * Writes demo values over those set by DansConstructeur, so NbOut becomes 6 here although the
     * constructor sets 12. Input 0 becomes a flowmeter whose function and reverse function undo
     * each other, x/100 and x*100.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("A20601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // Stores a voltage derived from level 3 rather than the level itself.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);

        irrigationData.mPrograms[0].setStartTimeAtIndex(0,720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1,1140);

        irrigationData.setEUProgramForStationAtIndex(0,7200, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0,900);
        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);

        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);

        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }


    /**
     * Replaces the inputs, irrigation and status data objects, so it must run after the base
     * constructor. The status data is built with 12, the same count passed to setNbOut below.
     */
    public void DansConstructeur()
    {
        // modele de donnees specifique

        inputsData = new InputsData();

        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        // Set on the fresh object; assigned before the new IrrigationData, it would be lost.
        irrigationData.mProgrammationType = 1;

        manufacturerData.setType(162);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Copies the base fields and then each model-specific data object into the destination's own
     * objects, so the destination must already hold instances of them; returns true whatever the
     * base call returns.
     */
    public boolean copyFieldsTo(Product destination) {
        super.copyFieldsTo(destination);
        irrigationData.copyFieldsTo(destination.irrigationData);
        irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);
        inputsData.copyFieldsTo(destination.inputsData);
        return true;
    }

    /**
     * Adds irrigation and input data after the base fields; status data is not written here,
     * although copyFieldsTo copies it.
     */
    @Override
    public void jsonEncode(JSONObject jsonObject)
    {
        super.jsonEncode(jsonObject);
        irrigationData.jsonEncode(jsonObject);
        inputsData.jsonEncode(jsonObject);
    }

    /**
     * Builds the inputs array from the first getNbIn entries of mInputs, each encoded with the
     * output count and given a 1-based index; with NbIn 1 the array holds one object with index 1.
     * On a JSONException the trace is printed and no inputs key is added, while the base and
     * irrigation fields already written remain.
     */
    @Override
    public void jsonIJCEncode(JSONObject jsonObject)
    {
        super.jsonIJCEncode(jsonObject);
        irrigationData.jsonIJCEncode(jsonObject);
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i ++) {
                JSONObject inputJSON = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                inputJSON.put("index", i + 1);
                arr.put(inputJSON);
            }
            jsonObject.put("inputs", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back the same parts jsonEncode writes, in the same order.
     */
    @Override
    public void jsonDecode(JSONObject jsonObject)
    {
        super.jsonDecode(jsonObject);
        irrigationData.jsonDecode(jsonObject);
        inputsData.jsonDecode(jsonObject);
    }
    @Override
    public void jsonIJCDecode(JSONObject jsonObject)
    {
        super.jsonIJCDecode(jsonObject);
        irrigationData.jsonIJCDecode(jsonObject);
        inputsData.jsonIJCDecode(jsonObject);
    }

    /**
     * Copies base status and then the status data, leaving configuration untouched.
     */
    public void copyStatusTo(Product destination) {
        super.copyStatusTo(destination);
        irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);
    }

    /**
     * Rebuilds mRequests from mPhase on every call, so requests from an earlier phase never reach
     * the next batch. Phases with no case here, such as 8, 19 and 20, leave the list empty.
     */
    @Override
    protected void sendCommand() {
        mRequests.clear();

        switch (mPhase) {
            case 1:// lecture de la configuration
                // status
                mRequests.addAll(mFrameManager.statusV5());
                // set time
                mRequests.addAll(mFrameManager.setTimeV6());
                // Read valve status
                mRequests.addAll(mFrameManager.readValveStatusV5());
                // Carac
                mRequests.addAll(mFrameManager.readCarac());
                // manufacturer data
                mRequests.addAll(mFrameManager.readConfigV5());
                // Inputs Data
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                // Thresholds and alerts are read with the input configuration so all input data
                // comes in one pass.
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 2:// identification
                // Information Data
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readNetworkConfiguration());
                break;
            case 3:// lecture de l'etat
                // status
                mRequests.addAll(mFrameManager.statusV5());
                // Read valve status
                mRequests.addAll(mFrameManager.readValveStatusV5());
                // The state refresh includes input alerts as well as valve status.
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 4:// ecriture de la configuration
                // Takes the values to write from the DataManager device cache for this product and
                // passes this product as the current state.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                // noms de sortie
                for (int i = 0; i <  DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i ++)
                {
                    if ( DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i)))
                        mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                }
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;
            case 5:// ack alertes
                // The reset is queued before the status, valve and alert reads in the same batch.
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                // status
                mRequests.addAll(mFrameManager.statusV5());
                // Read valve status
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 6:// ecriture code
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 7:// ecriture du nom
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            case 13:// lecture du code de securité
                // Code sécurité
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 14:// ecriture des paramètres internet
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;

            // Install identification also reads the security code, combining the requests of
            // phases 2 and 13.
            case 21:// identification
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readNetworkConfiguration());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22:// end install
                // The install name is sent only when it differs from the current name; the
                // end-of-install frame and the clock update follow in every case.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 23:// wifi config
                // Uses the name, hotspot and password stored by wifiConfig.
                mRequests.addAll(mFrameManager.writeWiFiConfig(mNewName, mHotspot, mPassword));
                break;

            case 24:// get hotspots
                // The scan is queued before the hotspot list is fetched.
                mRequests.addAll(mFrameManager.scanHotspots());
                mRequests.addAll(mFrameManager.getHotspots());
                break;

            case 26:// read sensor value
                // mCurrentInput is set by readSensorValue or resetSensorData before this phase is
                // sent.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27:// reset data
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

            case 28:// ack alertes
                // Acknowledges input alerts and then rereads status, valves and input alerts.
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                // status
                mRequests.addAll(mFrameManager.statusV5());
                // Read valve status
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
        }

        // execution de la requete standard
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    /**
     * Phase 2 is set before the channel is chosen. Bluetooth runs sendCommand; network or web
     * server reads information over HTTP, and the boolean is true when the channel is not the
     * network, e.g. web server alone gives lecture(true).
     */
    public void identification() {
        mPhase = 2;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Uses Bluetooth without checking the channel.
     */
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Same HTTP path as identification, but a Bluetooth-only product gets notifyError.
     */
    public void identificationList() {
        mPhase = 2;
        // le canal de communication est forcement le réseau pour la liste
        if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Name and code are stored before sendCommand because case 22 reads them from the fields.
     */
    public void exitBleInstall(String newName, int newCode) {
        mPhase = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }


    /**
     * Bluetooth only, with no channel check.
     */
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    /**
     * Stores the three values case 23 passes on; the name goes through mNewName, the field also
     * used by name writes.
     */
    public void wifiConfig(String name, Hotspot hotspot, String password) {
        mPhase = 23;
        mNewName = name;
        mHotspot = hotspot;
        mPassword = password;
        sendCommand();
    }

    public void getHotspots() {
        mPhase = 24;
        sendCommand();
    }

    /**
     * Bluetooth only; the code is kept in mNewCode for case 6.
     */
    public void writeSecurityCode(int newCode) {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    /**
     * The HTTP path posts newName directly, while Bluetooth reads it from mNewName in case 7.
     */
    public void writeName(String newName) {
        mPhase = 7;
        mNewName = newName;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLConfiguration(this).postName(!communicationData.isByNet(), newName);
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * On HTTP, queues one Runnable per programme request in mURLRequests and then starts the
     * configuration read; the queued runnables are not run here. Each runnable checks isByNet when
     * it runs, not when it is queued.
     */
    public void readConfiguration() {
        mPhase = 1;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                java.util.ArrayList<URLPrograms> dataRequests = URLPrograms.getProgramsRequests(this);

                for (final URLPrograms request : dataRequests) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.lecture(!communicationData.isByNet());
                        }
                    });
                }

                new URLConfiguration(this).lecture(!communicationData.isByNet());
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Bluetooth ignores config and writes from the DataManager cache in case 4. HTTP queues
     * programme writes carrying config, then posts the configuration only if
     * isConfigurationDifferent reports a change; otherwise it calls manageHttpAnswer directly
     * without posting.
     */
    public void writeConfiguration(final Product config) {
        mPhase = 4;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                java.util.ArrayList<URLPrograms> dataRequests = URLPrograms.getProgramsRequests(this);

                for (final URLPrograms request : dataRequests) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.ecriture(!communicationData.isByNet(),config);
                        }
                    });
                }
                if (isConfigurationDifferent(config))
                    new URLConfiguration(this).ecriture(!communicationData.isByNet(), config);
                else
                    manageHttpAnswer();
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Phase 3 reads status, valve state and input alerts over Bluetooth, or the status resource
     * over HTTP.
     */
    public void readState() {
        mPhase = 3;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLStatus(this).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Sets phase 8 and builds the Bluetooth batch here rather than in sendCommand, with a status
     * read after the manual-on frame. HTTP sends a ChangeEtatIrrigation with mbON true.
     */
    public void irriStateOn() {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());

            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation arrosage = new ChangeEtatIrrigation();
                arrosage.mbON = true;
                new URLStatus((this)).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Like irriStateOn, but rainDelay goes both into the Bluetooth frame and into the HTTP
     * command's mRainDelay.
     */
    public void irriStateOff(int rainDelay)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());

            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation arrosage = new ChangeEtatIrrigation();
                arrosage.mbON = false;
                arrosage.mRainDelay = rainDelay;
                new URLStatus((this)).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * The channels use different scales: Bluetooth gets input + 1 and time * 60, HTTP gets input
     * and time unchanged. For input 0 and time 5 the frame carries 1 and 300, while the HTTP
     * command carries 0 and 5.
     */
    public void irriManualRunValveRequest(int input, int time)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.testValvesV5(input + 1, time * 60));
            mRequests.addAll(mFrameManager.statusV5());
            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation arrosage = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                arrosage.manuelStationDemande(input, time);
                new URLManual(this).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * The offset goes the other way from the valve command: Bluetooth receives input as given and
     * HTTP receives input - 1, so input 1 becomes 1 and 0 respectively.
     */
    public void irriManualRunProgramRequest(int input)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunProgramV5(input));
            mRequests.addAll(mFrameManager.statusV5());
            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation arrosage = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                arrosage.manuelProgrammeDemande(input - 1);
                new URLManual(this).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Stops manual irrigation and reads status in the same Bluetooth batch.
     */
    public void irriManualStopRequest()
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation arrosage = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                arrosage.arretDemande();
                new URLManual(this).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Bluetooth multiplies time by 60 (time 2 gives 120), while HTTP passes time unchanged to
     * testDemande.
     */
    public void irriManualTestValvesRequest(int time)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualRunValvesV5(time * 60));
            mRequests.addAll(mFrameManager.statusV5());
            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation arrosage = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                arrosage.testDemande(time);
                new URLManual(this).ecriture(!communicationData.isByNet(), arrosage);
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Pairing runs only over a Bluetooth link with no parent device; any other channel calls
     * notifyError. Only the first entry of mTblAssocieDissocie is sent, and the whole command
     * stays in mCommandeAssociationDissociation.
     */
    public void association(CommandeAssociation associate)
    {
        mPhase = 19;
        mCommandeAssociationDissociation = associate;

        if ((communicationData.isByBluetooth()) && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    /**
     * Same conditions as association; only the mForced flag reaches the unpairing frame.
     */
    public void dissociation(CommandeAssociation dissociate)
    {
        mPhase =20;
        mCommandeAssociationDissociation = dissociate;

        if ((communicationData.isByBluetooth()) && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

            // execution de la requete standard
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    /**
     * Bluetooth is used only when blacklistOperation is false; a blacklist operation or a
     * non-Bluetooth channel falls through to the network check, and web server access ends in
     * notifyError. Inside that branch isByNet is true, so the first argument to postInternetParams
     * is always false, and the two flags are set only on this HTTP path.
     */
    public void writeInternetParams(GeneralData newGeneralData, boolean blacklistOperation)
    {
        mPhase = 14;
        mInternetParams = newGeneralData;

        if ((communicationData.isByBluetooth())&&(!blacklistOperation))
            sendCommand();
            // Chemin du Http
        else if (communicationData.isByNet()) {
            if (mHTTPLink != null) {
                mInternetChange = true;
                mBlacklistOperation = blacklistOperation;
                new URLConfiguration(this).postInternetParams(!communicationData.isByNet(), newGeneralData);
            } else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Stores the channel in mCurrentInput before either path, since case 26 reads it from there.
     */
    public void readSensorValue(int channel) {
        mPhase = 26;
        mCurrentInput = channel;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLValues(this).getInputInstantValue(!communicationData.isByNet(), mCurrentInput);
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Same pattern as readSensorValue, with phase 27.
     */
    public void resetSensorData(int channel) {
        mPhase = 27;
        mCurrentInput = channel;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLConfiguration(this).resetSensorData(!communicationData.isByNet(), mCurrentInput);
            else
                notifyError();
        }
        else
            notifyError();
    }

    /**
     * Phase 5 resets valve status and rereads state over Bluetooth.
     */
    public void ackOutputsAlerts() {
        mPhase = 5;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLStatus(this).ackOutputsAlerts(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }
    /**
     * Phase 28 acknowledges input alerts and rereads state over Bluetooth.
     */
    public void ackInputsAlerts() {
        mPhase = 28;
        if (communicationData.isByBluetooth())
            sendCommand();
        // Chemin du Http
        else if ((communicationData.isByNet())||(communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLStatus(this).ackInputsAlerts(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }
}
