package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudStore;

/** The app's housekeeping popups: banished serial number, out-of-date app, expired session (job 62). */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest extends CloudTestBase {

    private MainActivity home() {
        return launch(MainActivity.class, intent(MainActivity.class));
    }

    @Test
    public void banishedOutOfDateAndExpiredPopups() throws Exception {
        // At start the banished serial numbers come from the cloud, with the app token.
        MainActivity main = home();
        await("the banished list", () -> DataManager.getInstance().checkBlacklisted("E2000000DEAD0001"));
        assertTrue(App.getInstance().getAppToken().startsWith("Bearer "));
        // The Wi-Fi scanner's event for a banished module found on the network (its discovery is a Wi-Fi module's job).
        Product stolen = DataManager.getInstance().createProductWithManufacturerType(18);
        stolen.manufacturerData.setSN("E2000000DEAD0001");
        stolen.generalData.setName("Pump house");
        EventBus.getDefault().post(new ProductEvent(stolen, ProductEvent.DEVICE_BLACKLISTED));
        AlertDialog banished = alert(main.getString(R.string.deviceBlacklistedText));
        assertNotNull(banished);
        tap(banished, AlertDialog.BUTTON_POSITIVE);

        // The cloud stops serving this app version: the next call brings the out-of-date popup.
        logIn(EMAIL, PASSWORD);
        CloudStore store = cloud.store();
        synchronized (store) {
            store.minimumAppVersion = "1.2.0";
        }
        ProductFragment.getInstance().onClickRefresh();
        await("the out-of-date popup", () -> alert(main.getString(R.string.applicationOutOfDateMessage)) != null);
        // While it shows, the app stops calling (each "deprecated" answer must not bring another call).
        awaitQuiet();
        tap(alert(main.getString(R.string.applicationOutOfDateMessage)), AlertDialog.BUTTON_POSITIVE);
        Intent store1 = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store1.getDataString());
        assertTrue(main.isFinishing());
        controller(main).pause().stop().destroy();

        // The session ends on the cloud: the next call brings the session popup and logs out.
        synchronized (store) {
            store.minimumAppVersion = "";
            store.tokens.clear();
        }
        MainActivity again = home();
        ProductFragment.getInstance().onClickRefresh();
        await("the session popup", () -> alert(again.getString(R.string.session_expired_message)) != null);
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        tap(alert(again.getString(R.string.session_expired_message)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.fragment instanceof ProductFragment);
    }
}
