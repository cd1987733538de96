/*
 * Drives the app's sensor screens for a cloud-reached probe under Robolectric and checks what they
 * show and what reaches the test cloud. Each test builds a seed with seed(), logs in through
 * CloudUserFixture in a try-with-resources block, and opens activities directly or by following
 * the intent the previous screen started. Tests wait with await, then read results from
 * DataManager's product, its device cache or the cloud store through cloudInput. The static
 * seededAt is shared: seed() must run before assertBars, which recomputes each value's stored time
 * from it.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.CloudUserFixture.await;
import static fr.welmevio.solemwf.activities.CloudUserFixture.latestDialog;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tall;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tap;
import static fr.welmevio.solemwf.activities.CloudUserFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.github.mikephil.charting.charts.CombinedChart;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.custom_views.SlidingTabLayout;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputMeasure;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.cloud.CloudStore;

/**
 * A LoRa soil probe (LR-MS, type 0x74) of a logged-in user, reached through the cloud stand-in:
 * its sensor screens, history charts, input settings and adding a sensor from the cloud's presets.
 * This flavour's Bluetooth scan only knows its two watering controllers, so the probe is never
 * on a direct Bluetooth link: the actions that need one are offered greyed.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

    /** Type 74, no output, 4 inputs (the serial number carries both counts). */
    private static final String PROBE = "7400040000C0FFEE";
    /**
     * One hour in milliseconds (60 × 60 × 1000), used to date seeded values and as the days tab's
     * bar width.
     */
    private static final long HOUR = 3600000L;
    /** The looper's clock step while the Bluetooth stand-in answers. */
    private static final Duration STEP = Duration.ofMillis(100);

    /** When seed() dated the stored values. */
    private static long seededAt;

    /** The probe's seed with these inputs and the values stored for the input "moisture". */
    private static String seed(String inputs, long... hoursAgoAndRaw) throws Exception {
        // Takes its varargs as (hoursAgo, raw) pairs, so an odd count would index past the end on
        // the last raw value.
        JSONArray values = new JSONArray();
        // Read once before the loop so every value is dated from the same instant, which
        // assertBars later reuses.
        seededAt = System.currentTimeMillis();
        for (int i = 0; i < hoursAgoAndRaw.length; i += 2) {
            // For seed(inputs, 26, 5000, 2, 1900) this stores raw 5000 dated 26 hours before
            // seededAt and raw 1900 dated 2 hours before.
            values.put(new JSONObject().put("date", CloudStore.iso(seededAt - hoursAgoAndRaw[i] * HOUR)).put("value", hoursAgoAndRaw[i + 1]));
        }
        // One module with the given inputs array; values always go under the id "moisture",
        // whatever inputs are passed.
        return new JSONObject().put("modules", new JSONArray().put(new JSONObject()
                        .put("serialNumber", PROBE).put("manufacturerType", "74").put("name", "Field probe")
                        .put("softwareVersion", "6.1.0").put("owner", "demo@example.com").put("inputs", new JSONArray(inputs))))
                .put("inputValues", new JSONObject().put("moisture", values)).toString();
    }

    /**
     * Input index 1, which the screens hold in slot 0; x/100 turns raw 1900 into 19.0 and the
     * inverse x*100 turns 30 back into 3000, while interval 15 sets the live chart's 15-minute
     * bars.
     */
    private static final String MOISTURE = "{\"index\":1,\"id\":\"moisture\",\"type\":3,\"unit\":10,\"interval\":15,"
            + "\"expression\":\"x/100\",\"expressionInverse\":\"x*100\"}";

    /**
     * Looks the product up on each call, so tests see DataManager's current object; the tests show
     * its inputsData differing from getDeviceCache(probe()), which the screens edit first.
     */
    private static Product probe() {
        return DataManager.getInstance().getDevice(PROBE);
    }

    /**
     * setup() takes the activity through create, start and resume; only the activity is returned,
     * the controller is not kept.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent a screen of the probe builds for the next one (BaseActivity adds the serial number). */
    private static Intent intent(Class<?> type, String extra, int value) {
        // Tests pass "x" as the extra name when the screen needs no index.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("deviceSerialNumber", PROBE).putExtra(extra, value);
    }

    private static List<InputMeasure> history(int input) {
        // The index is the zero-based slot in the cache (slot 0 is the input whose "index" is 1),
        // filled by the chart screen's requests.
        return DataManager.getInstance().getDeviceCache(probe()).inputsData.mInputs[input].getDataCollection();
    }

    /** Each measure lies in the bar that starts at its timestamp. */
    private static void assertBars(List<InputMeasure> measures, long barMillis, long... hoursAgo) {
        // Sizes must match first, so extra or missing bars fail here before any timestamp is
        // compared.
        assertEquals(hoursAgo.length, measures.size());
        for (int i = 0; i < hoursAgo.length; i++) {
            // Each stored time must lie in [bar start, bar start + barMillis): a value 2 hours old
            // with 15-minute bars passes only if its bar began at most 15 minutes earlier.
            long stored = seededAt - hoursAgo[i] * HOUR;
            long bar = WFBLUtils.getDateMillis(measures.get(i).getTimestamp());
            assertTrue(measures.get(i).getTimestamp(), bar <= stored && stored < bar + barMillis);
        }
    }

    private static JSONObject cloudInput(CloudUserFixture cloud, int index) {
        // Runs the lookup through the cloud store and returns the JSON entry itself, or null when
        // no input has that index.
        return cloud.store(s -> {
            for (int i = 0; i < s.module(PROBE).data.optJSONArray("inputs").length(); i++) {
                JSONObject in = s.module(PROBE).data.optJSONArray("inputs").optJSONObject(i);
                // Matches the seed's one-based "index" field, not the slot: cloudInput(cloud, 1)
                // is slot 0.
                if (in.optInt("index") == index) return in;
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ jobs

    /** Job 28: home grid tile, sensor screen, input row, then the chart of the cloud's values. */
    @Test
    public void historyChartOfAProbeInputComesFromTheCloud() throws Exception {
        // MOISTURE has a single closing brace, so this replacement appends both thresholds inside
        // its object.
        String inputs = "[" + MOISTURE.replace("}", ",\"highThreshold\":35,\"lowThreshold\":10}") + "]";
        // Raw values 5000, 1900 and 2150, dated 26, 2 and 1 hours back.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed(inputs, 26, 5000, 2, 1900, 1, 2150))) {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            View grid = home.get().findViewById(android.R.id.content);
            await(() -> text(tall(grid), "Field probe") != null, "the probe's tile");
            tap(grid, "Field probe");
            Intent next = shadowOf(home.get()).getNextStartedActivity();
            // Tapping the probe's tile opens the generic sensor screen rather than a controller
            // screen.
            assertEquals(GenericSensorActivity.class.getName(), next.getComponent().getClassName());

            GenericSensorActivity sensor = open(GenericSensorActivity.class, next);
            tap(sensor.findViewById(R.id.recyclerView), "Moisture sensor");
            SensorInputDataCollectionActivity chart = open(SensorInputDataCollectionActivity.class, shadowOf(sensor).getNextStartedActivity());

            // Two measures, not three: the 26-hour value lies before the live day's window.
            await(() -> history(0).size() == 2, "the live chart");
            // The 26-hour-old value is outside the live day; bars are the input's 15 minutes.
            assertEquals(19.0, history(0).get(0).getValue(), 1e-6);
            assertEquals(21.5, history(0).get(1).getValue(), 1e-6);
            assertBars(history(0), 15 * 60000L, 2, 1);
            CombinedChart view = chart.findViewById(R.id.chart);
            assertEquals(View.VISIBLE, view.getVisibility());
            // The high threshold is the first limit line and the low the second.
            assertEquals(35f, view.getAxisLeft().getLimitLines().get(0).getLimit(), 1e-6);
            assertEquals(10f, view.getAxisLeft().getLimitLines().get(1).getLimit(), 1e-6);
            // The empty bars before and between the values come back null and are left out: the
            // chart's points stay on their own bars, the second four 15-minute bars after the first.
            assertEquals(4, history(0).get(1).getIndex() - history(0).get(0).getIndex());
            // The axis runs from the first kept point to the last, so the null bars around them
            // add no width.
            assertEquals(history(0).get(0).getIndex(), view.getXAxis().getAxisMinimum(), 0);
            assertEquals(history(0).get(1).getIndex(), view.getXAxis().getAxisMaximum(), 0);
            // Only the home screen's controller is kept, so only it is torn down here.
            home.pause().stop().destroy();
        }
    }

    /** Job 29: the chart's settings row, a threshold converted to raw and back by the cloud, then saved. */
    @Test
    public void thresholdIsRoundedThroughTheRawValueAndSavedOnTheCloud() throws Exception {
        // No stored values: this test only edits settings.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed("[" + MOISTURE + "]"))) {
            // No home grid runs here, so the modules are synced explicitly before opening a screen
            // by intent.
            CloudUserFixture.loadModules();
            SensorInputDataCollectionActivity chart = open(SensorInputDataCollectionActivity.class,
                    intent(SensorInputDataCollectionActivity.class, "fr.welmevio.solemwf.input", 0));
            ListView settingsRow = chart.findViewById(R.id.section1);
            tall(settingsRow);
            // The first row of this list is the settings row that opens
            // SensorInputSettingsActivity.
            settingsRow.performItemClick(settingsRow.getChildAt(0), 0, 0);
            SensorInputSettingsActivity settings = open(SensorInputSettingsActivity.class, shadowOf(chart).getNextStartedActivity());

            View list = settings.findViewById(R.id.recyclerView);
            // The label's view sits two levels inside the row's LinearLayout, which also holds the
            // switch and value view.
            LinearLayout high = (LinearLayout) text(tall(list), settings.getString(R.string.highThreshold)).getParent().getParent();
            ((Switch) high.findViewById(R.id.itemSwitch)).setChecked(true);
            // Turning the switch on starts a cloud conversion of the value 0 under a busy
            // indicator, so the value view is clicked only after it closes.
            await(() -> !App.getInstance().getInfoManager().isShowing(), "the raw value of 0");
            high.findViewById(R.id.itemValueView).performClick();
            AlertDialog dialog = (AlertDialog) latestDialog();
            ((EditText) dialog.findViewById(R.id.editText)).setText("30.004");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Input edited = DataManager.getInstance().getDeviceCache(probe()).inputsData.mInputs[0];
            // 30.004 × 100 = 3000.4 comes back as raw 3000, and 3000 / 100 = 30.0, so the typed
            // decimals are dropped.
            await(() -> edited.getHighThreshold() == 30.0, "the threshold computed back from its raw value");
            assertEquals(3000, edited.getHighThresholdRawValue());

            // Sending writes the edited input to the cloud; the product's own input changes only
            // once that answer arrives.
            settings.findViewById(R.id.sendButton).performClick();
            await(() -> probe().inputsData.mInputs[0].getHighThreshold() == 30.0, "the input saved on the cloud");
            assertEquals(30.0, cloudInput(cloud, 1).getDouble("highThreshold"), 0);
            assertEquals(3000, cloudInput(cloud, 1).getInt("highThresholdRawValue"));
            // The low switch was never turned on, so the cloud keeps no low threshold.
            assertTrue(cloudInput(cloud, 1).isNull("lowThreshold"));
        }
    }

    /** Job 30: type, then a preset of the cloud, then the set-up screen; the cloud gets the new input. */
    @Test
    public void sensorAddedFromACloudPresetIsConfiguredOnTheCloud() throws Exception {
        // The seed defines only input index 1, so slot 1 starts empty.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed("[" + MOISTURE + "]"))) {
            CloudUserFixture.loadModules();
            GenericSensorTypesActivity types = open(GenericSensorTypesActivity.class,
                    intent(GenericSensorTypesActivity.class, "fr.welmevio.solemwf.input", 1));
            tap(types.findViewById(R.id.recyclerView), "Thermometer");
            GenericSensorsListActivity presets = open(GenericSensorsListActivity.class, shadowOf(types).getNextStartedActivity());
            View list = presets.findViewById(R.id.recyclerView);
            await(() -> text(tall(list), "Thermometer 0.1 C") != null, "the cloud's presets");
            tap(list, "Thermometer 0.1 C");
            SensorSetUpActivity setUp = open(SensorSetUpActivity.class, shadowOf(presets).getNextStartedActivity());
            TextView header = setUp.findViewById(R.id.enteteTextView);
            // Step one of two: the cloud step comes first and the write to the probe second.
            assertEquals("Installation (1/2)", header.getText().toString());

            setUp.findViewById(R.id.button).performClick();
            // The cache's slot 1 changes once the cloud has accepted the new input.
            await(() -> DataManager.getInstance().getDeviceCache(probe()).inputsData.mInputs[1].getType() == Input.SensorType.thermometer1,
                    "the new input on the cloud");
            // Slot 1 is index 2 on the cloud; the preset's type 4 and x/10 are stored there.
            assertEquals(4, cloudInput(cloud, 2).getInt("type"));
            assertEquals("x/10", cloudInput(cloud, 2).getString("expression"));

            // Writing the probe itself needs it on Bluetooth: the connection error leaves the step.
            await(() -> latestDialog() != null && text(latestDialog().getWindow().getDecorView(), "Connection lost") != null, "the connection error");
            // The product keeps slot 1 undefined and the screen stays on step one with its button
            // enabled, so the step can be retried.
            assertEquals(Input.SensorType.undefined, probe().inputsData.mInputs[1].getType());
            assertEquals("Installation (1/2)", header.getText().toString());
            assertTrue(setUp.findViewById(R.id.button).isEnabled());
        }
    }

    // ------------------------------------------------------------------ rules

    /** Rows map to the inputs they show; the add row needs a direct Bluetooth link. */
    @Test
    public void sensorScreensOpenTheHistoryOfTheTappedInput() throws Exception {
        // Inputs only at indexes 2 and 4; the serial still announces four inputs.
        String inputs = "[{\"index\":2,\"type\":2,\"interval\":15,\"expression\":\"x\"},"
                + "{\"index\":4,\"type\":5,\"unit\":2,\"interval\":15,\"expression\":\"x/100\"}]";
        try (CloudUserFixture cloud = CloudUserFixture.login(seed(inputs))) {
            CloudUserFixture.loadModules();
            GenericSensorActivity generic = open(GenericSensorActivity.class, intent(GenericSensorActivity.class, "x", 0));
            View rows = generic.findViewById(R.id.recyclerView);
            tap(rows, "Thermometer");
            // The Thermometer row is input index 4, so the intent carries slot 3; the Rain sensor
            // row below is index 2, slot 1.
            assertEquals(3, shadowOf(generic).getNextStartedActivity().getIntExtra("fr.welmevio.solemwf.input", -1));
            tap(rows, "Rain sensor");
            assertEquals(1, shadowOf(generic).getNextStartedActivity().getIntExtra("fr.welmevio.solemwf.input", -1));
            // No Bluetooth link, so the add row is absent; its label is shown upper-cased, hence
            // the comparison.
            assertNull(text(rows, generic.getString(R.string.addASensor).toUpperCase()));

            // SensorActivity (nothing in the app starts it) lists every input by position.
            SensorActivity plain = open(SensorActivity.class, intent(SensorActivity.class, "x", 0));
            ListView list = plain.findViewById(R.id.section1);
            tall(list);
            // One row per input the serial announces, defined or not, in slot order.
            assertEquals(4, list.getCount());
            assertEquals("Thermometer", ((TextView) list.getChildAt(3).findViewById(R.id.titleTextView)).getText().toString());
            list.performItemClick(list.getChildAt(3), 3, 3);
            Intent next = shadowOf(plain).getNextStartedActivity();
            assertEquals(SensorInputDataCollectionActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(3, next.getIntExtra("fr.welmevio.solemwf.input", -1));
        }
    }

    /** Each tab asks for its own window and bar count; without a login nothing is asked. */
    @Test
    public void chartTabsFollowTheirWindowAndNeedALogin() throws Exception {
        // Raw 4000 dated 30 hours back and raw 2150 one hour back.
        try (CloudUserFixture cloud = CloudUserFixture.login(seed("[" + MOISTURE + "]", 30, 4000, 1, 2150))) {
            CloudUserFixture.loadModules();
            Intent intent = intent(SensorInputDataCollectionActivity.class, "fr.welmevio.solemwf.input", 0);
            SensorInputDataCollectionActivity chart = open(SensorInputDataCollectionActivity.class, intent);
            // Only the 1-hour value falls in the live day.
            await(() -> history(0).size() == 1, "the live chart");

            SlidingTabLayout tabs = chart.findViewById(R.id.main_sliding_tabs);
            ((LinearLayout) tabs.getChildAt(0)).getChildAt(1).performClick();
            // Days: twelve days of hourly bars.
            await(() -> history(0).size() == 2, "the days chart");
            // The older value comes first: 4000 / 100 = 40.0.
            assertEquals(40.0, history(0).get(0).getValue(), 1e-6);
            assertBars(history(0), HOUR, 30, 1);

            // An empty token stands for being logged out, as the rest of this test checks.
            App.getInstance().setUserToken("");
            open(SensorInputDataCollectionActivity.class, intent);
            // The new screen leaves the history empty, with no request made.
            assertTrue(history(0).isEmpty());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginRequired),
                    ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
    }

    /** Actions on the probe need a direct Bluetooth link; a conversion the cloud refuses undoes the threshold. */
    @Test
    public void inputActionsNeedBluetoothAndARefusedConversionUndoesTheThreshold() throws Exception {
        try (CloudUserFixture cloud = CloudUserFixture.login(seed("[" + MOISTURE + "]"))) {
            CloudUserFixture.loadModules();
            SensorInputSettingsActivity settings = open(SensorInputSettingsActivity.class,
                    intent(SensorInputSettingsActivity.class, "fr.welmevio.solemwf.input", 0));
            View list = tall(settings.findViewById(R.id.recyclerView));
            // Each of these actions needs a Bluetooth link, so their rows are left without a click
            // listener.
            for (int action : new int[]{R.string.immediateValue, R.string.resetSensorDataTitle, R.string.deleteTheSensorTitle}) {
                View row = (View) text(list, settings.getString(action)).getParent().getParent();
                assertFalse(settings.getString(action), row.hasOnClickListeners());
            }

            // Removing the user from the module makes the cloud refuse the conversion that the
            // switch triggers.
            cloud.store(s -> s.module(PROBE).users.remove(CloudUserFixture.USER));
            LinearLayout low = (LinearLayout) text(list, settings.getString(R.string.lowThreshold)).getParent().getParent();
            Switch lowSwitch = low.findViewById(R.id.itemSwitch);
            lowSwitch.setChecked(true);
            Input edited = DataManager.getInstance().getDeviceCache(probe()).inputsData.mInputs[0];
            // The threshold is set to 0 locally at once, before the cloud answers.
            assertEquals(0.0, edited.getLowThreshold(), 0);
            // The refusal turns the switch back off.
            await(() -> !lowSwitch.isChecked(), "the refusal");
            // Integer.MAX_VALUE marks an unset threshold in both the shown and raw value.
            assertEquals(Integer.MAX_VALUE, edited.getLowThreshold(), 0);
            assertEquals(Integer.MAX_VALUE, edited.getLowThresholdRawValue());
        }
    }

    /**
     * A flowmeter of 4 pulses per litre, shown in gallons (en-US): its footer gives the volume per
     * pulse, 1/4 L = 0.066 gal, and confirming its threshold dialog emptied, or unchanged at 1500
     * gal (prefilled without a grouping separator), keeps the threshold of 5678 L.
     */
    @Test
    public void flowmeterSettingsShowTheVolumePerPulseAndKeepAThresholdConfirmedUnchanged() throws Exception {
        // 4 pulses per litre (x/4), and the raw threshold 22712 = 5678 × 4.
        String inputs = "[{\"index\":1,\"id\":\"flow\",\"type\":1,\"unit\":1,\"interval\":15,\"expression\":\"x/4\","
                + "\"expressionInverse\":\"x*4\",\"highThreshold\":5678,\"highThresholdRawValue\":22712}]";
        try (CloudUserFixture cloud = CloudUserFixture.login(seed(inputs))) {
            CloudUserFixture.loadModules();
            SensorInputSettingsActivity settings = open(SensorInputSettingsActivity.class,
                    intent(SensorInputSettingsActivity.class, "fr.welmevio.solemwf.input", 0));
            View list = tall(settings.findViewById(R.id.recyclerView));
            // 1/4 L = 0.25 / 3.785 ≈ 0.066 gal per pulse.
            assertTrue("the volume per pulse", text(list, "0,066gal/pulse") != null);

            Input edited = DataManager.getInstance().getDeviceCache(probe()).inputsData.mInputs[0];
            // Counts queued minus finished requests, so the wait below also covers any request the
            // dialog's answer starts.
            AtomicInteger pending = new AtomicInteger();
            App.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
            });
            // First round confirms an emptied field, second confirms the prefilled 1500 gal
            // unchanged.
            for (boolean emptied : new boolean[]{true, false}) {
                View high = (View) text(tall(list), settings.getString(R.string.highThreshold)).getParent().getParent();
                high.findViewById(R.id.itemValueView).performClick();
                AlertDialog dialog = (AlertDialog) latestDialog();
                if (emptied) ((EditText) dialog.findViewById(R.id.editText)).setText("");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Both conditions: the dialog may close before its requests finish.
                await(() -> !dialog.isShowing() && pending.get() <= 0, "the dialog's answer and its requests, if any");
                // Neither answer alters the stored threshold or its raw value.
                assertEquals(5678.0, edited.getHighThreshold(), 0);
                assertEquals(22712, edited.getHighThresholdRawValue());
            }
        }
    }

    /** A thermometer 2 goes only on input 4, and at most three other sensors fit a 4-input probe. */
    @Test
    public void presetsAreRefusedOnceTheProbeInputsAreFull() throws Exception {
        // All four inputs are taken, and input 4 already holds a type 5.
        String inputs = "[" + MOISTURE + ",{\"index\":2,\"type\":2,\"expression\":\"x\"},{\"index\":3,\"type\":1,\"unit\":1,\"expression\":\"x\"},"
                + "{\"index\":4,\"type\":5,\"unit\":2,\"expression\":\"x/100\"}]";
        // Adds a type 5 preset to the presets the cloud serves.
        JSONObject seed = new JSONObject(seed(inputs)).put("sensorsConfigurationPresets", new JSONArray()
                .put(new JSONObject("{\"name\":\"Soil thermometer\",\"type\":5,\"unit\":2,\"interval\":15,\"expression\":\"x/100\",\"expressionInverse\":\"x*100\"}")));
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            CloudUserFixture.loadModules();
            GenericSensorsListActivity presets = open(GenericSensorsListActivity.class,
                    intent(GenericSensorsListActivity.class, "fr.welmevio.solemwf.type", Input.SensorType.thermometer1.getIntValue()));
            View list = presets.findViewById(R.id.recyclerView);
            await(() -> text(tall(list), "Soil thermometer") != null, "the cloud's presets");

            // A type 5 goes only on input 4, which is in use, hence this refusal.
            tap(list, "Soil thermometer");
            assertEquals(presets.getString(R.string.thermometerInputAlreadyInUseTitle),
                    ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Any other sensor needs a free input and none is left.
            tap(list, "Thermometer 0.1 C");
            assertEquals(presets.getString(R.string.noInputsAvailableTitle),
                    ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Neither tap started a screen.
            assertNull(shadowOf(presets).getNextStartedActivity());
        }
    }

    /**
     * Over a direct Bluetooth link (the TPSDC-L "Garden" of the controller stand-in, whose input is
     * known to the cloud) the immediate value is read from the controller and computed by the cloud,
     * and resetting the data erases it on the controller, then on the cloud. This flavour has no
     * screen leading there (ToroModuleActivity shows no inputs): the settings open by intent.
     */
    @Test
    public void overBluetoothTheCloudComputesTheReadingAndResetErasesTheData() throws Exception {
        // A controller serial that the Bluetooth controllers answer for, unlike the probe.
        String garden = "B20601000A0001F0";
        // One module with a flow input using x/10, and one stored value an hour old, so the reset
        // has data to erase.
        String seed = "{\"modules\":[{\"serialNumber\":\"" + garden + "\",\"manufacturerType\":\"B2\",\"name\":\"Garden\","
                + "\"softwareVersion\":\"6.1.0\",\"owner\":\"demo@example.com\",\"inputs\":[{\"index\":1,\"id\":\"flow\",\"type\":1,"
                + "\"unit\":1,\"interval\":15,\"expression\":\"x/10\",\"expressionInverse\":\"x*10\"}]}],"
                + "\"inputValues\":{\"flow\":[{\"date\":\"" + CloudStore.iso(System.currentTimeMillis() - HOUR) + "\",\"value\":40}]}}";
        // Clears the Bluetooth singletons so they are recreated against the controllers started
        // below.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        try (CloudUserFixture cloud = CloudUserFixture.login(seed)) {
            BleControllers ble = BleControllers.start();
            // The home screen syncs the user's modules from the cloud.
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                await(() -> DataManager.getInstance().getDevice(garden) != null, "the controller from the cloud");
                Product joro = DataManager.getInstance().getDevice(garden);
                BLE_Scanner.getInstance().startBLEScanDevices();
                // STEP advances the looper's clock while the controllers' advertising is picked
                // up.
                await(joro.communicationData::isByBluetooth, "the controller's advertising", STEP);

                Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorInputSettingsActivity.class)
                        .putExtra("deviceSerialNumber", garden).putExtra("fr.welmevio.solemwf.input", 0);
                SensorInputSettingsActivity settings = open(SensorInputSettingsActivity.class, intent);
                View list = settings.findViewById(R.id.recyclerView);
                // The controller answers 512 (ble-controllers.properties); the cloud applies x/10.
                tap(list, settings.getString(R.string.immediateValue));
                // currentValue stays -1 until the read completes.
                await(() -> settings.currentValue != -1, "the immediate value", STEP);
                // The controller's 512 through x/10 gives 51.2.
                assertEquals(51.2, settings.currentValue, 1e-4);

                tap(list, settings.getString(R.string.resetSensorDataTitle));
                ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The reset is done once the cloud store has no values under "flow".
                await(() -> cloud.store(s -> !s.inputValues.containsKey("flow")), "the data erased on the cloud", STEP);
            } finally {
                // In finally so the scan, the controllers and the home screen stop even when an
                // assertion fails.
                BLE_Scanner.getInstance().stopBLEScanDevices();
                ble.stop();
                home.pause().stop().destroy();
            }
        }
    }
}
