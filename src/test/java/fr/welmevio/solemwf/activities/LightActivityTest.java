/*
 * Tests the lighting controller screen against a demo product registered in the shared DataManager
 * singleton. open() builds the controller intent the app would build and adds the serial extra. It
 * then starts the screen through its lifecycle and checks that the header shows the product's
 * name. One test follows a line's program button to the next screen; the other edits a line's
 * state and checks the device cache and the send button.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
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

/** The lighting controller screen, opened from a demo BL-OL as the home grid does, and its line screen. */
@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

    /**
     * Each call creates and registers a new demo product before building the intent, so the serial
     * extra added below can be looked up by the screen.
     */
    private static LightActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        Product demo = DataManager.getInstance().createDemoProductWithManufacturerType(66, context.getPackageName());
        DataManager.getInstance().addProductToDevicesList(demo);
        Intent intent = App.getControllerViewIntent(context, demo);
        // Fails early if this product type is no longer routed to LightActivity.
        assertEquals(LightActivity.class.getName(), intent.getComponent().getClassName());
        // BaseFragment.startActivity adds the serial number, which BaseActivity reads back.
        intent.putExtra("deviceSerialNumber", demo.manufacturerData.getSN());
        // setup() runs create, start, resume and visible, so the list and header are filled before
        // the checks.
        LightActivity activity = Robolectric.buildActivity(LightActivity.class, intent).setup().get();
        assertEquals(demo.generalData.getName(), ((TextView) activity.findViewById(R.id.enteteTextView)).getText().toString());
        return activity;
    }

    @Test
    public void aLineOpensItsSlotsScreen() {
        LightActivity activity = open();
        ListView lines = activity.findViewById(R.id.lightListView);
        // The demo product has four lines, each one row of the adapter.
        assertEquals(4, lines.getAdapter().getCount());
        // The demo's second line lights at weekends, as its first line's second slot does.
        assertEquals(96, activity.device.lightingData.mLines[1].mSlots[0].getDays());

        // getView with a null convertView inflates a fresh row for position 1, the second line,
        // without the list being laid out.
        View row = lines.getAdapter().getView(1, null, lines);
        row.findViewById(R.id.programButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WireActivity.class.getName(), next.getComponent().getClassName());
        // The line index passes as a zero-based number; the default of -1 makes a missing extra
        // fail the check.
        assertEquals(1, next.getIntExtra("fr.welmevio.solemwf.numWire", -1));
        // The serial travels on so the next screen resolves the same device.
        assertEquals(activity.device.manufacturerData.getSN(), next.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void aNewLineStateWaitsInTheCacheForTransmit() {
        LightActivity activity = open();
        ListView lines = activity.findViewById(R.id.lightListView);
        // Line 3 of the demo is off; switching it on is an edit to transmit.
        View row = lines.getAdapter().getView(3, null, lines);
        ((RadioGroup) row.findViewById(R.id.offOnAutoRadioGroup)).check(R.id.onRadioButton);
        // Idling the main looper runs any work the radio group's change posted before the cache
        // and button are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The new state is read from the DataManager's device cache rather than from
        // activity.device, as it waits there until sent; on is state 1 here.
        assertEquals(1, DataManager.getInstance().getDeviceCache(activity.device).lightingStatusData.getState(3));
        // A pending edit is what makes the send button visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendButton).getVisibility());
    }
}
