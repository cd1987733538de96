/*
 * Keeps one Bluetooth Low Energy link to one Product, brings it up through a fixed chain of GATT
 * steps, then runs a queue of byte-array requests over it and reports every outcome to the product
 * as a BluetoothEvent. The connect chain runs in order: connect, discover services, find two
 * characteristics by UUID, enable notifications through the descriptor, request a larger MTU where
 * supported, read RSSI, and only then mark the link CONNECTED. While state is "CONNECTING", a
 * failed step closes the GATT object and opens a new one, and the 30 s second timeout reports a
 * slow connection to the product. execRequests then writes frames one at a time, and the product's
 * FrameManager judges the answers that arrive as notifications. GATT calls are posted to a
 * main-looper handler, and the callbacks share the state string, the queues and the GATT object
 * with the public methods.
 */
package fr.welmevio.solemwf.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManager
{
    /**
     * Event codes passed to Product.onBluetoothEvent inside a BluetoothEvent; CONNECTED follows
     * the first full connection chain, and SUCCESS follows the end of a request list with no
     * alert.
     */
    public final static int BLE_MANAGER_CONNECTED = 4901;

    public final static int BLE_MANAGER_SUCCESS = 4902;

    /**
     * CONNECT_TIMEOUT is sent by mConnectTimeoutRunnable and CONNECT_TIMEOUT_2 by
     * mConnectSecondTimeoutRunnable, which connect also posts at once when it cannot start an
     * attempt.
     */
    public final static int BLE_MANAGER_CONNECT_TIMEOUT = 4904;

    public final static int BLE_MANAGER_CONNECT_TIMEOUT_2 = 4905;

    /**
     * Sent right after endConnection when a request's timeout fires before its answer or the end
     * of the list.
     */
    public final static int BLE_MANAGER_REQUEST_TIMEOUT = 4906;

    /**
     * Sent instead of BLE_MANAGER_CONNECTED when the RSSI step completes while
     * mDidSendBleManagerConnected is already set; see onReadRemoteRssi.
     */
    public final static int BLE_MANAGER_CONNECTED_AGAIN = 4907;

    public final static int BLE_MANAGER_DISCONNECTED = 4908;

    /**
     * Bundle key for the RSSI level, 0 to 4, computed from RSSILEVELS and sent with both connected
     * events.
     */
    public final static String RSSI = "blemanager_rssi";

    /**
     * Descriptor looked up on mBgcWrite; doWriteDescriptor writes ENABLE_NOTIFICATION_VALUE to it,
     * and onDescriptorWrite compares the written descriptor against it.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Milliseconds; the second connection timeout is armed for three times this value, 30 s.
     */
    private static final int TIMEOUT_VALUE = 10000;

    /**
     * Milliseconds per request; frames whose first byte is 0x89 or 0x83 get three times this
     * value, 60 s.
     */
    private static final int TIMEOUT_VALUE_REQUEST = 20000;

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * manager.
     */
    private static BleManager instance = null;

    /**
     * Starts at 23, the default BLE ATT MTU, and is replaced by the value the device grants in
     * onMtuChanged.
     */
    private int negociatedMTU = 23;

    /**
     * The associated Android Context
     */
    private Context mContext;

    /**
     * The associated product
     */
    private Product mProduct;

    /**
     * The associated Bluetooth device
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * Tells if we're connected
     */
    private String state;

    /**
     * A Handler for the timeout
     */
    private Handler mTimeoutHandler;

    /**
     * Runnable executes if connection timeout
     */
    private Runnable mConnectTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            connectTimeoutOccurred();
        }
    };

    /**
     * Armed for 3 x TIMEOUT_VALUE by connect and startSecondTimeout, and removed once RSSI is read
     * or by endConnection; when it fires, it only reports CONNECT_TIMEOUT_2 and does not change
     * state or stop reconnect attempts.
     */
    private Runnable mConnectSecondTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            connectSecondTimeoutOccurred();
        }
    };

    /**
     * Runnable executes if request timeout
     */
    private Runnable mRequestTimeoutRunnable = new Runnable()
    {
        // Armed after each completed write in onCharacteristicWrite; removed when the last answer
        // frame arrives or when a list of frames that expect no response ends.
        @Override
        public void run()
        {
            requestTimeoutOccurred();
        }
    };

    /**
     * A Bluetooth GATT object
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Characteristic to write
     */
    private BluetoothGattCharacteristic mBgcWrite;

    /**
     * Characteristic to read
     */
    private BluetoothGattCharacteristic mBgcRead;

    /**
     * Reading UUID
     */
    private UUID uuidRead;

    /**
     * Writing UUID
     */
    private UUID uuidWrite;

    /**
     * Provides the characteristic UUIDs for each product type
     */
    private BleUUID mBleUUID;

    /**
     * Remembers the current RSSI level
     */
    private int mRssi;

    /**
     * Remembers if connection was a success
     */
    private boolean mDidSendBleManagerConnected;

    /**
     * BLE requests to make
     */
    private ArrayList<byte[]> mRequestArray;

    /**
     * ByteArrays answered by the product
     */
    private ArrayList<byte[]> mAnswerArray;

    /**
     * Frames of the answer to the command in flight; once FrameManager marks the last frame, they
     * are moved into mAnswerArray and cleared, so mAnswerArray holds only complete answers.
     */
    private ArrayList<byte[]> mTempAnswerArray;

    /**
     * RSSI thresholds in dBm; the level is how many of them the reading reaches in order, e.g. -85
     * passes -100 and -90 but not -80, giving 2, while -50 gives 4 and -105 gives 0.
     */
    private static final int[] RSSILEVELS = {-100, -90, -80, -60};

    /**
     * Bound to the main looper, so the GATT calls posted here run on the main thread in posting
     * order; every close-then-connectGatt pair relies on that order.
     */
    private Handler mRunningHandler;

    /**
     * Callback triggered as a result of BLE requests
     */
    private BluetoothGattCallback mGattCallback;

    /**
     * Format pattern with one integer placeholder, e.g. 3 gives "blemanager_result_3".
     */
    public static final String RESULT = "blemanager_result_%d";

    /**
     * Synchronized so that two threads making the first call at the same time cannot build two
     * managers.
     */
    public synchronized static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private BleManager()
    {
        // mBleUUID is built once from the client ID and is never replaced afterwards.
        mBleUUID = new BleUUID(App.getClientID());
        mContext = App.getInstance();
        mProduct = null;
        mBluetoothDevice = null;
        state = "DISCONNECTED";
        // A Handler built with no looper binds to the calling thread's looper, so the first
        // getInstance call must come from a looper thread, and the timeout runnables run there.
        mTimeoutHandler = new Handler();
        mBluetoothGatt = null;
        mBgcWrite = null;
        mBgcRead = null;
        uuidRead = null;
        uuidWrite = null;
        mRssi = 0;
        mDidSendBleManagerConnected = false;
        mRequestArray = new ArrayList<>();
        mRunningHandler = new Handler(mContext.getMainLooper());

        // Without BLE, mGattCallback stays null and only the default fields above are set.
        if (!App.getInstance().hasBleFeature()) {
            // nothing to do if the device has no BLE
            return;
        }

        mGattCallback = new BluetoothGattCallback() {

            // A connect report during CONNECTING leads to service discovery. A drop or a failed
            // status during CONNECTING reopens the link. Any other drop or failure marks the link
            // DISCONNECTED and tells the product.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // successfully connected to the GATT Server
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (state.equals("CONNECTING"))
                        {
                            // The product is reachable again, so the removal timer that
                            // endConnection starts in DataManager is cancelled.
                            DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(mProduct);

                            // attempts to discover services after successful connection
                            try {
                                // Discovery is started 600 ms after the connect report, on the
                                // main-looper handler.
                                mRunningHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.discoverServices();
                                    }
                                }, 600);
                            } catch (NullPointerException e) {
                            }
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // disconnected from the GATT Server
                        if (state.equals("CONNECTING"))
                        {
                            // close is posted before connectGatt on the same handler, so the old
                            // GATT object is released before mBluetoothGatt is replaced by a fresh
                            // attempt with autoConnect false.
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }

                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        } else {
                            // A drop outside CONNECTING ends the link: the GATT object passed to
                            // this callback is closed and DISCONNECTED is reported.
                            state = "DISCONNECTED";
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    gatt.close();
                                }
                            });

                            mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
                        }
                    }
                }
                else
                {
                    // A failed status during CONNECTING retries the same way as a drop; outside
                    // CONNECTING, the link is closed and reported as disconnected.
                    if (state.equals("CONNECTING"))
                    {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                    else {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        state = "DISCONNECTED";
                        mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
                    }
                }
            }

            /**
             * Called after discoverServices. The service is contained.
             *
             * @param gatt BluetoothGatt
             * @param status Status
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                // Discovery results that arrive outside CONNECTING, e.g. after endConnection, are
                // ignored.
                if (state.equals("CONNECTING"))
                {
                    // Both fields are cleared first, so a characteristic found on an earlier
                    // attempt cannot survive a rediscovery that lacks it.
                    mBgcRead = null;
                    mBgcWrite = null;
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        List<BluetoothGattService> mbgsaServices = gatt.getServices();
                        for (BluetoothGattService bgs : mbgsaServices)
                        {
                            List<BluetoothGattCharacteristic> mbgcaCharacteristics = bgs.getCharacteristics();
                            for (BluetoothGattCharacteristic bgc : mbgcaCharacteristics)
                            {
                                UUID uuid = bgc.getUuid();
                                // uuidRead and uuidWrite come from initUUIDS; if several
                                // characteristics match one UUID, the last one found wins.
                                if (uuid.equals(uuidRead))
                                {
                                    mBgcRead = bgc;
                                }
                                else if (uuid.equals(uuidWrite))
                                {
                                    mBgcWrite = bgc;
                                }
                            }
                        }
                        // Both characteristics are needed, because requests are written to
                        // mBgcRead and answers arrive as notifications from mBgcWrite; if either
                        // is missing, the link is closed and reopened.
                        if ((mBgcWrite != null) && (mBgcRead != null))
                        {
                            doWriteDescriptor();
                        }
                        else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    } else {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            // After the descriptor write succeeds, notifications are enabled locally for
            // mBgcWrite. The chain then goes on to the MTU request on Lollipop and later, or
            // straight to reading RSSI on older versions.
            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                if (state.equals("CONNECTING"))
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        // writing descriptor set
                        BluetoothGattDescriptor buggatt = mBgcWrite.getDescriptor(UUID_CCC);
                        // Only the descriptor that doWriteDescriptor writes moves the chain
                        // forward; a write on any other descriptor rebuilds the link.
                        if ((descriptor.getUuid()).compareTo(buggatt.getUuid()) == 0) {
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the local notification setup is refused, the close
                                        // and reconnect posted here queue behind this runnable on
                                        // the same handler.
                                        if (mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true)) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // The device may grant less than 512; the granted
                                                // value arrives in onMtuChanged, which then reads
                                                // RSSI.
                                                mBluetoothGatt.requestMtu(512);
                                            } else {
                                                mBluetoothGatt.readRemoteRssi();
                                            }
                                        } else {
                                            try {
                                                mRunningHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mBluetoothGatt.close();
                                                    }
                                                });
                                            } catch (NullPointerException e) {
                                            }
                                            mRunningHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (NullPointerException e) {
                            }
                        } else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }

                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    } else {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            // Called when a queued frame has been written. The head of mRequestArray is the frame
            // just sent, so it is logged and removed here rather than when the write started.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                byte[] bytes = mRequestArray.get(0);
                Log.e("BLE", "BleManager out : " + toHexa(bytes));
                mRequestArray.remove(0);

                // Frames starting with 0x89 or 0x83 wait 60 s for their answer; all others wait 20
                // s.
                if ((bytes[0] == (byte)0x89) || (bytes[0] == (byte)0x83)) {
                    mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, (3 * TIMEOUT_VALUE_REQUEST));
                } else {
                    mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, (TIMEOUT_VALUE_REQUEST));
                }

                final FrameManager frameManager = mProduct.getFrameManager();
                // When FrameManager expects no answer, no notification will move the queue on, so
                // the next frame is written here. After the last one, the bundle is built from the
                // answers gathered so far and SUCCESS is sent.
                if (!frameManager.isResponseExpected(bytes)) {
                    if (mRequestArray.size() > 0) {
                        doWriteCharacteristic();
                    } else {
                        // success !
                        mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
                        Bundle bundle = frameManager.getResultBundle(mAnswerArray);
                        mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, bundle));
                    }
                }
            }

            // Acts only during CONNECTING; a granted MTU is stored and RSSI is read next, and a
            // failure rebuilds the link.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (state.equals("CONNECTING"))
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Log.e("BLE", "Negociated MTU : " + mtu);
                        negociatedMTU = mtu;

                        // read RSSI
                        mBluetoothGatt.readRemoteRssi();
                    }
                    else
                    {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            // Last step of the chain: it turns the reading into a level, sets CONNECTED and tells
            // the product.
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if (state.equals("CONNECTING"))
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        mRssi = 0;
                        // Counting loop over RSSILEVELS; the length check stops it at level 4 for
                        // readings at or above -60.
                        while ((mRssi < RSSILEVELS.length) && (rssi >= RSSILEVELS[mRssi]))
                        {
                            ++mRssi;
                        }
                        // With the flag already set, any pending requests resume by rewriting the
                        // head frame, and CONNECTED_AGAIN is sent; connect clears the flag before
                        // each new attempt.
                        if (mDidSendBleManagerConnected)
                        {
                            if (mRequestArray.size() > 0) {
                                doWriteCharacteristic();
                            }
                            state = "CONNECTED";

                            // we are connected
                            Bundle bundle = new Bundle(1);
                            bundle.putInt(RSSI, mRssi);
                            mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED_AGAIN, bundle));
                        } else {
                            // stop timeout
                            mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
                            // On a first connection, both connection timeouts are removed so they
                            // cannot report a failure after success.
                            mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);

                            state = "CONNECTED";

                            // we are connected
                            Bundle bundle = new Bundle(1);
                            bundle.putInt(RSSI, mRssi);
                            mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED, bundle));
                            // Set after the event, so a later RSSI completion during CONNECTING
                            // takes the CONNECTED_AGAIN branch.
                            mDidSendBleManagerConnected = true;
                        }
                    }
                    else
                    {
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            // Receives answer frames as notifications from the uuidWrite characteristic; changes
            // on other characteristics are ignored.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
            {
                UUID uuid = characteristic.getUuid();
                if (uuid.compareTo(uuidWrite) == 0)
                {
                    // A read of the same characteristic is queued as well; the frame used below is
                    // the value delivered with this notification.
                    mRunningHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt.readCharacteristic(characteristic);
                        }
                    });

                    byte[] bytes = characteristic.getValue();
                    mTempAnswerArray.add(bytes);

                    Log.e("BLE", "BleManager in  : " + toHexa(bytes));

                    // Frames build up in mTempAnswerArray until FrameManager says this one closes
                    // the answer to the current command.
                    if (mProduct.getFrameManager().isLastAnswerForCommand(bytes)) {

                        // stop timeout
                        mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);

                        mAnswerArray.addAll(mTempAnswerArray);

                        // checkAlert judges only this command's frames. 5001 means go on with the
                        // list. Any other code ends the run and is sent to the product as the
                        // event code, with the bundle of all answers so far.
                        final int resBluetoothManager = mProduct.getFrameManager().checkAlert(mTempAnswerArray);
                        mTempAnswerArray.clear();

                        if (resBluetoothManager != 5001) {
                            Bundle bundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
                            mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, resBluetoothManager, bundle));
                        } else {
                            if (mRequestArray.size() > 0) {
                                // If the next write cannot start, the request timeout is armed, so
                                // the run still ends with REQUEST_TIMEOUT after 20 s.
                                if (!doWriteCharacteristic()) {
                                    mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
                                }
                            } else {
                                // success !
                                Bundle bundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
                                mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, bundle));
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Starts connecting to product, first ending any CONNECTED link. The outcome arrives later as
     * a BluetoothEvent: CONNECTED on success, or CONNECT_TIMEOUT_2 if RSSI has not been read
     * within 30 s.
     */
    public void connect(final Product product)
    {
        if (isConnected()) {
            if (mBluetoothGatt != null) {
                endConnection();
            }
        }
        if (product == null)
        {
            // A null product fails at once by posting the second-timeout runnable, which reports
            // to the product still held in mProduct.
            mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
        }
        else
        {
            mProduct = product;

            initUUIDS(product);

            // A product reached through a parent device connects to that parent; initUUIDS picks
            // the characteristic type the same way.
            if (mProduct.communicationData.getParentBluetoothDevice() != null) {
                mBluetoothDevice = mProduct.communicationData.getParentBluetoothDevice();
            }
            else {
                mBluetoothDevice = mProduct.communicationData.getBluetoothDevice();
            }
            // With no UUID for the type or no device, failure is reported at once and no attempt
            // is made.
            if ((uuidRead == null) || (uuidWrite == null) || (mBluetoothDevice == null))
            {
                mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
            }
            else
            {
                // The 30 s timeout is armed before the attempt starts, and the flag is cleared, so
                // the chain ends with BLE_MANAGER_CONNECTED rather than CONNECTED_AGAIN.
                mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, (3 * TIMEOUT_VALUE));
                state = "CONNECTING";
                mDidSendBleManagerConnected = false;

                mRunningHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                    }
                });
            }
        }
    }

    /**
     * For a product behind a parent device, the type comes from the parent serial number through
     * WFBLUtils; otherwise it comes from the product's manufacturer data. Both UUIDs are reset,
     * then looked up in mBleUUID by that type.
     */
    private void initUUIDS(final Product product) {
        uuidRead = null;
        uuidWrite = null;
        int intType;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            intType = product.manufacturerData.getType();
        } else {
            intType = WFBLUtils.getTypeFromSerialNumber(product.generalData.getParentSN());
        }
        uuidRead = mBleUUID.getReadCharacteristicUUID(intType);
        uuidWrite = mBleUUID.getWriteCharacteristicUUID(intType);
    }

    /**
     * Runs a list of frames in order over the current link, and the results arrive as
     * BluetoothEvents. The list is cloned so the caller's list is not emptied as frames are sent,
     * and the answer lists are reset for this run. Nothing happens when there is no GATT object.
     * An empty list reports SUCCESS at once, with the bundle FrameManager builds from no answers.
     */
    public void execRequests(ArrayList<byte[]> requests)
    {
        if (mBluetoothGatt != null) {
            mRequestArray = (ArrayList<byte[]>)requests.clone();
            mAnswerArray = new ArrayList<>();
            mTempAnswerArray = new ArrayList<>();
            if (mRequestArray.size() > 0) {
                if (!doWriteCharacteristic()) {
                    // If the first write cannot start, only the request timeout ends the run, with
                    // REQUEST_TIMEOUT after 20 s.
                    mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
                }
            } else {
                // success !
                Bundle bundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
                mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, bundle));
            }
        }
    }

    /**
     * Cancels all three timeouts and marks the link DISCONNECTED, so the connecting callbacks stop
     * acting. It then closes the GATT object on the main handler and starts the product's removal
     * timer in DataManager, which a later connect report cancels.
     */
    public void endConnection()
    {
        if (mTimeoutHandler != null)
        {
            mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
        }
        state = "DISCONNECTED";
        if (mBluetoothGatt != null)
        {
            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt.close();
                }
            });
        }

        if (mProduct != null) {
            DataManager.getInstance().startBluetoothDeviceRemovalHandler(mProduct);
        }
    }

    private void connectTimeoutOccurred()
    {
        mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECT_TIMEOUT));
    }

    private void connectSecondTimeoutOccurred()
    {
        mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECT_TIMEOUT_2));
    }

    /**
     * The link is ended before the product hears of the timeout, so code that reacts to
     * REQUEST_TIMEOUT finds the manager DISCONNECTED.
     */
    private void requestTimeoutOccurred()
    {
        endConnection();
        mProduct.onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_REQUEST_TIMEOUT));
    }

    /**
     * Writes ENABLE_NOTIFICATION_VALUE to the UUID_CCC descriptor of mBgcWrite, and
     * onDescriptorWrite continues the chain; without that descriptor the link is closed and
     * reopened.
     */
    private void doWriteDescriptor()
    {
        BluetoothGattDescriptor bgd = mBgcWrite.getDescriptor(UUID_CCC);
        if (bgd != null)
        {
            bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(bgd);
        } else {
            try {
                mRunningHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt.close();
                    }
                });
            } catch (NullPointerException e) {
            }

            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        }
    }

    /**
     * Starts writing the head of mRequestArray to mBgcRead; true means the write was accepted and
     * onCharacteristicWrite will follow. The frame stays queued until that callback removes it, so
     * the queue must not be empty here.
     */
    private boolean doWriteCharacteristic()
    {
        if (mBgcRead == null) { return false; }
        if (!mBgcRead.setValue(mRequestArray.get(0))) { return false; }
        if (!mBluetoothGatt.writeCharacteristic(mBgcRead)) { return false; }
        return true;
    }

    public boolean isConnected() {
        if (state.equals("CONNECTED")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Two upper-case hex digits and a space per byte, e.g. {0x0A, 0xFF} gives "0A FF " with a
     * trailing space.
     */
    private static String toHexa(byte[] data)
    {
        StringBuilder sbHexaString = new StringBuilder(3 * data.length);
        for (byte b : data) {
            sbHexaString.append(String.format("%02X ", b));
        }
        return sbHexaString.toString();
    }

    /**
     * Calls a method named refresh on the GATT object by reflection and returns its result; any
     * exception, including a missing method, gives false.
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return bool;
            }
        }
        catch (Exception localException)
        {
        }
        return false;
    }

    /**
     * Arms the 30 s CONNECT_TIMEOUT_2 report; a report that is already pending is not removed
     * first.
     */
    public void startSecondTimeout() {
        mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, (TIMEOUT_VALUE * 3));
    }
}
