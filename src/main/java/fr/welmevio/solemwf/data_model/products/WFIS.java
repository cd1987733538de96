/*
 * Models an irrigation product on top of Product. Construction sets up its irrigation
 * configuration and status objects, and copying and JSON coding extend the base class with
 * irrigation data. Each command method first sets mPhase to a code. Then, if the communication
 * data reports a network or web-server route, it sends an XML request when mXMLLink exists, builds
 * an HTTP request object when only mHTTPLink exists, and otherwise calls notifyError. HTTP
 * requests receive !isByNet() as their flag, so that flag is true only on the web-server route.
 */
package fr.welmevio.solemwf.data_model.products;

import android.os.Bundle;

import fr.welmevio.solemwf.com.http.traitements.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.http.traitements.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.http.traitements.URLAbortInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLIrriControl;
import fr.welmevio.solemwf.com.http.traitements.URLIrriState;
import fr.welmevio.solemwf.com.http.traitements.URLIrricfg;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

/**
 * Every method here that talks to the device reports failure through notifyError instead of
 * throwing, so callers must listen for that notification rather than catch exceptions.
 */
public class WFIS extends Product {

    /**
     * Runs the base construction first, then DansConstructeur, so the irrigation objects replace
     * whatever the base class left in those fields.
     */
    public WFIS() {
        super();
        DansConstructeur();
    }

