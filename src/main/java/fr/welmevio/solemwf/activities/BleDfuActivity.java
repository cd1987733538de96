/*
 * Runs a Bluetooth firmware update for the device whose address comes in the "dfu" extra, shows a
 * non-cancelable progress dialog and returns a result code to the caller. onCreate resolves the
 * product. startDfu then prepares a fresh DFU file, normalises the BLE address and creates a BLDFU
 * that reports its steps through mDfuHandler. Each accepted message updates the dialog and re-arms
 * a two-minute timeout, while mResultCode holds the outcome. Failure, timeout and success all post
 * endDfu two seconds later. endDfu releases BLDFU and the connection and, on success, drops the
 * DFU file.
 */
package fr.welmevio.solemwf.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLDFU;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.text.NumberFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleDfuActivity extends BaseActivity {

    private static final int GPS_REQ = 5555;

    /**
     * Request code for starting this activity; RESULT_DFU_BLE_ERROR matches the failure value 1
     * stored in mResultCode.
     */
    public static final int BLE_DFU_ACTIVITY = 4641;
    public static final int RESULT_DFU_BLE_ERROR = 1;


    private Product mProduct;

    private ProgressDialog mProgressDialog;

    /**
     * Value passed to setResult: 0 while running, 1 after a failure, -1 (the value of
     * Activity.RESULT_OK) after a completed update.
     */
    private int mResultCode;

    /**
     * Runs both the delayed end and the inactivity timeout; removing all its callbacks cancels
     * whichever is pending.
     */
    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;

    private BLDFU mBlDfu;

    /**
     * Latest progress reported by BLDFU; it must be 100 when the finished step arrives for the
     * update to count as success.
     */
    private int mProgress;
    private int mCurrentPart;
    private int mTotalParts;

    /**
     * Optional firmware source from the "custom" bundle, passed unchanged to BLDFU; both stay null
     * when that bundle is absent.
     */
    private Uri customUri;
    private String customPath;

    /**
     * Creation de l'activite
     *
     * @param savedInstanceState   savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Marks an update as running app-wide for this activity's lifetime; onDestroy clears it,
        // also when onCreate finishes early.
        App.getInstance().ongoingDFU = true;

        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable() {
            public void run() {
                endDfu();
            }
        };
        mTimeoutRunnable = new Runnable() {
            public void run() {
                timeout();
            }
        };
        if(getIntent() == null || getIntent().getExtras() == null) {
            finish();
        } else {
            Bundle customBundle = getIntent().getExtras().getBundle("custom");
            if(customBundle != null) {
                customPath = customBundle.getString("path");
                customUri = customBundle.getParcelable("uri");
            }
            String dfu = getIntent().getExtras().getString("dfu");
            if(dfu != null && !dfu.isEmpty()) {
                // The "dfu" extra is the device address; the product found is also stored in the
                // inherited device field.
                device = mProduct = DataManager.getInstance().getDeviceWithAddress(getIntent().getExtras().getString("dfu"));
            }
            // Finishing here happens before startDfu, so no BLDFU or timer exists and onDestroy
            // only clears the flag.
            if (mProduct == null) {
                finish();
            } else {
                ensureBleIsAvailable();
                startDfu();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending end or timeout so neither runs against a destroyed activity.
        mEndDfuHandler.removeCallbacksAndMessages(null);
        if (getmBlDfu() != null) {
            getmBlDfu().finish();
            setmBlDfu(null);
        }
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        App.getInstance().ongoingDFU = false;
        super.onDestroy();
    }

    /**
     * The dialog starts indeterminate with the connecting message and hidden number and percent
     * labels; the started step (5) switches it to a bar out of 100.
     */
    private void setWidgets() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressTitle(mProduct.generalData.getName());
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    private void updateProgressTitle(String s) {
        mProgressDialog.setTitle(s);
    }

    @Override
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // Delivered on the main thread through EventBus; events are dropped while the activity is
        // not resumed.
        if(!isResumed) {
            return;
        }
    }

    /**
     * Inserts the separator after every second character, with none at the end: "AABBCCDDEEFF" and
     * ':' give "AA:BB:CC:DD:EE:FF". The loop stops before the last character, which is appended
     * afterwards. An empty address returns empty, and an odd length leaves a short last group,
     * "ABC" giving "AB:C".
     */
    private String macAdrWithSeparator(String macAdr, char separator) {
        String res = "";
        if (macAdr.length() != 0) {
            for (int idx = 0; idx < macAdr.length() - 1; idx++) {
                res += macAdr.charAt(idx);
                if ((idx + 1) % 2 == 0) {
                    res += separator;
                }
            }
            res += macAdr.charAt(macAdr.length() - 1);
        }
        return res;
    }

    /**
     * Tears down BLDFU and the BLE connection, cancels pending timers and, only on success (-1),
     * drops the DFU file before returning mResultCode.
     */
    private void endDfu() {

        if (getmBlDfu() != null) {
            getmBlDfu().finish();
            setmBlDfu(null);
        }

        BleManager.getInstance().endConnection();

        mEndDfuHandler.removeCallbacksAndMessages(null);
        if(mResultCode == -1) {
            DataManager.getInstance().dropDfuFile(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());
        }
        setResult(mResultCode);
        finish();
    }

    private void startDfu() {

        setWidgets();

        // Any leftover DFU file for this type and address is dropped, so each update starts from a
        // freshly created one.
        if (DataManager.getInstance().isDfuFileExist(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress())) {
            DataManager.getInstance().dropDfuFile(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());
        }

        DataManager.getInstance().createDfuFile(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());

        try{
            mProgress = 0;
            if (getmBlDfu() != null) {
                getmBlDfu().finish();
                setmBlDfu(null);
            }

            // Running state; handleMessage acts only while the code is neither 1 nor -1.
            mResultCode = 0;

            String macAdr2 = mProduct.manufacturerData.getBleAddress();
            // An address without ':' is reformatted into colon pairs and saved back to the product
            // before BLDFU is built from it.
            boolean containSeparator = mProduct.manufacturerData.getBleAddress().contains(":");
            if (!containSeparator) {
                macAdr2 = macAdrWithSeparator(mProduct.manufacturerData.getBleAddress(), ':');
            }
            mProduct.manufacturerData.setBleAddress(macAdr2);
            setmBlDfu(new BLDFU (App.getInstance(), this, mProduct, mDfuHandler, customPath, customUri));
        } catch(Exception e) {
            // If BLDFU cannot be built, the update ends as failed after two seconds, and returning
            // here skips arming the timeout.
            mResultCode = 1;
            updateProgressTitle(getString(R.string.majechouee));
            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
            return;
        }

        // If no accepted message arrives within 120000 ms (two minutes), timeout shows the
        // transmit failure and ends the update.
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
    }

    /**
     * mResultCode is left untouched, so a timeout during a running update returns 0 to the caller.
     */
    private void timeout() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateProgressTitle(getString(R.string.echectransmit));
            }
        });
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
    }

    /**
     * Handler du DFU
     */
    protected Handler mDfuHandler = new Handler() {

        /**
         * Handle New Messages
         *
         * @param msg   msg
         */
        public void handleMessage(final Message msg) {

            // Messages count only while resumed, and once an outcome (1 or -1) is set later ones
            // are ignored, so the result cannot change.
            if ((mThisActivity != null) && (isResumed)) {

                if ((mResultCode == 1) || (mResultCode == -1)) {
                    return;
                }

                // Each message carries a step result; any value other than 1 fails the update.
                int resultat = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

                // The timeout is cancelled on every accepted message and re-armed below, so it
                // measures the silence between steps.
                mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

                if (resultat != 1) {
                    mResultCode = 1;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateProgressTitle(getString(R.string.majechouee));
                        }
                    });
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                } else {
                    switch (msg.what) {
                        // DFU started
                        case 5:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateProgressOnDfuStart();
                                }
                            });
                            break;
                        // Transfer complete
                        case 8:
                            mProgress = 100;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress);
                                }
                            });
                            break;
                        // DFU finished
                        case 11:
                            // The finished step is a success only if progress is 100 at that
                            // moment, as set by step 8 or a progress update; otherwise it is a
                            // failure.
                            if (mProgress == 100) {
                                mResultCode = -1;
                            } else {
                                mResultCode = 1;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateProgressOnDfuEnd();
                                }
                            });
                            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                            break;
                        // Progress update
                        case 9:
                            // Progress is within the current part; part and totalParts let the
                            // dialog show overall progress across several parts.
                            int progress = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                            int part = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2");
                            int totalParts = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3");
                            mProgress = progress;
                            mCurrentPart = part;
                            mTotalParts = totalParts;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress, mCurrentPart, mTotalParts);
                                }
                            });
                            break;
                        // Step 10 puts the dialog back into the indeterminate connecting state
                        // until the next started step.
                        case 10:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateProgressOnDfuAdvI();
                                }
                            });
                            break;
                    }
                    // Only success skips re-arming; after a failed step 11 the re-armed timeout is
                    // cancelled when endDfu clears the handler two seconds later.
                    if (mResultCode != -1) {
                        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
                    }
                }
            }
        }
    };

    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getString(R.string.majencours));
    }

    /**
     * Single-value form used by the transfer-complete step: a plain percentage with no part count.
     */
    private void updateProgressOnDfuProgression(int progress) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgress(progress);
    }

    /**
     * With several parts each covers 100/totalParts of the bar: part 2 of 3 at 50 gives 50/3 +
     * 100/3 = 16 + 33 = 49 in integer arithmetic, labelled "2/3". With one part the progress is
     * shown unchanged.
     */
    private void updateProgressOnDfuProgression(int progress, int part, int totalParts) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        if(totalParts > 1) {
            progress = progress/totalParts +  ((part - 1)*100/totalParts);
            mProgressDialog.setProgressNumberFormat(String.valueOf(part) + "/" + String.valueOf(totalParts));
        }
        mProgressDialog.setProgress(progress);
    }

    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Picks the final message from mResultCode, which step 11 sets just before posting this.
     */
    private void updateProgressOnDfuEnd() {
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);
        if(mResultCode == -1) {
            mProgressDialog.setMessage(getString(R.string.majterminee));
        } else {
            mProgressDialog.setMessage(getString(R.string.majechouee));
        }
    }

    /**
     * In this class the instance is cleared or replaced only after finish has been called on the
     * previous one.
     */
    public void setmBlDfu(BLDFU mBlDfu) {
        this.mBlDfu = mBlDfu;
    }

    public BLDFU getmBlDfu() {
        return mBlDfu;
    }
}
