/*
 * Runs each Bluetooth job of a Product end to end: start clears the BleManager, BLE_Scanner and
 * DataManager singletons, starts BleControllers, registers this test on the EventBus and polls
 * until the scan has put the product, with its BluetoothDevice, into DataManager. A test then
 * calls a job on the product and waits in await, which advances the main looper and looks through
 * the ProductEvents that onProductEvent collected. The events list is shared by these two methods,
 * and await empties it on each match. stop tears everything down, but only when start has run.
 */
package fr.welmevio.solemwf.com.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.products.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.ble.Controller;

/**
 * The BLE jobs of a TPSDC-L (JORO, 178) and a TPSDC (BLIP, 226) as the app runs them: the product
 * found by the scan, its FrameManager frames written by BleManager to the controller stand-in, the
 * answers decoded back into the product.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameManagerTest {

    /**
     * The first two hex digits give the type: B2 is 178 and E2 is 226, the same way the radio test
     * below reads its serials.
     */
    private static final String GARDEN = "B20601000A0001F0";
    private static final String TERRACE = "E20601000B0002A5";

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<ProductEvent> events = new ArrayList<>();
    /**
     * Stays null in tests that never call start, and stop then does nothing.
     */
    private BleControllers ble;

    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    /** The controllers of the default settings, with extra settings on top; the scan running. */
    private Product start(String serial, String... extra) throws Exception {
        // Clearing these static fields makes the next getInstance build fresh objects, so no
        // connection, scan or product carries over from an earlier test.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        ble = BleControllers.start(BleControllers.settings(extra));
        // Registering before the scan and before any job means no event of this test's products is
        // posted while nobody listens.
        EventBus.getDefault().register(this);
        BLE_Scanner.getInstance().startBLEScanDevices();
        // The scan starts on the scanner's own thread: the wait is bounded in real time as well.
        for (int i = 0; i < 400; i++) {
            // A product found by serial alone is not enough; the loop also waits for the
            // BluetoothDevice that its jobs connect through.
            Product p = DataManager.getInstance().getNearbyBluetoothDevice(serial);
            if (p != null && p.communicationData.getBluetoothDevice() != null) return p;
            // Each round moves simulated time on by 100 ms and real time by 25 ms, so 400 rounds
            // allow about 40 s simulated and 10 s real.
            idle(100);
            Thread.sleep(25);
        }
        throw new AssertionError("not advertised: " + serial);
    }

    @After
    public void stop() {
        if (ble == null) return;
        EventBus.getDefault().unregister(this);
        BLE_Scanner.getInstance().stopBLEScanDevices();
        ble.stop();
    }

    /**
     * idleFor moves Robolectric's clock forward and runs the main-looper tasks due in that span,
     * so timers in the BLE code fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the product posts an event of this type. */
    private ProductEvent await(Product p, int type) {
        // At most 400 rounds of 100 ms of simulated time before the test fails.
        for (int i = 0; i < 400; i++) {
            for (ProductEvent e : events) {
                // Products are compared by identity: an event from another instance with the same
                // serial does not count.
                if (e.product == p && e.type == type) {
                    // Clearing also drops events of other types, so a later await cannot match an
                    // event posted before this one.
                    events.clear();
                    return e;
                }
                // A communication error of this product ends the test at once, unless the test is
                // waiting for that very error. Events are checked in posting order, so an error
                // posted after the wanted event is not seen.
                if (e.product == p && e.type == ProductEvent.ERROR_COM && type != ProductEvent.ERROR_COM) fail("error event");
            }
            idle(100);
        }
        throw new AssertionError("no event " + type);
    }

    @Test
    public void identifiesThenReadsTheStatus() throws Exception {
        Product joro = start(GARDEN);
        assertEquals(178, joro.manufacturerData.getType());
        assertEquals("Garden", joro.generalData.getName());

        // The version is set to 6.0.0 first; reading 6 and 1 back afterwards shows that
        // identification replaced it with the controller's answer.
        joro.manufacturerData.setVSoft("6.0.0");
        joro.identification();
        await(joro, ProductEvent.DEVICE_IDENTIFIED);
        assertEquals(6, joro.manufacturerData.getMajorVSoft());
        assertEquals(1, joro.manufacturerData.getMinorVSoft());

        joro.readState();
        await(joro, ProductEvent.DEVICE_UPDATED);
        // The controller's clock was never set; the status says so.
        assertTrue(joro.generalData.getAlarmeHeure());
        // 0 means no station is running; the manual test below shows the numbering, where valve 2
        // reads back as station 3.
        assertEquals(0, joro.irrigationStatusData.getEncoursStation());
    }

    @Test
    public void installsCodeNameAndEndThenSetsTheClock() throws Exception {
        Product blip = start(TERRACE);
        blip.manufacturerData.setVSoft("5.3.0");
        blip.identificationInstall();
        // The key in the answer is 0 here, because no code has been set yet; after
        // writeSecurityCode in the next test it is 4321.
        assertEquals(0, await(blip, ProductEvent.DEVICE_IDENTIFIED).body.getInt("key"));

        blip.exitBleInstall("Patio", 1234);
        await(blip, ProductEvent.DEVICE_UPDATED);
        assertEquals("Patio", blip.generalData.getName());
        assertEquals(1234, blip.generalData.getBluetoothKey());

        // The install end set the code and the time: a new connection with the code reads the
        // status, and no clock alarm remains.
        BleManager.getInstance().endConnection();
        blip.readState();
        await(blip, ProductEvent.DEVICE_UPDATED);
        assertFalse(blip.generalData.getAlarmeHeure());
    }

    @Test
    public void writesCodeAndNameThatReadBack() throws Exception {
        Product joro = start(GARDEN);
        joro.writeSecurityCode(4321);
        assertEquals(4321, await(joro, ProductEvent.DEVICE_UPDATED).body.getInt("securityKey"));

        joro.writeName("Lawn");
        await(joro, ProductEvent.DEVICE_WRITTEN);

        // The local name is overwritten first, so "Lawn" below can only come from the controller's
        // answer.
        joro.generalData.setName("?");
        joro.identificationInstall();
        assertEquals(4321, await(joro, ProductEvent.DEVICE_IDENTIFIED).body.getInt("key"));
        assertEquals("Lawn", joro.generalData.getName());
    }

    @Test
    public void writesConfigurationInSeveralFramesAndReadsItBack() throws Exception {
        Product joro = start(GARDEN);
        // The edits go into the cache product; the live product gets them only through the write
        // and the read further down.
        Product cache = DataManager.getInstance().getDeviceCache(joro);
        IrrigationProgram a = cache.irrigationData.mPrograms[0];
        a.setWaterBudget(80);
        // 0x15 sets bits 0, 2 and 4 of the weekday mask.
        a.setWeekDays(0x15);
        a.setStartTimeAtIndex(0, 390);
        cache.irrigationData.setEUProgramForStationAtIndex(2, 600, 0);
        cache.irrigationData.mTempoMasterValve = 7;
        cache.outputs.get(2).setName("Roses");

        // Too long for one frame: the first fragments get no answer, the last one does.
        ArrayList<byte[]> frames = joro.getFrameManager().configurationV5(cache, null);
        assertTrue(frames.size() > 1);
        assertFalse(joro.getFrameManager().isResponseExpected(frames.get(0)));
        assertTrue(joro.getFrameManager().isResponseExpected(frames.get(frames.size() - 1)));
        assertEquals((byte) 0x83, frames.get(0)[0]);

        joro.writeConfiguration(cache);
        await(joro, ProductEvent.DEVICE_WRITTEN);

        // The live values are cleared first, so each assertion below passes only on what the
        // controller sends back.
        joro.irrigationData.mPrograms[0].resetAll();
        joro.outputs.get(2).setName("?");
        joro.readConfiguration();
        await(joro, ProductEvent.DEVICE_UPDATED);
        IrrigationProgram read = joro.irrigationData.mPrograms[0];
        assertEquals(80, read.getWaterBudget());
        assertEquals(0x15, read.getWeekDays());
        assertEquals(390, read.getStartTimeAtIndex(0));
        assertEquals(600, read.getDureeStation(2));
        assertEquals(7, joro.irrigationData.mTempoMasterValve);
        assertEquals("Roses", joro.outputs.get(2).getName());
        // The day-off day was never set in this test and reads back as -1.
        assertEquals(-1, joro.irrigationData.mCalendarDayOffDay);
    }

    @Test
    public void manualCommandsDriveTheStations() throws Exception {
        Product joro = start(GARDEN);
        // Valve index 2 for 3 reads back as station 3 with 3 remaining: the station number is the
        // index plus one.
        joro.irriManualRunValveRequest(2, 3);
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(3, joro.irrigationStatusData.getEncoursStation());
        assertEquals(3, joro.irrigationStatusData.getDureeRestante());
        assertTrue(joro.irrigationStatusData.getOrgManuel());

        // 61 seconds of simulated time bring the remaining duration down from 3 to 2.
        for (int i = 0; i < 61; i++) idle(1000);
        joro.readState();
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(2, joro.irrigationStatusData.getDureeRestante());

        joro.irriManualStopRequest();
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(0, joro.irrigationStatusData.getEncoursStation());

        joro.irriManualTestValvesRequest(1);
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(1, joro.irrigationStatusData.getEncoursStation());

        Product cache = DataManager.getInstance().getDeviceCache(joro);
        // Station index 4 goes into program index 1, so running program 2 below reports program 2
        // and station 5.
        cache.irrigationData.setEUProgramForStationAtIndex(4, 120, 1);
        joro.writeConfiguration(cache);
        await(joro, ProductEvent.DEVICE_WRITTEN);
        joro.irriManualRunProgramRequest(2);
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(2, joro.irrigationStatusData.getEncoursPgm());
        assertEquals(5, joro.irrigationStatusData.getEncoursStation());

        // The off state reads back as the 255 sent, and irriStateOn brings it back to 0.
        joro.irriStateOff(255);
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(255, joro.irrigationStatusData.getOffState());
        joro.irriStateOn();
        await(joro, ProductEvent.DEVICE_UPDATED);
        assertEquals(0, joro.irrigationStatusData.getOffState());
    }

    /**
     * Phase 5 on the radio controllers with output alerts (LR-AG EU/US 102/110, LR-PM EU/US 31/32):
     * the acknowledgement resets the valve faults on the controller. This flavour's scan never lists
     * these types, so each product gets its controller's device as a scan of theirs would give it.
     */
    @Test
    public void acknowledgedOutputAlertsResetTheValveFaults() throws Exception {
        // Hex digits 66, 6E, 1F and 20 give the types 102, 110, 31 and 32, as line parsing below
        // uses them.
        String[] serials = {"6604010000A60001", "6E04010000A60002", "1F01010000B70001", "2001010000B70002"};
        List<String> extra = new ArrayList<>();
        // garden stays in the list, so start can still wait for GARDEN.
        extra.add("controllers=garden,c0,c1,c2,c3");
        for (int i = 0; i < serials.length; i++) {
            extra.add("c" + i + ".type=" + Integer.parseInt(serials[i].substring(0, 2), 16));
            extra.add("c" + i + ".serial=" + serials[i]);
            extra.add("c" + i + ".software=6.2.0");
            extra.add("c" + i + ".faults=2,5");
        }
        start(GARDEN, extra.toArray(new String[0]));
        for (String serial : serials) {
            Controller controller = ble.controller(serial);
            Product p = DataManager.getInstance().createProductWithManufacturerType(controller.type);
            p.manufacturerData.setSN(serial);
            p.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(controller.address));
            // This is the controller's own list, so the check after the acknowledgement sees the
            // faults it removed.
            List<Integer> faults = ReflectionHelpers.getField(controller, "faults");
            assertEquals(List.of(2, 5), faults);

            p.ackOutputsAlerts();
            await(p, ProductEvent.DEVICE_UPDATED);
            // The class name in the message tells which controller type kept its faults.
            assertEquals(p.getClass().getSimpleName(), List.of(), faults);
        }
    }

    /**
     * Phase 24 on the LR-IP-FL EU/US (214/222): the Wi-Fi hotspots are asked for over Bluetooth.
     * This flavour gives these types no Bluetooth service and the stand-in has no hotspots, so the
     * check stops at the frames the product leaves for its connection.
     */
    @Test
    public void lripFlAsksForTheHotspotsOverBluetooth() {
        // Only BleManager is reset and start is not called, so ble stays null and stop does
        // nothing after this test.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        for (int type : new int[]{214, 222}) {
            Product p = DataManager.getInstance().createProductWithManufacturerType(type);
            p.getHotspots();
            assertFalse(BleManager.getInstance().isConnected());
            List<byte[]> requests = ReflectionHelpers.getField(p, "mRequests");
            // The requests left on the product must be exactly the frames its FrameManager builds
            // for the hotspots, in the same order.
            assertArrayEquals(p.getClass().getSimpleName(), p.getFrameManager().getHotspots().toArray(), requests.toArray());
        }
    }

    @Test
    public void refusedCommandComesBackAsAnError() throws Exception {
        Product joro = start(GARDEN);
        // Valve 19 is refused: the error names phase 8 and the connection is closed afterwards.
        joro.irriManualRunValveRequest(19, 1);
        ProductEvent error = await(joro, ProductEvent.ERROR_COM);
        assertEquals(8, error.body.getInt("phase"));
        assertFalse(BleManager.getInstance().isConnected());
    }

    @Test
    public void wrongCodeRaisesTheKeyAlert() throws Exception {
        // The controller's code is set to 777, so the read fails on the code and the alert carries
        // 777 as its key.
        Product joro = start(GARDEN, "garden.code=777");
        joro.readConfiguration();
        ProductEvent alert = await(joro, ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED);
        assertNotNull(alert.body);
        assertEquals(777, alert.body.getInt("key"));
    }
}
