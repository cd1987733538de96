/*
 * Shows one sensor device's configured inputs in a two-section list, with a banner, status icons,
 * a status line, a send button and pull-to-refresh, and keeps the live device and its cached copy
 * in DataManager in step. Each request method checks that the device is not already being
 * accessed, shows the busy indicator and starts a device operation. Results come back as
 * ProductEvent messages on the main thread, and onProductEvent copies data into the cache, redraws
 * and clears the busy state. onResume picks what to do from the shared flags mLaunched,
 * hasBeenRead and skipOnResume, so the order in which those flags are set before leaving or
 * returning to this screen decides which path runs.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gets the connection state, the device field, the busy indicator and the status handlers from
 * WFBLActivity. This class adds the sensor list, the send flow and its own reaction to each
 * product event type.
 */
public class GenericSensorActivity extends WFBLActivity {
    /**
     * Set to false in onCreate. Nothing in this class reads it.
     */
    protected boolean mBatteryReported;
    private ImageView mDialogTimeImageView;
    /**
     * Records which child screen was opened, so that onResume takes the return path. Any non-zero
     * value counts as launched: the list click handlers store 4323 and 4330 rather than these
     * constants, and onResume still treats those values as not LAUNCHED_NONE.
     */
    private int mLaunched;
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;

    private ImageView mRssiImageView;
    private ImageView mBatteryImageView;
    private ImageView mAlertImageView;
    protected FloatingActionButton mSendButton;

    public static final int GENERIC_SENSOR_ACTIVITY = 4322;

