package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.cloud.CloudStore;

/** Keeping the cloud copy in sync after the app reads and writes a controller (job 61). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends CloudTestBase {

    /**
     * Serial number of the seeded module; it is also the key for every DataManager lookup of the
     * controller.
     */
    private static final String GARDEN = "B20601000A0001F0";
    private BleControllers ble;

    @After
    public void stopControllers() {
        if (ble != null) ble.stop();
        BLE_Scanner.getInstance().stopBLEScanDevices();
    }

    /** The home screen with the account's controller Garden, near the phone; its tile tapped. */
    private ToroModuleActivity openGarden() throws Exception {
        // Cleared so the next getInstance calls build fresh managers and do not reuse ones left
        // over from an earlier test.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        ble = BleControllers.start();
        seed("{\"modules\":[" + module(GARDEN, 12, "Garden", "6.1.0", EMAIL, ",\"numberOfInputs\":1") + "]}");
        logIn(EMAIL, PASSWORD);
        // The app in the foreground scans (App's process lifecycle listener, whose library provider
        // the app's own manifest does not declare).
        BLE_Scanner.getInstance().startBLEScanDevices();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The tile is tapped only once the device is in the account, is seen by the scan, and has
        // a first program with an id, that is, once its data has been read.
        await("Garden on the home screen", () -> DataManager.getInstance().getDevice(GARDEN) != null
                && DataManager.getInstance().getNearbyBluetoothDevice(GARDEN) != null
                && !DataManager.getInstance().getDevice(GARDEN).irrigationData.mPrograms[0].getId().isEmpty());
        ProductFragment.getInstance().handleGridClick(DataManager.getInstance().getDevice(GARDEN));
        // The tile tap is only recorded by the shadow, so the screen is launched by hand from the
        // recorded intent.
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(ToroModuleActivity.class.getName(), screen.getComponent().getClassName());
        return launch(ToroModuleActivity.class, screen);
    }

    @Test
    public void editsWrittenToTheControllerAreReportedAndChangesMadeElsewhereAnnounced() throws Exception {
        ToroModuleActivity garden = openGarden();
        CloudStore.Module module = cloud.store().module(GARDEN);
        // The edit below must start from a synchronised state: the first read is done, its send
        // time is recorded in the cloud, and no info message is on screen.
        await("the first read synchronised", () -> garden.hasBeenRead && !module.data.optString("programmingSentAt").isEmpty()
                && !App.getInstance().getInfoManager().isShowing());

        // The program screen edits the working copy; back on the controller screen the edit goes to the cloud.
        garden.findViewById(R.id.toroProgramsButton).performClick();
        assertEquals(ToroProgramActivity.class.getName(), shadowOf(garden).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping stands in for leaving to the program screen, whose edits land in
        // the device cache.
        controller(garden).pause().stop();
        Product cache = DataManager.getInstance().getDeviceCache(garden.device);
        cache.irrigationData.mPrograms[0].setName("Spring");
        cache.irrigationData.mPrograms[0].setWaterBudget(80);
        // Returning to the controller screen is what sends the edited working copy to the cloud.
        controller(garden).restart().start().resume();
        String programId = garden.device.irrigationData.mPrograms[0].getId();
        await("the edit in the cloud", () -> "Spring".equals(CloudStore.program(module, programId).optString("name")));
        assertEquals(80, CloudStore.program(module, programId).getInt("waterBudget"));
        String edited = module.data.getString("programmingUpdatedAt");

        // Sent to the controller, then reported as sent.
        assertEquals(View.VISIBLE, garden.findViewById(R.id.sendButton).getVisibility());
        garden.findViewById(R.id.sendButton).performClick();
        // Compares the time strings as text: the report counts only if it is no earlier than the
        // recorded edit.
        await("the report", () -> module.data.optString("programmingSentAt").compareTo(edited) >= 0
                && !module.data.optString("sentAt").isEmpty());
        assertEquals("Spring", garden.device.irrigationData.mPrograms[0].getName());

        // From another phone the module is renamed; the cloud pushes the news, the screen announces it.
        otherPhone(EMAIL, PASSWORD, "PUT", "/api/updateModule",
                new JSONObject().put("module", new JSONObject().put("id", module.id()).put("name", "Back garden")));
        Map<String, String> data = new HashMap<>();
        data.put("payload", new JSONObject().put("action", "updatedModule").put("module", module.id()).toString());
        // The push carries only the action and module id; the app fetches the new name itself.
        push(data);
        await("the popup", () -> alert(garden.getString(R.string.newProgramForDeviceAvailableText)) != null);
        assertEquals("Back garden", DataManager.getInstance().getDeviceCache(garden.device).generalData.getName());
    }

    @Test
    public void anOutdatedControllerIsOfferedItsUpdateAfterTheFirstRead() throws Exception {
        ToroModuleActivity garden = openGarden();
        // The offer's message is the title and the text joined by " \n ", so the dialog is found
        // by that exact string.
        String offer = String.format("%s \n %s", garden.getString(R.string.miseajourtitre), garden.getString(R.string.miseajourtext));
        await("the offer", () -> alert(offer) != null);
        // Garden runs 6.1.0; the app carries 6.2.36 for its type.
        assertEquals("6.2.36", garden.device.communicationData.getLastVersionAskedForUpdate());
        tap(alert(offer), AlertDialog.BUTTON_POSITIVE);
        Intent dfu = shadowOf(garden).getNextStartedActivity();
        assertEquals(BleDfuActivity.class.getName(), dfu.getComponent().getClassName());
        // The update screen receives the controller's Bluetooth address under the "dfu" extra.
        assertEquals(garden.device.manufacturerData.getBleAddress(), dfu.getStringExtra("dfu"));
    }
}
