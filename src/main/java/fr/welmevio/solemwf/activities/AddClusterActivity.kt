/*
 * Lets the user either build a new weather-station cluster from scratch or add modules to an
 * existing sensor module group, depending on whether the launching intent carries an "id" extra
 * that resolves to a group. A sectioned RecyclerView shows a name row (creation only) and a list
 * of devices whose manufacturer type is 116 or 124. Tapping a device toggles it in a selection
 * list shared by the activity and its sections, then refreshes both the list and the toolbar "add"
 * item. Pressing "add" either POSTs a new group through Volley and opens ClusterActivity, or hands
 * the selected ids to Networking and closes on success.
 */
package fr.welmevio.solemwf.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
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

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.com.web.Networking
import fr.welmevio.solemwf.com.web.WebConstants
import fr.welmevio.solemwf.com.web.WebRequest
import fr.welmevio.solemwf.custom_views.Section
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.solemwf.data_model.App
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup
import fr.welmevio.solemwf.data_model.products.Product
import fr.welmevio.solemwf.fragments.SensorModuleGroupType

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The whole screen switches on whether mSensorModuleGroup is null: header text, sections, the menu
 * enabling rule and the "add" action all read it.
 */
class AddClusterActivity : WFBLActivity() {

    private lateinit var mRecyclerViewAdapter: AddClusterRecyclerViewAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAddProgrammerButton: Button
    private lateinit var mHeaderTextView : TextView

    /**
     * Stays null, meaning creation mode, unless onCreate finds extras and DataManager returns a
     * group for the id.
     */
    private var mSensorModuleGroup: SensorModuleGroup? = null
    /**
     * Assigned only when extras exist; addModuleToCluster reads it, and that path is reached only
     * when mSensorModuleGroup is non-null, which requires this to have been set first.
     */
    private lateinit var mIdSensorModuleGroup : String

