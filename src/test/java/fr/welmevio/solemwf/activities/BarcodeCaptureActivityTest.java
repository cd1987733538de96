/*
 * Drives the tracker QR scanner under Robolectric. scanner() grants the camera permission,
 * installs the PhoneCamera shadow, opens BarcodeCaptureActivity for the taggy category and reports
 * a created surface so the preview starts. decoded() then feeds one QR result straight into the
 * screen's own BarcodeTrackerFactory through a MultiProcessor, so the detector's decoding step is
 * never used. Each test logs in through CloudUserFixture with a seeded cloud, and afterwards reads
 * the cloud store and DataManager to see what the scan changed. It also checks that destroying the
 * screen stops the camera preview.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.CloudUserFixture.await;
import static fr.welmevio.solemwf.activities.CloudUserFixture.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.camera.GraphicOverlay;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.camera.PhoneCamera;

/**
 * Job 14: adding a tracker (TAGGY) by its QR code, as WelcomeActivity.launchQRHelp starts the
 * scanner (no category of this flavour offers it). The camera stand-in feeds the preview to the
 * barcode detector of Google Play services, whose native decoder does not run here (no-op handle),
 * so the decoded text is handed to the screen's own tracker pipeline from there on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class BarcodeCaptureActivityTest {

    /** The scanner for trackers with its camera preview running. */
    private static ActivityController<BarcodeCaptureActivity> scanner() {
        // Granted before the activity is built, because setup() runs its whole creation and resume
        // and must find the camera permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera shadow is installed before the build for the same reason: the preview opens
        // during setup().
        PhoneCamera.install();
        // The product category travels in the intent, and taggy is the category whose codes the
        // tests expect to be accepted.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class)
                .putExtra("fr.welmevio.solemwf.productCategory", Product.ProductCategory.taggy);
        // setup() runs create, start, resume and visible in one call, so the screen is fully laid
        // out when this returns.
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup();
        // Robolectric creates no surface: the preview's SurfaceView is told it has one.
        SurfaceView surface = (SurfaceView) ((ViewGroup) controller.get().findViewById(R.id.preview)).getChildAt(0);
        // The fake holder collects the callbacks that the preview registered. Calling
        // surfaceCreated on each one plays the step that a real surface would trigger.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return controller;
    }

    /** What the detector's multi-processor receives for one code, through the screen's tracker factory. */
    private static void decoded(BarcodeCaptureActivity scanner, int id, String text) {
        // The factory needs the overlay on which it draws each tracked code.
        GraphicOverlay<BarcodeCaptureActivity.BarcodeGraphic> overlay = scanner.findViewById(R.id.graphicOverlay);
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = text;
        code.displayValue = text;
        // The corners form an 80 by 80 square from (10,10) to (90,90), which gives the code a
        // plain bounding box on the overlay.
        code.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 90), new Point(10, 90)};
        SparseArray<Barcode> items = new SparseArray<>();
        // The id keys the tracker: a new id makes the MultiProcessor ask the factory for a new
        // tracker. That is why the second test passes 1, 2 and 3 for three separate codes.
        items.put(id, code);
        // The last argument of Detections marks the detector as operational. The detections are
        // delivered on the calling thread.
        new MultiProcessor.Builder<>(scanner.new BarcodeTrackerFactory(overlay)).build()
                .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    @Test
    public void qrCodeOfATrackerAddsItToTheAccount() throws Exception {
        // An empty seed holds no other users or modules, so the scanned tracker is unknown to the
        // cloud and can be claimed.
        try (CloudUserFixture cloud = CloudUserFixture.login("{}")) {
            ActivityController<BarcodeCaptureActivity> controller = scanner();
            BarcodeCaptureActivity scanner = controller.get();
            // The preview must be running and frames must be consumed before a code is injected;
            // otherwise the screen would not yet be in its scanning state.
            assertTrue(PhoneCamera.previewRuns());
            assertTrue(PhoneCamera.showFrame(200));
            assertTrue(PhoneCamera.awaitFramesUsed(10000));
            assertEquals(scanner.getString(R.string.placeAQRCodeInTheViewfinder),
                    ((TextView) scanner.findViewById(R.id.textViewInfo)).getText().toString());

            // The assertions below expect manufacturerType FE in the cloud and type 254 in
            // DataManager: FE read as hex is 254.
            decoded(scanner, 1, "FE00001234567800AB");
            // await keeps polling until the screen finishes. The label only names, in a failure,
            // what was being waited for.
            await(scanner::isFinishing, "the module added");
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            // cloud.store runs the lambda against the cloud's store and returns the lambda's
            // value. The module is now owned by the logged-in user.
            assertEquals(CloudUserFixture.USER, cloud.store(s -> s.module("FE00001234567800AB").data.optString("owner")));
            assertEquals("FE", cloud.store(s -> s.module("FE00001234567800AB").data.optString("manufacturerType")));
            assertEquals(254, DataManager.getInstance().getDevice("FE00001234567800AB").manufacturerData.getType());
            // Destroying the screen must release the camera, which the next line checks.
            controller.pause().stop().destroy();
            assertFalse(PhoneCamera.previewRuns());
        }
    }

    /** Codes of another category or too short are ignored; a tracker owned by someone else asks its owner. */
    @Test
    public void onlyATrackerCodeIsTakenAndAnOwnedOneAsksItsOwner() throws Exception {
        // The seed adds a second user, owner1, who already owns tracker FE00009999999900CD. The
        // seed holds only this one module.
        String seed = "{\"users\":[{\"id\":\"owner1\",\"email\":\"other@example.com\",\"password\":\"x\"}],"
                + "\"modules\":[{\"serialNumber\":\"FE00009999999900CD\",\"manufacturerType\":\"FE\",\"owner\":\"owner1\"}]}";
        try (CloudUserFixture cloud = CloudUserFixture.login(seed)) {
            ActivityController<BarcodeCaptureActivity> controller = scanner();
            BarcodeCaptureActivity scanner = controller.get();
            // B2... belongs to another category and FE01 is too short. Both codes are expected to
            // be ignored.
            decoded(scanner, 1, "B20601000A0001F0");
            decoded(scanner, 2, "FE01");
            // Draining the main looper lets any reaction to the two codes run before the screen
            // and the store are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(scanner.isFinishing());
            // The store still holds only the one seeded module, so neither code was added.
            assertEquals(1, (int) cloud.store(s -> s.modules.size()));

            decoded(scanner, 3, "FE00009999999900CD");
            // The owner popup is an AlertDialog, so the wait requires both its type and that it is
            // showing.
            await(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), "the owner popup");
            AlertDialog owned = (AlertDialog) latestDialog();
            TextView message = owned.findViewById(android.R.id.message);
            // The message shows the owner's address masked except for its first letter. The whole
            // text is passed as the failure message.
            assertTrue(message.getText().toString(), message.getText().toString().contains("o***@example.com"));
            // The positive answer sends an access request to the owner instead of adding the
            // tracker.
            owned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(scanner::isFinishing, "the access request");
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            // The first value of accessRequests; this test creates no other request.
            JSONObject request = cloud.store(s -> s.accessRequests.values().iterator().next());
            assertNotNull(request);
            assertEquals("pending", request.getString("status"));
            assertEquals(CloudUserFixture.USER, request.getString("requester"));
            assertEquals("owner1", request.getString("responder"));
            controller.pause().stop().destroy();
        }
    }
}
