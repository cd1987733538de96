/*
 * Shows the inputs of one sensor module group, named by the "id" string extra, as a grid of tiles.
 * onCreate looks the group up in DataManager, builds a sectioned adapter with a single
 * InputSection over its inputs, and sets up the toolbar. Each onResume asks Networking for the
 * group's status; on success updateUI chooses between the grid and two placeholder layouts and
 * refreshes the adapter. Tapping a tile finds the input's index within its product, assigns that
 * product to the inherited device property and opens SensorInputDataCollectionActivity, while the
 * info menu item opens ClusterInformationActivity with the same id.
 */
package fr.welmevio.solemwf.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.com.web.Networking
import fr.welmevio.solemwf.custom_views.Section
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.solemwf.data_model.App
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.Utilitaires
import fr.welmevio.solemwf.data_model.models.Input
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup
import fr.welmevio.solemwf.data_model.models.WFBLUtils

class ClusterActivity : WFBLActivity() {
    private lateinit var mIdSensorModuleGroup: String
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: ClusterRecyclerViewAdapter
    private lateinit var mHeaderTextView: TextView
    private lateinit var mHolder: LinearLayout
    private lateinit var mHolderInput: LinearLayout
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            if (intent.extras != null) {
                // The extras must hold an "id" string, because the !! throws when getString
                // returns null.
                mIdSensorModuleGroup = intent.extras!!.getString("id")!!
            } else {
                finish()
            }
        } else {
            finish()
        }
        setContentView(R.layout.cluster_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's up arrow behaves like the system back action rather than navigating to a
        // parent activity.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        mHeaderTextView = findViewById(R.id.enteteTextView) as TextView
        mHeaderTextView.text = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup).name

        mRecyclerView = findViewById(R.id.recyclerView) as RecyclerView

        val module = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup)
        // The adapter keeps this SensorModuleGroup reference. updateUI looks the group up again
        // but only notifies the adapter, so tiles show what this reference's getInputs() returns
        // at bind time.
        mRecyclerViewAdapter = ClusterRecyclerViewAdapter(this, module)

        // The column count comes from Utilitaires.calculateNoOfColumns for this activity, so the
        // grid width adapts to the screen.
        mRecyclerView.layoutManager = GridLayoutManager(mRecyclerView.context, Utilitaires.calculateNoOfColumns(this))
        mRecyclerView.adapter = mRecyclerViewAdapter

        mHolder = findViewById(R.id.holder) as LinearLayout
        mHolderInput = findViewById(R.id.holder_input) as LinearLayout
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so returning from a child activity fetches fresh status. The
        // success callback hides the busy indicator and redraws; the failure callback only shows
        // the no-internet popup.
        showBusy(true)
        Networking.getSensorModuleGroupStatus(mIdSensorModuleGroup, {
            showBusy(false)
            updateUI()
        }, {
            App.getInstance().infoManager
                    .showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable))
        })
    }

    class ClusterRecyclerViewAdapter internal constructor(clusterActivity: ClusterActivity, sensorModuleGroup: SensorModuleGroup) : SectionedRecyclerViewAdapter() {
        init {
            // There is a single section, keyed "0", so an item's position in the section is its
            // index in getInputs().
            addSection("0", InputSection(sensorModuleGroup, clusterActivity))
        }
        fun update(){
            notifyDataSetChanged()
        }
    }

    class InputSection internal constructor(sensorModuleGroup: SensorModuleGroup, clusterActivity: ClusterActivity) : Section(R.layout.input_griditem) {
        private var activity: ClusterActivity = clusterActivity
        private var mSensorModuleGroup: SensorModuleGroup = sensorModuleGroup

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val viewHolder = holder as ItemViewHolder

            // The position indexes getInputs() in the same order that getContentItemsTotal counts.
            val input: Input = mSensorModuleGroup.getInputs()[position] as Input
            // No measure yet (null), or a value of exactly 0.0, counts as no measure and shows "-- "
            // followed by the unit type.
            viewHolder.tvValue.text = if ((input.lastComputedMeasure?.value ?: 0.0) != 0.0) input.lastComputedMeasure.value.toString() else "-- " + input.unitType.toString()
            // A date appears only for a non-empty timestamp, which is converted to milliseconds
            // and then formatted by WFBLUtils.getRepresentation. A null measure or an empty
            // timestamp leaves the text blank.
            viewHolder.tvDate.text =
                if ((input.lastComputedMeasure?.timestamp ?: "") != "") WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(input.lastComputedMeasure.timestamp)) else ""
            // An empty name falls back to the input type's string form.
            viewHolder.tvTitle.text = if (input.name != "") input.name else input.type.toString()
            viewHolder.ivInput.setImageResource(input.type.typePicto)

            // The click passes the bound Input object, so showInput can find it by id across the
            // products.
            viewHolder.container.setOnClickListener(View.OnClickListener {
               activity.showInput(input)
            })
        }

        override fun getContentItemsTotal(): Int {
           // An empty input list produces no tiles. updateUI hides the grid in that case anyway.
           return mSensorModuleGroup.getInputs().size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // Every tile shares one view type and therefore one layout, input_griditem.
            return 0
        }

        internal class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView = view.findViewById(R.id.titleTextView) as TextView
            var tvValue: TextView = view.findViewById(R.id.valueTextView) as TextView
            var container: View = view.findViewById(R.id.container)
            var tvDate: TextView = view.findViewById(R.id.dateTextView) as TextView
            var ivInput: ImageView = view.findViewById(R.id.inputImageView)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)

        if (menu != null) {
            val item = menu.findItem(R.id.info)
            val icon = item.icon
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same drawable resource.
            icon.mutate()
            icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.info) {
            showInformation(mIdSensorModuleGroup)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun updateUI() {
        mHeaderTextView.text = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup).name

        val currentModule = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup)

        // Layout choice: with products and inputs, the grid shows. With products but no inputs,
        // holder_input shows. With no products, holder shows whatever the input count is; for
        // example, 0 products and 3 inputs still shows holder.
        if (currentModule.products.size > 0 && currentModule.getInputs().size != 0) {
            mRecyclerView.visibility = View.VISIBLE
            mHolder.visibility = View.GONE
            mHolderInput.visibility = View.GONE
        } else if (currentModule.getInputs().size == 0 && currentModule.products.size > 0) {
            mRecyclerView.visibility = View.GONE
            mHolder.visibility = View.GONE
            mHolderInput.visibility = View.VISIBLE
        } else {
            mRecyclerView.visibility = View.GONE
            mHolder.visibility = View.VISIBLE
            mHolderInput.visibility = View.GONE
        }
        // The adapter is refreshed even when the grid is hidden, so its contents stay current if
        // visibility changes later.
        mRecyclerViewAdapter.update()
    }

    // Returns the input's index within its product and makes that product the current device.
    private fun getSensorIndex(input: Input): Int{
        // The search scans products in order and matches inputs by id. For example, with products
        // A [x, y] and B [z], tapping z sets device to B and returns 0. If nothing matches, the
        // method returns 0 and leaves device unchanged.
        val module = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup)
        for(product in module.products) {
            for (i in 0 until product.inputsData.mInputs.size){
                val anInput: Input = product.inputsData.mInputs[i]
                if (input.id == anInput.id){
                    device = product
                    return i
                }
            }
        }
        return 0
    }

    private fun showInput(input: Input){
        val intent = Intent(this, SensorInputDataCollectionActivity::class.java)
        // getSensorIndex must run here because it assigns device as a side effect. The extra holds
        // only the index within that product, not the input id.
        intent.putExtra("fr.welmevio.solemwf.input", getSensorIndex(input))
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun showInformation(id: String){
        val intent = Intent(this, ClusterInformationActivity::class.java)
        // The group id goes under the same "id" key that this activity reads in onCreate.
        intent.putExtra("id", id)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
