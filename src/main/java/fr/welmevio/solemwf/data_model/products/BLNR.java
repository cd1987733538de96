/*
 * Models a product that holds irrigation, irrigation-status and misting data. The constructors
 * create these data objects, demo setup fills them with sample values, and the copy and JSON
 * methods call the base class first and then each data object in turn. Each public action stores a
 * phase code in mPhase, plus any name, code or misting flag it needs, then calls sendCommand.
 * sendCommand turns that phase into frames from mFrameManager and hands them to BleManager. The
 * manual-command methods skip sendCommand: they build their own frames and choose V5 or older
 * frames through isBluetoothAndV5.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;

import org.json.JSONObject;

/******************
 *  NR BL
 *  Classe dédiée à la gestion des produits BL_NR
 *****************
*/
public class BLNR extends Product {

//region Préparation des data pour le mode démo débranché
@Override
public void initDataForDemo(String packageName){
    // Démo BL
    // ManufacturerData
    manufacturerData.setSN("5201ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    // Six outputs here, against one in DansConstructeur; whichever runs last sets the count that
    // the manual commands pass to the frame builders.
    manufacturerData.setNbOut(6);
    manufacturerData.setVSoft("2.11.0");
    // CommunicationData
    communicationData.setIPAddress("C8B961ABCDEF");
    // Name
    generalData.setName(getDefaultName(packageName));
    // Power source
    int volts = batteryLevelToBatteryVoltage(3, false);  // 0 à 5
    // Level 3 on the 0 to 5 scale is converted before storing, because the general data holds a
    // voltage, not a level.
    generalData.setBatteryVoltage(volts);
    // RSSIlevel
    generalData.setRssi(3);  // 0 à 4

    // Configuration des programmes
    int program = 0;
    irrigationData.mPrograms[program].setCycle(2);
    irrigationData.mPrograms[program].setWaterBudget(80);
    // Start times are minutes from midnight: 12*60 = 720 is noon, and 19*60 = 1140 is 19:00.
    irrigationData.mPrograms[program].setStartTimeAtIndex(0, 12*60); // start time 1
    irrigationData.mPrograms[program].setStartTimeAtIndex(1, 19*60); // start time 2
    int station = 0;
    // The duration is in seconds: 2*60*60 = 7200, two hours for station 0, tied to program 0
    // configured just above.
    irrigationData.setEUProgramForStationAtIndex(station, 2*60*60, program); // (2h)
    // Status
     irrigationStatusData.setEncoursPgm(0);
     irrigationStatusData.setDureeRestante(12);
     irrigationStatusData.setSensorAlert(true);
     // MISTING
    mistingData.mStartEnds[0].setTime(12*60, 14*60);
    mistingData.setMistingState(3);
    mistingData.setSpan(60);
    mistingData.setInterval(600);
    mistingData.setRunningDays(96);
    irrigationStatusData.setEncoursPgm(0);

    irrigationStatusData.setDureeRestante(12);
}
//endregion

    //region ***************** Constructeurs
    public BLNR(){
        // Both constructors run DansConstructeur after the base constructor, so manufacturerData
        // and generalData must already exist when it writes to them.
        super();
        DansConstructeur();
    }
    public BLNR(boolean demo){
        super(demo);
        DansConstructeur();
    }
    /**
     * Creates the irrigation, status and misting objects that the copy, JSON and command code
     * later read. It then sets the type code, one output and a full battery level of 5 converted
     * to volts. Because it is public, a second call replaces these objects with fresh ones and
     * drops their contents.
     */
    public void DansConstructeur(){
        irrigationStatusData = new IrrigationStatusData(1);
        irrigationData = new IrrigationData();
        manufacturerData.setType(82);
        manufacturerData.setNbOut(1);
        mistingData = new MistingData();
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5,false));

    }

    /**
     * Only the misting data is reset; the irrigation and status data keep their values.
     */
    public void resetAll() {
        // ajouter les appels de reset ici
        mistingData.resetAll();
    }



    //region Copies
    @Override
    public boolean copyFieldsTo(Product destinationProduct) {
        // The base result is not checked, and true is always returned. Each sub-object copies into
        // the matching object held by the destination product.
        super.copyFieldsTo(destinationProduct);
        irrigationData.copyFieldsTo(destinationProduct.irrigationData);
        irrigationStatusData.copyFieldsTo(destinationProduct.irrigationStatusData);

        mistingData.copyFieldsToMisting(destinationProduct.mistingData);
        return true;
    }

    //endregion

    //region Json
    @Override
    public void jsonEncode(JSONObject jsonObj) {
        // Base fields go first, then irrigation, then misting, all into the same JSON object, so
        // their keys share one namespace. Status data is not written.
        super.jsonEncode(jsonObj);
        irrigationData.jsonEncode(jsonObj);
        mistingData.jsonEncode(jsonObj);
    }
    @Override
    public void jsonIJCEncode(JSONObject jsonObj){
        super.jsonIJCEncode(jsonObj);
        irrigationData.jsonIJCEncode(jsonObj);
        mistingData.jsonIJCEncode(jsonObj);
    }
    @Override
    public void jsonDecode(JSONObject jsonObj)  {
        // Decoding reads in the same order as encoding, each part taking its own keys from the
        // shared object.
        super.jsonDecode(jsonObj);
        irrigationData.jsonDecode(jsonObj);
        mistingData.jsonDecode(jsonObj);
    }
    @Override
    public void jsonIJCDecode(JSONObject jsonObj){
        super.jsonIJCDecode(jsonObj);
        irrigationData.jsonIJCDecode(jsonObj);
        mistingData.jsonIJCDecode(jsonObj);
    }
    //endregion

    //region Gestion de la communication
    // Sends command
    @Override
    protected void sendCommand() {
        // The list is cleared on every call, so frames from an earlier phase never carry over.
        mRequests.clear();
        switch (mPhase) {
            case 11: // changement de mode
                // The mode frame takes its misting flag from the device cache held by DataManager,
                // not from this object's own misting data.
                mRequests.addAll(mFrameManager.mode(DataManager.getInstance().getDeviceCache(this).mistingData.isMisting()));
                break;
            case 1: // lecture de la configuration
                // Here the branch follows this object's own flag. Both branches set the clock
                // first, then read either the misting configuration or the plain one.
                if(mistingData.isMisting()){
                    mRequests.addAll(mFrameManager.setTime());
                    mRequests.addAll(mFrameManager.readMistingNR());
                }
                else{
                    mRequests.addAll(mFrameManager.setTime());
                    mRequests.addAll(mFrameManager.readNR());
                }
                break;
            case 4: // écriture de la configuration
                if(mistingData.isMisting()){

                    // In misting mode, configuration frames are queued only when the cached
                    // misting data differs from this object's, so an unchanged schedule is not
                    // rewritten. The manual misting command in mNewCmdManual is queued every time.
                    if ((DataManager.getInstance().getDeviceCache(this).mistingData.isDifferent(mistingData))) {
                        mRequests.addAll(mFrameManager.configurationNR(DataManager.getInstance().getDeviceCache(this).mistingData));
                    }
                    mRequests.addAll(mFrameManager.manualMisting(mNewCmdManual));
                }
                else{
                    // Outside misting mode, the whole cached product is encoded.
                    mRequests.addAll(mFrameManager.configurationNR(DataManager.getInstance().getDeviceCache(this)));
                }
                break;
            case 3: // lecture du statut
                // The status frame is sized by the cache's output count, not by this object's.
                mRequests.addAll(mFrameManager.status(DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut()));
                break;
            case 6: // écriture du code de sécurité
                // Writing the code goes through the install sequence: enter install mode, then
                // send the code as the end-of-install frame.
                mRequests.addAll(mFrameManager.modeInstall());
                // Ecrire le Code
                mRequests.addAll(mFrameManager.installEnd(mNewCode));
                break;
            case 13: // lecture du code de sécurité
                mRequests.addAll(mFrameManager.installCode());
                break;
            case 7: // écriture du nom
                mRequests.addAll(mFrameManager.writeName(mNewName));
                break;
            case 2:
                // identifier le device
                mRequests.addAll(mFrameManager.identification());
                break;
            case 21: // identification en mode installation
                mRequests.addAll(mFrameManager.identification());
                mRequests.addAll(mFrameManager.installCode());
                break;
            case 22: // fin d'installation
                // The name frame is sent only when mNewName differs from the current name.
                // mNewName must be non-null here, or equals throws.
                if (!mNewName.equals(generalData.getName())){
                    mRequests.addAll(mFrameManager.installName(mNewName));
                }
                // ECRIRE LE NOUVEAU CODE
                mRequests.addAll(mFrameManager.installEnd(mNewCode));
                // END TRANSMIT SOLEMWF
                mRequests.addAll(mFrameManager.setTime());
                // mIsMisting comes from whichever exitBleInstall overload ran, so install ends by
                // setting the clock and then putting the device in that mode.
                mRequests.addAll(mFrameManager.mode(mIsMisting));

                break;
            // Unknown phases leave the list empty, and the empty list is still passed on below.
            default:
                break;
        }

        // When connected, the frames run now. Otherwise any old link is ended, a new connection is
        // opened with this product, and the frames built above are not sent from here.
        if(BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else {
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }
    //endregion

    //region Interfaçage des actions appelées depuis l'extérieur (message vers la liste file des messages)

    @Override
    public void changeMode() {
        // Every action sets mPhase first because sendCommand picks its frames from it; the value
        // stays set after the call.
        mPhase = 11;
        sendCommand();
    }
    // READ IDENTIFICATION
    @Override
    public void identification(){
        mPhase = 2;
        sendCommand();
    }

    // READ IDENTIFICATION AND SECURITY CODE FOR INSTALL MODE
    @Override
    public void identificationInstall(){
        mPhase = 21;
        sendCommand();
    }
    // Envoi le nouveau nom
    @Override
    public void exitBleInstall(String nname, int code){
        mPhase = 22;
        mNewName = nname;
        mNewCode = code;
        // Keeps the misting flag this object currently holds, so install ends in that same mode.
        mIsMisting=mistingData.isMisting();
        sendCommand();
    }
    // Envoi le nouveau nom, et forcer le mode misting ou non
    @Override
    public void exitBleInstall(String nname, int code,boolean isMisting ){
        mPhase = 22;
        mNewName = nname;
        mNewCode = code;
        // Forces the given mode instead of the one held in mistingData.
        mIsMisting=isMisting;
        sendCommand();
    }
    // READ SECURITY CODE
    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    // WRITE SECURITY CODE
    @Override
    public void writeSecurityCode(int newCode) {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    // READ IRRIGATION CONFIGURATION
    @Override
    public void readConfiguration() {
        mPhase = 1;
        sendCommand();
    }

    // WRITE IRRIGATION NAME
    @Override
    public void writeName(String newName) {
        mNewName = newName;
        mPhase = 7;
        sendCommand();
    }

    // WRITE IRRIGATION CONFIGURATION
    @Override
    public void writeConfiguration(Product device){
        // The device argument is not read; sendCommand builds the frames from the DataManager
        // cache.
        mPhase = 4;
        sendCommand();
    }

    // READ IRRIGATION STATUS

    /**
     * Envoie de la StatusRequest
     */
    @Override
    public void readState() {
        mPhase = 3;
        sendCommand();
    }
    //endregion

    //region Gestion des commandes manuelles depuis l'UI
    @Override
    public void irriManualRunValveRequest(int eleme, int duration) {
        // Phase 8 has no case in sendCommand, so the manual methods build and send their own
        // frames.
        mPhase = 8;
        mRequests.clear();
        if(isBluetoothAndV5()) {
            // For example, eleme 0 with duration 5 becomes valve 1 for 300 s in the V5 frame.
            mRequests.addAll(mFrameManager.testValvesV5(eleme + 1, duration * 60)); //(minutes->sec for V5); BLE eleme start at 1, wifi at 0
            // Each manual command is followed by a status read from the same frame family, so the
            // state is refreshed after it.
            mRequests.addAll(mFrameManager.statusV5());

        }
        else{
            mRequests.addAll(mFrameManager.manualRunValve(eleme, duration, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }


        // Unlike sendCommand, no endConnection call comes before connect here.
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriManualRunProgramRequest(int pgm) {
        mPhase = 8;
        mRequests.clear();
        if(isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualRunProgramV5(pgm));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else{
            // The older frame takes a zero-based program, so pgm 1 is sent as 0, while V5 gets pgm
            // unchanged.
            mRequests.addAll(mFrameManager.manualRunProgram(pgm - 1, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriManualStopRequest() {
        mPhase = 8;
        mRequests.clear();

        if(isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
        }
        else{
            mRequests.addAll(mFrameManager.manualStop(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriManualTestValvesRequest(int time) {
        mPhase = 8;
        mRequests.clear();
        if(isBluetoothAndV5()) {
            // For example, time 10 becomes 600 s for V5, while the older frame keeps minutes and
            // adds the output count.
            mRequests.addAll(mFrameManager.manualRunValvesV5(time*60));//time in sec for V5
            mRequests.addAll(mFrameManager.statusV5());
        }
        else{
            mRequests.addAll(mFrameManager.manualRunValves(time, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriStateOn() {
        mPhase = 8;

        mRequests.clear();

        if(isBluetoothAndV5()) {
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());
        }
        else{
            mRequests.addAll(mFrameManager.manualOn(manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase = 8;

        mRequests.clear();

        if(isBluetoothAndV5()) {
            // rainDelay is passed unchanged to both frame types, unlike the +1 in
            // irriManualRunValveRequest.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());
        }
        else{
            mRequests.addAll(mFrameManager.manualOff(rainDelay, manufacturerData.getNbOut()));
            mRequests.addAll(mFrameManager.status(manufacturerData.getNbOut()));
        }

        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);

        }
        else {
            BleManager.getInstance().connect(this);
        }
    }
    //endregion

}
