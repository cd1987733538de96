/*
 * Checks three screens against the cloud held by CloudTestBase: the list of controllers with newer
 * firmware, creating a weather-station cluster and following it through its detail, info and
 * rename screens, and the new-feature promotion. Each test seeds modules, logs in and syncs, then
 * launches activities from explicit intents. Rows are looked up by their visible text, and work
 * that waits on the cloud is gated with await before asserting. Hand-offs are read from the
 * shadow's next started intent and launched by hand.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.fragments.ClusterFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware-update list, the weather-station clusters and the new-feature screen (jobs 56–58). */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest extends CloudTestBase {

    @Test
    public void theFirmwareUpdateListShowsTheAccountsOutdatedControllers() throws Exception {
        // Three controllers at different versions: the assertions require the type-4 Garden at
        // 5.0.3 to be offered 5.0.11, the type-6 Patio at 6.0.0 to be listed, and the type-6 Lawn
        // at 6.2.36 to be absent.
        seed("{\"modules\":[" + module("E2040000A1B2C3D4", 4, "Garden", "5.0.3", EMAIL, "") + ","
                + module("B2060000C0FFEE01", 6, "Patio", "6.0.0", EMAIL, "") + ","
                + module("B2060000C0FFEE02", 6, "Lawn", "6.2.36", EMAIL, "") + "]}");
        logIn(EMAIL, PASSWORD);
        syncModules();

        AvailableDeviceFirmwareUpdatesActivity updates = launch(AvailableDeviceFirmwareUpdatesActivity.class,
                intent(AvailableDeviceFirmwareUpdatesActivity.class));
        RecyclerView list = updates.findViewById(R.id.recyclerView);
        assertNotNull(row(list, updates.getString(R.string.availableDeviceFirmwareUpdates)));
        assertNotNull(row(list, "Garden"));
        assertNotNull(row(list, "5.0.11"));
        // The verificationRequired header must be on the list as well, with Patio listed but Lawn
        // not.
        assertNotNull(row(list, updates.getString(R.string.verificationRequired)));
        assertNotNull(row(list, "Patio"));
        assertNull(row(list, "Lawn"));
    }

    @Test
    public void aWeatherStationClusterIsCreatedShownRenamedAndListed() throws Exception {
        // Two probes; only the north one has reported a measure yet.
        String input = ",\"inputs\":[{\"index\":1,\"type\":4,\"unitType\":2,\"id\":\"air-";
        // The shared input prefix is completed per module, so the ids become "air-n" and "air-s";
        // only "air-n" has a value, 21.5, in inputValues.
        seed("{\"modules\":[" + module("740000000000AA01", 0, "North probe", "6.2.38", EMAIL, input + "n\",\"name\":\"Air north\"}]") + ","
                + module("740000000000AA02", 0, "South probe", "6.2.38", EMAIL, input + "s\",\"name\":\"Air south\"}]") + "],"
                + "\"inputValues\":{\"air-n\":[{\"date\":\"2024-05-01T12:00:00.000Z\",\"value\":21.5}]}}");
        logIn(EMAIL, PASSWORD);
        syncModules();

        AddClusterActivity add = launch(AddClusterActivity.class, intent(AddClusterActivity.class));
        RecyclerView choices = add.findViewById(R.id.recyclerView);
        // The recycler lays out its rows only once the main looper runs, and row lookups need them
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // The row matched with an empty text must open the cluster-name dialog.
        row(choices, "").findViewById(R.id.container).performClick();
        AlertDialog name = alert(add.getString(R.string.clusterName));
        ((EditText) name.findViewById(R.id.editText)).setText("Orchard");
        tap(name, AlertDialog.BUTTON_POSITIVE);
        row(choices, "North probe").findViewById(R.id.container).performClick();
        row(choices, "South probe").findViewById(R.id.container).performClick();
        // Saving needs a name and the chosen probes; both probes are picked before the add menu
        // item.
        shadowOf(add).clickMenuItem(R.id.add);

        await("the new cluster", add::isFinishing);
        // Only one cluster exists in the store, so the first value is the one just created,
        // holding both probes.
        JSONObject created = cloud.store().sensorModuleGroups.values().iterator().next();
        assertEquals("Orchard", created.getString("name"));
        assertEquals(2, created.getJSONArray("modules").length());
        Intent shown = shadowOf(add).getNextStartedActivity();
        assertEquals(ClusterActivity.class.getName(), shown.getComponent().getClassName());

        ClusterActivity cluster = launch(ClusterActivity.class, shown);
        // The loading indicator hides once the cluster's state has arrived; before that the rows
        // are not filled in.
        await("the cluster's state", () -> !App.getInstance().getInfoManager().isShowing());
        assertEquals("Orchard", ((android.widget.TextView) cluster.findViewById(R.id.enteteTextView)).getText().toString());
        assertEquals(View.VISIBLE, cluster.findViewById(R.id.recyclerView).getVisibility());
        // The north probe shows its reported measure, 21.5; the south one, with no measure yet, is
        // found only by its input name.
        assertNotNull(row(cluster.findViewById(R.id.recyclerView), "21.5"));
        assertNotNull(row(cluster.findViewById(R.id.recyclerView), "Air south"));

        shadowOf(cluster).clickMenuItem(R.id.info);
        ClusterInformationActivity info = launch(ClusterInformationActivity.class, shadowOf(cluster).getNextStartedActivity());
        RecyclerView details = info.findViewById(R.id.recyclerView);
        assertNotNull(row(details, "South probe"));
        row(details, "Orchard").findViewById(R.id.container).performClick();
        AlertDialog rename = alert(info.getString(R.string.clusterName));
        ((EditText) rename.findViewById(R.id.editText)).setText("Orchard east");
        tap(rename, AlertDialog.BUTTON_POSITIVE);
        await("the new name", () -> row(details, "Orchard east") != null);
        // This reads the object fetched before the rename, so it passes only if the store updates
        // that same object in place.
        assertEquals("Orchard east", created.getString("name"));

        // The clusters page (a fragment of the home screen) lists it from the cloud.
        DataManager.getInstance().getSensorModuleGroupsList().clear();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.setFragment(ClusterFragment.Companion.instance());
        await("the clusters page", () -> main.findViewById(R.id.clusters_list) != null
                && row(main.findViewById(R.id.clusters_list), "Orchard east") != null);
    }

    @Test
    public void theNewFeatureScreenLeadsToTheAccount() {
        NewFeatureActivity promo = launch(NewFeatureActivity.class,
                intent(NewFeatureActivity.class).putExtra("feature", App.Feature.myWelmevioAccount.toString()));
        RecyclerView benefits = promo.findViewById(R.id.recyclerView);
        // The account feature's benefit list includes the receiveAlerts row.
        assertNotNull(row(benefits, promo.getString(R.string.receiveAlerts)));
        // The action button leads to the login screen and closes the promotion.
        promo.findViewById(R.id.action_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(promo.isFinishing());

        NewFeatureActivity again = launch(NewFeatureActivity.class,
                intent(NewFeatureActivity.class).putExtra("feature", App.Feature.myWelmevioAccount.toString()));
        // The show button leads to the home screen instead and switches off the popup preference
        // for this feature, so the promotion is not offered again.
        again.findViewById(R.id.show_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(App.getInstance().getShowFeaturePopupPreference(App.Feature.myWelmevioAccount));
    }
}
