/*
 * Robolectric tests that open the controller screen from a demo product in the way the home grid
 * does, then check that each of its two buttons starts a satellite screen. The shared helper
 * registers the product with DataManager, builds the launch intent, adds the serial-number extra
 * and runs the activity through setup. Each test then clicks one button and checks the intent the
 * screen started.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Toro controller screen, opened from a demo product as the home grid does, and its two satellites. */
@RunWith(RobolectricTestRunner.class)
public class ToroModuleActivityTest {

    /** Builds the screen for a demo product of the given type the way the home grid starts it. */
    private static ToroModuleActivity open(int type) {
        Context context = RuntimeEnvironment.getApplication();
        Product demo = DataManager.getInstance().createDemoProductWithManufacturerType(type, context.getPackageName());
        // Registers the product so that the screen, which receives only a serial number, can find
        // it; the serial-number assertion below confirms it did.
        DataManager.getInstance().addProductToDevicesList(demo);
        Intent intent = App.getControllerViewIntent(context, demo);
        // Fails early if this manufacturer type does not route to this screen.
        assertEquals(ToroModuleActivity.class.getName(), intent.getComponent().getClassName());
        // BaseFragment.startActivity adds the serial number, which BaseActivity reads back.
        intent.putExtra("deviceSerialNumber", demo.manufacturerData.getSN());
        // setup() runs create, start and resume, so the views exist before findViewById is called.
        ToroModuleActivity activity = Robolectric.buildActivity(ToroModuleActivity.class, intent).setup().get();
        assertEquals(demo.manufacturerData.getSN(), activity.device.manufacturerData.getSN());
        assertEquals(demo.generalData.getName(), ((TextView) activity.findViewById(R.id.enteteTextView)).getText().toString());
        return activity;
    }

    @Test
    public void joroOpensTheProgramScreen() {
        ToroModuleActivity activity = open(178);
        activity.findViewById(R.id.toroProgramsButton).performClick();
        // Returns the recorded intent without launching it; if the click started nothing, it is
        // null and the next line throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToroProgramActivity.class.getName(), next.getComponent().getClassName());
        // The satellite must receive the same serial number so it opens on the same product.
        assertEquals(activity.device.manufacturerData.getSN(), next.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void blipOpensTheManualScreen() {
        ToroModuleActivity activity = open(226);
        activity.findViewById(R.id.toroManualButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToroManualActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.device.manufacturerData.getSN(), next.getStringExtra("deviceSerialNumber"));
    }
}
