// Stand-in for the Bluetooth LE irrigation controllers around the phone, under Robolectric's Bluetooth shadows.
// It advertises the controllers that its settings file lists into the app's Bluetooth scan, accepts the app's
// GATT connections and plays the callbacks BleManager waits for (connection, services, descriptor, MTU, RSSI),
// then hands each written frame to its Controller and notifies the answers.
//
// Settings: the properties file named by the system property stubs.ble.controllers, else the test resource
// ble-controllers.properties. "controllers" lists the ids; each id has <id>.type (178 or 226), <id>.serial (16 hex
// digits, the first two being the type), <id>.name, <id>.mode (N normal, I install, D DFU: in its bootloader) and
// optionally <id>.address, .software, .update (the version a firmware update installs), .hardware, .code, .stations,
// .inputs, .battery, .sensor, .faults, .rssi, .input<n>.value, .input<n>.alert, .program<n> (a program held:
// name/start times HH:MM,.../minutes per station,...), .running (station:minutes being watered) and .parent (serial
// number of the LoRa relay it is paired with). Other types than 178 and 226 get the app's UUIDs for their type.
// Use: BleControllers ble = BleControllers.start(); then let the main looper run (ShadowLooper.idleFor). The firmware
// transfers that the app starts through Nordic's DFU library are played by DfuTarget.
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fr.welmevio.solemwf.com.ble.BleUUID;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The controllers of the settings file, their advertisements and their GATT side. */
public final class BleControllers {

    /** Client id of the TORO flavour: selects the UUIDs of BleUUID. */
    private static final int CLIENT_ID = 10;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** The peer accepts up to this MTU whatever the phone asks for. */
    private static final int PEER_MTU = 247;
    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final List<Controller> controllers = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DfuTarget dfu = new DfuTarget(this, main);
    private boolean advertising;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!advertising) return;
            advertiseNow();
            dfu.poll();
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Reads the settings, switches Bluetooth on and starts advertising. */
    public static BleControllers start() throws Exception {
        return start(settings());
    }

    /** The settings, with these "key=value" changes on top. */
    public static Properties settings(String... changes) throws IOException {
        Properties settings = new Properties();
        String path = System.getProperty("stubs.ble.controllers");
        try (InputStream in = path != null ? new FileInputStream(path)
                : BleControllers.class.getClassLoader().getResourceAsStream("ble-controllers.properties")) {
            if (in != null) settings.load(in);
        }
        for (String c : changes) settings.setProperty(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        return settings;
    }

    public static BleControllers start(Properties settings) {
        BleControllers ble = new BleControllers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (String id : settings.getProperty("controllers", "").split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            Controller c = new Controller(id, settings);
            c.air = ble;
            ble.controllers.add(c);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(c.address);
            shadowOf(device).setName(c.name);
            shadowOf(device).setGattConnectionInterceptor(gatt -> ble.accept(c, gatt));
        }
        ble.advertising = true;
        ble.main.post(ble.tick);
        return ble;
    }

    public List<Controller> controllers() {
        return controllers;
    }

    /** The controller with this Bluetooth address (with or without colons), or null. */
    Controller controllerAt(String address) {
        for (Controller c : controllers) if (c.address.replace(":", "").equalsIgnoreCase(address.replace(":", ""))) return c;
        return null;
    }

    /** The controller with this serial number, or null. */
    public Controller controller(String serial) {
        for (Controller c : controllers) if (c.serial.equalsIgnoreCase(serial)) return c;
        return null;
    }

    public void stop() {
        advertising = false;
        main.removeCallbacks(tick);
        dfu.stop();
    }

    /** The app's UUID for this type (BleUUID keeps its table package-private). */
    private static UUID uuid(String getter, int type) {
        try {
            Constructor<BleUUID> constructor = BleUUID.class.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            Method method = BleUUID.class.getDeclaredMethod(getter, int.class);
            method.setAccessible(true);
            return (UUID) method.invoke(constructor.newInstance(CLIENT_ID), type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers one advertisement of every controller to the scans running now. */
    public void advertiseNow() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            for (Controller c : controllers) {
                if (c.away()) continue;
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(c.address);
                ScanRecord record = ScanRecord.parseFromBytes(c.scanRecord(c.dfu ? BleUUID.UUID_WELMEVIO_DFU : uuid("getServiceUUID", c.type)));
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, record, c.rssi, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /** A new GATT client of the app: the service, then the connection callback. */
    private void accept(Controller c, BluetoothGatt gatt) {
        c.connected();
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid("getServiceUUID", c.type), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // BleManager writes its requests to the ...0002 characteristic and listens on ...0003.
        BluetoothGattCharacteristic requests = new BluetoothGattCharacteristic(uuid("getReadCharacteristicUUID", c.type),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic answers = new BluetoothGattCharacteristic(uuid("getWriteCharacteristicUUID", c.type),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        answers.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(requests);
        service.addCharacteristic(answers);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(answers);
        shadow.setRssi(c.rssi);
        shadow.setGattCallback(new Link(c, app, answers));
        if (!c.away()) main.post(() -> shadow.notifyConnection(c.address));
    }

    /** Sits between the shadow GATT and the app's callback: adds the controller's side. */
    private final class Link extends BluetoothGattCallback {
        private final Controller controller;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic answers;

        Link(Controller controller, BluetoothGattCallback app, BluetoothGattCharacteristic answers) {
            this.controller = controller;
            this.app = app;
            this.answers = answers;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            controller.mtu = Math.min(mtu, PEER_MTU);
            app.onMtuChanged(gatt, controller.mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        /** The frame reaches the controller before the app writes its next one; answers come later. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            List<byte[]> frames = controller.receive(frame);
            app.onCharacteristicWrite(gatt, characteristic, status);
            for (byte[] answer : frames) {
                main.post(() -> {
                    answers.setValue(answer);
                    app.onCharacteristicChanged(gatt, answers);
                });
            }
        }
    }
}