    /**
     * Same order as the no-argument constructor, passing the demo flag to Product before the
     * irrigation setup runs.
     */
    public WFIS(boolean bDemo) {
        super(bDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        // Fixed sample identity values for demo mode; nbOut is set to 6 here, replacing the 12 set
        // in DansConstructeur.
        manufacturerData.setSN("FA06ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut( (short) 6);
        manufacturerData.setVSoft("4.2.5");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setRssi(3);
        // Program 0 gets two start slots: 12*60 = 720 at slot 0 and 19*60 = 1140 at slot 1.
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);
        // Stations 0 and 1 both get 2 * 3600 = 7200 with last argument 0; station 2 below gets 5 *
        // 3600 = 18000 with last argument 1.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 3600, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 3600, 0);
        // Program 1 gets only slot 0 filled, with 15*60 = 900.
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15*60);
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 3600, 1);
        // Status sample: program 0 shown as running with 12 remaining and the sensor alert raised,
        // so demo screens have an active state to show.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    /**
     * Shared setup for both constructors. It replaces irrigationStatusData and irrigationData with
     * fresh objects, so any earlier contents of those fields are discarded.
     */
    public void DansConstructeur() {
        // The status object is created with 12, the same count that nbOut receives just below.
        irrigationStatusData=new IrrigationStatusData(12);
        irrigationData=new IrrigationData();
        manufacturerData.setType((short)18);
        manufacturerData.setNbOut((short)12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        // The battery voltage is derived from level 5 through batteryLevelToBatteryVoltage with
        // false, rather than stored as a raw value.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product A) {
        super.copyFieldsTo(A);
        irrigationData.copyFieldsTo(A.irrigationData);
        irrigationStatusData.copyFieldsTo(A.irrigationStatusData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject J) {
        super.jsonEncode(J);
        irrigationData.jsonEncode(J);
    }

    @Override
    public void jsonIJCEncode(JSONObject J) {
        super.jsonIJCEncode(J);
        irrigationData.jsonIJCEncode(J);
    }

    @Override
    public void jsonDecode(JSONObject J) {
        super.jsonDecode(J);
        irrigationData.jsonDecode(J);
    }

    @Override
    public void jsonIJCDecode(JSONObject J) {
        super.jsonIJCDecode(J);
        irrigationData.jsonIJCDecode(J);
    }

    @Override
    public void copyStatusTo(Product product) {
        super.copyStatusTo(product);
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
    }

    @Override
    public void identification() {
        // Identification uses phase 2. Over HTTP, URLInformation reads with the version flag from
        // isWifiAndHttpV2().
        mPhase=2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.identificationRequest());
            else if (mHTTPLink!=null) new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // Phase 21 marks reading the module while it is in installation mode; the HTTP path always
        // passes false to URLInstallation.
        mPhase=21;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlInstall.identificationRequest());
            else if (mHTTPLink!=null) new URLInstallation(this, false).litWFEnInstallation();
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall() {
        // Cancels installation under phase 22, the same phase used by both overloads that complete
        // installation.
        mPhase=22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlInstall.cancelRequest());
            else if (mHTTPLink!=null) new URLAbortInstallation(this, false).annuleInstallation();
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP ap) {
        // Finishes installation in access-point mode. The XML path sends the product serial from
        // manufacturerData together with the AP settings.
        mPhase=22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null){
                Bundle bundle = new Bundle();
                bundle.putString("numeroserie", manufacturerData.getSN());
                bundle.putString("nom", ap.mNom);
                bundle.putString("ssid", ap.mSSID);
                // The channel is numeric on the AP object, so String.valueOf turns it into text
                // before it goes into the Bundle, which here holds only strings.
                bundle.putString("canal", String.valueOf(ap.mCanal));
                bundle.putString("securite", ap.mSecurite);
                bundle.putString("motdepasse", ap.mPWD);
                sendCommand(mXmlInstall.apRequest(bundle));
            }
            else if (mHTTPLink!=null) new URLInstallation(this, false).installeEnAP(ap);
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient client) {
        // Finishes installation in client mode. Unlike the AP overload, the serial sent comes from
        // client.mMSN rather than from manufacturerData.
        mPhase=22;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null){
                Bundle bundle = new Bundle();
                bundle.putString("numeroserie", client.mMSN);
                bundle.putString("nom", client.mName);
                bundle.putString("ssid", client.mSSIDName);
                bundle.putString("motdepasse", client.mPWD);
                sendCommand(mXmlInstall.clientRequest(bundle));
            }
            else if (mHTTPLink!=null) new URLInstallation(this, false).installeEnClient(client);
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationList() {
        // Follows the same path and phase as identification().
        mPhase=2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.identificationRequest());
            else if (mHTTPLink!=null) new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String strName) {
        // mNewName is stored before either transport is tried, so it is set even when the method
        // ends in notifyError.
        mPhase=7;
        mNewName=strName;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlBorne.configNameRequest(manufacturerData.getSN(), strName));
            else if (mHTTPLink!=null) new URLInformation(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), strName);
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData newData, boolean blacklistOperation) {
        // Only the network route is accepted here, and only over HTTP; there is no XML path. The
        // flags are set before the request is built, and inside this branch isByNet() is true, so
        // the flag passed to ecriture is false.
        mPhase=14;
        if (communicationData.isByNet()){
            if (mHTTPLink != null) {
                mInternetChange = true;
                mBlacklistOperation = blacklistOperation;
                new URLInformation(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), newData);
            } else notifyError();

        } else {
            notifyError();
        }
    }


    @Override
    public void readConfiguration() {
        // Reads the irrigation configuration: the XML request is keyed by the serial number, and
        // the HTTP path uses URLIrricfg.
        mPhase= 1;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.readRequest(manufacturerData.getSN()));
            else if (mHTTPLink!=null) new URLIrricfg(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product temp) {
        // Sends the configuration held in temp, not this object's fields, so callers can stage
        // edits in a copy before writing them.
        mPhase=4;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.configurationRequest(temp));
            else if (mHTTPLink!=null) new URLIrricfg(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), temp);
            else notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void readState() {
        // State reads pick the request class by protocol version: URLStatus when isWifiAndHttpV2()
        // is true, and URLIrriState otherwise.
        mPhase=3;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.statusRequest(manufacturerData.getSN()));
            else if (mHTTPLink!=null) {
                if (isWifiAndHttpV2()) {
                    new URLStatus(this).lecture(!communicationData.isByNet());
                } else {
                    new URLIrriState(this).lecture(!communicationData.isByNet());
                }
            }
            else notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOn() {
        // Starting and stopping irrigation and the manual commands below all share phase 8. They
        // differ only in the request they build.
        mPhase= 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.manualOnRequest(manufacturerData.getSN()));
            else if (mHTTPLink!=null) {
                ChangeEtatIrrigation changeEtatIrrigation = new ChangeEtatIrrigation();
                changeEtatIrrigation.mbON = true;
                if (isWifiAndHttpV2()) {
                    new URLStatus(this).ecriture(!communicationData.isByNet(), changeEtatIrrigation);
                } else {
                    new URLIrriState(this).ecriture(!communicationData.isByNet(), changeEtatIrrigation);
                }
            } else notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase= 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.manualOffRequest(manufacturerData.getSN(), rainDelay));
            else if (mHTTPLink!=null) {
                ChangeEtatIrrigation changeEtatIrrigation = new ChangeEtatIrrigation();
                changeEtatIrrigation.mbON = false;
                changeEtatIrrigation.mRainDelay=rainDelay;
                if (isWifiAndHttpV2()) {
                    new URLStatus(this).ecriture(!communicationData.isByNet(), changeEtatIrrigation);
                } else {
                    new URLIrriState(this).ecriture(!communicationData.isByNet(), changeEtatIrrigation);
                }
            } else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunValveRequest( int iStationID, int iStationRunTime) {
        mPhase= 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.manualRunValveRequest(manufacturerData.getSN(), iStationID, iStationRunTime));
            else if (mHTTPLink!=null) {
                CommandeManuelleIrrigation commandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                commandeManuelleIrrigation.manuelStationDemande(iStationID, iStationRunTime);
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                } else {
                    new URLIrriControl(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                }
            } else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunProgramRequest(int iProgramID) {
        mPhase= 8;
        // iProgramID is taken as 1-based and both transports subtract one, so a caller asking for
        // program 1 sends index 0.
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)
                sendCommand(mXmlModule.manualRunProgramRequest(manufacturerData.getSN(), iProgramID-1));
            else if (mHTTPLink!=null)
            {
                CommandeManuelleIrrigation commandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                commandeManuelleIrrigation.manuelProgrammeDemande(iProgramID - 1);
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                } else {
                    new URLIrriControl(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                }
            }
            else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualStopRequest() {
        // Stop uses the same command object, with arretDemande as its only setting.
        mPhase= 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()){
            if (mXMLLink!=null)sendCommand(mXmlModule.manualStopRequest(manufacturerData.getSN()));
            else if (mHTTPLink!=null)
            {
                CommandeManuelleIrrigation commandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                commandeManuelleIrrigation.arretDemande();
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                } else {
                    new URLIrriControl(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                }
            }
            else  notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualTestValvesRequest( int iStationRunTime) {
        // Valve test sends the one run time iStationRunTime through the same two-way HTTP routing
        // as the other manual commands.
        mPhase= 8;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null)
                sendCommand(mXmlModule.manualTestValvesRequest(manufacturerData.getSN(), iStationRunTime));
            else if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation commandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                commandeManuelleIrrigation.testDemande(iStationRunTime);
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                } else {
                    new URLIrriControl(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                }
            }
            else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void resetStationAnomaly(int stationID) {
        // Clearing a station fault uses phase 5 rather than the phase 8 of the other manual
        // commands, while using the same request classes.
        mPhase= 5;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mXMLLink != null)
                sendCommand(mXmlModule.manualResetValveRequest(manufacturerData.getSN(), stationID));
            else if (mHTTPLink != null) {
                CommandeManuelleIrrigation commandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                commandeManuelleIrrigation.acquitDefautVoie(stationID);
                if (isWifiAndHttpV2()) {
                    new URLManual(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                } else {
                    new URLIrriControl(this).ecriture(!communicationData.isByNet(), commandeManuelleIrrigation);
                }
            } else notifyError();
        } else {
            notifyError();
        }
    }

}
