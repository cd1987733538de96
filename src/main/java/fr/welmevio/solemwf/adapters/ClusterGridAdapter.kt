/*
 * Shows sensor module groups as a sectioned grid of tiles under one titled header. The adapter
 * installs a span lookup on the RecyclerView's grid manager so header and footer rows fill a whole
 * row while tiles take one cell each, then registers a single section under the key "0". That
 * section binds each group's name and image and passes clicks and long clicks back to the
 * ClusterFragment. Calling update() later reads the DataManager list and shows either the
 * fragment's placeholder or the section.
 */
package fr.welmevio.solemwf.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.custom_views.Section
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup
import fr.welmevio.solemwf.fragments.ClusterFragment

/**
 * The RecyclerView must already have a GridLayoutManager attached when this adapter is built.
 */
class ClusterGridAdapter(context: ClusterFragment, sensorModuleGroups: ArrayList<SensorModuleGroup>, recyclerView: RecyclerView)
    : SectionedRecyclerViewAdapter() {

    private var mSensorModuleGroups: ArrayList<SensorModuleGroup>
    private val mContext: ClusterFragment = context
    private val mRecyclerView: RecyclerView = recyclerView
    private lateinit var mGridLayoutManager: GridLayoutManager

    init {

        mSensorModuleGroups = sensorModuleGroups

        // This cast throws if the layout manager is missing or is not a grid, so the manager has
        // to be set first.
        mGridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        mGridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // For example, with spanCount 3 a header takes all 3 cells, and tiles fill three
                // per row.
                return when (getSectionItemViewType(position)) {
                    0, 1 -> mGridLayoutManager.spanCount //Header & Footer
                    else -> 1 // contents
                }
            }
        }

        // update() finds this section again through the key "0", so both places must use the same
        // key.
        addSection("0", ClusterGridSection(mContext.getString(R.string.weatherStations), mSensorModuleGroups, mContext))
    }

    /**
     * Call this after DataManager's group list changes. An empty list hides the section and its
     * header and shows the fragment's placeholder; otherwise the placeholder goes away and the
     * section shows.
     */
    fun update() {

        // This replaces only the adapter's own reference; ClusterGridSection reads the list that
        // was passed to its constructor.
        mSensorModuleGroups = (DataManager.getInstance()).sensorModuleGroupsList

        if (mSensorModuleGroups.isEmpty()) {
            mContext.showHolderView(true)

            getSection("0").isVisible = false
            getSection("0").setHasHeader(false)
        } else {
            mContext.showHolderView(false)

            getSection("0").isVisible = true
            getSection("0").setHasHeader(true)
        }

        // A full refresh, so the grid reads the new visibility and item counts again.
        notifyDataSetChanged()
    }

    class ClusterGridSection(title: String, sensorModuleGroups: ArrayList<SensorModuleGroup>, clusterFragment: ClusterFragment)
        : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.cluster_griditem) {

        private val mtitle: String
        private val mSensorModuleGroups: ArrayList<SensorModuleGroup>
        private var mContext: ClusterFragment

        init {
            mtitle = title
            mSensorModuleGroups = sensorModuleGroups
            mContext = clusterFragment
        }

        override fun getContentItemsTotal(): Int {
            return mSensorModuleGroups.size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * The position is used directly as an index into this section's group list.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val holder: ItemViewHolder = holder as ItemViewHolder
            val sensorModuleGroup = mSensorModuleGroups[position]

            holder.tvTitle.text = sensorModuleGroup.name

            holder.ivProduct.setImageResource(R.drawable.weatherstation)

            // Listeners are attached again on every bind, so a recycled tile always reports the
            // group it shows now. Returning true consumes the long press, so no click follows it.
            holder.container.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    mContext.handleGridLongClick(sensorModuleGroup, view)
                    return true
                }
            })


            holder.container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mContext.handleGridClick(sensorModuleGroup)
                }
            })
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val holder: HeaderViewHolder = holder as HeaderViewHolder
            holder.tvTitle.text = mtitle
        }

        /**
         * Every content tile uses the same grid item layout, so one view type is enough.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }


        /**
         * Looks up the tile's views once per inflated layout, so binding only sets values.
         */
        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var ivProduct: ImageView
            var tvTitle: TextView
            var ivAlert: ImageView
            var container: RelativeLayout

            init {
                ivProduct = view.findViewById<ImageView>(R.id.productImageView)
                tvTitle = view.findViewById<TextView>(R.id.titleTextView)
                ivAlert = view.findViewById<ImageView>(R.id.alertImageView)
                container = view.findViewById<RelativeLayout>(R.id.container)
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var tvTitle: TextView

            init {
                tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            }
        }
    }
}
