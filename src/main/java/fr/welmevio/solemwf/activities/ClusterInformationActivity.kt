/*
 * Shows one sensor module group, picked by the "id" intent extra, as a sectioned list with a name
 * row and one row per product in the group. The group comes from the DataManager singleton, and
 * the two sections render it through the nested adapter. Renaming and removing a product go
 * through Networking, and their success callbacks call updateUI to redraw the list. The group id
 * drives every lookup and request. selectedModule is written by a long-press before the context
 * menu reads it, so that menu can only open after a product row was long-pressed.
 */
package fr.welmevio.solemwf.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.com.web.Networking
import fr.welmevio.solemwf.custom_views.Section
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.solemwf.data_model.App
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup
import fr.welmevio.solemwf.data_model.products.Product

import org.json.JSONObject

class ClusterInformationActivity : WFBLActivity() {
    /**
     * Item ids for the two context-menu entries, matched in onContextItemSelected; any id not
     * handled there, such as cancel, just closes the menu.
     */
    private val CONTEXT_MENU_REMOVE_ITEM = 102
    private val CONTEXT_MENU_CANCEL = 103
    private lateinit var toolbar: Toolbar
    private lateinit var mHeaderTextView: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAddProgrammerButton: Button
    /**
     * Key of the displayed group, read from the intent in onCreate and reused for the DataManager
     * lookup, both network calls and the add screen.
     */
    private lateinit var mIdSensorModuleGroup: String
    private lateinit var mRecyclerViewAdapter: ClusterInformationRecyclerViewAdapter
    /**
     * Product whose row was last long-pressed; lateinit, so onCreateContextMenu and the remove
     * action rely on handleLongClick having set it first.
     */
    private lateinit var selectedModule: Product
    /**
     * The group id must be read before the adapter is built, because the adapter resolves the
     * group from DataManager with that id right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null) {
            if (intent.extras != null) {
                val extras = intent.extras
                mIdSensorModuleGroup = extras!!.getString("id")!!
            } else {
                finish()
            }
        } else finish()
        setContentView(R.layout.cluster_information_activity)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        if (actionbar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        mHeaderTextView = findViewById(R.id.enteteTextView)
        mHeaderTextView.text = getString(R.string.informations)
        mRecyclerView = findViewById(R.id.recyclerView)
        val dataManager = DataManager.getInstance()
        // The resolved group object is handed to the product section, which keeps this same
        // instance for all later counts and binds.
        val clusterModule =
            dataManager.getSensorModuleGroup(mIdSensorModuleGroup)
        val lm = clusterModule
        mRecyclerViewAdapter =
            ClusterInformationRecyclerViewAdapter(this, lm)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter
        mAddProgrammerButton = findViewById(R.id.holder_button)
        mAddProgrammerButton.setOnClickListener { addController() }
    }

    /**
     * Refreshing on resume makes the list show products added on AddClusterActivity once the user
     * returns.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Builds the list from two sections in fixed order: key "0" is the one-row name section and
     * key "1" lists the group's products.
     */
    class ClusterInformationRecyclerViewAdapter(
        clusterInformationActivity: ClusterInformationActivity, sensorModuleGroup: SensorModuleGroup
    ) :
        SectionedRecyclerViewAdapter() {
        /**
         * Rebinds every row; the name row refetches the group on bind, while the product rows
         * reread the product list of the instance held since onCreate.
         */
        fun update() {
            notifyDataSetChanged()
        }

        init {
            addSection(
                "0",
                NameSection(
                    clusterInformationActivity.getString(R.string.clusterName),
                    clusterInformationActivity
                )
            )
            addSection(
                "1",
                ProductSection(
                    clusterInformationActivity.getString(R.string.lrmsList),
                    sensorModuleGroup,
                    clusterInformationActivity
                )
            )
        }
    }

    /**
     * Section with a header and exactly one item showing the group name; tapping the item opens
     * the rename dialog.
     */
    class NameSection(
        var mTitle: String,
        var activity: ClusterInformationActivity
    ) :
        Section(R.layout.custom_header, R.layout.custom_listitem) {
        override fun getContentItemsTotal(): Int = 1

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * The group is fetched again from DataManager on each bind instead of being kept, so a
         * name stored in DataManager after a rename shows on the next refresh.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val lm = DataManager.getInstance()
                .getSensorModuleGroup(activity.mIdSensorModuleGroup)
            itemHolder.tvTitle.text = lm.name
            itemHolder.ivProduct.setImageResource(R.drawable.name)
            // mutate gives this ImageView its own drawable state, so the green filter set next
            // does not tint other views that use the same name resource.
            itemHolder.ivProduct.drawable.mutate()
            itemHolder.ivProduct.drawable.setColorFilter(
                ContextCompat.getColor(
                    activity, R.color.welmevio_green
                ), PorterDuff.Mode.SRC_ATOP
            )
            // Tapping the name row opens the rename dialog
            itemHolder.container.setOnClickListener { activity.clusterNamePopup(null) }
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = mTitle
        }

