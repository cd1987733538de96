// Stand-in for the firmware transfer of Nordic's DFU library (DfuBaseService) and the controller that takes it:
// the library's service is not run. When the app has started its DFU service (DfuServiceInitiator.start), this
// reads the image the service intent names, and plays the broadcasts the library sends through
// LocalBroadcastManager (progress, then completed, or an error) to the app's DfuServiceListenerHelper; at the end
// the controller at the intent's address installs the image (Controller.flash).
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.RuntimeEnvironment;

/** Runs each DFU service start of the app against the controllers of a BleControllers. */
final class DfuTarget {

    /** Delay between two broadcasts of a transfer. */
    private static final long STEP_MS = 200;

    private final BleControllers controllers;
    private final Handler main;
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    DfuTarget(BleControllers controllers, Handler main) {
        this.controllers = controllers;
        this.main = main;
    }

    /** Starts a transfer for every DFU service start not seen yet. */
    void poll() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (!seen.add(intent) || intent.getComponent() == null) continue;
            try {
                if (!DfuBaseService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) continue;
            } catch (ClassNotFoundException e) {
                continue;
            }
            transfer(app, intent);
        }
    }

    void stop() {
        main.removeCallbacksAndMessages(null);
    }

    /** The broadcasts of one transfer, one every STEP_MS. */
    private void transfer(Application app, Intent service) {
        String address = service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        Controller c = address == null ? null : controllers.controllerAt(address);
        List<Intent> steps = new ArrayList<>();
        steps.add(progress(address, DfuBaseService.PROGRESS_CONNECTING));
        byte[] image = image(app, service);
        if (c == null || c.away()) {
            steps.add(error(address, DfuBaseService.ERROR_DEVICE_DISCONNECTED, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        } else if (image == null) {
            steps.add(error(address, DfuBaseService.ERROR_FILE_INVALID, DfuBaseService.ERROR_TYPE_OTHER));
        } else {
            steps.add(progress(address, DfuBaseService.PROGRESS_STARTING));
            // A controller in normal mode is switched to its bootloader by the library (buttonless).
            if (!c.dfu) steps.add(progress(address, DfuBaseService.PROGRESS_ENABLING_DFU_MODE));
            for (int percent = 0; percent <= 100; percent += 25) steps.add(progress(address, percent));
            steps.add(progress(address, DfuBaseService.PROGRESS_VALIDATING));
            steps.add(progress(address, DfuBaseService.PROGRESS_DISCONNECTING));
            steps.add(null);
            steps.add(progress(address, DfuBaseService.PROGRESS_COMPLETED));
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        long at = STEP_MS;
        for (Intent step : steps) {
            main.postDelayed(() -> {
                if (step == null) c.flash(image);
                else broadcasts.sendBroadcast(step);
            }, at);
            at += STEP_MS;
        }
    }

    /** The image of the service intent (a raw resource, by id or android.resource URI), or null if unreadable. */
    private static byte[] image(Application app, Intent service) {
        Uri uri = service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        int resId = service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0);
        try (InputStream in = uri != null ? app.getContentResolver().openInputStream(uri)
                : resId != 0 ? app.getResources().openRawResource(resId) : null) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            if (bytes.length == 0) return null;
            // A distribution packet (zip) must hold its manifest.
            if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
                try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
                    for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                        if (e.getName().equals("manifest.json")) return bytes;
                    }
                }
                return null;
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent progress(String address, int value) {
        return new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1.0f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 1.0f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
    }

    private static Intent error(String address, int error, int type) {
        return new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type);
    }
}
