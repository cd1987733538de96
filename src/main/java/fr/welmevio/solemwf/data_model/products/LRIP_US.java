/*
 * Models a six-output irrigation controller: it keeps irrigation programs and irrigation status
 * next to the base product data, adds the programs to the base JSON forms, and drives the device
 * over BLE or HTTP. Each dialogue method first sets mPhase, and any name, code or association
 * command it needs, then takes one of three paths. Over BLE it either calls sendCommand, which
 * turns the phase into a list of frames, or builds that list itself. Over net or web server it
 * builds an HTTP request object. With no link it calls notifyError.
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
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class LRIP_US extends Product {

    /**
     * Both constructors run the superclass constructor first, so DansConstructeur can set the
     * manufacturer and general data that the superclass provides.
     */
    public LRIP_US()							{super();DansConstructeur();}
    public LRIP_US(boolean demo)				{super(demo);DansConstructeur();}

    @Override
    public void initDataForDemo(String packageName)		{
        // Fixed demo identity: six outputs, so the status object created for six outputs lines up
        // with the stored output count.
        manufacturerData.setSN("EE06ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // The battery is stored as a voltage, so demo level 3 goes through the same
        // level-to-voltage conversion as the constructor's level 5.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Program 0 gets two start times, 12*60 = 720 and 19*60 = 1140, and program 1 gets one,
        // 15*60 = 900, at index 0.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);
        // The third argument matches the mPrograms index set just above: stations 0 and 1 get
        // 120*60 = 7200 under program 0, and station 2 gets 5*60*60 = 18000 under program 1.
        irrigationData.setEUProgramForStationAtIndex(0, 120*60,0);
        irrigationData.setEUProgramForStationAtIndex(1, 120*60,0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15*60);
        irrigationData.setEUProgramForStationAtIndex(2, 5*60*60,1);

        // Demo status: program 0 running, 12 remaining and a sensor alert, so status screens have
        // something to show.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    /**
     * Sets the product type to 238 and six outputs, and creates fresh irrigation objects;
     * mProgrammationType is set after the IrrigationData is created, because a new object would
     * not carry it. Being public, a later call also discards any programs already loaded.
     */
    public void DansConstructeur()			{
        irrigationStatusData	= new IrrigationStatusData(6);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(238);
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product d)	{
        super.copyFieldsTo(d);
        irrigationData.copyFieldsTo(d.irrigationData);
        irrigationStatusData.copyFieldsTo(d.irrigationStatusData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject r)	{
        super.jsonEncode(r);
        irrigationData.jsonEncode(r);
    }

    @Override
    public void jsonIJCEncode(JSONObject r)	{
        super.jsonIJCEncode(r);
        irrigationData.jsonIJCEncode(r);
    }

    @Override
    public void jsonDecode(JSONObject r)	{
        super.jsonDecode(r);
        irrigationData.jsonDecode(r);
    }

    @Override
    public void jsonIJCDecode(JSONObject r)	{
        super.jsonIJCDecode(r);
        irrigationData.jsonIJCDecode(r);
    }

    @Override
    public void copyStatusTo(Product ref)	{
        super.copyStatusTo(ref);
        irrigationStatusData.copyFieldsTo(ref.irrigationStatusData);
    }

    // ROUTINES QUI GERENT LES DIFFERENTS PROTOCOLES DE DIALOGUE

    // ****************************
    // ***  sendCommand ***
    // ****************************

    @Override
    protected void sendCommand()		{
        // Cleared first so frames from an earlier phase are never sent again; phases not listed
        // below, such as 8, 19 and 20, leave the list empty.
        mRequests.clear();

        // Phase map: 1 read configuration, 2 identification, 3 read state, 4 write configuration,
        // 6 write code, 7 write name, 13 read code, 21 and 22 installation start and end, 25 LoRa
        // test.
        switch(mPhase)	{
            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                break;
            case 1:
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readCarac());
                mRequests.addAll(mFrameManager.readConfigV5());
                // The LoRa status is read only when this product is reached directly, not through
                // a parent Bluetooth device.
                if (communicationData.getParentBluetoothDevice() == null)
	                mRequests.addAll(mFrameManager.getLoraStatus());
                break;
            case 4:
	            // Configuration frames come from the edited copy in the DataManager cache, not
	            // from this object, which still holds the values last read.
	            mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
	            // One name frame per output whose cached copy differs: with six outputs and only
	            // outputs 2 and 5 renamed, two writeOutputNameV5 frames follow the configuration.
	            // Both output lists must hold at least the cached output count.
	            for(int i=0;i< DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++)  {
		            if(DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i))) {
			            mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
		            }
	            }
                break;
            case 3:
                mRequests.addAll(mFrameManager.statusV5());
	            if (communicationData.getParentBluetoothDevice() == null)
		            mRequests.addAll(mFrameManager.getLoraStatus());
                break;
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 21:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 25:
                mRequests.addAll(mFrameManager.testLora());
                break;
            case 22:
                // The name is sent only when it changed; the end-of-install frame with the code
                // and a clock set are always sent.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
        }
        // If no link is up, a connection is opened for this product and the prepared frames stay
        // in mRequests.
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    // *************************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR ACCEDER A LA PAGE DE BASE
    // *************************************************************

    @Override
    public void identification() {
        // For HTTP, the lecture flag is true for web-server access and false for direct net
        // access; the same rule holds for every HTTP call below.
        mPhase = 2;
        if(communicationData.isByBluetooth())
            sendCommand();
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            // Without an HTTP link no request can be built, so the caller gets an error instead.
            if(mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    // ******************************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR CONFIGURER L'INSTALLATION BLE
    // ******************************************************************

    @Override
    public void identificationInstall()	{
        // Installation dialogues take the BLE path only, with no transport check.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String nom, int code)	{
        // Name and code must be stored before sendCommand, because phase 22 reads them from these
        // fields.
        mPhase = 22;
        mNewName = nom;
        mNewCode = code;
        sendCommand();
    }

    // ****************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR LIRE LE CODE
    // ****************************************************
    @Override
    public void readSecurityCode()		{
        // Phase 13 asks the device for its installation code.
        mPhase = 13;
        sendCommand();
    }

    // *****************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR ECRIRE LE CODE
    // *****************************************************
    @Override
    public void writeSecurityCode(int code)	{
        // The code is stored first because phase 6 reads mNewCode when it builds the frame.
        mPhase = 6;
        mNewCode = code;
        sendCommand();
    }

    // **************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR ECRIRE LE NOM
    // **************************************************
    @Override
    public void writeName(String nom)		{
        // mNewName is kept for the BLE path; over HTTP the name is passed straight to the request.
        mPhase = 7;
        mNewName = nom;
        if(communicationData.isByBluetooth())
            sendCommand();
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null)
                new URLConfiguration(this).postName(!communicationData.isByNet(), nom);
            else
                notifyError();
        }
        else
            notifyError();
    }

    // **********************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR LIRE LA CONFIGURATION
    // **********************************************************
    @Override
    public void readConfiguration()			{
        // Phase 1 makes one BLE exchange, or several HTTP requests.
        mPhase = 1;
        if(communicationData.isByBluetooth())
            sendCommand();
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            // Program reads are only queued as Runnables in mURLRequests; the configuration read
            // is the only request started here.
            if(mHTTPLink != null) {
                // Read the programs
                for (final URLPrograms request : URLPrograms.getProgramsRequests(this))
                    mURLRequests.add(new Runnable() {

                        @Override
                        public void run() 	{
                            // The transport flag is checked when the Runnable runs, not when it is
                            // queued.
                            request.lecture(!communicationData.isByNet());
                        }
                    });
                // Read the configuration
                new URLConfiguration(this).lecture(!communicationData.isByNet());
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    // ***********************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR ECRIRE LA CONFIGURATION
    // ***********************************************************
    @Override
    public void writeConfiguration(final Product ref)		{
        // ref is final so the queued Runnables can capture it.
        mPhase = 4;
        if(communicationData.isByBluetooth())
            sendCommand();
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            // Program writes are queued the same way as reads, each carrying the reference
            // product.
            if(mHTTPLink != null) {
                // Write the programs
                for (final URLPrograms request : URLPrograms.getProgramsRequests(this))
                    mURLRequests.add(new Runnable() {

                        @Override
                        public void run() 	{
                            request.ecriture(!communicationData.isByNet(), ref);
                        }
                    });
                // Write the configuration
                if (isConfigurationDifferent(ref))
                    new URLConfiguration(this).ecriture(!communicationData.isByNet(), ref);
                else
                    manageHttpAnswer();
            }
            else
                notifyError();
        }
        else
            notifyError();
    }

    // ***********************************************************
    // DIALOGUE EN COUCHE APPLICATION POUR LIRE L'ETAT DU PRODUIT
    // ***********************************************************
    @Override
    public void readState()					{
        // Phase 3 reads status only; over BLE it adds the LoRa status when directly connected.
        mPhase = 3;
        if(communicationData.isByBluetooth())
            sendCommand();
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null)
                new URLStatus(this).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    // *********
    // COMMANDES
    // *********

    // passage en ON
    @Override
    public void irriStateOn()				{
        // Phase 8 is shared by all manual commands; over BLE each command frame is followed by a
        // status read so the state is refreshed in the same exchange.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                // The HTTP path sends a state change with mbON set, through the status request.
                ChangeEtatIrrigation c = new ChangeEtatIrrigation();
                c.mbON = true;
                new URLStatus(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();

        } else
            notifyError();
    }

    // passage en OFF
    @Override
    public void irriStateOff(int rainDelay)	{
        // Same structure as irriStateOn, with the off frame and the rain delay.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            // The same rainDelay is the manual-off argument over BLE and the rain delay over HTTP.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                ChangeEtatIrrigation c = new ChangeEtatIrrigation();
                c.mbON = false;
                c.mRainDelay = rainDelay;
                new URLStatus(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();
        } else
            notifyError();
    }

    // pilotage manuel des vannes
    @Override
    public void irriManualRunValveRequest(int station, int duree)	{
        // Manual valve runs use phase 8 like the other commands.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            // Over BLE the station is one-based and the duration is multiplied by 60: station 0
            // for 5 gives testValvesV5(1, 300). Over HTTP both values are passed as given.
            mRequests.addAll(mFrameManager.testValvesV5(station+1, duree*60));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                // The command object is built with the HTTP version flag, and each manual HTTP
                // command below does the same.
                CommandeManuelleIrrigation c = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                c.manuelStationDemande(station, duree);
                new URLManual(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();
        } else
            notifyError();
    }

    // pilotage manuel des programmes
    @Override
    public void irriManualRunProgramRequest(int program)	{
        // Manual program runs use phase 8.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            // The program number goes to BLE unchanged, but over HTTP it is reduced by one:
            // program 1 gives manualRunProgramV5(1) or manuelProgrammeDemande(0).
            mRequests.addAll(mFrameManager.manualRunProgramV5(program));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                CommandeManuelleIrrigation c = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                c.manuelProgrammeDemande(program-1);
                new URLManual(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();
        } else
            notifyError();
    }

    // abandon
    @Override
    public void irriManualStopRequest()		{
        // Stopping a manual run uses phase 8; the stop frame is followed by a status read.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                CommandeManuelleIrrigation c = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                c.arretDemande();
                new URLManual(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();
        } else
            notifyError();
    }

    // activation Valves
    @Override
    public void irriManualTestValvesRequest(int duree)
    {
        // Valve testing uses phase 8.
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            // As for a single valve, BLE takes the duration times 60, so 10 becomes 600, while
            // HTTP gets 10.
            mRequests.addAll(mFrameManager.manualRunValvesV5(duree*60));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if(communicationData.isByNet() || communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                CommandeManuelleIrrigation c = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                c.testDemande(duree);
                new URLManual(this).ecriture(!communicationData.isByNet(), c);
            } else
                notifyError();
        } else
            notifyError();
    }

    // **************
    // ASSOCIATION / DISSOCIATION  LIENS LORA
    // **************
    @Override
    public void association(CommandeAssociation ref)	{
        // The command is kept in mCommandeAssociationDissociation before any check, so it is set
        // even when the call ends in notifyError.
        mPhase = 19;
        mCommandeAssociationDissociation = ref;

        // Pairing works only over a direct BLE link; HTTP access or access through a parent device
        // ends in notifyError.
        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is sent; the list must not be empty.
            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else
            notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation ref)	{
        // Unpairing follows the same direct-BLE-only rule as association.
        mPhase = 20;
        mCommandeAssociationDissociation = ref;
	    if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null)) {
		    mRequests.clear();
		    // Only the mForced flag is sent; the association list is not read.
		    mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));
		    if (BleManager.getInstance().isConnected())
			    BleManager.getInstance().execRequests(mRequests);
		    else
			    BleManager.getInstance().connect(this);
	    }
	    else
		    notifyError();
    }

    // *********
    // TEST LORA PROGRAM
    // *********
    @Override
    public void testLora()		{
        // Phase 25 has a BLE path only, through sendCommand, with no transport check.
        mPhase = 25;
        sendCommand();
    }
}
