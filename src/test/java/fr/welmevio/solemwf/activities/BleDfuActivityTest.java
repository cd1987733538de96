/*
 * Exercises firmware update over Bluetooth through SettingsRig, which supplies the BLE controller
 * model (rig.ble), scanned products and a way to open screens. runUpdate takes the BleDfuActivity
 * intent that a screen started for result, runs that screen until it finishes, and hands its
 * result code back to the starter, as Android would on return. The tests cover three paths: an
 * update asked for from a Joro's info screen, one started by the home screen for a controller
 * found in DFU mode, and a transfer that fails because the controller is out of range. The
 * property lines given to the rig set each controller's mode and the version an update installs.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.SettingsRig.GARDEN;
import static fr.welmevio.solemwf.activities.SettingsRig.TERRACE;
import static fr.welmevio.solemwf.activities.SettingsRig.answer;
import static fr.welmevio.solemwf.activities.SettingsRig.tap;
import static fr.welmevio.solemwf.activities.SettingsRig.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Firmware update over Bluetooth: BleDfuActivity and BLDFU, through Nordic's DFU library start
 * (DfuServiceInitiator) whose transfer the DFU stand-in plays, against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest {

    /** Runs the update screen that a screen started for result until it ends; returns its result code. */
    private static int runUpdate(SettingsRig rig, Activity from) {
        // Reading the next result-started intent consumes it, so each call handles one pending
        // start.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Fails here if the screen started anything other than the update screen first.
        assertEquals(BleDfuActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<BleDfuActivity> dfu = rig.open(BleDfuActivity.class, started.intent);
        until(() -> dfu.get().isFinishing(), "update screen closed");
        int result = shadowOf(dfu.get()).getResultCode();
        // Delivers the code to the starter's onActivityResult with no data intent, as the update
        // screen sets none.
        shadowOf(from).receiveResult(started.intent, result, null);
        return result;
    }

    @Test
    public void updatesAJoroFromItsInfoScreen() throws Exception {
        // garden.update is the version the update installs. After a successful update the
        // controller reports 6.2.36, up from 6.1.0.
        try (SettingsRig rig = new SettingsRig("garden.update=6.2.36")) {
            Product joro = rig.scanned(GARDEN);
            ActivityController<ToroModuleActivity> screen = rig.controllerScreen(joro);
            // The info screen is opened from the controller screen, so its result can be relayed
            // back to it below.
            ActivityController<InfoNGActivity> info = rig.info(screen);

            // The last row of the software section is the update, offered for 6.1.0.
            tap(info.get(), R.id.section3, 4);
            // Confirms the prompt opened by the tap on the update row.
            answer(null, DialogInterface.BUTTON_POSITIVE);
            // The info screen finishes with INFO_ACTIVITY_RESULT_DFU. That result is relayed by
            // hand to the controller screen, which then starts BleDfuActivity for result.
            assertEquals(InfoNGActivity.INFO_ACTIVITY_RESULT_DFU, shadowOf(info.get()).getResultCode());
            shadowOf(screen.get()).receiveResult(info.getIntent(), InfoNGActivity.INFO_ACTIVITY_RESULT_DFU, null);

            assertEquals(Activity.RESULT_OK, runUpdate(rig, screen.get()));
            // Both the controller model and the product's own version string must show the new
            // version.
            assertEquals("6.2.36", rig.ble.controller(GARDEN).software());
            assertEquals("6.2.36", joro.manufacturerData.getVSoftString());
        }
    }

    @Test
    public void aControllerFoundInDfuModeIsUpdatedFromTheHomeScreen() throws Exception {
        // terrace.mode=D starts the terrace controller in the mode this test treats as DFU mode,
        // and 5.0.11 is the version it receives.
        try (SettingsRig rig = new SettingsRig("terrace.mode=D", "terrace.update=5.0.11")) {
            // The controller was installed before (it is in the user's list) and comes into range in its bootloader.
            rig.ble.controller(TERRACE).setAway(true);
            // The product is saved and listed while the controller is away, so the home screen
            // opens before the controller is seen.
            Product blip = DataManager.getInstance().createProductWithManufacturerType(226);
            blip.manufacturerData.setSN(TERRACE);
            blip.generalData.setName("Terrace");
            DataManager.getInstance().saveProduct(blip);
            DataManager.getInstance().addProductToDevicesList(blip);
            ActivityController<MainActivity> home = rig.open(MainActivity.class, new Intent());
            // Bringing the controller back into range lets the home screen find it and start the
            // update by itself.
            rig.ble.controller(TERRACE).setAway(false);
            until(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null, "update started");

            // The update started by home ends with RESULT_OK.
            assertEquals(Activity.RESULT_OK, runUpdate(rig, home.get()));
            assertEquals("5.0.11", rig.ble.controller(TERRACE).software());
            // 5.0.11 gives major 5 and minor 0; the third part is not checked.
            assertEquals(5, blip.manufacturerData.getMajorVSoft());
            assertEquals(0, blip.manufacturerData.getMinorVSoft());
        }
    }

    @Test
    public void aTransferThatFailsEndsTheUpdateWithTheErrorResult() throws Exception {
        try (SettingsRig rig = new SettingsRig("garden.update=6.2.36")) {
            Product joro = rig.scanned(GARDEN);
            // The controller leaves the phone's range as the update starts.
            rig.ble.controller(GARDEN).setAway(true);
            // The "dfu" extra carries the controller's BLE address, as the screen would receive it
            // from a starter.
            Intent intent = new Intent().putExtra("dfu", joro.manufacturerData.getBleAddress());
            ActivityController<BleDfuActivity> dfu = rig.open(BleDfuActivity.class, intent);
            // Being out of range, the controller cannot take the transfer, so the screen must
            // close on its own.
            until(() -> dfu.get().isFinishing(), "update screen closed");
            assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, shadowOf(dfu.get()).getResultCode());
            // A failed transfer leaves the controller on 6.1.0, the version it had before.
            assertEquals("6.1.0", rig.ble.controller(GARDEN).software());
        }
    }
}
