/*
 * Drives the Joro controller screens end to end under Robolectric, against controllers that
 * BleControllers serves over Bluetooth. Each job test starts them with chosen settings and lets
 * the app's own BLE_Scanner find the GARDEN controller. It then opens ToroModuleActivity as the
 * home grid does, goes into each satellite screen with child() and comes back with back(). The
 * main looper only moves on through idle() and until(), so each click is followed by one of them
 * before its effect is checked. Edits stay in DataManager's device cache, read by cached(), until
 * they are sent; the last tests also work FrameManager's frames directly against a Controller.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.ble.FrameManager;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.products.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ble.BleControllers;
import stubs.ble.Controller;

/**
 * Jobs 17 to 20 on a TPSDC-L (JORO, 178) through ToroModuleActivity and its satellite screens, against
 * the Bluetooth controller stand-in: status and alerts, manual watering, running a program, editing and
 * transmitting the programs; the same screens on a demo product; then the rules these jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToroControllerJobsTest {

    /**
     * Serial number of the controller the tests talk to: garden() waits for the scan to list it,
     * and the frame test looks up its Controller by it.
     */
    private static final String GARDEN = "B20601000A0001F0";

    /**
     * Every activity opened through start(), kept so tearDown can close the ones a test left
     * running.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by garden() and by the frame test; it stays null in tests that use only a demo product,
     * and then tearDown has no scan or controllers to stop.
     */
    private BleControllers ble;

    @After
    public void tearDown() {
        // Screens already finished by back() or by an explicit destroy are skipped, so each
        // activity goes through its closing steps once.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        if (ble != null) {
            // The app's scan is stopped before the controllers are, undoing garden()'s two starts
            // in reverse order.
            BLE_Scanner.getInstance().stopBLEScanDevices();
            ble.stop();
        }
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    /** The stand-in's controllers with extra settings; the garden controller as the app's scan finds it. */
    private Product garden(String... extra) throws Exception {
        // settings() clears the singletons before the controllers start, so the new BleManager,
        // scanner and DataManager know only this test's devices.
        ble = BleControllers.start(settings(extra));
        // The product comes from the app's own scan, so DataManager builds it exactly as it would
        // for a user.
        BLE_Scanner.getInstance().startBLEScanDevices();
        // The scan starts on the scanner's own thread: the wait is bounded in real time as well.
        for (int i = 0; i < 400; i++) {
            // The product is listed as soon as it is seen, but it is only usable once its
            // Bluetooth device is attached, hence both checks. Each pass advances the looper 100
            // ms and sleeps 25 ms of real time, so the 400 passes give up after 40 s of looper
            // time and about 10 s of sleep.
            Product p = DataManager.getInstance().getNearbyBluetoothDevice(GARDEN);
            if (p != null && p.communicationData.getBluetoothDevice() != null) return p;
            idle(100);
            Thread.sleep(25);
        }
        throw new AssertionError("not advertised");
    }

    private Properties settings(String... extra) throws Exception {
        // Each singleton is nulled so that its next getInstance() builds a new one; otherwise a
        // product, connection or scan from an earlier test in the same JVM would carry over. The
        // extra "key=value" strings, such as "garden.battery=1", go to BleControllers.settings
        // unchanged.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        return BleControllers.settings(extra);
    }

    /**
     * The controller screen as the home grid opens it: the product in the list (as the install left it),
     * online when reachable, its serial number in the intent; for a Bluetooth product, the first read done.
     */
    private ActivityController<ToroModuleActivity> module(Product product) {
        // Registering the product first, and marking it online only when its connection is
        // accessible, hands the screen the state the home grid would.
        DataManager.getInstance().addProductToDevicesList(product);
        if (product.communicationData.isAccessible()) product.communicationData.setOnline();
        // App builds the intent the way the home grid does; the serial number extra is then added
        // to it.
        Intent intent = App.getControllerViewIntent(RuntimeEnvironment.getApplication(), product);
        intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        ActivityController<ToroModuleActivity> module = start(ToroModuleActivity.class, intent);
        // For a Bluetooth product the wait runs until the screen's first read is done and
        // InfoManager's message is gone, so each test starts from a settled screen. A demo product
        // skips the wait because it does no read.
        if (!product.isDemo()) until(() -> module.get().hasBeenRead && !App.getInstance().getInfoManager().isShowing());
        return module;
    }

    private Product demo() throws Exception {
        // Only the singletons are reset here; no controllers are started, so ble stays null and
        // tearDown stops nothing.
        settings();
        Context context = RuntimeEnvironment.getApplication();
        return DataManager.getInstance().createDemoProductWithManufacturerType(178, context.getPackageName());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // The intent must name the expected class, so a wrong button or a changed navigation fails
        // here instead of later as a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible; the 100 ms of
        // looper time after it lets what it posted run.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle(100);
        return screen;
    }

    /** The screen that the parent has just started, the parent paused under it. */
    private <T extends Activity> ActivityController<T> child(ActivityController<?> parent, Class<T> type) {
        // started() takes the parent's next started intent off the queue, so each child() call
        // must follow exactly one navigation click. The parent is paused as Android pauses a
        // screen the new one covers.
        Intent next = started(parent.get());
        parent.pause();
        return start(type, next);
    }

    /** Back from the child to its parent; a result the child set reaches the parent first. */
    private static void back(ActivityController<?> child, ActivityController<?> parent, Intent request) {
        // onBackPressed lets the child set its result and finish. The result reaches the parent
        // only when the request intent is given: the tests pass it for the screens opened for a
        // result (week, period) and null for the ones that write straight into the cache
        // (durations, start times).
        child.get().onBackPressed();
        if (request != null) {
            // receiveResult is given the same intent the parent started, so Robolectric can match
            // it to the request code the parent used.
            shadowOf(parent.get()).receiveResult(request, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        }
        // The child is fully destroyed before the parent resumes, as when a finished screen closes
        // on a device.
        child.pause().stop().destroy();
        parent.resume();
        idle(100);
    }

    private static void idle(long ms) {
        // Robolectric's paused main looper runs posted tasks and delayed messages only when told
        // to; idleFor moves its clock forward and runs everything due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (at most 2 minutes of the looper's clock). */
    private static void until(BooleanSupplier condition) {
        // 1200 checks 100 ms apart allow 120 s of looper time; the condition is checked before
        // each advance, so one that already holds costs no time.
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) return;
            idle(100);
        }
        fail("condition never met");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // ShadowDialog records each dialog as it is shown; the cast expects the last one to be an
        // androidx AlertDialog, which every dialog these tests press buttons on is.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The showing dialog whose message (or InfoManager message) is this text, or null. */
    private static Dialog showing(String message) {
        // Every dialog shown so far is searched, not only the latest, because several alerts can
        // be up at once, as in job 17; isShowing skips the ones already dismissed. A message
        // matches either in the platform's message view or in R.id.messageView, the view
        // InfoManager's dialogs use.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            TextView info = d.findViewById(R.id.messageView);
            if (d.isShowing() && ((m != null && m.getText().toString().equals(message))
                    || (info != null && info.getText().toString().equals(message)))) return d;
        }
        return null;
    }

    /** Sets a picker's value as the user's scroll does, change listener included. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the change listener, while the duration dialogs
        // adjust the other picker from it (the minutes limit at 8 h). The private setValueInternal
        // with notify set to true does call it.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        // performClick runs the button's handler and the dialog's dismissal; the idle then lets
        // whatever the handler posted run before the caller checks.
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** The intent of the screen the activity has just started (for a result or not). */
    private static Intent started(Activity activity) {
        // The idle lets a start that a click posted happen first. getNextStartedActivity removes
        // the intent it returns, so a second call gives the next one or null.
        idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Item view of a RecyclerView row (the screens' tiles and rows). */
    private static View row(Activity screen, int position) {
        idle(100);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // looper runs first to let the list bind its rows.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static IrrigationProgram cached(Product product, int index) {
        // Reads DataManager's cache copy of the product, where the screens keep edits until they
        // are sent, not the product itself.
        return DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[index];
    }

    // ============================================================================================
    // Jobs
    // ============================================================================================

    /** Job 17: the controller's state, battery, signal and alerts as it reports them; acknowledge; refresh. */
    @Test
    public void statusShowsTheControllersStateAndAlertsThenRefreshes() throws Exception {
        // "running=2:30" has the controller report station 2 with 30 minutes left, shown as 00:30,
        // and "faults=3" raises the alert "Station 3 in fault". From the reported battery and an
        // rssi of -90 the product keeps battery level 1 and signal level 2.
        Product garden = garden("garden.running=2:30", "garden.battery=1", "garden.faults=3", "garden.rssi=-90");
        ToroModuleActivity screen = module(garden).get();
        // Two seconds of looper time let the status arrive and its alerts open.
        idle(2000);
        assertEquals("Watering Station 2 00:30", text(screen, R.id.stateTextView));
        assertEquals(1, garden.getBatteryLevel());
        assertEquals(2, garden.generalData.getRssi());
        // The status came before the first read set the controller's clock.
        assertTrue(garden.generalData.getAlarmeHeure());
        assertNotNull(showing(screen.getString(R.string.batteriealertemessage)));

        AlertDialog faults = (AlertDialog) showing("Station 3 in fault");
        assertNotNull(faults);
        // Pressing OK on the fault alert acknowledges it; the wait holds until the product's
        // status no longer carries the anomaly.
        ok(faults);
        until(() -> !garden.irrigationStatusData.hasAnomaly());

        // After 61 s the 30 minutes left have dropped to 29, so the refresh must show 00:29. The
        // refresh listener is called as a pull-down would, fetched by reflection because
        // SwipeRefreshLayout does not expose it.
        idle(61000);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        until(() -> text(screen, R.id.stateTextView).equals("Watering Station 2 00:29"));
        // By this read the clock flag is off, and the acknowledged fault alert has gone.
        assertFalse(garden.generalData.getAlarmeHeure());
        assertNull(showing("Station 3 in fault"));
    }

    /** Job 18: one station for a chosen duration, then every station in turn (valve test), then stop. */
    @Test
    public void manualWateringRunsStationsAndStops() throws Exception {
        Product garden = garden();
        ActivityController<ToroModuleActivity> module = module(garden);
        module.get().findViewById(R.id.toroManualButton).performClick();
        ToroManualActivity manual = child(module, ToroManualActivity.class).get();

        // Row 0 of the manual list is "All stations", so station rows follow their numbers: row 2
        // is Station 2.
        row(manual, 2).findViewById(R.id.cardView).performClick();
        assertEquals("Station 2", text(manual, R.id.card_titleTextView));
        // No program waters station 2, so no duration is proposed and play waits for one.
        assertFalse(manual.findViewById(R.id.playButton).isEnabled());
        manual.findViewById(R.id.card_durationTextView).performClick();
        AlertDialog duration = latestDialog();
        // Hours 0 and minutes 25 give the 00:25 that enables play.
        pick(duration.findViewById(R.id.hourPicker), 0);
        pick(duration.findViewById(R.id.minutePicker), 25);
        ok(duration);
        assertEquals("00:25", text(manual, R.id.card_durationTextView));

        manual.findViewById(R.id.playButton).performClick();
        until(() -> text(manual, R.id.card_statusTextView).equals("RUNNING"));
        assertEquals("00:25", text(manual, R.id.card_countDownTextView));
        // The controller now reports station 2 as the running station, in manual mode.
        assertEquals(2, garden.irrigationStatusData.getEncoursStation());
        assertTrue(garden.irrigationStatusData.getOrgManuel());

        row(manual, 0).findViewById(R.id.cardView).performClick();
        assertEquals("All stations", text(manual, R.id.card_titleTextView));
        // "All stations" proposes 00:01 with no pick made.
        assertEquals("00:01", text(manual, R.id.card_durationTextView));
        manual.findViewById(R.id.playButton).performClick();
        until(() -> text(manual, R.id.card_statusTextView).equals("Station 1"));
        // The screen reads the status every 30 s: the controller has gone on to the next station.
        until(() -> text(manual, R.id.card_statusTextView).equals("Station 2"));

        manual.findViewById(R.id.stopButton).performClick();
        until(() -> text(manual, R.id.card_statusTextView).equals("STOPPED"));
        // After stop the controller reports running station 0.
        assertEquals(0, garden.irrigationStatusData.getEncoursStation());
    }

    /** Job 19: the selected program runs on the controller, then stops. */
    @Test
    public void programScreenRunsAndStopsAProgram() throws Exception {
        // "Lawn/06:00/0,10,5" gives program 1 the name Lawn, a start at 06:00 and station
        // durations of 0, 10 and 5 minutes; 10 + 5 gives the 00:15 shown.
        Product garden = garden("garden.program1=Lawn/06:00/0,10,5");
        ActivityController<ToroModuleActivity> module = module(garden);
        module.get().findViewById(R.id.toroProgramsButton).performClick();
        ToroProgramActivity programs = child(module, ToroProgramActivity.class).get();
        assertEquals("Lawn", text(programs, R.id.card_programNameTextView));
        assertEquals("00:15", text(programs, R.id.card_durationTextView));
        assertEquals("STOPPED", text(programs, R.id.card_statusTextView));

        programs.findViewById(R.id.playButton).performClick();
        until(() -> text(programs, R.id.card_statusTextView).equals("RUNNING"));
        assertEquals("00:15", text(programs, R.id.card_countDownTextView));
        assertEquals(1, garden.irrigationStatusData.getEncoursPgm());
        // Station 1 has a duration of 0, so the running program is reported at station 2.
        assertEquals(2, garden.irrigationStatusData.getEncoursStation());

        programs.findViewById(R.id.stopButton).performClick();
        until(() -> text(programs, R.id.card_statusTextView).equals("STOPPED"));
        // With the program stopped the countdown falls back to 00:00.
        assertEquals("00:00", text(programs, R.id.card_countDownTextView));
        assertEquals(0, garden.irrigationStatusData.getEncoursStation());
    }

    /**
     * Job 20: program B renamed, its budget, a station duration, a start time and week days; program C
     * every 3 days from the day after tomorrow; transmitted; the controller gives them back.
     */
    @Test
    public void editedProgramsAreTransmittedAndReadBack() throws Exception {
        Product garden = garden();
        ActivityController<ToroModuleActivity> module = module(garden);
        module.get().findViewById(R.id.toroProgramsButton).performClick();
        ActivityController<ToroProgramActivity> programs = child(module, ToroProgramActivity.class);
        ToroProgramActivity screen = programs.get();
        // The radio buttons select the program: child 1 is program B and child 2 is program C.
        RadioGroup names = screen.findViewById(R.id.radioGroup);

        // Below, the program rows are 0 budget, 1 station durations, 2 start times and 3 calendar.
        names.getChildAt(1).performClick();
        screen.findViewById(R.id.renameTextView).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("Roses");
        ok(rename);
        ((SeekBar) row(screen, 0).findViewById(R.id.seekBar)).setProgress(12);

        row(screen, 1).performClick();
        ActivityController<ProgramDureesStationActivity> durations = child(programs, ProgramDureesStationActivity.class);
        ((ListView) durations.get().findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        AlertDialog duration = latestDialog();
        pick(duration.findViewById(R.id.hourPicker), 1);
        pick(duration.findViewById(R.id.minutePicker), 15);
        ok(duration);
        // No request intent: the durations screen has already written into the cache.
        back(durations, programs, null);

        row(screen, 2).performClick();
        ActivityController<ProgramStartTimesActivity> starts = child(programs, ProgramStartTimesActivity.class);
        ((ListView) starts.get().findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        // 21:45 is kept in minutes after midnight: 21 * 60 + 45 = 1305.
        AlertDialog start = latestDialog();
        ((TimePicker) start.findViewById(R.id.timePicker)).setHour(21);
        ((TimePicker) start.findViewById(R.id.timePicker)).setMinute(45);
        ok(start);
        back(starts, programs, null);

        row(screen, 3).performClick();
        // Position 0 of the calendar choices is the custom-days cycle, as the cycle read back
        // shows; it opens WeekActivity for a result.
        latestDialog().getListView().performItemClick(null, 0, 0);
        Intent weekRequest = started(screen);
        // The week screen is started through start(), not child(), because started() already took
        // its intent, so the parent is paused here.
        programs.pause();
        ActivityController<WeekActivity> week = start(WeekActivity.class, weekRequest);
        ListView days = week.get().findViewById(R.id.daysListView);
        // Rows 0 and 6 toggle Sunday and Saturday, the only days changed.
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 6, 0);
        back(week, programs, weekRequest);

        names.getChildAt(2).performClick();
        row(screen, 3).performClick();
        // Position 4 is the periodic cycle, which opens PeriodActivity for a result.
        latestDialog().getListView().performItemClick(null, 4, 0);
        Intent periodRequest = started(screen);
        programs.pause();
        ActivityController<PeriodActivity> period = start(PeriodActivity.class, periodRequest);
        // Period picker value 2 means every 3 days, and start day 2 is the day after tomorrow,
        // read back as synchro day 2.
        pick(period.get().findViewById(R.id.periodLengthPicker), 2);
        pick(period.get().findViewById(R.id.startDayPicker), 2);
        back(period, programs, periodRequest);

        // Back on the controller screen the state line announces programs to send and the send
        // button appears.
        back(programs, module, null);
        ToroModuleActivity moduleScreen = module.get();
        assertEquals(moduleScreen.getString(R.string.newProgrammingToSend), text(moduleScreen, R.id.stateTextView));
        View send = moduleScreen.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The send button hides once the controller has taken the programs.
        until(() -> send.getVisibility() != View.VISIBLE);

        // The phone forgets them; the controller screen opened again reads them from the controller.
        garden.irrigationData.mPrograms[1].resetAll();
        // Resetting the product's programs B and C means only a read from the controller can bring
        // their values back.
        garden.irrigationData.mPrograms[2].resetAll();
        // The first controller screen is destroyed before module() opens a new one, which does its
        // own first read.
        module.pause().stop().destroy();
        ToroModuleActivity again = module(garden).get();
        // What the controller gave back is what the phone had: nothing waits to be sent.
        assertFalse(again.findViewById(R.id.sendButton).getVisibility() == View.VISIBLE);
        IrrigationProgram b = garden.irrigationData.mPrograms[1];
        assertEquals("Roses", b.getName());
        assertEquals(120, b.getWaterBudget());
        // 4500 s and 1305 minutes, as set above.
        assertEquals(4500, b.getDureeStation(0));
        assertEquals(21 * 60 + 45, b.getStartTimeAtIndex(0));
        assertEquals(IrrigationProgram.EPGMCYCLEPERSONNALISE, b.getCycle());
        // Robolectric's week starts on Sunday: rows 0 and 6 are Sunday and Saturday.
        assertEquals(0x1F, b.getWeekDays());
        IrrigationProgram c = garden.irrigationData.mPrograms[2];
        assertEquals(IrrigationProgram.EPGMCYCLEPERIODIQUE, c.getCycle());
        assertEquals(3, c.getPeriodLength());
        assertEquals(2, c.getSynchroDay());
    }

    /** The same screens on a demo product: drawn from its data; with no device, nothing is sent. */
    @Test
    public void demoProductScreensRunWithoutADevice() throws Exception {
        Product demo = demo();
        ActivityController<ToroModuleActivity> module = module(demo);
        // Two seconds are given anyway, so a status that a read might bring would have time to
        // show.
        idle(2000);
        // The demo is never online: its own status is shown, no read is emulated.
        assertFalse(demo.communicationData.isOnline());
        assertEquals("On - Rain sensor", text(module.get(), R.id.stateTextView));

        module.get().findViewById(R.id.toroProgramsButton).performClick();
        ActivityController<ToroProgramActivity> programs = child(module, ToroProgramActivity.class);
        assertEquals("Program A", text(programs.get(), R.id.card_programNameTextView));
        assertEquals("80 %", text(programs.get(), R.id.card_waterbudgetTextView));
        // Play stays disabled: a demo product has no device to run the program.
        assertFalse(programs.get().findViewById(R.id.playButton).isEnabled());
        ((SeekBar) row(programs.get(), 0).findViewById(R.id.seekBar)).setProgress(9);
        // The budget change, 9 steps of 10, lands in the cache as 90 while the product's own
        // program A keeps 80, as the last line checks.
        assertEquals(90, cached(demo, 0).getWaterBudget());
        back(programs, module, null);
        View send = module.get().findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        // The edit waits to be sent, but with no device the send button is disabled.
        assertFalse(send.isEnabled());

        module.get().findViewById(R.id.toroManualButton).performClick();
        ToroManualActivity manual = child(module, ToroManualActivity.class).get();
        row(manual, 1).findViewById(R.id.cardView).performClick();
        // Station 1 is proposed the 02:00 the demo's programs give it.
        assertEquals("02:00", text(manual, R.id.card_durationTextView));
        assertFalse(manual.findViewById(R.id.playButton).isEnabled());
        assertEquals(80, demo.irrigationData.mPrograms[0].getWaterBudget());
    }

    // ============================================================================================
    // Rules the jobs rest on
    // ============================================================================================

    /** Writes request frames to the controller stand-in; returns the answer frames of the last one. */
    private static ArrayList<byte[]> exchange(Controller controller, List<byte[]> requests) {
        // Each frame's answers replace the previous ones, so only the answers to the last request
        // come back; earlier frames only move the controller's state on.
        ArrayList<byte[]> answers = new ArrayList<>();
        for (byte[] frame : requests) answers = new ArrayList<>(controller.receive(frame));
        return answers;
    }

    private static ArrayList<IrrigationProgram> programsOf(FrameManager frames, Controller controller) {
        // The answers to the read request are decoded into a bundle whose "programmes" list holds
        // the programs.
        Bundle read = frames.getResultBundle(exchange(controller, frames.readConfigV5()));
        return read.getParcelableArrayList("programmes");
    }

    /**
     * Programs encoded by FrameManager and decoded from the controller's answer keep each kind of cycle
     * with its own fields; a write against a reference sends only the programs that changed, and the
     * controller keeps the others.
     */
    @Test
    public void programsOfEveryCycleComeBackFromTheController() throws Exception {
        ble = BleControllers.start(settings());
        Controller controller = ble.controller(GARDEN);
        // As the app's MTU request leaves it.
        ReflectionHelpers.setField(controller, "mtu", 247);
        // The product is built directly, with no scan, and takes GARDEN's serial number.
        Product joro = DataManager.getInstance().createProductWithManufacturerType(178);
        joro.manufacturerData.setSN(GARDEN);
        IrrigationProgram[] p = joro.irrigationData.mPrograms;
        // Each program covers other fields: 0 even days with two start times given out of order, 1
        // odd days with budget 250, interstation time 30 and 28800 s (8 h) at station index 5, 2
        // periodic every 5 days on synchro day 3, and 3 week days 0x41 with a non-ASCII name.
        p[0].setCycle(IrrigationProgram.EPGMCYCLEJOURSPAIRS);
        p[0].setStartTimeAtIndex(0, 1380);
        p[0].setStartTimeAtIndex(1, 300);
        p[0].setDureeStation(0, 600);
        p[1].setCycle(IrrigationProgram.EPGMCYCLEJOURSIMPAIRS31);
        p[1].setWaterBudget(250);
        p[1].setTimeInterStation(30);
        p[1].setDureeStation(5, 28800);
        p[2].setCycle(IrrigationProgram.EPGMCYCLEPERIODIQUE);
        p[2].setPeriodLength(5);
        p[2].setSynchroDay(3);
        p[3].setWeekDays(0x41);
        p[3].setName("Été");
        FrameManager frames = joro.getFrameManager();
        // With a null reference every program is written.
        exchange(controller, frames.configurationV5(joro, null));

        ArrayList<IrrigationProgram> read = programsOf(frames, controller);
        assertEquals(4, read.size());
        for (int i = 0; i < 4; i++) assertFalse("program " + i, read.get(i).isDifferent(p[i]));
        // The start times come back sorted: 300 now comes before 1380.
        assertEquals(300, read.get(0).getStartTimeAtIndex(0));
        assertEquals(3, read.get(2).getSynchroDay());

        // The clone differs from the reference only in program 1's budget.
        Product edited = joro.clone();
        edited.irrigationData.mPrograms[1].setWaterBudget(50);
        List<byte[]> write = frames.configurationV5(edited, joro);
        java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
        // The payloads of all the write frames are joined and parsed as TLV items, so the program
        // records can be counted across frame boundaries.
        for (byte[] frame : write) payload.write(FrameManager.Frame.request(frame).payload);
        int records = 0;
        for (FrameManager.Tlv item : FrameManager.Tlv.parse(payload.toByteArray())) {
            if (item.tag == FrameManager.REC_PROGRAM) records++;
        }
        // Only the changed program 1 is sent.
        assertEquals(1, records);
        exchange(controller, write);
        read = programsOf(frames, controller);
        assertEquals(4, read.size());
        assertEquals(50, read.get(1).getWaterBudget());
        // Program 3, not part of the second write, is still what the first write set.
        assertFalse(read.get(3).isDifferent(p[3]));
    }

    /** Station durations stop at 8 h (the minutes then at 0), start times stay sorted, single and at most 3. */
    @Test
    public void durationsAndStartTimesKeepToTheirLimits() throws Exception {
        Product demo = demo();
        ActivityController<ToroModuleActivity> module = module(demo);
        module.get().findViewById(R.id.toroProgramsButton).performClick();
        ActivityController<ToroProgramActivity> programs = child(module, ToroProgramActivity.class);

        row(programs.get(), 1).performClick();
        ActivityController<ProgramDureesStationActivity> durations = child(programs, ProgramDureesStationActivity.class);
        ListView stations = durations.get().findViewById(R.id.timesListView);
        stations.performItemClick(null, 0, 0);
        AlertDialog duration = latestDialog();
        NumberPicker minutes = duration.findViewById(R.id.minutePicker);
        // The demo's first station proposes 2 h.
        assertEquals(2, ((NumberPicker) duration.findViewById(R.id.hourPicker)).getValue());
        // Minutes are picked before the hour, so moving to 8 h must itself clear them: the minute
        // picker's maximum drops to 0, and 8:30 is kept as 8 * 3600 = 28800 s.
        pick(minutes, 30);
        pick(duration.findViewById(R.id.hourPicker), 8);
        assertEquals(0, minutes.getMaxValue());
        ok(duration);
        stations.performItemClick(null, 1, 0);
        // The neutral button on the second station clears its duration to 0.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        back(durations, programs, null);
        assertEquals(8 * 3600, cached(demo, 0).getDureeStation(0));
        assertEquals(0, cached(demo, 0).getDureeStation(1));

        row(programs.get(), 2).performClick();
        ActivityController<ProgramStartTimesActivity> starts = child(programs, ProgramStartTimesActivity.class);
        ListView times = starts.get().findViewById(R.id.timesListView);
        // The program's two start times and one free row.
        assertEquals(3, times.getAdapter().getCount());
        // 12:00 repeats a start time the program already has; 06:30 is new.
        int[][] added = {{12, 0}, {6, 30}};
        for (int[] time : added) {
            // Row 2 is clicked each time: before either addition it is the free row.
            times.performItemClick(null, 2, 0);
            AlertDialog start = latestDialog();
            ((TimePicker) start.findViewById(R.id.timePicker)).setHour(time[0]);
            ((TimePicker) start.findViewById(R.id.timePicker)).setMinute(time[1]);
            ok(start);
        }
        // 12:00 was already there; 06:30 takes the first place and the list is full.
        assertEquals(3, times.getAdapter().getCount());
        // Row 0 now holds 06:30, and its neutral button deletes it. That leaves 12:00 as 720 and
        // 19:00 as 1140, with -1 in the empty third slot.
        times.performItemClick(null, 0, 0);
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        back(starts, programs, null);
        int[] cachedStarts = cached(demo, 0).getStartTimes();
        assertEquals(720, cachedStarts[0]);
        assertEquals(1140, cachedStarts[1]);
        assertEquals(-1, cachedStarts[2]);

        back(programs, module, null);
        module.get().findViewById(R.id.toroManualButton).performClick();
        ToroManualActivity manual = child(module, ToroManualActivity.class).get();
        manual.findViewById(R.id.card_durationTextView).performClick();
        AlertDialog manualDuration = latestDialog();
        // The manual duration follows the same 8 h rule: 45 minutes picked, then 8 h, shows 08:00.
        pick(manualDuration.findViewById(R.id.minutePicker), 45);
        pick(manualDuration.findViewById(R.id.hourPicker), 8);
        ok(manualDuration);
        assertEquals("08:00", text(manual, R.id.card_durationTextView));
    }

    /**
     * The calendar row's choices: the odd and even cycles apply at once; custom days and periodic open
     * their screen, with fresh values when the cycle changes and the program's own otherwise, and apply
     * only with its result.
     */
    @Test
    public void cyclesAreChosenFromTheCalendarRow() throws Exception {
        Product demo = demo();
        ActivityController<ToroModuleActivity> module = module(demo);
        module.get().findViewById(R.id.toroProgramsButton).performClick();
        ActivityController<ToroProgramActivity> programs = child(module, ToroProgramActivity.class);
        ToroProgramActivity screen = programs.get();
        // The demo's program A waters on odd days.
        TextView calendar = (TextView) ((android.view.ViewGroup) row(screen, 3).findViewById(R.id.infoContainer)).getChildAt(0);
        assertEquals(screen.getString(R.string.impairs), calendar.getText().toString());

        row(screen, 3).performClick();
        // The choice list positions equal the cycle constants, so each constant is also the
        // position clicked. Even days applies at once, and no screen is started.
        latestDialog().getListView().performItemClick(null, IrrigationProgram.EPGMCYCLEJOURSPAIRS, 0);
        idle(100);
        assertEquals(IrrigationProgram.EPGMCYCLEJOURSPAIRS, cached(demo, 0).getCycle());
        assertNull(started(screen));

        row(screen, 3).performClick();
        latestDialog().getListView().performItemClick(null, IrrigationProgram.EPGMCYCLEPERSONNALISE, 0);
        Intent weekRequest = started(screen);
        // Moving to custom days from another cycle opens the week screen with 0x7F, every day on.
        assertEquals(0x7F, weekRequest.getIntExtra("fr.welmevio.solemwf.jours", -1));
        programs.pause();
        ActivityController<WeekActivity> week = start(WeekActivity.class, weekRequest);
        // Row 1 is Monday in a week that starts on Sunday.
        ((ListView) week.get().findViewById(R.id.daysListView)).performItemClick(null, 1, 0);
        // While the week screen is open the cycle is still even days: only its result applies the
        // change.
        assertEquals(IrrigationProgram.EPGMCYCLEJOURSPAIRS, cached(demo, 0).getCycle());
        back(week, programs, weekRequest);
        assertEquals(IrrigationProgram.EPGMCYCLEPERSONNALISE, cached(demo, 0).getCycle());
        // Clearing Monday from 0x7F leaves 0x7E.
        assertEquals(0x7E, cached(demo, 0).getWeekDays());
        calendar = (TextView) ((android.view.ViewGroup) row(screen, 3).findViewById(R.id.infoContainer)).getChildAt(0);
        // The six remaining days are listed from Sunday, with Monday left out.
        assertEquals("Sun - Tue - Wed - Thu - Fri - Sat", calendar.getText().toString());
        // A week that starts on Saturday lists the same six days.
        java.util.Locale phoneLocale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("fa-IR"));
        try {
            // The shown days are counted by splitting on the " - " separator.
            assertEquals(6, cached(demo, 0).getDaysStringRepresentation(screen).split(" - ").length);
        } finally {
            java.util.Locale.setDefault(phoneLocale);
        }

        row(screen, 3).performClick();
        latestDialog().getListView().performItemClick(null, IrrigationProgram.EPGMCYCLEPERIODIQUE, 0);
        Intent periodRequest = started(screen);
        // Moving to periodic from another cycle opens the period screen with 0, a fresh period.
        assertEquals(0, periodRequest.getIntExtra("fr.welmevio.solemwf.periode", -1));
        programs.pause();
        ActivityController<PeriodActivity> period = start(PeriodActivity.class, periodRequest);
        // A new period opens on every 2 days from today.
        assertEquals(1, ((NumberPicker) period.get().findViewById(R.id.periodLengthPicker)).getValue());
        // Picker value 6 is every 7 days, one more than the value, as value 1 is every 2 days.
        pick(period.get().findViewById(R.id.periodLengthPicker), 6);
        back(period, programs, periodRequest);
        assertEquals(IrrigationProgram.EPGMCYCLEPERIODIQUE, cached(demo, 0).getCycle());
        assertEquals(7, cached(demo, 0).getPeriodLength());

        row(screen, 3).performClick();
        latestDialog().getListView().performItemClick(null, IrrigationProgram.EPGMCYCLEPERIODIQUE, 0);
        periodRequest = started(screen);
        // Choosing periodic again while it is already the cycle passes the program's stored 7.
        assertEquals(7, periodRequest.getIntExtra("fr.welmevio.solemwf.periode", -1));
    }

    /**
     * A program with durations and no start time blocks the send; a configuration the controller refuses
     * (it has fewer stations than its serial number tells) leaves the edits waiting and the screen offline.
     */
    @Test
    public void transmitStopsOnProgramErrorsAndOnTheControllersRefusal() throws Exception {
        // With "stations=4" the controller refuses the configuration the phone sends.
        Product garden = garden("garden.stations=4");
        ActivityController<ToroModuleActivity> module = module(garden);
        ToroModuleActivity screen = module.get();
        screen.findViewById(R.id.toroProgramsButton).performClick();
        ActivityController<ToroProgramActivity> programs = child(module, ToroProgramActivity.class);
        ((RadioGroup) programs.get().findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        row(programs.get(), 1).performClick();
        ActivityController<ProgramDureesStationActivity> durations = child(programs, ProgramDureesStationActivity.class);
        ((ListView) durations.get().findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        AlertDialog duration = latestDialog();
        // Program B gets 10 minutes on its first station but no start time.
        pick(duration.findViewById(R.id.minutePicker), 10);
        ok(duration);
        back(durations, programs, null);
        back(programs, module, null);

        screen.findViewById(R.id.sendButton).performClick();
        AlertDialog errors = latestDialog();
        // The send is stopped before anything goes out, with one line naming program B and the
        // missing start.
        assertEquals("Program B : " + screen.getString(R.string.sansdemarrage), ((TextView) errors.findViewById(android.R.id.message)).getText().toString());
        ok(errors);
        // The connection is left online and the product's program B is unchanged.
        assertTrue(garden.communicationData.isOnline());
        assertEquals(0, garden.irrigationData.mPrograms[1].getDureeStation(0));

        screen.findViewById(R.id.toroProgramsButton).performClick();
        programs = child(module, ToroProgramActivity.class);
        ((RadioGroup) programs.get().findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        row(programs.get(), 2).performClick();
        ActivityController<ProgramStartTimesActivity> starts = child(programs, ProgramStartTimesActivity.class);
        ((ListView) starts.get().findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        AlertDialog start = latestDialog();
        ((TimePicker) start.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) start.findViewById(R.id.timePicker)).setMinute(0);
        ok(start);
        back(starts, programs, null);
        back(programs, module, null);

        View send = screen.findViewById(R.id.sendButton);
        send.performClick();
        // The refused write takes the connection offline and shows the lost-connection message.
        until(() -> !garden.communicationData.isOnline());
        assertNotNull(showing(screen.getString(R.string.connectperdue)));
        assertEquals(View.VISIBLE, send.getVisibility());
        // The edits still wait to be sent, so the button stays visible but disabled.
        assertFalse(send.isEnabled());
        assertEquals(0, garden.irrigationData.mPrograms[1].getDureeStation(0));
        // The product keeps 0, and the cache keeps 600 s (10 minutes) and the 420 start for the
        // next send.
        assertEquals(600, cached(garden, 1).getDureeStation(0));
        assertEquals(420, cached(garden, 1).getStartTimeAtIndex(0));
    }
}