        /**
         * Both sections use one item layout, so a single view type of 0 is enough.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class ItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var ivProduct: ImageView = itemView.findViewById(R.id.productImageView)
            var tvTitle: TextView = itemView.findViewById(R.id.titleTextView)
            var ivAlert: ImageView = itemView.findViewById(R.id.alertImageView)
            var container: LinearLayout = itemView.findViewById(R.id.container)

        }

        class HeaderViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        }
    }

    /**
     * Section with one item per product in the group, in the group's list order; for example a
     * group with three products yields a header and three rows.
     */
    class ProductSection(
        var mTitle: String,
        var mSensorModuleGroup: SensorModuleGroup,
        var activity: ClusterInformationActivity
    ) :
        Section(R.layout.custom_header, R.layout.custom_listitem) {
        /**
         * Read on every call, so after notifyDataSetChanged the row count follows the current size
         * of the product list.
         */
        override fun getContentItemsTotal(): Int = mSensorModuleGroup.products.size

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as ItemViewHolder
            // position is relative to this section's items, so 0 is the first product, not the
            // header.
            val product = mSensorModuleGroup.products[position]
            itemHolder.tvTitle.text = product.generalData.name
            itemHolder.ivProduct.setImageDrawable(product.getPhoto(true))
            // Returning true consumes the long press, so no plain click is also triggered on the
            // row.
            itemHolder.container.setOnLongClickListener { v ->
                activity.handleLongClick(product, v)
                true
            }
            itemHolder.container.setOnClickListener { activity.handleGridClick(product) }
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = mTitle
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class ItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var ivProduct: ImageView = itemView.findViewById(R.id.productImageView)
            var tvTitle: TextView = itemView.findViewById(R.id.titleTextView)
            var ivAlert: ImageView = itemView.findViewById(R.id.alertImageView)
            var container: LinearLayout = itemView.findViewById(R.id.container)

        }

        class HeaderViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        }
    }

    override fun updateUI() {
        mRecyclerViewAdapter.update()
    }

    /**
     * Builds the menu for the product stored by handleLongClick, with its name as the title and a
     * remove entry above a cancel entry.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        if (menu != null) {
            menu.setHeaderTitle(selectedModule.generalData.name)
            menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever)
            menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler)
        }
    }

    /**
     * Remove sends a list holding only the selected product's idIJC to be detached from this
     * group; the busy indicator is shown until the request reports back.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            CONTEXT_MENU_REMOVE_ITEM -> {
                showBusy(true)
                Networking.deleteModulesToSensorModuleGroup(
                    arrayListOf(
                        selectedModule.manufacturerData.idIJC
                    ), mIdSensorModuleGroup, {
                        // On success the busy indicator is hidden and the list redraws; on failure
                        // a popup reports that the internet is not available.
                        showBusy(false)
                        updateUI()
                    }, {
                        val info = App.getInstance().infoManager
                        info.showPopupCross(
                            mThisActivity as AppCompatActivity?,
                            getString(R.string.errorInternetNotAvailable)
                        )
                    }
                )
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Opens the add screen with the same group id under the "id" key that this screen expects,
     * with a fade transition.
     */
    private fun addController() {
        val intent = Intent(this, AddClusterActivity::class.java)
        intent.putExtra("id", mIdSensorModuleGroup)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Shows a dialog with one text field; OK sends a JSON body holding only the "name" field for
     * this group.
     */
    private fun clusterNamePopup(unused: View?) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        // Inflating against a throwaway LinearLayout with attach set to false gives the view
        // layout params without adding it to any parent.
        val dialogView = inflater.inflate(
            R.layout.simple_edittext_layout,
            LinearLayout(mThisActivity),
            false
        )
        builder.setTitle(R.string.clusterName)
        val text: EditText = dialogView.findViewById(R.id.editText)
        builder.setView(dialogView)
        builder.setPositiveButton(getText(R.string.ok)
        ) { di, _ ->
            val jsonBody = JSONObject()
            jsonBody.put("name", text.text.toString())
            showBusy(true)
            Networking.updateSensorModuleGroup(
                jsonBody,
                mIdSensorModuleGroup,
                {
                    showBusy(false)
                    updateUI()
                    // The dialog is dismissed only in the success callback, after the busy
                    // indicator is cleared and the list redraws.
                    di.dismiss()
                }) {
                val info = App.getInstance().infoManager
                info.showPopupCross(
                    mThisActivity as AppCompatActivity?,
                    getString(R.string.errorInternetNotAvailable)
                )
            }
        }
        builder.setNegativeButton(getText(R.string.annuler)
        ) { di, _ -> di.dismiss() }
        builder.show()
    }

    /**
     * Register, open and unregister run in this order so the view has a context menu just for this
     * one call, with selectedModule already set for onCreateContextMenu.
     */
    private fun handleLongClick(product: Product, v: View) {
        selectedModule = product
        registerForContextMenu(v)
        openContextMenu(v)
        unregisterForContextMenu(v)
    }

    /**
     * Stores the product in the inherited device field before starting GenericSensorActivity; the
     * assignment to intent goes through setIntent, so this activity's own intent becomes the new
     * one.
     */
    private fun handleGridClick(product: Product) {
        intent = Intent(this, GenericSensorActivity::class.java)
        device = product
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

}
