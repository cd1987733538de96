/*
 * Models a six-output irrigation controller on top of Product. It adds program data
 * (irrigationData) and live run status (irrigationStatusData) to the base manufacturer, general
 * and communication data. It differs from WFIP_EU only in its type code and demo serial. Both
 * constructors finish with DansConstructeur, which creates the irrigation objects. Each device
 * operation sets mPhase, fails through notifyError unless the net or web-server route is enabled,
 * then prefers the XML link over the HTTP link, failing when neither exists; HTTP calls choose
 * endpoint classes by isWifiAndHttpV2.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.http.traitements.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLIrriControl;
import fr.welmevio.solemwf.com.http.traitements.URLIrriState;
import fr.welmevio.solemwf.com.http.traitements.URLIrricfg;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WFIP_US extends Product {

    /**
     * The implicit base constructor runs first, then the irrigation objects and identity fields
     * are installed.
     */
    public WFIP_US() {
        DansConstructeur();
    }

    /**
     * The demo flag reaches the base class before DansConstructeur writes into manufacturerData
     * and generalData.
     */
    public WFIP_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
// Données protocoles spécifiques du produit
        manufacturerData.setSN("FA06ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("1.17");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
// Données générales du produit
        generalData.setName(getDefaultName(packageName));
        // Demo battery level is 3, against the level 5 set at construction.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));

        generalData.setRssi(3);
// Les données spécifiques du produit
// Programmes
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);

        // Start times are hours times 60: 12 * 60 stores 720 and 19 * 60 stores 1140.
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        // Durations are hours times 3600, here 7200; the last argument 0 matches program slot 0
        // configured above.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 60 * 60, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 60 * 60, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);
        // Station 2 is given 18000, from 5 * 60 * 60, with last argument 1 matching program slot
        // 1.
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 60 * 60, 1);

        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    /**
     * Creates new irrigation objects, so a second call drops any data already loaded into them.
     * Status is sized 6, the same as the output count written to manufacturerData.
     */
    public void DansConstructeur() {
        irrigationStatusData = new IrrigationStatusData(6);
        irrigationData = new IrrigationData();

        // Type code 250 is the one field here that differs from WFIP_EU, which writes 242.
        manufacturerData.setType(250);
        manufacturerData.setNbOut(6);
        generalData.setPowerSourceType(defaultPowerSourceType());

        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Copies the base fields first, then program data and status into objects the target must
     * already hold, or a NullPointerException follows. The result is always true.
     */
    public boolean copyFieldsTo(Product GabaritCopy) {
        super.copyFieldsTo(GabaritCopy);
        irrigationData.copyFieldsTo(GabaritCopy.irrigationData);
        irrigationStatusData.copyFieldsTo(GabaritCopy.irrigationStatusData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        irrigationData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        irrigationData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        irrigationData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        irrigationData.jsonIJCDecode(json);
    }

    @Override
    public void copyStatusTo(Product dest) {
        super.copyStatusTo(dest);
        irrigationStatusData.copyFieldsTo(dest.irrigationStatusData);
    }

    @Override
    public void identification() {
        mPhase = 2;

        // Past this test at least one route is on, so !isByNet() is true only when the web-server
        // route alone is enabled; every HTTP handler here receives that flag.
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            mPhase = 0;
            EventBus.getDefault().post(new ProductEvent(this, 3));
        } else if (mHTTPLink != null) {
            new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String lName) {
        mPhase = 7;
        mNewName = lName;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            // This request comes from mXmlBorne; every other XML request in this class comes from
            // mXmlModule.
            sendCommand(mXmlBorne.configNameRequest(manufacturerData.getSN(), lName));
        } else if (mHTTPLink != null) {
            new URLInformation(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), lName);
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.readRequest(manufacturerData.getSN()));
        } else if (mHTTPLink != null) {
            new URLIrricfg(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product mGabaritModified) {
        mPhase = 4;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.configurationRequest(mGabaritModified));
        } else if (mHTTPLink != null) {
            new URLIrricfg(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), mGabaritModified);
        } else {
            notifyError();
        }
    }

    @Override
    public void readState() {
        mPhase = 3;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.statusRequest(manufacturerData.getSN()));
        } else if (mHTTPLink != null) {
            if (isWifiAndHttpV2()) {
                new URLStatus(this).lecture(!communicationData.isByNet());
            } else {
                new URLIrriState(this).lecture(!communicationData.isByNet());
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOn() {
        mPhase = 8;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualOnRequest(manufacturerData.getSN()));
        } else if (mHTTPLink != null) {
            // The on flag travels in a ChangeEtatIrrigation written by URLStatus or URLIrriState,
            // chosen by the v2 rule.
            ChangeEtatIrrigation mEtat = new ChangeEtatIrrigation();
            mEtat.mbON = true;
            if (isWifiAndHttpV2()) {
                new URLStatus(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriState(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase = 8;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualOffRequest(manufacturerData.getSN(), rainDelay));
        } else if (mHTTPLink != null) {
            ChangeEtatIrrigation mEtat = new ChangeEtatIrrigation();
            mEtat.mbON = false;
            mEtat.mRainDelay = rainDelay;
            if ((mHTTPLink != null) && (isWifiAndHttpV2())) {
                new URLStatus(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriState(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunValveRequest(int stationIndice, int lDuration) {
        mPhase = 8;

        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualRunValveRequest(manufacturerData.getSN(), stationIndice, lDuration));
        } else if (mHTTPLink != null) {
            // The command object takes the v2 flag, is filled by manuelStationDemande, then is
            // written by URLManual or URLIrriControl.
            CommandeManuelleIrrigation mEtat = new CommandeManuelleIrrigation(isWifiAndHttpV2());
            mEtat.manuelStationDemande(stationIndice, lDuration);
            if (isWifiAndHttpV2()) {
                new URLManual(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriControl(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunProgramRequest(int mDataBlockId) {
        mPhase = 8;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualRunProgramRequest(manufacturerData.getSN(), mDataBlockId - 1));
        } else if (mHTTPLink != null) {
            CommandeManuelleIrrigation mEtat = new CommandeManuelleIrrigation(isWifiAndHttpV2());
            mEtat.manuelProgrammeDemande(mDataBlockId - 1);
            if (isWifiAndHttpV2()) {
                new URLManual(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriControl(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualStopRequest() {
        mPhase = 8;

        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualStopRequest(manufacturerData.getSN()));
        } else if (mHTTPLink != null) {
            CommandeManuelleIrrigation mEtat = new CommandeManuelleIrrigation(isWifiAndHttpV2());
            mEtat.arretDemande();
            if (isWifiAndHttpV2()) {
                new URLManual(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriControl(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualTestValvesRequest(int lNbMinutesByValve) {
        mPhase = 8;
        if ((!communicationData.isByNet()) && (!communicationData.isByWebSrv())) {
            notifyError();
        } else if (mXMLLink != null) {
            sendCommand(mXmlModule.manualTestValvesRequest(manufacturerData.getSN(), lNbMinutesByValve));
        } else if (mHTTPLink != null) {
            CommandeManuelleIrrigation mEtat = new CommandeManuelleIrrigation(isWifiAndHttpV2());
            mEtat.testDemande(lNbMinutesByValve);
            if (isWifiAndHttpV2()) {
                new URLManual(this).ecriture(!communicationData.isByNet(), mEtat);
            } else {
                new URLIrriControl(this).ecriture(!communicationData.isByNet(), mEtat);
            }
        } else {
            notifyError();
        }
    }
}
