package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.SettingsRig.TERRACE;
import static fr.welmevio.solemwf.activities.SettingsRig.answer;
import static fr.welmevio.solemwf.activities.SettingsRig.until;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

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

    private static void tapRow(RecyclerView list, int position) {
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
            cache.irrigationData.setEUProgramForStationAtIndex(2, 600, 0);
            blip.writeConfiguration(cache);
            until(() -> rig.ble.controller(TERRACE).duration(1, 3) == 600, "program written");
            rig.login();

            // InfoNG shows this row only with App.isPlatformAvailable(), false here.
            Intent intent = new Intent().putExtra("deviceSerialNumber", TERRACE);
            ActivityController<SelectProgrammationTypeActivity> screen = rig.open(SelectProgrammationTypeActivity.class, intent);
            RecyclerView list = screen.get().findViewById(R.id.recyclerView);
            tapRow(list, 1);
            screen.get().findViewById(R.id.sendButton).performClick();
            // Stations resets the programming: asked first.
            answer(null, DialogInterface.BUTTON_POSITIVE);
            until(() -> screen.get().isFinishing(), "written and closed");

            assertEquals(0, rig.ble.controller(TERRACE).duration(1, 3));
            synchronized (cloud.store()) {
                assertEquals(0, cloud.store().module(TERRACE).programs.getJSONObject(0).getJSONArray("stationsDuration").getInt(2));
            }
            // A TPSDC keeps the programs type: its JSON encoding puts 1 back before anything is sent.
            assertEquals(1, rig.ble.controller(TERRACE).programmationType());
            assertEquals(1, blip.irrigationData.mProgrammationType);
        }
    }
}
