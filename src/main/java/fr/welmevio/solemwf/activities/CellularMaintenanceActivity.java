/*
 * Shows a maintenance screen for the current device, built as two sections of one RecyclerView
 * adapter. The first section has two read-only rows: the carrier name and the radio network type.
 * The second has five action rows, each of which sends a numeric code through
 * device.cellularMaintenance, either directly or over SMS via Networking.sendSMS. Each bind
 * enables or greys out an action row from device.communicationData. Pressing an action turns the
 * busy indicator on, and it is turned off by the SMS callbacks or by onProductEvent. updateUI runs
 * from onResume and after each outcome, and it rebinds every row so the enabled states follow the
 * latest device data.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * device, mThisActivity, isResumed, mWarningTold and doNotDisconnect are read here but declared in
 * WFBLActivity, so this class depends on the base class having set them up before onCreate
 * continues.
 */
public class CellularMaintenanceActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    /**
     * Created in onCreate and dereferenced by updateUI, so updateUI must not run before onCreate
     * has finished.
     */
    private CellularMaintenanceRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide toolbar, enteteTextView and recyclerView ids, because the casts
        // and calls below use the findViewById results without null checks.
        setContentView(R.layout.activity_bst_setup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Routes the toolbar arrow to onBackPressed so that it behaves the same as the system back
        // action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tv = (TextView)findViewById(R.id.enteteTextView);
        tv.setText(R.string.maintenance);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The adapter receives the device's entry from the DataManager cache, but its rows read
        // device.communicationData directly when they are bound.
        recyclerViewAdapter = new CellularMaintenanceRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Keeps the default divider offsets, except for positions where the adapter reports
        // section item view type 1; those positions get no offset.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity,((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // No divider offset for view type 1
                if(recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Rebinds the rows on every resume, so any connection change that happened while the
        // screen was hidden shows up in the enabled or grey state.
        updateUI();
    }

    @Override
    protected void onPause() {

        // doNotDisconnect chooses which of the base class's two pause paths runs; exactly one of
        // them is called on each pause.
        if(doNotDisconnect){
            super.onPauseWithoutDisconnect();
        }
        else{
            super.onPause();
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // A full notifyDataSetChanged re-runs every onBindItemViewHolder, so the isByBluetooth and
        // isOnline checks are evaluated again.
        recyclerViewAdapter.update();
    }

    protected void onClickPairingMode() {

        // The busy indicator stays on until onProductEvent (event type 1 or 13) or one of the SMS
        // callbacks below turns it off.
        showBusy(true);

        // Devices that are not accessed asynchronously get code 4 directly; the others get the
        // same code sent by SMS.
        if(!device.isAsynchronouslyAccessed()){

            device.cellularMaintenance(4);
        }
        else{
            // The first Runnable is the success path and plays sound true; the second is the
            // failure path and plays sound false. Both turn off busy and refresh the rows.
            Networking.sendSMS(mThisActivity, device, 4, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                }
            });
        }
    }

    /**
     * Follows the same direct-or-SMS pattern as onClickPairingMode, but with code 6.
     */
    protected void onClickScanningMode() {

        showBusy(true);

        if(!device.isAsynchronouslyAccessed()){

            device.cellularMaintenance(6);
        }
        else{
            Networking.sendSMS(mThisActivity, device, 6, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                }
            });
        }
    }


    /**
     * Unlike the pairing and scanning actions, this handler and the next two always call
     * cellularMaintenance directly. Their rows are only clickable when isByBluetooth is true.
     */
    private void onClickReboot() {

        showBusy(true);

        device.cellularMaintenance(3);
    }

    private void onClickNetworkSearch() {

        showBusy(true);

        device.cellularMaintenance(1);
    }

    private void onClickSynchronization() {

        showBusy(true);

        device.cellularMaintenance(0);
    }

    /**
     * Runs on the main thread, so it can touch views. The base handler always runs first; the
     * switch below only adds the behaviour specific to this screen.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent ev) {
        super.onProductEvent(ev);

        // Cas où l'objet est sur la page
        if(isResumed && ev.product.equals(this.device)) {

            switch (ev.type) {
                // Type 1 always turns off busy and refreshes the rows. The failure sound and the
                // connectperdue message play only while mWarningTold is false, so a burst of
                // type-1 events gives a single alert.
                case 1:

                    showBusy(false);

                    if(!mWarningTold) {
                        // Envoi de l'alarme
                        SoundPlayer.getInstance().playSound(false);

                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);

                        mWarningTold = true;
                    }

                    // handleDeviceUpdate runs only once App has recorded a received push; either
                    // way the rows are refreshed next.
                    if(App.getInstance().pushHasBeenReceived)
                        handleDeviceUpdate();

                    updateUI();
                    break;

                // Type 13 is the success outcome for the direct commands: it plays the positive
                // sound and turns off busy. Other event types are ignored here.
                case 13:

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();

                    break;
            }
        }
    }

    /**
     * The product field is assigned in the constructor, but the binds read the activity's device.
     */
    private class CellularMaintenanceRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private Product product;

        /**
         * Both sections get a null title and index 0; index 0 is the only value their switches
         * render content for.
         */
        private CellularMaintenanceRecyclerViewAdapter(Product product) {

            this.product = product;
            addSection(String.valueOf(0),new CustomSection((CellularMaintenanceActivity)mThisActivity, null, 0));
            addSection(String.valueOf(1),new CenteredSection((CellularMaintenanceActivity) mThisActivity, null, 0));
        }

        /**
         * Invalidates the whole list rather than single items, so header, info rows and action
         * rows are all rebound together.
         */
        private void update() {

            notifyDataSetChanged();
        }


        // Custom
        class CustomSection extends Section {

            /**
             * activity provides string lookups, and title is the header text; null here gives an
             * empty header. index chooses the content block in each switch.
             */
            CellularMaintenanceActivity activity;

            String title;
            int index;

            public CustomSection(CellularMaintenanceActivity tempActivity, String tx, int tempIndex) {
                super(R.layout.custom_header, R.layout.custom_listitem);

                activity = tempActivity;
                title = tx;
                index = tempIndex;
            }

            /**
             * Index 0 yields 2 rows (carrier and network type); any other index yields 0, so the
             * section shows no rows.
             */
            @Override
            public  int getContentItemsTotal() {

                int nb = 0;

                switch(index) {
                    case 0: // MCCMNC & Type of radio network
                        nb = 2;
                        break;
                }

                return nb;
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {

                return new CustomViewHolder(view);
            }

            @Override
            public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                // This cast matches getItemViewHolder, which creates every item holder of this
                // section as a CustomViewHolder.
                CustomViewHolder holder = (CustomViewHolder) viewHolder;

                switch(index) {
                    case 0: // MCCMNC & Type of radio network

                        switch (position) {
                            case 0:  holder.tvTitle.setText(activity.getString(R.string.carrier));

                                // The device's MCCMNC value is turned into a string key for the
                                // DataManager table; for example, 12345 is looked up as "12345". A
                                // missing entry leaves the info text empty instead of showing a
                                // stale value from a recycled holder.
                                JSONObject object = DataManager.getInstance().getMCCMNCList().optJSONObject(String.valueOf(device.communicationData.getMCCMNC()));

                                if(object!=null)
                                    holder.tvInfo.setText(object.optString("network_name",""));
                                else
                                    holder.tvInfo.setText("");
                                break;

                            case 1:  holder.tvTitle.setText(activity.getString(R.string.networkType));
                                // Shows the toString form of the network type as it is.
                                holder.tvInfo.setText(device.communicationData.getNetworkType().toString());
                                break;
                        }
                        break;
                }
            }

            @Override
            public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

                return new HeaderViewHolder(view);
            }


            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
                // setAllCaps changes only how the title is displayed, not the stored text.
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

                holder.tvTitle.setText(title);
                holder.tvTitle.setAllCaps(true);
            }

            /**
             * Every row in this section reports item view type 0.
             */
            @Override
            public int getItemViewTypeForPosition(int position) {
                return 0;
            }

            class HeaderViewHolder extends RecyclerView.ViewHolder {

                private final TextView tvTitle;

                public HeaderViewHolder(View v) {

                    super(v);
                    tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                }
            }

            /**
             * Each holder looks up its views once at creation. The image views are hidden here, so
             * rows show only the title and the info text.
             */
            class CustomViewHolder extends RecyclerView.ViewHolder {

                private final ImageView ivProduct;
                private final ImageView ivAlert;
                private final TextView tvTitle;
                private final TextView tvInfo;
                private final View container;

                public CustomViewHolder(View itemView) {

                    super(itemView);

                    ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                    ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                    tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                    tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                    container = itemView.getRootView();

                    ivProduct.setVisibility(View.GONE);
                    ivAlert.setVisibility(View.GONE);
                }
            }
        }


        // Centered
        class CenteredSection extends Section {

            /**
             * Same roles as in CustomSection: activity for strings, title for the header, index
             * for content.
             */
            CellularMaintenanceActivity activity;

            String title;
            int index;

            public CenteredSection(CellularMaintenanceActivity tempActivity, String tx, int tempIndex) {
                super(R.layout.custom_header, R.layout.custom_centered_listitem);

                activity = tempActivity;
                title = tx;
                index = tempIndex;
            }

            /**
             * Index 0 yields the 5 maintenance actions; any other index yields no rows.
             */
            @Override
            public  int getContentItemsTotal() {

                int nb = 0;

                switch(index) {
                    case 0: // Maintenance
                        nb = 5;
                        break;
                }

                return nb;
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {

                return new CenteredViewHolder(view);
            }

            @Override
            public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                CenteredViewHolder holder = (CenteredViewHolder) viewHolder;

                switch(index) {
                    case 0: // Maintenance

                                // Positions 0 to 2 (synchronization, network search, reboot) need
                                // isByBluetooth, and positions 3 and 4 (pairing, scanning) need
                                // isOnline. An enabled row gets green text and a click handler; a
                                // disabled row gets grey text and no handler.
                                switch (position) {
                                    case 0:  holder.tvTitle.setText(activity.getString(R.string.synchronization));
                                        if(device.communicationData.isByBluetooth()) {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    onClickSynchronization();
                                                }
                                            });
                                        }
                                        else {
                                            // The handler is cleared explicitly because
                                            // RecyclerView reuses holders. Otherwise a listener
                                            // set while the row was enabled would still fire after
                                            // it turned grey.
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                                            holder.itemView.setOnClickListener(null);
                                        }
                                        break;

                                    case 1:  holder.tvTitle.setText(activity.getString(R.string.networkSearch));
                                        if(device.communicationData.isByBluetooth()) {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    onClickNetworkSearch();
                                                }
                                            });
                                        }
                                        else {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                                            holder.itemView.setOnClickListener(null);
                                        }
                                        break;

                                    case 2:  holder.tvTitle.setText(activity.getString(R.string.reboot));
                                        if(device.communicationData.isByBluetooth()) {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    onClickReboot();
                                                }
                                            });
                                        }
                                        else {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                                            holder.itemView.setOnClickListener(null);
                                        }
                                        break;

                                    case 3:  holder.tvTitle.setText(activity.getString(R.string.pairingMode));
                                        // This gate uses isOnline instead of isByBluetooth,
                                        // because pairing and scanning can also go out over SMS.
                                        if(device.communicationData.isOnline()) {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    onClickPairingMode();
                                                }
                                            });
                                        }
                                        else {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                                            holder.itemView.setOnClickListener(null);
                                        }
                                        break;

                                    case 4:  holder.tvTitle.setText(activity.getString(R.string.scanDevices));
                                        if(device.communicationData.isOnline()) {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    onClickScanningMode();
                                                }
                                            });
                                        }
                                        else {
                                            holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                                            holder.itemView.setOnClickListener(null);
                                        }
                                        break;
                                }
                        break;
                }
            }

            @Override
            public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

                return new HeaderViewHolder(view);
            }


            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {

                // setText(null) is accepted by TextView and shows nothing, which is what happens
                // with the null title used here.
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                holder.tvTitle.setText(title);
                holder.tvTitle.setAllCaps(true);
            }

            /**
             * Every action row reports item view type 0, the same as the rows in the first
             * section.
             */
            @Override
            public int getItemViewTypeForPosition(int position) {
                return 0;
            }

            class HeaderViewHolder extends RecyclerView.ViewHolder {

                private final TextView tvTitle;

                public HeaderViewHolder(View v) {

                    super(v);
                    tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                }
            }

            /**
             * Centered rows show only the title. The image views and the info text are hidden
             * once, when the holder is created.
             */
            class CenteredViewHolder extends RecyclerView.ViewHolder {

                private final ImageView ivProduct;
                private final ImageView ivAlert;
                private final TextView tvTitle;
                private final TextView tvInfo;
                private final View container;

                public CenteredViewHolder(View itemView) {

                    super(itemView);

                    ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                    ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                    tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                    tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                    container = itemView.findViewById(R.id.container);

                    ivProduct.setVisibility(View.GONE);
                    ivAlert.setVisibility(View.GONE);
                    tvInfo.setVisibility(View.GONE);
                }
            }
        }
    }
}
