/*
 * Robolectric tests that drive the app's singletons and activities against a local cloud server
 * and a set of Bluetooth controllers. They cover three things: where the blacklist comes from and
 * what happens when the fetch fails, how the home grid sorts products into sections "1", "2" and
 * "3" and filters them, and the install screen's remove-key and skip branches. Before each test,
 * the static instance field of four singletons is cleared. Every activity opened through open is
 * recorded, and after each test stopAll destroys them in reverse order, then stops the scan, the
 * controllers and the server and clears the cloud property. Waiting, dialog answers, row lookup
 * and tile reading come from HomeJobsTest's static helpers.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.HomeJobsTest.answer;
import static fr.welmevio.solemwf.activities.HomeJobsTest.helpIntent;
import static fr.welmevio.solemwf.activities.HomeJobsTest.helpRow;
import static fr.welmevio.solemwf.activities.HomeJobsTest.installRow;
import static fr.welmevio.solemwf.activities.HomeJobsTest.started;
import static fr.welmevio.solemwf.activities.HomeJobsTest.tiles;
import static fr.welmevio.solemwf.activities.HomeJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.FilterEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData.CommunicationMode;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.cloud.CloudServer;

/**
 * The rules under the home jobs: where the banished serial numbers come from, the grid's sections,
 * and the install screen's other branches (key removed, edits skipped).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Serial the cloud's list is checked to contain. The bundled list is empty, so a check matches
     * it only after a successful fetch.
     */
    private static final String BANISHED = "E2000000DEAD0001";

    /**
     * Serials of the two controllers used by the install test. TERRACE also serves as Bravo's
     * serial in the grid test.
     */
    private static final String TERRACE = "E20601000B0002A5";
    private static final String PORCH = "B20601000E0009C1";

    /**
     * Each controller built by open, in creation order. stopAll walks it backwards so a screen is
     * torn down before the one that opened it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Started only by the tests that need them and null otherwise, which stopAll checks before
     * calling stop.
     */
    private CloudServer cloud;
    private BleControllers ble;

    /**
     * Clearing each class's static instance field keeps a previous test's singleton, and the
     * devices, scan state or fragment it holds, out of the next test.
     */
    @Before
    public void freshSingletons() {
        for (Class<?> c : new Class<?>[]{DataManager.class, BleManager.class, BLE_Scanner.class, ProductFragment.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @After
    public void stopAll() {
        // Backwards, so later screens go first. A screen that already finished and was destroyed
        // is skipped rather than driven through pause, stop and destroy again.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        // Called whether or not a test started a scan, so the install test's scan never outlives
        // it.
        BLE_Scanner.getInstance().stopBLEScanDevices();
        if (ble != null) ble.stop();
        if (cloud != null) cloud.stop();
        // Removes the URL override set by the blacklist test so no later test points at its closed
        // port.
        System.clearProperty("solemwf.cloud");
    }

    @Test
    public void banishedSerialNumbersComeFromTheCloudElseFromTheBundledList() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. Closing the socket right away leaves that
        // port with no listener, so the first fetch is refused, and CloudServer.start can later
        // bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Sends the app's cloud calls to that port. The property is cleared again in stopAll.
        System.setProperty("solemwf.cloud", "http://127.0.0.1:" + port);

        // No cloud: nothing is fetched, and the first check copies the bundled list (empty) for the app.
        assertFalse(fetch());
        assertFalse(DataManager.getInstance().checkBlacklisted(BANISHED));
        // getFileStreamPath resolves blacklist.txt in the app's private files directory, where the
        // check left its copy.
        File copy = App.getInstance().getFileStreamPath("blacklist.txt");
        // The copy is a JSON object whose values array has zero entries, so BANISHED cannot have
        // come from it.
        assertEquals(0, new JSONObject(new String(Files.readAllBytes(copy.toPath()))).getJSONArray("values").length());

        // The cloud answers with an app token: its list replaces the copy; the match is exact.
        cloud = CloudServer.start(port, null);
        assertTrue(fetch());
        assertTrue(DataManager.getInstance().checkBlacklisted(BANISHED));
        // The match is case-sensitive and exact: the lowercase form of BANISHED and an unrelated
        // serial both return false.
        assertFalse(DataManager.getInstance().checkBlacklisted(BANISHED.toLowerCase()));
        assertFalse(DataManager.getInstance().checkBlacklisted("B20601000A0001F0"));

        // The app token is asked for once and kept.
        int tokens = cloud.store().tokens.size();
        // A second successful fetch must reuse the stored app token, so the server's token count
        // stays equal.
        assertTrue(fetch());
        assertEquals(tokens, cloud.store().tokens.size());

        // The cloud fails again: the list fetched last stays in force.
        cloud.stop();
        // Set to null so stopAll does not stop the server a second time.
        cloud = null;
        // The port is closed again and the fetch fails, yet the next check still finds BANISHED in
        // the list kept from the last success.
        assertFalse(fetch());
        assertTrue(DataManager.getInstance().checkBlacklisted(BANISHED));
    }

    @Test
    public void theGridSortsControllersByHowTheyCanBeReached() throws Exception {
        // Opened with a null intent. With no product yet, the empty-state holder shows and the FAB
        // is hidden.
        MainActivity main = open(MainActivity.class, null);
        ProductFragment grid = (ProductFragment) main.fragment;
        assertEquals(View.VISIBLE, main.findViewById(R.id.holder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.FAB).getVisibility());

        // Eight products of three manufacturer types go straight into DataManager. Each one's link
        // (a Bluetooth device, online state through the web server, a parent serial, or only a BLE
        // address) decides its section and its Available or Unavailable label.
        Product alpha = known(178, "B20601000A0001F0", "Alpha");
        alpha.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:B9:61:00:01:F0"));
        Product bravo = known(226, "E20601000B0002A5", "Bravo");
        bravo.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:B9:61:00:02:A5"));
        // Bravo has a Bluetooth device like Alpha, but it is in mode I. It still lands in section
        // 1, labelled Unavailable instead of Available.
        bravo.communicationData.communicationMode = CommunicationMode.I;
        // LR-IP radio modules: listed online only when reached over Bluetooth in normal mode, and
        // offline only when their relay is not in the list.
        Product charlie = known(230, "E6060000000003", "Charlie");
        charlie.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:B9:61:00:00:03"));
        Product delta = known(230, "E6060000000004", "Delta");
        // Delta is reached only through the web server and is online, yet it appears in none of
        // the three sections.
        delta.communicationData.setByWebSrv(true);
        delta.communicationData.setOnline();
        // Echo's parent is Alpha, which is in the list, so Echo is shown nowhere. Foxtrot's parent
        // serial matches no product, so it goes to section 2.
        known(230, "E6060000000005", "Echo").generalData.setParentSN(alpha.manufacturerData.getSN());
        Product foxtrot = known(230, "E6060000000006", "Foxtrot");
        foxtrot.generalData.setParentSN("E6060000000099");
        foxtrot.manufacturerData.setBleAddress("C8:B9:61:00:00:06");
        // Golf has a BLE address but no Bluetooth device and lands in section 2. Hotel has neither
        // and lands alone in section 3.
        known(178, "B20601000D0007C3", "Golf").manufacturerData.setBleAddress("C8:B9:61:00:07:C3");
        known(178, "B20601000A07", "Hotel");
        // The products were added after the fragment first drew, so the grid is redrawn before the
        // tiles are read.
        grid.updateUI();

        // Tile labels by section key, each label the product name followed by its status text, in
        // display order.
        Map<String, List<String>> tiles = tiles(main);
        assertEquals(List.of("Alpha Available", "Bravo Unavailable", "Charlie Available"), tiles.get("1"));
        assertEquals(List.of("Foxtrot Unavailable", "Golf Unavailable"), tiles.get("2"));
        assertEquals(List.of("Hotel Unavailable"), tiles.get("3"));
        // Once products are listed, the empty-state holder hides and the FAB appears.
        assertEquals(View.GONE, main.findViewById(R.id.holder).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.FAB).getVisibility());

        // The search matches any part of the name, whatever the case; empty sections are hidden.
        grid.onEvent(new FilterEvent("AL"));
        // "AL" matches only Alpha, whatever its case, so sections 2 and 3 drop out of the map. The
        // next line checks that section 2 is hidden.
        assertEquals(Map.of("1", List.of("Alpha Available")), tiles(main));
        assertFalse(grid.mHomeGridAdapter.getSection("2").isVisible());
    }

    @Test
    public void theInstallScreenRemovesTheKeyOrSkipsTheEdits() throws Exception {
        // Terrace gets code 777 as its key. Porch is given type 178, serial PORCH, the name Porch
        // and mode I.
        ble = BleControllers.start(BleControllers.settings("controllers=terrace,porch", "terrace.code=777",
                "porch.type=178", "porch.serial=" + PORCH, "porch.name=Porch", "porch.mode=I"));
        BLE_Scanner.getInstance().startBLEScanDevices();
        // The install screens need both controllers in DataManager's nearby list, so the test
        // waits until both serials resolve.
        until("scan running", () -> DataManager.getInstance().getNearbyBluetoothDevice(PORCH) != null
                && DataManager.getInstance().getNearbyBluetoothDevice(TERRACE) != null);

        // The key read from the controller is removed ("Remove" of the key dialog), then associated.
        BleInstallActivity terrace = install(Product.ProductCategory.blip, "Terrace");
        // Row 1 opens the key dialog, and its neutral button is the Remove answer. Row 2 then
        // associates the controller, and the screen finishes.
        installRow(terrace.findViewById(R.id.section1), 1).performClick();
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        installRow(terrace.findViewById(R.id.section1), 2).performClick();
        until("associated", terrace::isFinishing);
        // A key of 0 means no key, so the 777 read from the controller was dropped before the
        // product was persisted.
        assertEquals(0, DataManager.getInstance().getDevice(TERRACE).generalData.getBluetoothKey());
        assertTrue(DataManager.getInstance().isDevicePersisted(DataManager.getInstance().getDevice(TERRACE)));

        // Skip: the controller leaves install mode as it was (the typed name is dropped), and the
        // help screen gets the controller's type and address back with RESULT_CANCELED.
        BleInstallActivity porch = install(Product.ProductCategory.joro, "Porch");
        // Row 0 renames the controller to Renamed, but row 3 skips. The name asserted at the end
        // therefore stays Porch.
        installRow(porch.findViewById(R.id.section1), 0).performClick();
        answer("Renamed", AlertDialog.BUTTON_POSITIVE);
        installRow(porch.findViewById(R.id.section1), 3).performClick();
        until("skipped", porch::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(porch).getResultCode());
        // The cancelled result still carries the type given to porch in the settings and the
        // product's BLE address, taken from the scanned product.
        assertEquals(178, shadowOf(porch).getResultIntent().getIntExtra(BleInstallActivity.PRODUCT_TYPE, 0));
        Product skipped = DataManager.getInstance().getDevice(PORCH);
        assertEquals(skipped.manufacturerData.getBleAddress(), shadowOf(porch).getResultIntent().getStringExtra(BleInstallActivity.PRODUCT_ADDRESS));
        assertEquals("Porch", skipped.generalData.getName());
    }

    /** The install screen of a nearby controller in install mode, opened from the help screen and identified. */
    private BleInstallActivity install(Product.ProductCategory category, String name) throws Exception {
        // The help screen opens for the given category, and tapping the named row starts the
        // install screen. started returns that intent so open can build the activity for real.
        HelpBlActivity help = open(HelpBlActivity.class, helpIntent(category));
        helpRow(help, name).performClick();
        BleInstallActivity install = open(BleInstallActivity.class, started(BleInstallActivity.class));
        ListView rows = install.findViewById(R.id.section1);
        // The install rows stay disabled until the controller is identified, so callers can tap
        // them as soon as this returns.
        until("identified", rows::isEnabled);
        return install;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept for
        // stopAll, and a null intent leaves Robolectric to supply a default one.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** A controller in the app's list, as a scan or an installation leaves it. */
    private static Product known(int type, String serial, String name) {
        // The product gets only a type, a serial and a name, with no communication link, so each
        // caller adds the link it is testing.
        Product p = DataManager.getInstance().createProductWithManufacturerType(type);
        p.manufacturerData.setSN(serial);
        p.generalData.setName(name);
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /** Networking.getBlacklist, as MainActivity starts it; true when it succeeded. */
    private static boolean fetch() throws InterruptedException {
        // Null means no answer yet. The success callback sets true and the failure callback sets
        // false, and the method returns whichever ran.
        AtomicReference<Boolean> done = new AtomicReference<>();
        Networking.getBlacklist(() -> done.set(true), () -> done.set(false));
        until("blacklist answer", () -> done.get() != null);
        return done.get();
    }
}
