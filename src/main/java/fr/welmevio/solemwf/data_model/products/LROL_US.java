/*
 * Models a four-output lighting product that keeps a lighting configuration and a lighting status
 * next to the base Product data, and sends reads and writes over Bluetooth or HTTP. Each public
 * operation first stores a phase number in mPhase, plus any new name or code. Then it picks a path
 * by communication channel. Over Bluetooth, sendCommand turns the phase into a list of frames from
 * mFrameManager and hands it to BleManager. Over HTTP, URL* helper objects are started at once or
 * queued as Runnables in mURLRequests. Most operations call notifyError when no channel or HTTP
 * link fits.
 */
package fr.welmevio.solemwf.data_model.products;

import android.os.Handler;
import android.os.Looper;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;

import org.json.JSONObject;

/** LROL_US product. */
public class LROL_US extends Product
{
    /** Constructor.*/
    public LROL_US()
    {
        // DansConstructeur replaces lightingData and lightingStatusData with new objects, so each
        // instance starts with its own configuration and status.
        DansConstructeur();
    }

    /** Constructor for demo.
     * @param isDemo True for a demo result.
     */
    public LROL_US(boolean isDemo)
    {
        super(isDemo);
        // The shared setup runs after super(isDemo), so the type, output count and software
        // version it sets win over anything the base constructor set.
        DansConstructeur();
    }

    /** Init data to demo values.
     * @param packageName application package name, only passed to getDefaultName.*/
    public void initDataForDemo(String packageName)
    {
        // Fixed demo values; packageName is only used to build the name.
        manufacturerData.setSN("4F04ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");
        // In the demo, the IP address is the same string as the BLE address.
        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setRssi(3);
        lightingData.mLines[0].mSlots[0].setTime(720, 840);
        lightingData.mLines[0].mSlots[0].setDays(31);
        lightingData.mLines[0].mSlots[1].setTime(1200, 1260);
        lightingData.mLines[0].mSlots[1].setDays(0x60);
        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(480, 1200);
        lightingData.mLines[1].mSlots[0].setDays(0x60);

        // The arguments follow the order copyStatusTo uses: index, state, origin, time left. For
        // example, output 1 gets state 2, origin 1 and time left 233; all four outputs 0 to 3 are
        // set.
        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }

