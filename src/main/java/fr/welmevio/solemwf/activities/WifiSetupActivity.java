/*
 * Lets the user pick the Wi-Fi network a device should join, from the hotspot list the device
 * reports over Bluetooth. The first resume after creation shows a busy indicator and asks the
 * device for hotspots, and a matching ProductEvent then refreshes the list and hides the
 * indicator. Picking an open network, a secured one after its password passes verifyPassword, or
 * the Bluetooth-only row either hands the choice back to the install activity as a result or sends
 * wifiConfig to the device directly, depending on fromInstall. fromCreate and doNotDisconnect link
 * onResume and onPause, so that leaving and coming back closes the screen, while returning a
 * result keeps the connection open.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.SSIDAdapter;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSetupActivity extends WFBLActivity {

    //-----------------------------PUBLIC ATTRIBUTES------------------------------

    public static final int WIFISETUP = 291;

    //----------------------------PROTECTED ATTRIBUTES----------------------------

    SSIDAdapter adapter;

    //------------------------------PRIVATE ATTRIBUTES----------------------------

    private boolean mPwdIsForWep;
    /**
     * The password in the form the rest of the code sends on: uppercase hex for WEP and the typed
     * text for other security. verifyPassword resets it to an empty string on every call, so it
     * only holds a value while the validate button is enabled.
     */
    private String mValidPassword;

    //---------------------------CONTROLS ATTRIBUTES-----------------------------

    ListView mHotspotsListView;
    /**
     * A one-row list whose only row lets the user go on without Wi-Fi, in Bluetooth-only mode.
     */
    ListView noHotspotListView;
    NoHotspotAdapter noHotspotAdapter;
    protected TextView mOptionTextView;

    //----------------------------ATTRIBUTES--------------------------------------

    private boolean fromCreate;
    /**
     * True only when the intent's parentActivity extra is exactly "BleInstallActivity". In that
     * case each choice is returned with setResult and the ignore option is hidden; otherwise the
     * device is configured from this screen.
     */
    private boolean fromInstall;

    /**
     * The last network and password passed to device.wifiConfig from this screen, kept in fields
     * so that the anonymous listeners can set them.
     */
    private Hotspot hotspot;
    private String password;

    //----------------------------------------------------------------------------
    //--------------------------OVERRIDDEN METHODS--------------------------------
    //----------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_setup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The intent null check only guards the first call; the two later getIntent() calls read
        // the same intent.
        if (intent != null &&
                getIntent().getStringExtra("parentActivity") != null &&
                getIntent().getStringExtra("parentActivity").equals("BleInstallActivity")) {
            fromInstall = true;
        } else {
            fromInstall = false;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.SelectWiFi);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ignore option saves the product as it is, ends the BLE connection and
                // returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP also removes the activities
                // stacked above it.
                DataManager.getInstance().saveProduct(device);
                BleManager.getInstance().endConnection();
                Intent intent = new Intent(mThisActivity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        mOptionTextView.setText(getString(R.string.ignore));
        mOptionTextView.setVisibility(fromInstall ? View.GONE : View.VISIBLE);

        mHotspotsListView = (NonScrollableListView) findViewById(R.id.hotspotsList);
        // The adapter gets the device's listeHotSpots. updateUI calls notifyDataSetChanged on it
        // once a product event of type 4 has arrived.
        adapter = new SSIDAdapter(this, R.layout.ssid_listitem, device.installationData.listeHotSpots);
        mHotspotsListView.setAdapter(adapter);

        mHotspotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                // Wi-Fi setup needs an account. If the user JSON has no "id" string, the
                // JSONException leaves userId empty, and that is handled like a missing token by
                // showing showInternetAlert.
                JSONObject user = App.getInstance().getUserJSON();
                String userToken = App.getInstance().getUserToken();
                String userId = "";
                try {
                    userId = user.getString("id");
                } catch (JSONException e) {
                    // ignore
                }
                if (userToken.isEmpty() || userId.isEmpty()) {
                    showInternetAlert();
                } else {
                    String securityLevel = device.installationData.listeHotSpots.get(position).mSecurite;
                    // A network counts as open when its security text contains "SANS" or "NONE"; a
                    // null security string goes to the password dialog.
                    if ((securityLevel != null && securityLevel.contains("SANS")) ||
                            (securityLevel != null && securityLevel.contains("NONE"))) {
                        if (fromInstall) {
                            // Retourne à l'activité d'installation
                            Intent result = new Intent();
                            result.putExtra("hotspot", device.installationData.listeHotSpots.get(position));
                            result.putExtra("password", "");
                            setResult(RESULT_OK,result);
                            // Setting doNotDisconnect before finish() makes onPause call
                            // onPauseWithoutDisconnect, so the BLE link stays up for the install
                            // activity that receives the result.
                            doNotDisconnect = true;
                            finish();
                            overridePendingTransition(fr.welmevio.solemwf.R.anim.reverse_out, fr.welmevio.solemwf.R.anim.reverse_in);
                        } else {
                            // Configure directement le wifi
                            hotspot = device.installationData.listeHotSpots.get(position);
                            password = "";
                            showBusy(true);
                            // The busy indicator stays on until a product event of type 1, 6 or 4
                            // ends it or closes the screen.
                            device.wifiConfig(device.generalData.getName(), hotspot, password);
                        }
                    } else
                        handlePassword(position);
                }
            }
        });

        noHotspotListView = (NonScrollableListView) findViewById(R.id.noHotspotList);
        noHotspotAdapter = new NoHotspotAdapter(this, R.layout.centered_custom_listitem);
        noHotspotListView.setAdapter(noHotspotAdapter);

        noHotspotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Bluetooth-only row sends a newly built Hotspot with an empty password,
                // through the same wifiConfig call as a real network.
                hotspot = new Hotspot();
                password = "";
                showBusy(true);
                device.wifiConfig(device.generalData.getName(), hotspot, password);
            }
        });

        // Marks that the next onResume is the first one; onPause clears it.
        fromCreate = true;
    }

    /**
     * Shown when the user has no token or no user id. The button is coloured after show() because
     * AlertDialog buttons only exist once the dialog is shown.
     */
    protected void showInternetAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        alert.setTitle(getString(R.string.accesinternet));
        alert.setMessage(getString(R.string.accountNecessary));
        alert.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = alert.show();
        Button validButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        validButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate starts the hotspot request. Any later resume, after
        // onPause has cleared fromCreate, ends the BLE connection and closes the screen instead,
        // for example when the user comes back from another app.
        if (!fromCreate) {
            BleManager.getInstance().endConnection();
            finish();
        } else {
            showBusy(true);
            device.getHotspots();
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the disconnect choice, so any resume after this pause closes
        // the screen.
        fromCreate = false;
        if (doNotDisconnect) {
            super.onPauseWithoutDisconnect();
        } else {
            super.onPause();
        }
    }

    /**
     * Opens the password dialog for the hotspot at the given position. mPwdIsForWep is set before
     * the dialog exists, so every verifyPassword call made while typing applies the WEP rules or
     * the other rules for that network.
     */
    private void handlePassword(final int position) {
        String security = device.installationData.listeHotSpots.get(position).mSecurite;
        String ssid = device.installationData.listeHotSpots.get(position).mSSID;
        // When security is null, the network is not treated as WEP.
        mPwdIsForWep = security != null && security.equalsIgnoreCase("WEP");
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a throwaway LinearLayout parent and attachToRoot false lets the layout
        // root's parameters be resolved without attaching it anywhere; the dialog adds the view
        // itself.
        View v = inflater.inflate(R.layout.pwd_dlg, new LinearLayout(mThisActivity), false);
        TextView ssidTextview = (TextView) v.findViewById(R.id.pwdTextView);
        final EditText pwdEditText = (EditText) v.findViewById(R.id.pwdEditText);

        ssidTextview.setText(ssid);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(v);
        alert.setTitle(R.string.motdepasse);
        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uses mValidPassword, which the last verifyPassword call set when it enabled this
                // button, and not the raw text in the field.
                if (fromInstall) {
                    // Retourne à l'activité d'installation
                    Intent result = new Intent();
                    result.putExtra("hotspot", device.installationData.listeHotSpots.get(position));
                    result.putExtra("password", mValidPassword);
                    setResult(RESULT_OK,result);
                    doNotDisconnect = true;
                    finish();
                    overridePendingTransition(fr.welmevio.solemwf.R.anim.reverse_out, fr.welmevio.solemwf.R.anim.reverse_in);

                } else {
                    // Configure directement le wifi
                    hotspot = device.installationData.listeHotSpots.get(position);
                    password = mValidPassword;
                    showBusy(true);
                    device.wifiConfig(device.generalData.getName(), hotspot, password);
                }
            }
        });

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        final AlertDialog dialog = alert.show();
        // Affiche le clavier à l'ouverture du dialogue
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The validate button stays disabled until the text passes verifyPassword. This has to
        // come after show(), because the buttons are null before the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        pwdEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button btnValidate = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Each edit checks the whole current text again, so mValidPassword and the button
                // state always match the latest text.
                if (verifyPassword(pwdEditText.getText().toString()))
                    btnValidate.setEnabled(true);
                else
                    btnValidate.setEnabled(false);
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Returns true and fills mValidPassword when pwd fits the key format of the selected security.
     * Any length outside the accepted sizes falls through to false.
     */
    private boolean verifyPassword(String pwd) {
        mValidPassword = "";
        if (mPwdIsForWep) {
            // WEP: 5 ou 13 caractères ANSI ou
            // 10 ou 26 chiffres hexadécimaux
            if (pwd.length() == 5 || pwd.length() == 13) {
                // Non-ASCII characters encode to bytes that are negative as Java bytes, so the
                // lower bound rejects them as well as control characters.
                byte[] bytes = pwd.getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] < 0x20 || bytes[i] > 0x7F) {
                        // Mot de passe invalide
                        return false;
                    }
                }
                // A text WEP key is sent as hex, so both WEP entry forms end the same way: "abcde"
                // becomes "6162636465", which is 10 hex digits, the same as a 10-digit key typed
                // directly.
                mValidPassword = toHexa(bytes);
                return true;
            } else if (pwd.length() == 10 || pwd.length() == 26) {
                byte[] bytes = pwd.toUpperCase().getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    // After uppercasing, only 0x30 to 0x39 (0 to 9) and 0x41 to 0x46 (A to F)
                    // pass. For example, "1a2b3c4d5e" gives "1A2B3C4D5E", and "1a2b3c4d5g" is
                    // rejected.
                    if ((bytes[i] < 0x30) || (bytes[i] > 0x46) || ((bytes[i] > 0x39) && (bytes[i] < 0x41))) {
                        // Mot de passe invalide
                        return false;
                    }
                }
                mValidPassword = pwd.toUpperCase();
                return true;
            }
        } else {
            // TKIP ou AES :
            // 8 à 63 caractères ANSI
            if (7 < pwd.length() && pwd.length() < 64) {
                byte[] bytes = pwd.getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] < 0x20 || bytes[i] > 0x7F) {
                        // Mot de passe invalide
                        return false;
                    }
                }
                mValidPassword = pwd;
                return true;
            }
        }
        return false;
    }

    private String toHexa(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes two uppercase hex digits per byte, so the output is twice the input length.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------
    //------------------------------EVENTBUS--------------------------------------
    //----------------------------------------------------------------------------

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // Events are handled only while this screen is resumed and only for its own device, after
        // the base class has processed them.
        if (isResumed && event.product.equals(device)) {
            switch (event.type) {
                case 1:
                    // On event type 1, plays the sound with false and closes the screen.
                    SoundPlayer.getInstance().playSound(false);
                    finish();
                    break;
                case 6:
                    // On event type 6, saves the product and returns to MainActivity, clearing the
                    // activities above it.
                    DataManager.getInstance().saveProduct(device);
                    Intent intent = new Intent(mThisActivity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    // On event type 4, refreshes the list. The connection is kept in the install
                    // flow, because the install activity still uses it.
                    updateUI();
                    if (!fromInstall) {
                        BleManager.getInstance().endConnection();
                    }
                    showBusy(false);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------
    //--------------------------METHODS FROM ACTIVITY-----------------------------
    //----------------------------------------------------------------------------

    @Override
    public void updateUI() {
        super.updateUI();
        // Only the hotspot list is refreshed here; the no-hotspot row never changes.
        adapter.notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------
    //--------------------------------ARRAY ADAPTER-------------------------------
    //----------------------------------------------------------------------------

    protected class NoHotspotAdapter extends ArrayAdapter<String> {
        /**
         * Backed by no items: getCount always reports 1, so the list shows exactly one row whether
         * or not strings are added.
         */
        protected NoHotspotAdapter(Context ctx, int textViewResourceId) {
            super(ctx, textViewResourceId);
            mContext = ctx;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }

        private Context mContext;

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Each new row hides the images and info text and keeps its views in a Holder tag, so
            // a reused row skips the findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();
                convertView = inflater.inflate(R.layout.centered_custom_listitem, parent, false);

                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.ivAlert.setVisibility(View.GONE);
                convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Position 0 is the only row, shown as red Bluetooth-only text.
            if (position == 0) {
                holder.tvTitle.setText(R.string.bluetoothOnly);
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
            }
            return convertView;
        }
    }

}
