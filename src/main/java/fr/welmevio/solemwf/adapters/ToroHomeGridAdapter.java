/*
 * Sorts a shared product list into three grid sections: connected, disconnected, and Bluetooth
 * association required. It filters by name on each update call. The sections hold references to
 * the three lists, so update clears and refills them in place, sets each section's visibility and
 * then notifies the adapter. Headers, footers and module-request rows span the full grid width.
 * Taps and long presses on a card are passed back to the owning ProductFragment, which also gets
 * its placeholder and floating button toggled based on the global device list.
 */
package fr.welmevio.solemwf.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.util.ArrayList;

public class ToroHomeGridAdapter extends HomeGridAdapter
{
    /**
     * The owning fragment supplies strings, the activity used for colours, click handling, the
     * empty placeholder and the fab.
     */
    private ProductFragment mContext;
    private ArrayList<Product> mProducts = null;
    private RecyclerView mRecyclerView = null;
    /**
     * These three lists are shared with the sections built in the constructor, so they must be
     * cleared and refilled rather than replaced.
     */
    ArrayList<Product> local = new ArrayList<Product>();
    ArrayList<Product> deconnecte = new ArrayList<Product>();
    ArrayList<Product> recovery = new ArrayList<Product>();

    String filter = "";

    public ToroHomeGridAdapter(final ProductFragment context, ArrayList<Product> arrayList, RecyclerView recyclerView)
    {
        super(context, arrayList, recyclerView);

        mContext = context;
        mProducts = arrayList;
        mRecyclerView = recyclerView;

        // Requires the RecyclerView to already have a GridLayoutManager; otherwise the cast or the
        // call below fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        // Show the headers over the full width, keeping the grid layout
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Module-request sections take every column, whatever their item type.
                if(getSectionForPosition(position) instanceof HomeGridAdapter.ModuleRequestSection)
                    return layoutManager.getSpanCount();
                
                // View types 0 and 1 are the header and the footer
                switch(getSectionItemViewType(position))
                {
                    case 0:
                    case 1:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });

