/*
 * Handles a relay product variant whose flows match LRMB_10_EU; only the type written in
 * DansConstructeur, 0x11, differs. Operations record a phase in mPhase plus their arguments.
 * Bluetooth work is then batched into mRequests by sendCommand and run or deferred through
 * BleManager. HTTP work is delegated to the URL handler classes, chosen by the communicationData
 * flags and the presence of mHTTPLink. Relay scan status and inventory objects ride along in JSON
 * encoding and in copies.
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

public class LRMB_10_US extends Product
{


    /**
     * The no-argument superclass constructor runs implicitly before DansConstructeur, so the
     * values below take precedence over its defaults.
     */
    public LRMB_10_US()
    {
        DansConstructeur();
    }

    /**
     * Even a clone runs DansConstructeur, so it owns its own relay objects, which copyFieldsTo
     * later overwrites field by field.
     */
    public LRMB_10_US(boolean flagClone)
    {

        super(flagClone);
        DansConstructeur();

    }

    /**
     * Inventory entries are appended after the superclass fields in the same JSON object; decoding
     * mirrors this order, so any key added on one side must be read on the other.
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
     * Must run in every constructor because later methods dereference relayScanStatusData and
     * relayInventory directly. A second call would replace them with empty objects. The battery
     * voltage comes from converting level 5, with false as the second argument, through the
     * superclass helper.
     */
    public void DansConstructeur()
    {
        // initialisation des data propres au produit
        manufacturerData.setType(0x11);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false)); /* max */

        relayScanStatusData = new RelayScanStatusData();
        /** Inventaire */
        relayInventory = new RelayInventory(this);
    }

    /**
     * Needs pProduct to hold non-null relay objects, since their contents are copied in place. The
     * result is true regardless of what the superclass copy reported.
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
     * Every call clears mRequests first, so frames from an earlier phase never leak into this
     * batch. An unmatched phase sends an empty list. If BleManager is not connected, nothing runs
     * now and this product is given to connect.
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
                // With a current name of Office and a new name of Lab, the batch is the rename,
                // the end-of-install frame carrying mNewCode, then the clock; with equal names the
                // rename is skipped. A null mNewName would throw here.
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
                // The clock frames go ahead of the inventory frames in one list.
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
     * Order of checks: Bluetooth first, then the net or web server route with a non-null
     * mHTTPLink; every other case calls notifyError. The argument to lecture is true only when the
     * net route is off.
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
                    (new URLInformation(this, isWifiAndHttpV2())).lecture(! communicationData.isByNet());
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
     * This phase and those of the security code, Wi-Fi and exit-install methods go straight to
     * sendCommand without consulting communicationData, so they depend on BLE alone.
     */
    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Never uses Bluetooth; without the net or web server route it fails through notifyError.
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
     * Phase 22 needs both the new name and the new code, so they are saved into fields before the
     * frames are built.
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

    /**
     * Over HTTP the name is sent from the argument, while over Bluetooth sendCommand reads the
     * copy kept in mNewName.
     */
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
     * A blacklist operation never uses Bluetooth. The HTTP path opens only when isByNet is true,
     * not for the web server route alone, so postInternetParams always receives false. The change
     * and blacklist flags are recorded only when that request is actually started. For example,
     * blacklistOperation true with Bluetooth and the net route sends over HTTP.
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
     * Reads the inventory over HTTP only, with the same phase 15 as inventory.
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
     * Bluetooth builds a single postInventory request, with false as its first argument, from
     * index 0 of mTblAssocieDissocie, bypassing sendCommand, which has no phase 20 case. HTTP
     * passes the full command object to ecriture.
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
