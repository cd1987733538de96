/*
 * Models a product with four lighting outputs and routes each device operation over whichever link
 * is open. Every command first sets mPhase to a step number, and it then needs the device to be
 * reached by network or by web server. An XML link is used first, sending a request built by one
 * of the mXml* builders; failing that, an HTTP link starts a URL* request object; with neither
 * link, the call ends in notifyError. On HTTP, isWifiAndHttpV2() picks between the status/manual
 * endpoints and the relay endpoints, and the flag given to each request is true whenever the
 * device is not reached by network. The JSON and copy methods extend the parent's versions with
 * the lighting schedule and its live status.
 */
package fr.welmevio.solemwf.data_model.products;

import android.os.Bundle;

import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.http.traitements.URLAbortInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLRelayControl;
import fr.welmevio.solemwf.com.http.traitements.URLRelayState;
import fr.welmevio.solemwf.com.http.traitements.URLRelaycfg;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;

import org.json.JSONObject;

/**
 * Classe correspondant aux produits WF OL.
 */
public class WFOL extends Product {

    /**
     * Both constructors run DansConstructeur after the parent constructor, so the lighting models
     * it creates replace anything set up before. The parent must already have created
     * manufacturerData and generalData.
     */
    public WFOL() {
        super();
        DansConstructeur();
    }

    /**
     * Same as the default constructor, with configMode passed on to the parent.
     */
    public WFOL(boolean configMode) {
        super(configMode);
        DansConstructeur();
    }

