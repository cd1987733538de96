package fr.welmevio.solemwf.data_model.products;
import android.os.Bundle;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.InstallationData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import java.util.ArrayList;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one product's state as blocks of data, one per feature. Some blocks can be null for a
 * given product: inputsData, outputs and masterValveData are checked for null before use below,
 * while the other blocks are used directly by the branches that apply to them.
 */
public class Product {
    public GeneralData generalData;
    public InstallationData installationData;

    public InputsData inputsData;
    public ArrayList<Output> outputs;

    public CommunicationData communicationData;

    public LightingData lightingData;
    public LightingStatusData lightingStatusData;

    public AgriculturalData agriculturalData;
    public AgriculturalStatusData agriculturalStatusData;

    public MasterValveData masterValveData;
    public MasterValveStatusData masterValveStatusData;

    public IrrigationData irrigationData;
    public IrrigationStatusData irrigationStatusData;

    public MistingData mistingData;

    public RelayInventory relayInventory;
    public RelayScanStatusData relayScanStatusData;

    public LoRaWANData loRaWANData;
    public ManufacturerData manufacturerData;
    /**
     * Phase of the command whose answer is awaited. 0 means none. manageBleAnswer chooses its
     * branch from this value, so it must be set before the answer arrives.
     */
    protected int mPhase = 0;
    /**
     * Pending values such as the new code, name, association command, internet parameters and
     * misting flag are held here until the device acknowledges them. Only then do the matching
     * phases copy them into the product.
     */
    int mNewCode;
    String mNewName;
    CommandeAssociation mCommandeAssociationDissociation;
    GeneralData mInternetParams;
    boolean mIsMisting;
    /**
     * Index of the input that phases 26 and 27 act on. It must be a valid index into
     * inputsData.mInputs and into the cache's inputs.
     */
    int mCurrentInput = 0;

