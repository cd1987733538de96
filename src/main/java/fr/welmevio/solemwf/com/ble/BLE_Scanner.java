/*
 * Runs a repeating Bluetooth LE scan and turns matching advertisements into products held by
 * DataManager. A single instance owns a background HandlerThread, and every scan start and stop is
 * posted to it. startBLEScanDevices schedules a restart runnable that stops the scan, waits
 * SCAN_PAUSE and starts again, so scanning cycles until stopBLEScanDevices clears the queue.
 * Results from either the API 18 or the API 21 callback are parsed into a BLEDiscoveredDevices
 * record and typed by matching the advertised service UUID. The record is then merged into the
 * DataManager product list and nearby list, and a BluetoothEvent is posted on EventBus when the
 * product changed. A receiver for adapter state changes stops scanning and resets Bluetooth flags
 * when the adapter turns off, and starts scanning again when it turns on while the app is in the
 * foreground.
 */
package fr.welmevio.solemwf.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Obtained only through getInstance, since the private constructor starts a thread and registers a
 * receiver.
 */
public class BLE_Scanner {

    private static BLE_Scanner instance;
    /**
     * Milliseconds a scan runs before mRunnableRestart stops it, used as the postDelayed delay.
     */
    private int SCAN_DURATION = 10000;
    /**
     * Milliseconds between stopping and restarting the scan in each cycle.
     */
    private int SCAN_PAUSE = 1000;
    /**
     * Handler on the BluetoothScan HandlerThread; posting every start and stop here runs them one
     * at a time in call order.
     */
    private Handler handler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Callback for the API 18 startLeScan path; it stays null below API 18 or when no
     * BluetoothManager is available.
     */
    private BluetoothAdapter.LeScanCallback BLEScanCallback;
    /**
     * Callback for the API 21 BluetoothLeScanner path; the same object is passed to flush and stop
     * that scan.
     */
    private ScanCallback lollipopBLEScanCallback;
    /**
     * Set by the runnables on handler and cleared by onScanFailed; both callbacks drop results
     * while it is false, so advertisements that arrive after a stop are ignored.
     */
    private Boolean isScanning;