    /**
     * Overwrites the fields with fixed sample values for demo mode. Slot times are minutes since
     * midnight, so 720 to 840 is 12×60 to 14×60, matching the inline notes.
     */
    @Override
    public void initDataForDemo(String packageName) {

        manufacturerData.setSN("4304ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("4.2.5");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setRssi(3);

        lightingData.mLines[0].mSlots[0].setTime(720, 840); // 12:00 - 14:00
        lightingData.mLines[0].mSlots[0].setDays(0x1F);
        lightingData.mLines[0].mSlots[1].setTime(1200, 1260); // 20:00 - 21:00
        lightingData.mLines[0].mSlots[1].setDays(0x60);

        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(480, 1200); // 8:00 - 20:00
        lightingData.mLines[1].mSlots[0].setDays(0x60);

        lightingStatusData.setState(0, 2, 1, 0x0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }

    /**
     * Shared constructor tail. It creates a fresh lighting schedule and status, sets product type
     * 67 with four outputs, and derives a battery voltage from level 5. Because it is public,
     * calling it again replaces the current lighting data.
     */
    public void DansConstructeur() {
        lightingData = new LightingData();
        manufacturerData.setType(67);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();
        // Données observables Générales de WF
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /** {@inheritDoc} */
    @Override
    public boolean copyFieldsTo(Product destination) {
        super.copyFieldsTo(destination);
        lightingData.copyFieldsTo(destination.lightingData);
        lightingStatusData.copyFieldsTo(destination.lightingStatusData);
        // Returns true in every case; the parent's return value is ignored.
        return true;
    }

    @Override
    public void copyStatusTo(Product destination) {
        super.copyStatusTo(destination);
        // Copies state, origin and time left for each line, up to the number of lines in this
        // product's schedule. The destination's status must therefore hold at least as many lines.
        for (int iLine = 0; iLine < lightingData.mLines.length; iLine++) {
            destination.lightingStatusData.setState(iLine, lightingStatusData.getState(iLine), lightingStatusData.getOrigin(iLine),lightingStatusData.getTimeLeft(iLine));
        }
    }

    /**
     * The lighting schedule is written into the same JSON object as the parent's fields, after
     * them; lightingStatusData is not encoded here.
     */
    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        lightingData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        lightingData.jsonIJCEncode(json);
    }

    /**
     * Lighting is decoded from the same JSON object the parent reads; lightingStatusData is not
     * decoded here.
     */
    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        lightingData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        lightingData.jsonIJCDecode(json);
    }

    /**
     * Step 2, the same step and the same requests as identificationList.
     */
    @Override
    public void identification() {
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlModule.identificationRequest());
            }
            else if (mHTTPLink != null) {
               // Inside this branch the flag is true only when the device is reached through the
               // web server and not by network.
               new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // Reads the installation identity; the HTTP request is built with false, whatever the
        // protocol version.
        mPhase = 21;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlInstall.identificationRequest());
            }
            else if (mHTTPLink != null) {
                new URLInstallation(this, false).litWFEnInstallation();
            }
            else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall() {
        // Step 22 is shared by all three exitWiFiInstall variants; this one cancels the
        // installation.
        mPhase = 22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlInstall.cancelRequest());
            }
            else if (mHTTPLink != null) {
                new URLAbortInstallation(this, false).annuleInstallation();
            }
            else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP installation) {
        mPhase = 22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                Bundle parameters = new Bundle();
                // The serial number comes from this product, and the rest comes from the access
                // point settings; the channel is sent as text.
                parameters.putString("numeroserie", manufacturerData.getSN());
                parameters.putString("nom", installation.mNom);
                parameters.putString("ssid", installation.mSSID);
                parameters.putString("canal", String.valueOf(installation.mCanal));
                parameters.putString("securite", installation.mSecurite);
                parameters.putString("motdepasse", installation.mPWD);
                sendCommand(mXmlInstall.apRequest(parameters));
            }
            else if (mHTTPLink != null) {
                new URLInstallation(this,false).installeEnAP(installation);
            }
            else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient installation) {
        mPhase = 22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                Bundle parameters = new Bundle();
                // In this variant the serial number is taken from the installation object, not
                // from manufacturerData.
                parameters.putString("numeroserie", installation.mMSN);
                parameters.putString("nom", installation.mName);
                parameters.putString("ssid", installation.mSSIDName);
                parameters.putString("motdepasse", installation.mPWD);
                sendCommand(mXmlInstall.clientRequest(parameters));
            }
           else if (mHTTPLink != null) {
                new URLInstallation(this, false).installeEnClient(installation);
            }
           else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Same dispatch as identification, also with step 2.
     */
    @Override
    public void identificationList() {
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlModule.identificationRequest());
            }
            else if (mHTTPLink != null) {
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String newName) {
        mPhase = 7;
        // The requested name is stored before the request goes out.
        mNewName = newName;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlBorne.configNameRequest(manufacturerData.getSN(), newName));
            }
            else if (mHTTPLink != null) {
                new URLInformation(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), newName);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData product, boolean blacklistOperation) {
        // Only the network path with an HTTP link is handled; web server access or an XML link
        // alone ends in notifyError. Both flags are stored before the request starts. Since this
        // branch needs isByNet(), the flag passed to the request is false.
        mPhase = 14;
        if (communicationData.isByNet()) {
            if (mHTTPLink != null) {
                mInternetChange = true;
                mBlacklistOperation = blacklistOperation;
                new URLInformation(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), product);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        // Reads the relay schedule; XML requests are keyed by the serial number.
        mPhase = 1;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlAutomat.readRequest(manufacturerData.getSN()));
            }
            else if (mHTTPLink != null) {
                new URLRelaycfg(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(final Product product) {
        // The XML path sends this product's general and lighting data together with the cached
        // copies of the same device, not the values of the product argument.
        mPhase = 4;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlAutomat.toXmlLighting(
                        DataManager.getInstance().getDeviceCache(this).manufacturerData,
                        DataManager.getInstance().getDeviceCache(this).generalData,
                        DataManager.getInstance().getDeviceCache(this).lightingData,
                        DataManager.getInstance().getDeviceCache(this).lightingStatusData,
                        generalData, lightingData));
            }
            else if (mHTTPLink != null) {
                // On HTTP, two follow-up requests are queued in mURLRequests before the schedule
                // write starts: first the live state of product is written, then it is read back.
                // The request objects are final so that the anonymous Runnables can capture them.
                if (isWifiAndHttpV2()) {
                    final URLManual URLmanual = new URLManual(this);
                    final URLStatus URLstatus = new URLStatus(this);
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            // The cache entry for product is looked up when the Runnable runs, not
                            // when it is queued.
                            URLmanual.ecriture(!communicationData.isByNet(), DataManager.getInstance().getDeviceCache(product).lightingStatusData);
                        }
                    });
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            URLstatus.lecture(!communicationData.isByNet());
                        }
                    });
                } else {
                    // Without V2, the same two-step follow-up uses the relay control and relay
                    // state endpoints.
                    final URLRelayControl controle = new URLRelayControl(this);
                    final URLRelayState etat = new URLRelayState(this);
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            controle.ecriture(!communicationData.isByNet(), DataManager.getInstance().getDeviceCache(product).lightingStatusData);
                        }
                    });
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            etat.lecture(!communicationData.isByNet());
                        }
                    });
                }
                // The schedule write itself starts at once with the lighting data of product.
                new URLRelaycfg(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), product.lightingData);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readState() {
        // Reads the live output state: V2 HTTP uses the status endpoint, and older HTTP uses the
        // relay state endpoint.
        mPhase = 3;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null) {
                sendCommand(mXmlAutomat.statusRequest(manufacturerData.getSN()));
            }
            else if (mHTTPLink != null) {
                if (isWifiAndHttpV2()) {
                    new URLStatus(this).lecture(!communicationData.isByNet());
                } else {
                    new URLRelayState(this).lecture(!communicationData.isByNet());
                }
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeLightingState(LightingStatusData state) {
        // Only HTTP is handled: with no HTTP link the call ends in notifyError, even if an XML
        // link is open.
        mPhase = 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), state);
                } else {
                    new URLRelayControl(this).ecriture(!communicationData.isByNet(), state);
                }
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }
}
