/*
 * Models a product with lighting lines. The constructors create its lighting and lighting-status
 * data, demo setup fills sample slots and states, and the copy and JSON methods call the base
 * class and then the lighting data. Public actions set mPhase and any name or code they need, then
 * call sendCommand. sendCommand builds frames from mFrameManager and passes them to BleManager.
 * Each listed phase chooses between V5 and older frames through isBluetoothAndV5, so the same
 * action can produce different frame sequences.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;

import org.json.JSONObject;

/******************
 *  OL BL
 *  Classe dédiée à la gestion des produits BL_OL
 *****************
*/
public class BLOL extends Product {

    // region ****************** Constructeurs
    public BLOL(){
        // Both constructors run DansConstructeur after the base constructor, which must already
        // have created manufacturerData and generalData.
        super();
        DansConstructeur();
    }

    public BLOL(boolean demo){
        super(demo);
        DansConstructeur();
    }

    /**
     * Creates the lighting objects used by the copy, JSON and status code. It then sets the type
     * code, four outputs, and a full battery level of 5 converted to volts. Because it is public,
     * calling it again replaces both lighting objects and loses their contents.
     */
    public  void DansConstructeur(){
        lightingData = new LightingData();
        manufacturerData.setType(66);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5,false));

    }
    // endregion

    //region Préparation des data pour le mode démo débranché
    @Override
    public void initDataForDemo(String packageName) {
        // ManufacturerData
        manufacturerData.setSN("4204ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("1.11");
        // CommunicationData
        communicationData.setIPAddress("C8B961ABCDEF");
        // Name
        generalData.setName(getDefaultName(packageName));
        // RSSIlevel
        generalData.setRssi(3);  // 0 à 4

        // Plages horaires des lignes
        lightingData.mLines[0].mSlots[0].setTime(12*60, 14*60);
        // Slot times are minutes from midnight: 720 to 840 is 12:00 to 14:00. The days value is
        // passed as is.
        lightingData.mLines[0].mSlots[0].setDays(31);
        // 1200 to 1260, that is 20:00 to 21:00.
        lightingData.mLines[0].mSlots[1].setTime(20*60, 21*60);
        lightingData.mLines[0].mSlots[1].setDays(96);
        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(8*60, 20*60);
        lightingData.mLines[1].mSlots[0].setDays(96);
        // Status
        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }
    //endregion


    //region Copies

    @Override
    public boolean copyFieldsTo(Product destinationProduct) {
        super.copyFieldsTo(destinationProduct);
        lightingData.copyFieldsTo(destinationProduct.lightingData);
        // Copies the full status object, whereas copyStatusTo moves only state, origin and time
        // left.
        lightingStatusData.copyFieldsTo(destinationProduct.lightingStatusData);
        return true;
    }
    @Override
    public void copyStatusTo(Product destinationProduct) {
        // Runs one iteration per lighting line and moves three values per line into the
        // destination's status through setState.
        for (int i = 0; i< lightingData.mLines.length; i++){
            destinationProduct.lightingStatusData.setState(i,lightingStatusData.getState(i),lightingStatusData.getOrigin(i),lightingStatusData.getTimeLeft(i));
        }
    }
    //endregion

    //region Json
    @Override
    public void jsonEncode(JSONObject jsonObj) {
        // Only the lighting configuration goes into the JSON; the lighting status is neither
        // encoded nor decoded.
        super.jsonEncode(jsonObj);
        lightingData.jsonEncode(jsonObj);
    }
    @Override
    public void jsonIJCEncode(JSONObject jsonObj) {
        super.jsonIJCEncode(jsonObj);
        lightingData.jsonIJCEncode(jsonObj);
    }
    @Override
    public void jsonDecode(JSONObject jsonObj) {
        super.jsonDecode(jsonObj);
        lightingData.jsonDecode(jsonObj);
    }
    @Override
    public void jsonIJCDecode(JSONObject jsonObj) {
        super.jsonIJCDecode(jsonObj);
        lightingData.jsonIJCDecode(jsonObj);
    }
    //endregion

    //region Gestion de la communication
    // Sends the request

    @Override
    protected void sendCommand() {
        // Cleared on every call so frames from an earlier phase never carry over.
        mRequests.clear();
        switch (mPhase) {

            case 1: // lecture de la configuration
                // V5 reads status first, then sets the clock and reads the configuration. Older
                // frames set the clock and then read with readOL.
                if(isBluetoothAndV5()){
                    mRequests.addAll(mFrameManager.statusV5());
                    mRequests.addAll(mFrameManager.setTimeV5());
                    mRequests.addAll(mFrameManager.readConfigV5());
                }
                else{
                    mRequests.addAll(mFrameManager.setTime());
                    mRequests.addAll(mFrameManager.readOL());
                }
                break;
            case 4: // écriture de la configuration
                if(isBluetoothAndV5()){
                    // V5 encoding takes both the cached copy and this product and is followed by a
                    // status read; older frames encode the cached copy only.
                    mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this),this));
                    mRequests.addAll(mFrameManager.statusV5());
                }
                else{
                    mRequests.addAll(mFrameManager.toBinLightingProduct(DataManager.getInstance().getDeviceCache(this)));
                }
                break;
            case 3: // lecture du statut
                if(isBluetoothAndV5()){
                    mRequests.addAll(mFrameManager.statusV5());
                }
                else{
                    mRequests.addAll(mFrameManager.statusOL());
                }
                break;
            case 2:
                // identifier le device
                if(isBluetoothAndV5()){
                    mRequests.addAll(mFrameManager.identificationV5());
                }
                else{
                    mRequests.addAll(mFrameManager.identification());
                }

                break;
            case 21: // identification en mode installation
                if(isBluetoothAndV5()){
                    mRequests.addAll(mFrameManager.identificationV5());
                    mRequests.addAll(mFrameManager.installCodeV5());
                }
                else{
                    mRequests.addAll(mFrameManager.identification());
                    mRequests.addAll(mFrameManager.installCode());
                }

                break;
            case 22: // fin d'installation
                // ECRIRE LE NOUVEAU CODE
                if(isBluetoothAndV5()){
                    // The name frame is queued only when the name changed. mNewName must be
                    // non-null, or equals throws.
                    if (!mNewName.equals(generalData.getName())){
                        // The V5 name frame also carries irrigationData.mTempoMasterValve, read
                        // from this object.
                        mRequests.addAll(mFrameManager.installNameV5(mNewName, irrigationData.mTempoMasterValve));
                    }
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    // END TRANSMIT SOLEMWF
                    mRequests.addAll(mFrameManager.setTimeV5());
                }
                else{
                    if (!mNewName.equals(generalData.getName())){
                        mRequests.addAll(mFrameManager.installName(mNewName));
                    }
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                    // END TRANSMIT SOLEMWF
                    mRequests.addAll(mFrameManager.setTime());
                }

                break;
            case 13: // lecture du code de sécurité
                if(isBluetoothAndV5()){
                    // This case replaces mRequests with the list returned by the frame manager
                    // instead of appending to it. The list cleared above is dropped, and later
                    // clear calls act on the returned list.
                    mRequests = mFrameManager.installCodeV5();
                }
                else{
                    mRequests = mFrameManager.installCode();
                }

                break;
            case 6: // écriture du code de sécurité
                if(isBluetoothAndV5()){
                    // V5 uses a single code-write frame; older devices need install mode followed
                    // by the end-of-install frame.
                    mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                }
                else{
                    mRequests.addAll(mFrameManager.modeInstall());
                    mRequests.addAll(mFrameManager.installEnd(mNewCode));
                }

                break;
            case 7: // écriture du nom
                if(isBluetoothAndV5()){
                    mRequests.addAll(mFrameManager.writeNameV5(mNewName));
                }
                else{
                    mRequests.addAll(mFrameManager.writeName(mNewName));
                }
                break;
            default:
                break;
        }
        // When connected, the frames run now. Otherwise the old link is ended, a new connection is
        // opened with this product, and the frames built above are not sent from here.
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else{
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }
    //endregion

    //region Interfaçage des actions appelées depuis l'extérieur (message vers la liste file des messages)

    @Override
    public void identification() {
        // Every action sets mPhase first because sendCommand picks its frames from it; the value
        // stays set afterwards.
        mPhase = 2;
        sendCommand();
    }

    // READ IDENTIFICATION AND SECURITY CODE FOR INSTALL MODE
    @Override
    public void identificationInstall(){
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String nname, int code){
        // Unlike the misting product, no mode is stored or sent when install ends here.
        mPhase = 22;
        mNewName = nname;
        mNewCode = code;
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
    public void writeConfiguration(Product device) {
        // The device argument is not read; the frames come from the DataManager cache.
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

}
