/*
 * Shows sensor module groups in a grid backed by the list held by DataManager, and fetches them
 * again from the network whenever the fragment resumes or the user pulls to refresh. onCreateView
 * finds the views and casts the host to MainActivity. onViewCreated then wires the adapter, the
 * two add buttons and the refresh listener, so both must run before anything touches the views. A
 * long press arrives from the adapter, records the chosen group, then opens a context menu whose
 * delete entry calls the web service and redraws the grid. A tap opens ClusterActivity for that
 * group, and showHolderView swaps the floating button for the empty-state placeholder.
 */
package fr.welmevio.solemwf.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.activities.AddClusterActivity
import fr.welmevio.solemwf.activities.ClusterActivity
import fr.welmevio.solemwf.activities.MainActivity
import fr.welmevio.solemwf.adapters.ClusterGridAdapter
import fr.welmevio.solemwf.com.web.Networking
import fr.welmevio.solemwf.data_model.App
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.Utilitaires
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup

class ClusterFragment : BaseFragment() {

    private lateinit var fab: FloatingActionButton
    private lateinit var mainActivity: MainActivity
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mClusterGridAdapter: ClusterGridAdapter
    /**
     * Set only by handleGridLongClick and read by the context-menu callbacks; because it is
     * lateinit, reading it before any long press throws.
     */
    private lateinit var sensorModuleGroupSelected: SensorModuleGroup
    private lateinit var swipeLayout: SwipeRefreshLayout

    // UI for empty data
    private lateinit var holderButton: Button
    private lateinit var holderTextView: TextView
    private lateinit var holderImageView: ImageView
    private lateinit var holder: LinearLayout

