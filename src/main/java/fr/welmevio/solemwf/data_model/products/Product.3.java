package fr.welmevio.solemwf.data_model.products;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.ble.FrameManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.HTTPEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.TCPEvent;
import fr.welmevio.solemwf.com.tcp.TcpManager;
import fr.welmevio.solemwf.com.tcp.XmlAutomat;
import fr.welmevio.solemwf.com.tcp.XmlBorne;
import fr.welmevio.solemwf.com.tcp.XmlInstall;
import fr.welmevio.solemwf.com.tcp.XmlModule;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds every data section of one device and drives multi-step exchanges over BLE, TCP and HTTP.
 * mPhase records the step in progress, and 0 means no operation is pending.
 */
public class Product {
    public CommunicationData communicationData;
    public GeneralData generalData;
    public InputsData inputsData;
    public IrrigationData irrigationData;
    public IrrigationStatusData irrigationStatusData;
    public LightingData lightingData;
    public LightingStatusData lightingStatusData;
    String mNewName;
    public ManufacturerData manufacturerData;
    public ArrayList<Output> outputs;
    public RelayScanStatusData relayScanStatusData;
    protected int mPhase = 0;
    /**
     * BLE frames waiting to be sent. They are only flushed after an RSSI read (event 4901) while a
     * phase is active.
     */
    ArrayList<byte[]> mRequests = new ArrayList<>();
    protected FrameManager mFrameManager = new FrameManager(this);

    int mNewCmdManual = 0;

    int mCurrentInput = 0;

    protected XmlModule mXmlModule = new XmlModule();
    protected XmlAutomat mXmlAutomat = new XmlAutomat();
    protected XmlBorne mXmlBorne = new XmlBorne();
    protected XmlInstall mXmlInstall = new XmlInstall();

    boolean mInternetChange = false;