    // Handles the answer of the command matching the current phase
    private void manageBleAnswer(Bundle reponse) {
        // bInfo stays null when the answer has no "informations" bundle. Each branch checks it
        // before reading device fields.
        Bundle bInfo;
        ArrayList<String> tblErreurs = reponse.getStringArrayList("erreurs");
        // Any "erreurs" list counts as a failure, even an empty one. No phase branch runs and
        // mPhase is left unchanged.
        if (tblErreurs != null) {
            // Only a Bluetooth link is closed on error. Other transports are just notified.
            if (isBluetooth()) {
                BleManager.getInstance().endConnection();
            }
            notifyError();
        } else {
            bInfo = reponse.getBundle("informations");
            if (bInfo != null) {
                // Radio time and communicating state are applied before the phase switch, so every
                // successful answer refreshes them, whatever command it answers.
                String date = bInfo.getString("dialogTime");
                if (date != null) {
                    communicationData.setLastRadioCommunication(date);
                }
                String radio = bInfo.getString("radio");
                if (radio != null) {
                    // Any "radio" value other than "communicating" marks the product as not
                    // communicating.
                    communicationData.setCommunicating(radio.equals("communicating"));
                }
            }
            // Most branches clear mPhase before doing anything else. Follow-up calls made inside a
            // branch, such as readState(), readConfiguration() or inventory(), therefore start
            // from phase 0.
            switch (mPhase) {
                case 1: {
                    mPhase = 0;
                    if (bInfo != null) {
                        // Identity fields are taken from this answer only when the link is not
                        // Bluetooth.
                        if (!isBluetooth()) {
                            if (bInfo.getString("nom") != null)
                                generalData.setName(bInfo.getString("nom"));
                            if (bInfo.getString("adressemac") != null) {
                                if (isBluetooth()) {
                                    manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                                } else {
                                    manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                                }
                            }
                            if (bInfo.getString("software") != null)
                                manufacturerData.setVSoft(bInfo.getString("software"));
                            if (bInfo.getString("hardware") != null)
                                manufacturerData.setIHard(bInfo.getString("hardware"));
                            if (bInfo.getString("ssid") != null)
                                generalData.setSsidInstall(bInfo.getString("ssid"));
                            if (bInfo.getString("uuid") != null)
                                manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        }
                    }
                    // For this type the answer holds either misting data or a single output and
                    // program, depending on the product's current misting mode.
                    if (manufacturerData.getType() == 82) {
                        if (mistingData.isMisting()) {
                            // This local shadows the field. The parcelable from the answer is
                            // copied into this.mistingData.
                            MistingData mistingData = reponse.getParcelable("brumisation");
                            if (mistingData != null) {
                                mistingData.copyFieldsToMisting(this.mistingData);
                            }
                        } else {
                            ArrayList<Output> outputList = reponse.getParcelableArrayList("outputs");
                            ArrayList<IrrigationProgram> programList = reponse.getParcelableArrayList("programmes");
                            IrrigationProgram[] programs = programList.toArray(new IrrigationProgram[0]);
                            Output ele = outputList.get(0);
                            ele.copyFieldsTo(outputList.get(0));
                            programs[0].copyFieldsToProgram(irrigationData.mPrograms[0]);
                        }
                    } else if (isLightingProduct()) {
                        ArrayList<RelayLine> lines = reponse.getParcelableArrayList("lignes");
                        if (lines != null)
                            for (int i = 0; i < lines.size(); i++) {
                                RelayLine ele = lightingData.mLines[i];
                                lines.get(i).copyFieldsTo(ele);
                            }
                    } else if (isAgricultural()) {
                        // A product that is not a LoRa child always takes its programs from the
                        // device. A LoRa child takes them only while its data is freshly created,
                        // so later local edits are not overwritten.
                        if (!isLoRaChild() || (isLoRaChild() && agriculturalData.isJustCreated())) {
                            ArrayList<BLAGMistingProgram> programs = reponse.getParcelableArrayList("agriculturalPrograms");
                            if (programs != null) {
                                // The loop bound is the local program count. The answer must hold
                                // at least that many programs, or get(i) throws.
                                for (int i = 0; i < agriculturalData.mPrograms.length; i++) {
                                    programs.get(i).copyProgrammingFieldsToProgram(agriculturalData.mPrograms[i]);
                                }
                            }
                        }
                    } else if (isMasterValve()) {
                        // Same rule as for agricultural programs. masterValveData is null-checked
                        // only on the LoRa-child path.
                        if (!isLoRaChild() || (isLoRaChild() && masterValveData != null && masterValveData.isJustCreated())) {
                            ArrayList<MasterValveProgram> programs = reponse.getParcelableArrayList("masterValvePrograms");
                            if (programs != null) {
                                for (int i = 0; i < masterValveData.mPrograms.length; i++) {
                                    programs.get(i).copyProgrammingFieldsToProgram(masterValveData.mPrograms[i]);
                                }
                            }
                        }
                    } else if (isWateringProduct()) {
                        ArrayList<Output> outputList = reponse.getParcelableArrayList("outputs");
                        if (outputList != null) {
                            Utilitaires.setStatusIrrigationStation(this, outputList);
                        }
                        ArrayList programList = reponse.getParcelableArrayList("programmes");
                        if (programList != null) {
                            Utilitaires.setStatusIrrigationPrograms(this, programList);
                        }
                        // getInt returns 0 when the key is absent. Only values above 1 replace the
                        // stored tempo, so a missing value, 0 or 1 keeps the current one.
                        int tmv = reponse.getInt("TMV");
                        if (tmv > 1) {
                            irrigationData.mTempoMasterValve = tmv;
                        }
                        int[] monthWB = reponse.getIntArray("monthWB");
                        if (monthWB != null) {
                            irrigationData.mMonthWB = monthWB;
                        }

                        // These three keys are read without a presence check. A missing key writes
                        // 0.
                        irrigationData.mProgrammationType = reponse.getInt("programmationType");
                        irrigationData.mCalendarDayOffDay = reponse.getInt("calendarDayOffDay");
                        irrigationData.mCalendarDayOffMonth = reponse.getInt("calendarDayOffMonth");
                    }

                    if (inputsData != null) {
                        ArrayList<Input> inputs = reponse.getParcelableArrayList("inputs");
                        if (inputs != null) {
                            // Each received input is copied into the slot with the same index, so
                            // the answer must not hold more inputs than mInputs.
                            for (int i = 0; i < inputs.size(); i++) {
                                Input ele = inputsData.mInputs[i];
                                Input inEle = inputs.get(i);
                                // For the listed manufacturer types, the stored name, type and
                                // interval of an input are kept. The output settings below are
                                // still copied.
                                if (manufacturerData.getType() != 116 && manufacturerData.getType() != 124 &&
                                        manufacturerData.getType() != 28 && manufacturerData.getType() != 29 && manufacturerData.getType() != 30 &&
                                        manufacturerData.getType() != 53 && manufacturerData.getType() != 54) {
                                    ele.setName(inEle.getName());
                                    ele.setType(inEle.getType());
                                    ele.setInterval(inEle.getInterval());
                                }
                                // Input-to-output settings are copied only when the product has
                                // outputs. The received array must not be longer than the local
                                // one.
                                if (manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < inEle.getInputsOutputsSettings().length; j++) {
                                        inEle.getInputsOutputsSettings()[j].copyFieldsTo(ele.getInputsOutputsSettings()[j]);
                                    }
                                }
                            }
                        }
                    }
                    if (bInfo != null) {
                        if (bInfo.getString("parentSN") != null) {
                            // The parent serial number is stored only for a hybrid radio product
                            // reached through Bluetooth.
                            if (this.isRadioProduct() && this.isHybridProduct() && communicationData.isByBluetooth()) {
                                generalData.setParentSN(bInfo.getString("parentSN"));
                            }
                        }
                    }
                    if (isPowerSourceTypeConfigurable() && bInfo != null) {
                        // -1 is the marker for an absent value, so the stored power source is kept
                        // when the key is missing.
                        if (bInfo.getInt("powerSourceType", -1) != -1) {
                            generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(bInfo.getInt("powerSourceType")));
                        }
                    }
                    // The product is saved before the follow-up. Over Wi-Fi the configuration read
                    // continues with readState(). Over Bluetooth the status carried in the same
                    // answer is parsed, except on V1, and the exchange ends here with event 4.
                    DataManager.getInstance().saveProduct(this);
                    if (!isBluetooth()) {
                        readState();
                    } else {
                        if (!isBluetoothAndV1()) {
                            manageStatusAnswer(reponse);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    }
                }
                break;
                case 3:
                case 5:
                case 8:
                // These phases share one ending. The status is parsed from the answer, the link is
                // closed and event 4 is posted.
                case 28: {
                    mPhase = 0;
                    if (bInfo != null) {
                        if (bInfo.getString("parentSN") != null) {
                            if (this.isRadioProduct() && this.isHybridProduct() && communicationData.isByBluetooth()) {
                                generalData.setParentSN(bInfo.getString("parentSN"));
                            }
                        }
                    }
                    manageStatusAnswer(reponse);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                // Identification answer. Each field overwrites the stored one only when present.
                // Event 3 is posted at the end.
                case 2: {
                    mPhase = 0;
                    if (bInfo != null) {
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("numeroserie") != null) {
                            DataManager.getInstance().checkClientIdInSN(this, bInfo.getString("numeroserie"));
                        }
                        if (bInfo.getString("nom") != null)
                            generalData.setName(bInfo.getString("nom"));
                        // A single "adressemac" goes to BLE or Wi-Fi depending on the current
                        // link. Without it, separate BLE and Wi-Fi keys may both be given.
                        if (bInfo.getString("adressemac") != null) {
                            if (isBluetooth()) {
                                manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                            } else {
                                manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                            }
                        } else {
                            if (bInfo.getString("adressemacBle") != null)
                                manufacturerData.setBleAddress(bInfo.getString("adressemacBle"));
                            if (bInfo.getString("adressemacWifi") != null)
                                manufacturerData.setWifiAddress(bInfo.getString("adressemacWifi"));
                        }
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("ssid") != null)
                            generalData.setSsidInstall(bInfo.getString("ssid"));
                        if (bInfo.getString("uuid") != null)
                            manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        // "wifiSSID" is applied after "ssid", so it wins when both are present.
                        if (bInfo.getString("wifiSSID") != null)
                            generalData.setSsidInstall(bInfo.getString("wifiSSID"));
                        if (bInfo.getString("webSrv") != null) {
                            // "webSrv" must hold a decimal integer. Integer.parseInt throws
                            // NumberFormatException otherwise. When it is 1, the web site and GID
                            // are set to fixed values. Any other value sets a second pair of fixed
                            // values.
                            generalData.setWebSrv(Integer.parseInt(bInfo.getString("webSrv")));
                            if (Integer.parseInt(bInfo.getString("webSrv")) == 1) {
                                generalData.setWebSite("PlaceHolder");
                                generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                generalData.setWebSite("");
                                generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (bInfo.getString("webURL") != null)
                            generalData.setWebURL(bInfo.getString("webURL"));

                        if (isCellular()) {
                            // The cellular keys are read without presence checks. Missing booleans
                            // become false, missing ints become 0, and the APN strings and phone
                            // number become "".
                            generalData.setPowerMode(bInfo.getInt("powerMode"));
                            communicationData.setLoraPairingMode(bInfo.getBoolean("loraPairingMode"));
                            communicationData.setActiveModem(bInfo.getBoolean("activeModem"));
                            communicationData.setAutomaticAPN(bInfo.getBoolean("automaticApn"));
                            communicationData.setLoraWakeUpInterval(bInfo.getInt("loraWakeUpInterval"));
                            communicationData.setLoraWakeUpDuration(bInfo.getInt("loraWakeUpDuration"));
                            communicationData.setApn(bInfo.getString("apn", ""));
                            communicationData.setApnUsername(bInfo.getString("apnUsername", ""));
                            communicationData.setApnPassword(bInfo.getString("apnPassword", ""));
                            ArrayList listTimes = (ArrayList) bInfo.getSerializable("wakeUpTimes");
                            if (listTimes != null) {
                                // The existing TreeSet is refilled in place rather than replaced,
                                // so anything holding it sees the new times. The set keeps them
                                // sorted and drops duplicates.
                                TreeSet wakeUpTimes = communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(listTimes);
                            }
                            communicationData.setPhoneNumber(bInfo.getString("phoneNumber", ""));

                            communicationData.setLoraScanningMode(bInfo.getBoolean("loraScanningMode"));
                            communicationData.setLoraScanningModeRemainingTime(bInfo.getInt("loraScanningModeRemainingTime", 0));
                        }

                        if (isLoRaWANProduct()) {
                            String devEUI = bInfo.getString("loRaWAN-DevEUI");
                            String hwEUI = bInfo.getString("loRaWAN-HwEUI");
                            String appEUI = bInfo.getString("loRaWAN-AppEUI");
                            String appKey = bInfo.getString("loRaWAN-AppKey");
                            String appSKey = bInfo.getString("loRaWAN-AppSKey");
                            String nwkSKey = bInfo.getString("loRaWAN-NwkSKey");
                            String devAddress = bInfo.getString("loRaWAN-DevAddress");

                            // A LoRaWAN value made only of F or only of 0 is not stored, and the
                            // previous value stays. The same rule applies to each key below, at
                            // the length of that key.
                            if (devEUI != null && !devEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !devEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_devEUI(devEUI);
                            }
                            if (hwEUI != null && !hwEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !hwEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_hwEUI(hwEUI);
                            }
                            if (appEUI != null && !appEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !appEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_appEUI(appEUI);
                            }
                            if (appKey != null && !appKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !appKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_appKey(appKey);
                            }
                            if (appSKey != null && !appSKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !appSKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_appSKey(appSKey);
                            }
                            if (nwkSKey != null && !nwkSKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !nwkSKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_nwkSKey(nwkSKey);
                            }
                            if (devAddress != null && !devAddress.equalsIgnoreCase("FFFFFFFF") && !devAddress.equalsIgnoreCase("00000000")) {
                                loRaWANData.setLoRaWAN_devAddress(devAddress);
                            }
                        }
                    }
                    // Only Bluetooth V1 and cellular answers carry a status to parse at this
                    // point.
                    if (isBluetoothAndV1() || isCellular()) {
                        manageStatusAnswer(reponse);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 3));
                }
                break;
                // Same identification handling as phase 2. This one also stores the serial number
                // and returns the device's Bluetooth key with event 3.
                case 21: {
                    mPhase = 0;
                    int key;
                    if (bInfo != null) {
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("numeroserie") != null) {
                            manufacturerData.setSN(bInfo.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(this, bInfo.getString("numeroserie"));
                        }
                        if (bInfo.getString("nom") != null)
                            generalData.setName(bInfo.getString("nom"));
                        if (bInfo.getString("adressemac") != null) {
                            if (isBluetooth()) {
                                manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                            } else {
                                manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                            }
                        } else {
                            if (bInfo.getString("adressemacBle") != null)
                                manufacturerData.setBleAddress(bInfo.getString("adressemacBle"));
                            if (bInfo.getString("adressemacWifi") != null)
                                manufacturerData.setWifiAddress(bInfo.getString("adressemacWifi"));
                        }
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("ssid") != null)
                            generalData.setSsidInstall(bInfo.getString("ssid"));
                        if (bInfo.getString("uuid") != null)
                            manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        if (bInfo.getString("wifiSSID") != null)
                            generalData.setSsidInstall(bInfo.getString("wifiSSID"));
                        if (bInfo.getString("webSrv") != null) {
                            generalData.setWebSrv(Integer.parseInt(bInfo.getString("webSrv")));
                            if (Integer.parseInt(bInfo.getString("webSrv")) == 1) {
                                generalData.setWebSite("PlaceHolder");
                                generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                generalData.setWebSite("");
                                generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (bInfo.getString("webURL") != null)
                            generalData.setWebURL(bInfo.getString("webURL"));

                        if (isCellular()) {
                            generalData.setPowerMode(bInfo.getInt("powerMode"));
                            communicationData.setLoraPairingMode(bInfo.getBoolean("loraPairingMode"));
                            communicationData.setActiveModem(bInfo.getBoolean("activeModem"));
                            communicationData.setAutomaticAPN(bInfo.getBoolean("automaticApn"));
                            communicationData.setLoraWakeUpInterval(bInfo.getInt("loraWakeUpInterval"));
                            communicationData.setLoraWakeUpDuration(bInfo.getInt("loraWakeUpDuration"));
                            communicationData.setApn(bInfo.getString("apn", ""));
                            communicationData.setApnUsername(bInfo.getString("apnUsername", ""));
                            communicationData.setApnPassword(bInfo.getString("apnPassword", ""));
                            ArrayList listTimes = (ArrayList) bInfo.getSerializable("wakeUpTimes");
                            if (listTimes != null) {
                                TreeSet wakeUpTimes = communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(listTimes);
                            }
                            communicationData.setPhoneNumber(bInfo.getString("phoneNumber", ""));

                            communicationData.setLoraScanningMode(bInfo.getBoolean("loraScanningMode"));
                            communicationData.setLoraScanningModeRemainingTime(bInfo.getInt("loraScanningModeRemainingTime", 0));
                        }

                        // Unlike phase 2, only the DevEUI is filtered here. The other LoRaWAN
                        // values are stored as received.
                        if (isLoRaWANProduct()) {
                            if (bInfo.getString("loRaWAN-DevEUI") != null) {
                                // An unset DevEUI falls back to the hardware EUI
                                if (!bInfo.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF")
                                        && !bInfo.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    loRaWANData.setLoRaWAN_devEUI(bInfo.getString("loRaWAN-DevEUI"));
                                } else if (bInfo.getString("loRaWAN-HwEUI") != null) {
                                    loRaWANData.setLoRaWAN_devEUI(bInfo.getString("loRaWAN-HwEUI"));
                                }
                            }
                            if (bInfo.getString("loRaWAN-HwEUI") != null)
                                loRaWANData.setLoRaWAN_hwEUI(bInfo.getString("loRaWAN-HwEUI"));
                            if (bInfo.getString("loRaWAN-AppEUI") != null)
                                loRaWANData.setLoRaWAN_appEUI(bInfo.getString("loRaWAN-AppEUI"));
                            if (bInfo.getString("loRaWAN-AppKey") != null)
                                loRaWANData.setLoRaWAN_appKey(bInfo.getString("loRaWAN-AppKey"));
                            if (bInfo.getString("loRaWAN-AppSKey") != null)
                                loRaWANData.setLoRaWAN_appSKey(bInfo.getString("loRaWAN-AppSKey"));
                            if (bInfo.getString("loRaWAN-NwkSKey") != null)
                                loRaWANData.setLoRaWAN_nwkSKey(bInfo.getString("loRaWAN-NwkSKey"));
                            if (bInfo.getString("loRaWAN-DevAddress") != null)
                                loRaWANData.setLoRaWAN_devAddress(bInfo.getString("loRaWAN-DevAddress"));
                        }
                        // -1 is sent when the answer has no key, and also when there is no bInfo
                        // at all.
                        key = bInfo.getInt("bluetoothkey", -1);
                        if (isBluetoothAndV1() || isCellular()) {
                            manageStatusAnswer(reponse);
                        }
                    } else {
                        key = -1;
                    }
                    Bundle b = new Bundle();
                    b.putInt("key", key);
                    EventBus.getDefault().post(new ProductEvent(this, 3, b));
                }
                break;
                case 4:
                case 33: {
                    Bundle param = new Bundle();
                    // mPhase is read before it is reset, to tell phase 33 apart from phase 4.
                    if (mPhase == 33)
                        param.putBoolean("setupWrite", true);
                    mPhase = 0;
                    // After a successful write, the values edited in the device cache become this
                    // product's values.
                    if (isLightingProduct()) {
                        manageStatusAnswer(reponse);
                        DataManager.getInstance().getDeviceCache(this).copyFieldsTo(this);
                        // Lines that are not in state 1 get their ON time cleared, both in this
                        // product and in the cache.
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length; i++)
                            if (DataManager.getInstance().getDeviceCache(this).lightingStatusData.getState(i) != 1) {
                                lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(this).lightingStatusData.setONTime(i, 0);
                            }
                    } else if (isAgricultural()) {
                        for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                            // For each program that was changed, a state other than 0 or 1 is
                            // reset to 0 and its remaining duration is cleared.
                            if (agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(this).agriculturalData.mPrograms[i])) {
                                if (agriculturalStatusData.getState(i) != 1 && agriculturalStatusData.getState(i) != 0) {
                                    agriculturalStatusData.setState(i, 0);
                                    agriculturalStatusData.setDureeRestante(i, 0);
                                }
                            }
                        }
                        DataManager.getInstance().getDeviceCache(this).agriculturalData.copyFieldsTo(agriculturalData);
                    } else if (isMasterValve()) {
                        for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                            if (masterValveData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(this).masterValveData.mPrograms[i])) {
                                if (masterValveStatusData.getOffState(i) != 1 && masterValveStatusData.getOffState(i) != 0) {
                                    masterValveStatusData.setOffState(i, 0);
                                    masterValveStatusData.setDureeRestante(i, 0);
                                }
                            }
                        }
                        DataManager.getInstance().getDeviceCache(this).manufacturerData.copyFieldsTo(manufacturerData);
                    } else if (isWateringProduct()) {
                        // Program ids are set from the cache one by one after the bulk copy, so
                        // both copies end up with the same ids.
                        DataManager.getInstance().getDeviceCache(this).irrigationData.copyFieldsTo(irrigationData);
                        irrigationStatusData.resetEnCoursSansAlarme();
                        for (int i = 0; i < irrigationData.mPrograms.length; i++) {
                            irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(this).irrigationData.mPrograms[i].getId());
                        }
                        if (DataManager.getInstance().getDeviceCache(this).manufacturerData.getType() == 82) {
                            if (DataManager.getInstance().getDeviceCache(this).mistingData.isMisting()) {
                                DataManager.getInstance().getDeviceCache(this).mistingData.copyFieldsToMisting(mistingData);
                                mistingData.setMistingState(DataManager.getInstance().getDeviceCache(this).mistingData.getMistingState());
                            }
                        }
                    } else if (isRelayProduct()) {
                        generalData.setName(DataManager.getInstance().getDeviceCache(this).generalData.getName());
                        DataManager.getInstance().getDeviceCache(this).relayInventory.copyFieldsTo(relayInventory);
                        handleInventoryUpdate();
                    }

                    if (outputs != null) {
                        // The cache must hold at least as many outputs as this product.
                        for (int i = 0; i < outputs.size(); i++) {
                            DataManager.getInstance().getDeviceCache(this).outputs.get(i).copyFieldsTo(outputs.get(i));
                        }
                    }

                    if (inputsData != null) {
                        DataManager.getInstance().getDeviceCache(this).inputsData.copyFieldsTo(inputsData);
                        // Input ids are set from the cache after the bulk copy, in the same way as
                        // the program ids.
                        for (int i = 0; i < inputsData.mInputs.length; i++) {
                            inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[i].getId());
                        }
                    }
                    // A successful write through a parent Bluetooth device shows that the product
                    // answers, so it is marked as communicating.
                    if (communicationData.isByBluetooth()) {
                        if (communicationData.getParentBluetoothDevice() != null) {
                            communicationData.setCommunicating(true);
                        }
                    }
                    // The order matters. All reads from the device cache are done before
                    // dropCurrent() discards it. The product is saved before the link is closed
                    // and event 6 is posted.
                    DataManager.getInstance().saveProduct(this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6, param));
                }
                break;
                case 7: {
                    mPhase = 0;
                    // The new name is set both here and in the cache. Non-relay products then
                    // write the cache's configuration, which already carries the name.
                    generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(this).generalData.setName(mNewName);
                    DataManager.getInstance().saveProduct(this);
                    if (isRelayProduct()) {
                        DataManager.getInstance().dropCurrent(this);
                        if (communicationData.isByBluetooth()) {
                            if (communicationData.getParentBluetoothDevice() != null) {
                                communicationData.setCommunicating(true);
                            }
                        }
                        // The confirmation sound plays only for these two types.
                        if (this.manufacturerData.getType() == 117 || this.manufacturerData.getType() == 126) {
                            SoundPlayer.getInstance().playSound(true);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 6));
                    } else {
                        writeConfiguration(DataManager.getInstance().getDeviceCache(this));
                    }
                }
                break;
                case 6: {
                    mPhase = 0;
                    generalData.setBluetoothKey(mNewCode);
                    // The cache may be absent for this phase, unlike in the other phases.
                    Product d = DataManager.getInstance().getDeviceCache(this);
                    if (d != null) {
                        d.generalData.setBluetoothKey(mNewCode);
                    }
                    // The product is saved only when it is already persisted, so a product not yet
                    // added is not stored by a key change.
                    if (DataManager.getInstance().isDevicePersisted(this)) {
                        DataManager.getInstance().saveProduct(this);
                    }
                    Bundle args = new Bundle();
                    args.putInt("securityKey", mNewCode);
                    EventBus.getDefault().post(new ProductEvent(this, 4, args));
                }
                break;
                case 26: {
                    mPhase = 0;
                    int realValue = -1;
                    if (bInfo != null) {
                        // -1 means no value was returned. Event 1 is posted instead of event 4 in
                        // that case.
                        realValue = bInfo.getInt("immediateValue", -1);
                    }
                    if (realValue != -1) {
                        DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[mCurrentInput].setCurrentRawValue(realValue);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    } else {
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 1));
                    }
                }
                break;
                case 27: {
                    mPhase = 0;
                    // The data collection of the current input is emptied in both this product and
                    // the cache, then saved.
                    inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().saveProduct(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 12));
                }
                break;
                case 11: {
                    mPhase = 0;
                    // After the reset, the misting mode is taken from the cache, so the product
                    // keeps the mode the user is working in.
                    irrigationData.resetAll();
                    mistingData.resetAll();
                    mistingData.setMisting(DataManager.getInstance().getDeviceCache(this).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(this);
                    DataManager.getInstance().dropCurrent(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 5));
                }
                break;
                case 22: {
                    // The pending name, code and misting flag are applied locally only. Nothing is
                    // saved and the link stays open.
                    mPhase = 0;
                    generalData.setName(mNewName);
                    generalData.setBluetoothKey(mNewCode);
                    if (mistingData != null) {
                        mistingData.setMisting(mIsMisting);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 23: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6));
                }
                break;
                case 13: {
                    mPhase = 0;
                    if (bInfo != null) {
                        int key = bInfo.getInt("bluetoothkey", -1);
                        // Key 0 is adopted and reading continues. A different key is passed on
                        // with event 2 and reading stops. A matching key continues directly.
                        // Without bInfo nothing is posted.
                        if (key == 0) {
                            generalData.setBluetoothKey(key);
                            if (isRelayProduct()) {
                                // Relay products continue with their inventory, the others with
                                // their configuration.
                                inventory();
                            } else {
                                readConfiguration();
                            }
                        } else if (key != generalData.getBluetoothKey()) {
                            Bundle b = new Bundle();
                            b.putInt("key", key);
                            EventBus.getDefault().post(new ProductEvent(this, 2, b));
                        } else {
                            if (isRelayProduct()) {
                                inventory();
                            } else {
                                readConfiguration();
                            }
                        }
                    }
                }
                break;
                case 29: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6));
                }
                break;
                case 30: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 13, null));
                }
                break;
                case 31: {
                    // The power source edited in the cache is kept, the product is saved, and the
                    // state is read again.
                    generalData.setPowerSourceType(DataManager.getInstance().getDeviceCache(this).generalData.getPowerSourceType());
                    DataManager.getInstance().saveProduct(this);
                    readState();
                }
                break;
                case 32: {
                    Bundle b = new Bundle();
                    b.putBoolean("loRaConfiguration", true);
                    EventBus.getDefault().post(new ProductEvent(this, 6, b));
                }
                break;
                case 24: {
                    mPhase = 0;
                    ArrayList hotspots = reponse.getParcelableArrayList("hotspots");
                    // The hotspot list is replaced only when the answer contains one. Otherwise
                    // the previous list stays.
                    if (hotspots != null) {
                        installationData.listeHotSpots.clear();
                        for (Hotspot hotspot : (ArrayList<Hotspot>) hotspots) {
                            installationData.listeHotSpots.add(hotspot);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 25: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    // Event 4 carries the ping result, and is posted only when bInfo is present.
                    if (bInfo != null) {
                        Bundle b = new Bundle();
                        b.putBoolean("ping", bInfo.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(this, 4, b));
                    }
                }
                break;
                default:
                    break;
                case 14: {
                    // The internet parameters held in mInternetParams are applied once the device
                    // has accepted them.
                    generalData.setWebSrv(mInternetParams.getWebSrv());
                    generalData.setWebURL(mInternetParams.getWebURL());
                    generalData.setWebSite(mInternetParams.getWebSite());
                    generalData.setWebGID(mInternetParams.getWebGID());
                    EventBus.getDefault().post(new ProductEvent(this, 11));
                }
                break;

                //GESTION RADIO
                case 15: {
                    mPhase = 0;
                    ArrayList<Bundle> devices = reponse.getParcelableArrayList("devices");
                    // The inventory is rebuilt only when a device list is present. Entries beyond
                    // getMaxRadioProducts() are ignored.
                    if (devices != null) {
                        relayInventory.doReset();
                        for (int i = 0; (i < devices.size() && i < relayInventory.getMaxRadioProducts()); i++) {
                            Bundle device = devices.get(i);
                            String msn = device.getString("numeroserie");
                            String name = device.getString("nom");
                            String date = device.getString("dialogTime");
                            int battery = device.getInt("batteryVoltage");
                            if (msn != null) {
                                Product rp = DataManager.getInstance().getDevice(msn);
                                // A serial number not known yet creates a new product. For
                                // example, a serial starting with "3F" gives type 63.
                                if (rp == null) {
                                    // The first two hex digits of the serial number give the product type
                                    try {
                                        String prefixe = msn.substring(0, 2);
                                        int type = Integer.parseInt(prefixe, 16);
                                        rp = DataManager.getInstance().createProductWithManufacturerType(type);
                                        rp.manufacturerData.setSN(msn);
                                    } catch (Exception e) {
                                    }
                                }
                                if (rp != null) {
                                    rp.generalData.setName(name);
                                    rp.communicationData.setLastRadioCommunication(date);
                                    rp.generalData.setBatteryVoltage(battery);
                                    // Known and newly created products are both added to the
                                    // inventory and to the global device list.
                                    relayInventory.add(rp);
                                    DataManager.getInstance().addProductToDevicesList(rp);
                                }
                            }
                        }
                    }
                    DataManager.getInstance().saveProduct(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 16: {
                    mPhase = 0;
                    String reportage = reponse.getString("acquit");
                    // Detection counts as started only when the device acknowledges with
                    // "detection". Event 9 is posted in every case.
                    if (reportage != null && reportage.equals("detection")) {
                        relayScanStatusData.setCategorieDetectee(1);
                        relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 9));
                }
                break;
                case 17: {
                    mPhase = 0;
                    String reportage = reponse.getString("acquit");
                    if (reportage != null && reportage.equals("annuldetection")) {
                        relayScanStatusData.setCategorieDetectee(1);
                        relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 10));
                }
                break;
                case 18: {
                    mPhase = 0;
                    // Only the first detected product is recorded. An empty or missing list posts
                    // event 9 instead of event 10.
                    ArrayList<Bundle> detection = reponse.getParcelableArrayList("produits");
                    if (detection != null) {
                        if (detection.size() > 0) {
                            SoundPlayer.getInstance().playSound(true);
                            Bundle rp = detection.get(0);
                            rp.putBoolean("selected", false);
                            String s = rp.getString("numeroserie");
                            String name = rp.getString("nom");
                            String type = rp.getString("type");
                            relayScanStatusData.setDetectedType(type);
                            relayScanStatusData.setDetectedMSN(s);
                            relayScanStatusData.setDetectedNom(name);
                            relayScanStatusData.setDetectionEnCours(false);
                            EventBus.getDefault().post(new ProductEvent(this, 10));
                        } else {
                            EventBus.getDefault().post(new ProductEvent(this, 9));
                        }
                    } else {
                        EventBus.getDefault().post(new ProductEvent(this, 9));
                    }
                }
                break;
                case 19: {
                    mPhase = 0;
                    if (isRelayProduct()) {
                        // Every associated product gets the name found during detection. The scan
                        // status is reset after each entry.
                        ArrayList<Bundle> associes = reponse.getParcelableArrayList("associes");
                        if (associes != null) {
                            for (int i = 0; i < associes.size(); i++) {
                                Bundle lu = associes.get(i);
                                String msn = lu.getString("numeroserie");
                                Product p = DataManager.getInstance().getDevice(msn);
                                if (p != null) {
                                    p.generalData.setName(relayScanStatusData.getDetectedNom());
                                    relayInventory.add(p);
                                }
                                relayScanStatusData.doReset();
                            }
                            SoundPlayer.getInstance().playSound(true);
                        }
                    } else {
                        if (bInfo != null) {
                            boolean ack = bInfo.getBoolean("paired");
                            if (ack) {
                                // The new parent is the first serial number of the association
                                // command, set only when the device reports "paired".
                                generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                            }
                        }
                        DataManager.getInstance().saveProduct(this);
                        BleManager.getInstance().endConnection();
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 20: {
                    mPhase = 0;
                    if (isRelayProduct()) {
                        if (bInfo != null) {
                            if (bInfo.getBoolean("unpaired")) {
                                // The product to remove is the first serial number of the
                                // dissociation command.
                                Product p = DataManager.getInstance().getDevice(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                                relayInventory.remove(p);
                                SoundPlayer.getInstance().playSound(true);
                            }
                        }
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    } else {
                        if (bInfo != null) {
                            if (bInfo.getBoolean("unpaired")) {
                                generalData.setParentSN("");
                            }
                        }
                        // A forced dissociation clears the parent serial number even when the
                        // device does not confirm "unpaired".
                        if (mCommandeAssociationDissociation.mForced) {
                            generalData.setParentSN("");
                        }
                        DataManager.getInstance().saveProduct(this);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 6));
                    }
                }
                break;
            }
        }
    }
}
