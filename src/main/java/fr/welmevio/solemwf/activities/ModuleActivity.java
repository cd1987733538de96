/*
 * Shows the control screen for one device: a sectioned list of entry screens (programs, manual,
 * stations, on/off, sensor inputs, add-sensor), a status banner and a send button. Rows and the
 * screens they open edit the copy returned by DataManager.getDeviceCache(device), while device
 * holds what was last read from the hardware; comparing the two drives the send button, the state
 * text, and the saves and uploads in checkDifferences. Reads and writes go to the device directly
 * (results arrive as ProductEvent on the main thread in onProductEvent) or, for asynchronously
 * accessed devices, through Networking callbacks. mLaunched records which child screen was opened
 * so onResume knows what to copy back, and a 30-second status-detect runnable keeps polling while
 * nothing else is pending.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for one device, built on WFBLActivity, which supplies device, the busy indicator, the
 * status-detect handler and the read/resume flags used throughout.
 */
public class ModuleActivity extends WFBLActivity {

    // > Graphic Items 

    // √ Graphic items - General 
    public static final int     MODULE_ACTIVITY         = 4342;

    /**
     * Values for mLaunched, naming the child screen last started from here; LAUNCHED_NONE means
     * onResume is not a return from one of them.
     */
    private static final int    LAUNCHED_NONE           = 0;
    private static final int    LAUNCHED_INFO           = 1;
    private static final int    LAUNCHED_MANUAL         = 2;
    private static final int    LAUNCHED_PROGRAM        = 3;
    private static final int    LAUNCHED_VALVES         = 4;
    private static final int    LAUNCHED_ON_OFF         = 5;
    private static final int    LAUNCHED_ADVANCED       = 6;
    private static final int    LAUNCHED_INPUT          = 7;

    private ImageView           mAlertImageView;
    private ImageView           mBatteryImageView;
    private ImageView           mDialogTimeImageView;
    private ImageView           mRssiImageView;
    /**
     * Hidden in onCreate, then shown or made INVISIBLE by updateSendButton each time updateUI
     * runs; onClickTransmit disables it while a send is prepared.
     */
    protected FloatingActionButton mSendButton;

    // √ Graphic items - RecyclerViews & List adapters 
    private RecyclerView                    recyclerView;
    /**
     * Built once in onCreate from the cached device; updateUI refreshes it through update().
     */
    private ModuleRecyclerViewAdapter       recyclerViewAdapter;

    // √ Graphic items - List entries subclasses. 
    // SECTION SUBCLASS - SECTION 1 : Irrigation 
    static class IrrigationSection extends Section {
        /**
         * Back-reference used to reach the device, string resources and the click handlers; index
         * selects content and the adapter passes 0, the only value that yields rows.
         */
        ModuleActivity activity;
        String title;
        int index;

        /**
         * Uses only an item layout, so this section has no header row.
         */
        public IrrigationSection(ModuleActivity activity, String title, int i) {
            super(R.layout.custom_listitem);
            this.activity   = activity;
            this.title      = title;
            this.index      = i;
        }

        /**
         * Row count must match the positions bound below and the cases in
         * handleIrrigationSectionListClick. Product type 82 gives 3 rows; any other type gives 4
         * rows when mProgrammationType is 0 and 3 otherwise. For example, type 40 with
         * programmation type 0 shows programs, manual, stations and on/off.
         */
        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                if (DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getType() == 82) {
                    return 3;
                } else {
                    if(DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType == 0) {
                        return 4;
                    } else {
                        return 3;
                    }
                }
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        /**
         * Position maps to a fixed entry: 0 programs, 1 manual, then 2 and 3 depend on product
         * type and programmation type exactly as in handleIrrigationSectionListClick, so changing
         * one mapping without the other opens the wrong screen.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder customHolder = (CustomViewHolder) holder;
            if (index == 0) {
                switch (position) {
                    case 0:
                        customHolder.ivProduct.setImageResource(R.drawable.program);
                        // mutate gives this view its own drawable state so the green filter does
                        // not tint other users of the same resource.
                        customHolder.ivProduct.getDrawable().mutate();
                        customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        customHolder.tvTitle.setText(R.string.programmes);
                        break;
                    case 1:
                        customHolder.ivProduct.setImageResource(R.drawable.hand);
                        customHolder.ivProduct.getDrawable().mutate();
                        customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        customHolder.tvTitle.setText(R.string.manuel);
                        break;
                    case 2:
                        // Type 82 has no stations row, so its third row is on/off.
                        if (DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getType() == 82) {
                            customHolder.ivProduct.setImageResource(R.drawable.onoff);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            String s = activity.getString(R.string.on) + " / " + activity.getString(R.string.off);
                            customHolder.tvTitle.setText(s);
                        } else {
                            // Programmation type 1 puts on/off at position 2; any other value
                            // shows stations there and moves on/off to position 3.
                            if (DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType != 1) {
                                customHolder.ivProduct.setImageResource(R.drawable.sprinkler);
                                customHolder.ivProduct.getDrawable().mutate();
                                customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                                customHolder.tvTitle.setText(R.string.stations);
                            } else {
                                customHolder.ivProduct.setImageResource(R.drawable.onoff);
                                customHolder.ivProduct.getDrawable().mutate();
                                customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                                String s = activity.getString(R.string.on) + " / " + activity.getString(R.string.off);
                                customHolder.tvTitle.setText(s);
                            }
                        }
                        break;
                    case 3:
                        // Reached only in the four-row layout; programmation type 1 would show the
                        // advanced entry instead of on/off.
                        if (DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType != 1) {
                            customHolder.ivProduct.setImageResource(R.drawable.onoff);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            String s = activity.getString(R.string.on) + " / " + activity.getString(R.string.off);
                            customHolder.tvTitle.setText(s);
                        } else {
                            customHolder.ivProduct.setImageResource(android.R.drawable.ic_lock_idle_lock);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            String s = activity.getString(R.string.advanced);
                            customHolder.tvTitle.setText(s);
                        }
                        break;
                }


                // Upper-cases whatever title the switch set, including the combined on/off text.
                customHolder.tvTitle.setText(customHolder.tvTitle.getText().toString().toUpperCase());
                customHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                // The row position, not an input index, is forwarded; the activity reapplies the
                // same type rules to choose the screen.
                customHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.handleIrrigationSectionListClick(position);
                    }
                });
            }

        }

        @Override
        public int getItemViewTypeForPosition(int positionInSection) {
            return 0;
        }

        /**
         * Holder caching the row views; the alert icon and info text are never used by this
         * section.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView  tvTitle;
            private final TextView  tvInfo;
            private final View      container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct   = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert     = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle     = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo      = (TextView) view.findViewById(R.id.infoTextView);
                container   = view.getRootView();

                // Hidden once at creation because no bind path in this section shows them again.
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }
    // SECTION SUBCLASS - SECTION 2 : Inputs 
    static class InputsSection extends Section {
        /**
         * Same fields as the irrigation section; index 0 is the only value for which rows are
         * produced.
         */
        ModuleActivity activity;
        String title;
        int index;

