package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.CloudUserFixture.await;
import static fr.welmevio.solemwf.activities.CloudUserFixture.latestDialog;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tall;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tap;
import static fr.welmevio.solemwf.activities.CloudUserFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 15, 16, 23 and the detection of job 26: screens whose products no transport of this flavour
 * reaches, on products of a logged-in user of the cloud stand-in: a misting controller (BL-NR, type
 * 0x52), a Bluetooth relay (LR-MB-10, type 0x10) and a cellular base (LR-BST-4G, type 0x25), which
 * only a Bluetooth link could reach: the flavour's Bluetooth UUIDs (client 10) give the BL-NR no
 * service, and its scan only accepts the two watering controllers, so none of them ever gets a
 * Bluetooth device; and a Wi-Fi relay base (WF-MB, type 1) away from the phone's network, whose module
 * calls the cloud relays but no module answers behind it (WifiModuleJobsTest has one on the network). The screens open and edit the product's data, and every exchange with
 * the product fails. Nothing in this flavour opens these screens: they run from their activities
 * launched by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachedProductScreensTest {

    private static final String MIST = "5201000000AB0001";
    private static final String RELAY = "1000000000AB0002";
    private static final String BASE = "2500000000AB0003";
    private static final String WIFI_BASE = "0100000000AB0004";

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    private static String seed() throws Exception {
        JSONArray modules = new JSONArray();
        for (String[] m : new String[][]{{MIST, "Terrace mist"}, {RELAY, "Yard relay"}, {BASE, "Field base"}, {WIFI_BASE, "Shed base"}}) {
            modules.put(new JSONObject().put("serialNumber", m[0]).put("manufacturerType", m[0].substring(0, 2)).put("name", m[1])
                    .put("softwareVersion", m[0] == WIFI_BASE ? "4.3.0" : "6.2.0").put("BleMacAddress", "C8B961" + m[0].substring(10))
                    .put("owner", "demo@example.com").put("numberOfOutputs", Integer.parseInt(m[0].substring(2, 4), 16)).put("isOnline", true));
        }
        modules.getJSONObject(3).put("uuid", "5E7A0000AB04");
        return new JSONObject().put("modules", modules).toString();
    }

    private <T extends Activity> T open(Class<T> type, String sn) {
        ActivityController<T> screen = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type).putExtra("deviceSerialNumber", sn)).setup();
        screens.add(screen);
        return screen.get();
    }

    private ActivityController<MainActivity> home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(home);
        return home;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) latestDialog();
    }

    /** OK on the latest dialog; dialogs hand their result to the screen through its looper. */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void item(ListView list, int position) {
        tall(list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The exchange with the product fails for want of a Bluetooth device; OK leaves it offline. */
    private static void connectionImpossible(Activity screen) {
        await(() -> latestDialog() != null && latestDialog().isShowing()
                && text(latestDialog().getWindow().getDecorView(), screen.getString(R.string.horsdeportee)) != null, "connection impossible");
        ok();
    }

    // ------------------------------------------------------------------ jobs

    /**
     * Job 23: the misting programme of a BL-NR, edited with the misting dialogs (mode, misting
     * time, days, a window). The edits stay in the product's pending copy, which a new visit of the
     * screen shows again; without a link the send button stays disabled.
     */
    @Test
    public void mistingProgrammeIsEditedAndKeptUntilItCanBeSent() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            CloudUserFixture.loadModules();
            MistingNrActivity mist = open(MistingNrActivity.class, MIST);
            assertEquals("Terrace mist", ((android.widget.TextView) mist.findViewById(R.id.enteteTextView)).getText().toString());
            mist.findViewById(R.id.autoButton).performClick();
            assertEquals(View.VISIBLE, mist.findViewById(R.id.section2).getVisibility());

            item(mist.findViewById(R.id.section1), 0);
            ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(2);
            ok();
            item(mist.findViewById(R.id.section2), 2);
            setTime(dialog().findViewById(R.id.debutTimePicker), 8, 0);
            setTime(dialog().findViewById(R.id.finTimePicker), 9, 30);
            ok();
            item(mist.findViewById(R.id.section2), 0);
            item(dialog().findViewById(R.id.daysListView), 0);
            ok();

            MistingData edited = DataManager.getInstance().getDeviceCache(mist.device).mistingData;
            assertEquals(3, edited.getMistingState());
            assertEquals(480, edited.mStartEnds[0].getFromTime());
            assertEquals(570, edited.mStartEnds[0].getUptoTime());
            assertEquals(125, edited.getSpan());
            assertTrue(edited.isDifferent(mist.device.mistingData));
            assertEquals(View.VISIBLE, mist.findViewById(R.id.sendButton).getVisibility());
            assertFalse(mist.findViewById(R.id.sendButton).isEnabled());

            MistingNrActivity again = open(MistingNrActivity.class, MIST);
            assertEquals(480, DataManager.getInstance().getLastDevice(again.device).mistingData.mStartEnds[0].getFromTime());
            assertEquals(View.VISIBLE, again.findViewById(R.id.section2).getVisibility());
            assertEquals(4, ((ListView) again.findViewById(R.id.section2)).getAdapter().getCount());
        }
    }

    /** Job 15: the Wi-Fi set-up of a Bluetooth relay asks the relay for its hotspots over Bluetooth. */
    @Test
    public void wifiSetupOfABluetoothRelayNeedsItsBluetoothLink() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            CloudUserFixture.loadModules();
            WifiSetupActivity wifi = open(WifiSetupActivity.class, RELAY);
            connectionImpossible(wifi);
            ListView hotspots = wifi.findViewById(R.id.hotspotsList);
            assertEquals(0, hotspots.getCount());
            ListView bluetoothOnly = wifi.findViewById(R.id.noHotspotList);
            tall(bluetoothOnly);
            assertNotNull(text(bluetoothOnly, wifi.getString(R.string.bluetoothOnly)));
            assertFalse(wifi.device.communicationData.isOnline());

            // "Bluetooth only" configures the relay without a network: the same exchange, the same failure.
            item(bluetoothOnly, 0);
            connectionImpossible(wifi);
            click(wifi.findViewById(R.id.optionTextView));
            assertTrue(wifi.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Job 26, detection of a Wi-Fi relay base's radio modules: the base is online through the cloud,
     * which relays its module calls; no module answers behind the cloud, so the detection ends at
     * once and the screen closes.
     */
    @Test
    public void relayBaseDetectionFindsNoModuleBehindTheCloud() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            ActivityController<MainActivity> home = home();
            View grid = home.get().findViewById(android.R.id.content);
            await(() -> text(tall(grid), "Shed base") != null && DataManager.getInstance().getDevice(WIFI_BASE).communicationData.isAccessible(), "the base's tile");
            tap(grid, "Shed base");
            assertEquals(BorneActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());

            BorneDetectActivity detect = open(BorneDetectActivity.class, WIFI_BASE);
            await(detect::isFinishing, "the end of the detection");
            assertFalse(detect.device.communicationData.isOnline());
            assertEquals(0, ((ListView) detect.findViewById(R.id.section1)).getCount());
        }
    }

    /**
     * Job 16: the cellular set-up of a base (its tile first, as the cloud has it online), a new APN
     * kept in the pending copy, then the write over Bluetooth, which cannot start.
     */
    @Test
    public void cellularSetupKeepsTheApnAndNeedsItsBluetoothLink() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            ActivityController<MainActivity> home = home();
            View grid = home.get().findViewById(android.R.id.content);
            await(() -> text(tall(grid), "Field base") != null && DataManager.getInstance().getDevice(BASE).communicationData.isAccessible(), "the base's tile");
            tap(grid, "Field base");
            CellularSetupActivity setup = open(CellularSetupActivity.class, BASE);
            assertTrue(setup.device.communicationData.isOnline());
            View rows = setup.findViewById(R.id.recyclerView);
            assertEquals(View.INVISIBLE, setup.findViewById(R.id.sendButton).getVisibility());

            tap(rows, setup.getString(R.string.APN));
            ((EditText) dialog().findViewById(R.id.editText)).setText("m2m.example");
            ok();
            Product edited = DataManager.getInstance().getDeviceCache(setup.device);
            assertEquals("m2m.example", edited.communicationData.getApn());
            assertEquals("", setup.device.communicationData.getApn());
            assertNotNull(text(tall(rows), "m2m.example"));

            click(setup.findViewById(R.id.sendButton));
            connectionImpossible(setup);
            assertFalse(setup.device.communicationData.isOnline());
            assertFalse(setup.findViewById(R.id.sendButton).isEnabled());
            assertEquals("", setup.device.communicationData.getApn());
        }
    }

    // ------------------------------------------------------------------ rules

    /**
     * The misting controller's other screens without a link: the programme screen edits the pending
     * copy; the manual screen offers no command; "try me" waits for a connection that the flavour
     * never starts (its connection timeout is not one of the events it handles) and ignores Back.
     */
    @Test
    public void mistingSatellitesWithoutALink() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            CloudUserFixture.loadModules();
            ProgramNRActivity program = open(ProgramNRActivity.class, MIST);
            item(program.findViewById(R.id.section1), 1);
            ((NumberPicker) dialog().findViewById(R.id.hourPicker)).setValue(1);
            ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(30);
            ok();
            assertEquals(5400, DataManager.getInstance().getDeviceCache(program.device).irrigationData.getEUWateringDurationForStationAtIndex(0));
            assertEquals(0, program.device.irrigationData.getEUWateringDurationForStationAtIndex(0));

            ManualNrActivity manual = open(ManualNrActivity.class, MIST);
            assertFalse(manual.findViewById(R.id.sendButton).isEnabled());
            assertFalse(manual.findViewById(R.id.stopButton).isEnabled());

            TryMeActivity tryMe = open(TryMeActivity.class, MIST);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
            assertFalse(tryMe.findViewById(R.id.tryMe).isEnabled());
            tryMe.onBackPressed();
            assertFalse(tryMe.isFinishing());
        }
    }

    private static void click(View v) {
        assertTrue("enabled", v.isEnabled());
        v.performClick();
    }

    private static void setTime(TimePicker picker, int hour, int minute) {
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }
}
