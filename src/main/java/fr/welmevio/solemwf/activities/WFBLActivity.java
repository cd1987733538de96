/*
 * Base screen for Wi-Fi and Bluetooth products that device screens build on, holding the shared
 * behaviour around a single `device` object. It keeps a status label in step with the device
 * through fade animations and runs a delayed status-detect hook that subclasses fill in. After
 * each device update it compares the live device with its cached copy to show or hide the
 * module-update popup. It pushes module and program data to the server through `Networking`,
 * clearing the justCreated flags and saving the product. It also asks the user for a Bluetooth
 * security key, and `onPause` cancels every handler set up in `onCreate`.
 */
package fr.welmevio.solemwf.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//WIFI+BLUETOOTH ACTIVITY GLOBAL "this.superclass"
public class WFBLActivity extends BaseActivity {
    /**
     * Handler and runnable for status detection. The key dialog and the time-status popup cancel
     * any pending run, and the popup reposts it `STATUS_DELAY` after it is dismissed.
     */
    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;
    /**
     * Delay in milliseconds before the status-detect runnable is reposted after the time-status
     * popup closes: 30000 ms is 30 seconds.
     */
    static final int STATUS_DELAY = 30000;

    /**
     * Set true as soon as the key dialog opens and back to false only once the entered key
     * matches.
     */
    protected Boolean mbluetoothKeyError = false;
    /**
     * Title of the key dialog. A wrong entry replaces it with the wrong-key text, so the dialog
     * shown again carries that title.
     */
    protected String mAlertDlgTitle;
    /**
     * Starts as null in `onCreate`; `onPause` dismisses it and sets it back to null when it is
     * set.
     */
    protected AlertDialog mRecupDialog;

    protected TextView mStateTextView;
    protected Animation animFadein;
    protected Animation animFadeout;
    /**
     * Both handlers run on the main looper. `communicationHandler` carries the delayed callbacks
     * of `emulateCommunication`, and `onPause` drops all its messages.
     */
    protected Handler updateStatusStringHandler;
    protected Runnable updateStatusStringRunnable;
    protected Handler communicationHandler;

    protected TextView mEnteteTextView;

    /**
     * Keeps `checkBattery` from showing a battery dialog more than once per activity instance; it
     * is set when either dialog shows and never reset here.
     */
    private boolean mBatteryReported;
    protected boolean mWarningTold;

    /**
     * Must be true before `checkBattery` shows anything.
     */
    protected boolean hasBeenRead = false;
    protected boolean isFirstStatus;

    protected boolean mFirstConnect;