        /**
         * Declares header and item layouts.
         */
        public InputsSection(ModuleActivity activity, String title, int i) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity   = activity;
            this.title      = title;
            this.index      = i;
        }

        /**
         * Only index 0 has rows; the count comes from the inputs data of the cached device.
         */
        @Override
        public int getContentItemsTotal() {
            if(index == 0) {
                // Each counted row is resolved by the bind loop to one input whose type is not
                // undefined.
                return DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        /**
         * Translates a list position into an input index by skipping undefined inputs.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder customHolder = (CustomViewHolder) holder;
            if (index == 0) {
                // inputPosition counts defined inputs seen so far. With inputs [defined,
                // undefined, defined], position 0 binds input 0 and position 1 binds input 2.
                int inputPosition = 0;
                for (int i = 0; i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn()
                        && i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length; i++) {
                    // Undefined inputs take no row and do not advance inputPosition.
                    if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                        if (position == inputPosition) {
                            // Copied to a final local so the click listener can capture the array
                            // index of the input.
                            final int finalI = i;
                            // An empty name falls back to the sensor type's text.
                            String stringHeadLine = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getName();
                            customHolder.tvTitle.setText(
                                    stringHeadLine.isEmpty() ?
                                            DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().toString() :
                                            stringHeadLine
                            );
                            customHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            // Picks the icon from the sensor type, mutated so the green tint stays
                            // local to this row.
                            Drawable d = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().getTypePicto());
                            d.mutate();
                            d.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            customHolder.ivProduct.setImageDrawable(d);
                            customHolder.ivProduct.setVisibility(View.VISIBLE);
                            customHolder.tvTitle.setText(customHolder.tvTitle.getText().toString().toUpperCase());
                            customHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Passes the input array index, which the next screen receives
                                    // as the input extra.
                                    activity.handleInputsSectionListClick(finalI);
                                }
                            });
                            // Stops scanning once the matching input is bound.
                            break;
                        } else {
                            inputPosition ++;
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int positionInSection) {
            return 0;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView  tvTitle;
            private final TextView  tvInfo;
            private final View      container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct   = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert     = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle     = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo      = (TextView) view.findViewById(R.id.infoTextView);
                container   = view.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }
    // SECTION SUBCLASS - SECTION 3 : "Add Sensor" 
    static class AddSensorSection extends Section {
        /**
         * Fields as in the other sections; title is the header text, set to an empty string by the
         * adapter.
         */
        ModuleActivity activity;
        String title;
        int index;

        /**
         * Header plus a centered item layout for the single action row.
         */
        public AddSensorSection(ModuleActivity activity, String title, int i) {
            super(R.layout.custom_header, R.layout.centered_custom_listitem);
            this.activity   = activity;
            this.title      = title;
            this.index      = i;
        }

        /**
         * Always one row, the add-sensor action.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        /**
         * Shows a green upper-cased label without an icon; a click forwards position 0 to the
         * add-sensor handler.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder customHolder = (CustomViewHolder) holder;
            // Upper-cased with the default locale rules of String.toUpperCase.
            String stringHeadLine = activity.getString(R.string.addASensor);
            customHolder.tvTitle.setText(stringHeadLine.toUpperCase());
            customHolder.tvTitle.setTextColor(ContextCompat.getColor(activity,R.color.welmevio_green));
            customHolder.ivProduct.setVisibility(View.GONE);
            // The handler only reacts to position 0, the single row here.
            customHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAddSensorSectionListClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int positionInSection) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Fills the header with the section title, displayed in capitals through setAllCaps.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView  tvTitle;
            private final TextView  tvInfo;
            private final View      container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct   = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert     = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle     = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo      = (TextView) view.findViewById(R.id.infoTextView);
                container   = view.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }



    // √ Graphic items - Alerts / Alarms to pop-up  
    protected AlertDialog       alertsPopup;

    // > Data Storage
    // √ Control

    private int mLaunched;
    protected boolean mBatteryReported;

    /**
     * Set by event type 5; when set, the next identification event (type 3) leaves this screen for
     * MistingNrActivity instead of continuing.
     */
    private boolean modeDidChange = false;

    // √ Graphic items - SwipeRefreshLayouts & control.
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Sets up toolbar, list, divider, pull-to-refresh and header views; the first read is not
     * started here but from onResume through initialChoice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity);
        // Allows the connection-lost message to be shown once on this screen.
        mWarningTold = false;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Empties the toolbar title; the device name is shown in mEnteteTextView instead.
        getSupportActionBar().setTitle("");

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts hidden until updateSendButton decides from the cache differences.
        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setVisibility(View.GONE);

        // Starts with no child screen launched, so the first onResume takes the not-yet-launched
        // branch.
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        int demiWidth = width;
        int demiHeight = height / 3;

        ImageView banner = findViewById(R.id.banner);
        // Banner background set to white from the color resource.
        banner.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.whitecolor));

        mAlertImageView = findViewById(R.id.alertImageView);
        mDialogTimeImageView = findViewById(R.id.dialogTimeImageView);

        // Tapping the dialog-time icon opens the status details popup.
        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialogTimeStatusDetailsPopup();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter keeps a reference to the cached device, so later edits to the cache show
        // after update().
        recyclerViewAdapter = new ModuleRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Divider between rows, skipped for some rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, lm.getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Items whose section item type is reported as 1 get no offsets and so no divider
                // gap; all others get the normal divider offsets.
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        });

        swipeLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh reuses the refresh button path, which requests a status read.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        // Schema 2 colors : Make progress dial green.
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        initGUID();

        mBatteryImageView = findViewById(R.id.batteryImageView);
        mRssiImageView = findViewById(R.id.rssiImageView);
        // Assigned here; updateState writes into it.
        mStateTextView = findViewById(R.id.stateTextView);
        // Repeats the name already set by initGUID.
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

    }
    /**
     * Inflates the info menu and tints its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // The icon is mutated before tinting so the shared drawable keeps its original color
        // elsewhere.
        Drawable drawable = menu.findItem(R.id.info).getIcon();
        drawable = drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }
    /**
     * The info item opens the info screen; any other item, including Home/Up, goes to the parent
     * implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean result;
        if (id == R.id.info) {
            onClickInfo(null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Binds the header name from the cache and the product photo from the device.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        ImageView productImageView = findViewById(R.id.productImageView);
        // Photo obtained with getPhoto(false).
        productImageView.setImageDrawable(device.getPhoto(false));
    }
    /**
     * An offline device just redraws from the cached data; an online one starts an identification
     * or an asynchronous read through requestInfo.
     */
    @Override
    protected void initialChoice(boolean tryingToResume) {
        if(!device.communicationData.isOnline()) {
            updateUI();
        }
        else {
            requestInfo();
        }
    }
    /**
     * Three paths: return from a child screen, resume of an already read device, or first read;
     * the programmation type popup check runs after all of them but not after the skip path.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set by onActivityResult before the DFU screen is launched, so that one resume does
        // nothing and the flag is cleared.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }
        else {
            mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        // A non-NONE mLaunched means the user is coming back from a screen started here.
        if (mLaunched != LAUNCHED_NONE) {
            // Applies a pending push update before the screen is redrawn.
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate();
            }
            switch (mLaunched) {
            case LAUNCHED_NONE:
                break;
            case LAUNCHED_INFO: {
                mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                break;
            }
            // Manual and on/off screens act on the live device status, so its status is copied
            // back into the cache, including the irrigation status fields.
            case LAUNCHED_MANUAL:
            case LAUNCHED_ON_OFF: {
                device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                device.irrigationStatusData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).irrigationStatusData);
                break;
            }
            case LAUNCHED_PROGRAM:
            case LAUNCHED_VALVES:
            case LAUNCHED_ADVANCED:
            default: {
            }
            }
            // Redraw, then clear the launch marker so the next resume is not treated as a return.
            updateUI();
            mLaunched = LAUNCHED_NONE;

            // Saves or drops the edited copy and uploads changed configuration or programs.
            checkDifferences();

            // Types 230 and 238 with a parent Bluetooth device read their status right away; every
            // other device waits 30 s for the status-detect runnable.
            if ((device.manufacturerData.getType() != 230 && device.manufacturerData.getType() != 238) || device.communicationData.getParentBluetoothDevice() == null) {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
            else {
                requestStatus();
            }

        }
        else if (hasBeenRead) {
            // Already read: apply a pending push, then read the status again.
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate();
            }
            // onClickRefresh returns without reading if isResumed is still false at this point.
            onClickRefresh(null);
        }
        else {
            // A saved edited copy from earlier leads to initialChoice(true); without one, the
            // current copy is dropped and initialChoice(false) is used.
            if(DataManager.getInstance().getLastDevice(device) != null) {
                initialChoice(true);
            }
                else {
                    DataManager.getInstance().dropCurrent(device);
                initialChoice(false);
            }
        }
        }
        // Shown on each resume until the user ticks the do-not-show-again box, and only for
        // devices whose programmation type is editable.
        if (!App.getInstance().getProgrammationTypePopupPreference() && device.isProgrammationTypeEditable()) {
            showProgrammationTypeAlert();
        }
    }

    /**
     * Compares the cached copy with the live device to decide whether to save it, and with the
     * last saved copy (or the device when none exists) to decide what to upload.
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();
        // True when configuration or programming of the cache differs from what was last read.
        boolean different = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) ||
                DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        boolean configurationIsDifferent;
        boolean programmingIsDifferent = false;
        // With a saved copy, uploads are decided against it, so only changes made since that save
        // are sent.
        if (DataManager.getInstance().getLastDevice(device) != null) {
            configurationIsDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
            programmingIsDifferent = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(DataManager.getInstance().getLastDevice(device));
        }
        else {
            configurationIsDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
            programmingIsDifferent = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        }

        // A differing copy is saved as the current one; an identical one is dropped so no stale
        // edit survives.
        if (different) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        }
        else {
            DataManager.getInstance().dropCurrent(device);
        }

        // Each changed part is uploaded on its own: if only programs differ, only
        // updateIJCPrograms runs.
        if (configurationIsDifferent){
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
        }
        if (programmingIsDifferent) {
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
        }

    }

    /**
     * The button appears when the device is accessed directly and the cache differs from it in
     * programming or configuration; a visible button is enabled only while the device is online.
     */
    protected void updateSendButton() {
        int sendButtonVisibility;
        // Asynchronously accessed devices never show it, whatever the differences.
        if (!device.isAsynchronouslyAccessed() && (device.isProgrammingDifferent(DataManager.getInstance().getDeviceCache(device)) || device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)))) {
            sendButtonVisibility = View.VISIBLE;
        }
        else {
            // INVISIBLE keeps the button's layout space, unlike the GONE set in onCreate.
            sendButtonVisibility = View.INVISIBLE;
        }
        mSendButton.setVisibility(sendButtonVisibility);
        // A hidden button keeps its previous enabled state.
        if(sendButtonVisibility == View.VISIBLE) {
            if(device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            }
            else {
                enableView(mSendButton, false);
            }
        }
    }

    /**
     * Only toggles the enabled flag, with no other visual change.
     */
    @Override
    public void enableView(View view, boolean state) {
        view.setEnabled(state);
    }

    /**
     * onActivityResult runs before onResume, so flags set here shape the following resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result 1 launches the DFU screen and marks the next resume to be skipped; result 2
            // closes the BLE connection and replaces this screen with MistingNrActivity.
            case 4041: {
                if (resultCode == 1) {
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                else if (resultCode == 2) {
                    // The connection is ended before switching, and finish removes this screen
                    // from the back stack.
                    BleManager.getInstance().endConnection();
                    Intent i = new Intent(mThisActivity, MistingNrActivity.class);
                    startActivity(i);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
                break;
            }

            case 4641: {
                // On success the read state is reset, so the next onResume takes the first-read
                // path and the next status event is handled as the first one.
                if (resultCode == Activity.RESULT_OK) {
                    mLaunched = LAUNCHED_NONE;
                    DataManager.getInstance().dropCurrent(device);
                    hasBeenRead = false;
                    isFirstStatus = true;
                }
                else {
                    // On any other result: error sound, device marked offline, and a redraw that
                    // disables the send button.
                    SoundPlayer.getInstance().playSound(false);
                    device.communicationData.setOffLine();
                    updateUI();
                }
                break;
            }

            default:
                break;

        }
    }
    /**
     * Hides the busy indicator and shows a non-cancelable message whose only button leaves for
     * MistingNrActivity after closing the BLE connection.
     */
    protected void showModeDialog() {
        showBusy(false);
        AlertDialog.Builder adb;
        AlertDialog alert;
        Button b;

        adb = new AlertDialog.Builder(this);
        // The brumisation text is inserted into the changementmode format string.
        adb.setMessage(String.format(getString(R.string.changementmode), getString(R.string.brumisation)));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BleManager.getInstance().endConnection();
                Intent i = new Intent(mThisActivity, MistingNrActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        // Non-cancelable so the only way out is the OK button.
        adb.setCancelable(false);
        alert = adb.show();
        b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }
    /**
     * Explains the programming type and offers a do-not-show-again box; onResume checks that
     * preference before calling this.
     */
    public void showProgrammationTypeAlert() {
        AlertDialog.Builder adb;
        AlertDialog alert;
        Button b;

        adb = new AlertDialog.Builder(mThisActivity);

        LayoutInflater inflater = getLayoutInflater();
        // A throwaway LinearLayout is passed as parent with attachToRoot false, so layout
        // parameters resolve without the view being attached anywhere.
        View checkboxDialogView = inflater.inflate(R.layout.checkbox_dialog, new LinearLayout(mThisActivity), false);

        ImageView productImageview = checkboxDialogView.findViewById(R.id.productImageView);
        TextView titleTextView = checkboxDialogView.findViewById(R.id.titleTextView);
        TextView infoTextView = checkboxDialogView.findViewById(R.id.infoTextView);
        final CheckBox checkBox = checkboxDialogView.findViewById(R.id.checkBox);

        titleTextView.setText(getString(R.string.newControllers));
        infoTextView.setText(getString(R.string.programmingTypeUpdateDescription));
        productImageview.setVisibility(View.GONE);

        checkBox.setText(getString(R.string.doNotShowAgain));
        checkBox.setChecked(false);

        // checkbox padding programmatically
        int dps = 16;
        // Converts 16 dp to pixels with rounding: at density 2.0 it gives 16 * 2.0 + 0.5 = 32.5,
        // truncated to 32 px.
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale + 0.5f);
        checkBox.setPadding(0, pixels, 0, pixels);

        adb.setView(checkboxDialogView);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preference is saved only when the box is ticked at OK time; an unticked OK
                // leaves the popup active for later resumes.
                if (checkBox.isChecked()) {
                    App.getInstance().setProgrammationTypePopupPreference(true);
                }
                dialog.dismiss();
            }
        });

        alert = adb.show();
        b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));

    }
    /**
     * Refreshes the banner icons and the state text, then checks the battery for battery devices.
     */
    protected void updateState() {

        if (mRssiImageView != null) {
            updateRssiImage(device, mRssiImageView);
        }

        if(mBatteryImageView != null){
            updateBatteryImage(device, mBatteryImageView);
        }

        // Called without a null check on mAlertImageView, unlike the rssi and battery images.
        updateValveSensorTimeAlert(device, mAlertImageView);

        updateLoRaStatus(device, mDialogTimeImageView);
        // Default text when nothing is pending; replaced by the asynchronous status string or by
        // the pending-programming message.
        String stringState = getString(R.string.synchroOK);


        // For asynchronously accessed devices the text comes from Utilitaires.ChaineStatut instead
        // of the cache comparison.
        if (device.isAsynchronouslyAccessed()) {
            stringState = Utilitaires.ChaineStatut(device);
        }
        else {

            // A program difference or a name difference between device and cache both show the
            // same pending-programming message.
            if(device.irrigationData.isProgramDifferent(DataManager.getInstance().getDeviceCache(device).irrigationData)){
                stringState = getString(R.string.newProgrammingToSend);
            }
            else if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                stringState = getString(R.string.newProgrammingToSend);
            }
        }

        // The pending text runnable is cancelled and rearmed, so it runs 1.5 s after the latest
        // call rather than once per call.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(stringState);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);

        // Battery checks run only for battery-powered devices.
        if (device.isBattery()) {
            checkBattery();
        }
    }
    /**
     * Marks the info screen as launched so onResume refreshes the displayed name on return.
     */
    public void onClickInfo(View view) {
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }
    /**
     * Validates the edited copy, then writes either the configuration or the name first; the
     * results come back through onProductEvent.
     */
    @Override
    public void onClickTransmit(View v) {
        // Disabled while the send is prepared; the next updateUI reevaluates it.
        enableView( mSendButton, false );
        String errorsConsistency = Utilitaires.checkConsistencyIrrigation(DataManager.getInstance().getDeviceCache(device));

        // A non-empty string lists consistency errors; nothing is sent and OK just redraws,
        // restoring the send button.
        if (!errorsConsistency.isEmpty()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(errorsConsistency);
            adb.setTitle(R.string.erreurspgm);
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // updateUI runs updateSendButton, which can enable the button again.
                    updateUI();
                }
            });
            AlertDialog alert = adb.show();
            Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        else {
            // Polling is stopped so a status read does not overlap with the write; event type 6
            // restarts it.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            // A changed name is written through nameRequest, except for Wi-Fi HTTP v2 devices not
            // reached over Bluetooth, which go straight to configRequest.
            if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth()) {
                    configRequest();
                }
                else {
                    nameRequest();
                }
            }
            else {
                configRequest();
            }
        }

    }
    /**
     * Opens the screen for an irrigation row, applying the same type rules as
     * IrrigationSection.onBindItemViewHolder; the launch marker set here tells onResume what to
     * refresh.
     */
    public void handleIrrigationSectionListClick(int position) {
        if (device != null) {
            Intent i = new Intent();
            // Position 2 is on/off for type 82 or programmation type 1, else stations; position 3
            // is advanced for programmation type 1, else on/off.
            switch (position) {
                case 0:
                    mLaunched = LAUNCHED_PROGRAM;
                    i.setClass(this, ProgramActivity.class);
                    break;
                case 1:
                    mLaunched = LAUNCHED_MANUAL;
                    i.setClass(this, ManualActivity.class);
                    break;
                case 2:
                    if (device.manufacturerData.getType() == 82) {
                        mLaunched = LAUNCHED_ON_OFF;
                        i.setClass(this, OnOffActivity.class);
                    }
                    else {
                        if (device.irrigationData.mProgrammationType == 1) {
                            mLaunched = LAUNCHED_ON_OFF;
                            i.setClass(this, OnOffActivity.class);
                        }
                        else {
                            mLaunched = LAUNCHED_VALVES;
                            i.setClass(this, ValvesActivity.class);
                        }
                    }
                    break;
                case 3:
                    if (device.irrigationData.mProgrammationType == 1) {
                        mLaunched = LAUNCHED_ADVANCED;
                        i.setClass(this, AdvancedActivity.class);
                    }
                    else {
                        mLaunched = LAUNCHED_ON_OFF;
                        i.setClass(this, OnOffActivity.class);
                    }
                    break;
            }
            // Started with the slide transition used for every child screen of this list.
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
    /**
     * position is an input array index from InputsSection, not a list position.
     */
    public void handleInputsSectionListClick(int position) {
        Intent i = new Intent();
        if (position >= 0) {
            mLaunched = LAUNCHED_INPUT;
            // Product type 178 opens the input settings screen; every other type opens the data
            // collection screen.
            if (device.manufacturerData.getType() == 178) {
                i.setClass(this, SensorInputSettingsActivity.class);
            } else {
                i.setClass(this, SensorInputDataCollectionActivity.class);
            }
            // The input index travels under the "fr.welmevio.solemwf.input" extra.
            i.putExtra("fr.welmevio.solemwf.input", position);
        }
        // The child screen reads the input index from the extra set above.
        startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Adding a sensor requires a signed-in user, judged by a non-empty user token; otherwise a
     * popup asks for an account connection.
     */
    public void handleAddSensorSectionListClick(int position) {
        if (!App.getInstance().getUserToken().isEmpty()) {
            Intent i = new Intent();
            // Only position 0 exists, and it starts the sensor type list with input index 0.
            switch (position) {
                case 0:
                    mLaunched = LAUNCHED_INPUT;
                    i.setClass(this, GenericSensorTypesActivity.class);
                    i.putExtra("fr.welmevio.solemwf.input", 0);
            }
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            showAccountConnexionRequiredPopup();
        }
    }
    /**
     * Opens the stations screen directly, marking it as launched for onResume.
     */
    public void onClickStation(View view) {
        mLaunched = LAUNCHED_VALVES;
        Intent i = new Intent(this, ValvesActivity.class);
        // SINGLE_TOP reuses an instance already at the top of the stack instead of creating
        // another one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Asks for a fresh status; ignored while the screen is not resumed.
     */
    public void onClickRefresh(View view) {
        if(!isResumed){
            return;
        }
        // Cancels the pending poll so it does not fire a second read right after this one.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        requestStatus();
        // Stops the pull-to-refresh spinner at once; progress is shown by the busy indicator from
        // requestStatus.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Show a pop up if an anomaly has been detected regarding a station/relay or an input
     *
     */
    protected void showAlertsPopupIfNeeded(){
        // Station anomalies take priority over input alerts; only one popup is shown per call, and
        // polling is rescheduled only when neither exists and the device is not battery-powered.
        if(device.irrigationStatusData != null && device.irrigationStatusData.hasAnomaly()) {
            // Check if several outputs has anomaly

            int numStation = 0;
            String listStationsString = "";
            // Builds a comma-separated list of 1-based station numbers. Anomalies on indices 0 and
            // 2 give "1, 3".
            for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                if (device.irrigationStatusData.getStationAnomaly(i)) {
                    if (!listStationsString.isEmpty()) {
                        listStationsString += ", ";
                    }
                    listStationsString += String.valueOf(i + 1);

                    // Product type 18: only the first station in anomaly is reported and reset
                    if (device.manufacturerData.getType() == 18) {
                        // Type 18 keeps only the first station in anomaly, so indices 0 and 2 give
                        // "1" and numStation 0.
                        numStation = i;
                        break;
                    }
                }
            }

            // Captured for the OK handler, which resets only that station for type 18.
            final int finalNumStation = numStation;
            // Message is the station label, the list and the fault label, joined by spaces.
            String message = String.format(Locale.FRANCE, "%s %s %s", getString(R.string.station), listStationsString, getString(R.string.endefaut));
            AlertDialog.Builder alertsBuilder = new AlertDialog.Builder(this);
            alertsBuilder.setTitle(getString(R.string.outputsAlerts));
            alertsBuilder.setMessage(message);
            alertsBuilder.setCancelable(false);
            alertsBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                    // Type 18 resets one station; other types acknowledge all output alerts;
                    // either path cancels polling first.
                    if (device.manufacturerData.getType() == 18) {
                        resetAnomalyStation(finalNumStation);
                    } else {
                        ackOutputsAlerts();
                    }
                }
            });
            // Any earlier alerts popup is dismissed first, so at most one stays on screen.
            if (alertsPopup != null) {
                alertsPopup.dismiss();
                alertsPopup = null;
            }
            // Kept in alertsPopup so the next call can dismiss it.
            alertsPopup = alertsBuilder.show();
            Button b = alertsPopup.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        else if (device.inputsData != null && device.inputsData.hasAlerts()) {
            // Only flowmeter alerts are detailed in the message

            String title = getString(R.string.inputsAlerts);
            // Starts with the generic input alert text; only flowmeter inputs add details below
            // it.
            String message = getString(R.string.inputsAlertsMessage) +"\n";
            // Bounded by both the array length and the declared input count.
            for(int i=0; i < device.inputsData.mInputs.length && i<device.manufacturerData.getNbIn(); i++){
                Input input = device.inputsData.mInputs[i];
                if(input.hasAlerts()) {
                    switch (input.getType()) {
                        // Each flowmeter in alert adds its name (or type), then per-output
                        // threshold lines and at most one leak line.
                        case flowmeter:
                            message += "\n " + (input.getName().isEmpty() ? input.getType().toString() : input.getName()) + "\n\n";
                            boolean leakAlert = false;
                            // Outputs are bounded by both the settings array and the declared
                            // output count.
                            for(int j = 0 ; j<input.getInputsOutputsSettings().length&& j<device.manufacturerData.getNbOut();j++){
                                InputOutputSettings settings = input.getInputOutputsSettings(j);
                                // Example: output 2 with low threshold on-alert adds "<output
                                // name> :" followed by the minimal-flow line.
                                if(settings.lowThresholdOnAlert || settings.highThresholdOnAlert) {
                                    message += " " + device.outputs.get(j).getName() + " :\n";
                                    if(settings.lowThresholdOnAlert){
                                        message += "  - " + getString(R.string.theMinimalFlowHasNotBeenReached) + "\n";
                                    }
                                    if(settings.highThresholdOnAlert){
                                        message += "  - " + getString(R.string.theMaximalFlowHasBeenReached) + "\n";
                                    }
                                }
                                // Any output with highThresholdOffAlert marks a leak, reported
                                // once per input after its output lines.
                                if(settings.highThresholdOffAlert){
                                    leakAlert = true;
                                }
                            }

                            if (leakAlert) {
                                message += "\n" + getString(R.string.aLeakHasBeenDetected) + "\n";
                            }

                            break;
                        default:
                            break;
                    }
                }
            }

            AlertDialog.Builder alertsBuilder = new AlertDialog.Builder(this);
            alertsBuilder.setTitle(title);
            alertsBuilder.setMessage(message);
            alertsBuilder.setCancelable(false);
            alertsBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Acknowledging input alerts refreshes the status once the acknowledgement is
                    // sent.
                    ackInputsAlerts();
                }
            });
            // Same single-popup rule as for station anomalies.
            if(alertsPopup != null){
                alertsPopup.dismiss();
                alertsPopup = null;
            }
            alertsPopup = alertsBuilder.show();
            Button b = alertsPopup.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        else if(!device.isBattery()) {
            // Checks conditions every 30 sec
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
        }
    }


    /**
     * Periodic status check run by the inherited status-detect handler; only Wi-Fi devices read
     * their status here.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        if(device.isWifi()) {
            requestStatus();
        }
    }

    /**
     * Writes the cached configuration to a directly accessed device; asynchronous devices are not
     * written here.
     */
    protected void configRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
    }
    /**
     * Identification for direct access, a network read for asynchronous access.
     */
    protected void requestInfo() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        }
        else {
            asynchronousRead();
        }
    }
    /**
     * Writes only the cached name, for direct access.
     */
    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }
    /**
     * Reads the state for direct access when online; offline direct devices are left unread,
     * asynchronous ones are read through the network.
     */
    protected void requestStatus() {
        if (!device.isAsynchronouslyAccessed()) {
            if(device.communicationData.isOnline()) {
                showBusy(true);
                device.readState();
            }
        }
        else {
            asynchronousRead();
        }
    }
    /**
     * Chains two network calls: module data, then its alerts; the screen is redrawn and alert
     * popups checked only after both succeed.
     */
    private void asynchronousRead() {
        showBusy(true);
        // The failure callback shows the no-internet popup and redraws without changing the busy
        // state.
        Networking.getModule(device, new Runnable() {
            @Override
            public void run() {
                // On alert failure the busy indicator is hidden and the screen redrawn without
                // popups.
                Networking.getModuleAlerts(device, false, new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        showBusy(false);
                        showAlertsPopupIfNeeded();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        updateUI();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Shown through the app's info manager on this activity.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();
            }
        });
    }
    /**
     * Resets the anomaly of station n (0-based) on a directly accessed device.
     */
    protected void resetAnomalyStation(int n) {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.resetStationAnomaly(n);
        }
    }
    /**
     * Direct devices get the acknowledgement from device.ackInputsAlerts; asynchronous devices get
     * it through Networking and then read their status again.
     */
    protected void ackInputsAlerts() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackInputsAlerts();
        }
        else {
            // Asynchronous
            showBusy(true);
            Networking.ackInputsAlerts(device, new Runnable() {
                @Override
                public void run() {
                    // Rereads so the popup check runs on the updated alerts.
                    requestStatus();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    updateUI();
                }
            });
        }
    }
    /**
     * Same split as ackInputsAlerts, but the asynchronous success path rereads through requestInfo
     * instead of requestStatus.
     */
    protected void ackOutputsAlerts() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackOutputsAlerts();
        }
        else {
            // Asynchronous
            showBusy(true);
            Networking.ackOutputsAlerts(device, new Runnable() {
                @Override
                public void run() {
                    requestInfo();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Network failure marks the device offline, plays the error sound, hides the
                    // busy indicator and warns once.
                    updateUI();
                    device.communicationData.setOffLine();
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    // mWarningTold limits the connection-lost message to one per screen.
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                }
            });
        }
    }

    /**
     * Redraws everything from the cache and device: name, list, send button, then state and icons.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        // Refreshes the list so the sections recompute their row counts from the current data.
        recyclerViewAdapter.update();
        updateSendButton();
        updateState();
    }
    /**
     * Receives device events on the main thread and ignores them unless this screen is resumed and
     * the event concerns this device.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);
        if (isResumed) {
            if (event.product.equals(device)) {
                switch (event.type) {
                // Type 1: error sound, busy off, one-time connection-lost message, pending push
                // applied, redraw.
                case 1: {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }
                    updateUI();
                    break;
                }
                case 2: {
                    // Type 2 passes the integer stored under "key" in the event body to askForKey.
                    askForKey(event.body.getInt("key"), device);
                    break;
                }
                // Type 3 continues with identification, or leaves for MistingNrActivity if a type
                // 5 event arrived first.
                case 3: {
                    if (!modeDidChange) {
                        onProductIdentification();
                    }
                    else {
                        BleManager.getInstance().endConnection();
                        Intent i = new Intent(mThisActivity, MistingNrActivity.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                    break;
                }
                // Type 4 carries a status read; only the first one after a (re)read syncs the
                // cache with the device or saved copy.
                case 4: {
                    if (isFirstStatus) {
                        checkProductUpdate(device);
                        // identical stays true only when a saved copy exists and matches the
                        // device in configuration and programming.
                        boolean identical = true;
                        // The null test comes first, so the saved copy's irrigationData is only
                        // read when one exists.
                        if((DataManager.getInstance().getLastDevice(device) == null) || device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device)) || device.irrigationData.isProgrammingDifferent(DataManager.getInstance().getLastDevice(device).irrigationData)){
                            identical = false;
                        }
                        if(DataManager.getInstance().getLastDevice(device) != null) {
                            // The saved copy's fields are restored into the cache, then the live
                            // status and IP address are laid over them.
                            DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                            IJCSyncAfterRead(identical);
                        }
                        else {
                            // Without a saved copy, the difference is measured before the device
                            // fields overwrite the cache.
                            boolean different = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) || DataManager.getInstance().getDeviceCache(device).irrigationData.isProgrammingDifferent(device.irrigationData);
                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache((device)));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            // No backup when nothing differed, when either data block is just
                            // created, or when the device has a cellular parent; otherwise a
                            // backup precedes the sync.
                            if (!different || device.generalData.isJustCreated() || device.irrigationData.isJustCreated() || device.hasCellularParent()) {
                                IJCSyncAfterRead(identical);
                            } else {
                                final boolean finalIdentical = identical;
                                // Automatic backup under the automaticBackup label; there is no
                                // failure callback, so the sync runs only on success.
                                Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Marks both data blocks as just created before syncing.
                                        device.generalData.setJustCreated(true);
                                        device.irrigationData.setJustCreated(true);
                                        IJCSyncAfterRead(finalIdentical);
                                    }
                                }, null);
                            }
                        }
                    }
                    // These flags make later type 4 events skip the sync and make onResume take
                    // the already-read path.
                    isFirstStatus = false;
                    hasBeenRead = true;
                    statusHasBeenDone = true;
                    updateUI();
                    // Reports the new status over the network after each status event.
                    Networking.updateIJCModuleStatus(device);
                    showBusy(false);

                    // Also reschedules polling when there is nothing to report.
                    showAlertsPopupIfNeeded();
                    break;
                }
                // Type 6 follows a completed write: redraw, report module and program data as
                // sent, apply a pending push, then resume 30-second polling.
                case 6: {
                    updateUI();
                    Networking.IJCReportModuleDatasSent(device);
                    Networking.IJCReportProgramsDatasSent(device);
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }
                    showBusy(false);
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;
                }
                // Type 5 only sets modeDidChange, read by the next type 3 event.
                case 5: {
                    modeDidChange = true;
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Adapter with up to three keyed sections: "0" irrigation, "1" inputs, "2" add-sensor.
     */
    private class ModuleRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * The cached device the sections describe.
         */
        private Product product;

        public ModuleRecyclerViewAdapter(Product product) {
            this.product = product;
            // Irrigation section is always present, with no title and index 0.
            addSection(String.valueOf(0), new IrrigationSection((ModuleActivity) mThisActivity, null, 0));

            // Inputs and add-sensor sections exist only when the product has inputs data.
            if (product != null && product.inputsData != null) {
                // INPUTS
                addSection(String.valueOf(1), new InputsSection((ModuleActivity) mThisActivity, null, 0));

                // ADD SENSOR
                addSection(String.valueOf(2), new AddSensorSection((ModuleActivity) mThisActivity, "", 0));

                // Both extra sections start hidden.
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
            }
        }

        /**
         * Refreshes the whole list without changing section visibility.
         */
        public void update() {
            if (product != null) {
                InputsData inputsData = product.inputsData;
            }
            // Calls the activity's adapter field, which is this adapter once onCreate has assigned
            // it.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