    /**
     * Pull-to-refresh container; its spinner is stopped right after a status read is started, not
     * when the result arrives.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Built from the cached copy of the device, so the list shows cached input settings rather
     * than the live device's.
     */
    private GenericSensorRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.generic_sensors_activity);

        // Reset for each new instance, so the lost-connection message in onProductEvent can be
        // shown once per screen instance.
        mWarningTold = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Called outside the null check above; it relies on setSupportActionBar having installed
        // the toolbar.
        this.getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSendButton = (FloatingActionButton)findViewById(R.id.sendButton);
        mSendButton.setVisibility(View.GONE);
        mLaunched = 0;
        mBatteryReported = false;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        // The banner is decoded at full screen width and one third of the screen height. For
        // example, a 1080x1920 display asks for a 1080x640 target, which keeps the memory used by
        // the bitmap small.
        int bannerHeight = size.y / 3;

        ImageView imageView = (ImageView)findViewById(R.id.banner);
        imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, screenWidth, bannerHeight));
        mAlertImageView = (ImageView)findViewById(R.id.alertImageView);

        mDialogTimeImageView = (ImageView)findViewById(R.id.dialogTimeImageView);
        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTimeStatusDetailsPopup();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new GenericSensorRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The divider decoration asks the sectioned adapter for each child's view type, so that
        // rows of type 1 get no divider spacing.
        recyclerView.addItemDecoration((new DividerItemDecoration(mThisActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int type = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                // No divider offset for section item view type 1
                if (type != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        }));
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe goes through the same path as a manual refresh, so the isResumed check
                // and the restart of the status timer apply to it too.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green,
                R.color.welmevio_green_dark);

        // initGUID assigns mEnteteTextView, so it must run before the header text is set at the
        // end of this method.
        initGUID();

        mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView)findViewById(R.id.rssiImageView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);

        // mutate() gives this icon its own drawable state, so the tint is not shared with other
        // users of the same resource.
        Drawable drawable = menu.findItem(R.id.info).getIcon();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.info:
                // The info item goes through onClickInfo so that mLaunched is set before the info
                // screen opens.
                onClickInfo(null);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        final ImageView imageView = (ImageView)findViewById(R.id.productImageView);
        imageView.setImageDrawable(device.getPhoto(false));
    }

    @Override
    protected void initialChoice(boolean hasLastDevice) {
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed())
            requestInfo();
        else
            updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onActivityResult just before the firmware-update screen is started, so the resume
        // that follows that callback returns early, once, without sending any request.
        if (skipOnResume) {
            skipOnResume = false;

            return;
        }

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        if (mLaunched != LAUNCHED_NONE) {
            if (App.getInstance().pushHasBeenReceived)
                handleDeviceUpdate();

            if (mLaunched == LAUNCHED_INFO)
                mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

            // Redraws before mLaunched is cleared and differences are saved, so the list reflects
            // edits made in the child screen.
            updateUI();
            mLaunched = LAUNCHED_NONE;

            checkDifferences();
            recyclerViewAdapter.update();

            // A device with a parent Bluetooth device has its state read at once. Otherwise the
            // status-detect runnable is scheduled for 30 seconds later.
            if (device.communicationData.getParentBluetoothDevice() != null)
                requestStatus();
            else
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
        } else if (hasBeenRead) {
            if (App.getInstance().pushHasBeenReceived)
                handleDeviceUpdate();

            onClickRefresh(null);
        } else if (DataManager.getInstance().getLastDevice(device) != null) {
            initialChoice(true);
        } else {
            DataManager.getInstance().dropCurrent(device);
            initialChoice(false);
        }
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        final boolean deviceConfigurationDifferentFromLastStored = (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device));
        boolean sendToIJC;
        final Product lastDevice = DataManager.getInstance().getLastDevice(device);

        if (lastDevice != null)
            sendToIJC = (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device)));
        else
            sendToIJC = (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device));

        if (deviceConfigurationDifferentFromLastStored)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        else
            DataManager.getInstance().dropCurrent(device);

        if (sendToIJC)
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
    }

    protected void updateSendButton() {
        // The button is visible only when the device is not busy and either its configuration
        // differs from the cache or the cache was never sent. While it is hidden its enabled state
        // is left unchanged. INVISIBLE keeps its layout space, unlike the GONE set in onCreate.
        final int cVisibility = (!device.isAsynchronouslyAccessed() && (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)) || !DataManager.getInstance().getDeviceCache(device).generalData.hasBeenSent())) ? View.VISIBLE : View.INVISIBLE;

        mSendButton.setVisibility(cVisibility);
        if (cVisibility == View.VISIBLE)
            if (device.communicationData.isOnline())
                enableView(mSendButton, true);
            else
                enableView(mSendButton, false);
    }

    @Override
    public void enableView(View view, boolean bEnabled) {
        view.setEnabled(bEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 from request 4041 starts the firmware update. Result 2 ends the Bluetooth link
        // and replaces this screen with MistingNrActivity.
        if (requestCode == 4041) {
            if (resultCode == 1) {
                skipOnResume = true;

                launchBleDfuActivity(device);
            } else if (resultCode == 2) {
                BleManager.getInstance().endConnection();

                final Intent intent = new Intent(mThisActivity, MistingNrActivity.class);

                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        } else if (requestCode == 4641) {
            // Resetting these flags makes the next onResume skip both the return branch and the
            // refresh branch and fall through to initialChoice, which starts again from
            // identification.
            if (resultCode == RESULT_OK) {
                mLaunched = LAUNCHED_NONE;
                hasBeenRead = false;
                isFirstStatus = true;
            } else {
                // On any other result the device is marked offline with the error sound, and the
                // UI is redrawn to show this.
                SoundPlayer.getInstance().playSound(false);
                device.communicationData.setOffLine();
                updateUI();
            }
        }
    }

    protected void showValveDefauts(String defauts) {
        // The dialog title joins the station label, the given defauts text and the fault label,
        // separated by spaces.
        final String cText = String.format("%s %s %s", getString(R.string.station), defauts, getString(R.string.endefaut));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(cText)
                .setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        final AlertDialog alert = builder.show();

        // Dialog buttons exist only after show(), so the color has to be set after builder.show().
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void showModeDialog() {
        // Clears the busy indicator first, because the dialog replaces the pending operation's
        // feedback.
        showBusy(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(String.format(getString(R.string.changementmode), getString(R.string.brumisation)))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        BleManager.getInstance().endConnection();

                        final Intent intent = new Intent(mThisActivity, MistingNrActivity.class);

                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                });

        // Cannot be dismissed, so the user has to press OK, which ends the connection and leaves
        // this screen for MistingNrActivity.
        builder.setCancelable(false);

        final AlertDialog alert = builder.show();

        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    protected void updateState() {
        String cText;

        if (mRssiImageView != null)
            updateRssiImage(device, mRssiImageView);
        if (mBatteryImageView != null)
            updateBatteryImage(device, mBatteryImageView);

        updateValveSensorTimeAlert(device, mAlertImageView);

        updateLoRaStatus(device, mDialogTimeImageView);

        cText = getString(R.string.synchroOK);

        // Status text priority: while the device is busy, the device status string; else, when the
        // configuration differs from the cache, the "new programming to send" text; otherwise the
        // synchronized text.
        if (device.isAsynchronouslyAccessed())
            cText = Utilitaires.ChaineStatut(device);
        else if (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)))
            cText = getString(R.string.newProgrammingToSend);

        // A pending status-string update is cancelled before the new text is set, so an old
        // callback cannot overwrite it. It is reposted after 1.5 seconds only while the device is
        // idle.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);

        mStateTextView.setText(cText);

        if (!device.isAsynchronouslyAccessed())
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);

        // The battery check runs only for battery-powered devices.
        if (device.isBattery())
            checkBattery();
    }

    public void onClickInfo(View view) {
        // LAUNCHED_INFO makes onResume refresh the header name and the UI when the info screen
        // closes.
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    @Override
    public void onClickTransmit(View view) {
        // The button is disabled and status polling stopped so that no state read overlaps the
        // write.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        // With a renamed device, a WiFi HTTP v2 device not reached over Bluetooth gets a full
        // configuration write. Any other device gets a name write alone. If the name is unchanged,
        // only the configuration is written.
        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()))
            if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth())
                configRequest();
            else
                nameRequest();
        else
            configRequest();
    }

    public void handleSection1ListClick(int number) {
        // Any non-zero mLaunched sends onResume down the return branch when the data collection
        // screen closes.
        mLaunched = 4323;

        final Intent intent = new Intent(mThisActivity, SensorInputDataCollectionActivity.class);

        // number is the index into the cached inputs array, not the row position, because the row
        // binding passes the array index.
        intent.putExtra("fr.welmevio.solemwf.input", number);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleSection2ListClick(int number) {
        // Adding a sensor needs a logged-in user. Without a token, the account-connection prompt
        // is shown instead.
        if (!App.getInstance().getUserToken().isEmpty()) {
            mLaunched = 4330;

            final Intent intent = new Intent(mThisActivity, GenericSensorTypesActivity.class);

            // The types screen receives the count of set sensors, not the clicked row position.
            intent.putExtra("fr.welmevio.solemwf.input", DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else
            showAccountConnexionRequiredPopup();
    }

    public void onClickRefresh(View view) {
        // Ignored while not resumed, so a swipe during a transition sends no request.
        if (!isResumed)
            return;

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        requestStatus();

        // The spinner is stopped at once. Progress is then shown through the busy indicator until
        // the status event arrives.
        swipeLayout.setRefreshing(false);
    }

    protected void configRequest() {
        // Each request method does nothing while another access is in progress. The busy indicator
        // it turns on is cleared by the matching branch of onProductEvent.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
    }

    protected void requestInfo() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        }
    }

    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    protected void requestStatus() {
        // A state read also needs the device to be online, so a refresh while offline does
        // nothing, not even the busy indicator.
        if (!device.isAsynchronouslyAccessed() && device.communicationData.isOnline()) {
            showBusy(true);
            device.readState();
        }
    }

    protected void requestRead() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.readConfiguration();
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        recyclerViewAdapter.update();

        updateSendButton();
        updateState();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent pEvent) {
        super.onProductEvent(pEvent);

        // Only events for this screen's device while it is resumed are handled, so events arriving
        // in the background are dropped here after the superclass has handled them.
        if (isResumed && pEvent.product.equals(device))
            switch (pEvent.type) {
                case 3:
                    onProductIdentification();

                    break;

                case 4:
                    // Runs only for the first status after a reset. If a last stored device
                    // exists, its fields are copied into the cache, then the live status and IP
                    // address on top, so unsent edits survive.
                    if (isFirstStatus) {
                        checkProductUpdate(device);

                        if (DataManager.getInstance().getLastDevice(device) != null)
                            device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));

                        if (DataManager.getInstance().getLastDevice(device) != null) {
                            DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                        } else {
                            // The difference is measured before copying, because copying the
                            // device into the cache would make them equal.
                            final boolean deviceConfigurationDifferentFromDeviceCache = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);

                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));

                            // An automatic backup is added only when the cache differed, the
                            // device is not newly created and it has no cellular parent.
                            if (deviceConfigurationDifferentFromDeviceCache && (!device.generalData.isJustCreated()) && (!device.hasCellularParent()))
                                Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, null);
                        }
                    }

                    // Every status event ends here. Marking the status read switches onResume to
                    // its refresh branch, and polling restarts 30 seconds later.
                    isFirstStatus = false;
                    hasBeenRead = true;
                    statusHasBeenDone = true;

                    updateUI();
                    Networking.updateIJCModuleStatus(device);
                    showBusy(false);

                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                    break;
                case 6:
                    // This branch reports the sent data to the IJC module, redraws, clears busy,
                    // handles any pending push and restarts polling.
                    Networking.IJCReportModuleDatasSent(device);

                    updateUI();
                    showBusy(false);

                    if (App.getInstance().pushHasBeenReceived)
                        handleDeviceUpdate();

                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                    break;

                case 1:
                    // Error branch: it plays the failure sound and clears busy. The
                    // lost-connection message is shown only once per screen instance because of
                    // mWarningTold.
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);

                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    if (App.getInstance().pushHasBeenReceived)
                        handleDeviceUpdate();

                    updateUI();

                    break;
                case 2:
                    // Passes the integer under "key" in the event body to askForKey for this
                    // device.
                    askForKey(pEvent.body.getInt("key"), device);

                    break;
                default:
                    break;
            }
    }

    @Override
    protected void fonctionRunnableStatusDetect() {

    }

    /**
     * Keeps two sections, keyed "0" (set sensor inputs) and "1" (a single "add a sensor" row).
     * Both stay hidden until update() runs.
     */
    private class GenericSensorRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private Product product;

        public GenericSensorRecyclerViewAdapter(Product product) {
            this.product = product;

            addSection(String.valueOf(0), new CustomSection((GenericSensorActivity)mThisActivity, null, 0));
            addSection(String.valueOf(1), new CenteredSection((GenericSensorActivity)mThisActivity, "", 0));

            getSection(String.valueOf(0)).setVisible(false);
            getSection(String.valueOf(1)).setVisible(false);
        }

        public void update() {
            getSection(String.valueOf(0)).setVisible(true);

            // The add row appears only when fewer sensors are set than the device has inputs, and
            // the device is online over a direct Bluetooth link, not through a parent. For
            // example, 2 set sensors out of 4 inputs on a direct Bluetooth link shows it.
            if ((product.inputsData.getSettedSensorsCount() < product.manufacturerData.getNbIn()) && device.communicationData.isOnline() && device.communicationData.isByBluetooth() && (!device.communicationData.isByParent()))
                getSection(String.valueOf(1)).setVisible(true);
            else
                getSection(String.valueOf(1)).setVisible(false);

            // Goes through the outer field, which by the time update() is called holds this same
            // adapter instance.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static section with a header layout and one centered item. The header text is the title
     * passed in, shown in capitals.
     */
    static class CenteredSection extends Section {
        GenericSensorActivity activity;
        int index;
        String title;

        public CenteredSection(GenericSensorActivity a, String s, int i) {
            super(R.layout.custom_header, R.layout.centered_custom_listitem);

            activity = a;
            title = s;
            index = i;
        }

        @Override
        public int getContentItemsTotal() {
            // Always exactly one row, the "add a sensor" entry.
            return 1;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewTyphe) {
            return new CustomViewHolder(view);
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View v) {
                super(v);

                ivProduct = (ImageView) v.findViewById(R.id.productImageView);
                ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                tvInfo = (TextView) v.findViewById(R.id.infoTextView);
                container = v.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;

            // The label is upper-cased in code, and the product image is hidden because this row
            // has no icon.
            itemHolder.tvTitle.setText(activity.getString(R.string.addASensor).toUpperCase());
            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
            itemHolder.ivProduct.setVisibility(View.GONE);
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the row position, which is always 0 here, since this section holds
                    // a single row.
                    activity.handleSection2ListClick(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View v) {
                super(v);

                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            return 0;
        }

    }

    /**
     * Non-static because its row count and binding read the outer activity's device. Only an item
     * layout is given, so this section has no header.
     */
    class CustomSection extends Section {
        GenericSensorActivity activity;
        int index;
        String title;

        public CustomSection(GenericSensorActivity a, String s, int i) {
            super(R.layout.custom_listitem);

            activity = a;
            title = s;
            index = i;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is the smaller of the input count and the set-sensor count. For
            // example, 3 inputs with 5 set sensors gives 3 rows.
            if (index == 0)
                return Math.min(DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbIn(), DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount());
            else
                return 1;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View v) {
                super(v);

                ivProduct = (ImageView) v.findViewById(R.id.productImageView);
                ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                tvInfo = (TextView) v.findViewById(R.id.infoTextView);
                container = v.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;

            if (index == 0) {
                int count = 0;

                // Walks the inputs up to the smaller of the input count and the array length,
                // counting only inputs whose type is defined, until the count equals the row
                // position. For example, with types [temp, undefined, humidity], position 1 skips
                // index 1 and binds index 2.
                for (int i = 0; (i < DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbIn()) && (i < DataManager.getInstance().getDeviceCache(device).inputsData.mInputs.length); i++) {
                    if (DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                        if (position == count) {
                            final String name = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[i].getName();

                            // An input with an empty name is labelled with its type's string form.
                            itemHolder.tvTitle.setText(name.isEmpty() ? DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[i].getType().toString() : name);
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            final Drawable drawable = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[i].getType().getTypePicto());
                            // mutate() keeps the green tint from changing other uses of the same
                            // pictogram drawable.
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivProduct.setImageDrawable(drawable);
                            itemHolder.ivProduct.setVisibility(View.VISIBLE);
                            // The array index, not the row position, is captured for the click, so
                            // the data collection screen opens the right input even when undefined
                            // inputs come before it.
                            final int finalI = i;
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.handleSection1ListClick(finalI);
                                }
                            });

                            break;
                        } else
                            count++;
                    }
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            return 0;
        }

    }
}
