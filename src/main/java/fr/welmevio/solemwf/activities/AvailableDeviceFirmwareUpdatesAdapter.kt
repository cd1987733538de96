/*
 * Sorts the known devices that have a BLE firmware update into two sections of a sectioned list.
 * update() empties both lists, walks a copy of DataManager's device list and puts each device that
 * needs an update into one list or the other. It then hides the second section when that list is
 * empty and redraws. Each ItemSection holds the same list object the adapter fills, so it sees the
 * new contents without being handed them again. A section's header text depends on its index and
 * on whether its list is empty.
 */
package fr.welmevio.solemwf.activities

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.com.ble.BLDFU
import fr.welmevio.solemwf.custom_views.Section
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.solemwf.data_model.App
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.VersionManager
import fr.welmevio.solemwf.data_model.products.Product

class AvailableDeviceFirmwareUpdatesAdapter() : SectionedRecyclerViewAdapter() {

    /**
     * Shared by reference with section "0", so update() must clear and refill this object rather
     * than assign a new list, or the section keeps showing the old one.
     */
    var products = ArrayList<Product>()
    var productsWithDefaultVersion = ArrayList<Product>()

    init {
        addSection("0", ItemSection(products, 0))
        addSection("1", ItemSection(productsWithDefaultVersion, 1))
    }

    internal fun update() {
        products.clear()
        productsWithDefaultVersion.clear()

        // ArrayList.clone makes a shallow copy, so the loop walks a fixed snapshot of the device
        // list while the Product objects themselves stay shared.
        val devicesClone = DataManager.getInstance().devicesList.clone() as ArrayList<Product>
        for (product in devicesClone) {
            if (VersionManager.isBleUpdateAvailable(App.getInstance() as Context, product, App.getInstance().packageName)) {
               // A device that needs an update goes into section "1" only when it reports exactly
               // 6.0.0, which getVSoftString writes "6.0". Any other update goes into section "0".
               if (product.manufacturerData.vSoftString=="6.0") {
                    productsWithDefaultVersion.add(product);
                }  else {
                    products.add(product);
                }
            }
        }

        // Only section "1" is hidden when empty. Section "0" stays visible so its header can say
        // that no update is available, for example when every device needing an update reports
        // 6.0.
        val productsWithDefaultVersionSection = getSection("1") as Section
        productsWithDefaultVersionSection.setVisible(!productsWithDefaultVersion.isEmpty())
        notifyDataSetChanged()
    }

    internal class ItemSection(var products: ArrayList<Product>, val index: Int) :
        Section(R.layout.custom_header, R.layout.custom_listitem) {
        /**
         * Returns zero when the list is empty, so the section shows only its header.
         */
        override fun getContentItemsTotal(): Int = products.size

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder

            // Header holders are recycled, so the empty case sets CENTER and the other case
            // restores the layout's own gravity, saved in defaultGravity.
            if (index == 0) {
                if (products.isNotEmpty()) {
                    headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.availableDeviceFirmwareUpdates)
                    headerHolder.tvTitle.gravity = headerHolder.defaultGravity
                } else {
                    headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.noUpdateAvailable)
                    headerHolder.tvTitle.gravity = Gravity.CENTER
                }
            } else {
                headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.verificationRequired)
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = ItemViewHolder(view)

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (products.size > 0) {
                val itemHolder = holder as ItemViewHolder
                itemHolder.name.text = products[position].generalData.name
                itemHolder.name.visibility = View.VISIBLE
                itemHolder.name.isFocusable = true

                // The version text is looked up from the manufacturer type and the app package
                // name, not from the version the device reports.
                itemHolder.version.text = BLDFU.donneVersions(holder.itemView.context, products[position].manufacturerData.type,App.getInstance().packageName)
                itemHolder.version.visibility = View.VISIBLE
                itemHolder.version.isFocusable = true

            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int = 0

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle) as TextView
            /**
             * Read at construction, before any bind changes the gravity, so it keeps the layout's
             * original value.
             */
            internal val defaultGravity: Int = tvTitle.gravity
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.titleTextView)
            val version: TextView = view.findViewById(R.id.infoTextView)

            init {
                val image: ImageView = view.findViewById(R.id.productImageView)
                val imageAlert: ImageView = view.findViewById(R.id.alertImageView)
                // The item layout has product and alert images, which this list hides so that only
                // the name and version show.
                image.visibility = View.GONE
                imageAlert.visibility = View.GONE
            }
        }
    }
}
