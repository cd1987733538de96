/*
 * Models a four-output lighting product: the schedule lives in lightingData and the live line
 * states in lightingStatusData. Each operation sets mPhase and picks a route. Over Bluetooth,
 * sendCommand turns the phase into mFrameManager frames and runs them through BleManager,
 * reconnecting when not connected. Over net or web-server links it starts URL request objects
 * built on this product, and needs mHTTPLink to be set. Multi-step HTTP work is queued as
 * Runnables in mURLRequests, to be started by a first request or by manageHttpAnswer. Association
 * and dissociation accept only a direct Bluetooth link, and writeLightingState accepts only HTTP.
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

public class LROL_EU extends Product
{
    public LROL_EU()
    {
        super();
        DansConstructeur();
    }

    public LROL_EU(boolean forDemo)
    {
        super(forDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("4704ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");

        // The IP address field gets the same text as the BLE address in the demo data.
        communicationData.setIPAddress("C8B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setRssi(3);


        lightingData.mLines[0].mSlots[0].setTime(720, 840);
        // 31 sets bits 0 to 4 and 96 sets bits 5 and 6, matching the day comments with one bit per
        // day starting Monday.
        lightingData.mLines[0].mSlots[0].setDays(31);    // Monday to Friday
        lightingData.mLines[0].mSlots[1].setTime(1200, 1260);
        lightingData.mLines[0].mSlots[1].setDays(96);    // Saturday & Sunday

        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(480, 1200);
        lightingData.mLines[1].mSlots[0].setDays(96);    // Saturday & Sunday

        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }

    public void DansConstructeur()
    {
        // Both lighting holders are created here because the copy, JSON and status methods use
        // them without null checks.
        lightingData = new LightingData();

        manufacturerData.setType(71);
        manufacturerData.setNbOut(4);

        lightingStatusData = new LightingStatusData();

        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));

    }

    @Override
    public boolean copyFieldsTo(Product produitDestination)
    {
        // Always returns true; the destination's lightingData and lightingStatusData receive the
        // copies, so they must be non-null.
        super.copyFieldsTo(produitDestination);

        lightingData.copyFieldsTo(produitDestination.lightingData);
        lightingStatusData.copyFieldsTo(produitDestination.lightingStatusData);

        return true;
    }

    @Override
    public void copyStatusTo(Product produitDestination)
    {
        // The base status is not copied here; each line's state, origin and time left are copied,
        // one call per entry of lightingData.mLines, so the destination status needs at least that
        // many lines.
        for (int lightingIndex = 0; lightingIndex < lightingData.mLines.length; lightingIndex++)
        {
            produitDestination.lightingStatusData.setState(lightingIndex, lightingStatusData.getState(lightingIndex), lightingStatusData.getOrigin(lightingIndex), lightingStatusData.getTimeLeft(lightingIndex));
        }
    }

    @Override
    public void jsonEncode(JSONObject js)
    {
        super.jsonEncode(js);
        lightingData.jsonEncode(js);
    }

    @Override
    public void jsonIJCEncode(JSONObject js)
    {
        super.jsonIJCEncode(js);
        lightingData.jsonIJCEncode(js);
    }

    @Override
    public void jsonDecode(JSONObject js)
    {
        super.jsonDecode(js);
        lightingData.jsonDecode(js);
    }

    @Override
    public void jsonIJCDecode(JSONObject js)
    {
        super.jsonIJCDecode(js);
        lightingData.jsonIJCDecode(js);
    }


    //*****************************
    // Send Command loop
    //*****************************
    @SuppressWarnings("ConstantConditions")
    protected void sendCommand()
    {
        // Rebuilt on every call; a phase without a case leaves it empty, and the
        // execute-or-connect step still runs.
        mRequests.clear();

        switch (mPhase)
        {
            case 2: // Identification
                mRequests.addAll(mFrameManager.identificationV6());
                break;

            case 21: // Identification during install
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22: // Exit BLE install
                // Write settings
                if (!mNewName.equals(generalData.getName()))
                {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 13: // Read security code
                // mRequests is set to the returned list itself rather than filled by addAll, so
                // later clear calls act on that list.
                mRequests = mFrameManager.installCodeV5();  // !!! instCode in V5 is a read command for security code
                break;

            case 1: // Read configuration
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                // Only phase 1 reads the board configuration; phase 3 below reads the status and
                // LoRa status alone.
                mRequests.addAll(mFrameManager.readConfigV5());
                if (communicationData.getParentBluetoothDevice() == null)
                {
                    // Only if we aren't the repeater
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 3: // Read state
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice() == null)
                {
                    // Only if we aren't the repeater
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 4: // Write configuration
                // Frames come from DataManager's cached copy of this product, not from this
                // instance's fields.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.statusV5());  // Verify change: Read what is written
                break;

            case 7: // Write name
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            case 6: // Write security code
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            case 25: // Test LoRa
                mRequests.addAll(mFrameManager.testLora());
                break;
        }

        // Execute requests or connect on demand
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }
        else
        {
            // The current connection is ended before connecting again, and the built list is left
            // in mRequests.
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }


    //**********************************
    // Strategy Pattern API for Products
    //**********************************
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
                // The flag is !isByNet(), which in this branch is true only on the web-server
                // route; every HTTP request in this class gets the same flag.
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            }
            else
            {
                // A net or web-server link without mHTTPLink is an error, as is a link that is
                // neither BLE nor HTTP.
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    @Override
    public void identificationInstall()
    {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode)
    {
        mPhase   = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newCode)
    {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readConfiguration()
    {
        // Requests for the time programs, then for the lamp configuration
        mPhase = 1;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                for (final URLPrograms request: URLPrograms.getProgramsRequests(this))
                {
                    // Each program read is wrapped in a Runnable and queued rather than started;
                    // the loop variable is final so the anonymous class can capture it.
                    mURLRequests.add(new Runnable() { public void run() { request.lecture(!communicationData.isByNet()); } });
                }
                // Launch lighting request
                new URLConfiguration(this).lecture(!communicationData.isByNet());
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

    @Override
    public void writeName(String newName)
    {
        mPhase = 7;
        mNewName = newName;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                // Over HTTP the name is posted at once; mNewName, set above, is read only by the
                // BLE path in sendCommand.
                new URLConfiguration(this).postName(!communicationData.isByNet(), newName);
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


    @Override
    public void writeConfiguration(final Product cacheProduct)
    {
        mPhase = 4;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                // 1. For each program, a request
                // 2. Send manual configuration
                // 3. Read status after a delay
                // 4. If the board properties have changed, update configuration first
                for (final URLPrograms requestPrograms : URLPrograms.getProgramsRequests(this))
                {
                    // Each queued program write captures cacheProduct, which is why the parameter
                    // is final.
                    mURLRequests.add(new Runnable() { public void run() { requestPrograms.ecriture(!communicationData.isByNet(), cacheProduct); } });
                }

                final URLManual POSTManualConfiguration = new URLManual(this);
                // The manual state comes from DataManager's cache for cacheProduct, looked up when
                // the Runnable runs rather than now.
                mURLRequests.add(new Runnable() { public void run() { POSTManualConfiguration.ecriture(!communicationData.isByNet(), DataManager.getInstance().getDeviceCache(cacheProduct).lightingStatusData); } });

                final URLStatus GETStatus = new URLStatus(this);
                mURLRequests.add(new Runnable()
                {
                    public void run()
                    {
                        // When its turn comes, this step schedules the status read 10000 ms later
                        // on the main thread's looper instead of running it at once.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                GETStatus.lecture(!communicationData.isByNet());
                            }
                        }, 10000L);
                    }
                });

                // A changed configuration is posted first and the queue is not started here;
                // otherwise manageHttpAnswer starts the queue directly.
                if (isConfigurationDifferent(cacheProduct))
                {
                    URLConfiguration POST = new URLConfiguration(this);
                    POST.ecriture(!communicationData.isByNet(), cacheProduct);
                }
                else
                {
                    // Start this series of requests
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

    @Override
    public void readState()
    {
        mPhase = 3;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLStatus(this).lecture(!communicationData.isByNet());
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

    @Override
    public void association(CommandeAssociation commandeAssociation)
    {
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null)
        {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is sent, so the list must not be empty;
            // frames are built here because sendCommand has no phase 19 case.
            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else
        {
            // Never on HTTP or Repeater connection
            notifyError();
        }
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociation)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null)
        {
            mRequests.clear();
            // Dissociation sends only the mForced flag, with no entry from the association table.
            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else
        {
            // Never on HTTP or Repeater connection
            notifyError();
        }
    }


    @Override
    public void testLora()
    {
        mPhase = 25;
        // No transport check: phase 25 goes through sendCommand, so any link type ends at
        // BleManager.
        sendCommand();
    }

    @Override
    public void writeLightingState(LightingStatusData newStatus)
    {
        mPhase = 8;
        // Lighting state goes out only over HTTP; a Bluetooth link gets notifyError, and
        // sendCommand has no phase 8 case.
        if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLManual(this).ecriture(!communicationData.isByNet(), newStatus);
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
