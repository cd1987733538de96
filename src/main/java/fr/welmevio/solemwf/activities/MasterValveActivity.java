/*
 * Shows one device's screen: its name and photo, signal, battery, alert and link-status icons, a
 * status line, and a sectioned list of manual commands, defined sensor inputs and an add-sensor
 * entry. Reads and writes go one of two ways. Directly to the device, whose replies come back as
 * ProductEvent callbacks handled on the main thread. Or, when the device is accessed
 * asynchronously, through Networking calls that take success and failure runnables. The device
 * object holds what was read, while the DataManager cache holds the copy that gets written to the
 * device; checkDifferences and updateSendButton compare the two, and the last stored device seeds
 * the cache after the first status read. onResume picks its path from mLaunched, hasBeenRead and
 * isFirstStatus, and a 30-second status poll is rescheduled after alerts are handled or
 * configuration is sent.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MasterValveActivity extends WFBLActivity {
    /**
     * Values for mLaunched. Any value other than LAUNCHED_NONE makes the next onResume rebuild the
     * screen from the cache instead of reading the device again.
     */
    private final static int LAUNCHED_NONE = 0;
    private final static int LAUNCHED_INFO = 1;
    private final static int LAUNCHED_STATION = 2;
    private final static int LAUNCHED_INPUT = 3;

    protected SwipeRefreshLayout swipeLayout;
    private FloatingActionButton mSendButton;
    private ImageView mRssiImageView;
    private ImageView mBatteryImageView;
    private ImageView mAlertImageView;
    private ImageView mDialogTimeImageView;
    /**
     * Reset to false on every creation of the screen.
     */
    protected boolean mBatteryReported;
    /**
     * Set just before a child screen is started and cleared in onResume, so only the first resume
     * after returning takes the refresh-from-cache path.
     */
    private int mLaunched;
    /**
     * Holds the alert dialog on screen, if any. Before a new one is shown, the old one is
     * dismissed, so no more than one alert dialog is open at a time.
     */
    protected AlertDialog alertsPopup;
    private RecyclerView recyclerView;
    /**
     * Built on the DataManager cache copy of the device, not on the device itself, so the list
     * shows the values that will be written.
     */
    private MasterValveRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_valve_activity);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Fresh state for every creation: no child screen is pending and the battery has not been
        // reported yet.
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;
        
        mSendButton = findViewById(R.id.sendButton);
        // Hidden until updateSendButton decides whether there is anything to transmit.
        mSendButton.setVisibility(View.GONE);
        
        // The banner is decoded for the full screen width and one third of the screen height, e.g.
        // a 1080 x 1920 display asks for 1080 x 640, so the bitmap is not decoded at the
        // resource's full size.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y / 3;
        ImageView iv = findViewById(R.id.banner);
        Bitmap bmp = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner_agri, width, height);
        iv.setImageBitmap(bmp);
        
        mAlertImageView = findViewById(R.id.alertImageView);

        mDialogTimeImageView = findViewById(R.id.dialogTimeImageView);
        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTimeStatusDetailsPopup();
            }
        });

        mStateTextView = findViewById(R.id.stateTextView);
        mEnteteTextView = findViewById(R.id.enteteTextView);

        recyclerView = findViewById(R.id.recyclerView);

        recyclerViewAdapter = new MasterValveRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Divider spacing is skipped for positions the adapter reports as item view type 1. All
        // other rows get the default divider offsets.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                int type = recyclerViewAdapter.getSectionItemViewType(position);
                if (type == 1) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        swipeLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh goes through the same path as a manual refresh. onClickRefresh stops the
        // spinner at once because progress is shown by showBusy instead.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);
        
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        // Loads the header name and the product photo. The name is set again in onResume, so the
        // text stays current after a rename.
        initGUID();
        
        mRssiImageView = findViewById(R.id.rssiImageView);
        mBatteryImageView = findViewById(R.id.batteryImageView);

        // Runs before any read, so the icons and status line first show whatever the device object
        // already holds.
        updateState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_info, menu);

        MenuItem summaryMenuItem = menu.findItem(R.id.info);
        Drawable icon = summaryMenuItem.getIcon();
        // mutate gives this menu icon its own drawable state, so the tint below does not spread to
        // other users of the same drawable resource.
        icon.mutate();
        icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The info toolbar item takes the same path as the info button, including setting
            // mLaunched.
            case R.id.info:
                onClickInfo(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void initGUID() {
        mEnteteTextView =  findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        
        ImageView productIV =  findViewById(R.id.productImageView);
        productIV.setImageDrawable(device.getPhoto(false));
    }

    @Override
    public void onResume() {
        super.onResume();

        // skipOnResume is set in onActivityResult just before another activity is launched, so
        // exactly one resume is skipped and the flag is cleared.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        // Coming back from a child screen. The device is not read again: the cache is compared and
        // saved or dropped, and the UI is rebuilt from it.
        if (mLaunched != LAUNCHED_NONE) {
            mLaunched = LAUNCHED_NONE;

            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate();
            }

            checkDifferences();
            recyclerViewAdapter.update();
            mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            updateSendButton();
            updateState();
        }
        else {
            // The device was already read in this session, so only its status is requested again.
            // Demo devices get a simulated exchange of 2000 ms.
            if (hasBeenRead) {
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }

                if (device.isDemo()) {
                    emulateCommunication(2000, null);
                }
                else {
                    requestStatus();
                }
            }
            else if (DataManager.getInstance().getLastDevice(device) != null) {
                initialChoice(true);
            }
            else {
                DataManager.getInstance().dropCurrent(device);
                initialChoice(false);
            }
        }
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        boolean diffWithCache = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
        final boolean diffWithDB;
        if (DataManager.getInstance().getLastDevice(device) != null) {
            diffWithDB = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
        }
        else {
            diffWithDB = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
        }

        if (diffWithCache) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        }
        else {
            DataManager.getInstance().dropCurrent(device);
        }
        
        if (diffWithDB) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
        }
    }

    @Override
    protected void initialChoice(boolean lastDeviceFound) {
        if (!device.communicationData.isOnline()) {
            updateUI();
        }
        else {
            showBusy(true);

            if (device.isDemo()) {
                emulateCommunication(2000, null);
            }
            else {
                requestInfo();
            }
        }
    }

    /**
     * Refreshes the icons and the status line. The text defaults to the synchronised message, uses
     * the device status string for asynchronous access, and otherwise announces pending
     * programming only when the cached name differs from the device name. Other configuration
     * changes are shown by the send button, not here.
     */
    protected void updateState() {
        if (mRssiImageView != null)
            updateRssiImage(device, mRssiImageView);

        if (mBatteryImageView != null)
            updateBatteryImage(device, mBatteryImageView);

        updateValveSensorTimeAlert(device, mAlertImageView);
        updateLoRaStatus(device, mDialogTimeImageView);

        String state = getString(R.string.synchroOK);

        if (device.isAsynchronouslyAccessed()) {
            state = Utilitaires.ChaineStatut(device);
        }
        else {
            if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                state = getString(R.string.newProgrammingToSend);
            }
        }
        
        // Any pending status-string update is removed before a new one is posted 1500 ms later, so
        // only one is ever queued.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        
        mStateTextView.setText(state);
        
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);

        // Only battery devices get the battery check.
        if (device.isBattery()) {
            checkBattery();
        }
    }

    public void onClickRefresh(View pView) {
        // Ignored while the screen is not resumed, so a late swipe callback cannot start a read.
        if (!isResumed) {
            return;
        }

        // The pending periodic poll is cancelled, so it does not fire on top of this manual read.
        // Offline devices are not read at all.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (device.communicationData.isOnline()) {
            if (device.isDemo()) {
                emulateCommunication(2000, null);
            }
            else {
                requestStatus();
            }
        }

        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onClickTransmit(View v) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
            nameRequest();
        }
        else {
            configRequest();
        }
    }
    
    public void onClickInfo(View v) {
        // Marks the info screen as launched, so the return goes through the refresh-from-cache
        // path in onResume.
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Request 4041 with result 1 skips the next resume and launches the firmware update
        // activity. Request 2 with OK refreshes the UI. Request 4641 with OK clears the read
        // state, so the next onResume takes the first-entry path; any other result plays the
        // failure sound and marks the device offline.
        switch (requestCode) {
            case 4041:
                if (resultCode == 1) {
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                break;
                
            case 2:
                if (resultCode == RESULT_OK) {
                    updateUI();
                }
                break;
                
            case 4641:
                if (resultCode == RESULT_OK) {
                    mLaunched = LAUNCHED_NONE;
                    DataManager.getInstance().dropCurrent(device);
                    hasBeenRead = false;
                    isFirstStatus = true;
                }
                else {
                    SoundPlayer.getInstance().playSound(false);
                    device.communicationData.setOffLine();
                    updateUI();
                }
                break;
        }
    }
    
    protected void updateSendButton() {
        // The button is shown only for directly accessed devices whose configuration differs from
        // the cache, and it is enabled only while the device is online. When the button is hidden,
        // its enabled state is left unchanged.
        int viz;

        if ((!device.isAsynchronouslyAccessed()) && device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device))) {
            viz = View.VISIBLE;
        }
        else {
            viz = View.INVISIBLE ;
        }
        
        mSendButton.setVisibility(viz);
        
        if (viz == View.VISIBLE) {
            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            }
            else {
                enableView(mSendButton, false);
            }
        }
    }
    
    @Override
    protected void fonctionRunnableStatusDetect() {
        requestStatus();
    }

    @Override
    public void enableView(View pView, boolean pEnable) {
        pView.setEnabled(pEnable);
    }
    
    protected void configRequest() {
        // Devices accessed asynchronously get no configuration write from this method.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
    }
    
    protected void requestInfo() {
        // A direct identification is answered by a type 3 ProductEvent. Asynchronous devices are
        // read through Networking instead.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        }
        else {
            asynchronousRead();
        }
    }

    protected void nameRequest() {
        // Writes only the cached name. Asynchronous devices are skipped.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    protected void requestStatus() {
        // A direct read happens only while online, and its result arrives as a type 4
        // ProductEvent. An asynchronous read starts whatever the online flag says.
        if (!device.isAsynchronouslyAccessed()) {
            if (device.communicationData.isOnline()) {
                showBusy(true);
                device.readState();
            }
        }
        else {
            asynchronousRead();
        }
    }

    protected void requestRead() {
        // Reads the device configuration after showing the busy state.
        showBusy(true);
        device.readConfiguration();
    }
    
    private void asynchronousRead() {
        // Two chained requests: the module data first, then its alerts. Only when both succeed is
        // the busy state cleared and the alert popup checked. A failure at either step shows the
        // no-internet popup and refreshes the UI from the data already held.
        showBusy(true);

        Networking.getModule(device,
            new Runnable() {            //  SUCCESS
                            @Override
                            public void run() {
                                Networking.getModuleAlerts(device, false,
                                    new Runnable() {            //  SUCCESS
                                                    @Override
                                                    public void run() {
                                                        updateUI();
                                                        showBusy(false);
                                                        showAlertsPopupIfNeeded();
                                                    }
                                                },
                                    new Runnable() {            //  FAILURE
                                                    @Override
                                                    public void run() {
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                                        updateUI();
                                                    }
                                                }
                                );
                            }
                        },
            new Runnable() {            //  FAILURE
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                updateUI();
                            }
                        }
        );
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
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // The base class sees every event. This screen reacts only to its own device and only
        // while resumed.
        if (!isResumed || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            case 1:     // connection lost
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);

                // The connection-lost message is shown once per mWarningTold; later losses only
                // play the sound.
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }

                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }

                updateUI();

                break;

            case 4:     // status read
                // The first status after entering triggers the product-update check and seeds the
                // cache. Later statuses skip this block because isFirstStatus is cleared below.
                if (isFirstStatus) {
                    checkProductUpdate(device);

                    boolean lastIsIdentical = false;
                    // True when a stored device exists and its name matches the live device's
                    // name.
                    if ((DataManager.getInstance().getLastDevice(device) != null) && (!device.generalData.isNameDifferent(DataManager.getInstance().getLastDevice(device).generalData.getName()))) {
                        lastIsIdentical = true;
                    }
                    // With a stored copy, its fields go into the cache, so earlier pending edits
                    // come back. The live status and IP address are then laid over them.
                    if (DataManager.getInstance().getLastDevice(device) != null) {
                        DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                        IJCSyncAfterRead(lastIsIdentical);
                    }
                    else {
                        // Without a stored copy, the cache takes the device's fields and status.
                        // If the cached name differed and the device is not marked just created,
                        // an automatic backup is made first, and the flag and sync run in its
                        // success callback.
                        boolean nameDifferent = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        if (nameDifferent && (!device.generalData.isJustCreated())) {
                            final boolean lastIsIdenticalFinal = lastIsIdentical;
                            Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                @Override
                                public void run() {
                                    device.generalData.setJustCreated(true);
                                    IJCSyncAfterRead(lastIsIdenticalFinal);
                                }
                            }, null);
                        }
                        else {
                            IJCSyncAfterRead(lastIsIdentical);
                        }
                    }
                }

                isFirstStatus = false;
                hasBeenRead = true;

                // After any status: UI refresh, status report, busy cleared, then the alert check.
                // When there are no alerts, that check also schedules the next poll.
                updateUI();
                Networking.updateIJCModuleStatus(device);
                showBusy(false);
                showAlertsPopupIfNeeded();

                break;

            case 3:     // identification
                onProductIdentification();
                break;

            case 6:     // configuration sent
                // After sending, the module data and the program data are both reported, and
                // polling restarts 30 seconds later.
                showBusy(false);
                updateUI();
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);

                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }

                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;

            case 2:     // key requested
                // The serial number to ask the key for comes from the "key" entry of the event
                // body.
                int serialNumber = event.body.getInt("key");
                askForKey(serialNumber, device);
                break;
        }
    }

    public void handleManualCommandListClick() {
        // Opens the window screen for manual command with window count 0 and index 0. mLaunched is
        // not changed, so the return goes through the normal re-read path in onResume.
        if (device != null) {
            Intent intent = new Intent(mThisActivity, AgricoleFenetreActivity.class);
            intent.putExtra("nbFenetre", 0);
            intent.putExtra("indice", 0);
            intent.putExtra("forManualCommand", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public void handleOnOffListClick() {
        // Opens the on/off screen for index 0. As with manual command, mLaunched stays unchanged.
        if (device != null) {
            Intent intent = new Intent(mThisActivity, OnOffActivity.class);
            intent.putExtra("indice", 0);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * pItemIndex is the raw input index chosen in InputsSection, not the list position.
     */
    public void handleInputsSectionListClick(int pItemIndex) {
        Intent intent = new Intent();

        intent.setClass(this, SensorInputDataCollectionActivity.class);
        intent.putExtra("fr.welmevio.solemwf.input", pItemIndex);       //  adresse de l'entrée sélectionnée

        mLaunched = LAUNCHED_INPUT;
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleAddSensorSectionListClick(int pItemIndex) {
        // Needs a non-empty user token, otherwise an account popup is shown. Only item 0 chooses
        // the sensor-type screen, with input 0 forced.
        if (!App.getInstance().getUserToken().isEmpty()) {
            Intent intent = new Intent();

            if (pItemIndex == 0) {
                intent.setClass(this, GenericSensorTypesActivity.class);
                intent.putExtra("fr.welmevio.solemwf.input", 0);       //  adresse de l'entrée 0 forcée
            }

            mLaunched = LAUNCHED_INPUT;
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else {
            showAccountConnexionRequiredPopup();
        }
    }

    protected void showAlertsPopupIfNeeded() {

        if ((device.irrigationStatusData != null) && device.irrigationStatusData.hasAnomaly()) {
            String message = "";

            int alertCount = 0;

            // Builds a comma list of 1-based station numbers, e.g. anomalies on outputs 0 and 2
            // give "1, 3". For type 18 the loop stops at the first station found.
            for(int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                if (device.irrigationStatusData.getStationAnomaly(i)) {
                    // The post-increment puts a separator before every station except the first.
                    if (alertCount++ > 0) {
                        message += ", ";
                    }
                    message += String.valueOf(i + 1);

                    if (device.manufacturerData.getType() == 18) {
                        break;
                    }
                }
            }
            String a1, a2, a3;
            a1 = getString(R.string.station);
            a2 = message;
            a3 = getString(R.string.endefaut);
            message = String.format(Locale.FRANCE, "%s %s %s", a1, a2, a3);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.outputsAlerts));
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.valider,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acknowledging cancels the pending poll. The acknowledgement path
                            // then reads the device again.
                            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                            ackOutputsAlerts();
                        }
                    });

            // A previous popup is dismissed, so two alert dialogs never stack.
            if (alertsPopup != null) {
                alertsPopup.dismiss();
                alertsPopup = null;
            }

            alertsPopup = builder.show();
            alertsPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        else if ((device.inputsData != null) && device.inputsData.hasAlerts()) {
            String title = getString(R.string.inputsAlerts);
            String message = getString(R.string.inputsAlertsMessage) + "\n";

            // Bounded by both the array length and the input count, so neither can be overrun.
            for (int i = 0; i < device.inputsData.mInputs.length && i < device.manufacturerData.getNbIn(); i++) {
                Input input = device.inputsData.mInputs[i];

                if (input.hasAlerts()) {
                    switch (input.getType()) {
                        case flowmeter: {
                            String inputName;
                            boolean aLeakHasBeenDetected = false;

                            // An unnamed input falls back to its type name.
                            if (input.getName().isEmpty()) {
                                inputName = input.getType().toString();
                            }
                            else {
                                inputName = input.getName();
                            }

                            message += "\n " + inputName + "\n\n";

                            // For each output, the low and high "on" threshold alerts are listed
                            // under that output's name. A high "off" alert on any output adds a
                            // single leak line after all the outputs.
                            for (int j = 0; j < input.getInputsOutputsSettings().length && j < device.manufacturerData.getNbOut(); j++) {
                                InputOutputSettings inputOutputsSettings = input.getInputOutputsSettings(j);

                                if (inputOutputsSettings.lowThresholdOnAlert || inputOutputsSettings.highThresholdOnAlert) {
                                    message += " " + device.outputs.get(j).getName() + " :\n";

                                    if (inputOutputsSettings.lowThresholdOnAlert) {
                                        message += "  - " + getString(R.string.theMinimalFlowHasNotBeenReached) + "\n";
                                    }

                                    if (inputOutputsSettings.highThresholdOnAlert) {
                                        message += "  - " + getString(R.string.theMaximalFlowHasBeenReached) + "\n";
                                    }
                                }

                                if (inputOutputsSettings.highThresholdOffAlert) {
                                    aLeakHasBeenDetected = true;
                                }
                            }

                            if (aLeakHasBeenDetected) {
                                message += "\n" + getString(R.string.aLeakHasBeenDetected) + "\n";
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.valider,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ackInputsAlerts();
                        }
                    });

            if (alertsPopup != null) {
                alertsPopup.dismiss();
                alertsPopup = null;
            }

            alertsPopup = builder.show();
            alertsPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        else if (!device.isBattery()) {
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
        }
    }

    protected void ackInputsAlerts() {

        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackInputsAlerts();
        }
        else {
            showBusy(true);
            Networking.ackInputsAlerts(device,
                    new Runnable() {            //  SUCCESS
                        @Override
                        public void run() {
                            requestStatus();
                        }
                    },
                    new Runnable() {            //  FAILURE
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            updateUI();
                        }
                    }
            );
        }
    }

    protected void ackOutputsAlerts() {

        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackOutputsAlerts();
        }
        else {
            showBusy(true);
            Networking.ackOutputsAlerts(device,
                    new Runnable() {            //  SUCCESS
                        @Override
                        public void run() {
                            requestInfo();
                        }
                    },
                    new Runnable() {            //  FAILURE
                        @Override
                        public void run() {
                            updateUI();

                            device.communicationData.setOffLine();
                            SoundPlayer.getInstance().playSound(false);
                            showBusy(false);

                            if (!mWarningTold) {
                                App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                                mWarningTold = true;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Two fixed rows, manual command at position 0 and on/off at position 1, which matches the
     * count returned below. The title and index are stored but not read by the binding.
     */
    static class ManualCommandsSection extends Section {
        String title;
        int index;
        MasterValveActivity activity;

        public ManualCommandsSection(MasterValveActivity pActivity, String pTitle, int pIndex) {
            super(R.layout.custom_listitem);

            activity = pActivity;
            title = pTitle;
            index = pIndex;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder itemViewHolder = (CustomViewHolder) holder;

            switch (position) {
                case 0:
                    itemViewHolder.ivProduct.setImageResource(R.drawable.hand);
                    // mutate keeps the green tint from reaching other users of the same drawable.
                    itemViewHolder.ivProduct.getDrawable().mutate();
                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    itemViewHolder.tvTitle.setText(R.string.commandemanuelle);
                    itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.handleManualCommandListClick();
                        }
                    });

                    break;

                case 1:
                    itemViewHolder.ivProduct.setImageResource(R.drawable.onoff);
                    itemViewHolder.ivProduct.getDrawable().mutate();
                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    itemViewHolder.tvTitle.setText(activity.getString(R.string.on) + " / " + activity.getString(R.string.off));
                    itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.handleOnOffListClick();
                        }
                    });

                    break;

                default:
                    break;
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 2;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                // Alert icon and info text are hidden for every row built by this holder.
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Lists the inputs that have a sensor type, using a header and item layout. Rows exist only
     * for section index 0.
     */
    static class InputsSection extends Section {
        String title;
        int index;
        MasterValveActivity activity;

        public InputsSection(MasterValveActivity pActivity, String pTitle, int pIndex) {
            super(R.layout.custom_header, R.layout.custom_listitem);

            activity = pActivity;
            title = pTitle;
            index = pIndex;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder itemViewHolder = (CustomViewHolder) holder;

            // Maps the list position to the n-th input whose type is not undefined. E.g. inputs 0
            // to 3 with types undefined, set, undefined, set give position 0 to input 1 and
            // position 1 to input 3. A position with no match leaves the row unbound.
            if (index == 0) {
                int type = 0;

                // position counts only the inputs whose sensor type is defined
                for (int i = 0; (i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn()) && (i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length); i++) {
                    if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                        if (position == type) {
                            final int selectedIndex = i;
                            String inputTitle = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[selectedIndex].getName();
                            itemViewHolder.tvTitle.setText(inputTitle.isEmpty() ? DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[selectedIndex].getType().toString() : inputTitle);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            Drawable d = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[selectedIndex].getType().getTypePicto());
                            d.mutate();
                            d.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            itemViewHolder.ivProduct.setImageDrawable(d);
                            itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                            // Uppercased after the name-or-type fallback, so both cases display in
                            // capitals.
                            itemViewHolder.tvTitle.setText(itemViewHolder.tvTitle.getText().toString().toUpperCase());
                            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.handleInputsSectionListClick(selectedIndex);
                                }
                            });

                            break;
                        }

                        type++;
                    }
                }
            }
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                // The row count comes from the set-sensor count and must match the number of
                // defined inputs scanned in onBindItemViewHolder.
                return DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
            }
            else {
                return 0;
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * One centered green row inviting the user to add a sensor, under a header that shows the
     * title.
     */
    static class AddSensorSection extends Section {
        String title;
        int index;
        MasterValveActivity activity;

        public AddSensorSection(MasterValveActivity pActivity, String pTitle, int pIndex) {
            super(R.layout.custom_header, R.layout.centered_custom_listitem);

            activity = pActivity;
            title = pTitle;
            index = pIndex;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder itemViewHolder = (CustomViewHolder) holder;

            itemViewHolder.tvTitle.setText(activity.getString(R.string.addASensor).toUpperCase());
            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
            itemViewHolder.ivProduct.setVisibility(View.GONE);

            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position is passed on, and the click handler only acts on position
                    // 0.
                    activity.handleAddSensorSectionListClick(position);
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Inner, not static, so update can read device and recyclerViewAdapter from the activity.
     * Sections are keyed "0", "1" and "2".
     */
    private class MasterValveRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private Product product;

        public MasterValveRecyclerViewAdapter(Product pProduct) {
            super();

            product = pProduct;

            ManualCommandsSection manualCommandsSection = new ManualCommandsSection((MasterValveActivity)mThisActivity, "", 0);
            addSection(String.valueOf(0), manualCommandsSection);

            // The input and add-sensor sections exist only when the product has inputs. They start
            // hidden until update decides.
            if ((product != null) && (product.manufacturerData.getNbIn() > 0)) {
                InputsSection inputsSection = new InputsSection((MasterValveActivity)mThisActivity, "", 0);
                AddSensorSection addSensorSection = new AddSensorSection((MasterValveActivity)mThisActivity, "", 0);

                addSection(String.valueOf(1), inputsSection);
                addSection(String.valueOf(2), addSensorSection);

                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
            }
        }

        public void update() {
            // Section 1 is shown when at least one sensor is set. Section 2 is shown when fewer
            // sensors are set than there are inputs, the device is reached by Bluetooth and it has
            // no parent Bluetooth device. E.g. 2 inputs with 1 set, reached directly by Bluetooth,
            // shows both sections.
            if ((product != null) && (product.inputsData != null) && (device.manufacturerData.getNbIn() > 0)) {
                if (product.inputsData.getSettedSensorsCount() > 0)
                    getSection(String.valueOf(1)).setVisible(true);
                else
                    getSection(String.valueOf(1)).setVisible(false);

                if ((product.inputsData.getSettedSensorsCount() < product.manufacturerData.getNbIn()) && device.communicationData.isByBluetooth() && (device.communicationData.getParentBluetoothDevice() == null))
                    getSection(String.valueOf(2)).setVisible(true);
                else
                    getSection(String.valueOf(2)).setVisible(false);
            }

            // Runs even when the guard above fails, so the list always redraws.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
