/*
 * Models a product of type 0x75 with no outputs and flowmeter-type inputs, adding an inputsData
 * block to the Product base state. Each public operation stores a phase number in mPhase and then
 * takes one of three paths. It builds BLE frames through sendCommand or builds them inline, it
 * starts an HTTP request object for the net or web-server link, or it calls notifyError. The BLE
 * frames go to the shared BleManager at once when it is connected; otherwise a connection is
 * requested with this product as callback. The copy, JSON and remote-configuration methods extend
 * the base versions with input data, walking inputs up to manufacturerData.getNbIn().
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRFL_EU extends Product {
    /**
     * DansConstructeur runs after the implicit base constructor, so the inherited data objects it
     * writes to are already in place.
     */
    public LRFL_EU(){
        DansConstructeur();
    }

    /**
     * The addresse16 flag goes to the base constructor first; the same input and manufacturer
     * setup then follows.
     */
    public LRFL_EU(boolean addresse16){
        super(addresse16);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        // Demo values are written over those set by DansConstructeur. NbIn drops from 5 to 1 here,
        // so the loops bounded by getNbIn handle only input 0.
        manufacturerData.setSN("750001ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.00");
        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        // The function and reverse function form a matched pair: x/100 then x*100 returns the
        // original value, e.g. 1500 becomes 15 and back to 1500.
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setLowThreshold(10.0);
        inputsData.mInputs[0].setHighThreshold(80.0);
    }

    public void DansConstructeur(){
        // A fresh InputsData replaces the current one, and only input 0 is configured. Its
        // identity function "x" in both directions leaves values unscaled; the other inputs keep
        // InputsData defaults.
        inputsData = new InputsData();
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");

        manufacturerData.setType(0x75);
        manufacturerData.setNbOut(0);
        // NbIn of 5 bounds the loops in jsonIJCEncode and jsonIJCRemoteConfigurationEncode, which
        // index mInputs directly, so mInputs needs at least this many entries.
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo (Product product){
        // The base fields are copied first, then the inputs. The method returns true whatever the
        // base call produced.
        super.copyFieldsTo(product);
        inputsData.copyFieldsTo(product.inputsData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject jsonObject){
        super.jsonEncode(jsonObject);

        inputsData.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode (JSONObject jsonObject){
        super.jsonIJCEncode(jsonObject);

        try {
            JSONArray inputsArray = new JSONArray();
            for (int i=0; i<manufacturerData.getNbIn(); i++) {
                // The output count is passed to each input's encoder. The JSON "index" is 1-based,
                // so mInputs[0] is written with index 1.
                JSONObject jsonSensor = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                jsonSensor.put("index", i + 1);
                inputsArray.put(jsonSensor);
            }
            // "inputs" is attached only after the whole array is built; a JSONException partway
            // leaves it absent while the base fields are already written.
            jsonObject.put("inputs", inputsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject jsonObject) {
        super.jsonDecode(jsonObject);

        inputsData.jsonDecode(jsonObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObject) {
        super.jsonIJCDecode(jsonObject);

        inputsData.jsonIJCDecode(jsonObject);
    }

    @Override
    public void copyStatusTo(Product productDest){
        // No input-specific status is copied, only what the base class copies.
        super.copyStatusTo(productDest);
    }

    // Envoi de la commande correspondant à la phase en cours
    @Override
    protected void sendCommand(){
        // Clearing first ensures each call submits only the frames of the current phase. Phases
        // with no case below, such as 19, 20 or 26, leave the list empty and it is still handed to
        // BleManager.
        mRequests.clear();
        switch (mPhase){
            case 1:
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                // The LoRa status frames are added only when the device has no parent Bluetooth
                // device; the other three batches are always sent in phase 1.
                if (communicationData.getParentBluetoothDevice()==null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                break;

            case 3:
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice()==null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 4:
                // The configuration written is taken from the DataManager device cache for this
                // product, not from this object's own inputsData.
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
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

            case 22:
                // mNewName must be non-null here; exitBleInstall sets it just before. The name
                // frame is skipped when the name is unchanged, while the install end and clock
                // frames are always sent.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 25:
                mRequests.addAll(mFrameManager.testLora());
                break;

            case 27:
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;
        }
        // With no live connection the frames stay in mRequests and a connection is requested with
        // this product as the callback.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void identification(){
        // The phase is set before the link check, so it changes even on the notifyError paths.
        mPhase = 2;
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null){
                // The lecture flag is true for the web-server link and false for the direct net
                // link; the same rule holds in the other HTTP branches.
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall(){
        // Install identification ignores the link type and always goes through sendCommand, which
        // sends identification and install-code frames in one batch.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode){
        // Name and code are stored before sendCommand because phase 22 reads them from the fields.
        mPhase = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode(){
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void readConfiguration(){
        mPhase = 1;
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null){
                // Over HTTP no request is made here; manageHttpAnswer is called directly.
                manageHttpAnswer();
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void readState(){
        mPhase = 3;
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null){
                new URLStatus(this).lecture(!communicationData.isByNet());
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product channelNoParamType){
        mPhase = 4;
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null){
                // The configuration is posted only when it differs or the general data has not
                // been sent yet. Otherwise manageHttpAnswer is called with no request made.
                if (isConfigurationDifferent(channelNoParamType) || !channelNoParamType.generalData.hasBeenSent()) {
                    new URLConfiguration(this).ecriture(!communicationData.isByNet(), channelNoParamType);
                }
                else {
                    manageHttpAnswer();
                }
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void writeSecurityCode(int newCode){
        // Like readSecurityCode and testLora, this always uses the BLE path, whatever link the
        // product uses.
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void writeName(String newName){
        mPhase = 7;
        mNewName = newName;
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null){
                new URLConfiguration(this).postName(!communicationData.isByNet(), newName);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void association(CommandeAssociation commande){
        mPhase = 19;
        mCommandeAssociationDissociation = commande;
        // Pairing works only over a direct Bluetooth link with no parent device. Only the first
        // entry of mTblAssocieDissocie is sent, so the list needs at least one entry. The frames
        // are built here because sendCommand has no case for phase 19.
        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice()==null){
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(commande.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()){
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void dissociation(CommandeAssociation commande){
        mPhase = 20;
        mCommandeAssociationDissociation = commande;
        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice()==null){
            mRequests.clear();
            // Only the mForced flag of the command reaches the unpairing frame; the association
            // table is not used.
            mRequests.addAll(mFrameManager.loraUnpairing(commande.mForced));
            if (BleManager.getInstance().isConnected()){
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void testLora(){
        mPhase = 25;
        sendCommand();
    }

    @Override
    public void readSensorValue (int sensorId){
        mPhase = 26;
        mCurrentInput = sensorId;
        // This uses the same direct-Bluetooth rule as association, with frames built inline
        // because sendCommand has no phase 26 case.
        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null){
            mRequests.clear();
            mRequests.addAll(mFrameManager.readSensorValue(sensorId));
            if (BleManager.getInstance().isConnected()){
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else {
            notifyError();
        }
    }

    @Override
    public void resetSensorData (int sensorId){
        mPhase = 27;
        mCurrentInput = sensorId;
        // Unlike readSensorValue, this requires only a Bluetooth link, not the absence of a parent
        // device.
        if (communicationData.isByBluetooth()){
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    @Override
    public boolean isRemoteConfigurationDifferent(Product channelWebServer) {
        // When inputsData is null, no inputs are compared and the result is false. The remote
        // product's inputsData must be non-null.
        if (inputsData!=null) {
            // The loop stops at the shortest bound: with NbIn 5 and both arrays longer, inputs 0
            // to 4 are compared.
            for (int i = 0; i < inputsData.mInputs.length && i < channelWebServer.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                // Any single mismatch returns true at once. The doubles are compared with != so
                // any difference counts. The strings use equals called on the remote value, so the
                // remote name and functions must be non-null.
                if (channelWebServer.inputsData.mInputs[i].getType() != inputsData.mInputs[i].getType() ||
                        channelWebServer.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType() ||
                        channelWebServer.inputsData.mInputs[i].getInterval() != inputsData.mInputs[i].getInterval() ||
                        !channelWebServer.inputsData.mInputs[i].getName().equals(inputsData.mInputs[i].getName()) ||
                        !channelWebServer.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction()) ||
                        !channelWebServer.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction()) ||
                        channelWebServer.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold() ||
                        channelWebServer.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold() ||
                        channelWebServer.inputsData.mInputs[i].getLowThresholdRawValue() != inputsData.mInputs[i].getLowThresholdRawValue() ||
                        channelWebServer.inputsData.mInputs[i].getHighThresholdRawValue() != inputsData.mInputs[i].getHighThresholdRawValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setRemoteConfiguration(Product productWebserver){
        super.setRemoteConfiguration(productWebserver);
        // The owner is copied in addition to what the base method copies.
        manufacturerData.setOwner(productWebserver.manufacturerData.getOwner());
        if (inputsData!=null) {
            // Type, interval and name are copied here; unit, functions and thresholds are copied
            // by super.setRemoteConfiguration.
            for (int i = 0; i < inputsData.mInputs.length && i < productWebserver.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                // The same three-way loop bound as isRemoteConfigurationDifferent limits which
                // inputs are overwritten.
                inputsData.mInputs[i].setType(productWebserver.inputsData.mInputs[i].getType());
                inputsData.mInputs[i].setInterval(productWebserver.inputsData.mInputs[i].getInterval());
                inputsData.mInputs[i].setName(productWebserver.inputsData.mInputs[i].getName());
            }
        }
    }

    @Override
    public void jsonIJCRemoteConfigurationEncode (JSONObject jsonObject){
        // The base method is not called, so only the "inputs" array is written into jsonObject.
        try {
            if (inputsData!=null) {
                JSONArray inputsArray = new JSONArray();
                // This loop checks only NbIn, not the length of mInputs. When inputsData is null,
                // no "inputs" key is written.
                for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                    JSONObject jsonSensor = new JSONObject();
                    jsonSensor.put("id", inputsData.mInputs[i].getId());
                    // Type and unit are sent as their integer codes, not as enum names.
                    jsonSensor.put("type", inputsData.mInputs[i].getType().getIntValue());
                    jsonSensor.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
                    jsonSensor.put("interval", inputsData.mInputs[i].getInterval());
                    jsonSensor.put("name", inputsData.mInputs[i].getName());
                    jsonSensor.put("expression", inputsData.mInputs[i].getFunction());
                    jsonSensor.put("expressionInverse", inputsData.mInputs[i].getReverseFunction());
                    // Les valeurs maximales signalent un seuil non défini
                    jsonSensor.put("lowThreshold", inputsData.mInputs[i].getLowThreshold() != 2.147483647E09 ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
                    // 2.147483647E09 is Integer.MAX_VALUE as a double, so the double thresholds
                    // and the int raw values share one sentinel. A sentinel becomes JSON null,
                    // while a real threshold such as 80.0 is written as 80.0.
                    jsonSensor.put("highThreshold", inputsData.mInputs[i].getHighThreshold() != 2.147483647E09 ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
                    jsonSensor.put("lowThresholdRawValue", inputsData.mInputs[i].getLowThresholdRawValue() != Integer.MAX_VALUE ? inputsData.mInputs[i].getLowThresholdRawValue() : JSONObject.NULL);
                    jsonSensor.put("highThresholdRawValue", inputsData.mInputs[i].getHighThresholdRawValue() != Integer.MAX_VALUE ? inputsData.mInputs[i].getHighThresholdRawValue() : JSONObject.NULL);
                    // The 1-based index follows the same rule as jsonIJCEncode, so both encodings
                    // number inputs alike.
                    jsonSensor.put("index", i + 1);
                    inputsArray.put(jsonSensor);
                }
                jsonObject.put("inputs", inputsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
