/*
 * Models a device of manufacturer type 15. Each public operation sets mPhase, plus any inputs such
 * as mNewName, mNewCode or mInternetParams, and then takes one of two routes depending on the
 * transport reported by communicationData. It either calls sendCommand to build Bluetooth frames
 * or passes the request to an HTTP helper. sendCommand reads those fields, so they must be
 * assigned before it runs. Relay inventory and relay scan status objects are added on top of the
 * base Product state and take part in JSON encoding, decoding and copying.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LR_BST_AUTONOMOUS_EU extends Product
{
    /**
     * Both constructors call DansConstructeur after the superclass constructor, so the per-model
     * defaults set there overwrite any values the base class assigns.
     */
    public LR_BST_AUTONOMOUS_EU()
    {
        super();
        DansConstructeur();
    }
    public LR_BST_AUTONOMOUS_EU(boolean pWithLiveData)
    {
        super(pWithLiveData);
        DansConstructeur();
    }

    /**
     * Relay inventory fields go into the same JSON object after the base fields, and jsonDecode
     * reads them back in the same order.
     */
    @Override
    public void jsonEncode(JSONObject pJSonObject)
    {
        super.jsonEncode(pJSonObject);
        relayInventory.jsonEncode(pJSonObject);
    }

    @Override
    public void jsonDecode(JSONObject pJSonObject)
    {
        super.jsonDecode(pJSonObject);
        relayInventory.jsonDecode(pJSonObject);
    }

    /**
     * Sets type 15, zero outputs and the software version, and derives the starting battery
     * voltage from level 5. It also creates new relay objects, so calling it again would discard
     * any relay data already held.
     */
    public void DansConstructeur()
    {
        manufacturerData.setType(15);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));

        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }


    /**
     * Copies the base fields, then copies relay data into the target's own relay objects, so the
     * target must already have non-null relayScanStatusData and relayInventory. The result is true
     * whatever the base call returns.
     */
    @Override
    public boolean copyFieldsTo(Product pAutre)
    {
        super.copyFieldsTo(pAutre);

        relayScanStatusData.copyFieldsTo(pAutre.relayScanStatusData);
        relayInventory.copyFieldsTo(pAutre.relayInventory);

        return true;
    }

    /**
     * Rebuilds mRequests from scratch for the current mPhase. A phase with no case here, such as
     * 20 or 30, leaves the list empty, which is why cellularMaintenance and dissociation fill it
     * themselves.
     */
    @Override
    protected void sendCommand()
    {
        mRequests.clear();

        switch (mPhase)
        {
            // Read security code
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            // Exit install
            case 22:
                // A rename frame is added only when the new name differs from the stored one, so
                // mNewName must not be null. The install is then closed with mNewCode, and the
                // clock is set last.
                if (!mNewName.equals(generalData.getName()) )
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));

                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());

                break;

            // Write security code
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            // Write name
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            // Write internet params
            case 14:
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;

            // Inventory
            case 15:
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;

            // Identification
            case 2:
                // Identification queues the identity frames, then the cellular configuration read,
                // then the cellular status read.
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                break;

            // Write cellular configuration
            case 29:
                // The configuration written comes from the DataManager cache entry for this
                // product.
                mRequests.addAll(mFrameManager.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(this)));
                break;

            // Identification during install
            case 21:
                // Queues the same frames as phase 2, followed by the security code read that phase
                // 13 uses.
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
        }

        // Frames run at once only on an existing connection. Otherwise this call only starts a
        // connection with this product as argument, and nothing is executed here.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
        {
            BleManager.getInstance().connect(this);
        }
    }
    /**
     * Over Bluetooth the identity frames go through sendCommand. Over net or web server a
     * URLInformation read is issued if mHTTPLink exists, and every other case ends in notifyError.
     */
    @Override
    public void identification()
    {
        mPhase = 2;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInformation urlInformation = new URLInformation(this, isWifiAndHttpV2());
                // The flag is false whenever isByNet holds, so it is true only on the
                // web-server-only path.
                urlInformation.lecture(!communicationData.isByNet());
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

    /**
     * No transport check is made, and sendCommand only uses BleManager, so install identification
     * always takes the Bluetooth route.
     */
    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Unlike identification, this variant has no Bluetooth branch, so a Bluetooth-only product
     * gets notifyError.
     */
    @Override
    public void identificationList()
    {
        mPhase = 2;

        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInformation urlInformation = new URLInformation(this, isWifiAndHttpV2());
                urlInformation.lecture(!communicationData.isByNet());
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

    /**
     * Name and code are stored before sendCommand because case 22 reads them from these fields.
     */
    @Override
    public void exitBleInstall(String pName, int pCodeInstall)
    {
        mPhase = 22;
        mNewName = pName;
        mNewCode = pCodeInstall;

        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData pInternetParams, boolean blacklistOperation)
    {
        mPhase = 14;
        mInternetParams = pInternetParams;

        // Internet parameters are written only over Bluetooth and only when blacklistOperation is false.
        // Anything else is reported as an error, though mInternetParams is still stored.
        if (communicationData.isByBluetooth() && !blacklistOperation)
            sendCommand();
        else
            notifyError();

    }

    /**
     * pProduct is not used; phase 29 takes its data from the device cache instead.
     */
    @Override
    public void writeCellularConfiguration(Product pProduct)
    {
        mPhase = 29;
        sendCommand();
    }

    /**
     * Phase 30 has no case in sendCommand, so the maintenance frames are built here and sent with
     * the same connect-or-execute choice.
     */
    @Override
    public void cellularMaintenance(int maintenanceOperation)
    {
        mPhase = 30;

        if (communicationData.isByBluetooth() )
        {
            mRequests.clear();

            mRequests.addAll(mFrameManager.cellularMaintenance(maintenanceOperation));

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


    @Override
    public void writeSecurityCode(int pCodeInstall)
    {
        mPhase = 6;
        mNewCode = pCodeInstall;

        sendCommand();
    }

    /**
     * The Bluetooth path reads mNewName inside sendCommand, while the HTTP path posts pName
     * directly.
     */
    @Override
    public void writeName(String pName)
    {
        mPhase = 7;
        mNewName = pName;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLConfiguration configuration = new URLConfiguration(this);
                configuration.postName(!communicationData.isByNet(), pName);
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

    /* Lecture inventaire */

    @Override
    public void inventory()
    {
        // Follows the same transport choice as identification, with URLInventory on the HTTP side.
        mPhase = 15;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInventory inventory = new URLInventory(this, isWifiAndHttpV2());
                inventory.lecture(!communicationData.isByNet());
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

    /**
     * HTTP only: a Bluetooth-only product gets notifyError.
     */
    @Override
    public void inventoryList()
    {
        mPhase = 15;

        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInventory inventory = new URLInventory(this, isWifiAndHttpV2());
                inventory.lecture(!communicationData.isByNet());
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

    /* Edition inventaire */

    @Override
    public void dissociation(CommandeAssociation pCommandeAssociationDissociation)
    {
        // Over Bluetooth only the first entry of mTblAssocieDissocie is sent, as a postInventory
        // frame with false, so that list needs at least one entry. Over HTTP the whole command is
        // passed to URLInventory.
        mPhase = 20;
        mCommandeAssociationDissociation = pCommandeAssociationDissociation;

        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.postInventory(false, mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            if (BleManager.getInstance().isConnected())
            {
                BleManager.getInstance().execRequests(mRequests);
            }
            else
            {
                BleManager.getInstance().connect(this);
            }
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLInventory inventory = new URLInventory(this, isWifiAndHttpV2());
                inventory.ecriture(!communicationData.isByNet(), pCommandeAssociationDissociation);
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
