package fr.welmevio.solemwf.com.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData.CommunicationMode;
import fr.welmevio.solemwf.data_model.products.JORO;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * How BLE_Scanner turns one advertisement into a nearby product: the type from the service UUID of
 * this flavour's categories (or the DFU name), the serial number from the manufacturer data, the
 * name and its trailing mode letter.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementRulesTest {

    private static final UUID JORO_SERVICE = new BleUUID(10).getServiceUUID(178);
    private static final UUID BLIP_SERVICE = new BleUUID(10).getServiceUUID(226);

    private ScanCallback scan;

    @Before
    public void scanning() throws Exception {
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLE_Scanner.getInstance().startBLEScanDevices();
        for (int i = 0; i < 500 && scan == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (!shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
                scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            }
        }
        Thread.sleep(50);
    }

    @After
    public void stop() {
        BLE_Scanner.getInstance().stopBLEScanDevices();
    }

    @Test
    public void theServiceUuidNameLetterAndManufacturerDataMakeTheProduct() {
        see("C8:B9:61:00:01:F0", JORO_SERVICE, "GardenN", "0A0001F0");
        Product garden = DataManager.getInstance().getNearbyBluetoothDevice("B20601000A0001F0");
        assertTrue(garden instanceof JORO);
        assertEquals("Garden", garden.generalData.getName());
        assertEquals("C8:B9:61:00:01:F0", garden.manufacturerData.getBleAddress());
        assertEquals(CommunicationMode.N, garden.communicationData.communicationMode);
        assertTrue(garden.communicationData.isAccessible());

        // The last letter of the name is the mode: I (either case) is install mode, any other normal.
        see("C8:B9:61:00:02:A5", BLIP_SERVICE, "TerraceI", "0B0002A5");
        see("C8:B9:61:00:03:A6", BLIP_SERVICE, "Patioi", "0B0003A6");
        see("C8:B9:61:00:04:A7", BLIP_SERVICE, "PorchX", "0B0004A7");
        assertEquals(CommunicationMode.I, DataManager.getInstance().getNearbyBluetoothDevice("E20601000B0002A5").communicationData.communicationMode);
        assertEquals("Patio", DataManager.getInstance().getNearbyBluetoothDevice("E20601000B0003A6").generalData.getName());
        assertEquals(CommunicationMode.I, DataManager.getInstance().getNearbyBluetoothDevice("E20601000B0003A6").communicationData.communicationMode);
        assertEquals(CommunicationMode.N, DataManager.getInstance().getNearbyBluetoothDevice("E20601000B0004A7").communicationData.communicationMode);

        // A known controller follows its letter from one advertisement to the next.
        DataManager.getInstance().saveProduct(garden);
        see("C8:B9:61:00:01:F0", JORO_SERVICE, "GardenI", "0A0001F0");
        assertEquals(CommunicationMode.I, garden.communicationData.communicationMode);
        assertTrue(!garden.communicationData.isAccessible());

        // Dropped: a service UUID of no category of this flavour (here the BL-NR one).
        see("C8:B9:61:00:06:B2", new BleUUID(10).getServiceUUID(82), "OtherN", "0A0006B2");
        assertNull(DataManager.getInstance().getDeviceWithAddress("C8:B9:61:00:06:B2"));

        // In DFU mode the type comes from the whole name, which is kept.
        see("C8:B9:61:00:07:B3", BleUUID.UUID_WELMEVIO_DFU, "DFU-SJ", "0A0007B3");
        Product dfu = DataManager.getInstance().getNearbyBluetoothDevice("B20601000A0007B3");
        assertEquals("DFU-SJ", dfu.generalData.getName());
        assertEquals(CommunicationMode.DFU, dfu.communicationData.communicationMode);

        // Manufacturer data too short for a serial number: the product is known by its address only.
        see("C8:B9:61:00:08:B4", JORO_SERVICE, "ShedN", null);
        Product shed = DataManager.getInstance().getDeviceWithAddress("C8:B9:61:00:08:B4");
        assertEquals("", shed.manufacturerData.getSN());
        assertEquals(178, shed.manufacturerData.getType());
    }

    /** The patterns of the other client ids resolve too: LR-MB-10 US (17) of client 1, service then read and write. */
    @Test
    public void theLrMb10UsUuidsOfClientOneParse() {
        BleUUID uuids = new BleUUID(1);
        assertEquals(UUID.fromString("AD790001-A7ED-47C6-9889-E8E0DFA315BB"), uuids.getServiceUUID(17));
        assertEquals(UUID.fromString("AD790002-A7ED-47C6-9889-E8E0DFA315BB"), uuids.getReadCharacteristicUUID(17));
        assertEquals(UUID.fromString("AD790003-A7ED-47C6-9889-E8E0DFA315BB"), uuids.getWriteCharacteristicUUID(17));
    }

    /**
     * One legacy advertisement: the 128-bit service UUID, the complete local name and
     * manufacturer data (if a serial tail is given: company id 0x0059, the 7 serial number bytes
     * after the type, "060100" + tail, then two more bytes), zero padded to 62 bytes as the radio
     * delivers it.
     */
    private void see(String address, UUID service, String name, String serialTail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(17);
        out.write(0x07);
        for (int b = 0; b < 8; b++) out.write((int) (service.getLeastSignificantBits() >> (8 * b)));
        for (int b = 0; b < 8; b++) out.write((int) (service.getMostSignificantBits() >> (8 * b)));
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(text.length + 1);
        out.write(0x09);
        out.write(text, 0, text.length);
        byte[] data = serialTail == null ? new byte[]{0x59, 0x00, 0x06, 0x01}
                : hex("5900" + "060100" + serialTail + "0000");
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        byte[] record = new byte[62];
        System.arraycopy(out.toByteArray(), 0, record, 0, out.size());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record),
                -55, SystemClock.elapsedRealtimeNanos()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
