/*
 * Lists the devices that have a firmware update available. onCreate inflates the layout, wires the
 * toolbar's up arrow to back navigation, sets the header text and attaches a new
 * AvailableDeviceFirmwareUpdatesAdapter to the RecyclerView. Each onResume then calls updateUI,
 * which runs the parent's refresh and asks the adapter to rebuild its lists.
 */
package fr.welmevio.solemwf.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.welmevio.solemwf.R

class AvailableDeviceFirmwareUpdatesActivity : WFBLActivity() {

    /**
     * Assigned only in onCreate, so updateUI must not run before onCreate has set it, or reading
     * this lateinit property throws.
     */
    lateinit var firmwareUpdateAdapter: AvailableDeviceFirmwareUpdatesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_available_device_firmware_updates)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        mEnteteTextView = findViewById(R.id.enteteTextView) as TextView
        mEnteteTextView.text = getString(R.string.updatesAvailable)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        firmwareUpdateAdapter = AvailableDeviceFirmwareUpdatesAdapter()
        recyclerView.adapter = firmwareUpdateAdapter

    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        // Mettre à jour votre adaptateur de produits ici
        firmwareUpdateAdapter.update()
    }

}
