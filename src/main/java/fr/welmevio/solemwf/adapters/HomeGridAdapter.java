/*
 * Builds the home screen's sectioned product grid: an access-request banner on top, then groups
 * for connected products, disconnected products and products that need Bluetooth association.
 * update() filters the DataManager device list by name and sorts each match into one of three
 * lists that the grid sections hold by reference. It then shows only the non-empty groups and
 * refreshes the whole adapter. When a tile is bound, one of three styling routines is picked from
 * the product's kind and link, and then the disabled and update badges are applied on top.
 * update() finds the sections through the string keys "1" to "3" that the constructor registers.
 */
package fr.welmevio.solemwf.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.util.ArrayList;

import org.json.JSONArray;

public class HomeGridAdapter extends SectionedRecyclerViewAdapter {

    /**
     * Hosting fragment; supplies strings, the Android context, the click callbacks, the
     * placeholder view and the floating button.
     */
    private ProductFragment             mContext = null;
    /**
     * List given at construction; update() reads it only to find a radio product's parent by
     * serial number, while the products shown come from DataManager.
     */
    private ArrayList<Product>          mProducts = null;
    private RecyclerView                mRecyclerView = null;

    /**
     * These three lists are handed to the sections by reference; update() clears and refills them
     * in place, so the sections see the new content without being rebuilt.
     */
    ArrayList<Product>                  local = new ArrayList<>();
    ArrayList<Product>                  deconnecte = new ArrayList<>();
    ArrayList<Product>                  recovery = new ArrayList<>();

    /**
     * Last filter passed to update().
     */
    String filter = "";

