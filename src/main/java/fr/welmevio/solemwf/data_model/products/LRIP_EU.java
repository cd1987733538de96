/*
 * Models a six-output irrigation controller by adding irrigation program and status data to the
 * generic Product, and routes each user action over either Bluetooth frames or HTTP requests. Each
 * public action first stores a phase number in mPhase, then chooses a transport from
 * communicationData. On the Bluetooth path, mRequests is refilled with frames from mFrameManager
 * and either run at once on an open BleManager connection or left queued while a connection to
 * this product is started. On the HTTP path, mHTTPLink must be non-null; otherwise, as for any
 * unknown transport, notifyError is called.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class LRIP_EU extends Product {
    public LRIP_EU() {
        super();
        // Runs after super() returns, so the defaults written here replace whatever the base
        // constructor set in the shared data objects.
        DansConstructeur();
    }

    public LRIP_EU(boolean bluetoothDevice) {
        super(bluetoothDevice);
        // Same setup as the no-argument constructor; only the flag passed to the base class
        // differs.
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String  packageName) {
        // Demo values overwrite the constructor defaults, for example the software version "6.0.0"
        // becomes "6.0", and the output count is set to 6 again.
        manufacturerData.setSN("E606ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        // Battery level 3 is turned into a voltage through the base-class conversion, so the
        // stored field always holds a voltage, not a level.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 1140);
        // Stations 0 and 1 each get 2*3600 = 7200 on program index 0, and station 2 below gets
        // 5*3600 = 18000 on program index 1.
        irrigationData.setEUProgramForStationAtIndex(0, 2*3600, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2*3600, 0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 900);
        irrigationData.setEUProgramForStationAtIndex(2, 5*3600, 1);
        // Fills the status with a running program, a remaining duration and a raised sensor alert,
        // so demo screens have live-looking state.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    /**
     * Public, so calling it again after construction replaces irrigationData and
     * irrigationStatusData with fresh objects and drops any loaded programs. The status object is
     * sized for 6 outputs, matching setNbOut(6) below.
     */
    public void DansConstructeur() {
        irrigationStatusData = new IrrigationStatusData(6);
        irrigationData = new IrrigationData();
        // Sets programming type 1 on the irrigation data; the per-station call
        // setEUProgramForStationAtIndex used in the demo data sits on this same object.
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(230);
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product product) {
        // Base fields are copied first, then irrigation and status data go into the target's own
        // objects, so the target must already hold non-null irrigationData and
        // irrigationStatusData (true for any LRIP_EU built by a constructor here). The result is
        // always true, whatever the base call returned.
        super.copyFieldsTo(product);
        irrigationData.copyFieldsTo(product.irrigationData);
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        // Base and irrigation fields go into the same JSON object, so their keys share one
        // namespace; status data is not written, and jsonDecode reads back in the same order.
        super.jsonEncode(json);
        irrigationData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        // Same layering as jsonEncode, but for the IJC encoding of both parts.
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
    public  void copyStatusTo(Product product) {
        // Copies only the live status, leaving the target's programs untouched, unlike
        // copyFieldsTo.
        super.copyStatusTo(product);
        irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
    }

    // --------------------------------------------------------------------------------------------
    // ------------------------------------------ Bluetooth -------------------------------------------
    // --------------------------------------------------------------------------------------------
    @Override
    protected void sendCommand() {
        // Clearing first keeps frames from an earlier phase from being sent again; a phase with no
        // case here (8, 19 or 20) leaves the list empty.
        mRequests.clear();
        switch (mPhase) {
            case 1: // read configuration
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readCarac());
                mRequests.addAll(mFrameManager.readConfigV5());
                // LoRa status is requested only when this product is reached directly, not through
                // a parent Bluetooth device.
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 4: // write configuration
                // The configuration frame is built from the device cache, which holds the values
                // to write, with this product passed as well.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                // Loops over the cache's output count, so both output lists need at least that
                // many entries. For example, with 6 outputs where only output 2 was renamed,
                // exactly one writeOutputNameV5 frame is added, for index 2.
                for (int i = 0; i < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); i++) {
                    if (DataManager.getInstance().getDeviceCache(this).outputs.get(i).isDifferent(outputs.get(i))) {
                        mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(i).getName(), i));
                    }
                }
                break;

            case 3: // read status
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;

            case 13: // read security code
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 6: // write security code
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            case 7: // write name
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            case 25: // LoRa test
                mRequests.addAll(mFrameManager.testLora());
                break;

            case 2: // identification
                mRequests.addAll(mFrameManager.identificationV6());
                break;

            case 21: // identification during install
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22: // exit install
                // mNewName must be non-null here; the name frame is skipped when it matches the
                // current name, but the end-of-install frame with mNewCode and the clock update
                // are always sent.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
        }
        // When not connected, mRequests stays filled and only connect(this) is called here.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(this);
        }
    }

    // --------------------------------------------------------------------------------------------
    // ------------------------------------------ Generic ---------------------------------------
    // --------------------------------------------------------------------------------------------
    @Override
    public void identification() {
        // Phase 2 selects the identification frames in sendCommand on Bluetooth.
        mPhase = 2;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // The boolean is true only when access goes through the web server and not the net
                // route; every HTTP call below passes the same flag.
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
        mPhase = 21;
        // Goes straight to sendCommand with no transport check, so this path is Bluetooth-only.
        sendCommand();
    }

    @Override
    public void exitBleInstall(String name, int securityCode) {
        // Name and code are stored before sendCommand, because case 22 reads them from the fields.
        mPhase = 22;
        mNewName = name;
        mNewCode = securityCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int securityCode) {
        mPhase = 6;
        // sendCommand's case 6 reads the code from mNewCode, so it must be set before the call.
        mNewCode = securityCode;
        sendCommand();
    }

    @Override
    public void writeName(String name) {
        mPhase = 7;
        // Stored for the Bluetooth frame in case 7; the HTTP branch uses the argument directly.
        mNewName = name;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLConfiguration(this).postName(!communicationData.isByNet(), name);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // Program reads are only wrapped as Runnables and appended to mURLRequests; they
                // are not run here, and only the configuration read below starts at once.
                for (final URLPrograms request: URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.lecture(!communicationData.isByNet());
                        }
                    });
                }
                new URLConfiguration(this).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(final Product product) {
        mPhase = 4;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                // As in readConfiguration, program writes are deferred into mURLRequests, each
                // capturing the target product.
                for (final URLPrograms request: URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.ecriture(!communicationData.isByNet(), product);
                        }
                    });
                }
                // When nothing in the configuration differs, no request is sent and
                // manageHttpAnswer is called directly, as if the configuration write had answered.
                if (isConfigurationDifferent(product)) {
                    new URLConfiguration(this).ecriture(!communicationData.isByNet(), product);
                } else {
                    manageHttpAnswer();
                }
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void readState() {
        // Phase 3 reads status plus, for a direct link, LoRa status.
        mPhase = 3;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLStatus(this).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOn() {
        // Phase 8 has no case in sendCommand, so every manual command builds its frames inline,
        // and each adds statusV5 after the command so the reply also refreshes the status.
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5());
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation cmd = new ChangeEtatIrrigation();
                cmd.mbON = true;
                new URLStatus(this).ecriture(!communicationData.isByNet(), cmd);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriStateOff(int rainDelay) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // The rain delay is forwarded unchanged to the Bluetooth frame and to the HTTP
            // command.
            mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                ChangeEtatIrrigation cmd = new ChangeEtatIrrigation();
                cmd.mbON = false;
                cmd.mRainDelay = rainDelay;
                new URLStatus(this).ecriture(!communicationData.isByNet(), cmd);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunValveRequest(int station, int minutes) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // The Bluetooth frame takes a 1-based station and a time in seconds, while HTTP takes
            // the raw values. For example, station 0 for 10 minutes becomes station 1 and 600 in
            // the frame, but stays 0 and 10 in manuelStationDemande.
            mRequests.addAll(mFrameManager.testValvesV5(station + 1, minutes * 60));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation mCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                mCommandeManuelleIrrigation.manuelStationDemande(station, minutes);
                new URLManual(this).ecriture(!communicationData.isByNet(), mCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualRunProgramRequest(int programID) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Bluetooth receives programID as given, while HTTP gets programID - 1; for programID
            // 1 the frame carries 1 and the HTTP command carries 0.
            mRequests.addAll(mFrameManager.manualRunProgramV5(programID));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation mCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                mCommandeManuelleIrrigation.manuelProgrammeDemande(programID - 1);
                new URLManual(this).ecriture(!communicationData.isByNet(), mCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualStopRequest() {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Stop frame followed by a status read, so the reply shows the stopped state.
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation mCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                mCommandeManuelleIrrigation.arretDemande();
                new URLManual(this).ecriture(!communicationData.isByNet(), mCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void irriManualTestValvesRequest(int minutes) {
        mPhase = 8;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Minutes become seconds for the frame (5 becomes 300), while HTTP's testDemande
            // receives minutes.
            mRequests.addAll(mFrameManager.manualRunValvesV5(minutes * 60));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                CommandeManuelleIrrigation mCommandeManuelleIrrigation = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                mCommandeManuelleIrrigation.testDemande(minutes);
                new URLManual(this).ecriture(!communicationData.isByNet(), mCommandeManuelleIrrigation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void association(CommandeAssociation associationDissociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = associationDissociation;
        // Pairing is only allowed over a direct Bluetooth link; any HTTP transport or any route
        // through a parent device ends in notifyError.
        if (!communicationData.isByBluetooth() || communicationData.getParentBluetoothDevice() != null) {
            notifyError();
        } else {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie is used, so the command's list must hold
            // at least one element.
            mRequests.addAll(mFrameManager.loraPairing((mCommandeAssociationDissociation.mTblAssocieDissocie.get(0))));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        }
    }

    @Override
    public void dissociation(CommandeAssociation associationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = associationDissociation;
        // Same direct-Bluetooth rule as association; the only input read from the command is the
        // mForced flag.
        if (!communicationData.isByBluetooth() || communicationData.getParentBluetoothDevice() != null) {
            notifyError();
        } else {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        }
    }

    @Override
    public void testLora() {
        // Like the install actions, goes straight to sendCommand with no transport check, so the
        // LoRa test runs over Bluetooth only.
        mPhase = 25;
        sendCommand();
    }
}