    /**
     * Builds the fragment with no arguments, so nothing is placed in its bundle.
     */
    companion object {
        fun instance(): ClusterFragment {
            return ClusterFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs after onViewCreated, so the swipe layout exists when the reload shows its spinner;
     * returning from the add screen or a cluster screen therefore refetches the list.
     */
    override fun onResume() {
        super.onResume()
        reloadSensorModuleGroups()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the fragment layout
        val view = inflater.inflate(R.layout.clusters_fragment, container, false)

        // Lookup the recyclerview in fragment layout
        mRecyclerView = view.findViewById(R.id.clusters_list)

        // Floating Action Button
        fab = view.findViewById(R.id.FAB)

        // HolderView
        holderButton = view.findViewById(R.id.holder_button)
        swipeLayout = view.findViewById(R.id.pullToRefreshContainer)
        holderTextView = view.findViewById(R.id.holder_textView)
        holder = view.findViewById(R.id.holder)
        holderImageView = view.findViewById(R.id.holder_imageView)

        // The cast ties this fragment to MainActivity; any other host makes it throw
        // ClassCastException.
        mainActivity = activity as MainActivity

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // RecyclerView setup for clusters
        mRecyclerView.isLongClickable = true
        mRecyclerView.layoutManager = GridLayoutManager(mRecyclerView.context, Utilitaires.calculateNoOfColumns(mainActivity))
        // Passing this fragment lets the adapter reach the public callbacks below, and updateUI
        // later refreshes the grid through this adapter's update().
        mClusterGridAdapter = ClusterGridAdapter(this, DataManager.getInstance().sensorModuleGroupsList, mRecyclerView)
        mRecyclerView.adapter = mClusterGridAdapter

        // Floating button
        fab.drawable.mutate()
        // The drawable was mutated just above, so this white SRC_ATOP tint stays on this button
        // and does not spread to other views that share the same drawable resource.
        fab.drawable.setColorFilter(ContextCompat.getColor(mainActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP)
        // The floating button and the empty-state button both lead to the same add screen.
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addClusterClicked()
            }
        })

        // Holder add button UI and action
        holderImageView.drawable.mutate()
        holderImageView.drawable.setColorFilter(ContextCompat.getColor(mainActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP)
        holderButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addClusterClicked()
            }
        })

        // SwipeLayout - like refresh
        swipeLayout.setOnRefreshListener { reloadSensorModuleGroups() }
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark)
    }

    // Creating the context menu
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // The title comes from the group that handleGridLongClick stored just before it opened
        // this menu.
        val sensorModuleGroup = sensorModuleGroupSelected
        menu.setHeaderTitle(sensorModuleGroup.name)

        // Ids 102 and 103 are matched in onContextItemSelected, so changing one means changing the
        // other too.
        menu.add(Menu.NONE, 102, Menu.NONE, R.string.enlever)
        menu.add(Menu.NONE, 103, Menu.NONE, R.string.annuler)
    }

    // Handling context menu item selection
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // For delete, the first callback clears the spinner and redraws the grid, while the second
        // only clears the spinner; cancel does nothing and falls through to return true.
        when (item.itemId) {
            102 -> { // Delete
                // Inform user via UI
                swipeLayout.isRefreshing = true

                // Call the web service
                Networking.deleteSensorModuleGroup(sensorModuleGroupSelected.remoteIdentifier, Runnable {
                    swipeLayout.isRefreshing = false
                    updateUI()
                }, Runnable {
                    // Done with the swipe spinner
                    swipeLayout.isRefreshing = false
                })
                return super.onOptionsItemSelected(item)
            }

            103 -> { // Cancel
            }
        }
        return true
    }

    override fun getTitle(): String {
        // Falls back to an empty string if the lookup yields null.
        return App.getInstance().getString(R.string.clusters) ?: ""
    }

    override fun updateUI() {
        super.updateUI()

        // Reached after a successful fetch or delete, so the grid redraws from the latest data.
        mClusterGridAdapter.update()
    }

    // Private functions
    private fun reloadSensorModuleGroups() {

        // Inform user via UI
        swipeLayout.isRefreshing = true

        // Call the web service
        Networking.getSensorModuleGroups(Runnable {
            // Reload UI (to display new data)
            updateUI()

            // Done with the swipe spinner
            swipeLayout.isRefreshing = false
        }, Runnable {
            // Done with the swipe spinner
            swipeLayout.isRefreshing = false
        })
    }

    /**
     * Opens the add screen without waiting for a result; onResume refetches the list when the user
     * comes back.
     */
    private fun addClusterClicked() {
        val intent = Intent(mainActivity, AddClusterActivity::class.java)
        startActivity(intent)
    }

    // Callback from recyclerview adapter
    fun handleGridLongClick(sensorModuleGroup: SensorModuleGroup, v: View) {
        // Triggers context menu
        sensorModuleGroupSelected = sensorModuleGroup
        // Registering the fragment only for this one call keeps ordinary long presses on the view
        // from opening a menu; opening through the activity calls back this fragment's
        // onCreateContextMenu.
        registerForContextMenu(v)
        mainActivity.openContextMenu(v)
        unregisterForContextMenu(v)
    }

    /**
     * ClusterActivity receives the group's remote identifier under the key "id", and the fade
     * animations apply to this switch.
     */
    fun handleGridClick(sensorModuleGroup: SensorModuleGroup) {
        // Switching to Cluster activity
        val intent = Intent(mainActivity, ClusterActivity::class.java)

        // Pass the SensorModuleGroup ID to activity
        intent.putExtra("id", sensorModuleGroup.remoteIdentifier)

        // SwitchTo
        startActivity(intent)

        // Setting animation for Activity traversing.
        mainActivity.overridePendingTransition(fr.welmevio.solemwf.R.anim.fade_in, fr.welmevio.solemwf.R.anim.fade_out)
    }

    /**
     * Showing the placeholder hides the floating button, so only the holder's button offers
     * adding; hiding it brings the floating button back, and holderButton's visibility is set only
     * when showing.
     */
    fun showHolderView(show: Boolean) {
        if (show) {
            holder.visibility = View.VISIBLE
            holderButton.visibility = View.VISIBLE
            holderTextView.text = getString(R.string.noCluster)

            fab.visibility = View.GONE
        } else {
            holder.visibility = View.GONE
            fab.visibility = View.VISIBLE
        }
    }

}
