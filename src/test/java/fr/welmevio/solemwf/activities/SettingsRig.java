package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.DisabledControllerDialog;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.cloud.CloudServer;

/**
 * The stand-ins of the module-settings tests (the Bluetooth controllers, and the cloud when a test
 * logs in) with fresh app singletons, and the moves a person makes on the screens: open, tap a
 * row, type in a dialog, press its button. Everything it starts, close() stops.
 */
final class SettingsRig implements AutoCloseable {

    static final String GARDEN = "B20601000A0001F0";
    static final String TERRACE = "E20601000B0002A5";

    final BleControllers ble;
    CloudServer cloud;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The controllers of the default settings with extra "key=value" settings on top, scanned. */
    SettingsRig(String... extra) throws Exception {
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ProductFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(DisabledControllerDialog.class, "instance", null);
        ble = BleControllers.start(BleControllers.settings(extra));
        BLE_Scanner.getInstance().startBLEScanDevices();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper (and so the stand-ins) until the condition holds, at most 120 s of its
     * clock; Volley and the cloud stand-in answer on their own threads, given a little real time.
     */
    static void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) return;
            idle(100);
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("never: " + what);
    }

    /** Waits, as a person does, until the app shows no busy indicator or popup. */
    static void settled() {
        until(() -> !App.getInstance().getInfoManager().isShowing(), "busy indicator gone");
    }

    /** The controller as the scan found it, in the list of the user's modules (as the home grid keeps it). */
    Product scanned(String serial) {
        until(() -> {
            Product p = DataManager.getInstance().getNearbyBluetoothDevice(serial);
            return p != null && p.communicationData.getBluetoothDevice() != null;
        }, "advertised " + serial);
        Product p = DataManager.getInstance().getNearbyBluetoothDevice(serial);
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /**
     * A product of the user's modules of a type that this flavour's scan ignores, given the Bluetooth link that the
     * scan gives this flavour's own types.
     */
    Product linked(String serial) {
        Product p = DataManager.getInstance().getDevice(serial);
        p.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble.controller(serial).address));
        return p;
    }

    /** The cloud stand-in on a free port, with extra seed data (CloudServer's format) on top of its default seed. */
    CloudServer cloud(String seed) throws Exception {
        System.setProperty("stubs.cloud.port", "0");
        try {
            cloud = CloudServer.start(0, null);
        } finally {
            System.clearProperty("stubs.cloud.port");
        }
        if (seed != null) {
            synchronized (cloud.store()) {
                cloud.store().load(new JSONObject(seed));
            }
        }
        System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD, cloud.baseUrl());
        return cloud;
    }

    /** Logs the seed's demo user in as LoginActivity does (token, then user), then syncs the modules as the home grid does. */
    void login() throws Exception {
        JSONObject body = new JSONObject().put("grant_type", "password").put("username", "demo@example.com").put("password", "demo1234");
        Networking.getUserToken(null, body, null, null);
        until(() -> !App.getInstance().getUserToken().isEmpty(), "user token");
        boolean[] done = new boolean[1];
        Networking.getUser(() -> done[0] = true, null);
        until(() -> done[0], "user");
        done[0] = false;
        Networking.getUserWithHisModules(() -> done[0] = true, null);
        until(() -> done[0], "modules synced");
    }

    /** Starts an activity with its intent, as Android does. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /**
     * Taps the module's tile on the home grid (which sets its links and online state as the grid
     * does); returns the intent that the screens opened from its controller screen get.
     */
    Intent tapTile(String serial) {
        ActivityController<MainActivity> home = open(MainActivity.class, new Intent());
        ProductFragment.getInstance().handleGridClick(DataManager.getInstance().getDevice(serial));
        Intent screen = shadowOf(home.get()).getNextStartedActivity();
        assertNotNull("no controller screen", screen);
        home.pause();
        return new Intent().putExtra("deviceSerialNumber", serial);
    }

    /** The controller screen of the home grid's tile, once its first read is done. */
    ActivityController<ToroModuleActivity> controllerScreen(Product p) {
        Intent intent = App.getControllerViewIntent(App.getInstance(), p).putExtra("deviceSerialNumber", p.manufacturerData.getSN());
        ActivityController<ToroModuleActivity> c = open(ToroModuleActivity.class, intent);
        until(() -> c.get().hasBeenRead && !BleManager.getInstance().isConnected(), "first read");
        // A newer firmware is offered after the first read: "later".
        if (dialogShowing() && ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(c.get().getString(R.string.miseajourtitre))) {
            answer(null, android.content.DialogInterface.BUTTON_NEGATIVE);
        }
        return c;
    }

    /** The info menu of a controller screen: InfoNGActivity, started for result, over the paused screen. */
    ActivityController<InfoNGActivity> info(ActivityController<ToroModuleActivity> screen) {
        shadowOf(screen.get()).clickMenuItem(R.id.info);
        Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        screen.pause();
        return open(InfoNGActivity.class, intent);
    }

    /** The screen that a tap started, opened. */
    <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        return open(type, intent);
    }

    /** Leaves a finished screen and resumes the one under it. */
    static void back(ActivityController<?> top, ActivityController<?> under) {
        top.pause().stop().destroy();
        under.resume();
    }

    /** Taps a row of a list. */
    static void tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle(10);
    }

    /** The question on screen (the last alert shown and not closed); busy indicators and popups are not questions. */
    static AlertDialog dialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no dialog");
    }

    /** Whether a question is on screen. */
    static boolean dialogShowing() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** Types into the dialog's text field and presses one of its buttons. */
    static void answer(String text, int button) {
        AlertDialog d = dialog();
        if (text != null) ((EditText) d.findViewById(R.id.editText)).setText(text);
        d.getButton(button).performClick();
        idle(10);
    }

    @Override
    public void close() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
        BLE_Scanner.getInstance().stopBLEScanDevices();
        ble.stop();
        if (cloud != null) cloud.stop();
        System.clearProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD);
    }
}
