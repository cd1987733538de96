/*
 * Launches settings screens directly by intent on a SettingsRig and checks the state of the rig's
 * ble controllers and of its cloud server after each action. One test chooses station programming
 * on a controller that already holds a program. Another pairs a LoRa controller with a relay base,
 * tests the link and unpairs. Two run cellular maintenance actions on a relay base, once over
 * Bluetooth and once through the cloud only. Each rig is closed by try-with-resources.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.SettingsRig.TERRACE;
import static fr.welmevio.solemwf.activities.SettingsRig.answer;
import static fr.welmevio.solemwf.activities.SettingsRig.settled;
import static fr.welmevio.solemwf.activities.SettingsRig.tap;
import static fr.welmevio.solemwf.activities.SettingsRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.cloud.CloudServer;

/**
 * The settings screens that this flavour's info screen does not open (App switches), each launched
 * by its intent as Android would, on a product that the stand-ins provide.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleSettingsScreensTest {

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a position that is
     * not laid out; the idles let the scroll and then the click's work run.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        SettingsRig.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        SettingsRig.idle(10);
    }

    @Test
    public void choosingStationsProgrammingResetsAndWritesTheProgramming() throws Exception {
        try (SettingsRig rig = new SettingsRig("terrace.mode=N")) {
            CloudServer cloud = rig.cloud(null);
            Product blip = rig.scanned(TERRACE);
            // Read by its controller screen first (the info screen is opened from there), with a program on it.
            rig.controllerScreen(blip).pause();
            Product cache = DataManager.getInstance().getDeviceCache(blip);
            // A 600 duration is set at station index 2 in the cache copy and written; the same
            // entry reads back as duration(1, 3) on the controller and as index 2 of
            // stationsDuration in the cloud.
            cache.irrigationData.setEUProgramForStationAtIndex(2, 600, 0);
            blip.writeConfiguration(cache);
            // The write is asynchronous, so the test polls the controller until it holds 600.
            until(() -> rig.ble.controller(TERRACE).duration(1, 3) == 600, "program written");
            rig.login();

            // InfoNG shows this row only with App.isPlatformAvailable(), false here.
            Intent intent = new Intent().putExtra("deviceSerialNumber", TERRACE);
            ActivityController<SelectProgrammationTypeActivity> screen = rig.open(SelectProgrammationTypeActivity.class, intent);
            RecyclerView list = screen.get().findViewById(R.id.recyclerView);
            // Row 1 is the stations choice on this screen.
            tapRow(list, 1);
            screen.get().findViewById(R.id.sendButton).performClick();
            // Stations resets the programming: asked first.
            answer(null, DialogInterface.BUTTON_POSITIVE);
            until(() -> screen.get().isFinishing(), "written and closed");

            // The earlier 600 is back to 0 on both the controller and the cloud's first program,
            // so the reset reached both.
            assertEquals(0, rig.ble.controller(TERRACE).duration(1, 3));
            synchronized (cloud.store()) {
                assertEquals(0, cloud.store().module(TERRACE).programs.getJSONObject(0).getJSONArray("stationsDuration").getInt(2));
            }
            // A TPSDC keeps the programs type: its JSON encoding puts 1 back before anything is sent.
            assertEquals(1, rig.ble.controller(TERRACE).programmationType());
            assertEquals(1, blip.irrigationData.mProgrammationType);
        }
    }

    /**
     * Serials of the LoRa controller and the relay base; both appear in the rig settings and in
     * the cloud seed.
     */
    private static final String BED = "260C00010A0B0CB7";
    private static final String BASE = "100000010000BA5E";

    @Test
    public void pairsALoraControllerWithARelayTestsTheLinkAndUnpairs() throws Exception {
        // Both modules belong to the demo account, so they are listed after login.
        String seed = "{\"modules\": [{\"serialNumber\": \"" + BED + "\", \"manufacturerType\": \"26\", \"name\": \"Beds\","
                + " \"numberOfOutputs\": 12, \"softwareVersion\": \"6.2.14\", \"owner\": \"demo@example.com\"},"
                + " {\"serialNumber\": \"" + BASE + "\", \"manufacturerType\": \"10\", \"name\": \"Base\","
                + " \"numberOfOutputs\": 0, \"softwareVersion\": \"6.2.0\", \"owner\": \"demo@example.com\"}]}";
        // The rig types are decimal forms of the seed's hex types: 0x26 is 38 and 0x10 is 16.
        try (SettingsRig rig = new SettingsRig("controllers=garden,terrace,bed,base", "bed.type=38", "bed.serial=" + BED,
                "bed.address=C8:B9:61:01:0A:0B", "bed.name=Beds", "bed.software=6.2.14", "base.type=16", "base.serial=" + BASE,
                "base.name=Base", "base.software=6.2.0")) {
            rig.cloud(seed);
            rig.login();
            // This flavour's scan keeps only its two controller types: the LoRa controller gets the
            // Bluetooth link that the scan gives those.
            Product bed = rig.linked(BED);
            InfoNGActivity info = rig.open(InfoNGActivity.class, rig.tapTile(BED)).get();

            // rig.next builds the screen that the previous one asked to start, from the intent it
            // recorded.
            tap(info, R.id.section6, 0);
            ActivityController<LoraPairingActivity> pairing = rig.next(info, LoraPairingActivity.class);
            // The first entry of section1 is the base: the checks below find BASE as the parent on
            // both the controller and the local product.
            tap(pairing.get(), R.id.section1, 0);
            pairing.get().findViewById(R.id.sendButton).performClick();
            until(() -> pairing.get().isFinishing(), "paired");
            assertEquals(BASE, rig.ble.controller(BED).parent());
            assertEquals(BASE, bed.generalData.getParentSN());

            ActivityController<LoraSignalStrengthTestActivity> test = rig.next(pairing.get(), LoraSignalStrengthTestActivity.class);
            TextView result = test.get().findViewById(R.id.testResultTextView);
            test.get().findViewById(R.id.testButtonBackground).performClick();
            // The test result arrives asynchronously, so the result text is polled until it shows
            // the success string.
            until(() -> result.getText().toString().equals(test.get().getString(R.string.connectionEstablished)), "link tested");

            test.get().findViewById(R.id.unpairTextView).performClick();
            until(() -> test.get().isFinishing(), "unpaired");
            // Unpairing clears the parent: null on the controller and an empty string on the local
            // product.
            assertNull(rig.ble.controller(BED).parent());
            assertEquals("", bed.generalData.getParentSN());
        }
    }

    /**
     * Serial of the cellular relay base; its hex type 0x25 is 37 in the rig setting.
     */
    private static final String TOWER = "2500000100007A11";

    /** A cellular relay base of the account, and the account allowed to maintain cellular bases. */
    private static final String CELLULAR = "{\"users\": [{\"id\": \"5f0000000000000000000001\", \"email\": \"demo@example.com\","
            + " \"password\": \"demo1234\", \"hasCellularRights\": true}], \"modules\": [{\"serialNumber\": \"" + TOWER + "\","
            + " \"manufacturerType\": \"25\", \"name\": \"Tower\", \"numberOfOutputs\": 0, \"softwareVersion\": \"6.1.0\","
            + " \"owner\": \"demo@example.com\"}]}";

    @Test
    public void runsTheCellularMaintenanceOfARelayBase() throws Exception {
        try (SettingsRig rig = new SettingsRig("controllers=garden,tower", "tower.type=37", "tower.serial=" + TOWER,
                "tower.address=C8:B9:61:01:00:00", "tower.name=Tower", "tower.software=6.1.0")) {
            rig.cloud(CELLULAR);
            rig.login();
            // As for the LoRa controller: the Bluetooth link that this flavour's scan gives its own types.
            Product tower = rig.linked(TOWER);
            InfoNGActivity info = rig.open(InfoNGActivity.class, rig.tapTile(TOWER)).get();

            tap(info, R.id.section6, 0);
            ActivityController<CellularMaintenanceActivity> maintenance = rig.next(info, CellularMaintenanceActivity.class);
            RecyclerView rows = maintenance.get().findViewById(R.id.recyclerView);
            // Header, carrier, network type, header, then synchronization, network search, reboot, pairing mode.
            tapRow(rows, 6);
            settled();
            tapRow(rows, 7);
            settled();
            // Both actions reach the controller over Bluetooth, in tap order.
            assertEquals(Arrays.asList(3, 4), rig.ble.controller(TOWER).maintenance());
        }
    }

    @Test
    public void withoutBluetoothACellularBaseTakesItsPairingModeBySmsOnly() throws Exception {
        // Without the tower settings the rig has no Bluetooth tower, so the base is known only
        // from the cloud.
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(CELLULAR);
            rig.login();
            // Reached through the cloud only (a cellular base is always listed online there).
            Intent intent = rig.tapTile(TOWER);
            Product tower = DataManager.getInstance().getDevice(TOWER);
            // isAsynchronouslyAccessed being true marks the tower as reached through the cloud.
            assertTrue(tower.isAsynchronouslyAccessed());
            ActivityController<CellularMaintenanceActivity> maintenance = rig.open(CellularMaintenanceActivity.class, intent);
            RecyclerView rows = maintenance.get().findViewById(R.id.recyclerView);
            tapRow(rows, 6);
            settled();
            tapRow(rows, 7);
            settled();
            synchronized (cloud.store()) {
                // The two taps leave a single command: pairing mode, number 4 as in the Bluetooth
                // test, sent as an SMS.
                List<JSONObject> commands = cloud.store().module(TOWER).commands;
                assertEquals(1, commands.size());
                assertEquals("sms", commands.get(0).getString("type"));
                assertEquals(4, commands.get(0).getInt("sms"));
            }
        }
    }
}