    boolean mBlacklistOperation = false;
    /**
     * Pending HTTP steps. manageHttpAnswer runs them one per successful answer, oldest first,
     * before any phase handling.
     */
    ArrayList<Runnable> mURLRequests = new ArrayList<>();
    public String getDefaultName(String defaultName) {
        // Keeps a slice of the serial number that stops 4 characters before its end: 8 characters
        // for type 254 and 6 for every other type. For example, a 16-character SN of type 1 gives
        // startIndex 6 and characters 6 to 11. An SN shorter than 12 (type 254) or 10 characters
        // makes substring throw.
        int startIndex = manufacturerData.getSN().length() - (manufacturerData.getType() == 254 ? 12 : 10);
        String sn = manufacturerData.getSN().substring(startIndex, manufacturerData.getSN().length()-4);

        // The agricultural-station check runs before the type switch, so it overrides every
        // type-specific prefix.
        if (generalData.isAgriculturalStation())
            return "STATION-" + sn;
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
                return "WFMB-" + sn;

            case 5:
            case 13:
                return "LRMB-" + sn;

            case 16:
            case 17:
                return "LRMB10-" + sn;

            case 19:
            case 20:
                return "LRMB30-" + sn;

            case 8:
            case 36:
                return "LRBST25-" + sn;

            case 31:
            case 32:
                return "LRPM-" + sn;

            case 14:
            case 15:
                return "LRBST-A-" + sn;

            case 37:
            case 39:
                return "LRBST-4G-" + sn;

            case 40:
            case 41:
                return "LRBST-REACT-4G-" + sn;

            case 66:
                return "BL" + manufacturerData.getNbOut() + "OL-" + sn;

            case 67:
                return "WF" + manufacturerData.getNbOut() + "OL-" + sn;

            case 117:
            case 126:
                return "LRFL-" + sn;

            case 38:
            case 46:
                return "LR" + manufacturerData.getNbOut() + "IS-" + sn;

            case 71:
            case 79:
                return "LR" + manufacturerData.getNbOut() + "OL-" + sn;

            case 214:
            case 222:
                return "LR" + manufacturerData.getNbOut() + "IPFL-" + sn;

            case 26:
                return "LR" + manufacturerData.getNbOut() + "IPWAN-" + sn;

            case 230:
            case 238:
                return "LR" + manufacturerData.getNbOut() + "IP-" + sn;

            case 102:
            case 110:
                return "LR" + manufacturerData.getNbOut() + "AG-" + sn;

            case 98:
                return "BL" + manufacturerData.getNbOut() + "AG-" + sn;

            case 242:
            case 250:
                return "WF" + manufacturerData.getNbOut() + "IP-" + sn;

            case 29:
            case 30:
            case 53:
            case 54:
                return "LRPR-" + sn;

            case 226:
                return "TPSDC-" + sn;

            case 178:
                return "TPSDC-L-" + sn;

            case 82:
                return "BLNR-" + sn;

            case 18:
                return "WF" + manufacturerData.getNbOut() + "IS-" + sn;

            case 34:
                return "BL" + manufacturerData.getNbOut() + "IS-" + sn;

            case 12:
            case 35:
                return "LRBST-REACT-" + sn;

            case 116:
            case 124:
                return "LRMS-" + sn;

            case 28:
                return "LRMSWAN-" + sn;

            case 254:
                return "Taggy-" + sn;

            case 162:
                return "SmartIS-" + sn;

            // Unknown types yield an empty name, not the defaultName argument.
            default:
                return "";
        }
    }

    public boolean dataHasBeenSent() {
        // Programming counts as sent only when the sent flag is set and the last update is not
        // later than the last send. Equal timestamps count as sent.
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public void setNewCmdManual(int value) {
        mNewCmdManual = value;
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    public void onBluetoothEvent(BluetoothEvent event) {
        // Events for other products are ignored. Matching ones are re-posted on the default
        // EventBus before local handling.
        if (!event.product.equals(this))
            return;
        EventBus.getDefault().post(event);

        Bundle bundle = event.body;
        switch (event.type) {
            case 4902:
                manageBleAnswer(bundle);
                break;
            case 4906:
                BleManager.getInstance().endConnection();
                notifyError();
                break;
            case 4901: // Lecture du RSSI puis envoi des requêtes en attente
                if (bundle != null)
                    generalData.setRssi(bundle.getInt("blemanager_rssi", 0));
                // With no phase in progress, the RSSI is stored but nothing is sent.
                if (mPhase != 0) {
                    if (isRelayProduct() && isHybridProduct()) {
                        // Inserting at index 0 puts the device-selection frames ahead of every
                        // queued request, so selection is sent first.
                        mRequests.addAll(0, getFrameManager().selectDevice(this));
                    } else if (isRadioProduct() && communicationData.getParentBluetoothDevice() != null) {
                        mRequests.addAll(0, getFrameManager().selectDevice(this));
                        communicationData.setCommunicating(false);
                        // Radio frames are appended after the queued requests, so they go out
                        // last.
                        mRequests.addAll(getFrameManager().getRadio());
                    } else {
                        communicationData.setCommunicating(false);
                    }
                    BleManager.getInstance().execRequests(mRequests);
                }
                break;
            case 4908:
                BleManager.getInstance().endConnection();
                sendCommand();
                break;
            case 5020:
                handleLoraBusy(bundle);
                break;
            case 5002:
                handleProtocolChange(bundle);
                break;
            case 5021:
                handleBluetoothKeyChange(bundle);
                break;
        }
    }

    protected void sendCommand(String command) {
        TcpManager tcpManager = new TcpManager(this, communicationData.getIPAddress());

        // Battery products get one 19000 entry. Mains products get three growing entries, 1000,
        // 2000 and 4000.
        if (isBattery()) {
            tcpManager.setCommand(command, new int[]{19000});
        } else {
            tcpManager.setCommand(command, new int[]{1000, 2000, 4000});
        }
        // The TCP exchange runs on its own thread. Its answer comes back later through onTCPEvent.
        new Thread(tcpManager).start();
    }

    public void onTCPEvent(TCPEvent event) {
        if (!event.product.equals(this))
            return;
        Bundle response;
        switch (event.type) {
            case 5524737:
                String answer = event.body.getString("answer");
                // The phase decides the parser before the product type does. Phases 21/22, 7 and
                // 2/15 always use the install, borne and module parsers.
                if (mPhase == 21 || mPhase == 22)
                    response = mXmlInstall.parseXml(answer);
                else if (mPhase == 7)
                    response = mXmlBorne.parseXml(answer);
                else if (mPhase == 2 || mPhase == 15)
                    response = mXmlModule.parseXml(answer);
                else if (manufacturerData.getType() == 1  ||
                         manufacturerData.getType() == 9  ||
                         manufacturerData.getType() == 5  ||
                         manufacturerData.getType() == 13 ||
                         manufacturerData.getType() == 8  ||
                         manufacturerData.getType() == 36 ||
                         manufacturerData.getType() == 15 ||
                         manufacturerData.getType() == 14 ||
                         manufacturerData.getType() == 16 ||
                         manufacturerData.getType() == 17 ||
                         manufacturerData.getType() == 19 ||
                         manufacturerData.getType() == 20 ||
                         manufacturerData.getType() == 37 ||
                         manufacturerData.getType() == 39 ||
                         manufacturerData.getType() == 40 ||
                         manufacturerData.getType() == 41 ||
                         manufacturerData.getType() == 35 ||
                         manufacturerData.getType() == 12) {
                    response = mXmlBorne.parseXml(answer);
                } else if (manufacturerData.getType() == 67) {
                    response = mXmlAutomat.parseXml(answer);
                } else {
                    response = mXmlModule.parseXml(answer);
                }

                manageTcpAnswer(response);
                break;
            // All three of these codes end the operation through notifyError.
            case 5524738:
            case 5524753:
            case 5524754:
                notifyError();
                break;
        }
    }

    public void onHTTPEvent(HTTPEvent event) {
        if (!event.product.equals(this))
            return;

        Bundle bundle = event.body;
        // A missing result key reads as 0 and is handled as a failure.
        int resultat = bundle.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
        if (resultat == 1) { // Succès
            if (mInternetChange) { // On attend 8s avant de traiter la réponse http
                // The no-argument Handler binds to the calling thread's Looper, so this branch
                // must run on a thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manageHttpAnswer();
                    }
                }, 8000);
            } else
                manageHttpAnswer();
        } else
            notifyError();
    }

    protected void manageHttpAnswer() {
        // The flag is cleared here, so only the first answer after an internet change is delayed.
        if (mInternetChange)
            mInternetChange = false;

        // Queued URL steps are drained first. The return means the phase switch only runs once the
        // queue is empty.
        if (mURLRequests.size() != 0) {
            Runnable runnable = mURLRequests.get(0);
            mURLRequests.remove(0);
            runnable.run();
            return;
        }
        switch (mPhase) {
            case 1:
                if (isLightingProduct()) {
                    // Assumes lightingData.mLines and outputs hold at least getNbOut entries.
                    for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                        RelayLine line = lightingData.mLines[i];
                        // Empty line names get the localized label plus a 1-based index formatted
                        // with Locale.FRANCE, e.g. index 0 gives the label followed by " 1".
                        if (line.getName().length() == 0)
                            line.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1));
                    }
                } else if (isWateringProduct()) {
                    for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                        Output output = outputs.get(i);
                        if (output.getName().length() == 0)
                            output.resetName();
                    }
                }
                DataManager.getInstance().saveProduct(Product.this);
                readState();
                break;
            case 2:
                EventBus.getDefault().post(new ProductEvent(Product.this, 3));
                break;
            case 3:
            case 5:
            case 28:
                // Resetting mPhase to 0 stops later RSSI events from flushing requests for this
                // finished operation.
                this.copyStatusTo(DataManager.getInstance().getDeviceCache(Product.this));
                mPhase = 0;
                DataManager.getInstance().saveProduct(Product.this);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 4:
                mPhase = 0;
                if (isLightingProduct()) {
                    // mTimeLeft is pushed into the cache before the cache is copied back into this
                    // product, so the fresh value survives copyFieldsTo.
                    DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.mTimeLeft = lightingStatusData.mTimeLeft;
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    for (int i = 0 ; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length ; i++) {
                        // Every line whose state is not 1 gets its ON time zeroed in both this
                        // product and the cache.
                        if (DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.getState(i) != 1) {
                            lightingStatusData.setONTime(i, 0);
                            DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.setONTime(i, 0);
                        }
                    }
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                } else {
                    if (irrigationData != null) {
                        irrigationStatusData.resetEnCoursSansAlarme();
                        DataManager.getInstance().getDeviceCache(Product.this).irrigationData.copyFieldsTo(irrigationData);
                    }
                    if (outputs != null) {
                        for (int i = 0; i < outputs.size(); i++) {
                            // Assumes the cached outputs list is at least as long as outputs.
                            DataManager.getInstance().getDeviceCache(Product.this).outputs.get(i).copyFieldsTo((outputs.get(i)));
                        }
                    }
                    if (inputsData != null) {
                        DataManager.getInstance().getDeviceCache(Product.this).inputsData.copyFieldsTo(inputsData);
                        // Input ids are taken back from the cache entry by entry. The cache must
                        // hold at least as many inputs.
                        for(int i = 0; i < inputsData.mInputs.length; i++){
                            inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(Product.this).inputsData.mInputs[i].getId());
                        }
                    }
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    // Only hybrid radio products with a parent serial number are marked as
                    // communicating again.
                    if (!generalData.getParentSN().isEmpty() && Product.this.isHybridProduct() && Product.this.isRadioProduct())
                        communicationData.setCommunicating(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                }
                break;
            case 7:
                // The new name is written to both this product and the cache, and updatedAt is
                // taken from the cache so the two stay equal.
                this.generalData.setName(mNewName);
                DataManager.getInstance().getDeviceCache(Product.this).generalData.setName(mNewName);
                generalData.setUpdatedAt(DataManager.getInstance().getDeviceCache(Product.this).generalData.getUpdatedAt());
                DataManager.getInstance().saveProduct(Product.this);
                // Pas de réécriture de la configuration pour ces types
                if (manufacturerData.getType() == 1 ||
                    manufacturerData.getType() == 9 ||
                    manufacturerData.getType() == 5 ||
                    manufacturerData.getType() == 13 ||
                    manufacturerData.getType() == 8 ||
                    manufacturerData.getType() == 36 ||
                    manufacturerData.getType() == 15 ||
                    manufacturerData.getType() == 14 ||
                    manufacturerData.getType() == 117 ||
                    manufacturerData.getType() == 126 ||
                    manufacturerData.getType() == 16 ||
                    manufacturerData.getType() == 17 ||
                    manufacturerData.getType() == 19 ||
                    manufacturerData.getType() == 20 ||
                    manufacturerData.getType() == 37 ||
                    manufacturerData.getType() == 39 ||
                    manufacturerData.getType() == 40 ||
                    manufacturerData.getType() == 41 ||
                    manufacturerData.getType() == 35 ||
                    manufacturerData.getType() == 12) {
                    // For these types the rename ends the operation here. Other types continue by
                    // writing the cached configuration back.
                    DataManager.getInstance().dropCurrent(this);
                    if (!this.generalData.getParentSN().isEmpty() && this.isHybridProduct() && this.isRadioProduct())
                        this.communicationData.setCommunicating(true);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                }
                else {
                    writeConfiguration(DataManager.getInstance().getDeviceCache(Product.this));
                }

                break;
            case 8:
                mPhase = 0;
                if (isLightingProduct()) {
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    for (int i = 0 ; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length ; i++) {
                        if (DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.getState(i) != 1) {
                            lightingStatusData.setONTime(i, 0);
                            DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.setONTime(i, 0);
                        }
                    }
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                } else {
                    DataManager.getInstance().saveProduct(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                }
                break;
            case 14:
                if(mBlacklistOperation) {
                    mBlacklistOperation = false;
                    EventBus.getDefault().post(new ProductEvent(Product.this, 11));
                } else
                    EventBus.getDefault().post(new ProductEvent(Product.this, 11));
                break;
            case 15:
                DataManager.getInstance().saveProduct(Product.this);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 16:
                EventBus.getDefault().post(new ProductEvent(Product.this, 9));
                break;
            case 17:
                EventBus.getDefault().post(new ProductEvent(Product.this, 10));
                break;
            case 18:
                // The scan result picks the event: 10 when a product was detected, 9 otherwise.
                if (relayScanStatusData.estProduitDetecte()) {
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 10));
                } else
                    EventBus.getDefault().post(new ProductEvent(Product.this, 9));
                break;
            case 19:
            case 20:
            case 22:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 21:
                EventBus.getDefault().post(new ProductEvent(Product.this, 3));
                break;
            case 26:
                // mCurrentInput must be a valid index into both this product's inputs and the
                // cached inputs.
                DataManager.getInstance().getDeviceCache(Product.this).inputsData.mInputs[mCurrentInput].setCurrentRawValue(inputsData.mInputs[mCurrentInput].getCurrentRawValue());
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 27:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 12));
                break;
        }
    }
}
