/*
 * Base class for the app's fragments. It listens on EventBus between onStart and onStop and finds
 * the current Product from the saved-instance bundle or the host activity's intent, trying serial
 * number before BLE address. It copies that device's identifiers into every intent it launches. It
 * also steps the user through location permission, GPS and Bluetooth activation before BLE use.
 * Subclasses supply a title and may override updateUI.
 */
package fr.welmevio.solemwf.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.events.DefaultEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onActivityCreated and null before that, so ensureBleIsAvailable must not be called
     * earlier.
     */
    public BaseActivity mActivity;
    /**
     * Stays null when neither key is present or when the DataManager lookup finds nothing. The
     * launch methods then add no extras.
     */
    protected Product device;
    /**
     * The location-settings screen is started from mActivity, so its result goes to the activity,
     * not to this fragment.
     */
    public static final int GPS_REQ = 5555;

    public abstract String getTitle();

    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A non-null bundle always wins over the intent, even when it holds neither key. For example,
     * an empty bundle leaves device null even if the intent carries "deviceSerialNumber". Within
     * each source, the serial number is tried before the BLE address.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (BaseActivity) getActivity();

        if (savedInstanceState != null) {
            String deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null)
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            else {
                String deviceBleAddress = savedInstanceState.getString("deviceBleAddress");
                if (deviceBleAddress != null)
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
            }

        } else if (mActivity.getIntent() != null) {
            String deviceSerialNumber = mActivity.getIntent().getStringExtra("deviceSerialNumber");
            if (deviceSerialNumber != null)
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            else {
                String deviceBleAddress = mActivity.getIntent().getStringExtra("deviceBleAddress");
                if (deviceBleAddress != null)
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
            }
        }
    }

    /**
     * Re-registers the device with DataManager and then adds at most one identifier. If the intent
     * already holds a serial number, the first test fails and the BLE address is added instead
     * when it is absent and non-empty. An empty serial number also falls through to the address.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty())
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty())
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Same extra handling as startActivityForResult, so launches from subclasses carry the device
     * as well.
     */
    public void startActivity(Intent intent) {
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty())
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty())
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
        }
        super.startActivity(intent);
    }

    /**
     * No-op hook that subclasses override to refresh their views.
     */
    public void updateUI() {

    }

    /**
     * Acts on at most one stage per call, in this order: location permission, then GPS, then
     * Bluetooth. A later stage is reached only once the earlier ones pass. Permission requests use
     * code 123 and go through mActivity.
     */
    public void ensureBleIsAvailable() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is used only on API 23 and up, when the system says a
            // rationale should be shown. Otherwise the request is made directly unless App's
            // noLocationPermission flag is set.
            if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.locationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mActivity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        123);
                            }
                        })
                        .create()
                        .show();
            } else if (!App.getInstance().noLocationPermission) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        123);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 23 && App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The flag is set before the dialog shows and is not reset here, so repeated calls do
            // not stack dialogs.
            if (!App.getInstance().mJustAskedGPSActivation) {
                App.getInstance().mJustAskedGPSActivation = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mActivity.startActivityForResult(callGPSSettingIntent, GPS_REQ);
                    }
                });
                // Button colours are set after show because getButton returns null before the
                // dialog is created.
                AlertDialog alert = builder.show();
                alert.setCancelable(false);

                Button bq = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                bq.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));

                Button bq2 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                bq2.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
            }
        } else if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
            askBTActivation();
        }
    }

    /**
     * Sets the flag first so that ensureBleIsAvailable will not ask again.
     */
    public void askBTActivation() {
        App.getInstance().mJustAskedBTActivation = true;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Uses this class's override, so device extras are added to the enable intent too; the
        // result returns to this fragment with code BL_REQ.
        startActivityForResult(enableBtIntent, BaseActivity.BL_REQ);
    }

    /**
     * Empty handler that keeps EventBus registration valid for subclasses without subscribers of
     * their own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDefaultEvent(DefaultEvent event) {
    }
}