    private lateinit var addMenuItem: MenuItem
    private lateinit var toolbar : Toolbar
    /**
     * Read and changed directly by ProductSection through its activity reference; insertion
     * follows tap order, which is also the order of ids sent to the server.
     */
    private var selectedModules = ArrayList<Product>()
    /**
     * An empty string counts as "no name" and keeps cluster creation disabled.
     */
    private var nameCluster = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_cluster_activity)

        // When extras are present they must hold an "id" string; whether the lookup finds a group
        // then decides the mode.
        if (intent != null && intent!!.extras != null) {
            mIdSensorModuleGroup = intent!!.extras!!.getString("id")!!
            mSensorModuleGroup = DataManager.getInstance().getSensorModuleGroup(mIdSensorModuleGroup)
        }
        // Toolbar effects
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Various views assignation
        this.mHeaderTextView = findViewById(R.id.enteteTextView)
        this.mHeaderTextView.text = if(mSensorModuleGroup == null) getString(R.string.createCluster) else getString(R.string.ajoutermodule)

        this.mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter must be built after mSensorModuleGroup is resolved, because its init block
        // reads that field to choose which sections to add.
        this.mRecyclerViewAdapter = AddClusterRecyclerViewAdapter(this)
        this.mRecyclerView.layoutManager = LinearLayoutManager(this)
        this.mRecyclerView.adapter = mRecyclerViewAdapter

        this.mAddProgrammerButton = findViewById(R.id.holder_button)
        mAddProgrammerButton.setOnClickListener {
            addController()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        if (menu != null) {
            // updateMenuItem dereferences addMenuItem, so it relies on this assignment having run.
            addMenuItem = menu.findItem(R.id.add)
            val icon = addMenuItem.icon
            // Mutating first gives this menu icon its own drawable state, so the tint does not
            // spread to other users of the same resource.
            icon.mutate()
            icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP)
            updateMenuItem()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.add) {
            // Creation mode posts a new group; add mode sends the selected ids to the existing
            // group.
            if (mSensorModuleGroup == null) createCluster() else addModuleToCluster()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row on return, for example after coming back from HelpBlActivity.
        updateUI()
    }

    // Builds a new weather station cluster from the selected modules
    private fun createCluster() {
        // Collects idIJC from each selected product in tap order; the ArrayList copy passed on is
        // separate from listID.
        var i = 0
        val listID = ArrayList<String>(selectedModules.size)
        while (i < selectedModules.size) {
            listID.add(selectedModules[i].manufacturerData.idIJC)
            i++
        }
        createSensorModuleGroup(nameCluster, SensorModuleGroupType.WEATHER_STATION, ArrayList(listID))
    }

    /**
     * Posts {name, type, moduleIds} to /api/sensorModuleGroups, sending the stored user token as
     * the Authorization header; the reply is decoded into a SensorModuleGroup.
     */
    private fun createSensorModuleGroup(name: String, sensorModuleGroupType: SensorModuleGroupType, modulesIds: ArrayList<String>) {
        showBusy(true)

        var token = App.getInstance().userToken
        //if user not logged
        if(token.isEmpty())
        {
            App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, getString(R.string.errorInternetNotAvailable))
            return
        }

        val webRequest: WebRequest = WebConstants.createWebRequest(
                Request.Method.POST, WebConstants.getBaseUrl(App.getInstance()) + "/api/sensorModuleGroups",
                object : Response.Listener<JSONObject?> {


                    override fun onResponse(envelope: JSONObject?) {

                        // opt returns null when the key is absent, so any reply that contains an
                        // "err" key is handled as a failure.
                        if(envelope!!.opt("err") != null)
                        {
                            App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, getString(R.string.errorInternetNotAvailable))
                            return
                        }

                        //parse data model
                        val sensorModuleGroup = SensorModuleGroup()
                        // The group is decoded and registered in DataManager before
                        // ClusterActivity starts, so that activity can look it up by the
                        // remoteIdentifier passed as "id".
                        sensorModuleGroup.jsonIJCDecode(envelope)
                        DataManager.getInstance().addSensorModuleGroupToList(sensorModuleGroup)

                        showBusy(false)
                        val clusterIntent = Intent(this@AddClusterActivity, ClusterActivity::class.java)
                        clusterIntent.putExtra("id", sensorModuleGroup.remoteIdentifier)
                        startActivity(clusterIntent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        // Finishing removes this screen, so going back from the new cluster does
                        // not return to the selection list.
                        finish()
                    }
                },
                object : Response.ErrorListener {

                    override fun onErrorResponse(error: VolleyError) {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, getString(R.string.errorInternetNotAvailable))
                    }
                })
        // The body is built after the request object but before queuing; addParams attaches it to
        // the request.
        val jsonBody = JSONObject()
        val modulesIdList = JSONArray()
        try {
            val numberOfModule = modulesIds.size
            var i = 0
            while (i < numberOfModule) {
                modulesIdList.put(modulesIds[i])
                i++
            }
            jsonBody.put("name", name)
            jsonBody.put("type", sensorModuleGroupType.value)
            jsonBody.put("moduleIds", modulesIdList)
        } catch (ignored: JSONException) {
        }
        webRequest.addParams(jsonBody)

        val auth = HashMap<String, String?>()
        auth["Authorization"] = App.getInstance().userToken
        webRequest.addHeaders(auth)
        // Queued asynchronously; control returns at once and the listeners above run when the
        // reply or error arrives.
        App.getInstance().addToRequestQueue(webRequest as Request<Any>)
    }

    /**
     * The selected ids go to Networking with the group id; the success Runnable clears the busy
     * state and closes the screen, and the failure Runnable shows an error popup.
     */
    private fun addModuleToCluster()
    {
        showBusy(true)
        var i = 0
        val listID = ArrayList<String>(selectedModules.size)
        while (i < selectedModules.size) {
            listID.add(selectedModules[i].manufacturerData.idIJC)
            i++
        }

        Networking.addModulesToSensorModuleGroup(ArrayList(listID),
                mIdSensorModuleGroup,
                Runnable {
                showBusy(false)
                finish()
            },
        Runnable {
            App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, getString(R.string.errorInternetNotAvailable))
        });

    }

    /**
     * Opens HelpBlActivity with type 116 and the client code, expecting a result under request
     * code 4846.
     */
    private fun addController()
    {
        val intent = Intent(this, HelpBlActivity::class.java)
        intent.putExtra("fr.welmevio.solemwf.type", 116)
        intent.putExtra("fr.welmevio.solemwf.clientCode", App.getClientID())
        startActivityForResult(intent, 4846)
    }

    /**
     * Full refresh through the adapter, used after every selection or name change.
     */
    override fun updateUI() {
        mRecyclerViewAdapter.update()
    }

    /**
     * Creation mode needs a non-empty name and 1 to 3 selected modules. Add mode needs at least
     * one selection, and the group's existing products plus the selection must not exceed 3. For
     * example, a group with 2 products allows selecting 1 (total 3, enabled, alpha 255), but
     * selecting 2 gives 4, so the item is disabled and dimmed to alpha 80.
     */
    fun updateMenuItem()
    {
        if (mSensorModuleGroup == null)
        {
            addMenuItem.isEnabled = nameCluster != "" && selectedModules.size > 0 && selectedModules.size <= 3
            addMenuItem.icon.alpha = if (nameCluster != "" && selectedModules.size > 0 && selectedModules.size <= 3 ) 255 else 80
        }
        else
        {
            addMenuItem.isEnabled = selectedModules.size > 0 && selectedModules.size + mSensorModuleGroup!!.products.size <= 3
            addMenuItem.icon.alpha = if (selectedModules.size > 0 && selectedModules.size + mSensorModuleGroup!!.products.size <= 3) 255 else 80
        }
    }

    /**
     * The positive button stores whatever was typed, even an empty string, then redraws the name
     * row and re-evaluates the menu item. The negative button only dismisses the dialog.
     */
    fun clusterNamePopup(view : View?)
    {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, LinearLayout(mThisActivity), false)
        builder.setTitle(R.string.clusterName)
        val editText = dialogLayout.findViewById(R.id.editText) as EditText
        builder.setView(dialogLayout)
        builder.setPositiveButton(this.getText(R.string.ok), DialogInterface.OnClickListener() { di, id ->
            nameCluster = editText.text.toString()
            updateUI()
            updateMenuItem()
            di.dismiss()
        })
        builder.setNegativeButton(this.getText(R.string.annuler), DialogInterface.OnClickListener() { di, id ->
            di.dismiss()
        })
        builder.show()
    }







    /**
     * Lists candidate devices: in creation mode all devices of type 116 or 124, in add mode the
     * same minus those already in the group. The filter runs again on each call, so the count and
     * the binding see the same list as long as devicesList does not change between them.
     */
    class ProductSection(title: String, addClusterActivity: AddClusterActivity) : Section(R.layout.custom_header, R.layout.custom_listitem) {
        var mtitle: String = title
        var activity: AddClusterActivity = addClusterActivity

        override fun getContentItemsTotal(): Int {
            return (if (activity.mSensorModuleGroup == null) DataManager.getInstance().devicesList.filter { it.manufacturerData.type == 116 || it.manufacturerData.type == 124 } else DataManager.getInstance().devicesList.filter { !activity.mSensorModuleGroup!!.products.contains(it) && (it.manufacturerData.type == 116 || it.manufacturerData.type == 124) }).size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val list = if (activity.mSensorModuleGroup == null) DataManager.getInstance().devicesList.filter { it.manufacturerData.type == 116 || it.manufacturerData.type == 124 } else DataManager.getInstance().devicesList.filter { !activity.mSensorModuleGroup!!.products.contains(it) && (it.manufacturerData.type == 116 || it.manufacturerData.type == 124) }
            // position is the index within the filtered list, not within devicesList, so the
            // filter here must stay identical to the one in getContentItemsTotal.
            val product = list[position]
            itemHolder.tvTitle.text = product.generalData.name
            itemHolder.ivProduct.setImageDrawable(product.getPhoto(true))

            // A fresh drawable is fetched on each bind and mutated before tinting, so the tint
            // stays on this copy.
            val drawable : Drawable? = ContextCompat.getDrawable(activity, R.drawable.checkmark)
            itemHolder.ivAlert.setImageDrawable(drawable)
            drawable?.mutate()
            drawable?.setColorFilter(ContextCompat.getColor(activity, R.color.bottom_nav_item_color_state),PorterDuff.Mode.SRC_ATOP)

            // Check mark display or not
            if (activity.selectedModules.contains(product)) itemHolder.ivAlert.visibility = View.VISIBLE else itemHolder.ivAlert.visibility = View.GONE

            // Action when touching a product : add or remove it to/from the selection
            itemHolder.container.setOnClickListener {
                // Toggles membership using Product equality; the list and menu are refreshed right
                // after so the check mark and the enabled state follow.
                if (activity.selectedModules.contains(product)) activity.selectedModules.remove(product) else activity.selectedModules.add(product)
                activity.updateUI()
                activity.updateMenuItem()
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // A single item view type serves every row of this section.
            return 0
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = mtitle
        }

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivProduct: ImageView
            var tvTitle: TextView
            var ivAlert: ImageView
            var container: LinearLayout

            init {
                ivProduct = itemView.findViewById<View>(R.id.productImageView) as ImageView
                tvTitle = itemView.findViewById<View>(R.id.titleTextView) as TextView
                ivAlert = itemView.findViewById<View>(R.id.alertImageView) as ImageView
                container = itemView.findViewById<View>(R.id.container) as LinearLayout
            }
        }

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView

            init {
                tvTitle = itemView.findViewById<View>(R.id.tvTitle) as TextView
            }
        }
    }

    /**
     * Always holds exactly one row that shows the current cluster name; tapping it opens the name
     * dialog.
     */
    class NameSection(title: String, addClusterActivity: AddClusterActivity) : Section(R.layout.custom_header, R.layout.custom_listitem) {
        var mtitle: String = title
        var activity: AddClusterActivity = addClusterActivity

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as ItemViewHolder
            // Empty until the user confirms the dialog, since nameCluster starts as "".
            itemHolder.tvTitle.text = activity.nameCluster
            itemHolder.container.setOnClickListener { activity.clusterNamePopup(null) }
            itemHolder.ivProduct.setImageResource(R.drawable.name)
            itemHolder.ivProduct.drawable.mutate()
            // The image is tinted after mutate, so only this row's drawable gets the colour
            // filter.
            itemHolder.ivProduct.drawable.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP)
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = mtitle
        }

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivProduct: ImageView
            var tvTitle: TextView
            var ivAlert: ImageView
            var container: LinearLayout

            init {
                ivProduct = itemView.findViewById<View>(R.id.productImageView) as ImageView
                tvTitle = itemView.findViewById<View>(R.id.titleTextView) as TextView
                ivAlert = itemView.findViewById<View>(R.id.alertImageView) as ImageView
                container = itemView.findViewById<View>(R.id.container) as LinearLayout
            }
        }

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView

            init {
                tvTitle = itemView.findViewById<View>(R.id.tvTitle) as TextView
            }
        }
    }

        /**
         * Registers the sections under keys "0" and "1": creation mode gets the name section, then
         * the product section; add mode gets only the product section.
         */
        class AddClusterRecyclerViewAdapter(addClusterActivity: AddClusterActivity) : SectionedRecyclerViewAdapter() {
        fun update() {
            // notifyDataSetChanged is used because a selection or name change can affect rows in
            // any section.
            notifyDataSetChanged()
        }

        init {
            if (addClusterActivity.mSensorModuleGroup != null) {
                addSection("1", ProductSection(addClusterActivity.getString(R.string.lrmsList), addClusterActivity))
            } else {
                addSection("0", NameSection(addClusterActivity.getString(R.string.clusterName), addClusterActivity))
                addSection("1", ProductSection(addClusterActivity.getString(R.string.lrmsList), addClusterActivity))
            }
        }
    }
}
