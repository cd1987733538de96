/*
 * Displays read-only details of the inherited current device: a type header, a hardware address,
 * an SSID or default name, the serial number and the software version. Bluetooth and radio
 * products show their BLE address and default name; other products show their Wi-Fi MAC address
 * and install SSID. The header starts from the manufacturer type label, and the exact runtime
 * class decides what suffix is added. Pausing uses the base class's pause-without-disconnect path,
 * and the back key reports RESULT_CANCELED.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.BLIP;
import fr.welmevio.solemwf.data_model.products.BLIS;
import fr.welmevio.solemwf.data_model.products.JORO;
import fr.welmevio.solemwf.data_model.products.SMART_IS;
import fr.welmevio.solemwf.data_model.products.WFIP_EU;
import fr.welmevio.solemwf.data_model.products.WFIP_US;
import fr.welmevio.solemwf.data_model.products.WFIS;
import fr.welmevio.solemwf.data_model.products.WFMB_EU;
import fr.welmevio.solemwf.data_model.products.WFMB_US;

public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);
        enteteTextView.setText(R.string.informations);

        // Cast Views
        TextView typeTextView = (TextView) findViewById(R.id.typeTextView);

        TextView libAddressTextView = (TextView) findViewById(R.id.libaddressTextView);
        TextView addressTextView = (TextView) findViewById(R.id.addressTextView);

        TextView libSsidOrDefaultNameTextView = (TextView) findViewById(R.id.libssidordefaultnameTextView);
        TextView ssidOrDefaultNameTextView = (TextView) findViewById(R.id.ssidordefaultnameTextView);

        TextView serieTextView = (TextView) findViewById(R.id.serieTextView);

        TextView softTextView = (TextView) findViewById(R.id.softTextView);

        // Product type label
        StringBuilder headerStringBuilder = new StringBuilder(
                WFBLUtils.DonneLibelleManufacturerType(device.manufacturerData.getType()));

        // Bluetooth and radio products change the labels and values of the address and name rows;
        // the header suffix below is chosen separately from this branch.
        if (device.isBluetooth() || device.isRadioProduct()) {

            libAddressTextView.setText(getString(R.string.hwaddr2p));
            libSsidOrDefaultNameTextView.setText(getString(R.string.defaultname2p));
            ssidOrDefaultNameTextView.setText(device.getDefaultName(App.getInstance().getPackageName()));

            // BLIP and JORO replace the label with a fixed name; BLIP then gets its output count
            // below, so a BLIP with 2 outputs shows "Tempus DC-2", while JORO stays "Tempus
            // DC-LCD".
            if (device.getClass().equals(BLIP.class)) {
                headerStringBuilder = new StringBuilder();
                headerStringBuilder.append("Tempus DC");
            } else if (device.getClass().equals(JORO.class)) {
                headerStringBuilder = new StringBuilder();
                headerStringBuilder.append("Tempus DC-LCD");
            }

            // Colons are removed, so a colon-separated address is shown as one continuous hex
            // string.
            addressTextView.setText(device.manufacturerData.getBleAddress().replace(":", ""));

        } else {
            libAddressTextView.setText(getString(R.string.macaddr2p));
            libSsidOrDefaultNameTextView.setText(getString(R.string.ssid) + " :");
            ssidOrDefaultNameTextView.setText(device.generalData.getSsidInstall());

            addressTextView.setText(device.manufacturerData.getWifiAddress().replace(":", ""));
        }

        // equals on getClass() matches the exact class only, so a subclass of one of these
        // products gets no suffix; for example, a WFIP_EU with getNbOut() of 4 shows
        // "<label>-4-EU", and SMART_IS and JORO get nothing added.
        if (device.getClass().equals(WFMB_EU.class)) {
            headerStringBuilder.append("-EU");
        } else if (device.getClass().equals(WFIP_EU.class)) {
            headerStringBuilder
                    .append(String.format("-%s", device.manufacturerData.getNbOut()));
            headerStringBuilder.append("-EU");
        } else if (device.getClass().equals(WFMB_US.class)) {
            headerStringBuilder.append("-US");
        } else if (device.getClass().equals(WFIP_US.class)) {
            headerStringBuilder
                    .append(String.format("-%s", device.manufacturerData.getNbOut()));
            headerStringBuilder.append("-US");
        } else if (device.getClass().equals(BLIS.class)) {
            headerStringBuilder
                    .append(String.format("-%s", device.manufacturerData.getNbOut()));
        } else if (device.getClass().equals(WFIS.class)) {
            headerStringBuilder
                    .append(String.format("-%s", device.manufacturerData.getNbOut()));
        } else if (device.getClass().equals(BLIP.class)) {
            headerStringBuilder
                    .append(String.format("-%s", device.manufacturerData.getNbOut()));
        } else if (device.getClass().equals(SMART_IS.class)) {
        } else if (device.getClass().equals(JORO.class)) {
        }

        typeTextView.setText(headerStringBuilder.toString());

        serieTextView.setText(device.manufacturerData.getSN());

        softTextView.setText(device.manufacturerData.getVSoftString());

    }

    @Override
    protected void onPause() {
        // Calls onPauseWithoutDisconnect in place of the base onPause.
        super.onPauseWithoutDisconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

}
