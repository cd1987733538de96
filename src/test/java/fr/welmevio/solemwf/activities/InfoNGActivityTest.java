/*
 * Robolectric tests of the module settings screen, InfoNGActivity, each run inside a SettingsRig
 * opened with try-with-resources so its controllers, cloud server and screens are closed even when
 * an assert throws. Most tests scan the GARDEN controller, open its controller screen and then the
 * info screen from it. Tests on account modules instead seed the cloud with JSON, log in, and open
 * the info screen by intent or by a tapped home tile. A step taps a row of a numbered section
 * list, answers the resulting dialog through SettingsRig, and waits with until or settled. It then
 * checks the controller's state in the rig, the product or its cache in DataManager, and the cloud
 * store read under its lock.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.SettingsRig.GARDEN;
import static fr.welmevio.solemwf.activities.SettingsRig.TERRACE;
import static fr.welmevio.solemwf.activities.SettingsRig.answer;
import static fr.welmevio.solemwf.activities.SettingsRig.back;
import static fr.welmevio.solemwf.activities.SettingsRig.settled;
import static fr.welmevio.solemwf.activities.SettingsRig.tap;
import static fr.welmevio.solemwf.activities.SettingsRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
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
            // scanned returns GARDEN's product once the scan has linked it. controllerScreen and
            // info then open the two screens in that order, info from the screen it came from.
            Product joro = rig.scanned(GARDEN);
            ActivityController<ToroModuleActivity> screen = rig.controllerScreen(joro);
            ActivityController<InfoNGActivity> info = rig.info(screen);

            // Row 0 of section1 renames the module and row 2 of section2 renames the third
            // station. Both edits stay in the cache until the send.
            tap(info.get(), R.id.section1, 0);
            answer("Lawn", DialogInterface.BUTTON_POSITIVE);
            tap(info.get(), R.id.section2, 2);
            answer("Roses", DialogInterface.BUTTON_POSITIVE);
            info.get().onBackPressed();
            // Returns from the info screen to the controller screen before the send button is
            // read.
            back(info, screen);

            // Back on the controller screen the edits wait in the cache for the send button.
            View send = screen.get().findViewById(R.id.sendButton);
            assertEquals(View.VISIBLE, send.getVisibility());
            send.performClick();
            Controller garden = rig.ble.controller(GARDEN);
            // Station row 2 is written as the controller's station 3, so the controller numbers
            // stations from 1 while the rows count from 0.
            until(() -> "Roses".equals(garden.stationName(3)), "station name written");
            // After the send, both the controller and the live product hold the new name, not only
            // the cache.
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

            // Row 1 of section1 is the key row. Each positive answer is written to the controller
            // at once, which is why every step waits on garden.code().
            tap(info.get(), R.id.section1, 1);
            answer("4321", DialogInterface.BUTTON_POSITIVE);
            until(() -> garden.code() == 4321, "key set");
            tap(info.get(), R.id.section1, 1);
            answer("1234", DialogInterface.BUTTON_POSITIVE);
            until(() -> garden.code() == 1234, "key changed");
            tap(info.get(), R.id.section1, 1);
            // The neutral button removes the key: both the controller's code and the product's key
            // return to 0.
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
            // The value is read back later as program 0, station index 2 of the product, which the
            // controller reports as duration(1, 3), so both numberings are shifted by one.
            cache.irrigationData.setEUProgramForStationAtIndex(2, 600, 0);
            joro.writeConfiguration(cache);
            until(() -> garden.duration(1, 3) == 600, "program written");
            ActivityController<InfoNGActivity> info = rig.info(screen);

            // Recover: an unsent station name is replaced by the controller's.
            tap(info.get(), R.id.section2, 0);
            // Renaming station row 0 to Temp changes only the cache, as the next assert shows.
            answer("Temp", DialogInterface.BUTTON_POSITIVE);
            assertEquals("Temp", DataManager.getInstance().getDeviceCache(joro).outputs.get(0).getName());
            // Row 2 of section3 recovers. After confirming, settled waits for the read, and the
            // cache's first station takes the controller's station 1 name instead of Temp.
            tap(info.get(), R.id.section3, 2);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            settled();
            assertEquals(garden.stationName(1), DataManager.getInstance().getDeviceCache(joro).outputs.get(0).getName());

            // Erase: the controller keeps no program.
            tap(info.get(), R.id.section3, 3);
            // Row 3 of section3 erases. The controller's duration drops to 0, and so does the
            // product's program that the earlier write set to 600.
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
            // Row 0 of section8 starts PowerSourceTypeActivity, and rig.next opens the started
            // screen.
            tap(info.get(), R.id.section8, 0);
            ActivityController<PowerSourceTypeActivity> power = rig.next(info.get(), PowerSourceTypeActivity.class);

            // List row 1 is tripleA, and optionTextView saves it. The screen finishes once the
            // controller holds the new power source.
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
            // A cloud with no seed plus a login make the backup section visible. The last-but-one
            // test shows that without a user it stays hidden.
            CloudServer cloud = rig.cloud(null);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            assertEquals(View.VISIBLE, info.get().findViewById(R.id.section4).getVisibility());
            Module module;
            // Store objects are read under the store's lock here, as everywhere in this file.
            synchronized (cloud.store()) {
                module = cloud.store().module(GARDEN);
            }

            // Save: an unsent station name goes to the cloud with the backup.
            tap(info.get(), R.id.section2, 2);
            answer("Roses", DialogInterface.BUTTON_POSITIVE);
            // Row 0 of section4 saves a backup under the name typed in the dialog, and the unsent
            // Roses edit goes with it.
            tap(info.get(), R.id.section4, 0);
            answer("Before winter", DialogInterface.BUTTON_POSITIVE);
            settled();
            assertTrue(backups(cloud, module).contains("Before winter"));

            // List and restore it over a newer edit.
            tap(info.get(), R.id.section2, 2);
            // Tulips is a newer unsent edit that restoring the backup must overwrite with Roses.
            answer("Tulips", DialogInterface.BUTTON_POSITIVE);
            // Row 1 of section4 opens BackupActivity. Its first row is the Before winter backup,
            // and optionTextView restores it into the cache.
            tap(info.get(), R.id.section4, 1);
            ActivityController<BackupActivity> list = rig.next(info.get(), BackupActivity.class);
            settled();
            tap(list.get(), R.id.backupsListView, 0);
            list.get().findViewById(R.id.optionTextView).performClick();
            until(() -> list.get().isFinishing(), "restored");
            assertEquals("Roses", DataManager.getInstance().getDeviceCache(joro).outputs.get(2).getName());

            // Delete it with a long press.
            list.pause().stop().destroy();
            // Reopened with the same intent so the list loads afresh. A long press opens a context
            // menu whose first item deletes the backup.
            ActivityController<BackupActivity> again = rig.open(BackupActivity.class, list.getIntent());
            settled();
            ListView rows = again.get().findViewById(R.id.backupsListView);
            rows.showContextMenuForChild(rows.getChildAt(0));
            // The context menu is a platform AlertDialog, not the appcompat one, so it is reached
            // through ShadowDialog.
            ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            settled();
            // Both the cloud's backup list and the on-screen list end empty.
            assertEquals("[]", backups(cloud, module));
            assertEquals(0, rows.getAdapter().getCount());
        }
    }

    /**
     * Reads the module's backups as a string under the store lock, so the contains and equality
     * checks see one consistent state.
     */
    private static String backups(CloudServer cloud, Module module) {
        synchronized (cloud.store()) {
            return module.backups.toString();
        }
    }

    @Test
    @Config(shadows = Places.class)
    public void setsTheLocationFromAnAddressSearch() throws Exception {
        // Two addresses are registered with the shadowed lookup, and the query "garden lyon" must
        // match only the first.
        Places.add("1 Garden Street", "Lyon", 45.76, 4.84);
        Places.add("2 Harbour Road", "Marseille", 43.30, 5.37);
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(null);
            Product joro = rig.scanned(GARDEN);
            rig.login();
            ActivityController<InfoNGActivity> info = rig.info(rig.controllerScreen(joro));
            // Row 2 of section1 opens MapActivity.
            tap(info.get(), R.id.section1, 2);
            ActivityController<MapActivity> map = rig.next(info.get(), MapActivity.class);

            // The map itself (Google's renderer) draws nothing here; the search and the save go on.
            AutoCompleteTextView address = map.get().findViewById(R.id.address);
            address.setText("garden lyon");
            // Waits until the suggestion adapter holds the single match, then picks position 0 as
            // a tap would.
            until(() -> address.getAdapter().getCount() == 1, "address found");
            address.getOnItemClickListener().onItemClick(null, null, 0, 0);
            // OK saves the label and coordinates to the product and to the cloud module's address,
            // latitude and longitude.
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
            // Back on the info screen, row 2 of section1 now shows the saved address as its label.
            TextView label = rows.getAdapter().getView(2, null, rows).findViewById(R.id.infoTextView);
            assertEquals("1 Garden Street", label.getText().toString());
        }
    }

    /**
     * Adds one user to the cloud seed: the friend the module is shared with.
     */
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
            // The dialog takes the friend's email, and once it settles exactly one access request
            // is expected.
            answer("friend@example.com", DialogInterface.BUTTON_POSITIVE);
            settled();
            synchronized (cloud.store()) {
                // The first request must be a pending share whose responder is the friend's cloud
                // id and whose module is GARDEN's cloud id.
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
            // The hidden section's adapter still builds rows, so row 0 is taken from the adapter
            // and its switch is flipped directly.
            ListView section = info.get().findViewById(R.id.section10);
            // App.isFeatureAvailable(antiTheft) is false in this flavour: the section stays hidden,
            // its own rows run the job.
            assertEquals(View.GONE, section.getVisibility());

            // Anti-theft needs a security key: asked first, written, then the cloud is told.
            View row = section.getAdapter().getView(0, null, section);
            ((CompoundButton) row.findViewById(R.id.internetSwitch)).setChecked(true);
            // Turning anti-theft on asks for a key first. 2468 is written to the controller, then
            // the product flag and the cloud's usesAntiTheft are set.
            answer("2468", DialogInterface.BUTTON_POSITIVE);
            settled();
            assertEquals(2468, rig.ble.controller(GARDEN).code());
            assertTrue(joro.generalData.usesAntiTheft());
            synchronized (cloud.store()) {
                assertTrue(cloud.store().module(GARDEN).data.getBoolean("usesAntiTheft"));
            }

            // Disable (the second row, there while anti-theft is on): back to the home screen.
            assertEquals(2, section.getAdapter().getCount());
            // Row 1 disables the controller. Once joro.disabled is set, the screen starts
            // MainActivity.
            tap(info.get(), R.id.section10, 1);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            until(() -> joro.disabled, "disabled");
            assertEquals(MainActivity.class.getName(), shadowOf(info.get()).getNextStartedActivity().getComponent().getClassName());

            // The next sync brings who disabled it; that user may enable it from the disabled popup.
            boolean[] synced = new boolean[1];
            // A one-element array lets the lambda set the flag that until polls.
            Networking.getUserWithHisModules(() -> synced[0] = true, null);
            until(() -> synced[0], "synced");
            // The disabled popup is shown by hand on the info screen, and its negative button
            // enables the controller again for the user who disabled it.
            App.getInstance().getDisabledControllerDialog().show(info.get(), joro);
            answer(null, DialogInterface.BUTTON_NEGATIVE);
            until(() -> !joro.disabled, "enabled");
            synchronized (cloud.store()) {
                assertFalse(cloud.store().module(GARDEN).data.getBoolean("disabled"));
            }
        }
    }

    /** Two SMART-IS of the user's account: Lawn with its place, Patio without. */
    private static final String SMART_IS = "{\"modules\": ["
            + "{\"serialNumber\": \"A20C0001000002\", \"manufacturerType\": \"A2\", \"name\": \"Lawn\", \"numberOfOutputs\": 12,"
            + " \"softwareVersion\": \"6.1.0\", \"owner\": \"demo@example.com\", \"address\": \"1 Garden Street\", \"latitude\": 45.76, \"longitude\": 4.84},"
            + "{\"serialNumber\": \"A20C0001000003\", \"manufacturerType\": \"A2\", \"name\": \"Patio\", \"numberOfOutputs\": 12,"
            + " \"softwareVersion\": \"6.1.0\", \"owner\": \"demo@example.com\"}]}";

    /** The info screen of a module of the account, launched by intent (no screen of this flavour opens it). */
    private static InfoNGActivity infoOf(SettingsRig rig, String serial, int webSrv) {
        // Its internet access, as its last read on the home network left it.
        DataManager.getInstance().getDevice(serial).generalData.setWebSrv(webSrv);
        // deviceSerialNumber selects the module. webSrv is set before opening so the screen reads
        // it when it is created.
        return rig.open(InfoNGActivity.class, new Intent().putExtra("deviceSerialNumber", serial)).get();
    }

    private static CompoundButton switchOf(InfoNGActivity info, int listId) {
        ListView section = info.findViewById(listId);
        // Builds row 0 of the section from its adapter and returns its switch. setChecked on it
        // runs the switch's handler.
        return section.getAdapter().getView(0, null, section).findViewById(R.id.internetSwitch);
    }

    @Test
    public void switchesTheAutomaticWaterBudgetOfASmartIs() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(SMART_IS);
            rig.login();
            // Lawn has a place and webSrv 1, so every precondition of the water budget holds.
            InfoNGActivity info = infoOf(rig, "A20C0001000002", 1);
            assertEquals(View.VISIBLE, info.findViewById(R.id.section7).getVisibility());

            // Turning it on writes automaticWaterBudget to the cloud module and to the product.
            // Turning it off clears the product flag.
            switchOf(info, R.id.section7).setChecked(true);
            settled();
            synchronized (cloud.store()) {
                assertTrue(cloud.store().module("A20C0001000002").data.getBoolean("automaticWaterBudget"));
            }
            assertTrue(info.device.generalData.isUsingAutomaticWaterBudget());
            switchOf(info, R.id.section7).setChecked(false);
            settled();
            assertFalse(info.device.generalData.isUsingAutomaticWaterBudget());
        }
    }

    private static String question() {
        // Reads the message text of the dialog SettingsRig reports as the current one.
        return ((TextView) SettingsRig.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theWaterBudgetNeedsAnAccountThenInternetAccessThenALocation() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(SMART_IS);
            rig.login();
            // Patio has no place and webSrv 0. Each refusal names the first unmet need: internet
            // access first, then, with webSrv 1, the location, and once logged out the account
            // comes before both.
            InfoNGActivity info = infoOf(rig, "A20C0001000003", 0);
            switchOf(info, R.id.section7).setChecked(true);
            assertEquals(info.getString(R.string.internetAccessRequiredToUseThisFeature), question());
            answer(null, DialogInterface.BUTTON_POSITIVE);

            info.device.generalData.setWebSrv(1);
            switchOf(info, R.id.section7).setChecked(true);
            assertEquals(info.getString(R.string.pleaseIndicateYourControllerLocation), question());
            answer(null, DialogInterface.BUTTON_POSITIVE);

            // Logged out: the account is asked for first.
            App.getInstance().setUserToken("");
            switchOf(info, R.id.section7).setChecked(true);
            assertEquals(info.getString(R.string.accountRequiredToUseThisFeature), question());
            synchronized (cloud.store()) {
                // None of the three refusals wrote automaticWaterBudget to the cloud module.
                assertFalse(cloud.store().module("A20C0001000003").data.has("automaticWaterBudget"));
            }
        }
    }

    @Test
    public void theInternetSwitchNeedsAnAccountAndRefusesABanishedModule() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            // Replacing the closing "]}" puts a banishedSerialNumbers list holding Patio's serial
            // after the modules array.
            rig.cloud(SMART_IS.replace("]}", "], \"banishedSerialNumbers\": [\"A20C0001000003\"]}"));
            rig.login();
            InfoNGActivity info = infoOf(rig, "A20C0001000003", 0);
            // As the home network's discovery leaves a module it found.
            info.device.communicationData.setByNet(true);
            // After setByNet, updateUI shows section6, the internet switch.
            info.updateUI();
            assertEquals(View.VISIBLE, info.findViewById(R.id.section6).getVisibility());

            // Kept so the account can be restored after the logged-out attempt.
            String token = App.getInstance().getUserToken();
            App.getInstance().setUserToken("");
            switchOf(info, R.id.section6).setChecked(true);
            assertEquals(info.getString(R.string.accountNecessary), question());
            answer(null, DialogInterface.BUTTON_POSITIVE);

            App.getInstance().setUserToken(token);
            switchOf(info, R.id.section6).setChecked(true);
            // With an account, the refusal arrives asynchronously, so the dialog is awaited.
            // Afterwards both the product and its cache still hold webSrv 0.
            until(() -> SettingsRig.dialogShowing(), "refused");
            assertEquals(info.getString(R.string.deviceBlacklistedText), question());
            assertEquals(0, info.device.generalData.getWebSrv());
            assertEquals(0, DataManager.getInstance().getDeviceCache(info.device).generalData.getWebSrv());
        }
    }

    @Test
    public void theMasterValveLeavesItsAgriculturalGroup() throws Exception {
        // One online master-valve module in a group named Orchard. The groups are synced before
        // the screen opens so section11 has a group to leave.
        String seed = "{\"modules\": [{\"serialNumber\": \"1F060000000000A1\", \"manufacturerType\": \"1F\", \"name\": \"Pump\","
                + " \"numberOfOutputs\": 6, \"softwareVersion\": \"6.2.0\", \"owner\": \"demo@example.com\", \"isOnline\": true, \"masterValve\": true}],"
                + " \"agriculturalModuleGroups\": [{\"owner\": \"demo@example.com\", \"name\": \"Orchard\", \"modules\": [\"1F060000000000A1\"]}]}";
        try (SettingsRig rig = new SettingsRig()) {
            CloudServer cloud = rig.cloud(seed);
            rig.login();
            boolean[] done = new boolean[1];
            Networking.getUserAgriculturalModuleGroups(() -> done[0] = true, null);
            until(() -> done[0], "groups synced");
            // tapTile returns the intent the home tile starts, and it is opened as the info
            // screen.
            InfoNGActivity info = rig.open(InfoNGActivity.class, rig.tapTile("1F060000000000A1")).get();
            assertEquals(View.VISIBLE, info.findViewById(R.id.section11).getVisibility());

            tap(info, R.id.section11, 0);
            answer(null, DialogInterface.BUTTON_POSITIVE);
            // Done when the cloud group's modules array is empty.
            until(() -> {
                synchronized (cloud.store()) {
                    return cloud.store().agriculturalModuleGroups.values().iterator().next().optJSONArray("modules").length() == 0;
                }
            }, "left the group");
        }
    }

    @Test
    public void switchesABlNrToMistingUpToThisFlavoursBluetooth() throws Exception {
        String seed = "{\"modules\": [{\"serialNumber\": \"52010001000000C1\", \"manufacturerType\": \"52\", \"name\": \"Mist\","
                + " \"numberOfOutputs\": 1, \"softwareVersion\": \"2.16.0\", \"owner\": \"demo@example.com\"}]}";
        try (SettingsRig rig = new SettingsRig()) {
            rig.cloud(seed);
            rig.login();
            // The module exists only in the cloud seed, so its product gets a Bluetooth device by
            // hand, which makes the NR mode layout appear.
            Product mist = DataManager.getInstance().getDevice("52010001000000C1");
            // A BL-NR near the phone, linked as a scan links the flavour's own types.
            mist.communicationData.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:B9:61:01:00:00"));
            InfoNGActivity info = rig.open(InfoNGActivity.class, rig.tapTile("52010001000000C1")).get();
            assertEquals(View.VISIBLE, info.findViewById(R.id.layoutNRMode).getVisibility());

            info.findViewById(R.id.mistingButton).performClick();
            // Confirming misting sets it in the cache before any frame is sent. The connection
            // then fails and the dialog title reads connexionimpossible.
            answer(null, DialogInterface.BUTTON_POSITIVE);
            assertTrue(DataManager.getInstance().getDeviceCache(mist).mistingData.isMisting());
            // Client 10 (BleUUID) has no BL-NR service: the mode frame never leaves, the phone says so.
            until(SettingsRig::dialogShowing, "connection given up");
            assertEquals(info.getString(R.string.connexionimpossible), ((TextView) SettingsRig.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
    }

    @Test
    public void switchesTheInternetAccessOfAWifiRelayBase() throws Exception {
        String base = "100000010000BA5E";
        // The base appears in both the cloud seed and the rig's controller list under the same
        // serial, so the account module and the Bluetooth controller match.
        String seed = "{\"modules\": [{\"serialNumber\": \"" + base + "\", \"manufacturerType\": \"10\", \"name\": \"Base\","
                + " \"numberOfOutputs\": 0, \"softwareVersion\": \"6.2.0\", \"owner\": \"demo@example.com\"}]}";
        try (SettingsRig rig = new SettingsRig("controllers=garden,base", "base.type=16", "base.serial=" + base,
                "base.address=C8:B9:61:01:00:00", "base.name=Base", "base.software=6.2.0")) {
            rig.cloud(seed);
            rig.login();
            // This flavour's scan keeps only its two controller types: the base gets the link it gives those.
            Product lrmb = rig.linked(base);
            InfoNGActivity info = rig.open(InfoNGActivity.class, rig.tapTile(base)).get();
            Controller controller = rig.ble.controller(base);

            switchOf(info, R.id.section6).setChecked(true);
            until(() -> controller.internet().startsWith("on "), "internet access on");
            // The controller records internet as "on" followed by the app's domain. After
            // settling, the product's webSrv is 1, and switching off writes "off".
            assertEquals("on " + WebConstants.getDomain(App.getInstance()), controller.internet());
            settled();
            assertEquals(1, lrmb.generalData.getWebSrv());
            switchOf(info, R.id.section6).setChecked(false);
            until(() -> controller.internet().equals("off"), "internet access off");
        }
    }

    @Test
    public void theInfoScreenOffersWhatTheProductAndTheAccountAllow() throws Exception {
        // The extra setting changes only terrace's mode. There is no cloud and no login, so
        // nothing account-bound is offered.
        try (SettingsRig rig = new SettingsRig("terrace.mode=N")) {
            InfoNGActivity joro = rig.info(rig.controllerScreen(rig.scanned(GARDEN))).get();
            // No user: no backups. A TPSDC-L has a power source and, at 6.1.0, an update (row 4).
            assertEquals(View.GONE, joro.findViewById(R.id.section4).getVisibility());
            assertEquals(View.VISIBLE, joro.findViewById(R.id.section8).getVisibility());
            // section3 has 5 rows for GARDEN, including the update row, against 4 for TERRACE
            // below.
            assertEquals(5, ((ListView) joro.findViewById(R.id.section3)).getAdapter().getCount());
            assertEquals(View.GONE, joro.findViewById(R.id.layoutNRMode).getVisibility());
            assertEquals(View.GONE, joro.findViewById(R.id.section6).getVisibility());

            // A TPSDC at 5.3.0 is newer than the 5.0.11 image: no update row, no power source.
            InfoNGActivity blip = rig.info(rig.controllerScreen(rig.scanned(TERRACE))).get();
            assertEquals(4, ((ListView) blip.findViewById(R.id.section3)).getAdapter().getCount());
            assertEquals(View.GONE, blip.findViewById(R.id.section8).getVisibility());
        }
    }

    @Test
    public void theSecurityKeyDialogKeepsToTheControllersLimits() throws Exception {
        try (SettingsRig rig = new SettingsRig()) {
            Product joro = rig.scanned(GARDEN);
            InfoNGActivity info = rig.info(rig.controllerScreen(joro)).get();
            tap(info, R.id.section1, 1);
            androidx.appcompat.app.AlertDialog d = SettingsRig.dialog();
            // The dialog's EditText and buttons are read directly to check the input rules.
            EditText key = d.findViewById(R.id.editText);
            // A TPSDC-L takes 4 digits; 0 is no key (the Remove button is for that).
            key.setText("123456");
            // Six typed digits are cut to four, and a non-zero key enables the positive button.
            assertEquals("1234", key.getText().toString());
            assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            key.setText("0");
            // A key of 0 disables the positive button, while the neutral Remove button stays
            // visible.
            assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            // The negative button closes the dialog without writing, which is why the controller
            // code is still 0 at the end.
            answer(null, DialogInterface.BUTTON_NEGATIVE);

            // Out of reach, the key row does nothing.
            joro.communicationData.setOffLine();
            // Once setOffLine has run, tapping the key row shows no dialog and writes nothing.
            tap(info, R.id.section1, 1);
            assertFalse(SettingsRig.dialogShowing());
            assertEquals(0, rig.ble.controller(GARDEN).code());
        }
    }
}
