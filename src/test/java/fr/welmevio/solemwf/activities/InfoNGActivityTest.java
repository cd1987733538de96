package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.SettingsRig.GARDEN;
import static fr.welmevio.solemwf.activities.SettingsRig.answer;
import static fr.welmevio.solemwf.activities.SettingsRig.back;
import static fr.welmevio.solemwf.activities.SettingsRig.settled;
import static fr.welmevio.solemwf.activities.SettingsRig.tap;
import static fr.welmevio.solemwf.activities.SettingsRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;

import stubs.ble.Controller;
import stubs.cloud.CloudServer;
import stubs.cloud.CloudStore.Module;
import stubs.phone.Places;

/**
 * The settings of a module (InfoNGActivity), opened from the info menu of a Toro controller screen,
 * run against the Bluetooth controller stand-in (and the cloud stand-in where a job needs a user).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoNGActivityTest {

    @Test
    public void renamesTheModuleAndAStationThenTransmitsThem() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            Product joro = rig.scanned(GARDEN);
            ActivityController<ToroModuleActivity> screen = rig.controllerScreen(joro);
            ActivityController<InfoNGActivity> info = rig.info(screen);

            tap(info.get(), R.id.section1, 0);
            answer("Lawn", DialogInterface.BUTTON_POSITIVE);
            tap(info.get(), R.id.section2, 2);
            answer("Roses", DialogInterface.BUTTON_POSITIVE);
            info.get().onBackPressed();
            back(info, screen);

            // Back on the controller screen the edits wait in the cache for the send button.
            View send = screen.get().findViewById(R.id.sendButton);
            assertEquals(View.VISIBLE, send.getVisibility());
            send.performClick();
            Controller garden = rig.ble.controller(GARDEN);
            until(() -> "Roses".equals(garden.stationName(3)), "station name written");
            assertEquals("Lawn", garden.name());
            assertEquals("Lawn", joro.generalData.getName());
        }
    }

    @Test
    public void setsChangesAndRemovesTheSecurityKey() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            Product joro = rig.scanned(GARDEN);
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            Controller garden = rig.ble.controller(GARDEN);

            tap(info.get(), R.id.section1, 1);
            answer("4321", DialogInterface.BUTTON_POSITIVE);
            until(() -> garden.code() == 4321, "key set");
            tap(info.get(), R.id.section1, 1);
            answer("1234", DialogInterface.BUTTON_POSITIVE);
            until(() -> garden.code() == 1234, "key changed");
            tap(info.get(), R.id.section1, 1);
            answer(null, DialogInterface.BUTTON_NEUTRAL);
            until(() -> garden.code() == 0, "key removed");
            assertEquals(0, joro.generalData.getBluetoothKey());
        }
    }

    @Test
    public void recoversUnsentEditsFromTheControllerAndErasesItsProgramming() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            Product joro = rig.scanned(GARDEN);
            ActivityController<ToroModuleActivity> screen = rig.controllerScreen(joro);
            Controller garden = rig.ble.controller(GARDEN);
            // A program on the controller, as the program screens leave it.
            Product cache = DataManager.getInstance().getDeviceCache(joro);
            cache.irrigationData.setEUProgramForStationAtIndex(2, 600, 0);
            joro.writeConfiguration(cache);
            until(() -> garden.duration(1, 3) == 600, "program written");
            ActivityController<InfoNGActivity> info = rig.info(screen);

            // Recover: an unsent station name is replaced by the controller's.
            tap(info.get(), R.id.section2, 0);
            answer("Temp", DialogInterface.BUTTON_POSITIVE);
            assertEquals("Temp", DataManager.getInstance().getDeviceCache(joro).outputs.get(0).getName());
            tap(info.get(), R.id.section3, 2);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            settled();
            assertEquals(garden.stationName(1), DataManager.getInstance().getDeviceCache(joro).outputs.get(0).getName());

            // Erase: the controller keeps no program.
            tap(info.get(), R.id.section3, 3);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            until(() -> garden.duration(1, 3) == 0, "programming erased");
            assertEquals(0, joro.irrigationData.mPrograms[0].getDureeStation(2));
        }
    }

    @Test
    public void writesThePowerSourceType() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            Product joro = rig.scanned(GARDEN);
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            tap(info.get(), R.id.section8, 0);
            ActivityController<PowerSourceTypeActivity> power = rig.next(info.get(), PowerSourceTypeActivity.class);

            tap(power.get(), R.id.listView, 1);
            power.get().findViewById(R.id.optionTextView).performClick();
            until(() -> power.get().isFinishing(), "written and closed");
            assertEquals(GeneralData.PowerSourceType.tripleA.getIntValue(), rig.ble.controller(GARDEN).powerSource());
            assertEquals(GeneralData.PowerSourceType.tripleA, joro.generalData.getPowerSourceType());
        }
    }

    @Test
    public void savesListsRestoresAndDeletesCloudBackups() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(null);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            assertEquals(View.VISIBLE, info.get().findViewById(R.id.section4).getVisibility());
            Module module;
            synchronized (cloud.store()) {
                module = cloud.store().module(GARDEN);
            }

            // Save: an unsent station name goes to the cloud with the backup.
            tap(info.get(), R.id.section2, 2);
            answer("Roses", DialogInterface.BUTTON_POSITIVE);
            tap(info.get(), R.id.section4, 0);
            answer("Before winter", DialogInterface.BUTTON_POSITIVE);
            settled();
            assertTrue(backups(cloud, module).contains("Before winter"));

            // List and restore it over a newer edit.
            tap(info.get(), R.id.section2, 2);
            answer("Tulips", DialogInterface.BUTTON_POSITIVE);
            tap(info.get(), R.id.section4, 1);
            ActivityController<BackupActivity> list = rig.next(info.get(), BackupActivity.class);
            settled();
            tap(list.get(), R.id.backupsListView, 0);
            list.get().findViewById(R.id.optionTextView).performClick();
            until(() -> list.get().isFinishing(), "restored");
            assertEquals("Roses", DataManager.getInstance().getDeviceCache(joro).outputs.get(2).getName());

            // Delete it with a long press.
            list.pause().stop().destroy();
            ActivityController<BackupActivity> again = rig.open(BackupActivity.class, list.getIntent());
            settled();
            ListView rows = again.get().findViewById(R.id.backupsListView);
            rows.showContextMenuForChild(rows.getChildAt(0));
            ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            settled();
            assertEquals("[]", backups(cloud, module));
            assertEquals(0, rows.getAdapter().getCount());
        }
    }

    private static String backups(CloudServer cloud, Module module) {
        synchronized (cloud.store()) {
            return module.backups.toString();
        }
    }

    @Test
    @Config(shadows = Places.class)
    public void setsTheLocationFromAnAddressSearch() throws Exception {
        Places.add("1 Garden Street", "Lyon", 45.76, 4.84);
        Places.add("2 Harbour Road", "Marseille", 43.30, 5.37);
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(null);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            tap(info.get(), R.id.section1, 2);
            ActivityController<MapActivity> map = rig.next(info.get(), MapActivity.class);

            // The map itself (Google's renderer) draws nothing here; the search and the save go on.
            AutoCompleteTextView address = map.get().findViewById(R.id.address);
            address.setText("garden lyon");
            until(() -> address.getAdapter().getCount() == 1, "address found");
            address.getOnItemClickListener().onItemClick(null, null, 0, 0);
            map.get().findViewById(R.id.okButton).performClick();
            settled();

            assertEquals("1 Garden Street", joro.generalData.getLocationLabel());
            assertEquals(45.76, joro.generalData.getLatitude(), 1e-9);
            synchronized (cloud.store()) {
                JSONObject module = cloud.store().module(GARDEN).data;
                assertEquals("1 Garden Street", module.getString("address"));
                assertEquals(4.84, module.getDouble("longitude"), 1e-9);
            }
            back(map, info);
            ListView rows = info.get().findViewById(R.id.section1);
            TextView label = rows.getAdapter().getView(2, null, rows).findViewById(R.id.infoTextView);
            assertEquals("1 Garden Street", label.getText().toString());
        }
    }

    private static final String FRIEND = "{\"users\": [{\"email\": \"friend@example.com\", \"password\": \"x\"}]}";

    @Test
    public void sharesAccessByEmail() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(FRIEND);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            // Section1Adapter counts no share row (3 rows: name, key, location); the row's handler runs the job.
            info.get().onClickShare(null);
            answer("friend@example.com", DialogInterface.BUTTON_POSITIVE);
            settled();
            synchronized (cloud.store()) {
                JSONObject request = cloud.store().accessRequests.values().iterator().next();
                assertEquals("share", request.getString("type"));
                assertEquals("pending", request.getString("status"));
                assertEquals(cloud.store().userByEmail("friend@example.com").getString("id"), request.getString("responder"));
                assertEquals(cloud.store().module(GARDEN).id(), request.getString("module"));
            }
        }
    }

    @Test
    public void antiTheftThenDisablesAndEnablesTheController() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(null);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            ListView section = info.get().findViewById(R.id.section10);
            // App.isFeatureAvailable(antiTheft) is false in this flavour: the section stays hidden,
            // its own rows run the job.
            assertEquals(View.GONE, section.getVisibility());

            // Anti-theft needs a security key: asked first, written, then the cloud is told.
            View row = section.getAdapter().getView(0, null, section);
            ((CompoundButton) row.findViewById(R.id.internetSwitch)).setChecked(true);
            answer("2468", DialogInterface.BUTTON_POSITIVE);
            settled();
            assertEquals(2468, rig.ble.controller(GARDEN).code());
            assertTrue(joro.generalData.usesAntiTheft());
            synchronized (cloud.store()) {
                assertTrue(cloud.store().module(GARDEN).data.getBoolean("usesAntiTheft"));
            }

            // Disable (the second row, there while anti-theft is on): back to the home screen.
            assertEquals(2, section.getAdapter().getCount());
            tap(info.get(), R.id.section10, 1);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            until(() -> joro.disabled, "disabled");
            assertEquals(MainActivity.class.getName(), shadowOf(info.get()).getNextStartedActivity().getComponent().getClassName());

            // The next sync brings who disabled it; that user may enable it from the disabled popup.
            boolean[] synced = new boolean[1];
            Networking.getUserWithHisModules(() -> synced[0] = true, null);
            until(() -> synced[0], "synced");
            App.getInstance().getDisabledControllerDialog().show(info.get(), joro);
            answer(null, DialogInterface.BUTTON_NEGATIVE);
            until(() -> !joro.disabled, "enabled");
            synchronized (cloud.store()) {
                assertFalse(cloud.store().module(GARDEN).data.getBoolean("disabled"));
            }
        }
    }
}