    /** Common initialisation called by the constructors.*/
    public void DansConstructeur()
    {
        // manufacturerData and generalData are used here without being created, so the base
        // constructor must already have built them.
        lightingData = new LightingData();
        manufacturerData.setType(79);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();
        // initDataForDemo later overwrites this with "6.0".
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        // The stored voltage is derived from battery level 5 by the base-class conversion, with
        // its flag set to false.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /** Copy data to a Product.
     * @param rcv Cible.
     * @return True if success.*/
    public boolean copyFieldsTo(Product rcv)
    {
        // Base fields are copied first, then the lighting configuration, then the status. The
        // method returns true whatever happens, and rcv must already hold non-null lightingData
        // and lightingStatusData.
        super.copyFieldsTo(rcv);
        lightingData.copyFieldsTo(rcv.lightingData);
        lightingStatusData.copyFieldsTo(rcv.lightingStatusData);

        return true;
    }

    /** Copy status to another product.
     * @param rcv Target.*/
    public void copyStatusTo(Product rcv)
    {
        // The loop bound comes from this product's line count, so the target status must accept
        // that many indexes. Only the status is copied, not the configuration.
        for(int i = 0; i < lightingData.mLines.length; i++)
            rcv.lightingStatusData.setState(i, lightingStatusData.getState(i),
                    lightingStatusData.getOrigin(i), lightingStatusData.getTimeLeft(i));
    }

    /** Encode data into JSON structure.
     * @param obj Structure where to add the data.*/
    public void jsonEncode(JSONObject obj)
    {
        // Only the base fields and the lighting configuration go into the JSON; the lighting
        // status is not encoded.
        super.jsonEncode(obj);
        lightingData.jsonEncode(obj);

    }

    /** Encode data into JSON structure for IJC.
     * @param obj Structure where to add the data.*/
    public void jsonIJCEncode(JSONObject obj)
    {
        super.jsonIJCEncode(obj);
        lightingData.jsonIJCEncode(obj);
    }

    /** Decode data contained in a JSONObject.
     * @param obj JSONObject containing data.*/
    public void jsonDecode(JSONObject obj)
    {
        // Decoding mirrors jsonEncode: base fields first, then the lighting configuration, and no
        // status.
        super.jsonDecode(obj);
        lightingData.jsonDecode(obj);
    }

    /** Decode data contained in a JSONObject.
     * @param obj JSONObject containing data.*/
    public void jsonIJCDecode(JSONObject obj)
    {
        super.jsonIJCDecode(obj);
        lightingData.jsonIJCDecode(obj);

    }

    /** Build the Bluetooth requests for the current phase and send them.*/
    protected void sendCommand()
    {
        // Clearing first keeps frames from an earlier phase from being sent again. A phase with no
        // case here leaves the list empty.
        mRequests.clear();
        switch(mPhase)
        {
            case 1: // Read configuration.
                // A configuration read sends status, clock setting and config read in that order.
                // LoRa status is added only when the device has no parent Bluetooth device.
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readConfigV5());
                if (communicationData.getParentBluetoothDevice() == null) // Not for slaves.
                {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;
            case 3: // Read state.
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice() == null) // Not for slaves.
                {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;
            case 2: // Identification.
                mRequests.addAll(mFrameManager.identificationV6());
                break;
            case 13: // Read security code.
                // Unlike the other cases, this one assigns the returned list itself, so mRequests
                // becomes that list object.
                mRequests = mFrameManager.installCodeV5();
                break;
            case 6: // Write security code.
                mRequests.addAll(mFrameManager.writeCodeV5(this.mNewCode));
                break;
            case 4: // Write configuration.
                // The frames are built from DataManager's cached copy of this product, not from
                // any argument, and a status read follows in the same batch.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.statusV5());
                break;
            case 7: // Write name.
                mRequests.addAll(mFrameManager.writeNameV6(this.mNewName));
                break;
            case 21: // Identification for install.
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 25: // Test LoRa.
                mRequests.addAll(mFrameManager.testLora());
                break;
            case 22: // Exit BLE install.
                // A name frame is sent only when the name has changed; mNewName must be non-null
                // because equals is called on it.
                if (!mNewName.equals(generalData.getName()))
                {
                    mRequests.addAll(mFrameManager.installNameV6(this.mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(this.mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
        }
        // When already connected, the list runs at once. Otherwise any current connection is ended
        // and a new one is opened to this product; the list is not passed in this branch.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
        {
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }

    /** Identification.*/
    public void identification()
    {
        // Over HTTP, the flag passed to lecture is true when the link is the web server and false
        // when it is the net. For example, with isByWebSrv and not isByNet, the flag is !false =
        // true.
        mPhase = 2;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            // Without an HTTP link, notifyError is called instead of sending anything.
            if(this.mHTTPLink != null)
            {
                URLInformation information = new URLInformation(this, isWifiAndHttpV2());
                information.lecture(!communicationData.isByNet());
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Identification, Via BLE*/
    public void identificationInstall()
    {
        // This path is Bluetooth only and does not check the channel before sending.
        mPhase = 21;
        sendCommand();
    }

    /** Exit Ble install after configuration. Via BLE
     * @param newName New name. Nothing if same.
     * @param securityCode Sécurity Code when exiting.*/
    public void exitBleInstall(String newName, int securityCode)
    {
        mPhase = 22;
        // Name and code must be stored before sendCommand, because the phase 22 case reads them.
        mNewName = newName;
        mNewCode = securityCode;
        sendCommand();
    }

    /** Security code read. Via BLE*/
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    /** security code write. Via BLE
     * @param newCode New security code.*/
    public void writeSecurityCode(int newCode)
    {
        // mNewCode is read by writeCodeV5 in the phase 6 case.
        mPhase = 6;
        this.mNewCode = newCode;
        sendCommand();
    }

    /** Product configuration read.*/
    public void readConfiguration()
    {
        mPhase = 1;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if(this.mHTTPLink != null)
            {
                // Each program read is queued as a Runnable in mURLRequests rather than run here;
                // only the configuration read below starts at once.
                for (final URLPrograms request : URLPrograms.getProgramsRequests(this))
                {
                    mURLRequests.add(new Runnable() {
                        public void run() {
                            request.lecture(!communicationData.isByNet());
                        }
                    });
                }
                URLConfiguration confRead = new URLConfiguration(this);
                confRead.lecture(!communicationData.isByNet());
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Write product name.
     * @param newName New name for the product*/
    public void writeName(String newName)
    {
        mPhase = 7;
        mNewName = newName;
        // mNewName is set before dispatch because the Bluetooth phase 7 frame reads it; the HTTP
        // path passes newName directly.
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if(this.mHTTPLink != null)
            {
                URLConfiguration confOut = new URLConfiguration(this);
                confOut.postName(!communicationData.isByNet(), newName);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Write product configuration.
     * @param product New product configuration.*/
    public void writeConfiguration(final Product product)
    {
        mPhase = 4;
        if (communicationData.isByBluetooth())
        {
            // The Bluetooth path ignores the product argument, since sendCommand builds frames
            // from the cached copy of this product.
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if(this.mHTTPLink != null)
            {
                // Four kinds of step are queued: a program write per program request, a manual
                // state POST taken from the cache of product, and a status GET. Only the
                // configuration write below may start at once.
                for(final URLPrograms request : URLPrograms.getProgramsRequests(this))
                {
                    mURLRequests.add(new Runnable() {
                        public void run()
                        {
                            request.ecriture(!communicationData.isByNet(), product);
                        }
                    });
                }
                final URLManual POST = new URLManual(this);
                mURLRequests.add(new Runnable() {
                    @Override
                    public void run() {
                        POST.ecriture(!communicationData.isByNet(),
                                DataManager.getInstance().getDeviceCache(product).
                                        lightingStatusData);
                    }
                });
                final URLStatus GET = new URLStatus(this);
                mURLRequests.add(new Runnable() {
                    @Override
                    public void run() {
                        // The status GET waits 10000 ms (10 s) on the main looper after its
                        // Runnable runs.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GET.lecture(!communicationData.isByNet());
                            }
                        }, 10000);
                    }
                });
                // When the configuration is unchanged, no configuration POST is made and
                // manageHttpAnswer is called directly.
                if(isConfigurationDifferent(product))
                {
                    URLConfiguration confOut = new URLConfiguration(this);
                    confOut.ecriture(!communicationData.isByNet(), product);
                }
                else
                {
                    manageHttpAnswer();
                }
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Read product state.*/
    public void readState()
    {
        mPhase = 3;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if(this.mHTTPLink != null)
            {
                URLStatus status = new URLStatus(this);
                status.lecture(!communicationData.isByNet());
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Association command, via Bluetooth.
     * @param associationDissociationCommand Command for (dis)association mode.*/
    public void association(CommandeAssociation associationDissociationCommand)
    {
        // Pairing uses only the first entry of mTblAssocieDissocie, so that list must not be
        // empty. Only a Bluetooth device with no parent may do this; any other case gets
        // notifyError.
        mPhase = 19;
        mCommandeAssociationDissociation = associationDissociationCommand;

        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(associationDissociationCommand.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected())
            {
                BleManager.getInstance().execRequests(mRequests);
            }
            else
            {
                // Unlike sendCommand, this branch does not call endConnection before connect.
                BleManager.getInstance().connect(this);
            }
        }
        else
        {
            notifyError();
        }
    }

    /** Dissociation command, via Bluetooth.
     * @param associationDissociationCommand Command for (dis)association mode.*/
    public void dissociation(CommandeAssociation associationDissociationCommand)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = associationDissociationCommand;

        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
        {
            mRequests.clear();
            // Unpairing passes only the mForced flag from the command.
            mRequests.addAll(mFrameManager.loraUnpairing(associationDissociationCommand.mForced));
            if (BleManager.getInstance().isConnected())
            {
                BleManager.getInstance().execRequests(mRequests);
            }
            else
            {
                BleManager.getInstance().connect(this);
            }
        }
        else
        {
            notifyError();
        }
    }

    /** test lora connection */
    public void testLora()
    {
        // Unlike association, no parent-device check happens here; phase 25 sends the LoRa test
        // frame.
        mPhase = 25;
        sendCommand();
    }

    /** Write Lighting state.*/
    public void writeLightingState(LightingStatusData lightingStatusData)
    {
        // The parameter hides the field of the same name, so the value sent is the argument. This
        // operation works only over HTTP; Bluetooth goes to notifyError.
        mPhase = 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if(this.mHTTPLink != null)
            {
                URLManual manual = new URLManual(this);
                manual.ecriture(!communicationData.isByNet(), lightingStatusData);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }
}
