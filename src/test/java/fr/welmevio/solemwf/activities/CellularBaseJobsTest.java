/*
 * Runs the cloud-relayed jobs on two cellular bases against a CloudUserFixture seeded from
 * seedJson(). Every screen is opened through open() or the home helper, which add its controller
 * to screens so that tearDown can destroy the ones still alive. fromHome taps a home tile,
 * farmBase waits for the base's inventory, fromBase taps a module row and opens the screen it
 * started, and back() replays a pause and resume. Results are mostly checked in the cloud store,
 * through commands() and CloudStore.program(), rather than on the screens. The rules tests edit a
 * copy of seedJson() before logging in.
 */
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
import android.widget.ListView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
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

import stubs.cloud.CloudStore;

/**
 * Jobs 24-27 and 31 on the radio modules of a logged-in user's cellular bases, reached through the
 * cloud stand-in as this flavour reaches them: a LoRa base (LR-BST-25, type 8) with an agricultural
 * controller, a master valve and a lighting controller, and an agricultural station (type 3854, an
 * LR-BST-REACT-4G flagged so) with a second agricultural controller. The base screens list their
 * modules from the cloud's inventory and open them; the module screens read them from the cloud and
 * leave their commands and programming there (setManualCommandToSend, updatePrograms, sendSMS...).
 * This flavour's Bluetooth scan only knows its two watering controllers, so none of these types is
 * ever on a direct Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class CellularBaseJobsTest {

    /**
     * The serials follow the layout that module() reads. The first two hex digits give
     * manufacturerType, the next two the number of outputs, the next two the number of inputs, and
     * the last six the MAC suffix. For ORCHARD this gives type 66, 4 outputs, 1 input and address
     * C8B961A60001.
     */
    private static final String BASE = "0800000000BA5E01";
    private static final String ORCHARD = "6604010000A60001";
    private static final String PUMP = "1F01010000B70001";
    private static final String LIGHTS = "4704000000C80001";
    private static final String STATION = "2800000000A65701";
    private static final String FIELD = "6602010000A60002";

    /**
     * Every opened controller is kept here so that tearDown can destroy it even when an assertion
     * fails partway through a test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // Screens already destroyed are skipped. This matters because one test calls tearDown
        // itself and then opens screens again.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /**
     * Builds one module's cloud record from its serial: numberOfOutputs and numberOfInputs are
     * parsed from the serial's hex digits, and the owner is the same for every module.
     */
    private static JSONObject module(String sn, String name, String parent) throws Exception {
        JSONObject m = new JSONObject().put("serialNumber", sn).put("manufacturerType", sn.substring(0, 2)).put("name", name)
                .put("softwareVersion", "6.2.0").put("BleMacAddress", "C8B961" + sn.substring(10)).put("owner", "demo@example.com")
                .put("numberOfOutputs", Integer.parseInt(sn.substring(2, 4), 16)).put("numberOfInputs", Integer.parseInt(sn.substring(4, 6), 16));
        // A module under a parent gets a last radio contact two minutes old (120000 ms), well
        // within the one day that the dashboard counts as connected.
        if (parent != null) m.put("parent", parent).put("lastRadioCommunication", CloudStore.iso(System.currentTimeMillis() - 120000));
        return m;
    }

    /** The user's two bases and their modules; status blocks as the bases last reported them. */
    private static String seed() throws Exception {
        // login takes the seed as a JSON string.
        return seedJson().toString();
    }

    /**
     * The orchard's seeded status shows output 0 in a manual run of 0:20 and output 1 with a rain
     * delay of 3, which the job 24 test reads back on screen.
     */
    private static JSONObject seedJson() throws Exception {
        JSONObject orchard = module(ORCHARD, "Orchard valves", BASE).put("status", new JSONObject()
                .put("ag", new JSONObject("{\"outputs\":[{\"index\":0,\"state\":1,\"time\":\"0:20\",\"rainDelay\":0},{\"index\":1,\"rainDelay\":3}]}")));
        // The lights' relay status: index 1 is on, with origin 1 and time 30, and index 2 has
        // state 2.
        JSONObject lights = module(LIGHTS, "Path lights", BASE).put("status", new JSONObject()
                .put("relay", new JSONArray("[{\"index\":1,\"state\":1,\"origin\":1,\"time\":30},{\"index\":2,\"state\":2}]")));
        // The station has no parent and is flagged as an agricultural station; it shares power
        // source type 11 with the base.
        JSONObject station = module(STATION, "Hill station", null).put("isAgriculturalStation", true).put("powerSourceType", 11);
        // The order of this array matters: 0 base, 1 orchard, 2 pump, 3 lights, 4 station, 5
        // field. The rules tests edit modules by these indexes, and FIELD is the station's only
        // child.
        JSONArray mods = new JSONArray().put(module(BASE, "Farm base", null).put("powerSourceType", 11)).put(orchard)
                .put(module(PUMP, "Main pump", BASE)).put(lights).put(station)
                .put(module(FIELD, "Field valves", STATION).put("inputs", new JSONArray("[{\"index\":1,\"type\":2,\"expression\":\"x\"}]")));
        return new JSONObject().put("modules", mods);
    }

    /**
     * The started intent must name the expected screen, so a wrong navigation fails here rather
     * than later.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The home grid with the user's modules, then a tap on a tile once the home knows it reachable (by the cloud). */
    private Intent fromHome(String tile, String sn) {
        // The home screen is tracked like any other screen so that tearDown destroys it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(home);
        View grid = home.get().findViewById(android.R.id.content);
        // The tap waits for two things: the tile's text, and the device being marked accessible in
        // DataManager once the cloud reports it reachable.
        await(() -> text(tall(grid), tile) != null && DataManager.getInstance().getDevice(sn).communicationData.isAccessible(), "the tile " + tile);
        tap(grid, tile);
        // getNextStartedActivity consumes the intent that the tap started.
        return shadowOf(home.get()).getNextStartedActivity();
    }

    /** The base's screen once the cloud's inventory is in. */
    private BorneActivity farmBase() {
        // fromHome returns the intent that opens the base screen.
        BorneActivity base = open(BorneActivity.class, fromHome("Farm base", BASE));
        // Three associated devices are the base's children in the seed: orchard, pump and lights.
        // The wait also lets the info dialog close before the test goes on.
        await(() -> base.device.relayInventory.associatedDevices.size() == 3 && !App.getInstance().getInfoManager().isShowing(), "the inventory");
        return base;
    }

    /** A module's screen opened from its row on the base's screen. */
    private <T extends Activity> T fromBase(BorneActivity base, String row, Class<T> type) {
        // section3 is the list of the base's modules.
        ListView rows = base.findViewById(R.id.section3);
        tall(rows);
        // Every row whose text matches is clicked. If none matches, nothing is started and open
        // fails on the missing intent.
        for (int i = 0; i < rows.getCount(); i++) {
            if (text(rows.getChildAt(i), row) != null) rows.performItemClick(rows.getChildAt(i), i, i);
        }
        return open(type, shadowOf(base).getNextStartedActivity());
    }

    /** Back on a screen after the ones it started: it pauses then resumes as Android does. */
    private void back(Activity screen) {
        // Only the controller of the given screen is paused and resumed, which plays its return to
        // the foreground.
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) c.pause().resume();
        }
    }

    /**
     * The commands are copied inside store(), so the caller gets a snapshot taken at that moment.
     */
    private static List<JSONObject> commands(CloudUserFixture cloud, String sn) {
        return cloud.store(s -> new ArrayList<>(s.module(sn).commands));
    }

    // ------------------------------------------------------------------ jobs

    /** Job 26: home tile, the base's modules from the cloud's inventory, a wake-up SMS, then a module's screen. */
    @Test
    public void baseListsItsModulesWakesBySmsAndOpensOne() throws Exception {
        // Job 26 uses the unedited seed.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            BorneActivity base = farmBase();
            ListView rows = base.findViewById(R.id.section3);
            tall(rows);
            // The three rows are orchard, pump and lights, the modules whose parent is BASE.
            assertEquals(3, rows.getCount());
            assertNotNull(text(rows, "Orchard valves"));
            assertNotNull(text(rows, "Path lights"));

            // A battery base (lithium) offers the synchronisation row: an SMS through the cloud.
            ListView sync = base.findViewById(R.id.section1);
            // The synchronisation row is shown for the base. The seed gives it power source type
            // 11.
            assertEquals(View.VISIBLE, sync.getVisibility());
            tall(sync);
            sync.performItemClick(sync.getChildAt(0), 0, 0);
            await(() -> !commands(cloud, BASE).isEmpty(), "the SMS on the cloud");
            assertEquals("sms", commands(cloud, BASE).get(0).getString("type"));
            // The SMS command is stored with type sms and an sms value of 0.
            assertEquals(0, commands(cloud, BASE).get(0).getInt("sms"));

            AgricoleActivity orchard = fromBase(base, "Orchard valves", AgricoleActivity.class);
            // The module opened from the base keeps the base as its parent and is accessed
            // asynchronously, which is how the cloud reaches it.
            assertEquals(BASE, orchard.device.generalData.getParentSN());
            assertTrue(orchard.device.isAsynchronouslyAccessed());
        }
    }

    /**
     * Job 24: the agricultural controller's state from the cloud, a manual run of its first station
     * relayed by the cloud, a new watering window saved in the cloud's programs, then the station's
     * pluviometry (its screen has no caller: opened by intent as Android would).
     */
    @Test
    public void agriculturalStationRunsAndIsProgrammedThroughTheCloud() throws Exception {
        // The orchard is reached through the home tile, the base screen and its row, like a user
        // would reach it.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            AgricoleActivity orchard = fromBase(farmBase(), "Orchard valves", AgricoleActivity.class);
            View stations = orchard.findViewById(R.id.recyclerView);
            // The seeded manual time 0:20 is shown as 00:20 after the word for manual.
            await(() -> text(tall(stations), orchard.getString(R.string.manuel) + " 00:20") != null, "the station's state from the cloud");
            // The seeded rainDelay of 3 on output 1 is shown as off for 3 days.
            String days = orchard.getString(R.string.off) + " 3 " + orchard.getString(R.string.jours);
            assertNotNull(text(stations, days));

            // STATION 1 is output index 0.
            tap(stations, "STATION 1");
            AgricoleStationActivity station = open(AgricoleStationActivity.class, shadowOf(orchard).getNextStartedActivity());
            ListView actions = station.findViewById(R.id.section4);
            tall(actions);
            // The first action row opens the window screen used for a manual run.
            actions.performItemClick(actions.getChildAt(0), 0, 0);
            AgricoleFenetreActivity manual = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            click(manual.findViewById(R.id.sendButton));
            await(() -> !commands(cloud, ORCHARD).isEmpty(), "the manual command on the cloud");
            JSONObject run = commands(cloud, ORCHARD).get(0);
            assertEquals("manual", run.getString("type"));
            JSONObject ag = run.getJSONObject("command").getJSONArray("ag").getJSONObject(0);
            // Station 1 is index 0. The run is sent with action 2 and a time of 00:01, and asks to
            // wake the module up.
            assertEquals(0, ag.getInt("index"));
            assertEquals(2, ag.getInt("action"));
            assertEquals("00:01", ag.getString("time"));
            assertTrue(run.getBoolean("wakeUp"));
            manual.finish();

            // A window 06:00-07:30 on station 1, validated, then back to the controller's screen.
            ListView windows = station.findViewById(R.id.section2);
            // section2 lists the station's watering windows; its first row is the first window.
            tall(windows);
            windows.performItemClick(windows.getChildAt(0), 0, 0);
            AgricoleFenetreActivity window = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            ListView rows = window.findViewById(R.id.section1);
            tall(rows);
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            DialogInterface dialog = (DialogInterface) latestDialog();
            // The start and end are set as 06:00 and 07:30 in the dialog's two pickers.
            setTime(latestDialog().findViewById(R.id.debutTimePicker), 6, 0);
            setTime(latestDialog().findViewById(R.id.finTimePicker), 7, 30);
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining the looper lets the dialog's answer reach the window screen before it is
            // validated.
            shadowOf(Looper.getMainLooper()).idle();
            click(window.findViewById(R.id.optionTextView));
            assertTrue(window.isFinishing());
            station.onBackPressed();
            // The orchard screen must see the return to the foreground, so its pause and resume
            // are replayed; the programs then reach the cloud.
            back(orchard);
            await(() -> cloud.store(s -> CloudStore.program(s.module(ORCHARD), orchard.device.agriculturalData.mPrograms[0].getId())
                    .optJSONArray("windows") != null), "the window on the cloud");
            JSONObject saved = cloud.store(s -> CloudStore.program(s.module(ORCHARD), orchard.device.agriculturalData.mPrograms[0].getId()))
                    .getJSONArray("windows").getJSONObject(0);
            // Times are stored as minutes from midnight: 06:00 is 6 × 60 = 360 and 07:30 is 7 × 60
            // + 30 = 450.
            assertEquals(360, saved.getInt("start"));
            assertEquals(450, saved.getInt("end"));

            // Pluviometry: a flow of 12,5 l/h, saved on the cloud's program.
            PluviometryActivity pluvio = open(PluviometryActivity.class, new Intent(RuntimeEnvironment.getApplication(), PluviometryActivity.class)
                    .putExtra("deviceSerialNumber", ORCHARD).putExtra("indice", 0));
            // The pluviometry screen was opened from an intent with the orchard's serial and index
            // 0, which is station 1.
            ListView inputs = pluvio.findViewById(R.id.section1);
            tall(inputs);
            // A lone comma is no number: the dialog closes and keeps nothing.
            inputs.performItemClick(inputs.getChildAt(0), 0, 0);
            ((android.widget.EditText) latestDialog().findViewById(R.id.editText)).setText(",");
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the lone comma is refused, the dialog closes; the flow rate is then entered
            // again as 12,5.
            shadowOf(Looper.getMainLooper()).idle();
            // A comma is taken as the decimal separator, so 12,5 is read as 12.5.
            inputs.performItemClick(inputs.getChildAt(0), 0, 0);
            ((android.widget.EditText) latestDialog().findViewById(R.id.editText)).setText("12,5");
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            click(pluvio.findViewById(R.id.optionTextView));
            await(pluvio::isFinishing, "the pluviometry saved");
            JSONObject program = cloud.store(s -> CloudStore.program(s.module(ORCHARD), orchard.device.agriculturalData.mPrograms[0].getId()));
            // The flow rate is checked in both the cloud's program and the in-memory program of
            // station 1.
            assertEquals(12.5, program.getJSONObject("pluviometry").getDouble("flowRate"), 1e-6);
            assertEquals(12.5f, orchard.device.agriculturalData.mPrograms[0].getDebit(), 1e-6);
        }
    }

    /** Job 25: the master valve's manual run, then its stop, relayed by the cloud. */
    @Test
    public void masterValveRunsAndStopsThroughTheCloud() throws Exception {
        // Job 25: the pump is reached through its row on the base screen.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            MasterValveActivity pump = fromBase(farmBase(), "Main pump", MasterValveActivity.class);
            // The wait for the info dialog to close marks that the valve's data has been read from
            // the cloud.
            await(() -> !App.getInstance().getInfoManager().isShowing(), "the valve read from the cloud");
            tap(pump.findViewById(R.id.recyclerView), pump.getString(R.string.commandemanuelle));
            Intent next = shadowOf(pump).getNextStartedActivity();
            // The manual-command row opens the window screen with forManualCommand set.
            assertTrue(next.getBooleanExtra("forManualCommand", false));
            AgricoleFenetreActivity manual = open(AgricoleFenetreActivity.class, next);
            click(manual.findViewById(R.id.sendButton));
            // The stop button is enabled only after the run is answered, so the wait needs both
            // conditions.
            await(() -> commands(cloud, PUMP).size() == 1 && manual.findViewById(R.id.stopButton).isEnabled(), "the run on the cloud");
            click(manual.findViewById(R.id.stopButton));
            await(() -> commands(cloud, PUMP).size() == 2, "the stop on the cloud");

            // The run stores pump as an array of commands, while the stop below stores a single
            // object.
            JSONObject run = commands(cloud, PUMP).get(0).getJSONObject("command").getJSONArray("pump").getJSONObject(0);
            assertEquals(0, run.getInt("action"));
            // No window on the valve: continuous watering, on for the whole minute.
            assertEquals(60, run.getInt("on"));
            // An off time of 0 goes with the full 60 seconds on.
            assertEquals(0, run.getInt("off"));
            JSONObject stop = commands(cloud, PUMP).get(1).getJSONObject("command").getJSONObject("pump");
            assertEquals(1, stop.getInt("action"));
            await(() -> manual.findViewById(R.id.sendButton).isEnabled(), "the buttons back after the answer");
            // The cloud holds them until the base's next synchronisation.
            assertTrue(pump.device.communicationData.isWaitingForSynchronisation());
            assertTrue(cloud.store(s -> s.module(PUMP).data.has("manualCommandToSend")));
        }
    }

    /**
     * Job 31 on a LoRa lighting controller (LR-OL) behind the base: a line's time slot edited on the
     * slot screen reaches the cloud's programs when the controller's screen comes back.
     */
    @Test
    public void lightingSlotIsSavedOnTheCloud() throws Exception {
        // Job 31 uses the unedited seed.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            LightActivity lights = fromBase(farmBase(), "Path lights", LightActivity.class);
            await(() -> !App.getInstance().getInfoManager().isShowing(), "the controller read from the cloud");
            ListView lines = lights.findViewById(R.id.lightListView);
            // The lights are seeded with numberOfOutputs 4, which is hex 04 in their serial, and
            // four lines are expected.
            assertEquals(4, lines.getAdapter().getCount());
            // Line index 1 is the one whose program is checked later through mLines[1].
            lines.getAdapter().getView(1, null, lines).findViewById(R.id.programButton).performClick();
            WireActivity wire = open(WireActivity.class, shadowOf(lights).getNextStartedActivity());
            ListView slots = wire.findViewById(R.id.slotListView);
            tall(slots);
            slots.performItemClick(slots.getChildAt(0), 0, 0);
            SlotActivity slot = open(SlotActivity.class, shadowOf(wire).getNextStartedActivity());
            setTime(slot.findViewById(R.id.debutTimePicker), 19, 15);
            setTime(slot.findViewById(R.id.finTimePicker), 23, 0);
            // With the times set to 19:15 and 23:00, the check box is clicked before the slot is
            // validated.
            click(slot.findViewById(R.id.CheckBox1));
            click(slot.findViewById(R.id.optionTextView));
            assertTrue(slot.isFinishing());
            back(wire);
            wire.onBackPressed();
            // The wire screen was started for result by the lights screen; its result is delivered
            // by hand as RESULT_OK.
            shadowOf(lights).receiveResult(shadowOf(lights).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            back(lights);

            // The line's id picks its program in the cloud record.
            String line = lights.device.lightingData.mLines[1].getId();
            await(() -> cloud.store(s -> CloudStore.program(s.module(LIGHTS), line).optJSONArray("startTimes") != null), "the slot on the cloud");
            JSONObject saved = cloud.store(s -> CloudStore.program(s.module(LIGHTS), line));
            // 19:15 is 19 × 60 + 15 = 1155 minutes. stationsDuration holds the end time, 23 × 60 =
            // 1380, and not a length.
            assertEquals(19 * 60 + 15, saved.getJSONArray("startTimes").getInt(0));
            assertEquals(23 * 60, saved.getJSONArray("stationsDuration").getInt(0));
            assertTrue(saved.getJSONArray("startTimesCycles").getInt(0) != 0);
            // The second start time stays at -1, the value for an empty slot.
            assertEquals(-1, saved.getJSONArray("startTimes").getInt(1));
        }
    }

    /**
     * Job 27: the agricultural station's tile opens its screen, which lists its modules and their
     * sensors from the cloud, synchronises the station by SMS and opens a module.
     */
    @Test
    public void irrigationStationListsItsModulesAndSynchronisesBySms() throws Exception {
        // Job 27: the station has no parent, so it is opened from its own home tile.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            IrrigationStationActivity station = open(IrrigationStationActivity.class, fromHome("Hill station", STATION));
            View list = station.findViewById(R.id.recyclerView);
            await(() -> text(tall(list), "Field valves") != null, "the station's modules from the cloud");
            // The modules' sensors and the station's dashboard (the user has dashboard access).
            assertNotNull(text(list, "Rain sensor"));
            // 1 / 1 comes from the station's dashboard.
            assertNotNull(text(list, "1 / 1"));

            // The menu's manual synchronisation asks first, and the positive answer sends the SMS.
            shadowOf(station).clickMenuItem(R.id.manualSynchronization);
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> !commands(cloud, STATION).isEmpty(), "the SMS on the cloud");
            assertEquals("sms", commands(cloud, STATION).get(0).getString("type"));

            tap(list, "Field valves");
            AgricoleActivity field = open(AgricoleActivity.class, shadowOf(station).getNextStartedActivity());
            // The field valves keep the station as their parent.
            assertEquals(STATION, field.device.generalData.getParentSN());
            assertTrue(field.device.isAsynchronouslyAccessed());
        }
    }

    // ------------------------------------------------------------------ rules

    /**
     * A module of an agricultural group asks before a manual command (no sends nothing, yes sends),
     * and a programming change is followed by the cloud's warning that the group's master valve
     * has too few outputs for its controllers.
     */
    @Test
    public void agriculturalGroupAsksFirstAndWarnsWhenItsValveIsFull() throws Exception {
        // The group binds PUMP, ORCHARD and FIELD. Index 2 of modules, which is PUMP, is then
        // marked as the master valve.
        JSONObject seed = seedJson().put("agriculturalModuleGroups", new JSONArray().put(new JSONObject()
                .put("owner", "demo@example.com").put("name", "Orchard group").put("modules", new JSONArray().put(PUMP).put(ORCHARD).put(FIELD))));
        seed.getJSONArray("modules").getJSONObject(2).put("masterValve", true);
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            AgricoleActivity orchard = fromBase(farmBase(), "Orchard valves", AgricoleActivity.class);
            // Index 1 opens station 2, which is why the stop below is sent with ag index 1.
            orchard.handleAgriSectionListClick(1);
            AgricoleStationActivity station = open(AgricoleStationActivity.class, shadowOf(orchard).getNextStartedActivity());
            ListView actions = station.findViewById(R.id.section4);
            tall(actions);
            actions.performItemClick(actions.getChildAt(0), 0, 0);
            AgricoleFenetreActivity manual = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            String warning = manual.getString(R.string.warningTheProductIsPartOfACluster) + "\n\n" + manual.getString(R.string.rememberToCheckTheStateOfTheMasterValve);

            // Sending shows the group warning. The negative answer cancels the send.
            click(manual.findViewById(R.id.sendButton));
            assertNotNull(text(latestDialog().getWindow().getDecorView(), warning));
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            click(manual.findViewById(R.id.stopButton));
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The stop, confirmed with the positive answer, is the only command stored, so the
            // cancelled send left nothing in the cloud.
            await(() -> !commands(cloud, ORCHARD).isEmpty(), "the stop on the cloud");
            assertEquals(1, commands(cloud, ORCHARD).size());
            assertEquals(1, commands(cloud, ORCHARD).get(0).getJSONObject("command").getJSONObject("ag").getInt("index"));
            manual.finish();

            // Station 2's empty first window added as proposed: the programs go to the cloud.
            ListView windows = station.findViewById(R.id.section2);
            // Station 2's first window is empty, and validating it as proposed adds the window
            // that makes the master valve warning appear.
            tall(windows);
            windows.performItemClick(windows.getChildAt(0), 0, 0);
            AgricoleFenetreActivity window = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            click(window.findViewById(R.id.optionTextView));
            station.onBackPressed();
            // The orchard's resume sends the programs, and the cloud answers with the warning that
            // some windows could not be added.
            back(orchard);
            await(() -> latestDialog() != null && latestDialog().isShowing()
                    && text(latestDialog().getWindow().getDecorView(), orchard.getString(R.string.someWindowsCouldNotBeAdded)) != null,
                    "the full master valve warning");
            // The warning dialog is held by App and not by a screen, so it is hidden here;
            // tearDown destroys only screens.
            App.getInstance().getAgriculturalModuleGroupMasterValveControllerFullDialog().hide();
        }
    }

    /**
     * For a user with dashboard access the base's dashboard counts its modules from the cloud's
     * inventory: connected ones (a cellular base's module talked to it within a day), and battery
     * modules that reported a low voltage.
     */
    @Test
    public void baseDashboardCountsItsModulesForUsersWithDashboardAccess() throws Exception {
        // Modules index 1 (orchard) and 2 (pump) get voltages 420 and 0; the dashboard is expected
        // to count one low battery.
        JSONObject seed = seedJson();
        JSONArray modules = seed.getJSONArray("modules");
        modules.getJSONObject(1).put("batteryVoltage", 420);
        modules.getJSONObject(2).put("batteryVoltage", 0);
        // The lights' last contact is two days old (2 × 86400000 ms), older than one day, so only
        // 2 of the 3 modules count as connected.
        modules.getJSONObject(3).put("lastRadioCommunication", CloudStore.iso(System.currentTimeMillis() - 2 * 86400000L));
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            BorneActivity withoutAccess = farmBase();
            assertEquals(View.GONE, withoutAccess.findViewById(R.id.section2).getVisibility());
            // The first base screen is destroyed and forgotten so that farmBase can open a fresh
            // one after access is granted.
            tearDown();
            screens.clear();

            // store() needs a value back, and put's JSONException is rethrown as an
            // AssertionError.
            cloud.store(s -> {
                try {
                    return s.users.get(CloudUserFixture.USER).put("hasDashboardAccess", true);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            });
            BorneActivity base = farmBase();
            ListView dashboard = base.findViewById(R.id.section2);
            assertEquals(View.VISIBLE, dashboard.getVisibility());
            tall(dashboard);
            // 2 / 3 means two connected modules out of three.
            assertNotNull(text(dashboard, "2 / 3"));
            View lowBattery = text(dashboard, base.getString(R.string.lowBattery));
            // The count sits in the tvContent view of the row that holds the low-battery label.
            assertEquals("1", ((android.widget.TextView) ((View) lowBattery.getParent()).findViewById(R.id.tvContent)).getText().toString());
        }
    }

    /** A module the user disabled (stolen) opens its disabled dialog, not its screen; its user enables it again on the cloud. */
    @Test
    public void disabledModuleOfABaseOpensItsDialogOnly() throws Exception {
        // The pump (index 2) is disabled as stolen by the logged-in user.
        JSONObject seed = seedJson();
        seed.getJSONArray("modules").getJSONObject(2).put("disabled", true)
                .put("disabledDetails", new JSONObject().put("type", "stolen").put("user", CloudUserFixture.USER));
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            BorneActivity base = farmBase();
            ListView rows = base.findViewById(R.id.section3);
            tall(rows);
            // Row index 1 is expected to be the disabled pump.
            rows.performItemClick(rows.getChildAt(1), 1, 1);
            // Any intent started must have no component, so no module screen is opened.
            for (Intent started; (started = shadowOf(base).getNextStartedActivity()) != null; ) {
                assertEquals(null, started.getComponent());
            }
            assertNotNull(text(latestDialog().getWindow().getDecorView(), base.getString(R.string.disabledControllerDescription)));
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative answer is the one that enables the module again in the cloud.
            await(() -> !cloud.store(s -> s.module(PUMP).data.optBoolean("disabled")), "the module enabled on the cloud");
        }
    }

    /** Calls the cloud refuses (the modules are no longer the user's) leave the screens and the data as they were. */
    @Test
    public void refusedCallsLeaveTheScreensAsTheyWere() throws Exception {
        // The refusal test opens every screen before the access is removed.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed())) {
            BorneActivity base = farmBase();
            AgricoleActivity orchard = fromBase(base, "Orchard valves", AgricoleActivity.class);
            orchard.handleAgriSectionListClick(0);
            AgricoleStationActivity station = open(AgricoleStationActivity.class, shadowOf(orchard).getNextStartedActivity());
            ListView actions = station.findViewById(R.id.section4);
            tall(actions);
            actions.performItemClick(actions.getChildAt(0), 0, 0);
            AgricoleFenetreActivity manual = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            PluviometryActivity pluvio = open(PluviometryActivity.class, new Intent(RuntimeEnvironment.getApplication(), PluviometryActivity.class)
                    .putExtra("deviceSerialNumber", ORCHARD).putExtra("indice", 0));
            // The && only runs the orchard's removal if the base's removal returned true.
            cloud.store(s -> s.module(BASE).users.remove(CloudUserFixture.USER) && s.module(ORCHARD).users.remove(CloudUserFixture.USER));

            click(manual.findViewById(R.id.sendButton));
            // The stop button is disabled while the send is pending and enabled again once the
            // refusal arrives.
            assertFalse(manual.findViewById(R.id.stopButton).isEnabled());
            await(() -> manual.findViewById(R.id.stopButton).isEnabled(), "the refusal");

            ListView inputs = pluvio.findViewById(R.id.section1);
            tall(inputs);
            inputs.performItemClick(inputs.getChildAt(2), 2, 2);
            ((android.widget.EditText) latestDialog().findViewById(R.id.editText)).setText("40");
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining the looper applies the 40 entered in row 2 before the save is attempted.
            shadowOf(Looper.getMainLooper()).idle();
            click(pluvio.findViewById(R.id.optionTextView));
            await(() -> text(latestDialog().getWindow().getDecorView(), pluvio.getString(R.string.connectperdue)) != null, "the refusal");
            // After the refused save the screen stays open, and the program's getEcartPlante value
            // stays 0.
            assertFalse(pluvio.isFinishing());
            assertEquals(0f, orchard.device.agriculturalData.mPrograms[0].getEcartPlante(), 0);

            ListView sync = base.findViewById(R.id.section1);
            tall(sync);
            sync.performItemClick(sync.getChildAt(0), 0, 0);
            await(() -> text(latestDialog().getWindow().getDecorView(), base.getString(R.string.errorInternetNotAvailable)) != null, "the refusal");
            // A refused call stores no command for either module.
            assertTrue(commands(cloud, BASE).isEmpty() && commands(cloud, ORCHARD).isEmpty());
        }
    }

    /**
     * The window editor refuses a window crossing another one of the station, accepts after a
     * warning a window too short for its on and off times, and deletes a window.
     */
    @Test
    public void windowEditorRefusesCrossingWindowsAndWarnsOfShortOnes() throws Exception {
        // The seed replaces the orchard's programs, and is edited before login.
        JSONObject seed = seedJson();
        JSONArray programs = new JSONArray();
        // Each of the four programs has one window with on 60 and off 240. Only station 1's window
        // is set, from 360 to 450 (06:00 to 07:30); the others hold -1.
        for (int i = 0; i < 4; i++) {
            programs.put(new JSONObject().put("name", "Station " + (i + 1)).put("windows", new JSONArray()
                    .put(new JSONObject().put("start", i == 0 ? 360 : -1).put("end", i == 0 ? 450 : -1).put("on", 60).put("off", 240))));
        }
        // The programming is dated one day back (86400000 ms).
        seed.getJSONArray("modules").getJSONObject(1).put("programs", programs)
                .put("programmingUpdatedAt", CloudStore.iso(System.currentTimeMillis() - 86400000L));
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            AgricoleActivity orchard = fromBase(farmBase(), "Orchard valves", AgricoleActivity.class);
            orchard.handleAgriSectionListClick(0);
            AgricoleStationActivity station = open(AgricoleStationActivity.class, shadowOf(orchard).getNextStartedActivity());
            ListView windows = station.findViewById(R.id.section2);
            tall(windows);
            // The window list holds station 1's window and one more row.
            assertEquals(2, windows.getCount());

            // A second window 07:00-08:00 crosses the first (06:00-07:30): refused.
            windows.performItemClick(windows.getChildAt(1), 1, 1);
            AgricoleFenetreActivity second = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            editTimes(second, 7, 0, 8, 0);
            click(second.findViewById(R.id.optionTextView));
            // The refusal names window 1 and the text of the window it crosses.
            assertNotNull(text(latestDialog().getWindow().getDecorView(), String.format(second.getString(R.string.crossingWindows), 1,
                    DataManager.getInstance().getDeviceCache(orchard.device).agriculturalData.mPrograms[0].mStartEnds[0].getStringRepresentation(second))));
            assertFalse(second.isFinishing());
            // The second window stays reset, since the refused edit was not kept.
            assertTrue(DataManager.getInstance().getDeviceCache(orchard.device).agriculturalData.mPrograms[0].mStartEnds[1].isReset());

            // The first window cut to 06:00-06:03: its 60 s on and 240 s off no longer fit, a warning, then saved.
            windows.performItemClick(windows.getChildAt(0), 0, 0);
            AgricoleFenetreActivity first = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            // 06:00 to 06:03 is 180 s, less than 60 s on plus 240 s off, which is 300 s.
            editTimes(first, 6, 0, 6, 3);
            click(first.findViewById(R.id.optionTextView));
            assertNotNull(text(latestDialog().getWindow().getDecorView(), first.getString(R.string.theCombinedWateringAndSoakingTimeExceedsTheWindowsDuration)));
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(first.isFinishing());
            // 363 is 6 × 60 + 3, the new end in minutes.
            assertEquals(363, DataManager.getInstance().getDeviceCache(orchard.device).agriculturalData.mPrograms[0].mStartEnds[0].getUptoTime());

            // Deleting it empties the station.
            windows.performItemClick(windows.getChildAt(0), 0, 0);
            AgricoleFenetreActivity again = open(AgricoleFenetreActivity.class, shadowOf(station).getNextStartedActivity());
            ListView delete = again.findViewById(R.id.section2);
            tall(delete);
            // The first row of the delete list removes the window.
            delete.performItemClick(delete.getChildAt(0), 0, 0);
            assertTrue(DataManager.getInstance().getDeviceCache(orchard.device).agriculturalData.mPrograms[0].mStartEnds[0].isReset());
        }
    }

    /** Sets a window's start and end through its start/end dialog. */
    private static void editTimes(AgricoleFenetreActivity window, int fromHour, int fromMinute, int toHour, int toMinute) {
        // The first row of section1 opens the start and end dialog.
        ListView rows = window.findViewById(R.id.section1);
        tall(rows);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        setTime(latestDialog().findViewById(R.id.debutTimePicker), fromHour, fromMinute);
        setTime(latestDialog().findViewById(R.id.finTimePicker), toHour, toMinute);
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper applies the dialog's answer before the caller validates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick runs the listener even on a disabled view, so the enabled state is asserted
        // first.
        assertTrue("enabled", v.isEnabled());
        v.performClick();
    }

    private static void setTime(TimePicker picker, int hour, int minute) {
        // Hours are set on the 24-hour scale, 0 to 23.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }
}
