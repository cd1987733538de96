/*
 * Shows one relay product and the modules associated with it, in four stacked list sections: a
 * one-row SMS synchronization action, a dashboard of relay-wide counters, one row per associated
 * controller, and a one-row "add module" action. The relay lives in the inherited `device` field.
 * A periodic status-detect runnable, the swipe refresh and `checkDifferences` start
 * identification, inventory or name-write requests on it. Their results come back as
 * `ProductEvent`s on the main thread, and `onProductEvent` merges them into the `DataManager`
 * cache and redraws every adapter. Tapping a controller temporarily points `device` at that
 * controller and opens its screen with request code 4342. `onActivityResult` points `device` back
 * at the relay from the `localOrgProduct` snapshot.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.User;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BorneActivity extends WFBLActivity {

    /**
     * Request code for the module-detection screen opened from the add-module row.
     * `onActivityResult` matches it and shows the no-modules-found popup only when that screen
     * returns result code 291.
     */
    public static final int BORNE_ACTIVITY = 4241;
    protected boolean mRemove = false;
    protected FloatingActionButton mAddButton;
    protected FloatingActionButton mRemoveButton;
    /**
     * Cleared together with the pending association command whenever an inventory completes (event
     * 4).
     */
    protected ArrayList<String> mSelectedArray;
    protected ImageView mRssiImageView;
    protected ImageView mBatteryImageView;
    protected ProgressBar progress;
    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;
    protected TextView mSection2Title;
    protected Animation rotate;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * The four adapters below each back one of the section lists. Only `ControllersAdapter` and
     * `OverviewAdapter` have a row count that depends on relay data; the other two always report a
     * single row.
     */
    protected SynchronizationAdapter mSynchronizationAdapter;
    protected ControllersAdapter mControllersAdapter;
    protected AddControllerAdapter mAddControllerAdapter;
    protected OverviewAdapter mOverviewAdapter;
    /**
     * Pending dissociation command. `Dissocie` appends serial numbers to it, and the
     * inventory-completed event replaces it with a fresh instance, so serials accumulate until the
     * next inventory arrives.
     */
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();
    private TextView infoTextView;
    /**
     * Snapshots taken in `handleSection2ListClick` just before `device` is redirected to a
     * controller. `localOrgProduct` holds the relay and is what `onActivityResult` uses to look
     * the relay up again on return.
     */
    private Product localCpyProduct;
    private Product localLastproduct;
    private Product localOrgProduct;
    /**
     * Gates the dashboard section, the battery, LoRa and status icons and the clickable rows. It
     * is reset to false on every resume and set to true only after an inventory-completed event,
     * so those parts stay hidden until fresh inventory data exists.
     */
    private boolean inventoryHasBeenDone = false;

    /**
     * Builds the screen, wires every section's click handlers and decides which sections are
     * visible from the relay's kind. Non-relay products close the activity before any of the
     * layout is touched.
     */
    @Override
    protected void onCreate( Bundle InSavedInstanceState )
    {
        super.onCreate( InSavedInstanceState );
        setContentView( R.layout.borne_activity );
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the Up button
            getSupportActionBar().setDisplayShowHomeEnabled(true); // show or hide the default home button
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
               }
        });

        // Only relay products are handled here; returning right after `finish()` keeps the
        // remaining setup from running against a product this layout does not describe.
        if (!device.isRelayProduct()) {
            finish();
            return;
        }
        // Pulls the communication state held by the cached copy of the relay into the live
        // `device`, so the online and link checks below see the cached values.
        device.transfertCommunicationDatas( DataManager.getInstance().getDeviceCache( device ) );

        progress = findViewById(R.id.progress);
        // The banner is decoded for the full screen width and a third of its height to bound
        // memory. For example, a 1080×1920 display requests 1080×640.
        Display display = getWindowManager().getDefaultDisplay();
        Point wantedSize = new Point();
        display.getSize(wantedSize);
        int reqWidth = wantedSize.x;
        int reqHeight = wantedSize.y / 3;
        Bitmap compressedImg = Utilitaires.decodeSampledBitmapFromResource(
                getResources(),
                R.drawable.banner,
                reqWidth,
                reqHeight);
        ((ImageView) findViewById( R.id.banner )).setImageBitmap(compressedImg);

        mAddButton = findViewById( R.id.addButton );
        mRemoveButton = findViewById( R.id.removeButton );
        // The progress bar and both floating buttons start hidden; no other line in this class
        // makes them visible again.
        progress.setVisibility( View.GONE );
        mAddButton.setVisibility( View.GONE );
        mRemoveButton.setVisibility( View.GONE );
        mSection2List = (NonScrollableListView) findViewById( R.id.section2 );
        mSection2Title = findViewById( R.id.section2Title );
        mSection2Title.setText(getString(R.string.dashboard));
        mOverviewAdapter = new OverviewAdapter(this, R.layout.dashboard_bst_listitem, device);
        mSection2List.setAdapter(mOverviewAdapter);

        mEnteteTextView = (TextView) findViewById( R.id.enteteTextView );
        mSection3List = (NonScrollableListView) findViewById( R.id.section3 );
        mControllersAdapter = new ControllersAdapter(this, R.layout.light_listitem, device);
        mSection3List.setAdapter(mControllersAdapter);
        // Captured once at creation. The click handler combines it with the live
        // `isAsynchronouslyAccessed` value, so the sync-age checks in `handleSection2ListClick`
        // apply only to hybrid relays that are accessed directly.
        final boolean loraCell = device.isHybridProduct();
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position, loraCell && !device.isAsynchronouslyAccessed());
            }
        });
        // A long press on a controller row may offer dissociation. Returning true consumes the
        // gesture so a normal click does not also fire.
        mSection3List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListLongClick( position );
                return true;
            }
        });
        mSection4List = (NonScrollableListView) findViewById( R.id.section4 );
        mAddControllerAdapter = new AddControllerAdapter(this, R.layout.light_listitem, device);
        mSection4List.setAdapter(mAddControllerAdapter);
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection3ListClick( position );
            }
        });

        // Hybrid relays never show the add-module row. For other relays, `updateUI` later decides
        // its visibility from the relay type and how many modules are associated.
        if(loraCell)
            mSection4List.setVisibility(View.GONE);

        mSection1List = (NonScrollableListView) findViewById( R.id.section1 );

        mSynchronizationAdapter = new SynchronizationAdapter(this, R.layout.light_listitem, device);
        mSection1List.setAdapter(mSynchronizationAdapter);

        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick( position );
            }
        });

        //Si produit cellular et de type relay + batterie, on affiche la section synchronisation
        if(this.device.isCellular() && this.device.isRelayProduct() && this.device.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65)
            mSection1List.setVisibility(View.VISIBLE);
        else
            mSection1List.setVisibility(View.GONE);

        // Pull-to-refresh goes through the same path as the refresh button. `onClickRefresh` turns
        // the spinner off right away, because progress is shown through `showBusy` instead.
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green,
                R.color.welmevio_green_dark);

        // Must run after the layout is set, because it looks up the header text and the product
        // image view.
        initGUID();

        mRssiImageView = (ImageView) findViewById( R.id.rssiImageView );
        mBatteryImageView = (ImageView) findViewById( R.id.batteryImageView );
        // `mStateTextView` must be assigned before any `updateUI` or `updateState` call, since
        // `updateState` writes to it without a null check.
        mStateTextView = (TextView) findViewById( R.id.stateTextView );
        checkProductUpdate(device);
        rotate = AnimationUtils.loadAnimation( App.getInstance(), R.anim.rotate );
        mSelectedArray = new ArrayList<String>();
        infoTextView = findViewById( R.id.infoTextView );
    }

    /**
     * One status-detect step. It does nothing for relays reached asynchronously or while offline.
     * Otherwise it shows the busy indicator and asks a cellular relay for identification and any
     * other relay for inventory. The busy indicator is cleared when the inventory-completed or
     * connection-lost event is handled in `onProductEvent`.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        if (!device.isAsynchronouslyAccessed() && this.device.communicationData.isOnline()) {
            showBusy(true);
            if (device.isCellular()) {
                device.identification();
            } else
                device.inventory();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // The icon is mutated before tinting so the colour filter applies only to this instance
        // and not to other users of the same drawable resource.
        Drawable drawableInfo = menu.findItem(R.id.info).getIcon();

        drawableInfo.mutate();
        drawableInfo.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.info) {
            onClickInfo(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignored while the activity is not resumed. Asynchronously accessed relays refresh through
     * `FaisIdentification`, which queries the server. Other relays have any pending detect
     * runnable removed and then re-posted, so exactly one runs now instead of waiting for the next
     * scheduled run.
     */
    public void onClickRefresh(View view)
    {
        if (!isResumed)
            return;
        if(device.isAsynchronouslyAccessed())
        {
            FaisIdentification();
        }
        else {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            mStatusDetectHandler.post(mStatusDetectRunnable);
        }

        swipeLayout.setRefreshing(false);
    }

    /**
     * The header shows the name from the cached copy rather than the live device. A name still to
     * be written by `ecritLeNom` is therefore what the user sees.
     */
    @Override
    protected void initGUID()
    {
        mEnteteTextView = (TextView) findViewById( R.id.enteteTextView );
        mEnteteTextView.setText( DataManager.getInstance().getDeviceCache( device ).generalData.getName() );

        ImageView img = (ImageView) findViewById( R.id.productImageView );
        img.setImageDrawable( device.getPhoto(false) );
    }

    /**
     * Enables or disables the add and remove buttons through `enableTxtAndBtn` and redraws the
     * controller rows, whose clickability depends on the online state.
     */
    protected void setOnLine( boolean inOnLine )
    {
        enableTxtAndBtn( inOnLine );
        mControllersAdapter.notifyDataSetChanged();
    }

    /**
     * A one-shot `skipOnResume` flag bypasses the whole refresh once. Otherwise a pending push
     * triggers a name check, the inventory flag is cleared so data-dependent sections hide,
     * offline relays get their buttons disabled, and `checkDifferences` decides whether to write
     * the name or re-identify.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        if (App.getInstance().pushHasBeenReceived)
            handleDeviceUpdate();
        inventoryHasBeenDone = false;
        updateUI();
        if (!device.communicationData.isOnline()) {
            setOnLine(false);
        }
        checkDifferences();
    }

    /**
     * Compares three copies of the relay: the cache (edited values), the live device and, when it
     * exists, the last saved device. `nameHasChanged` means the cache name differs from the live
     * name. `deviceHasChanged` compares the cache name with the last saved name, or with the live
     * name when there is no saved copy. Example: no saved copy, cache "Garden", live "Relay": both
     * flags are true, the cache is saved as current, and the name is written once the IJC update
     * ends or right away.
     */
    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();
        boolean nameHasChanged = false;
        boolean deviceHasChanged = false;
        if( !DataManager.getInstance().getDeviceCache( device ).generalData.getName().equals( device.generalData.getName() ) )
            nameHasChanged = true;
        if( DataManager.getInstance().getLastDevice( device ) != null ? !DataManager.getInstance().getDeviceCache( device ).generalData.getName().equals( DataManager.getInstance().getLastDevice( device ).generalData.getName() ) : !DataManager.getInstance().getDeviceCache( device ).generalData.getName().equals( device.generalData.getName() ) )
            deviceHasChanged = true;
        // When the cache already matches the live device, the current copy is dropped, so later
        // comparisons fall back to the device's own data.
        if( nameHasChanged )
            DataManager.getInstance().saveCurrent( DataManager.getInstance().getDeviceCache( device ) );
        else
            DataManager.getInstance().dropCurrent( device );
        if( deviceHasChanged )
        {
            // The IJC update needs a compatible device and a non-empty user token. The success and
            // error callbacks behave the same, so the name is still written to an online relay
            // when that update fails.
            if (DataManager.getInstance().getDeviceCache(device).isIJCCompatible() && !App.getInstance().getUserToken().isEmpty()) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        //SUCCESS
                        if (device.communicationData.isOnline())
                            ecritLeNom();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        //ERROR
                        if (device.communicationData.isOnline())
                            ecritLeNom();
                    }
                });
            }
            else if( device.communicationData.isOnline() )
            {
                ecritLeNom();
            }
        }
        else if( device.communicationData.isOnline() )
        {
            // Reached only when a saved copy exists and matches the cache but the live device
            // differs. Example: saved "A", cache "A", live "B" writes "A". With no name
            // difference, the relay is simply re-identified.
            if( nameHasChanged )
                ecritLeNom();
            else
            {
                FaisIdentification();
            }
        }
    }

    /**
     * The add and remove buttons follow `inEnable` only when the relay is reached over the network
     * link. On any other link they stay disabled whatever is passed.
     */
    protected void enableTxtAndBtn( boolean inEnable )
    {
        if(this.device.communicationData.isByNet()) {
            mAddButton.setEnabled(inEnable);
            mRemoveButton.setEnabled(inEnable);
        }
        else
        {
            mAddButton.setEnabled(false);
            mRemoveButton.setEnabled(false);
        }
    }

    /**
     * Derives the icon state for a controller row. Watering products are off when their off-state
     * is non-zero, in progress when a station is running, and on otherwise. Agricultural and
     * master-valve products start from off and scan each output. An output whose off-state is 0
     * makes the result on, and the first such output with remaining time returns in progress.
     * Example: off-states [1,0,0] with remaining [0,0,5] gives in progress at the third output.
     * Zero outputs gives off. Any other kind gives undefined.
     */
    private ProductStatus getStatusForProduct(Product product) {

        if(product.isWateringProduct()) {
            if (product.irrigationStatusData.getOffState() > 0) {
                return ProductStatus.off;
            } else if (product.irrigationStatusData.getEncoursStation() > 0){
                return ProductStatus.inProgress;
            }
            else
            {
                return ProductStatus.on;
            }
        }
        else if (product.isAgricultural()) {

            ProductStatus status = ProductStatus.off;
            for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
                if (product.agriculturalStatusData.getOffState(i) == 0) {
                    status = ProductStatus.on;
                    if (product.agriculturalStatusData.getDureeRestante(i) > 0)
                        return ProductStatus.inProgress;
                }
            }
            return status;
        }
        else if (product.isMasterValve()) {
            ProductStatus status = ProductStatus.off;
            for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
                if (product.masterValveStatusData.getOffState(i) == 0) {
                    status = ProductStatus.on;
                    if (product.masterValveStatusData.getDureeRestante(i) > 0)
                        return ProductStatus.inProgress;
                }
            }
            return status;
        }
        else {
                return ProductStatus.undefined;
        }
    }

    /**
     * Bound from the layout or the toolbar menu. The view argument is not used, so passing null is
     * allowed.
     */
    public void onClickInfo( View view )
    {
        clickInfo();
    }

    @Override
    public void enableView( View inView, boolean inEnabled )
    {
        inView.setEnabled( inEnabled );
    }

    /**
     * Code 4342 is the controller screen started from `handleSection2ListClick`, which left
     * `device` pointing at that controller. On return, the relay is looked up again from the
     * `localOrgProduct` snapshot. The activity closes when there is no snapshot or the manager no
     * longer knows the relay.
     */
    @Override
    protected void onActivityResult( int inRequestCode, int inResultCode, Intent inIntent )
    {
        super.onActivityResult(inRequestCode, inResultCode, inIntent);
        if (inRequestCode == BORNE_ACTIVITY) {
            if (inResultCode == 291) {
                showDetectTimeoutPopup();
            }
        } else if (inRequestCode == 4342) {
            if (localOrgProduct != null) {
                device = DataManager.getInstance().getDevice(localOrgProduct);
                if (device == null) {
                    finish();
                    return;
                }
            } else
                finish();
        }
    }

    /**
     * Shown when the detection screen reports no battery modules. The positive button is
     * recoloured after `show()` because the button only exists once the dialog is displayed.
     */
    protected void showDetectTimeoutPopup()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( mThisActivity );
        alert.setTitle( getString( R.string.noBatteryModulesFoundTitle ) );
        alert.setMessage(getString(R.string.noBatteryModulesFoundMessage));
        alert.setPositiveButton( R.string.ok, null );
        AlertDialog alertDialog = alert.show();
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Offers dissociation only while the relay is online, and only for hybrid relays accessed
     * directly or for relays reached over the network link. In every other case the long press
     * does nothing.
     */
    public void handleSection2ListLongClick(final int position)
    {
        if(device.communicationData.isOnline()) {
            if (device.isHybridProduct() && !device.isAsynchronouslyAccessed()) {
                showDissociatePopup(position);
            } else if (device.communicationData.isByNet()) {
                showDissociatePopup(position);
            }
        }
    }

    /**
     * The position indexes the relay's associated-device list and must match the row that was
     * pressed. Detection is paused while the dialog is open. Cancel and back-dismiss reschedule it
     * in 30 s; the confirm path leaves that to `Dissocie` and the inventory that follows. The
     * title prefers the last saved name over the current one.
     */
    private void showDissociatePopup(final int position) {
        if (DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)) == null)
            return;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        if (DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)) != null)
            alert.setTitle(DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName());
        else
            alert.setTitle(DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName());
        alert.setMessage(getString(R.string.areYouSureYouWantToDissociateThisDevice));
        alert.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dissocie(DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)).manufacturerData.getSN());
            }
        });
        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        });
        AlertDialog alertDialog = alert.show();
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Opens the screen of the controller at this row. Unknown controllers are ignored, disabled
     * ones show their dialog, and IJC-compatible controllers not yet persisted are ignored. The
     * `loraCellular` flag adds sync-age checks, and the warning popup's access button calls back
     * with false to skip them.
     */
    public void handleSection2ListClick(int position, boolean loraCellular){
        Product pProduct = DataManager.getInstance().getDevice(this.device.relayInventory.associatedDevices.get(position));
        if (pProduct == null)
            return;

        if (pProduct.disabled) {
            App.getInstance().getDisabledControllerDialog().show(mThisActivity, pProduct);
            return;
        }
        if (pProduct.isIJCCompatible() && !DataManager.getInstance().isDevicePersisted(pProduct))
            return;

        if (loraCellular)
        {
            // The age is the absolute difference between now and the last radio contact, in whole
            // minutes (`diffMillis / 60000`). Example: a contact 25 min 40 s ago gives `diff` =
            // 25. A timestamp of 0 means the module never talked to the relay, so access is
            // refused outright.
            long lastSync = WFBLUtils.getDateMillis(pProduct.communicationData.getLastRadioCommunication());
            GregorianCalendar now = new GregorianCalendar();
            long diffMillis = Math.abs(now.getTimeInMillis() - lastSync);
            long diff = diffMillis / (60 * 1000);

            if (lastSync == 0) {//Module jamais communiqué avec le relais
                showDeviceAccessImpossiblePopup(position);
                return;
            }
            //Pour les autres types de relais, limite de 10 minutes
            else if (this.device.manufacturerData.getType() != 8 && this.device.manufacturerData.getType() != 36 && this.device.manufacturerData.getType() != 15 && this.device.manufacturerData.getType() != 14
                    && this.device.manufacturerData.getType() != 12 && this.device.manufacturerData.getType() != 35 && this.device.manufacturerData.getType() != 37 && this.device.manufacturerData.getType() != 39
                    && this.device.manufacturerData.getType() != 40 && this.device.manufacturerData.getType() != 41) {
                //Si la dernière synchronisation est supérieure à 10 minutes
                if (diff > 10) {
                    showDeviceAccessWarningPopup(position);
                    return;
                }
            }
            // This one-day limit applies to every relay type, including those exempt from the
            // 10-minute check above. Example: a listed type last synced 25 minutes ago passes,
            // while an unlisted type with the same age gets the warning.
            if (diff > 1440) {//Plus d'une journée sans synchronisation (1440 = nombre de minutes dans une journée)
                showDeviceAccessWarningPopup(position);
                return;
            }
        }
        String pSn = pProduct.manufacturerData.getSN();

        // Iterates over a shallow copy of the manager's list, so changes to that list during the
        // loop do not disturb the iteration. Only the first product with a matching serial is
        // handled, because of the `break`.
        for (Product product : (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone()) {
            if( !product.manufacturerData.getSN().equals( pSn ) )
                    continue;
            if( device != null )
            {
                // The relay is cloned and its communication fields are copied into the clone
                // before `device` is overwritten. The link setup below and `onActivityResult` both
                // read the relay from this snapshot.
                localOrgProduct = device.clone();
                device.communicationData.copyFieldsTo( localOrgProduct.communicationData );
            }
            if( DataManager.getInstance().getDeviceCache( device ) != null )
                localCpyProduct = DataManager.getInstance().getDeviceCache( device ).clone();
            if( DataManager.getInstance().getLastDevice( device ) != null )
                localLastproduct = DataManager.getInstance().getLastDevice( device ).clone();
            // From here `device` is the controller, not the relay, until `onActivityResult`
            // restores it. Anything that runs in between sees the controller.
            device = DataManager.getInstance().getDevice( product );
            if (device == null)
                return;
            Intent intent = App.getControllerViewIntent(mThisActivity, device);

            // Non-Bluetooth controllers get a fresh link chosen by software major version: 4 and
            // above use HTTP, lower versions use XML. For types 242 and 250 the parent's version
            // decides instead. Example: a parent major version of 3 yields an XML link.
            if (!product.isBluetooth()) {
                product.SetHTTPLink(null);
                product.SetXMLLink(null);
                if (product.manufacturerData.getType() == 242 || product.manufacturerData.getType() == 250)
                {
                    if (product.generalData.getParentMajorVSoft() >= 4)
                        product.SetHTTPLink(new HTTP_BaseLink());
                    else
                        product.SetXMLLink(new XML_BaseLink());
                } else {
                    if (product.manufacturerData.getMajorVSoft() >= 4)
                        product.SetHTTPLink(new HTTP_BaseLink());
                    else
                        product.SetXMLLink(new XML_BaseLink());
                }
            } else if (product.isHybridProduct()) {
                // Bluetooth hybrid controllers always use HTTP. They inherit the relay's Bluetooth
                // device as parent only when the relay itself is reached by Bluetooth; otherwise
                // both Bluetooth references are cleared.
                product.SetHTTPLink(new HTTP_BaseLink());
                if( localOrgProduct.communicationData.isByBluetooth() )
                    product.communicationData.setParentBluetoothDevice( localOrgProduct.communicationData.getBluetoothDevice() );
                else
                {
                    product.communicationData.setBluetoothDevice( null );
                    product.communicationData.setParentBluetoothDevice( null );
                }
            }
            // The controller is marked as reached through this relay, taking the relay's serial
            // and online state, so the controller screen routes its traffic through the parent.
            product.generalData.setParentSN(localOrgProduct.manufacturerData.getSN());
            if( localOrgProduct.communicationData.isOnline() )
                product.communicationData.setOnline();
            else
                product.communicationData.setOffLine();
            product.communicationData.setByParent( true );
            App.getInstance().mbFromHandleClick = true;
            startActivityForResult( intent, 4342 );
            mThisActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
            break;
        }
    }

    /**
     * The add-module row opens the detection screen only while the relay is online over the
     * network link, which is the same condition that makes the row green. The position is ignored
     * because the section has a single row.
     */
    public void handleSection3ListClick( int position )
    {
        if( device.communicationData.isOnline() )
        {
            if( device.communicationData.isByNet() ) {
                startActivityForResult(new Intent(mThisActivity, BorneDetectActivity.class), BORNE_ACTIVITY);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * Sends the synchronization SMS for the relay through `Networking`. Success and failure each
     * play a sound, clear the busy indicator and show a check or cross popup, the failure one with
     * a no-internet message.
     */
    public void handleSection1ListClick( int position )
    {
        showBusy( true );
        Networking.sendSMS(mThisActivity, device, 0, new Runnable() {
            @Override
            public void run() {
                SoundPlayer.getInstance().playSound(true);
                showBusy( false );
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
            }
        }, new Runnable() {
            @Override
            public void run() {
                SoundPlayer.getInstance().playSound(false);
                showBusy( false );
                App.getInstance().getInfoManager().showPopupCross( mThisActivity, getString( R.string.errorInternetNotAvailable ));
            }
        });
    }

    /**
     * The message combines the formatted last radio contact with the sync warning. The access
     * button re-enters `handleSection2ListClick` with `loraCellular` false, so the age checks are
     * skipped the second time. Cancel just closes the dialog.
     */
    private void showDeviceAccessWarningPopup( final int position )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( mThisActivity );

        if (DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)) != null)
            alert.setTitle( DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName() );
        else
            alert.setTitle(DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName());
        String pDate = WFBLUtils.getRepresentation( WFBLUtils.getDateMillis(DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)).communicationData.getLastRadioCommunication()));
        alert.setMessage( getString( R.string.lastCommunicationDetails, pDate ) + " " + getString(R.string.syncWarning));
        alert.setPositiveButton( R.string.access, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which )
            {
                handleSection2ListClick( position, false );
            }
        });
        alert.setNegativeButton( R.string.annuler, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        });
        AlertDialog alertDialog = alert.show();
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Shown when the controller has no recorded radio contact. Unlike the warning popup, it offers
     * no way through, only OK.
     */
    private void showDeviceAccessImpossiblePopup( final int position ) {
        AlertDialog.Builder alert = new AlertDialog.Builder( mThisActivity );

        if (DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)) != null)
            alert.setTitle( DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName() );
        else
            alert.setTitle(DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position)).generalData.getName());
        String errorMessage = getString( R.string.yourDeviceNeverCommunicatedWithItsRelay );
        String syncMessage = getString(R.string.pleaseWaitForSync);
        alert.setMessage(errorMessage + " " + syncMessage);
        alert.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        });
        AlertDialog alertDialog = alert.show();
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Pauses detection and, for directly accessed relays only, requests an inventory with the busy
     * indicator shown. For asynchronous relays, calling this only cancels the pending detection.
     */
    protected void FaisInventaire()
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if( !device.isAsynchronouslyAccessed() ) {
            showBusy(true);
            device.inventory();
        }
    }

    /**
     * Always cancels the pending detection first. Directly accessed relays get an identification
     * request. Asynchronous relays instead ask the server for a module inventory with `{"data":
     * true}`. The success callback leaves the busy indicator on; only the error callback clears it
     * here and plays the failure sound.
     */
    protected void FaisIdentification()
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if( !device.isAsynchronouslyAccessed() ) {
            showBusy(true);
            device.identification();
        }
        else {
            showBusy( true );
            JSONObject json = new JSONObject();
            try {
                json.put( "data", true );
            } catch (JSONException e) {
            }

            Networking.getAsynchronousModuleInventory(device, json, new Runnable() {
                @Override
                public void run() {
                    //SUCCESS
                }
            }, new Runnable() {
                @Override
                public void run() {
                    //ERROR
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                }
            });
        }
    }

    /**
     * Writes the cached name to the relay. Detection is cancelled in every case, but the write and
     * busy indicator happen only for directly accessed relays.
     */
    @Override
    protected void ecritLeNom()
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * Queues the serial as a dissociation (`mbAssociation` false) on the shared command and sends
     * the whole command. Serials added before the next inventory event are sent again with it,
     * because only that event resets the command.
     */
    protected void Dissocie(String sn)
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if( !device.isAsynchronouslyAccessed() ) {
            showBusy(true);
            mAssociationToDo.mbAssociation = false;
            mAssociationToDo.mTblAssocieDissocie.add( sn );
            device.dissociation( mAssociationToDo );
        }
    }

    /**
     * Redraws every section from the current relay state. The counter reads "devices (n/max)".
     * Example: 3 associated out of 16 gives "(3/16)", and zero associated shows the no-module text
     * instead. The dashboard appears only after an inventory, for asynchronous relays, and for
     * users with dashboard access.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        mEnteteTextView.setText( DataManager.getInstance().getDeviceCache( device ).generalData.getName() );
        mOverviewAdapter.notifyDataSetChanged();
        mControllersAdapter.notifyDataSetChanged();
        mAddControllerAdapter.notifyDataSetChanged();

        int deviceNb = device.relayInventory.associatedDevices.size();
        if(deviceNb == 0)
            infoTextView.setText(getString(R.string.aucunmoduleassocie));
        else
            infoTextView.setText(getString(R.string.devices) + " (" + String.valueOf(deviceNb) + "/" + String.valueOf(device.relayInventory.getMaxRadioProducts()) + ")");

        if(inventoryHasBeenDone && device.isAsynchronouslyAccessed() && new User(App.getInstance().getUserJSON()).hasDashboardAccess()) {
            mSection2Title.setVisibility(View.VISIBLE);
            mSection2List.setVisibility(View.VISIBLE);
        } else {
            mSection2Title.setVisibility(View.GONE);
            mSection2List.setVisibility(View.GONE);
        }

        // For the listed relay types this method leaves the add-module row's visibility as it is.
        // Other types hide the row when the relay is full. Example: a maximum of 8 with 8
        // associated hides it, and 7 shows it.
        if (device.manufacturerData.getType() == 5 || device.manufacturerData.getType() == 13 || device.manufacturerData.getType() == 8 || device.manufacturerData.getType() == 36 || device.manufacturerData.getType() == 15 || device.manufacturerData.getType() == 14 ||
                device.manufacturerData.getType() == 16 || device.manufacturerData.getType() == 17 || device.manufacturerData.getType() == 19 || device.manufacturerData.getType() == 20
                || device.manufacturerData.getType() == 12 || device.manufacturerData.getType() == 35 || device.manufacturerData.getType() == 37 || device.manufacturerData.getType() == 39
                || device.manufacturerData.getType() == 40 || device.manufacturerData.getType() == 41) {
            //Pour ces types de relais, la visibilité de la section d'ajout de module n'est pas modifiée ici
        }else if (deviceNb == device.relayInventory.getMaxRadioProducts())//Si on a le max de modules de la borne
            mSection4List.setVisibility(View.GONE);
        else
            mSection4List.setVisibility(View.VISIBLE);

        updateState();
    }


    /**
     * Refreshes the RSSI and battery icons and the status text. The pending status-string refresh
     * is removed before being re-posted 1.5 s later, so at most one is queued. Battery-powered
     * relays also get a battery check.
     */
    private void updateState()
    {
        if( mRssiImageView != null )
                updateRssiImage( device, mRssiImageView );
        if( mBatteryImageView != null )
                updateBatteryImage( device, mBatteryImageView );
        String txt = Utilitaires.ChaineStatut( device );
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText( txt );
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);
        if( device.isBattery() )
            checkBattery();

    }

    /**
     * Used after a push notification. When the relay is online and its cached name differs from
     * the live one, the cached name is written.
     */
    @Override
    protected void handleDeviceUpdate()
    {
        if( device.communicationData.isOnline() ) {
            if( !DataManager.getInstance().getDeviceCache( device ).generalData.getName().equals( device.generalData.getName() ) ) {
                ecritLeNom();
            }
        }
    }

    /**
     * Ignores events while not resumed or for products other than this relay. Each case either
     * redraws, starts a follow-up request, or merges an inventory result into the cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent inProductEvent)
    {
        super.onProductEvent(inProductEvent);
        if (!isResumed || !inProductEvent.product.equals(device))
            return;
        switch (inProductEvent.type) {
            case 15: // nom changé
                updateUI();
                break;
            case 3: // identification
                onProductIdentification();
                break;
            case 4:// Item Inventaire récupéré (fin OK)
                device.handleInventoryUpdate();
                mAssociationToDo = new CommandeAssociation();
                mSelectedArray.clear();
                boolean nameCopy = false;

                // `nameCopy` is true only when a saved copy exists and its name matches the live
                // device, meaning the saved name has already reached the device.
                if(DataManager.getInstance().getLastDevice(device) != null && !device.generalData.isNameDifferent(DataManager.getInstance().getLastDevice(device).generalData.getName()))
                    nameCopy = true;

                // With a saved copy, the saved fields overwrite the cache so pending edits
                // survive. Status and IP address are then taken from the live device, because the
                // saved copy's may be stale.
                if( DataManager.getInstance().getLastDevice( device ) != null )
                {
                    DataManager.getInstance().getLastDevice( device ).copyFieldsTo( DataManager.getInstance().getDeviceCache( device ) );
                    //Recopier les données d'etats du device dans le device du cache
                    device.copyStatusTo( DataManager.getInstance().getDeviceCache( device ) );

                    DataManager.getInstance().getDeviceCache( device ).communicationData.setIPAddress( device.communicationData.getIPAddress() );
                    IJCSyncAfterRead(nameCopy);
                }
                else {
                    checkProductUpdate(device);
                    // The name difference is computed before the live fields are copied into the
                    // cache, so it compares the values from before the copy. The just-created flag
                    // is set at most once. Both branches then run the IJC sync.
                    boolean pNameDiff =  !DataManager.getInstance().getDeviceCache( device ).generalData.getName().equals( device.generalData.getName() );
                    //Recopier les données d'etats du device dans le device du cache
                    device.copyFieldsTo( DataManager.getInstance().getDeviceCache( device ) );
                    device.copyStatusTo( DataManager.getInstance().getDeviceCache( device ) );
                    if (pNameDiff && !device.generalData.isJustCreated()) {
                        device.generalData.setJustCreated(true);
                        IJCSyncAfterRead(nameCopy);
                    }
                    else
                    {
                        IJCSyncAfterRead(nameCopy);
                    }
                }

                showBusy( false );
                // The flag is set before `updateUI` so the redraw already shows the dashboard and
                // status icons. The next detection is scheduled 30 s later.
                inventoryHasBeenDone = true;

                updateUI();
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;
            case 2: // demande de clé
                askForKey(inProductEvent.body.getInt("key"), device);
                break;
            case 1: // connexion perdue
                SoundPlayer.getInstance().playSound(false);
                showBusy( false );
                // The lost-connection message is shown once, guarded by `mWarningTold`; later
                // losses only play the sound and redraw.
                if( !mWarningTold ) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                if (App.getInstance().pushHasBeenReceived)
                    handleDeviceUpdate();
                updateUI();
                break;
            case 6: // produit connecté
                Networking.IJCReportModuleDatasSent(device);
                FaisIdentification();
                break;
        }
    }


    /**
     * Backs the synchronization section with a single fixed row: a bold, centred, green title with
     * every icon and the click view hidden. The product passed in is stored but not read.
     */
    private class SynchronizationAdapter extends ArrayAdapter<String> {

        private Context mContext;

        private Product mProduct;

        public SynchronizationAdapter(@NonNull Context context, int resourceId, Product product) {
            super(context, resourceId);
            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            return 1;
        }


        private class Holder {
            ImageView ivProduct;
            ImageView ivParent;
            TextView tvTitle;
            TextView tvBadge;
            ImageView ivBattery;
            ImageView ivLoraStatus;
            View vClick;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View rowView;
            final Holder holder;
            // Standard holder pattern: views are looked up once when a row is inflated and fetched
            // from the tag when the row is recycled.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                rowView = inflater.inflate(R.layout.borne_listitem, parent, false);
                holder.ivProduct = rowView.findViewById(R.id.productImageView);
                holder.ivParent = rowView.findViewById(R.id.parentImageView);
                holder.ivLoraStatus = rowView.findViewById(R.id.loraStatusImageView);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.titleTextView);
                holder.ivBattery = (ImageView) rowView.findViewById(R.id.batteryImageView);
                holder.tvBadge = rowView.findViewById(R.id.badgeTextView);
                holder.vClick = rowView.findViewById(R.id.clickView);
                holder.tvTitle.setTypeface(holder.tvTitle.getTypeface(), Typeface.BOLD);
                rowView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
                rowView = convertView;
            }
            holder.ivProduct.setVisibility(View.GONE);
            holder.ivParent.setVisibility(View.GONE);
            holder.tvTitle.setText(getString(R.string.synchronization));
            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
            holder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.ivBattery.setVisibility(View.GONE);
            holder.ivLoraStatus.setVisibility(View.GONE);
            holder.tvBadge.setVisibility(View.GONE);
            holder.vClick.setVisibility(View.GONE);

            return rowView;
        }
    }

    /**
     * Backs the add-module section with a single row. The title is green only while the relay is
     * online over the network link, the same condition `handleSection3ListClick` requires, and
     * grey otherwise.
     */
    private class AddControllerAdapter extends ArrayAdapter<String> {

        private Context mContext;

        private Product mProduct;

        public AddControllerAdapter(@NonNull Context context, int resourceId, Product product) {
            super(context, resourceId);
            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            return 1;
        }


        private class Holder {
            ImageView ivProduct;
            ImageView ivParent;
            TextView tvTitle;
            TextView tvBadge;
            ImageView ivBattery;
            ImageView ivLoraStatus;
            View vClick;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View rowView;
            final Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                rowView = inflater.inflate(R.layout.borne_listitem, parent, false);
                holder.ivProduct = rowView.findViewById(R.id.productImageView);
                holder.ivParent = rowView.findViewById(R.id.parentImageView);
                holder.ivLoraStatus = rowView.findViewById(R.id.loraStatusImageView);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.titleTextView);
                holder.ivBattery = (ImageView) rowView.findViewById(R.id.batteryImageView);
                holder.tvBadge = rowView.findViewById(R.id.badgeTextView);
                holder.vClick = rowView.findViewById(R.id.clickView);
                rowView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
                rowView = convertView;
            }
            holder.ivProduct.setVisibility(View.GONE);
            holder.ivParent.setVisibility(View.GONE);
            holder.tvTitle.setText(getString(R.string.ajoutermodule));
            if(device.communicationData.isOnline() && device.communicationData.isByNet())
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
            else
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
            holder.ivBattery.setVisibility(View.GONE);
            holder.ivLoraStatus.setVisibility(View.GONE);
            holder.tvBadge.setVisibility(View.GONE);
            holder.vClick.setVisibility(View.GONE);

            return rowView;
        }
    }

    /**
     * Backs the dashboard section with one row per key of the relay's asynchronous overview JSON.
     * `getCount` reloads that JSON and `getView` reads it by position, so rows follow the key
     * order returned by `names()`.
     */
    private class OverviewAdapter extends ArrayAdapter<String> {

        private Context mContext;

        private JSONObject statusJSON;

        private Product mProduct;

        public OverviewAdapter(@NonNull Context context, int resourceId, Product product) {
            super(context, resourceId);

            mContext = context;
            mProduct = product;

            statusJSON = mProduct.getAsynchronousRelayOverviewStatusJSON();
        }

        /**
         * Returns 0 unless the same three conditions that make the section visible in `updateUI`
         * hold, so a hidden section never builds rows.
         */
        @Override
        public int getCount() {
            if(inventoryHasBeenDone && device.isAsynchronouslyAccessed() && new User(App.getInstance().getUserJSON()).hasDashboardAccess()) {
                statusJSON = mProduct.getAsynchronousRelayOverviewStatusJSON();
                // names() is null for an empty object
                return statusJSON.names() == null ? 0 : statusJSON.names().length();
            }
            else
                return 0;
        }

        private class Holder {
            View container;
            ImageView imageView;
            TextView tvTitle;
            TextView tvContent;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View rowView;
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                rowView = inflater.inflate(R.layout.dashboard_bst_listitem, parent, false);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
                holder.tvContent = (TextView) rowView.findViewById(R.id.tvContent);
                holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);

                rowView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
                rowView = convertView;
            }
            try {
                // The position indexes the key array from the JSON object that `getCount` loaded
                // last. Each known key sets its title, value and a green-tinted icon, and each
                // drawable is mutated before tinting.
                String key = (String) statusJSON.names().get(position);
                switch(key){
                    case "connectedModules":
                        holder.tvTitle.setText(getString(R.string.connectedModules));
                        holder.tvContent.setText(statusJSON.optString(key));
                        Drawable drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.picto_module);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                    case "lowBatteryModules":
                        holder.tvTitle.setText(getString(R.string.lowBattery));
                        holder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.picto_battery);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                    case "numberOfAlerts":
                        holder.tvTitle.setText(getString(R.string.exceededThresholds));
                        holder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.picto_threshold);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                    case "leakAlertModules":
                        holder.tvTitle.setText(getString(R.string.waterLeaks));
                        holder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.picto_leak);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                    case "currentDailyConsumption":
                        holder.tvTitle.setText(getString(R.string.currentDailyConsumption));
                        double dValue = statusJSON.optDouble(key);
                        // Values of 1 or more are shown in cubic metres; smaller ones are
                        // multiplied by 1000 and shown in litres, after any unit-system
                        // conversion. Example: 0.35 shows as 350.0 L and 2.0 as 2.0 m³.
                        if( dValue >= 1) {
                            holder.tvContent.setText(String.format("%.1f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(dValue)) + " " + Input.SensorUnit.cubicMeter.toString() );
                        } else {
                            holder.tvContent.setText( String.format( "%.1f", Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded( dValue*1000 ) ) + " " + Input.SensorUnit.liter.toString() );
                        }
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.picto_conso);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                    case "immediateConsumption":
                        holder.tvTitle.setText(getString(R.string.immediateFlow));
                        dValue = statusJSON.optDouble(key);
                        // The same split is used for instantaneous flow, but with two decimals and
                        // a per-hour suffix. Example: 0.0125 shows as 12.50 L/h.
                        if( dValue >= 1) {
                            holder.tvContent.setText(String.format("%.2f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(dValue)) + " " + Input.SensorUnit.cubicMeter.toString() + "/" + App.getInstance().getString( R.string.compactHour ));
                        } else {
                            holder.tvContent.setText( String.format( "%.2f", Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded( dValue*1000 ) ) + " " + Input.SensorUnit.liter.toString()+ "/" + App.getInstance().getString( R.string.compactHour )  );
                        }
                        drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.sprinkler);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.imageView.setImageDrawable(drawable);
                        break;
                }
            } catch (JSONException e) {

            }

            return rowView;
        }
    }

    /**
     * Backs the controller section with one row per associated device of the relay. Each row
     * resolves its product through `DataManager` on every bind.
     */
    private class ControllersAdapter extends ArrayAdapter<String> {

        private Context mContext;

        private Product mProduct;


        public ControllersAdapter(@NonNull Context context, int resourceId, Product product) {
            super(context, resourceId);

            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            // Any missing link in the chain gives 0 rows, so a relay without inventory shows an
            // empty section.
            if(mProduct == null || mProduct.relayInventory == null || mProduct.relayInventory.associatedDevices == null)
                return 0;
            return mProduct.relayInventory.associatedDevices.size();
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivParent;
            TextView tvTitle;
            TextView tvBadge;
            ImageView ivBattery;
            ImageView ivLoraStatus;
            ImageView ivProductStatus;
            ImageView ivProductStatus2;
            RelativeLayout rlProductStatus;
            View vClick;
            ImageView ivDisabled;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View rowView;
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                rowView = inflater.inflate(R.layout.borne_listitem, parent, false);
                holder.ivProduct = rowView.findViewById(R.id.productImageView);
                holder.ivParent = rowView.findViewById(R.id.parentImageView);
                holder.ivLoraStatus = rowView.findViewById(R.id.loraStatusImageView);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.titleTextView);
                holder.ivBattery = (ImageView) rowView.findViewById(R.id.batteryImageView);
                holder.tvBadge = rowView.findViewById(R.id.badgeTextView);
                holder.vClick = rowView.findViewById(R.id.clickView);
                holder.ivDisabled = rowView.findViewById(R.id.disabledImageView);
                holder.ivProductStatus = rowView.findViewById(R.id.productStatusImageView);
                holder.ivProductStatus2 = rowView.findViewById(R.id.productStatus2ImageView);
                holder.rlProductStatus = rowView.findViewById(R.id.layoutStatusProduct);
                rowView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
                rowView = convertView;
            }

            // A saved copy means the controller has pending changes. The badge is then shown and
            // the title uses the saved name.
            final Product pProduct = DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position));
            final Product pProductSave = DataManager.getInstance().getLastDevice(mProduct.relayInventory.associatedDevices.get(position));
            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
            if(pProduct != null){
                if(pProductSave != null){
                    holder.tvBadge.setVisibility(View.VISIBLE);
                    holder.tvTitle.setText(pProductSave.generalData.getName());
                }else{
                    holder.tvBadge.setVisibility(View.GONE);
                    holder.tvTitle.setText(pProduct.generalData.getName());
                }
                holder.ivParent.setImageDrawable(mProduct.getPhoto(true));
                // Disabled controllers and IJC-compatible controllers not yet persisted both get
                // non-clickable rows without battery, LoRa or status icons. Only disabled ones
                // show the disabled marker.
                if (pProduct.disabled) {
                    holder.ivBattery.setVisibility(View.INVISIBLE);
                    holder.ivLoraStatus.setVisibility(View.GONE);
                    holder.vClick.setClickable(false);
                    holder.ivDisabled.setVisibility(View.VISIBLE);
                    holder.rlProductStatus.setVisibility(View.GONE);
                } else if (pProduct.isIJCCompatible() && !DataManager.getInstance().isDevicePersisted( pProduct )) {
                    holder.ivBattery.setVisibility(View.INVISIBLE);
                    holder.ivLoraStatus.setVisibility(View.GONE);
                    holder.vClick.setClickable(false);
                    holder.ivDisabled.setVisibility(View.GONE);
                    holder.rlProductStatus.setVisibility(View.GONE);
                } else if (mProduct.manufacturerData.getType() == 1 || mProduct.manufacturerData.getType() == 9){
                    holder.ivBattery.setVisibility(View.INVISIBLE);
                    holder.ivLoraStatus.setVisibility(View.GONE);
                    holder.ivDisabled.setVisibility(View.GONE);
                } else{
                    // Battery, status and LoRa details appear only after an inventory. The battery
                    // icon needs both a recorded radio contact and battery power.
                    if(inventoryHasBeenDone) {
                        long lastSync = WFBLUtils.getDateMillis(DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position)).communicationData.getLastRadioCommunication());

                        if(lastSync != 0 && pProduct.isBattery()) {
                            updateBatteryImage(position, holder.ivBattery);
                            holder.ivBattery.setVisibility(View.VISIBLE);
                        } else {
                            holder.ivBattery.setVisibility(View.INVISIBLE);
                        }

                        // Status icons need a watering, agricultural or master-valve controller
                        // under a cellular, asynchronously accessed relay, and a user with
                        // dashboard access. `getStatusForProduct` picks the icon pair.
                        if ((pProduct.isWateringProduct() || pProduct.isAgricultural() || pProduct.isMasterValve()) && mProduct.isCellular() && mProduct.isAsynchronouslyAccessed()
                                && new User(App.getInstance().getUserJSON()).hasDashboardAccess()) {
                            ProductStatus pStatus = getStatusForProduct(pProduct);
                            holder.rlProductStatus.setVisibility(View.VISIBLE);
                            if (pStatus == ProductStatus.off) {
                                holder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecross));
                                holder.ivProductStatus.getDrawable().mutate();
                                holder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                                holder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.cross_alone));
                                holder.ivProductStatus2.getDrawable().mutate();
                                holder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                            } else if(pStatus == ProductStatus.inProgress) {
                                holder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_aloneprog));
                                holder.ivProductStatus.getDrawable().mutate();
                                holder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                                holder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.prog_alone));
                                holder.ivProductStatus2.getDrawable().mutate();
                                holder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                            } else if(pStatus == ProductStatus.on) {
                                holder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
                                holder.ivProductStatus.getDrawable().mutate();
                                holder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                                holder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
                                holder.ivProductStatus2.getDrawable().mutate();
                                holder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                            }
                        } else {
                            holder.rlProductStatus.setVisibility(View.GONE);
                        }

                        updateLoRaStatus(mProduct, position, holder.ivLoraStatus);
                        holder.ivLoraStatus.setVisibility(View.VISIBLE);
                        holder.vClick.setClickable(true);
                        // The click handler reads the title when clicked, so the popup shows
                        // whichever name, saved or current, the row displays.
                        final Holder holder1 = holder;
                        holder.vClick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View inView) {
                                showDialogTimeStatusDetailsPopup(position, holder1.tvTitle.getText().toString());
                            }
                        });
                    } else {
                        holder.ivBattery.setVisibility(View.INVISIBLE);
                        holder.ivLoraStatus.setVisibility(View.GONE);
                        holder.vClick.setClickable(false);
                        holder.rlProductStatus.setVisibility(View.GONE);
                    }
                    holder.ivDisabled.setVisibility(View.GONE);
                }
                holder.ivProduct.setImageDrawable(DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position)).getPhoto(true));
                holder.ivProduct.setVisibility(View.VISIBLE);
                holder.ivParent.setVisibility(View.VISIBLE);

            }
            else{
                holder.ivProduct.setImageDrawable(null);
                holder.ivParent.setImageDrawable(null);
                holder.ivLoraStatus.setVisibility(View.GONE);
                holder.tvTitle.setText("");
                holder.ivBattery.setVisibility(View.INVISIBLE);
                holder.tvBadge.setVisibility(View.GONE);
                holder.ivDisabled.setVisibility(View.GONE);
                holder.rlProductStatus.setVisibility(View.GONE);
                holder.vClick.setOnClickListener(null);
                holder.vClick.setClickable(false);
            }

            return rowView;
        }

        /**
         * The LoRa status icon comes from the associated device at the given index in the given
         * relay's inventory.
         */
        protected void updateLoRaStatus( Product inRelay, int inRadioIdx, ImageView inLoRaStatusImageView )
        {
            inLoRaStatusImageView.setImageDrawable( DataManager.getInstance().getDevice(inRelay.relayInventory.associatedDevices.get( inRadioIdx )).getLoraStatus().getImage() );
        }

        /**
         * Battery alerts show an animated drawable that is started right away. Otherwise the
         * drawable is resolved by name from the level: a level of 3 looks up "battery3".
         * `getIdentifier` returns 0 when no such resource exists, which clears the background. The
         * `GONE` set on alerts is overridden by the caller, which makes the view visible
         * afterwards.
         */
        protected void updateBatteryImage(int position, ImageView inBatteryImageView)
        {
            Product pProduct = DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position));
            if( pProduct.isBattery()) {

                pProduct.generalData.setBatteryVoltage(DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position)).generalData.getBatteryVoltage());
                int pResId = 0;
                boolean pAnim = false;
                if( pProduct.isBatteryAlert() ) {
                    inBatteryImageView.setVisibility(View.GONE);
                    pResId = R.drawable.batteryalert_animation;
                    pAnim = true;
                } else {
                    String nBatteryName = "battery" + String.valueOf( pProduct.getBatteryLevel());
                    pResId = mThisActivity.getResources().getIdentifier(nBatteryName, "drawable", mThisActivity.getPackageName());
                }

                inBatteryImageView.setBackgroundResource( pResId );
                if( pAnim )
                    ((AnimationDrawable)inBatteryImageView.getBackground()).start();

            }
            else
                inBatteryImageView.setBackgroundResource( 0 );
        }

        /**
         * Shows the last radio contact of the module at this row, or the never-communicated text
         * when the timestamp is 0. The row title passed in becomes the dialog title.
         */
        protected void showDialogTimeStatusDetailsPopup(int position, String relayString)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
            alert.setTitle( relayString );
            long lastSync = WFBLUtils.getDateMillis(DataManager.getInstance().getDevice(mProduct.relayInventory.associatedDevices.get(position)).communicationData.getLastRadioCommunication());
            if(lastSync != 0){
                alert.setMessage(getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(lastSync)));
            }
            else{
                alert.setMessage(getString(R.string.yourDeviceNeverCommunicatedWithItsRelay));
            }
            alert.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                }
            });
            AlertDialog alertDialog = alert.show();
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        }
    }
    /**
     * Row states produced by `getStatusForProduct`. The adapter draws distinct icon pairs for
     * `off`, `inProgress` and `on`.
     */
    public enum ProductStatus
    {
        off,
        on,
        inProgress,
        undefined
    }
}