        // Add sections to your container
        addSection(String.valueOf(1),new HomeGridSection(mContext.getString(R.string.connecte), local));
        addSection(String.valueOf(2),new HomeGridSection(mContext.getString(R.string.deconnecte), deconnecte));
        addSection(String.valueOf(3),new HomeGridSection(mContext.getString(R.string.bluetoothAssociationRequired), recovery));
    }

    @Override
    public void update(String filter)
    {
        this.filter = filter;
        local.clear();
        deconnecte.clear();
        recovery.clear();

        for (int i = 0; i < mProducts.size(); i++)
        {
            Product product = mProducts.get(i);
            // Case-insensitive substring match; an empty filter matches every name.
            if (!product.generalData.getName().toLowerCase().contains(filter.toLowerCase()))
                continue;

            if (product.communicationData.isOnline())
            {
                // && binds before ||, so this passes non-radio products, plus radio products
                // reached by Bluetooth in mode N; online radio products that fail the test are put
                // in none of the lists.
                if (!product.isRadioProduct() || product.communicationData.isByBluetooth() && product.communicationData.communicationMode == CommunicationData.CommunicationMode.N)
                {
                    // Network, web server and Bluetooth links all lead to the connected section;
                    // an online product with none of them is listed as disconnected.
                    if (product.communicationData.isByNet())
                    {
                        local.add(product);
                    }
                    else if (product.communicationData.isByWebSrv())
                    {
                        local.add(product);
                    }
                    else if (product.communicationData.isByBluetooth())
                    {
                        local.add(product);
                    }
                    else
                        deconnecte.add(product);
                }
            }
            else
            {
                // Offline product

                // Radio product : search parent product
                if (product.isRadioProduct() && !product.generalData.getParentSN().isEmpty())
                {
                    Product parent = null;

                    for (Product parentCandidate : mProducts)
                    {
                        if (parentCandidate.manufacturerData.getSN().equals(product.generalData.getParentSN()))
                        {
                            parent = parentCandidate;
                            break;
                        }
                    }

                    // When the parent is found, the offline radio product is added to no list; it
                    // appears only when its parent is missing.
                    if (parent == null)
                    {
                        // Parent not found
                        if (product.isBluetooth())
                        {
                            // An offline Bluetooth product with an empty BLE address goes to the
                            // association-required section; one with an address is listed as
                            // disconnected.
                            if (product.manufacturerData.getBleAddress().isEmpty())
                                recovery.add(product);
                            else
                                deconnecte.add(product);
                        }
                        else
                            deconnecte.add(product);
                    }
                }
                else if (product.isBluetooth())
                {
                    if (product.manufacturerData.getBleAddress().isEmpty())
                        recovery.add(product);
                    else
                        deconnecte.add(product);
                }
                else
                    deconnecte.add(product);
            }
        }

        // Empty sections are hidden so that their headers do not show.
        if (local.isEmpty())
            getSection(String.valueOf(1)).setVisible(false);
        else
            getSection(String.valueOf(1)).setVisible(true);

        if(deconnecte.isEmpty())
            getSection(String.valueOf(2)).setVisible(false);
        else
            getSection(String.valueOf(2)).setVisible(true);

        if(recovery.isEmpty())
            getSection(String.valueOf(3)).setVisible(false);
        else
            getSection(String.valueOf(3)).setVisible(true);

        // Notified after the visibility changes so that one redraw covers both the contents and
        // the sections.
        notifyDataSetChanged();

        // This test uses DataManager's full device list, not the filtered lists, so a filter that
        // matches nothing still hides the placeholder and shows the fab.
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
     * One grid section backed by one of the adapter's three lists; positions it receives are
     * relative to that list.
     */
    class HomeGridSection extends Section
    {
        String title;
        ArrayList<Product> mProducts;

        public HomeGridSection(String title, ArrayList<Product> list)
        {
            super(R.layout.toro_home_griditem);

            this.title = title;
            this.mProducts = list;
        }

        @Override
        public int getContentItemsTotal()
        {
            return mProducts.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final Product curProduct = mProducts.get(position);

            itemHolder.ivProduct.setImageDrawable(curProduct.getPhoto(false));

            // The card title prefers the name from DataManager's cached copy of the product and
            // falls back to the product's own name when there is none.
            Product refProduct = DataManager.getInstance().getDeviceCache(curProduct);

            String productName = (refProduct != null) ? refProduct.generalData.getName() : curProduct.generalData.getName();

            itemHolder.tvTitle.setText(productName);
            itemHolder.tvLocation.setText(curProduct.generalData.getLocationLabel());

            // Set connectivity information
            if (curProduct.communicationData.isAccessible())
            {
                itemHolder.tvConnectivite.setText(mContext.getString(R.string.available));
                itemHolder.tvConnectivite.setTextColor(ContextCompat.getColor(mContext.mActivity, R.color.welmevio_green_dark));
            }
            else
            {
                itemHolder.tvConnectivite.setText(mContext.getString(R.string.unavailable));
                itemHolder.tvConnectivite.setTextColor(ContextCompat.getColor(mContext.mActivity, android.R.color.darker_gray));
            }

            // Listeners are reassigned on every bind so that a recycled holder acts on the product
            // it currently shows.
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mContext.handleGridClick(curProduct);
                }
            });

            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    mContext.handleGridLongClick(curProduct, mRecyclerView);
                    // Returning true marks the long press as consumed, so no click event follows
                    // it.
                    return true;
                }
            });
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // Other item views
            return 0;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            CardView container;
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvConnectivite;
            TextView tvLocation;

            public ItemViewHolder(View itemView)
            {
                super(itemView);

                container = (CardView)itemView.findViewById(R.id.container);
                ivProduct = itemView.findViewById(R.id.productImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvConnectivite = itemView.findViewById(R.id.connectiviteTextView);
                tvLocation = itemView.findViewById(R.id.locationTextView);
            }
        }
    }
}