    public HomeGridAdapter(ProductFragment context, ArrayList<Product> mDevicesList, RecyclerView recyclerView)
    {
        mContext = context;
        mProducts = mDevicesList;
        mRecyclerView = recyclerView;
        // Header titles are resolved once here, so each group keeps the same title for the
        // adapter's lifetime.
        String connected = mContext.getString(R.string.connecte);
        String disconnected = mContext.getString(R.string.deconnecte);
        String recoveryTxt = mContext.getString(R.string.bluetoothAssociationRequired);

        // The RecyclerView must already have a GridLayoutManager attached; the cast and
        // setSpanSizeLookup assume it.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The request banner always fills a full row, whatever view type it reports.
                if(getSectionForPosition(position) instanceof ModuleRequestSection)
                    return layoutManager.getSpanCount();

                // View types 0 and 1 take the whole row
                int viewType = getSectionItemViewType(position);
                switch (viewType) {
                    case 0:
                        return layoutManager.getSpanCount();
                    case 1:
                        return layoutManager.getSpanCount();
                    // Every other view type takes one column, so product tiles flow several to a
                    // row.
                    default:
                        return 1;
                }
            }
        });

        // The order of the calls fixes the display order (banner, connected, disconnected,
        // recovery), and the keys must match the getSection lookups in update().
        addSection(String.valueOf(0), new ModuleRequestSection());
        addSection(String.valueOf(1), new HomeGridSection(connected, local));
        addSection(String.valueOf(2), new HomeGridSection(disconnected, deconnecte));
        addSection(String.valueOf(3), new HomeGridSection(recoveryTxt, recovery));
    }



    /**
     * Example with filter "liv": an accessible product "Living room" reached by Net goes to local;
     * an inaccessible Bluetooth product "Olive" with an empty BLE address goes to recovery;
     * "Kitchen" is not listed at all.
     */
    public void update(String filter)
    {
        this.filter = filter;

        local.clear();
        deconnecte.clear();
        recovery.clear();

        ArrayList<Product> productsToShow = new ArrayList<>();

        for(Product p : DataManager.getInstance().getDevicesList())
        {
            // The match is a case-insensitive substring test on the product name, so an empty
            // filter keeps every device.
            if(p.generalData.getName().toLowerCase().contains(filter.toLowerCase()))
            {
                productsToShow.add(p);
            }
        }

        for (int i = 0; i < productsToShow.size(); i++)
        {
            Product curProduct = productsToShow.get(i);
            if(curProduct.communicationData.isAccessible())
            {
                // An accessible radio product is listed only when it is reached by Bluetooth in
                // communication mode N; any other accessible radio product is skipped and joins no
                // group.
                if(curProduct.isRadioProduct())
                {
                    if(!curProduct.communicationData.isByBluetooth() || curProduct.communicationData.communicationMode != CommunicationData.CommunicationMode.N)
                    continue;
                }
                // Net, web service and Bluetooth links all count as connected; an accessible
                // product with none of these goes to the disconnected group.
                if(curProduct.communicationData.isByNet())
                {
                    local.add(curProduct);
                }
                else if(curProduct.communicationData.isByWebSrv())
                {
                    local.add(curProduct);
                }
                else if(curProduct.communicationData.isByBluetooth())
                {
                    local.add(curProduct);
                }
                else
                {
                    deconnecte.add(curProduct);
                }
            }
            else
            {
                // For an inaccessible radio product with a parent serial, the parent is searched
                // in mProducts with a case-sensitive serial match; if a parent is found, the
                // product is added to no list and does not appear.
                if(curProduct.isRadioProduct() && !curProduct.generalData.getParentSN().isEmpty())
                {
                    Product parent = null;
                    for(Product product : mProducts)
                    {
                        if(product.manufacturerData.getSN().equals(curProduct.generalData.getParentSN()))
                        {
                            parent = product;
                            break;
                        }
                    }

                    if(parent == null)
                    {
                        // The parent does not exist
                        if(curProduct.isBluetooth())
                        {
                            // An empty BLE address sends a Bluetooth product to the recovery
                            // group; a known address means it is only disconnected.
                            if(curProduct.manufacturerData.getBleAddress().isEmpty())
                            {
                                recovery.add(curProduct);
                            }
                            else
                            {
                                deconnecte.add(curProduct);
                            }
                        }
                        else
                        {
                            deconnecte.add(curProduct);
                        }
                    }
                }
                else if(curProduct.isBluetooth())
                {
                    if(curProduct.manufacturerData.getBleAddress().isEmpty())
                    {
                        recovery.add(curProduct);
                    }
                    else
                    {
                        deconnecte.add(curProduct);
                    }
                }
                else
                {
                    deconnecte.add(curProduct);
                }
            }
        }

        // Empty groups are hidden so their header does not show on its own.
        if(local.isEmpty())
        {
            getSection(String.valueOf(1)).setVisible(false);
        }
        else
        {
            getSection(String.valueOf(1)).setVisible(true);
        }

        if(deconnecte.isEmpty())
        {
            getSection(String.valueOf(2)).setVisible(false);
        }
        else
        {
            getSection(String.valueOf(2)).setVisible(true);
        }

        if(recovery.isEmpty())
        {
            getSection(String.valueOf(3)).setVisible(false);
        }
        else
        {
            getSection(String.valueOf(3)).setVisible(true);
        }

        // A single full refresh runs after all three lists and the section visibilities are
        // settled.
        notifyDataSetChanged();

        // The placeholder depends on the unfiltered device count, so a filter that matches nothing
        // still keeps the placeholder hidden and the button visible.
        if(DataManager.getInstance().getDevicesList().size() == 0)
        {
            mContext.showHolderView(true);
            mContext.fab.setVisibility(View.GONE);
        }
        else
        {
            mContext.showHolderView(false);
            mContext.fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Section with a header, a footer and product tiles, backed by one of the shared lists.
     */
    class HomeGridSection extends Section {
        String title;
        /**
         * This field hides the adapter's mProducts, so inside the section every use of mProducts,
         * including the parent search in traiteProduitPiles, sees only this group's products.
         */
        ArrayList<Product> mProducts;

        public HomeGridSection(String title, ArrayList<Product> products) {
            super(R.layout.home_listgroup, R.layout.custom_footer, R.layout.home_griditem);
            this.title = title;
            mProducts = products;
        }

        @Override
        public int getContentItemsTotal()
        {
            // The count follows the live size of the shared list, so it is correct only after
            // update() has refilled it.
            return mProducts.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ItemViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // The position is relative to this section, not to the whole adapter.
            final Product curProduct = mProducts.get(position);

            // Holders are recycled, so both icons are reset first; the styling routines and the
            // checks below switch them on only in some cases.
            itemHolder.ivAlert.setVisibility(View.GONE);
            itemHolder.ivBadge.setVisibility(View.GONE);

            itemHolder.ivProduct.setImageDrawable(curProduct.getPhoto(false));

            // The small text badge shows whenever DataManager has a last-device entry for this
            // product.
            itemHolder.tvBadge.setVisibility(DataManager.getInstance().getLastDevice(curProduct) != null ? View.VISIBLE : View.GONE);

            Product pdt = DataManager.getInstance().getDeviceCache(curProduct);

            // The cached copy's name is preferred when a cache entry exists.
            itemHolder.tvTitle.setText((pdt != null ? pdt.generalData : curProduct.generalData).getName());
            itemHolder.tvTitle.setTextColor(Color.LTGRAY);  // By default, it's gray

            // Wi-Fi products that are not hybrid use traiteProduitSecteur; hybrids use
            // traiteProduitBle on a Bluetooth link, traiteProduitPiles when they are radio
            // products, and traiteProduitSecteur otherwise; all others use traiteProduitBle.
            if(curProduct.isWifi() && !curProduct.isHybridProduct())
            {
                traiteProduitSecteur(curProduct, itemHolder);
            }
            else if(curProduct.isHybridProduct())
            {
                if(curProduct.communicationData.isByBluetooth())
                {
                    traiteProduitBle(curProduct, itemHolder);
                }
                else if(curProduct.isRadioProduct())
                {
                    traiteProduitPiles(curProduct, itemHolder);
                }
                else
                {
                    traiteProduitSecteur(curProduct, itemHolder);
                }
            }
            else
            {
                traiteProduitBle(curProduct, itemHolder);
            }

            // The disabled icon replaces whatever alert icon the styling routine set.
            if(curProduct.disabled)
            {
                itemHolder.ivAlert.setImageResource(R.drawable.disabled);
                // mutate() gives this view its own drawable state, so the red tint does not spread
                // to other views that load the same resource.
                itemHolder.ivAlert.getDrawable().mutate();
                itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // Listeners are reattached on every bind so that a recycled tile reports the product
            // it now shows.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.handleGridClick(curProduct);
                }
            });

            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mContext.handleGridLongClick(curProduct, mRecyclerView);
                    return true;
                }
            });

            // The item view's context is expected to be a BaseActivity.
            BaseActivity baseActivity = (BaseActivity) holder.itemView.getContext();
            // If there is an update ...
            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(baseActivity, curProduct, App.getInstance().getPackageName())) {

                itemHolder.ivBadge.setVisibility(View.VISIBLE);
                itemHolder.ivBadge.setImageResource(R.drawable.update_arrow_down);
                // The arrow is tinted white over a background tinted blue.
                itemHolder.ivBadge.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                itemHolder.ivBadge.getBackground().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
        }

        /**
         * Connection state comes from the parent: the first product in this section whose serial
         * matches the parent serial, ignoring case. If no parent is in this section, connected
         * stays false, the tile is dimmed and the alert icon stays hidden from the reset. Example:
         * a parent that is accessible by Net gives a green Wi-Fi icon, black text and full
         * opacity.
         */
        private void traiteProduitPiles(final Product curProduct, final ItemViewHolder itemHolder)
        {
            boolean connected = false;
            for (final Product product : mProducts)
            {
                if (product.manufacturerData.getSN().equalsIgnoreCase(curProduct.generalData.getParentSN()))
                {
                    connected = product.communicationData.isAccessible();
                    // A parent reached only through the web service shows the internet icon; a
                    // parent reached by Net shows the Wi-Fi icon, even when a web-service link is
                    // also present.
                    if(!product.communicationData.isByNet() && product.communicationData.isByWebSrv() && connected)
                    {
                        itemHolder.ivAlert.setImageResource(R.drawable.internet);
                        itemHolder.ivAlert.getDrawable().mutate();
                        itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                    }
                    else if(product.communicationData.isByNet() && connected)
                    {
                        itemHolder.ivAlert.setImageResource(R.drawable.wifi_rssi_3);
                        itemHolder.ivAlert.getDrawable().mutate();
                        itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        itemHolder.ivAlert.setVisibility(View.GONE);
                    }
                    // Only the first matching parent counts.
                    break;
                }
            }

            int textColor = Color.LTGRAY;

            if(connected)
            {
                textColor = Color.BLACK;
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid_connected));
                itemHolder.ivProduct.setAlpha(1.0f);
            }
            else
            {
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid));
                itemHolder.ivProduct.setAlpha(0.5f);
            }

            itemHolder.tvTitle.setTextColor(textColor);
        }

        /**
         * Accessible tiles get the connected background and full opacity; inaccessible tiles are
         * dimmed with no alert icon. Only Bluetooth products get a link icon: a padlock when a
         * non-zero Bluetooth key is stored, otherwise the Bluetooth icon.
         */
        private void traiteProduitBle(final Product curProduct, final ItemViewHolder itemHolder)
        {
            // The black text is overwritten with gray just below when the product is not
            // accessible.
            itemHolder.tvTitle.setTextColor(Color.BLACK);

            if(!curProduct.communicationData.isAccessible())
                itemHolder.tvTitle.setTextColor(Color.LTGRAY);

            if (curProduct.communicationData.isAccessible())
            {
                // Module is accessible
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid_connected));
                itemHolder.ivProduct.setAlpha(1.0f);
                if (curProduct.isBluetooth())
                {
                    if (curProduct.generalData.getBluetoothKey() != 0)
                    {
                        itemHolder.ivAlert.setImageResource(R.drawable.padlock);
                    }
                    else
                    {
                        itemHolder.ivAlert.setImageResource(R.drawable.bluetooth);
                    }
                    itemHolder.ivAlert.getDrawable().mutate();
                    itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Module is not accessible
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid));
                itemHolder.ivProduct.setAlpha(0.5f);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * An accessible product reached only through the web service shows the internet icon, one
         * reached by Net shows the signal icon, and an accessible product with neither link shows
         * no alert icon. An inaccessible product keeps the gray text and the dimmed background.
         */
        private void traiteProduitSecteur(final Product curProduct, final ItemViewHolder itemHolder)
        {
            int textColor = Color.LTGRAY;

            if (curProduct.communicationData.isAccessible())
            {
                textColor = Color.BLACK;

                if(!curProduct.communicationData.isByNet() && curProduct.communicationData.isByWebSrv())
                {
                    itemHolder.ivAlert.setImageResource(R.drawable.internet);
                    itemHolder.ivAlert.getDrawable().mutate();
                    itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
                else if(curProduct.communicationData.isByNet())
                {
                    itemHolder.ivAlert.setImageResource(R.drawable.signal_testing_small);
                    itemHolder.ivAlert.getDrawable().mutate();
                    itemHolder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext.getContext(), R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemHolder.ivAlert.setVisibility(View.GONE);
                }
            }

            if(curProduct.communicationData.isAccessible())
            {
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid_connected));
                itemHolder.ivProduct.setAlpha(1.0f);
            }
            else
            {
                itemHolder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext.getContext(), R.drawable.background_grid));
                itemHolder.ivProduct.setAlpha(0.5f);
            }

            itemHolder.tvTitle.setTextColor(textColor);
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // Every product tile reports view type 0.
            return 0;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout  container;
            ImageView       ivProduct;
            ImageView       ivAlert;
            ImageView       ivBadge;
            TextView        tvTitle;
            TextView        tvBadge;

            /**
             * Views are looked up once per inflated home_griditem layout and then reused on every
             * bind.
             */
            public ItemViewHolder(View view) {
                super(view);
                container   = (RelativeLayout) view.findViewById(R.id.container);
                ivProduct   = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert     = (ImageView) view.findViewById(R.id.alertImageView);
                ivBadge     = (ImageView) view.findViewById(R.id.badgeImageView);
                tvTitle     = (TextView) view.findViewById(R.id.titleTextView);
                tvBadge     = (TextView) view.findViewById(R.id.badgeView);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.groupTextView);
            }
        }
    }

    /**
     * Banner section with no header that shows one entry leading to the access-request screen.
     */
    class ModuleRequestSection extends Section {

        public ModuleRequestSection() {
            super(R.layout.home_module_requests_griditem);
        }

        @Override
        public int getContentItemsTotal()
        {
            // Returns 1 when DataManager holds a non-empty "responder" or "requester" array, and 0
            // otherwise, which also hides the banner when there is no request data at all.
            int totalReponder = 0;
            if (DataManager.getInstance().getUsersModuleRequests() != null)
            {
                // optJSONArray returns null when the key is missing or does not hold an array,
                // which the null checks below cover.
                JSONArray responder = DataManager.getInstance().getUsersModuleRequests().optJSONArray("responder");
                JSONArray requester = DataManager.getInstance().getUsersModuleRequests().optJSONArray("requester");

                if ((responder != null) && (responder.length() > 0))
                {
                    totalReponder = 1;
                }
                else if ((requester != null) && (requester.length() > 0))
                {
                    totalReponder = 1;
                }
            }
            return totalReponder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ModuleRequestItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            final ModuleRequestItemViewHolder itemHolder = (ModuleRequestItemViewHolder) holder;

            if (DataManager.getInstance().getUsersModuleRequests() != null)
            {
                JSONArray responder = DataManager.getInstance().getUsersModuleRequests().optJSONArray("responder");
                // The badge counts only responder entries; when only requester entries exist, the
                // banner shows without a count. INVISIBLE keeps the badge's space in the layout.
                if ((responder != null) && (responder.length() > 0))
                {
                    itemHolder.tvBadge.setText(String.valueOf(responder.length()));
                    itemHolder.tvBadge.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemHolder.tvBadge.setVisibility(View.INVISIBLE);
                }
            }

            itemHolder.tvTitle.setText(mContext.getString(R.string.accessRequests));
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap is handed to the fragment, which owns navigation to the request
                    // screen.
                    mContext.onClickModuleRequests();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class ModuleRequestItemViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout container;
            TextView         tvTitle;
            TextView         tvBadge;

            /**
             * Views come from the home_module_requests_griditem layout that this section's
             * constructor passes up.
             */
            public ModuleRequestItemViewHolder(View view) {
                super(view);
                container   = (ConstraintLayout) view.findViewById(R.id.container);
                tvTitle     = (TextView) view.findViewById(R.id.titleTextView);
                tvBadge     = (TextView) view.findViewById(R.id.badgeTextView);
            }
        }
    }

}