    private BLE_Scanner(){
        // The thread is started before getLooper so that the handler is bound to a running looper.
        HandlerThread handlerThread = new HandlerThread("BluetoothScan");
        handlerThread.start();
        Looper looper =  handlerThread.getLooper();
        handler = new Handler(looper);

        mBluetoothAdapter = null;
        isScanning = false;

        mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        // mBluetoothAdapter is only assigned here; if it stays null, startBLEScanDevices returns
        // without scanning.
        if (mBluetoothManager != null && Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            BLEScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (isScanning) {
                        traiteAdvertisement(device, rssi, scanRecord);
                    }
                }
            };
        }

        if (Build.VERSION.SDK_INT >= 21) {
            lollipopBLEScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (isScanning) {
                        traiteScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failed scan clears the flag and removes every queued runnable, including
                    // the pending restart, so the cycle ends until startBLEScanDevices is called
                    // again.
                    isScanning = false;
                    handler.removeCallbacksAndMessages(null);
                }
            };
        }

        // One cycle step. stopBLEScan empties the handler queue first, so the delayed start must
        // be posted after it or it would be removed. That start then schedules the next restart,
        // giving SCAN_DURATION of scanning and SCAN_PAUSE of rest, repeatedly.
        mRunnableRestart = new Runnable() {
            @Override
            public void run() {
                stopBLEScan();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBLEScanDevices();
                    }
                }, SCAN_PAUSE);
            }
        };

        // Receives adapter state broadcasts; onReceive runs on the main thread, so each new
        // Handler() posts to the main looper and the work runs after onReceive returns.
        mBtaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Stops only a scan marked as running; stopBLEScan also
                                    // cancels the pending restart.
                                    if (isScanning) {
                                        stopBLEScan();
                                    }
                                    // Locks the shared device list while clearing each product's
                                    // Bluetooth flag, so other code synchronizing on the same list
                                    // does not see it mid-update.
                                    synchronized (DataManager.getInstance().getDevicesList()) {
                                        for (Product product : DataManager.getInstance().getDevicesList()) {
                                            product.communicationData.setByBluetooth(false);
                                        }
                                    }
                                    // The nearby list is emptied because the adapter is off, and
                                    // event code 3 is posted with no product.
                                    DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
                                    EventBus.getDefault().post(new BluetoothEvent(null, 3, null));
                                }
                            });
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;

                        case BluetoothAdapter.STATE_ON:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Scanning restarts only in the foreground, but the code 2
                                    // event is posted either way.
                                    if (App.getInstance().isInForeground) {
                                        startBLEScanDevices();
                                    }
                                    EventBus.getDefault().post(new BluetoothEvent(null, 2, null));
                                }
                            });
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }

                }
            }
        };

        // Registered on the application context for the lifetime of the singleton.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(mBtaReceiver,intentFilter);

    }

    /**
     * Lazily builds the single instance on the first call; that first call starts the scan thread
     * and registers the receiver.
     */
    public static BLE_Scanner getInstance(){
        if (instance == null) {
            instance = new BLE_Scanner();
        }
        return instance;
    }


    private Runnable mRunnableRestart;
    private final BroadcastReceiver mBtaReceiver;


    /**
     * Starts a scan cycle and returns isScanning as it stands at the time of the call; the posted
     * runnable updates the flag afterwards on the handler thread.
     */
    public boolean startBLEScanDevices() {

        // This is the standard Bluetooth scanner
        if (!BLEUtilitaires.isBluetoothLEStarted(App.getInstance()) || (mBluetoothAdapter == null)) {
            // nothing to do. Bluetooth is off or unavailable
            return isScanning;
        }

             // Queues the first restart SCAN_DURATION after the start; each run of
             // mRunnableRestart comes back here and queues the next one.
             handler.postDelayed(mRunnableRestart, SCAN_DURATION);

        handler.post(new Runnable() {
            @Override
            public void run() {
                 // API >= 21
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                     // An empty filter list reports every advertiser; device selection happens
                     // later in productTypeFromAdvertise.
                     ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
                     ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                     // Low latency mode scans continuously for the fastest discovery, at a higher
                     // power cost.
                     scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                     ScanSettings scanSettings = scanSettingsBuilder.build();
                     // This path uses the default adapter rather than mBluetoothAdapter.
                     BluetoothAdapter.getDefaultAdapter()
                             .getBluetoothLeScanner()
                             .startScan(scanFilters, scanSettings, lollipopBLEScanCallback);
                     isScanning = true;

                // API >= 18
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // startLeScan returns false when the scan could not start, and isScanning then
                    // stays false.
                    boolean scanStarted = mBluetoothAdapter.startLeScan(BLEScanCallback);
                    if (scanStarted) {
                        isScanning = true;
                    } else {
                        isScanning = false;
                    }

                } else {

                    // Below API 18 there is no LE scan, so the flag stays false.
                    isScanning = false;
                }

            }
        });

        return isScanning;
    }

    /**
     * Cancels every queued runnable on handler, including a pending restart or start, then posts
     * the stop so it runs after any runnable already executing.
     */
    private void stopBLEScan() {

        handler.removeCallbacksAndMessages(null);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A second stop finds the flag false and does nothing.
                if (isScanning) {

                    // API >= 21
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter()
                                .getBluetoothLeScanner();
                        if (bluetoothLeScanner != null) {
                            // Exceptions from the platform scanner are swallowed, and the flag is
                            // cleared either way.
                            try {
                                // Flushing before stopScan delivers batched results while
                                // isScanning is still true, so they are still processed.
                                bluetoothLeScanner.flushPendingScanResults(lollipopBLEScanCallback);
                                bluetoothLeScanner.stopScan(lollipopBLEScanCallback);
                            } catch (Exception ignored) {
                            }
                        }

                        // API >= 18
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        try {
                            mBluetoothAdapter.stopLeScan(BLEScanCallback);
                        } catch (Exception ignored) {
                        }
                    }

                    isScanning = false;
                }
            }
        });
    }

    /**
     * Because stopBLEScan clears the handler queue, this also ends the restart cycle until
     * startBLEScanDevices is called again.
     */
    public void stopBLEScanDevices() {
        stopBLEScan();
    }



    /**
     * Maps a DFU advertising name to a product type by exact, case-sensitive match; any other name
     * returns 0, which makes the caller drop the advertisement.
     */
    protected int typeFromDFUName(String partnerName, ArrayList<byte[]> data){

        int type = 0;

        if (partnerName.equals("DFU-BL")){
            type = 82;
        } else if (partnerName.equals("DFU-BLIS")){
            type = 34;
        } else if (partnerName.equals("DFU-BLIP")){
            type = 226;
        } else if (partnerName.equals("DFU-BLOL")){
            type = 66;
        } else if (partnerName.equals("DFU-LRIP")){
            type = 230;
        } else if (partnerName.equals("DFU-LRIP-US")){
            type = 238;
        } else if (partnerName.equals("DFU-LRFL")){
            type = 117;
        } else if (partnerName.equals("DFU-LRFL-US")){
            type = 126;
        } else if (partnerName.equals("DFU-LRMS")){
            type = 116;
        } else if (partnerName.equals("DFU-LRMS-US")){
            type = 124;
        } else if (partnerName.equals("DFU-SMART-IS")){
            type = 162;
        } else if (partnerName.equals("DFU-SJ")){
            type = 178;
        } else if (partnerName.equals("DFU-LRIPFL")){
            type = 214;
        } else if (partnerName.equals("DFU-LRIPFL-US")){
            type = 222;
        } else if (partnerName.equals("DFU-LRIS")){
            type = 38;
        } else if (partnerName.equals("DFU-LRIS-US")){
            type = 46;
        }else if (partnerName.equals("DFU-LRIPWAN")){
            type = 26;
        } else if (partnerName.equals("DFU-LRAG")){
            type = 102;
        } else if (partnerName.equals("DFU-LRAG-US")){
            type = 110;
        }else if (partnerName.equals("DFU-LROL")){
            type = 71;
        }else if (partnerName.equals("DFU-LROL-US")){
            type = 79;
        }else if (partnerName.equals("DFU-LRPM")){
            type = 31;
        }else if (partnerName.equals("DFU-LRPM-US")){
            type = 32;
        }else if (partnerName.equals("DFU-LRPR")){
            type = 29;
        }else if (partnerName.equals("DFU-LRPR-US")){
            type = 30;
        }else if (partnerName.equals("DFU-LRPRAG")){
            type = 53;
        }else if (partnerName.equals("DFU-LRPRAG-US")){
            type = 54;
        } else if (partnerName.equals("DFU-LRMSWAN")) {
            type = 28;
        }else if (partnerName.equals("DFU-BLE")) {
            // For the generic DFU-BLE name, the type comes from manufacturer data: each entry
            // longer than 11 bytes supplies its second-to-last byte, and the last such entry with
            // a known type wins.
            for (byte[] byteAlias : data) {
                if (byteAlias.length > 11) {
                    // Formatting as two hex digits and then parsing turns the signed byte into a
                    // value from 0 to 255; for example, byte -2 gives "FE" and then 254.
                    String hexaValue = String.format("%02X", byteAlias[byteAlias.length - 2]);
                    int aliasType = Integer.parseInt(hexaValue, 16);
                    // The product is created only to read its manufacturer type; a null result
                    // leaves type unchanged.
                    Product newTmpProduct = DataManager.getInstance().createProductWithManufacturerType(aliasType);
                    if (newTmpProduct!=null){
                        type = newTmpProduct.manufacturerData.getType();
                    }
                }
            }
        }

        return type;
    }


    /**
     * Returns the product type for an advertised service UUID, or 0 when nothing matches. It first
     * scans all available category types for one whose service UUID equals the advertised one.
     * Then, for a DFU UUID, it looks the type up by name through typeFromDFUName.
     */
    private int productTypeFromAdvertise(UUID uuidFromData, String partnerName, ArrayList<byte[]> data){

        int type = 0;

        UUID BLEUUID;
        UUID BLEDfuUUID = BleUUID.UUID_WELMEVIO_DFU;

        // Service UUIDs are derived for each candidate type from the client ID.
        BleUUID bleUuid = new BleUUID(App.getInstance().getClientID());

        UUID zeroUUID = new UUID(0,0);

        // Ignore UUID 0
        if (uuidFromData.equals(zeroUUID)){
            return type;
        }

        // Search for a valid WF device
        for (Product.ProductCategory productCategory : WFBLUtils.getAvailableProductCategories()){
            // The first matching candidate wins, so categories and types are checked in the order
            // WFBLUtils returns them.
            for (Integer candidateType : productCategory.getTypes()){
                BLEUUID = bleUuid.getServiceUUID(candidateType);
                if (uuidFromData.equals(BLEUUID)){
                    type = candidateType;
                    return type;
                }
            }
        }


        // If not found
        // Try the DFU
        if (uuidFromData.equals(BLEDfuUUID) || uuidFromData.equals(BleUUID.UUID_SECURED_DFU)){

            type = typeFromDFUName(partnerName, data);
        }

        return type;
    }

    /**
     * Parses an API 18 raw scan record into a BLEDiscoveredDevices and hands it to
     * notifyScannedDevice; records with no name or an unknown type are dropped.
     */
    private void traiteAdvertisement(BluetoothDevice mBLEDevice, int mRssi, byte[] scanRecord){

        String sNameComplete = BLEUtilitaires.getWholeName(scanRecord);
        UUID uuid = BLEUtilitaires.extractUuid(scanRecord);
        ArrayList<byte[]> allCustomData = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        // The name is checked before productTypeFromAdvertise, which needs it for the DFU lookup.
        if (sNameComplete == null){
            return;
        }

        int deviceType = productTypeFromAdvertise(uuid, sNameComplete, allCustomData);

        if (deviceType == 0){
            return;
        }

        String nameComplete = sNameComplete.trim();
        BLEDiscoveredDevices newDiscovered = new BLEDiscoveredDevices();

        newDiscovered.mAdresse = mBLEDevice.getAddress();
        newDiscovered.mRssi = mRssi;
        newDiscovered.mBLEDevice = mBLEDevice;
        // DFU names are kept whole and never treated as install mode.
        if (  (uuid.equals(BleUUID.UUID_WELMEVIO_DFU)) ||
                (uuid.equals(BleUUID.UUID_SECURED_DFU)) )
        {
            newDiscovered.mbIsInDFU = true;
            newDiscovered.mbIsInInstall = false;
            newDiscovered.mName = nameComplete;
        }else {
            newDiscovered.mbIsInDFU = false;
            // Length is tested after trim; an empty name is stored as is, and mbIsInInstall is not
            // set here.
            if (nameComplete.length() < 1){
                newDiscovered.mName = nameComplete;
            }else{
                // Normal names end with a mode letter: "ABCI" gives the name "ABC" and install
                // mode, while "ABCN" gives "ABC" and normal mode; the letter test ignores case.
                newDiscovered.mName = nameComplete.substring(0, nameComplete.length() -1);
                String installLetter = nameComplete.substring(nameComplete.length() -1);
                if(installLetter.equalsIgnoreCase("I")){
                    newDiscovered.mbIsInInstall = true;
                }else {
                    newDiscovered.mbIsInInstall = false;
                }
            }
        }

        newDiscovered.mType = deviceType;
        newDiscovered.dataBytes = allCustomData;

        notifyScannedDevice(newDiscovered);
    }


    /**
     * Same parsing as traiteAdvertisement, but for API 21 results; it works on the raw record
     * bytes, so both paths read names, UUIDs and manufacturer data the same way.
     */
    private void traiteScanResult(ScanResult scanResult) {

        byte[] scanRecord = scanResult.getScanRecord().getBytes();
        BluetoothDevice mBLEDevice = scanResult.getDevice();
        int mRssi = scanResult.getRssi();

        String sNameComplete = BLEUtilitaires.getWholeName(scanRecord);
        UUID uuid = BLEUtilitaires.extractUuid(scanRecord);
        ArrayList<byte[]> allCustomData = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        if (sNameComplete == null){
            return;
        }

        int deviceType = productTypeFromAdvertise(uuid, sNameComplete, allCustomData);

        if (deviceType == 0){
            return;
        }

        String nameComplete = sNameComplete.trim();
        BLEDiscoveredDevices newDiscovered = new BLEDiscoveredDevices();

        newDiscovered.mAdresse = mBLEDevice.getAddress();
        newDiscovered.mRssi = mRssi;
        newDiscovered.mBLEDevice = mBLEDevice;
        if (  (uuid.equals(BleUUID.UUID_WELMEVIO_DFU)) ||
                (uuid.equals(BleUUID.UUID_SECURED_DFU)) )
        {
            newDiscovered.mbIsInDFU = true;
            newDiscovered.mbIsInInstall = false;
            newDiscovered.mName = nameComplete;
        }else {
            newDiscovered.mbIsInDFU = false;
            if (nameComplete.length() < 1){
                newDiscovered.mName = nameComplete;
            }else{
                newDiscovered.mName = nameComplete.substring(0, nameComplete.length() -1);
                String installLetter = nameComplete.substring(nameComplete.length() -1);
                if(installLetter.equalsIgnoreCase("I")){
                    newDiscovered.mbIsInInstall = true;
                }else {
                    newDiscovered.mbIsInInstall = false;
                }
            }
        }

        newDiscovered.mType = deviceType;
        newDiscovered.dataBytes = allCustomData;

        notifyScannedDevice(newDiscovered);
    }


    /**
     * Merges one discovery into DataManager. It finds or creates the product, updates its address,
     * mode, RSSI and Bluetooth device, and maintains the nearby list. A code 1 BluetoothEvent is
     * posted only when the product is new or its mode changed.
     */
    private void notifyScannedDevice(BLEDiscoveredDevices discoverdDevice){

        Boolean productUpdated = false;
        String productSN = "";

        if (!discoverdDevice.dataBytes.isEmpty()){
            for (byte[] byteAlias : discoverdDevice.dataBytes){
                // Entries longer than 11 bytes carry a serial: bytes 2 to 8 (end index 9 is
                // exclusive) in hex with spaces removed, prefixed with the type as two hex digits,
                // so type 26 gives a key starting with "1A". The last long entry wins.
                if (byteAlias.length > 11){
                    byte[] byteSN = Arrays.copyOfRange(byteAlias, 2,9);
                    productSN = String.format("%02X", discoverdDevice.mType) + Utilitaires.toHexa(byteSN).replace(" ", "");
                }
            }
        }

        Product tmpProduct = null;
        // Lookup prefers the serial and falls back to the BLE address only when no serial was
        // found.
        if (!productSN.isEmpty()){
            tmpProduct= DataManager.getInstance().getDevice(productSN);
        }else{
            tmpProduct = DataManager.getInstance().getDeviceWithAddress(discoverdDevice.mAdresse);
        }

        if (tmpProduct == null) {
            productUpdated = true;
            // A new product takes the discovered type, address, name and serial, and always counts
            // as updated.
            tmpProduct = DataManager.getInstance().createProductWithManufacturerType(discoverdDevice.mType);
            tmpProduct.manufacturerData.setBleAddress(discoverdDevice.mAdresse);
            tmpProduct.generalData.setName(discoverdDevice.mName);
            if (!productSN.isEmpty()) {
                tmpProduct.manufacturerData.setSN(productSN);
            }
        }

        // The address is refreshed on every advertisement, including for products found by serial.
        tmpProduct.manufacturerData.setBleAddress(discoverdDevice.mAdresse);

        // Mode priority is DFU, then install, then normal; only a change of mode marks the product
        // updated.
        if (discoverdDevice.mbIsInDFU) {
            if (!tmpProduct.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.DFU)) {
                tmpProduct.communicationData.communicationMode = CommunicationData.CommunicationMode.DFU;
                productUpdated = true;
            }
        } else if (discoverdDevice.mbIsInInstall) {
            if (!tmpProduct.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.I)) {
                tmpProduct.communicationData.communicationMode = CommunicationData.CommunicationMode.I;
                productUpdated = true;
            }
        } else {
            if (!tmpProduct.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.N)) {
                tmpProduct.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
                productUpdated = true;
            }
        }

        // RSSI is stored as a level; a changed level on its own does not set productUpdated, so no
        // event is posted for it.
        if (tmpProduct.generalData.getRssi() != GeneralData.RssiRawToLevel(discoverdDevice.mRssi)){
            tmpProduct.generalData.setRssi(GeneralData.RssiRawToLevel(discoverdDevice.mRssi));
        }

        // The device object is replaced when none is stored or the product is not flagged as
        // reached by Bluetooth; otherwise the flag is set to true and the stored device is kept.
        if ((tmpProduct.communicationData.getBluetoothDevice() == null) || (!tmpProduct.communicationData.isByBluetooth())) {
            tmpProduct.communicationData.setBluetoothDevice(discoverdDevice.mBLEDevice);
        }else{
            tmpProduct.communicationData.setByBluetooth(true);
        }

        // A DFU product is added to the nearby list only the first time it is seen; any other
        // product has its DFU file dropped and is added again on every advertisement.
        if (tmpProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
            if (DataManager.getInstance().getNearbyBluetoothDevice(tmpProduct) == null){
                // a DFU product newly added to the nearby list is not notified
                productUpdated = false;
                DataManager.getInstance().addProductToBluetoothNearbyDevicesList(tmpProduct);
            }
        }else{
            DataManager.getInstance().dropDfuFile(tmpProduct.manufacturerData.getType(), tmpProduct.manufacturerData.getBleAddress());
            DataManager.getInstance().addProductToBluetoothNearbyDevicesList(tmpProduct);
        }

        // Event code 1 carries the merged product.
        if (productUpdated){
            EventBus.getDefault().post(new BluetoothEvent(tmpProduct, 1, null));
        }
    }

}