    /**
     * Builds the shared animations and handlers before any subclass code can post to them.
     * Creating the status-detect runnable last lets `onPause` and the popups call
     * `removeCallbacks` on it without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRecupDialog = null;
        isFirstStatus = true;
        // Loaded with the application context, and the same two `Animation` objects are reused for
        // every status change.
        animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);
        updateStatusStringHandler = new Handler(App.getInstance().getMainLooper());

        communicationHandler = new Handler(App.getInstance().getMainLooper());

        // Only animates when the computed status text differs from the label, so posting this
        // runnable with an unchanged status does nothing. The null check covers subclasses that
        // never assign `mStateTextView`.
        updateStatusStringRunnable = new Runnable() {
            @Override
            public void run() {
                final String txtStatus = Utilitaires.ChaineStatut(device);
                if (mStateTextView != null && !mStateTextView.getText().equals(txtStatus)) {
                    animFadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // nothing
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mStateTextView.setText(txtStatus);
                            // `animFadeout` is shared, so the listener is removed here; otherwise
                            // a later fade started elsewhere would set this run's old `txtStatus`
                            // again.
                            animFadeout.setAnimationListener(null);
                            mStateTextView.startAnimation(animFadein);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // nothing
                        }
                    });
                    mStateTextView.startAnimation(animFadeout);
                }
            }
        };

        initRunnableStatusDetect();
    }
    /**
     * Needs a layout holding `enteteTextView` already set by the subclass. The name shown comes
     * from the cached copy of the device, not the live one.
     */
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    protected void initRunnableStatusDetect() {
        // The no-argument `Handler` binds to the calling thread's looper, which is the main thread
        // when called from `onCreate`.
        mStatusDetectHandler = new Handler();
        mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {
                fonctionRunnableStatusDetect();
            }
        };
    }

    /**
     * Empty hook run by the status-detect runnable; subclasses override it.
     */
    protected void fonctionRunnableStatusDetect() {
        // nothing
    }

    @Override
    protected void onPause() {
        // All three handlers are cleared so no queued runnable touches the views of a paused
        // screen. The recovery dialog is dismissed so its window does not outlive the activity.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        communicationHandler.removeCallbacksAndMessages(null);
        if (mRecupDialog != null){
            mRecupDialog.dismiss();
            mRecupDialog = null;
        }
        super.onPause();

    }



    /**
     * Empty here; subclasses override it, and `bleTimeoutStop`, `handleDeviceUpdate`,
     * `emulateCommunication` and `initUiAfterRead` all call it.
     */
    @Override
    public void updateUI() {
        // nothing herited
    }

    /**
     * Opens the info screen for a result with request code 4041, using the slide transition.
     */
    public void clickInfo() {
        Intent intent = new Intent(this, InfoNGActivity.class);
        startActivityForResult(intent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Ends the BLE connection and marks both the live device and its cached copy offline, so later
     * comparisons between them agree. The lost-connection message only shows if the device was
     * online, so a repeated timeout does not repeat it. `updateUI` runs in every case.
     */
    @Override
    public void bleTimeoutStop() {
        showBusy(false);
        BleManager.getInstance().endConnection();

        SoundPlayer.getInstance().playSound(false);

        if (device.communicationData.isOnline()) {
            device.communicationData.setOffLine();
            // dans le cache aussi
            DataManager.getInstance().getDeviceCache(device).communicationData.setOffLine();
            App.getInstance().getInfoManager().showMessage(this.mThisActivity, R.string.connectperdue);
        }

        updateUI();
    }

    /**
     * Empty hook for subclasses.
     */
    protected void checkDifferences() {
        // nothing
    }

    /**
     * Empty hook for subclasses.
     */
    protected void initialChoice(boolean unique) {
            // nothing
    }

    /**
     * Stops status detection while the popup is open and restarts it 30 s after dismissal. A
     * last-communication time of 0 is taken to mean the device never reached its relay. The button
     * is recoloured after `show()`, because `getButton` only returns a view once the dialog is
     * shown.
     */
    protected void showDialogTimeStatusDetailsPopup() {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        final AlertDialog.Builder builderCustom = new AlertDialog.Builder(mThisActivity);
        builderCustom.setTitle(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        final long lastCommunicationTime = WFBLUtils.getDateMillis(this.device.communicationData.getLastRadioCommunication());
        if (lastCommunicationTime != 0) {
            builderCustom.setMessage(getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(lastCommunicationTime)));
        } else {
            builderCustom.setMessage(getString(R.string.yourDeviceNeverCommunicatedWithItsRelay));
        }
        builderCustom.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nothing
            }
        });
        AlertDialog ad = builderCustom.show();
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
        });
        Button newButton = ad.getButton(Dialog.BUTTON_POSITIVE);
        newButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Runs the comparison in `handleDeviceUpdate` only when the update's IdIJC matches this
     * screen's device; updates for other devices stop after the superclass call.
     */
    @Override
    protected void deviceDidUpdate(String IdIJC) {
        super.deviceDidUpdate(IdIJC);

        if ((device != null) && (device.manufacturerData.getIdIJC().equals(IdIJC)))
        {
            handleDeviceUpdate();
        }
    }

    /**
     * Does nothing unless the screen is resumed and the device phase is not 4. It compares the
     * cached copy with the live device: the name, then each cached section present (irrigation,
     * lighting, agricultural, inputs, master valve). Any one difference shows the module-update
     * popup, otherwise the popup is hidden. For example, a cached name "Garden" against a live
     * "Garden 2" shows the popup even if every program matches.
     */
    protected void handleDeviceUpdate() {
        if (isResumed) {
            boolean alertAppUpdate = false;
            if (device.getPhase() != 4) {
                // changement du nom
                if (!DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName())) {
                    alertAppUpdate = true;
                }

                if (DataManager.getInstance().getDeviceCache(device).irrigationData != null) {
                    // Misting data is only compared when the cached copy has irrigation data, the
                    // device type is 82 and the live device reports misting; otherwise the
                    // irrigation program is compared.
                    if (device.manufacturerData.getType() == 82 && device.mistingData.isMisting()) {
                        if (DataManager.getInstance().getDeviceCache(device).mistingData.isDifferent(device.mistingData)) {
                            alertAppUpdate = true;
                        }
                    } else {
                        if (DataManager.getInstance().getDeviceCache(device).irrigationData.isProgramDifferent(device.irrigationData)) {
                            alertAppUpdate = true;
                        }
                    }
                }

                if (DataManager.getInstance().getDeviceCache(device).lightingData != null) {
                    if (DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(device.lightingData)) {
                        alertAppUpdate = true;
                    }
                }

                if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null) {
                    if (DataManager.getInstance().getDeviceCache(device).agriculturalData.isProgrammingDifferent(device.agriculturalData)) {
                        alertAppUpdate = true;
                    }
                }

                if (DataManager.getInstance().getDeviceCache(device).inputsData != null) {
                    if (DataManager.getInstance().getDeviceCache(device).inputsData.isConfigurationDifferent(device.inputsData, device)) {
                        alertAppUpdate = true;
                    }
                }

                if (DataManager.getInstance().getDeviceCache(device).masterValveData != null) {
                    if (DataManager.getInstance().getDeviceCache(device).masterValveData.isProgrammingDifferent(device.masterValveData)) {
                        alertAppUpdate = true;
                    }
                }

                if(alertAppUpdate){
                    App.getInstance().showModuleUpdatePopup(this.mThisActivity);
                }else{
                    App.getInstance().hideModuleUpdatePopup();
                }

                // après une mise à jour , on désactive le flag
                App.getInstance().pushHasBeenReceived = false;

                updateUI();
            }
        }
    }

    //
    // les actions à poursuivre à la suite d'une lecture
    protected void initUiAfterRead() {
        updateUI();
    }

    /**
     * Starts both uploads one after the other without waiting; their network callbacks may finish
     * in either order.
     */
    protected void updateAndReportDataSent() {
        updateAndReportModuleDataSent();
        updateAndReportProgramsDataSent();
    }

    protected void updateAndReportModuleDataSent() {
        updateAndReportModuleDataSent(null, null);
    }

    /**
     * On a successful module update it clears justCreated, saves, and then reports the data as
     * sent; the report's outcome goes to `complete` or `error`. On a failed update it still clears
     * justCreated, stamps `sentAt` with the current time, saves and calls `error`. Both callbacks
     * may be null.
     */
    protected void updateAndReportModuleDataSent(final Runnable complete, final Runnable error) {

        Networking.updateIJCModule(device, new Runnable() {

            @Override
            public void run() {
                device.generalData.setJustCreated(false);
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device, new Runnable(){
                    @Override
                    public void run(){
                        if(complete != null) {
                            complete.run();
                        }
                    }
                }, new Runnable(){
                    @Override
                    public void run(){
                        if(error != null) {
                            error.run();
                        }
                    }
                });

            }
        }, new Runnable(){
            @Override
            public void run(){
                device.generalData.setJustCreated(false);
                String updateTime = WFBLUtils.getTimeRepresentation();
                device.generalData.setSentAt(updateTime);
                DataManager.getInstance().saveProduct(device);
                if(error != null) {
                    error.run();
                }
            }
        });

    }
    /**
     * On success every non-null section is saved after clearing its flag, then the programs are
     * reported with no callbacks. On failure it stamps `programmingSentAt` on the device, and on
     * the cache only when the cache exists with the same serial number. It then clears justCreated
     * on just the first non-null section, in the order irrigation, lighting, agricultural, master
     * valve. A device with irrigation and lighting data keeps lighting flagged after a failure.
     */
    protected void updateAndReportProgramsDataSent() {
        Networking.updateIJCPrograms(device, new Runnable() {

            @Override
            public void run() {
                // Every non-null section, irrigation, lighting, agricultural and master valve,
                // has justCreated cleared.
                if (device.irrigationData != null) {
                    device.irrigationData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                }
                if (device.lightingData != null) {
                    device.lightingData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                }
                if (device.agriculturalData != null) {
                    device.agriculturalData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                }
                if (device.masterValveData != null) {
                    device.masterValveData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                }
                Networking.IJCReportProgramsDatasSent(device);
            }
        }, new Runnable() {
            @Override
            public void run() {
                String updateTime = WFBLUtils.getTimeRepresentation();
                device.generalData.setProgrammingSentAt(updateTime);

                // The cache null check comes first, so a missing cache skips the serial comparison
                // instead of dereferencing null.
                if (DataManager.getInstance().getDeviceCache(device) != null && DataManager.getInstance().getDeviceCache(device).manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                    DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingSentAt(updateTime);
                }
                if (device.irrigationData != null) {
                    device.irrigationData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                } else if (device.lightingData != null) {
                    device.lightingData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                } else if (device.agriculturalData != null) {
                    device.agriculturalData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                } else if (device.masterValveData != null) {
                    device.masterValveData.setJustCreated(false);
                    DataManager.getInstance().saveProduct(device);
                }
            }
        });

    }

    /**
     * Runs only for devices without a cellular parent. Each just-created part (module, irrigation,
     * lighting, agricultural) is uploaded. If a previous product exists, the cached copy is sent
     * instead of the live device and only the live flag is cleared; otherwise the full
     * update-and-report path runs. Parts that are not just created are only reported, and only
     * when `islastIdentical` is true. Master valve data is not handled here. With no previous
     * product and several just-created sections, `updateAndReportProgramsDataSent` runs once per
     * section.
     */
    protected void IJCSyncAfterRead(final boolean islastIdentical) {
        if (device.hasCellularParent() == false) {
            Product lastProduct = DataManager.getInstance().getLastDevice(device);
            if (device.generalData.isJustCreated()) {
                if (lastProduct != null) {
                    Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                        @Override
                        public void run() {
                            device.generalData.setJustCreated(false);
                            DataManager.getInstance().saveProduct(device);
                            if(islastIdentical) {
                                Networking.IJCReportModuleDatasSent(device);
                            }
                        }
                    }, null);
                } else {
                    updateAndReportModuleDataSent();
                }
            } else {
                if(islastIdentical) {
                    Networking.IJCReportModuleDatasSent(device);
                }
            }
            if (device.irrigationData != null && device.irrigationData.isJustCreated()) {
                if (lastProduct != null) {
                    Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                        @Override
                        public void run() {
                            device.irrigationData.setJustCreated(false);
                            DataManager.getInstance().saveProduct(device);
                            if(islastIdentical) {
                                Networking.IJCReportProgramsDatasSent(device);
                            }
                        }
                    }, null);
                } else {
                    updateAndReportProgramsDataSent();
                }
            } else if (device.irrigationData != null) {
                if(islastIdentical) {
                    Networking.IJCReportProgramsDatasSent(device);
                }
            }
            if (device.lightingData != null && device.lightingData.isJustCreated()) {
                if (lastProduct != null) {
                    Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                        @Override
                        public void run() {
                            device.lightingData.setJustCreated(false);
                            DataManager.getInstance().saveProduct(device);
                            if(islastIdentical) {
                                Networking.IJCReportProgramsDatasSent(device);
                            }
                        }
                    }, null);
                } else {
                    updateAndReportProgramsDataSent();
                }
            } else if (device.lightingData != null) {
                if(islastIdentical) {
                    Networking.IJCReportProgramsDatasSent(device);
                }
            }
            if (device.agriculturalData != null && device.agriculturalData.isJustCreated()) {
                if (lastProduct != null) {
                    Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                        @Override
                        public void run() {
                            device.agriculturalData.setJustCreated(false);
                            DataManager.getInstance().saveProduct(device);
                            if(islastIdentical) {
                                Networking.IJCReportProgramsDatasSent(device);
                            }
                        }
                    }, null);
                } else {
                    updateAndReportProgramsDataSent();
                }
            } else if (device.agriculturalData != null) {
                if(islastIdentical) {
                    Networking.IJCReportProgramsDatasSent(device);
                }
            }
        }
        // Runs whatever the cellular-parent test gave, so an identical read always drops the
        // current entry.
        if(islastIdentical) {
            DataManager.getInstance().dropCurrent(device);
        }
    }

    /**
     * Shows the busy indicator, then after `bleTimeout` milliseconds runs `fonction` (if any),
     * hides the indicator and refreshes. Because it is posted on `communicationHandler`, a pause
     * before the delay ends removes it, and neither `fonction` nor `showBusy(false)` runs.
     */
    protected void emulateCommunication(int bleTimeout, final Runnable fonction) {
        showBusy(true);
        communicationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fonction != null) {
                    fonction.run();
                }
                showBusy(false);
                updateUI();
            }
        }, bleTimeout);
    }

    /**
     * Only acts for battery devices that are online, already read and not yet reported. A battery
     * alert on a watering product takes priority; otherwise a battery level of exactly 0 shows the
     * empty-battery dialog. A level of 0 on a watering product with the alert flag set gets the
     * alert dialog, not the empty one.
     */
    protected void checkBattery() {
        if (device.isBattery() && !mBatteryReported && hasBeenRead && device.communicationData.isOnline()) {

            // alerte ou pas ?
            if (device.isBatteryAlert() && device.isWateringProduct()) {
                mBatteryReported = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.batteriealertemessage));
                builder.setTitle(getString(R.string.batteriealerte));

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });

                AlertDialog dlg = builder.show();
                // Recoloured after `show()`, since the button view does not exist before the
                // dialog is shown.
                Button newButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
                newButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            } else if (device.getBatteryLevel() == 0) {
                mBatteryReported = true;

                AlertDialog.Builder builderinner = new AlertDialog.Builder(this);
                builderinner.setMessage(R.string.batterievidemessage);
                builderinner.setTitle(R.string.batterievide);

                builderinner.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });
                AlertDialog dlg = builderinner.show();

                Button newButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
                newButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }
        }
    }

    ////
    ////  Les Events bluetooth
    ////
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bleEvent) {
        // Events are ignored while the screen is not resumed. For type 4901 with an active
        // connection, a showing continue/cancel dialog is hidden and the busy indicator takes its
        // place. Types 4904 and 4905 show the two timeout messages, and other types are ignored.
        if(isResumed) {
            switch (bleEvent.type) {
                case 4901:
                    if (BleManager.getInstance().isConnected()) {
                        if (mContinueCancelAlertDialog.isShowing()) {
                            mContinueCancelAlertDialog.hide();
                            showBusy(true);
                        }
                    }
                    break;
                case 4904:
                    showMsgBleTimeout1();
                    break;
                case 4905:
                    showMsgBleTimeout2();
                    break;
            }
        }
    }

    ////
    ////  ProductEvent
    ////
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Acts only on type-14 events for this screen's device while resumed. A key outside
        // 0..9999999 is forced to 0, so -5 becomes 0. A key of 0 is stored and handled at once
        // with no dialog. Any other key opens the key dialog; the device-name title set just
        // before is overwritten by the two-argument `askForKey`, which passes the key-change
        // title.
        super.onProductEvent(productEvent);

        if(isResumed && productEvent.product.equals(device) && productEvent.type == 14) {
            int key = productEvent.body.getInt("key");
            if ((key < 0) || (key > 9999999)) {
                key = 0;
            }
            if (key == 0) {
                device.generalData.setBluetoothKey(key);
                device.bluetoothKeyHasBeenHandled();
            } else {
                mAlertDlgTitle = device.generalData.getName();
                askForKey(key, device);
            }
        }
    }


    /**
     * Uses the key-change text as the dialog title.
     */
    public void askForKey(int key, Product device) {
        askForKey(key, device, getString(R.string.clefchangeetitre));
    }

    /**
     * Stops status detection, hides the busy indicator and shows a non-cancelable numeric key
     * dialog. The value handed to `KeyInputFilter` is 4 for device type 178 and 7 for every other
     * type. Cancel finishes the whole activity. OK compares the entry numerically with `keyCode`,
     * so for key 1234 the entry "01234" is accepted.
     */
    public void askForKey(int mKeyCode, final Product device, String alertDlgTitle) {
        mbluetoothKeyError = true;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        final WFBLActivity activity = this;

        mAlertDlgTitle = alertDlgTitle;

        final int keyCode = mKeyCode;

        activity.showBusy(false);
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mAlertDlgTitle);
        builder.setMessage(getString(R.string.clefsecuritesaisir));

        editText.setHint(R.string.clefsecurite);
        editText.setFocusable(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(dialogView);

        int maxBleKey = 4;
        if (device.manufacturerData.getType() != 178) {
            maxBleKey = 7;
        }

        editText.setFilters(new InputFilter[] { new KeyInputFilter(maxBleKey) });

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                String strKey = editText.getText().toString();
                // The empty check runs first so `Integer.parseInt` never gets an empty string.
                if ((strKey.length() == 0) || (keyCode != Integer.parseInt(strKey))) {
                    mAlertDlgTitle = getString(R.string.cleferronee);
                    // on repose la question
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey(keyCode, device, mAlertDlgTitle);
                        }
                    });
                } else {
                    mbluetoothKeyError = false;
                    device.generalData.setBluetoothKey(keyCode);
                    // The install screen gets its controls back and stays idle. Any other screen
                    // shows busy and tells the device its key has been handled.
                    if(mThisActivity instanceof BleInstallActivity){
                        ((BleInstallActivity) mThisActivity).enableControls(true);
                        ((BleInstallActivity) mThisActivity).showBusy(false);
                    } else {
                        showBusy(true);
                        device.bluetoothKeyHasBeenHandled();
                    }
                }
            }
        });

        AlertDialog dlg = builder.show();
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        dlg.setCancelable(false);
        if(dlg.getWindow() != null){
            // `getWindow()` can return null, hence the check; the soft keyboard is kept open for
            // typing the key.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        Button negativeButton = dlg.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }


    public void onClickTransmit(View button) {
        // nothing
    }


    /**
     * Centres the dialog's title and message text where those views exist.
     */
    protected void centerAlertDlg(AlertDialog dlg) {
        // The support-library dialog's title view; findViewById returns null if the layout lacks
        // it, and the null check skips it.
        TextView title = (TextView) dlg.findViewById(androidx.appcompat.R.id.alertTitle);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
        }

        // The same variable is reused for the message view, which has its own null check.
        title = (TextView) dlg.findViewById(android.R.id.message);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
        }
    }


    ////
    //// lance le processus d'identification ad'hoc au module
    ////
    protected void onProductIdentification() {
        // Relays read their security code over Bluetooth and run an inventory over any other link.
        // Other products read the security code only when connected directly by Bluetooth with no
        // parent Bluetooth device; otherwise they read their configuration, which includes
        // Bluetooth through a parent.
        if (device.isRelayProduct()) {
            if (device.communicationData.isByBluetooth()) {
                device.readSecurityCode();
            } else {
                // service inventory du relais
                device.inventory();
            }
        } else {
            if (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null) {
                device.readSecurityCode();
            } else {
                device.readConfiguration();
            }
        }
    }

    /**
     * The account-required message gets the relay hint for radio products. Other products get the
     * internet hint only when `webSrv` is not 1; otherwise nothing follows the trailing space.
     */
    public void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder builderCustom = new AlertDialog.Builder(mThisActivity);
        builderCustom.setTitle(getString(R.string.loginRequired));
        String message = getString(R.string.accountRequiredToUseThisFeature) + " ";
        if(this.device.isRadioProduct()){
            message += getString(R.string.makeSureTheInternetAccessOfYourDevicesRelayIsEnabled);
        }else if(this.device.generalData.getWebSrv()!=1){
            message += getString(R.string.makeSureYourDeviceInternetAccessIsEnabled);
        }
        builderCustom.setMessage(message);
        builderCustom.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nothing
            }
        });
        AlertDialog ad = builderCustom.show();
        Button newButton = ad.getButton(Dialog.BUTTON_POSITIVE);
        newButton.setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.welmevio_green));
    }

    /**
     * Both runnables are run without a null check, so callers must pass non-null actions. The
     * second paragraph depends on whether the device is a master valve of an agricultural module
     * group.
     */
    protected void showConfirmManualCommandPopup(final Runnable yesPressedAction, final Runnable noPressedAction) {
        AlertDialog.Builder builderCustom = new AlertDialog.Builder(this.mThisActivity);
        builderCustom.setTitle(getString(R.string.warning));
        String warningMessage = getString(R.string.warningTheProductIsPartOfACluster);
        if(this.device.isAgriculturalModuleGroupMasterValve()) {
            warningMessage += "\n\n" + getString(R.string.rememberToCheckTheStateOfTheClustersControllers);
        }else{
            warningMessage += "\n\n" + getString(R.string.rememberToCheckTheStateOfTheMasterValve);
        }
        builderCustom.setMessage(warningMessage);
        builderCustom.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                yesPressedAction.run();
            }
        });

        builderCustom.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                noPressedAction.run();
            }
        });
        AlertDialog ad = builderCustom.show();
        Button positiveButton = ad.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.welmevio_green));
        Button negativeButton = ad.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.welmevio_green));

    }

    /**
     * Empty hook for subclasses.
     */
    protected void ecritLeNom(){
        // nothing
    }
}
