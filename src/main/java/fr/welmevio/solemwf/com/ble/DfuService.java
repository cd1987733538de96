package fr.welmevio.solemwf.com.ble;

import android.app.Activity;

import fr.welmevio.solemwf.BuildConfig;
import fr.welmevio.solemwf.activities.BleDfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's Nordic DFU service, started by BLDFU through DfuServiceInitiator. The library does the
 * whole transfer; the app only names the screen its notification opens.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The firmware update screen, which drives BLDFU.
        return BleDfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
