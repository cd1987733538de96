/*
 * Shows one relay station product (the inherited `device`) and the modules associated with it, in
 * a sectioned RecyclerView grid built by IrrigationStationRecyclerViewAdapter. Polling through
 * mStatusDetectHandler and the refresh gesture ask the device for an inventory or an
 * identification, and the answers come back as ProductEvent objects on the main thread. An
 * inventory event (type 4) syncs the DataManager cache, sets inventoryHasBeenDone and calls
 * updateUI, which reveals the input, dashboard and module sections; onResume clears the flag
 * again. Tapping a module or an input saves the station in localOrgProduct, points `device` at the
 * module and starts a child screen with request code 4342, whose result restores the station.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.utils.Utils;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationStationActivity extends WFBLActivity
{
    /**
     * Copy of the station taken just before `device` is switched to a module in
     * handleInventoryDeviceClick or handleInputClick. The module gets its parent serial number,
     * online state and Bluetooth parent from this copy, and onActivityResult for request 4342
     * looks the station up again from it. It is only reassigned when `device` is non-null at click
     * time, so otherwise it keeps the previous station copy.
     */
    private Product localOrgProduct;
    /**
     * Pending dissociation command handed to device.dissociation. Dissocie appends serial numbers
     * to its list, and each inventory event (type 4) replaces it with a fresh instance, so serials
     * only accumulate between two inventories.
     */
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();
    /**
     * Gate for everything that depends on a completed inventory. It is false at creation and after
     * each onResume that is not skipped, and true after an inventory event. Every section's
     * getContentItemsTotal and the adapter's update() read it, so before the first inventory the
     * adapter hides sections 1 to 5 and the station card reports no item.
     */
    private boolean inventoryHasBeenDone = false;
    private IrrigationStationRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Created at the end of onCreate and cleared on every inventory event.
     */
    protected ArrayList<String> mSelectedArray;


    /**
     * The adapter is created and attached before the layout manager is built, and the layout
     * manager's SpanSizeLookup reads recyclerViewAdapter on every layout pass. initGUID then fills
     * the header with the cached name, and checkProductUpdate(device) is called with the station
     * before the selection list is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.irrigation_station_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter's constructor adds all six sections, and each of them holds this activity.
        recyclerViewAdapter = new IrrigationStationRecyclerViewAdapter((IrrigationStationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Define Layout
        int columnCount = Utilitaires.calculateNoOfColumns(mThisActivity);
        // The column count comes from Utilitaires.calculateNoOfColumns for the current screen. The
        // anonymous subclass returns false from canScrollHorizontally, so the grid only scrolls
        // vertically.
        final GridLayoutManager layoutManager = new GridLayoutManager(mThisActivity, columnCount)
        {
            @Override
            public boolean canScrollHorizontally()
            {
                return false;
            }
        };

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // The variable holds the item view type returned by getSectionItemViewType, not a
                // position. Rows of type 0 or 1 span all columns. Among the other rows, only those
                // of an InputsSection take a single column, so inputs tile across the grid while
                // the cards of every other section fill a full row. Example with 3 columns and 5
                // inputs in one InputsSection: one row of 3 cells, one row of 2 cells, then each
                // dashboard card on its own row.
                final int sectionFirstPosition = recyclerViewAdapter.getSectionItemViewType(position);
                // Item view types 0 and 1 take the full row
                if (sectionFirstPosition == 0 ||
                    sectionFirstPosition == 1)
                {
                    return layoutManager.getSpanCount();
                }

                Section section = recyclerViewAdapter.getSectionForPosition(position);
                if (section instanceof IrrigationStationActivity.InputsSection)
                {
                    return 1;
                }
                else
                {
                    return layoutManager.getSpanCount();
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The pull-to-refresh gesture reuses onClickRefresh with a null view. That method stops
        // the spinner itself as soon as the request is queued, so progress is shown through
        // showBusy rather than by the swipe indicator.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        initGUID();

        checkProductUpdate(device);
        mSelectedArray = new ArrayList<>();
    }

    /**
     * Body of the periodic status detection. It does nothing when the station is reached
     * asynchronously or is offline. Otherwise it raises the busy indicator and asks a cellular
     * station for an identification and any other station for an inventory. onProductEvent lowers
     * the busy state when it handles type 1 or type 4.
     */
    @Override
    protected void fonctionRunnableStatusDetect()
    {
        if (!device.isAsynchronouslyAccessed() && device.communicationData.isOnline())
        {
            showBusy(true);
            if (device.isCellular())
            {
                device.identification();
            }
            else
            {
                device.inventory();
            }
        }
    }

    /**
     * Tints the info icon. For a cellular relay powered by a lithiumSaft3V65 source it also shows
     * and tints the manual-synchronization item; for every other device that item is hidden.
     * mutate() is called before setColorFilter so that the tint changes only this icon's own
     * drawable state, not the state shared with other drawables loaded from the same resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_irrigation_station, menu);
        Drawable drawable = menu.findItem(R.id.info).getIcon();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);


        if (device.isCellular() && device.isRelayProduct() &&
            device.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65)
        {
            menu.findItem(R.id.manualSynchronization).setVisible(true);
            drawable = menu.findItem(R.id.manualSynchronization).getIcon();
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            menu.findItem(R.id.manualSynchronization).setVisible(false);
        }

        return true;
    }

    /**
     * Info goes to clickInfo and manual synchronization opens the SMS confirmation dialog; both
     * are consumed by returning true. Any other id falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.info:
                onClickInfo(null);
                break;

            case R.id.manualSynchronization:
                handleSynchronizationClick();
                break;

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Ignored while the screen is not resumed. For an asynchronously accessed station it asks for
     * the module inventory through FaisIdentification. Otherwise it removes any pending
     * status-detect run and posts one immediately, so a refresh never leaves two runs queued. The
     * swipe spinner is stopped in both cases.
     */
    public void onClickRefresh(View view)
    {
        if (!isResumed)
        {
            return;
        }

        if (device.isAsynchronouslyAccessed())
        {
            FaisIdentification();
        }
        else
        {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            mStatusDetectHandler.post(mStatusDetectRunnable);
        }

        swipeLayout.setRefreshing(false);
    }

    /**
     * Sets the header from the DataManager cache copy of the station, not from `device`. When the
     * two names differ, the header therefore shows the cached name, which is the one
     * checkDifferences and handleDeviceUpdate write to the device.
     */
    @Override
    protected void initGUID()
    {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    /**
     * skipOnResume swallows exactly one resume and is cleared here. Otherwise a received push is
     * applied first. inventoryHasBeenDone is then cleared, so updateUI hides the
     * inventory-dependent sections until the next inventory event. Finally checkDifferences
     * decides whether to write the name or to ask for an identification.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (skipOnResume)
        {
            skipOnResume = false;
            return;
        }

        if (App.getInstance().pushHasBeenReceived)
        {
            handleDeviceUpdate();
        }

        // reset state
        inventoryHasBeenDone = false;
        updateUI();
        checkDifferences();
    }

    /**
     * Compares the cached name with the device's name (nameIsDifferent) and with the last stored
     * copy's name when one exists (lastNameWasDifferent); without a last copy both flags are
     * equal. The cache is saved as current when the device name differs and dropped otherwise. A
     * difference from the last copy writes the name, going through updateIJCModule first for
     * IJC-compatible devices when a user token is present. Example: no last copy, cache and device
     * both named "Pump": both flags are false, so an online device gets FaisIdentification.
     */
    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();

        boolean nameIsDifferent = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
        boolean lastNameWasDifferent;
        if (DataManager.getInstance().getLastDevice(device) != null)
        {
            lastNameWasDifferent = !DataManager.getInstance().getDeviceCache(device).generalData.getName()
                    .equals(DataManager.getInstance().getLastDevice(device).generalData.getName());
        }
        else
        {
            lastNameWasDifferent = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
        }

        if (nameIsDifferent)
        {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        }
        else
        {
            DataManager.getInstance().dropCurrent(device);
        }

        if (lastNameWasDifferent)
        {
            if (DataManager.getInstance().getDeviceCache(device).isIJCCompatible() && !App.getInstance().getUserToken().isEmpty())
            {
                // Both callbacks do the same thing, so the name is written when the IJC update
                // ends, whether it succeeded or failed, provided the device is still online at
                // that moment.
                final Runnable lthreadOK = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (device.communicationData.isOnline())
                        {
                            ecritLeNom();
                        }
                    }
                };

                final Runnable lthreadKO = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (device.communicationData.isOnline())
                        {
                            ecritLeNom();
                        }
                    }
                };

                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), lthreadOK, lthreadKO);
            }
            else if (device.communicationData.isOnline())
            {
                ecritLeNom();
            }
        }
        else if (device.communicationData.isOnline())
        {
            // In this branch nameIsDifferent can only be true when a last stored copy exists,
            // because without one lastNameWasDifferent equals nameIsDifferent.
            if (nameIsDifferent)
            {
                ecritLeNom();
            }
            else
            {
                FaisIdentification();
            }
        }
    }

    /**
     * States drawn as status icons for watering, agricultural and master-valve modules in
     * InventoryDevicesSection. undefined is returned for every other kind of product.
     */
    public enum ProductStatus
    {
        off,
        on,
        inProgress,
        undefined
    }

    /**
     * Watering products use their irrigation status: a positive off state gives off, then a
     * positive encoursStation gives in progress, otherwise on. Agricultural and master-valve
     * products scan getNbOut outputs starting from off. Any output with off state 0 makes the
     * result on, and if that output also has a remaining duration above 0 the scan stops with in
     * progress. Example with two outputs: output 0 off, output 1 on with 0 remaining gives on. A
     * product with no outputs stays off.
     */
    private ProductStatus getStatusForProduct(Product product)
    {
        if (product.isWateringProduct())
        {
            if (product.irrigationStatusData.getOffState() > 0)
            {
                return ProductStatus.off;
            }
            else if (product.irrigationStatusData.getEncoursStation() > 0)
            {
                return ProductStatus.inProgress;
            }
            else
            {
                return ProductStatus.on;
            }
        }
        else if (product.isAgricultural())
        {
            ProductStatus status = ProductStatus.off;
            for (int i = 0; i < product.manufacturerData.getNbOut(); i++)
            {
                if (product.agriculturalStatusData.getOffState(i) == 0)
                {
                    status = ProductStatus.on;
                    if (product.agriculturalStatusData.getDureeRestante(i) > 0)
                    {
                        status = ProductStatus.inProgress;
                        break;
                    }
                }
            }
            return status;
        }
        else if (product.isMasterValve())
        {
            ProductStatus status = ProductStatus.off;
            for (int i = 0; i < product.manufacturerData.getNbOut(); i++)
            {
                if (product.masterValveStatusData.getOffState(i) == 0)
                {
                    status = ProductStatus.on;
                    if (product.masterValveStatusData.getDureeRestante(i) > 0)
                    {
                        status = ProductStatus.inProgress;
                        break;
                    }
                }
            }
            return status;
        }
        else
        {
            return ProductStatus.undefined;
        }
    }

    /**
     * Entry point for both the menu and a click; the work is done by clickInfo.
     */
    public void onClickInfo(View view)
    {
        clickInfo();
    }

    @Override
    public void enableView(View view, boolean isEnabled)
    {
        view.setEnabled(isEnabled);
    }

    /**
     * Request 4241 with result code 291 shows the timeout popup; any other result is ignored.
     * Request 4342 is the module screen started from a module or input click. The station is
     * looked up again in DataManager from the copy kept in localOrgProduct and becomes `device`
     * again. If that copy is missing or the lookup returns null the activity finishes, because
     * `device` would otherwise still be the module or null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 4241:
            {
                if (resultCode == 291)
                {
                    // Ok normal mais rien trouvé
                    showDetectTimeoutPopup();
                }
            }
            break;

            case 4342:
            {
                if (localOrgProduct != null)
                {
                    device = DataManager.getInstance().getDevice(localOrgProduct);

                    if (device == null)
                    {
                        this.finish();
                    }
                }
                else
                {
                    // Prévenir le msg ciommunication impossible -- ne devrait pas arriver
                    this.finish();
                }
            }
            break;

            default:
            {
            }
            break;
        }
    }

    /**
     * getButton is called after show() because AlertDialog creates its buttons only when the
     * dialog is shown; recolouring before that would find no button.
     */
    protected void showDetectTimeoutPopup()
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mThisActivity);
        dialog.setTitle(getString(R.string.noBatteryModulesFoundTitle));
        dialog.setMessage(getString(R.string.noBatteryModulesFoundMessage));
        dialog.setPositiveButton(R.string.ok, null);
        final AlertDialog a = dialog.show();
        a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * A long press opens the dissociation dialog only when the station is online and is either a
     * hybrid product accessed synchronously or reached over the network. position indexes
     * relayInventory.associatedDevices.
     */
    public void handleInventoryDeviceLongClick(final int position)
    {
        if (device.communicationData.isOnline())
        {
            if (device.isHybridProduct() && !device.isAsynchronouslyAccessed())
            {
                showDissociatePopup(position);
            }
            else if (device.communicationData.isByNet())
            {
                showDissociatePopup(position);
            }
        }
    }

    /**
     * Status detection stays stopped while the dialog is open, so no status request is sent during
     * the exchange. The title prefers the module's last stored copy, then its stored product.
     * Dissociate reads the serial number at that position again when it is clicked and passes it
     * to Dissocie. Cancel, or dismissing the dialog, reposts the status runnable after 30 seconds.
     * After Dissociate, the runnable is reposted by the inventory event handler.
     */
    private void showDissociatePopup(final int position)
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable); // Plus de status detect !

        final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        final Product refDevice = DataManager.getInstance().getLastDevice(device.relayInventory.associatedDevices.get(position));
        if (refDevice != null)
        {
            builder.setTitle(refDevice.generalData.getName());
        }
        else
        {
            final Product product = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position));
            builder.setTitle(product.generalData.getName());
        }

        builder.setMessage(getString(R.string.areYouSureYouWantToDissociateThisDevice));
        builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final Product product = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position));
                Dissocie(product.manufacturerData.getSN());
            }
        });
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000); // FIN et on remet le status detect
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        });
        final AlertDialog a = builder.show();
        a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        a.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Same flow as handleInventoryDeviceClick, but opens the input screen for one input and passes
     * inputIndex under "fr.welmevio.solemwf.input".
     */
    private void handleInputClick(Product refDevice, int inputIndex, boolean checkSync)
    {
        // Null modules, disabled modules and IJC-compatible modules that are not yet persisted all
        // end here. Only the disabled case tells the user, through the shared disabled-controller
        // dialog.
        if (refDevice == null)
        {
            return;
        }

        if (refDevice.disabled)
        {
            App.getInstance().getDisabledControllerDialog().show(mThisActivity, refDevice);
            return;
        }

        if (refDevice.isIJCCompatible() && !DataManager.getInstance().isDevicePersisted(refDevice))
        {
            return;
        }

        if (checkSync)
        {
            // Check last communication
            final long lastCommunicationDateMillis = WFBLUtils.getDateMillis(refDevice.communicationData.getLastRadioCommunication());
            // Elapsed minutes use integer division and an absolute value, so a clock set behind
            // the last radio time still gives a positive gap. A gap of 25 minutes and 59 seconds
            // counts as 25.
            final long currentTimeMillis = new GregorianCalendar().getTimeInMillis();
            long differenceMinutes = Math.abs((currentTimeMillis - lastCommunicationDateMillis) / 60000);

            // A zero time blocks access with the never-communicated popup instead of the warning
            // popup.
            if (lastCommunicationDateMillis == 0)
            {
                showDeviceAccessImpossiblePopup(refDevice);
                return;
            }
            else
            {
                // Check if condition on time difference
                if (device.manufacturerData.getType() != 8 &&
                    device.manufacturerData.getType() != 36 &&
                    device.manufacturerData.getType() != 15 &&
                    device.manufacturerData.getType() != 14 &&
                    device.manufacturerData.getType() != 12 &&
                    device.manufacturerData.getType() != 35 &&
                    device.manufacturerData.getType() != 37 &&
                    device.manufacturerData.getType() != 39 &&
                    device.manufacturerData.getType() != 40 &&
                    device.manufacturerData.getType() != 41 &&
                    differenceMinutes > 10)
                {
                    // The type list is read from the station (`device`), not from the tapped
                    // module. Stations whose type is outside the ten listed values warn after more
                    // than 10 minutes; listed types only warn past the 1440-minute limit below.
                    // Example with a 30-minute gap: a station of type 8 passes, a station of type
                    // 5 shows the warning. The warning's Access button calls back here with the
                    // check turned off.
                    showDeviceAccessWarningPopup(refDevice, inputIndex);
                    return;
                }

                if (differenceMinutes > 1440) // 24h
                {
                    showDeviceAccessWarningPopup(refDevice, inputIndex);
                    return;
                }
            }
        }

        final String pRefSN = refDevice.manufacturerData.getSN();
        // Iterates over a shallow clone of DataManager's device list. The list is copied, but the
        // Product objects in it are shared.
        final ArrayList<Product> inventory = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

        for (Product product : inventory)
        {
            if (product.manufacturerData.getSN().equals(pRefSN))
            {
                // Keep original product HERE
                if (device != null)
                {
                    // From here localOrgProduct stands for the station. The module's parent
                    // serial, online state and Bluetooth parent below are all read from it.
                    localOrgProduct = device.clone();
                    // Make sure that the clonning has been done with the latest radio communication field
                    device.communicationData.copyFieldsTo(localOrgProduct.communicationData);
                }

                // The product might have been edited since
                device = DataManager.getInstance().getDevice(product);
                // From here `device` is the module, not the station. It stays that way until
                // onActivityResult for request 4342 swaps it back.
                if (device == null)
                {
                    return; // Case where the associated device (borne relay) can be deleted
                }

                final Intent intent = new Intent(mThisActivity, SensorInputDataCollectionActivity.class);
                // The child screen receives the input's position in the module's mInputs array,
                // which is the index bound to the tapped grid cell in InputsSection.
                intent.putExtra("fr.welmevio.solemwf.input", inputIndex);


                // Protection utilisers
                if (!product.isBluetooth())
                {
                    // Masterisation - Le module est par associé à une borne
                    product.SetHTTPLink(null);
                    // Modules that do not use Bluetooth end with exactly one link. Both links are
                    // cleared, then HTTP_BaseLink is set for a software major version of 4 or more
                    // and XML_BaseLink below that. Types 242 and 250 are judged by their parent's
                    // major version; every other type is judged by its own. Example: type 250 with
                    // a parent at major version 3 gets an XML link even if its own version is 5.
                    product.SetXMLLink(null);

                    if ((product.manufacturerData.getType() == 242) || (product.manufacturerData.getType() == 250))
                    {
                        // Je dois tester le garent
                        if (product.generalData.getParentMajorVSoft() >= 4)
                        {
                            product.SetHTTPLink(new HTTP_BaseLink());
                        }
                        else
                        {
                            product.SetXMLLink(new XML_BaseLink());
                        }
                    }
                    else
                    {
                        if (product.manufacturerData.getMajorVSoft() >= 4)
                        {
                            product.SetHTTPLink(new HTTP_BaseLink());
                        }
                        else
                        {
                            product.SetXMLLink(new XML_BaseLink());
                        }
                    }
                }
                else
                {
                    if (product.isHybridProduct())
                    {
                        product.SetHTTPLink(new HTTP_BaseLink());
                        // A hybrid Bluetooth module gets an HTTP link. It inherits the station's
                        // Bluetooth device only when the station itself is connected by Bluetooth;
                        // otherwise both its own and its parent Bluetooth devices are cleared.
                        // Non-hybrid Bluetooth modules keep their links unchanged.
                        if (localOrgProduct.communicationData.isByBluetooth())
                        {
                            // Le bluetooth
                            product.communicationData.setParentBluetoothDevice(localOrgProduct.communicationData.getBluetoothDevice());
                        }
                        else
                        {
                            // Pas de bluetooth !
                            product.communicationData.setBluetoothDevice(null);
                            product.communicationData.setParentBluetoothDevice(null);
                        }
                    }
                }

                // Dans tous les cas le serial number du parent
                product.generalData.setParentSN(localOrgProduct.manufacturerData.getSN());
                // Whatever the transport, the module is tagged with the station's serial number,
                // copies the station's online or offline state and is marked as reached through
                // its parent.
                if (localOrgProduct.communicationData.isOnline())
                {
                    product.communicationData.setOnline();
                }
                else
                {
                    product.communicationData.setOffLine();
                }
                product.communicationData.setByParent(true);
                // Ok, lancement du mode connecté !!!
                App.getInstance().mbFromHandleClick = true;
                // mbFromHandleClick is raised just before launching, and request code 4342 brings
                // control back to onActivityResult. The break ends the search at the first serial
                // match. When no product matches, nothing is launched and `device` still points at
                // the station.
                startActivityForResult(intent, 4342);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
        }
    }

    /**
     * Launches the controller screen of a module listed under the station. The guards run in
     * order: null module, disabled module (dialog), IJC-compatible module not yet persisted
     * (silent), then, when bTestSync is set, the last-radio-communication checks. Callers set
     * bTestSync only when the station is neither hybrid nor accessed asynchronously, and the
     * access warning calls back with false so the checks are skipped the second time.
     */
    public void handleInventoryDeviceClick(Product refDevice, boolean bTestSync)
    {
        if (refDevice == null)
        {
            return;
        }

        if (refDevice.disabled)
        {
            App.getInstance().getDisabledControllerDialog().show(mThisActivity, refDevice);
            return;
        }

        if (refDevice.isIJCCompatible() && !DataManager.getInstance().isDevicePersisted(refDevice))
        {
            return;
        }

        if (bTestSync)
        {
            // Check last communication
            final long lastCommunicationDateMillis = WFBLUtils.getDateMillis(refDevice.communicationData.getLastRadioCommunication());
            final long currentTimeMillis = new GregorianCalendar().getTimeInMillis();
            // Example: a last radio contact 3 hours ago gives 180 minutes. That is over the
            // 10-minute limit for station types outside the list below, but under the 1440-minute
            // limit that applies to every type.
            long differenceMinutes = Math.abs((currentTimeMillis - lastCommunicationDateMillis) / 60000);

            if (lastCommunicationDateMillis == 0)
            {
                showDeviceAccessImpossiblePopup(refDevice);
                return;
            }
            else
            {
                // Check if condition on time difference
                if (device.manufacturerData.getType() != 8 &&
                    device.manufacturerData.getType() != 36 &&
                    device.manufacturerData.getType() != 15 &&
                    device.manufacturerData.getType() != 14 &&
                    device.manufacturerData.getType() != 12 &&
                    device.manufacturerData.getType() != 35 &&
                    device.manufacturerData.getType() != 37 &&
                    device.manufacturerData.getType() != 39 &&
                    device.manufacturerData.getType() != 40 &&
                    device.manufacturerData.getType() != 41 &&
                    differenceMinutes > 10)
                {
                    // The overload without an index marks this as a device click, so Access
                    // returns to this method rather than to handleInputClick.
                    showDeviceAccessWarningPopup(refDevice);
                    return;
                }

                if (differenceMinutes > 1440) // 24h
                {
                    showDeviceAccessWarningPopup(refDevice);
                    return;
                }
            }
        }

        final String pRefSN = refDevice.manufacturerData.getSN();
        // The matching is the same as in handleInputClick: the module is found by serial number in
        // a clone of the device list, and the first match is used.
        final ArrayList<Product> inventory = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

        for (Product product : inventory)
        {
            if (product.manufacturerData.getSN().equals(pRefSN))
            {
                // ICI, on garde l'original !
                if (device != null)
                {
                    localOrgProduct = device.clone();
                    // Make sure clone is up to date !
                    device.communicationData.copyFieldsTo(localOrgProduct.communicationData);
                }

                // On risque de ne pas avoir le produit le plus à jour ici !
                device = DataManager.getInstance().getDevice(product);
                // The DataManager copy, not the list element, becomes `device`, so the controller
                // screen works on the stored product. A null result ends the click here.
                if (device == null)
                {
                    return; // Case where the associated device (borne relay) can be deleted
                }

                // The intent is built after `device` has been switched, so
                // App.getControllerViewIntent picks the screen for the module rather than for the
                // station.
                final Intent intentDevice = App.getControllerViewIntent(mThisActivity, device);

                // Protection utilisers
                if (!product.isBluetooth())
                {
                    // Masterisation - Le module est par associé à une borne
                    product.SetHTTPLink(null);
                    product.SetXMLLink(null);

                    if ((product.manufacturerData.getType() == 242) || (product.manufacturerData.getType() == 250))
                    {
                        // Je dois tester le garent
                        if (product.generalData.getParentMajorVSoft() >= 4)
                        {
                            product.SetHTTPLink(new HTTP_BaseLink());
                        }
                        else
                        {
                            product.SetXMLLink(new XML_BaseLink());
                        }
                    }
                    else
                    {
                        if (product.manufacturerData.getMajorVSoft() >= 4)
                        {
                            product.SetHTTPLink(new HTTP_BaseLink());
                        }
                        else
                        {
                            product.SetXMLLink(new XML_BaseLink());
                        }
                    }
                }
                else
                {
                    if (product.isHybridProduct())
                    {
                        product.SetHTTPLink(new HTTP_BaseLink());
                        if (localOrgProduct.communicationData.isByBluetooth())
                        {
                            // Le bluetooth
                            product.communicationData.setParentBluetoothDevice(localOrgProduct.communicationData.getBluetoothDevice());
                        }
                        else
                        {
                            // Pas de bluetooth !
                            product.communicationData.setBluetoothDevice(null);
                            product.communicationData.setParentBluetoothDevice(null);
                        }
                    }
                }

                // Dans tous les cas le serial number du parent
                product.generalData.setParentSN(localOrgProduct.manufacturerData.getSN());
                if (localOrgProduct.communicationData.isOnline())
                {
                    product.communicationData.setOnline();
                }
                else
                {
                    product.communicationData.setOffLine();
                }
                product.communicationData.setByParent(true);
                // Ok, lancement du mode connecté !!!
                App.getInstance().mbFromHandleClick = true;
                // The controller screen returns through the same request code as the input screen,
                // so onActivityResult restores the station for both.
                startActivityForResult(intentDevice, 4342);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
        }
    }

    /**
     * Asks for confirmation, then raises the busy indicator and sends an SMS to the station
     * through Networking.sendSMS with 0 as its third argument. The success callback plays the
     * positive sound and shows a check popup with an empty message. The failure callback plays the
     * negative sound and reports that the internet is unavailable. Both callbacks lower the busy
     * indicator. Cancel only closes the dialog.
     */
    public void handleSynchronizationClick()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.manualSynchronization));
        builder.setMessage(getString(R.string.areYouSureYouWantToDoAManualSynchronization));
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showBusy(true);

                Networking.sendSMS(mThisActivity, device, 0, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                    }
                }, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        final AlertDialog a = builder.show();
        a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        a.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * An index of -1 stands for a device click; the two-argument form routes Access by the sign of
     * the index.
     */
    private void showDeviceAccessWarningPopup(final Product refDevice)
    {
        showDeviceAccessWarningPopup(refDevice, -1);
    }

    /**
     * The title prefers the last stored copy's name and falls back to the tapped module's name.
     * The message puts the formatted last radio communication before the sync warning. Access
     * re-runs the original click with the time checks off: a negative index goes to
     * handleInventoryDeviceClick, and zero or more goes to handleInputClick with that input. Input
     * indexes come from a loop counter that starts at 0, so they never collide with -1.
     */
    private void showDeviceAccessWarningPopup(final Product refDevice, final int inputIndex)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        final Product product = DataManager.getInstance().getLastDevice(refDevice);
        if (product != null)
        {
            builder.setTitle(product.generalData.getName());
        }
        else
        {
            builder.setTitle(refDevice.generalData.getName());
        }

        builder.setMessage(getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(refDevice.communicationData.getLastRadioCommunication()))) + " " + getString(R.string.syncWarning));
        builder.setPositiveButton(R.string.access, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (inputIndex < 0)
                {
                    handleInventoryDeviceClick(refDevice, false);
                }
                else
                {
                    handleInputClick(refDevice, inputIndex, false);
                }
            }
        });
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        final AlertDialog a = builder.show();
        a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        a.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Shown when the module has no recorded radio communication. The title prefers the last stored
     * copy, then the stored product, and the only button just closes the dialog.
     */
    private void showDeviceAccessImpossiblePopup(Product refDevice)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        final Product lastRefDevice = DataManager.getInstance().getLastDevice(refDevice);
        if (lastRefDevice != null)
        {
            builder.setTitle(lastRefDevice.generalData.getName());
        }
        else
        {
            final Product product = DataManager.getInstance().getDevice(refDevice);
            builder.setTitle(product.generalData.getName());
        }

        builder.setMessage(getString(R.string.yourDeviceNeverCommunicatedWithItsRelay) + " " + getString(R.string.pleaseWaitForSync));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        final AlertDialog a = builder.show();
        a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Only a station that is not accessed asynchronously is asked for an inventory. The busy
     * indicator raised here is lowered by event type 4 or event type 1, and the type 4 handler
     * reposts status detection after 30 seconds.
     */
    protected void FaisInventaire()
    {
        // ATTENTION, il faut IMPERATIVEMENT bloquer le initstatus. En effet, si on
        // envoie un plus non ordonné, sans attendre la réponses (!) il se peut qu'on
        // demande un identification en plein milieu, ce qui casse tout
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (!device.isAsynchronouslyAccessed())
        {
            showBusy(true);
            device.inventory();
        }
    }

    /**
     * Both branches send the same {"data": true} body to
     * Networking.getAsynchronousModuleInventory. For a station that is not accessed
     * asynchronously, both callbacks call device.identification(), so the identification goes
     * ahead whether the module inventory request succeeded or failed. For an asynchronously
     * accessed station, success does nothing here, and failure plays the error sound and lowers
     * the busy indicator.
     */
    protected void FaisIdentification()
    {
        // ATTENTION, il faut IMPERATIVEMENT bloquer le initstatus. En effet, si on
        // envoie un plus non ordonné, sans attendre la réponses (!) il se peut qu'on
        // demande un identification en plein milieu, ce qui casse tout
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (!device.isAsynchronouslyAccessed())
        {
            showBusy(true);

            JSONObject body = new JSONObject();
            // put with the non-null key "data" and a boolean value does not throw, so the empty
            // catch is never reached.
            try
            {
                body.put("data", true);
            }
            catch (JSONException ignored)
            {
            }
            Networking.getAsynchronousModuleInventory(device, body, new Runnable()
            {
                @Override
                public void run()
                {
                    device.identification();
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    device.identification();
                }
            });
        }
        else
        {
            showBusy(true);

            JSONObject body = new JSONObject();
            try
            {
                body.put("data", true);
            }
            catch (JSONException ignored)
            {
            }
            Networking.getAsynchronousModuleInventory(device, body, new Runnable()
            {
                @Override
                public void run()
                {

                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                }
            });
        }
    }

    /**
     * Writes the name held in the DataManager cache to the device, but only when the device is not
     * accessed asynchronously. Status detection is stopped first, so the write is not interleaved
     * with a status request.
     */
    @Override
    protected void ecritLeNom()
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (!device.isAsynchronouslyAccessed())
        {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * Dissociation is sent only when the station is not accessed asynchronously. mbAssociation
     * false selects dissociation, and the serial is appended to the command's list rather than
     * replacing it; the list starts empty again after the next inventory event. Example:
     * dissociating A, then B before any inventory arrives, sends [A] and then [A, B].
     */
    protected void Dissocie(final String pSN)
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        if (!device.isAsynchronouslyAccessed())
        {
            showBusy(true);
            mAssociationToDo.mbAssociation = false;
            mAssociationToDo.mTblAssocieDissocie.add(pSN);
            device.dissociation(mAssociationToDo);
        }
    }

    /**
     * Refreshes the header from the cache and lets the adapter show or hide sections according to
     * inventoryHasBeenDone and redraw them. It then refreshes the battery state when the station
     * is battery powered.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        recyclerViewAdapter.update();

        // Update all 'alive' items !
        updateState();
    }

    private void updateState()
    {
        if (device.isBattery())
        {
            checkBattery(); // batterie
        }
    }

    /**
     * Called when a push has been received. If the station is online and its name differs from the
     * cached name, the cached name is written to it.
     */
    @Override
    protected void handleDeviceUpdate()
    {
        if (device.communicationData.isOnline())
        {
            final Product product = DataManager.getInstance().getDeviceCache(device);
            if (!product.generalData.getName().equals(device.generalData.getName()))
            {
                // update name RF
                ecritLeNom();
            }
        }
    }

    /**
     * Delivered by EventBus on the main thread. The superclass handles the event first. This class
     * then ignores it while not resumed or when it concerns another product, and reacts only to
     * types 1, 2, 3, 4, 6 and 15.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        super.onProductEvent(event);
        if (!isResumed)
        {
            return;
        }

        if (!event.product.equals(device))
        {
            return;
        }

        switch (event.type)
        {
            // Plays the error sound and lowers the busy indicator. The connectperdue message is
            // shown only once, guarded by mWarningTold; then a pending push is applied and the UI
            // is redrawn.
            case 1:
            {
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);

                if (!mWarningTold)
                {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }

                if (App.getInstance().pushHasBeenReceived)
                {
                    handleDeviceUpdate();
                }

                updateUI();
                break;
            }

            case 3:
            {
                onProductIdentification();
                break;
            }

            // The device first folds in the inventory, then the pending dissociation command and
            // the selection are reset. bFirsTime becomes true only when a last stored copy exists
            // and its name equals the device's name. With a last copy, that copy's fields
            // overwrite the cache, live status comes from the device, and the device's IP address
            // is written back into the cache. Without one, modifiedName is computed before
            // copyFieldsTo overwrites the cache name. Both paths end in IJCSyncAfterRead; then the
            // busy indicator drops, inventoryHasBeenDone turns true, the sections appear and
            // polling restarts after 30 seconds.
            case 4:
            {
                device.handleInventoryUpdate();

                mAssociationToDo = new CommandeAssociation();
                mSelectedArray.clear();
                boolean bFirsTime = false;

                if (DataManager.getInstance().getLastDevice(device) != null)
                {
                    // DONC Modification d'instance
                    if (!device.generalData.isNameDifferent(DataManager.getInstance().getLastDevice(device).generalData.getName()))
                    {
                        bFirsTime = true;
                    }
                }

                if (DataManager.getInstance().getLastDevice(device) != null)
                {
                    // DONC Modification d'instance
                    DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    // Restauration local IP address !
                    DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());

                    // Controle de la synchronisation
                    IJCSyncAfterRead(bFirsTime);
                }
                else
                {
                    // Without a last stored copy, bFirsTime is necessarily false here. justCreated
                    // is set only when the names differed and it was not already set;
                    // IJCSyncAfterRead receives the same argument in both branches.
                    checkProductUpdate(device);

                    final boolean modifiedName = (!DataManager.getInstance().getDeviceCache(device).generalData.getName()
                            .equals(device.generalData.getName()));
                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));

                    // Controle de la synchronisation
                    if (modifiedName && !device.generalData.isJustCreated())
                    {
                        device.generalData.setJustCreated(true);
                        IJCSyncAfterRead(bFirsTime);
                    }
                    else
                    {
                        IJCSyncAfterRead(bFirsTime);
                    }
                }

                // End of busy
                showBusy(false);
                inventoryHasBeenDone = true;
                updateUI();

                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                break;
            }

            // Reports the module data through Networking, then asks for an identification, which
            // again stops status detection first.
            case 6:
            {
                Networking.IJCReportModuleDatasSent(device);
                FaisIdentification();
                break;
            }

            case 2:
            {
                // The key read from the event body is passed to askForKey together with the
                // station.
                final int key = event.body.getInt("key");
                askForKey(key, device);
                break;
            }

            case 15:
            {
                updateUI();
                break;
            }
        }
    }

    /**
     * Single card describing the station itself. Its content count is 1 once an inventory is done
     * and 0 before that, and the adapter's update() never changes this section's visibility. It is
     * constructed with only an item layout, while the other list sections also pass header and
     * footer layouts.
     */
    static class IrrigationStationSection extends Section
    {
        IrrigationStationActivity activity;
        int index;

        public IrrigationStationSection(IrrigationStationActivity activity, int index)
        {
            super(R.layout.cardview_irrigation_station_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if (index == 0 && activity.inventoryHasBeenDone)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new IrrigationStationViewHolder(view);
        }

        /**
         * Draws the signal and battery images through the activity and writes the current status
         * string at once. It also schedules one refresh of that string 1.5 seconds later. Removing
         * the pending runnable first keeps a single scheduled refresh per holder, however often
         * the holder is rebound.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            IrrigationStationViewHolder viewHolder = (IrrigationStationViewHolder) holder;

            if (index == 0)
            {
                activity.updateRssiImage(activity.device, viewHolder.ivRssi);
                activity.updateBatteryImage(activity.device, viewHolder.ivBattery);

                viewHolder.updateStatusStringHandler.removeCallbacks(viewHolder.updateStatusStringRunnable);
                viewHolder.updateStatusStringHandler.postDelayed(viewHolder.updateStatusStringRunnable, 1500);

                final String value = Utilitaires.ChaineStatut(activity.device);
                viewHolder.tvStatus.setText(value);

                return;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        /**
         * The header shows the module count over relayInventory.getMaxRadioProducts(). For
         * example, 3 associated modules out of 16 gives the devices label followed by " (3/16)".
         * When the station has no module, the aucunmoduleassocie string is used instead.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            int count = activity.device.relayInventory.associatedDevices.size();
            if (count == 0)
            {
                viewHolder.tvTitle.setText(activity.getString(R.string.aucunmoduleassocie));
            }
            else
            {
                viewHolder.tvTitle.setText(activity.getString(R.string.devices) + " (" + String.valueOf(count) + "/" + String.valueOf(activity.device.relayInventory.getMaxRadioProducts()) + ")");
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        protected void updateLoRaStatus(final Product product, final ImageView ivLoraStatus)
        {
            ivLoraStatus.setImageDrawable(product.getLoraStatus().getImage());
        }

        /**
         * On a battery alert, the view is set to GONE and its background becomes the alert
         * animation, which is started after it is set. Otherwise the drawable is looked up by name
         * from the level, e.g. level 3 gives "battery3". getIdentifier returns 0 when no such
         * drawable exists, and a resource of 0 clears the background, as it does for non-battery
         * products. This method never sets the view back to visible.
         */
        protected void updateBatteryImage(Product product, ImageView ivBattery)
        {
            if (product.isBattery())
            {
                int imageResource = 0;
                boolean bBatterieAlerte = false;

                if (product.isBatteryAlert())
                {
                    ivBattery.setVisibility(View.GONE);
                    imageResource = R.drawable.batteryalert_animation;
                    bBatterieAlerte = true;
                }
                else
                {
                    String batteryString = "battery" + String.valueOf(product.getBatteryLevel());
                    imageResource = activity.getResources().getIdentifier(batteryString, "drawable", activity.getPackageName());
                }

                ivBattery.setBackgroundResource(imageResource);
                if (bBatterieAlerte)
                {
                    ((AnimationDrawable) ivBattery.getBackground()).start();
                }
            }
            else
            {
                ivBattery.setBackgroundResource(0);
            }
        }

        /**
         * Popup titled with the given text. It shows the formatted time of the last radio
         * communication, or the never-communicated message when that time is 0.
         */
        protected void showDialogTimeStatusDetailsPopup(final Product refDevice, final String strTitle)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(strTitle);

            long lastCommunicationDateMillis = WFBLUtils.getDateMillis(refDevice.communicationData.getLastRadioCommunication());
            if (lastCommunicationDateMillis != 0)
            {
                builder.setMessage(activity.getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(lastCommunicationDateMillis)));
            }
            else
            {
                builder.setMessage(activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay));
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            final AlertDialog a = builder.show();
            a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
        }

        /**
         * All content rows share view type 0, so getItemViewHolder never receives another type.
         */
        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class IrrigationStationViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivRssi;
            private final ImageView ivBattery;
            private final TextView tvStatus;
            private final ImageView ivProduct;
            /**
             * The handler and the runnable belong to the holder, so each card keeps its own
             * pending status refresh.
             */
            private final Handler updateStatusStringHandler;
            private final Animation animFadein, animFadeout;
            private final Runnable updateStatusStringRunnable;

            /**
             * The product photo is set once here from activity.device, so it changes only when a
             * new holder is created, not when a holder is rebound. The banner is hidden. The
             * handler runs on the main looper, which lets its runnable touch the views, and both
             * fade animations are loaded once per holder.
             */
            public IrrigationStationViewHolder(View itemView)
            {
                super(itemView);

                ivRssi = (ImageView) itemView.findViewById(R.id.rssiImageView);
                ivBattery = (ImageView) itemView.findViewById(R.id.batteryImageView);
                tvStatus = (TextView) itemView.findViewById(R.id.stateTextView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivProduct.setImageDrawable(activity.device.getPhoto(true));

                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                float height = Utils.convertDpToPixel(60);
                ((ImageView) itemView.findViewById(R.id.banner)).setVisibility(View.GONE);

                updateStatusStringHandler = new Handler(App.getInstance().getMainLooper());

                animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
                animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);

                // Compares the freshly computed status with the text on screen and does nothing
                // when they are equal. Otherwise it fades the old text out and swaps the text when
                // the fade-out ends. It then detaches the listener, so a later fade-out does not
                // swap again, and fades the new text in. The runnable does not reschedule itself,
                // so each bind gives exactly one delayed refresh.
                updateStatusStringRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final String statusString = Utilitaires.ChaineStatut(activity.device);
                        if (!tvStatus.getText().equals(statusString))
                        {
                            animFadeout.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {

                                }
                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    tvStatus.setText(statusString);
                                    animFadeout.setAnimationListener(null);
                                    tvStatus.startAnimation(animFadein);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                            tvStatus.startAnimation(animFadeout);
                        }
                    }
                };
            }
        }
    }

    /**
     * One centered card whose click opens the manual-synchronization dialog. It has a content row
     * only when index is 0 and an inventory has been done.
     */
    static class SynchronizationSection extends Section
    {
        IrrigationStationActivity activity;
        int index;

        public SynchronizationSection(IrrigationStationActivity activity, int index)
        {
            super(R.layout.cardview_borne_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if (index == 0 && activity.inventoryHasBeenDone)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            CenteredViewHolder viewHolder = (CenteredViewHolder) holder;

            if (index == 0)
            {
                viewHolder.tvTitle.setText(activity.getString(R.string.synchronization));
                viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        activity.handleSynchronizationClick();
                    }
                });

                return;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class CenteredViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivParent;
            private final ImageView ivLoraStatus;
            private final TextView tvTitle;
            private final ImageView ivBattery;
            private final TextView tvBadge;
            private final View vClick;

            /**
             * Reuses the borne list-item layout and hides everything except the bold, green,
             * centered title. The click overlay is hidden too, so taps land on itemView's
             * listener.
             */
            public CenteredViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivParent = (ImageView) itemView.findViewById(R.id.parentImageView);
                ivLoraStatus = (ImageView) itemView.findViewById(R.id.loraStatusImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivBattery = (ImageView) itemView.findViewById(R.id.batteryImageView);
                tvBadge = (TextView) itemView.findViewById(R.id.badgeTextView);
                vClick = itemView.findViewById(R.id.clickView);

                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                ivProduct.setVisibility(View.GONE);
                ivParent.setVisibility(View.GONE);
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
                tvTitle.setGravity(Gravity.CENTER);
                ivBattery.setVisibility(View.GONE);
                ivLoraStatus.setVisibility(View.GONE);
                tvBadge.setVisibility(View.GONE);
                vClick.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dashboard built from the station's getAsynchronousRelayOverviewStatusJSON(), with one card
     * per key in the JSON object. The object is fetched again whenever the item count is
     * requested, and binding reads the key for a row's position from names(). Count and binding
     * therefore use the same snapshot as long as no count request happens between them.
     */
    static class OverviewSection extends Section
    {
        IrrigationStationActivity activity;
        String title;
        int index;
        private JSONObject statusJSON;

        public OverviewSection(IrrigationStationActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.cardview_dashboard_bst_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
            // Fetched once here as well, so statusJSON is already set before the first count
            // request.
            statusJSON = activity.device.getAsynchronousRelayOverviewStatusJSON();
        }

        @Override
        public int getContentItemsTotal()
        {
            if (index == 0)
            {
                statusJSON = activity.device.getAsynchronousRelayOverviewStatusJSON();
                return statusJSON.names().length();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new DashboardViewHolder(view);
        }

        /**
         * Each known key selects a title, a value and a tinted pictogram. The count keys are shown
         * as integers through optInt, while connectedModules is shown as its raw string.
         * names().get(position) throws JSONException when the position is past the end; that
         * exception is caught and the row is left unbound.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            DashboardViewHolder viewHolder = (DashboardViewHolder) holder;

            if (index == 0)
            {
                try
                {
                    double immediateValue;
                    String key = statusJSON.names().get(position).toString();
                    switch (key)
                    {
                        case "leakAlertModules":
                            viewHolder.tvTitle.setText(activity.getString(R.string.waterLeaks));
                            viewHolder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                            // mutate() gives this pictogram its own state before tinting, so the
                            // green filter does not spread to other users of the same drawable
                            // resource.
                            Drawable image = ContextCompat.getDrawable(activity, R.drawable.picto_leak);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;

                        case "connectedModules":
                            viewHolder.tvTitle.setText(activity.getString(R.string.connectedModules));
                            viewHolder.tvContent.setText(statusJSON.optString(key));
                            image = ContextCompat.getDrawable(activity, R.drawable.picto_module);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;

                        case "lowBatteryModules":
                            viewHolder.tvTitle.setText(activity.getString(R.string.lowBattery));
                            viewHolder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                            image = ContextCompat.getDrawable(activity, R.drawable.picto_battery);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;

                        case "numberOfAlerts":
                            viewHolder.tvTitle.setText(activity.getString(R.string.exceededThresholds));
                            viewHolder.tvContent.setText(String.valueOf(statusJSON.optInt(key)));
                            image = ContextCompat.getDrawable(activity, R.drawable.picto_threshold);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;

                        case "currentDailyConsumption":
                            viewHolder.tvTitle.setText(activity.getString(R.string.currentDailyConsumption));
                            // Values of 1.0 or more are shown in cubic meters with one decimal.
                            // Smaller values are multiplied by 1000 and shown in liters. Each
                            // value goes through the unit system conversion first. Examples before
                            // conversion: 0.25 shows as 250.0 liters and 2.34 as 2.3 cubic meters.
                            // String.format follows the default locale, so the decimal separator
                            // may be a comma.
                            immediateValue = statusJSON.optDouble(key);
                            if (immediateValue >= 1.0)
                            {
                                viewHolder.tvContent.setText(String.format("%.1f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(immediateValue)) + " " + Input.SensorUnit.cubicMeter.toString());
                            }
                            else
                            {
                                viewHolder.tvContent.setText(String.format("%.1f", Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded(immediateValue * 1000)) + " " + Input.SensorUnit.liter.toString());
                            }
                            image = ContextCompat.getDrawable(activity, R.drawable.picto_conso);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;

                        case "immediateConsumption":
                            viewHolder.tvTitle.setText(activity.getString(R.string.immediateFlow));
                            // Same split as the daily consumption, but with two decimals and a
                            // per-hour suffix built from compactHour. Examples before any unit
                            // system conversion: 0.0125 shows as 12.50 liters per hour and 1.5 as
                            // 1.50 cubic meters per hour.
                            immediateValue = statusJSON.optDouble(key);
                            if (immediateValue >= 1.0)
                            {
                                viewHolder.tvContent.setText(String.format("%.2f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(immediateValue)) + " " + Input.SensorUnit.cubicMeter.toString() + "/" + App.getInstance().getString(R.string.compactHour));
                            }
                            else
                            {
                                viewHolder.tvContent.setText(String.format("%.2f", Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded(immediateValue * 1000)) + " " + Input.SensorUnit.liter.toString() + "/" + App.getInstance().getString(R.string.compactHour));
                            }
                            image = ContextCompat.getDrawable(activity, R.drawable.sprinkler);
                            image.mutate();
                            image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.imageView.setImageDrawable(image);
                            break;
                    }

                    return;
                }
                catch (JSONException ignored)
                {
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class DashboardViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;
            private final TextView tvContent;
            private final ImageView imageView;

            /**
             * The value text is greyed with toolbar_items_color_disabled once, when the holder is
             * created.
             */
            public DashboardViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvContent = (TextView) itemView.findViewById(R.id.tvContent);
                tvContent.setTextColor(ContextCompat.getColor(activity, R.color.toolbar_items_color_disabled));
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
            }
        }
    }

    /**
     * Lists the modules associated with the station, one card each, once an inventory has been
     * done. Each card shows the module name, taken from the last stored copy with a badge when one
     * exists. It shows the module photo over the station photo and, depending on state, battery,
     * LoRa and irrigation status icons. Tapping the card opens the module through
     * handleInventoryDeviceClick.
     */
    static class InventoryDevicesSection extends Section
    {
        IrrigationStationActivity activity;
        int index;

        public InventoryDevicesSection(IrrigationStationActivity activity, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.cardview_borne_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // only inventory visible
            if (index == 0)
            {
                if (activity.inventoryHasBeenDone)
                {
                    return activity.device.relayInventory.associatedDevices.size();
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InventoryDevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final InventoryDevicesViewHolder viewHolder = (InventoryDevicesViewHolder) holder;

            if (index == 0)
            {
                // refDevice is the stored product for the serial at this position and
                // lastRefDevice its last stored copy; either may be null. A null refDevice gives a
                // blank row, and its click returns at handleInventoryDeviceClick's null check.
                final Product refDevice = DataManager.getInstance().getDevice(activity.device.relayInventory.associatedDevices.get(position));
                final Product lastRefDevice = DataManager.getInstance().getLastDevice(activity.device.relayInventory.associatedDevices.get(position));

                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                if (refDevice != null)
                {
                    if (lastRefDevice != null)
                    {
                        viewHolder.tvBadge.setVisibility(View.VISIBLE);
                        viewHolder.tvTitle.setText(lastRefDevice.generalData.getName());
                    }
                    else
                    {
                        viewHolder.tvBadge.setVisibility(View.GONE);
                        viewHolder.tvTitle.setText(refDevice.generalData.getName());
                    }

                    viewHolder.ivParent.setImageDrawable(activity.device.getPhoto(true));

                    // Disabled modules and IJC-compatible modules not yet persisted get the same
                    // reduced card: no battery, LoRa or status icons, and an overlay that does not
                    // take clicks. Only disabled modules show the disabled icon.
                    if (refDevice.disabled)
                    {
                        viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                        viewHolder.ivLoraStatus.setVisibility(View.GONE);
                        viewHolder.vClick.setClickable(false);
                        viewHolder.ivDisabled.setVisibility(View.VISIBLE);
                        viewHolder.rlProductStatus.setVisibility(View.GONE);
                    }
                    else if (refDevice.isIJCCompatible() && !DataManager.getInstance().isDevicePersisted(refDevice))
                    {
                        viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                        viewHolder.ivLoraStatus.setVisibility(View.GONE);
                        viewHolder.vClick.setClickable(false);
                        viewHolder.ivDisabled.setVisibility(View.GONE);
                        viewHolder.rlProductStatus.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Batterie (Le capteur !!)
                        if (activity.device.manufacturerData.getType() == 1 ||
                            activity.device.manufacturerData.getType() == 9)
                        {
                            // Station types 1 and 9 hide the module's battery and LoRa icons
                            // whatever the inventory state.
                            viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                            viewHolder.ivLoraStatus.setVisibility(View.GONE);
                            viewHolder.ivDisabled.setVisibility(View.GONE);
                        }
                        else
                        {
                            // After an inventory, the battery icon needs a non-zero last radio
                            // communication, a battery-powered module and a module not bound to
                            // the relay. Status icons are drawn for watering, agricultural and
                            // master-valve modules, and only under a cellular station accessed
                            // asynchronously. The overlay then opens the last-communication popup,
                            // titled with the card's current name.
                            if (activity.inventoryHasBeenDone)
                            {
                                Product currentRefDevice = DataManager.getInstance().getDevice(activity.device.relayInventory.associatedDevices.get(position));
                                if ((WFBLUtils.getDateMillis(currentRefDevice.communicationData.getLastRadioCommunication()) != 0) && refDevice.isBattery() && !refDevice.generalData.isBoundToRelay())
                                {
                                    updateBatteryImage(refDevice, viewHolder.ivBattery);
                                    viewHolder.ivBattery.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                                }

                                if ((refDevice.isWateringProduct() || refDevice.isAgricultural() || refDevice.isMasterValve()) && activity.device.isCellular() && activity.device.isAsynchronouslyAccessed())
                                {
                                    // Each drawable is mutated before tinting, so the colour set
                                    // for one card does not carry over to other cards showing the
                                    // same resource.
                                    final ProductStatus status = activity.getStatusForProduct(refDevice);

                                    viewHolder.rlProductStatus.setVisibility(View.VISIBLE);
                                    if (status == ProductStatus.off)
                                    {
                                        // OFF : grey drop over red cross
                                        viewHolder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_alonecross));
                                        viewHolder.ivProductStatus.getDrawable().mutate();
                                        viewHolder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

                                        viewHolder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.cross_alone));
                                        viewHolder.ivProductStatus2.getDrawable().mutate();
                                        viewHolder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                                    }
                                    else if (status == ProductStatus.inProgress)
                                    {
                                        // In progress : blue drop over green prog
                                        viewHolder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_aloneprog));
                                        viewHolder.ivProductStatus.getDrawable().mutate();
                                        viewHolder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);

                                        viewHolder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.prog_alone));
                                        viewHolder.ivProductStatus2.getDrawable().mutate();
                                        viewHolder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                                    }
                                    else if (status == ProductStatus.on)
                                    {
                                        // ON : grey drop
                                        viewHolder.ivProductStatus.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_new_reverse));
                                        viewHolder.ivProductStatus.getDrawable().mutate();
                                        viewHolder.ivProductStatus.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

                                        viewHolder.ivProductStatus2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_new_reverse));
                                        viewHolder.ivProductStatus2.getDrawable().mutate();
                                        viewHolder.ivProductStatus2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                                else
                                {
                                    viewHolder.rlProductStatus.setVisibility(View.GONE);
                                }

                                updateLoRaStatus(refDevice, viewHolder.ivLoraStatus);
                                viewHolder.ivLoraStatus.setVisibility(View.VISIBLE);
                                viewHolder.vClick.setClickable(true);
                                viewHolder.vClick.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        showDialogTimeStatusDetailsPopup(refDevice, viewHolder.tvTitle.getText().toString());
                                    }
                                });
                            }
                            else
                            {
                                // Before any inventory the card shows only its name and photos,
                                // and the overlay does not take clicks.
                                viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                                viewHolder.ivLoraStatus.setVisibility(View.GONE);
                                viewHolder.vClick.setClickable(false);
                                viewHolder.rlProductStatus.setVisibility(View.GONE);
                            }

                            viewHolder.ivDisabled.setVisibility(View.GONE);
                        }
                    }

                    // The photo is fetched again from DataManager for the same serial as
                    // refDevice.
                    viewHolder.ivProduct.setImageDrawable(DataManager.getInstance().getDevice(activity.device.relayInventory.associatedDevices.get(position)).getPhoto(true));
                    viewHolder.ivProduct.setVisibility(View.VISIBLE);
                    viewHolder.ivParent.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Unknown associated device
                    viewHolder.ivProduct.setImageDrawable(null);
                    viewHolder.ivParent.setImageDrawable(null);
                    viewHolder.ivLoraStatus.setVisibility(View.GONE);
                    viewHolder.tvTitle.setText("");
                    viewHolder.ivBattery.setVisibility(View.INVISIBLE);
                    viewHolder.tvBadge.setVisibility(View.GONE);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        // The last-radio-communication check runs only when the station is neither
                        // hybrid nor accessed asynchronously.
                        activity.handleInventoryDeviceClick(refDevice, !activity.device.isHybridProduct() && !activity.device.isAsynchronouslyAccessed());
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        /**
         * Same header as the station section: the aucunmoduleassocie string when the station has
         * no module, otherwise the count over getMaxRadioProducts.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            int count = activity.device.relayInventory.associatedDevices.size();
            if (count == 0)
            {
                viewHolder.tvTitle.setText(activity.getString(R.string.aucunmoduleassocie));
            }
            else
            {
                viewHolder.tvTitle.setText(activity.getString(R.string.devices) + " (" + String.valueOf(count) + "/" + String.valueOf(activity.device.relayInventory.getMaxRadioProducts()) + ")");
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        /**
         * The LoRa icon comes straight from the module's getLoraStatus().getImage().
         */
        protected void updateLoRaStatus(final Product product, final ImageView ivLoraStatus)
        {
            ivLoraStatus.setImageDrawable(product.getLoraStatus().getImage());
        }

        /**
         * Same battery logic as in IrrigationStationSection. A missing "battery" + level drawable
         * resolves to 0 and clears the background. An alert hides the view, and
         * onBindItemViewHolder then sets it visible again right after this call.
         */
        protected void updateBatteryImage(Product product, ImageView ivBattery)
        {
            if (product.isBattery())
            {
                int imageResource = 0;
                boolean bBatterieAlerte = false;

                if (product.isBatteryAlert())
                {
                    ivBattery.setVisibility(View.GONE);
                    imageResource = R.drawable.batteryalert_animation;
                    bBatterieAlerte = true;
                }
                else
                {
                    String batteryString = "battery" + String.valueOf(product.getBatteryLevel());
                    imageResource = activity.getResources().getIdentifier(batteryString, "drawable", activity.getPackageName());
                }

                ivBattery.setBackgroundResource(imageResource);
                if (bBatterieAlerte)
                {
                    ((AnimationDrawable) ivBattery.getBackground()).start();
                }
            }
            else
            {
                ivBattery.setBackgroundResource(0);
            }
        }

        /**
         * Popup showing the last radio communication or the never-communicated message. The title
         * is passed in from the card, so it matches the name shown there.
         */
        protected void showDialogTimeStatusDetailsPopup(final Product refDevice, final String strTitle)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(strTitle);

            long lastCommunicationDateMillis = WFBLUtils.getDateMillis(refDevice.communicationData.getLastRadioCommunication());
            if (lastCommunicationDateMillis != 0)
            {
                builder.setMessage(activity.getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(lastCommunicationDateMillis)));
            }
            else
            {
                builder.setMessage(activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay));
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            final AlertDialog a = builder.show();
            a.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class InventoryDevicesViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivParent;
            private final ImageView ivLoraStatus;
            private final TextView tvTitle;
            private final ImageView ivBattery;
            private final TextView tvBadge;
            private final View vClick;
            private final ImageView ivDisabled;

            // For watering product
            private final ImageView ivProductStatus;
            private final ImageView ivProductStatus2;
            private final RelativeLayout rlProductStatus;

            /**
             * Holds the card views. The three status views are only made visible for watering,
             * agricultural and master-valve modules.
             */
            public InventoryDevicesViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivParent = (ImageView) itemView.findViewById(R.id.parentImageView);
                ivLoraStatus = (ImageView) itemView.findViewById(R.id.loraStatusImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivBattery = (ImageView) itemView.findViewById(R.id.batteryImageView);
                tvBadge = (TextView) itemView.findViewById(R.id.badgeTextView);
                vClick = itemView.findViewById(R.id.clickView);
                ivDisabled = (ImageView) itemView.findViewById(R.id.disabledImageView);

                ivProductStatus = (ImageView) itemView.findViewById(R.id.productStatusImageView);
                ivProductStatus2 = (ImageView) itemView.findViewById(R.id.productStatus2ImageView);
                rlProductStatus = (RelativeLayout) itemView.findViewById(R.id.layoutStatusProduct);
            }
        }
    }

    /**
     * Grid of sensor inputs gathered from all modules of the station. Index 0 takes modules bound
     * to the relay and index 1 those not bound; any other index has no content. Modules missing
     * from DataManager or without inputsData are skipped both when counting and when binding, so
     * both walks go through the same modules in the same order.
     */
    static class InputsSection extends Section
    {
        IrrigationStationActivity activity;
        int index;

        public InputsSection(IrrigationStationActivity activity, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.input_griditem);

            this.activity = activity;
            this.index = index;
        }

        /**
         * The count is the sum of getSettedSensorsCount() over the matching modules, and 0 until
         * an inventory has been done. Example: two bound modules with 2 and 1 set sensors give 3
         * rows in the section with index 0.
         */
        @Override
        public int getContentItemsTotal()
        {
            if (index == 0 || index == 1)
            {
                int count = 0;
                if (activity.inventoryHasBeenDone)
                {
                    for (String SN : activity.device.relayInventory.associatedDevices)
                    {
                        Product refDevice = DataManager.getInstance().getDevice(SN);
                        if (refDevice == null)
                        {
                            continue;
                        }

                        // No input
                        if (refDevice.inputsData == null)
                        {
                            continue;
                        }

                        // index 0 is module bound to relay
                        if (index == 0 && refDevice.generalData.isBoundToRelay())
                        {
                            count += refDevice.inputsData.getSettedSensorsCount();
                        }
                        // index 1 is module not bound to relay
                        else if (index == 1 && !refDevice.generalData.isBoundToRelay())
                        {
                            count += refDevice.inputsData.getSettedSensorsCount();
                        }
                    }
                }
                return count;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsViewHolder(view);
        }

        /**
         * Maps a flat position to one input. It walks the modules in associatedDevices order and,
         * inside each module, the first getNbIn entries of mInputs, counting only inputs that are
         * not reset. Example: bound module A with inputs [set, reset, set] and bound module B with
         * [set] give position 0 = A input 0, 1 = A input 2, 2 = B input 0. The mapping relies on
         * getSettedSensorsCount agreeing with this walk, and the row is filled only when the walk
         * reaches the position.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            InputsViewHolder viewHolder = (InputsViewHolder) holder;

            if (index == 0 || index == 1)
            {
                int modulesEncountered = 0;
                for (String SN : activity.device.relayInventory.associatedDevices)
                {
                    final Product refDevice = DataManager.getInstance().getDevice(SN);
                    if (refDevice == null)
                    {
                        continue;
                    }

                    // No input
                    if (refDevice.inputsData == null)
                    {
                        continue;
                    }

                    // only track concerned sensor
                    if ((index == 0 && !refDevice.generalData.isBoundToRelay()) || (index == 1 && refDevice.generalData.isBoundToRelay()))
                    {
                        continue;
                    }

                    Input[] inputs = refDevice.inputsData.mInputs;
                    for (int i = 0; i < refDevice.manufacturerData.getNbIn(); i++)
                    {
                        final Input input = inputs[i];
                        if (!input.isReset())
                        {
                            if (modulesEncountered == position)
                            {
                                //Valeur et date
                                if (input.getLastComputedMeasure() != null)
                                {
                                    // On/off inputs show words instead of numbers. For rain
                                    // sensors, 0.0 shows the noRain string and any other value the
                                    // rain string. For both pressure switch types, 0.0 shows
                                    // noPressure and any other value underPressure.
                                    if (input.getType().getChartType() == Input.ChartType.torChart)
                                    {
                                        double onOff = input.getLastComputedMeasure().getValue();
                                        switch (input.getType())
                                        {
                                            case rainSensor:
                                                if (onOff == 0.0)
                                                {
                                                    viewHolder.tvValue.setText(activity.getString(R.string.noRain));
                                                }
                                                else
                                                {
                                                    viewHolder.tvValue.setText(activity.getString(R.string.rain));
                                                }
                                                break;

                                            case pressureSwitchNO:
                                            case pressureSwitchNC:
                                                if (onOff == 0.0)
                                                {
                                                    viewHolder.tvValue.setText(activity.getString(R.string.noPressure));
                                                }
                                                else
                                                {
                                                    viewHolder.tvValue.setText(activity.getString(R.string.underPressure));
                                                }
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        if (input.getUnitType() == Input.SensorUnit.liter)
                                        {
                                            final double compteurValeur = input.getLastComputedMeasure().getValue();
                                            String unit;
                                            double unitValue;

                                            // Liter counters of 1000 or more switch to cubic
                                            // meters with two decimals; for example, 2500 shows as
                                            // 2.50 before conversion. Below 1000 the unit's own
                                            // decimal count is used.
                                            if (compteurValeur >= 1000)
                                            {
                                                unitValue = Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(compteurValeur / 1000);
                                                unit = Input.SensorUnit.cubicMeter.toString();
                                                String value = String.format("%.2f", unitValue) + " " + unit;
                                                viewHolder.tvValue.setText(value);
                                            }
                                            else
                                            {
                                                unitValue = input.getUnitType().applyUnitSystemConversionIfNeeded(compteurValeur);
                                                unit = input.getUnitType().toString();
                                                String value = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", unitValue);
                                                // A trailing ".0" or ",0" is removed, so "12.0"
                                                // becomes "12". A two-decimal "12.00" ends in "00"
                                                // and is kept. Both separators are checked because
                                                // String.format follows the default locale.
                                                if (value.endsWith(".0") || value.endsWith(",0"))
                                                {
                                                    value = value.substring(0, value.length() - 2);
                                                }
                                                viewHolder.tvValue.setText(value + (!unit.isEmpty() ? " " + unit : ""));
                                            }
                                        }
                                        else
                                        {
                                            // Non-liter units use their own decimal count and
                                            // conversion, with the same trailing-zero trim. The
                                            // unit is appended only when its string is non-empty.
                                            String value = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(input.getLastComputedMeasure().getValue()));
                                            String unit = input.getUnitType().toString();
                                            if (value.endsWith(".0") || value.endsWith(",0"))
                                            {
                                                value = value.substring(0, value.length() - 2);
                                            }
                                            viewHolder.tvValue.setText(value + (!unit.isEmpty() ? " " + unit : ""));
                                        }
                                    }

                                    // Daily-evaluated types show the today string instead of a
                                    // timestamp; the others show the formatted time of the last
                                    // computed measure.
                                    if (Input.isThresholdEvaluatedDaily(input.getType()))
                                    {
                                        viewHolder.tvDate.setText(activity.getString(R.string.today));
                                    }
                                    else
                                    {
                                        viewHolder.tvDate.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(input.getLastComputedMeasure().getTimestamp())));
                                    }
                                }
                                else
                                {
                                    // Without a measure, the value becomes "--" followed by the
                                    // unit when there is one, and the date is blanked.
                                    final String data = "--" + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : "");
                                    viewHolder.tvValue.setText(data);
                                    viewHolder.tvDate.setText("");
                                }

                                // Name
                                if (!input.getName().isEmpty())
                                {
                                    // The user-given name is shown when present; an empty name
                                    // falls back to the type's string.
                                    viewHolder.tvTitle.setText(input.getName());
                                }
                                else
                                {
                                    viewHolder.tvTitle.setText(input.getType().toString());
                                }

                                // Image
                                final Drawable image = ContextCompat.getDrawable(activity, input.getType().getTypePicto());
                                image.mutate();
                                image.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                                viewHolder.ivInput.setImageDrawable(image);

                                // Click
                                final int finalI = i;
                                // finalI copies the loop index because the anonymous listener may
                                // only capture effectively final locals. A tap opens the input
                                // screen for that module and input. The sync check is on only for
                                // a station that is neither hybrid nor accessed asynchronously.
                                viewHolder.container.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {

                                        activity.handleInputClick(refDevice, finalI, !activity.device.isHybridProduct() && !activity.device.isAsynchronouslyAccessed());
                                    }
                                });
                                // The walk stops at the matched input; for any other input the
                                // counter moves on to the next non-reset input.
                                return;
                            }

                            modulesEncountered++;
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;

        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;
            private final TextView tvValue;
            private final TextView tvDate;
            private final ImageView ivInput;
            private final ConstraintLayout container;

            /**
             * Text colours are set once per holder: black title, greyed value, grey date.
             */
            public InputsViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvValue = (TextView) itemView.findViewById(R.id.valueTextView);
                tvDate = (TextView) itemView.findViewById(R.id.dateTextView);
                ivInput = (ImageView) itemView.findViewById(R.id.inputImageView);
                container = (ConstraintLayout) itemView.findViewById(R.id.container);

                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                tvValue.setTextColor(ContextCompat.getColor(activity, R.color.toolbar_items_color_disabled));
                tvDate.setTextColor(ContextCompat.getColor(activity, R.color.item_grey));
            }
        }
    }

    /**
     * Owns the six sections under the keys "0" to "5": station card, synchronization card, inputs
     * of bound modules, inputs of unbound modules, dashboard, and associated modules. Every
     * section receives mThisActivity cast to this class, which is the same instance passed to the
     * constructor.
     */
    private class IrrigationStationRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        IrrigationStationActivity activity;

        public IrrigationStationRecyclerViewAdapter(IrrigationStationActivity activity)
        {
            this.activity = activity;

            addSection(String.valueOf(0), new IrrigationStationSection(((IrrigationStationActivity) mThisActivity), 0));
            addSection(String.valueOf(1), new SynchronizationSection(((IrrigationStationActivity) mThisActivity), 0));
            addSection(String.valueOf(2), new InputsSection(((IrrigationStationActivity) mThisActivity), 0));
            addSection(String.valueOf(3), new InputsSection(((IrrigationStationActivity) mThisActivity), 1));
            addSection(String.valueOf(4), new OverviewSection(((IrrigationStationActivity) mThisActivity), getString(R.string.dashboard), 0));
            addSection(String.valueOf(5), new InventoryDevicesSection(((IrrigationStationActivity) mThisActivity), 0));
        }

        /**
         * After an inventory, sections 2 to 5 become visible, and both input sections lose their
         * headers so the inputs flow as one grid. Before an inventory, sections 1 to 5 are hidden.
         * Section 1 is hidden in both cases, and section 0 is left as it is.
         */
        public void update()
        {
            if (activity.inventoryHasBeenDone)
            {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(2)).setHasHeader(false);
                getSection(String.valueOf(3)).setVisible(true);
                getSection(String.valueOf(3)).setHasHeader(false);
                getSection(String.valueOf(4)).setVisible(true);
                getSection(String.valueOf(5)).setVisible(true);
            }
            else
            {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(false);
                getSection(String.valueOf(4)).setVisible(false);
                getSection(String.valueOf(5)).setVisible(false);
            }
            // The call goes through the activity's recyclerViewAdapter field, which refers to this
            // adapter once onCreate has assigned it.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
