/*
 * Drives one relay product model over Bluetooth or HTTP and keeps its relay inventory alongside
 * the shared product state. Each public operation stores a phase number in mPhase and any
 * arguments in fields. It then either calls sendCommand, which turns that phase into frames from
 * mFrameManager and hands them to the BleManager singleton, or starts an HTTP exchange through
 * URLInformation, URLConfiguration or URLInventory. Construction, JSON encoding and field copying
 * extend the superclass versions with the relay scan status and inventory objects that
 * DansConstructeur creates.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_10_EU extends Product
{
    /**
     * The implicit superclass constructor runs first, so the product-specific values set by
     * DansConstructeur override whatever defaults it leaves.
     */
    public LRMB_10_EU()
    {
        DansConstructeur();
    }

    /**
     * Passes the clone flag up, then still runs the same setup, so a clone also gets fresh scan
     * status and inventory objects before copyFieldsTo fills them.
     */
    public LRMB_10_EU(boolean flagClone)
    {

        super(flagClone);
        DansConstructeur();

    }



    /**
     * Superclass fields are written first, then the relay inventory adds its own entries to the
     * same object; jsonDecode reads them back in the same order, so the two methods must change
     * together.
     */
    @Override
    public void jsonEncode(final JSONObject pJSONObject)
    {
        super.jsonEncode(pJSONObject);

        relayInventory.jsonEncode(pJSONObject);
    }


    @Override
    public void jsonDecode(final JSONObject pJSONObject)
    {
        super.jsonDecode(pJSONObject);

        relayInventory.jsonDecode(pJSONObject);
    }


    /**
     * Sets this model's identity and defaults, and creates the two relay objects that jsonEncode,
     * jsonDecode and copyFieldsTo use without null checks. Calling it again replaces both objects
     * and drops any inventory already loaded. The battery voltage is derived from level 5 through
     * the superclass conversion, not stored as a literal.
     */
    public void DansConstructeur()
    {
        // initialisation des data propres au produit
        manufacturerData.setType(0x10);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false)); /* max */

        relayScanStatusData = new RelayScanStatusData();
        /** Inventaire */
        relayInventory = new RelayInventory(this);
	}

    /**
     * Copies into the target's existing relay objects rather than assigning references, so
     * pProduct must have been built by a constructor that ran DansConstructeur. Returns true
     * whatever the superclass call returned.
     */
    @Override
    public boolean copyFieldsTo(Product pProduct)
    {
        super.copyFieldsTo(pProduct);
        relayScanStatusData.copyFieldsTo(pProduct.relayScanStatusData);
        relayInventory.copyFieldsTo(pProduct.relayInventory);

        return true;
    }

  /**
   * Rebuilds mRequests from scratch for the phase last stored by a public method; a phase with no
   * case here, such as 20, leaves the list empty. When the link is down, the requests stay in
   * mRequests and this product is passed to connect instead.
   */
  @Override
    protected void sendCommand()
    {
        mRequests.clear();
		switch (mPhase)
		{
			case 2: // identification
                mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
				break;
            case 21: // identification install
                mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
                mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 13: // security code read
                mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 6: // security code write
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;
            case 22: // exit BLE install
                // The name frame is added only when the name changes. With current name Kitchen
                // and mNewName Kitchen, only the end-of-install and clock frames are queued.
                // mNewName must not be null here.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
			case 7: // name write
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			case 14: // internet params write
				mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
				break;
            case 23: // WiFi config
                mRequests.addAll(mFrameManager.writeWiFiConfig(mNewName, mHotspot, mPassword));
                break;
            case 24: // WiFi hotspots
                mRequests.addAll(mFrameManager.getHotspots());
                break;
			case 15: // inventory
				// The clock is set before the inventory request, within the same batch.
				mRequests.addAll(mFrameManager.setTimeV6());
				mRequests.addAll(mFrameManager.getInventory());
				break;
		}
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
     * Bluetooth takes priority; otherwise the net or web server route needs an HTTP link. The
     * lecture flag is the negation of isByNet, so it is true only when the web server route is
     * active without the net route.
     */
    @Override
    public void identification()
    {
        mPhase = 2;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            if (communicationData.isByNet() || communicationData.isByWebSrv())
            {
                if (mHTTPLink != null)
                {
                    (new URLInformation(this,isWifiAndHttpV2())).lecture(! communicationData.isByNet());
                }
                else
                {
                    notifyError();
                }
            }
            else
                notifyError();
        }
    }

    /**
     * Like the other install and Wi-Fi setup methods below, this skips the transport check and
     * always goes through sendCommand, so it only reaches the product over Bluetooth.
     */
    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Same HTTP path as identification but with no Bluetooth branch, so a product reachable only
     * by Bluetooth gets notifyError.
     */
    @Override
    public void identificationList()
    {
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                (new URLInformation(this, isWifiAndHttpV2())).lecture(! communicationData.isByNet());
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
     * Both values are stored before sendCommand because phase 22 reads them from the fields, not
     * from arguments.
     */
    @Override
    public void exitBleInstall(String pNewName, int pNewCode)
    {
        mPhase = 22;
        mNewName = pNewName;
        mNewCode = pNewCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int pNewCode)
    {
        mPhase = 6;
        mNewCode = pNewCode;
        sendCommand();
    }

    @Override
    public void wifiConfig(String pNewName, Hotspot pHotspot, String pPassword)
    {
        mPhase = 23;
        mNewName = pNewName;
        mHotspot = pHotspot;
        mPassword = pPassword;
        sendCommand();
    }

    @Override
    public void getHotspots()
    {
        mPhase = 24;
        sendCommand();
    }

    @Override
    public void writeName(String pNewName)
    {
        mPhase = 7;
        mNewName = pNewName;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                (new URLConfiguration(this)).postName(! communicationData.isByNet(), pNewName);
            }
            else
            {
                notifyError();
            }
        }
        else notifyError();
    }



    /**
     * Bluetooth is used only for a non-blacklist write. A blacklist write, or any write without
     * Bluetooth, needs the net route, and the web server route alone ends in notifyError. For
     * example, Bluetooth with blacklistOperation true and no net route gives notifyError. On the
     * HTTP branch isByNet is true, so the flag passed to postInternetParams is always false, and
     * only there are mInternetChange and mBlacklistOperation set.
     */
    @Override
    public void writeInternetParams(GeneralData pInternetParams, boolean blacklistOperation)
    {
        mPhase = 14;
        mInternetParams = pInternetParams;
        if (communicationData.isByBluetooth() && ! blacklistOperation)
        {
            sendCommand();
        }
        else
        if (communicationData.isByNet())
        {
            if (mHTTPLink != null)
            {
                mInternetChange = true;
                mBlacklistOperation = blacklistOperation;
                (new URLConfiguration(this)).postInternetParams(! communicationData.isByNet(), pInternetParams);
            }
            else
            {
                notifyError();
            }
        }
        else notifyError();
    }

    @Override
    public void inventory()
    {
        mPhase = 15;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else
        {
            if (communicationData.isByNet() || communicationData.isByWebSrv())
            {
                if (mHTTPLink != null)
                {
                    (new URLInventory(this, isWifiAndHttpV2())).lecture(! communicationData.isByNet());
                }
                else
                {
                    notifyError();
                }
            }
            else
                notifyError();
        }
    }

    /**
     * HTTP-only twin of inventory, using the same phase 15, with no Bluetooth branch.
     */
    @Override
    public void inventoryList()
    {
        mPhase = 15;
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                (new URLInventory(this, isWifiAndHttpV2())).lecture(! communicationData.isByNet());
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
     * Phase 20 has no case in sendCommand, so the Bluetooth branch fills mRequests itself. Only
     * the entry at index 0 of mTblAssocieDissocie goes into the frame, while the HTTP branch hands
     * the whole command to ecriture.
     */
    @Override
    public void dissociation(CommandeAssociation pCommandeAssociationDissociation)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = pCommandeAssociationDissociation;

        if (communicationData.isByBluetooth())
        {
            mRequests.clear();

            mRequests.addAll(mFrameManager.postInventory(false, pCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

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
            if (communicationData.isByNet() || communicationData.isByWebSrv())
            {
                if (mHTTPLink != null)
                {
                    (new URLInventory(this, isWifiAndHttpV2())).ecriture(! communicationData.isByNet(), pCommandeAssociationDissociation);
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
}
