/*
 * Runs the Bluetooth install step for one newly found product. It reads the device, its name,
 * category and recovery data from the starting Intent, asks the device for install identification
 * when resumed, and shows a four-row list for renaming, setting the key, associating and
 * cancelling. User choices stay in fields (mNewName, mNewCode with -1 for unchanged and 0 for
 * removed, isMisting, probe inputs) until an exit or setup write is sent to the device. Device
 * replies arrive as ProductEvents on the main thread and move the flow on, while addDevice
 * registers the module on the platform through Networking. Results reach the caller through
 * endActivity or a direct finish with a HelpBlActivity result code, and doNotDisconnect must be
 * set before opening a child screen or onPause closes this one.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on WFBLActivity, from which it uses the connected device, doNotDisconnect, isResumed,
 * mThisActivity, showBusy and the name input filter fields; the overrides here change how pausing,
 * busy state and device events behave during install.
 */
public class BleInstallActivity extends WFBLActivity {

    public static final int BLEINSTALL_ACTIVITY = 4249;

    /**
     * Extra keys that endActivity puts on the result Intent for any result other than RESULT_OK,
     * carrying the product type and its Bluetooth address so the caller can tell which device the
     * failed or cancelled install was for.
     */
    public static final String PRODUCT_TYPE = "bleinstallactivity_product_type";
    public static final String PRODUCT_ADDRESS = "bleinstallactivity_product_address";

    /**
     * Key reported by the device in event type 3, stored as 0 when it falls outside 0..9999999 and
     * -1 before that event. After the platform check it becomes the device's Bluetooth key, and on
     * a network error a non-zero value triggers askForKey.
     */
    private int         mKeyCode = -1;
    /**
     * Key chosen by the user: -1 keeps the device's key, 0 removes it (neutral button of the key
     * dialog), and any other value replaces it. Each exit call resolves it with mNewCode == -1 ?
     * current key : mNewCode, so typing 1234 sends 1234 while never opening the dialog sends
     * generalData.getBluetoothKey().
     */
    private int         mNewCode;
    private int         codeClient;
    /**
     * New name typed by the user; the empty string means unchanged, and the exit calls then fall
     * back to the device's own name.
     */
    private String      mNewName;
    /**
     * Set only by the cancel rows; makes event type 4 end the activity with RESULT_CANCELED
     * instead of writing internet or LoRa settings.
     */
    private boolean     mSkipInstall;
    /**
     * Name shown in row 0: first the Intent extra, then the device's name from event type 3, then
     * whatever the user validates in the rename dialog.
     */
    private String      mBleName;
    /**
     * Serial number expected in recovery mode; the empty default turns the recovery check in event
     * type 3 off. mIdIJC is the id handed to the device when the serial matches.
     */
    private String      mRecovery;
    private String      mIdIJC;
    /**
     * While false and the anti-theft feature is available, row 1 is drawn grey and taps on it are
     * ignored. It turns true once the platform lookup by serial number has answered, or at once
     * when no lookup is needed.
     */
    private boolean remoteDeviceHasBeenChecked = false;
    private BluetoothDevice mBleDevice;

    protected NonScrollableListView mSection1List;
    protected Section1Adapter mSection1Adapter;

    /**
     * Index of the next probe input to configure. setupInputs and the preset choice dialog both
     * advance it, so the preset walk can stop for a dialog and resume from the same input.
     */
    private int currentInputSetup = 0;
    /**
     * Sensor settings collected per input from the presets; setupInputs copies them into the
     * device cache once every input has been handled.
     */
    private InputsData inputsData = new InputsData();
    private Product.ProductCategory mProductCategory;
    /**
     * Built by the probes dialog as {"probes": [ids]}; read by setupInputs for the ids and by
     * addDevice to send the probe list with the registration.
     */
    private JSONObject QRCodeParams;

    private LinearLayout mModeLinearLayout;
    private Button       mIrrigationButton, mMistingButton;
    /**
     * Mode picked with the two mode buttons; it is passed to exitBleInstall only while the mode
     * layout is visible, otherwise the two-argument exit is used.
     */
    private boolean      isMisting;
    /**
     * Filled from the WifiSetupActivity result under request code 291 in onActivityResult.
     */
    private String password;
    private Hotspot hotspot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.bleinstall_activity );
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.initialisation);

        mSkipInstall = false;

        // The starting Intent must carry extras: device, name, category and client code have no
        // defaults, while recovery and id default to empty strings, which leaves recovery off.
        mBleDevice = getIntent().getExtras().getParcelable("fr.welmevio.solemwf.bledevice");
        mBleName = getIntent().getExtras().getString("fr.welmevio.solemwf.blename");
        mProductCategory = (Product.ProductCategory) getIntent().getExtras().getSerializable("fr.welmevio.solemwf.productCategory");
        codeClient = getIntent().getExtras().getInt("fr.welmevio.solemwf.clientCode");
        mRecovery = getIntent().getExtras().getString("fr.welmevio.solemwf.recovery", "");
        mIdIJC = getIntent().getExtras().getString("fr.welmevio.solemwf.id", "");

        //masque le clavier à l'ouverture de l'activité.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mIrrigationButton = findViewById(R.id.irrigationButton);
        mMistingButton = findViewById(R.id.mistingButton);
        mModeLinearLayout = findViewById(R.id.modeLinearLayout);
        isMisting = false;

        // Mode buttons start hidden for every category but blnr; event type 3 can show them again
        // for devices of type 82 with a recent enough version.
        if (mProductCategory != Product.ProductCategory.blnr) {
            mModeLinearLayout.setVisibility(View.GONE);
        }

        // Both start as "no change", so an exit without user edits sends the device's current name
        // and key.
        mNewName = "";
        mNewCode = -1;

        // Cleared so that the first onResume starts identification instead of treating the resume
        // as a return from a child screen.
        doNotDisconnect = false;

        mSection1List = findViewById(R.id.section1);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });

        // The adapter keeps its own copy of the name, so each later change of mBleName is pushed
        // with setName before notifyDataSetChanged.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mBleName, mProductCategory);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1Adapter.notifyDataSetChanged();

        // Controls stay disabled until the device answers identification; showBusy(false) in event
        // type 3 enables them again through the showBusy override below.
        enableControls( false );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( resultCode == RESULT_OK ) {
            // Only a successful result for request code 291 (Wi‑Fi setup) is kept; other requests
            // and cancelled results leave hotspot and password as they were.
            if (requestCode == 291) {
                hotspot = data.getParcelableExtra("hotspot");
                password = data.getStringExtra("password");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A true flag means the activity is coming back from a child screen opened with the link
        // kept, so identification is not restarted; the flag is consumed here so the next pause
        // disconnects again.
        if ( ! doNotDisconnect ) {
            showBusy( true );
            // The answer arrives as ProductEvent type 3, which fills the key and name and clears
            // the busy state.
            device.identificationInstall();
        } else {
            doNotDisconnect = false;
        }
    }

    @Override
    protected void onPause() {
        // Leaving for a child screen keeps the Bluetooth link; any other pause runs the normal
        // pause and closes this activity, so the install has to be started again from the caller.
        if (doNotDisconnect)
            super.onPauseWithoutDisconnect();
        else {
            super.onPause();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows the Back key, so the install can only be left through the list
        // rows or through device and timeout events.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Besides enabling or disabling the buttons and list, it refreshes row 0 with mBleName, which
     * is how the name read in event type 3 reaches the screen.
     */
    public void enableControls(boolean yes) {
        enableView(mIrrigationButton, yes);
        enableView(mMistingButton, yes);
        mSection1Adapter.setName(mBleName);
        mSection1Adapter.notifyDataSetChanged();
        mSection1List.setEnabled(yes);
    }

    public void onClickModeButton(View v) {
        selectModeButton((Button) v);
    }

    /**
     * Maps list rows: 0 rename, 1 security key, 2 associate, 3 and 4 skip the install. Row 1 does
     * nothing while the anti-theft feature is on and the platform check has not answered yet,
     * matching the grey look the adapter gives it.
     */
    public void handleSection1ListClick(int position) {
        switch (position) {
            case 0:
                onClickName();
                break;
            case 1:
                if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !remoteDeviceHasBeenChecked)
                    break;
                onClickClef();
                break;
            case 2:
                onClickAssoc();
                break;
            case 3:
               onClickSkip();
                break;
            case 4:
                onClickSkip();
                break;
        }
    }

    /**
     * Keeps the link open while WifiSetupActivity runs with this activity named as parent; its
     * result is read in onActivityResult under request code 291.
     */
    private void onClickWifiSetup() {
        if (device == null)
            return;

        doNotDisconnect = true;
        Intent wifiSetupActivityIntent = new Intent(this, WifiSetupActivity.class);
        wifiSetupActivityIntent.putExtra("parentActivity", "BleInstallActivity");
        startActivityForResult(wifiSetupActivityIntent, 291);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Shows a rename dialog prefilled with the current name. Validating only updates mNewName,
     * mBleName and row 0; nothing is written to the device until an exit call sends the name.
     */
    public void onClickName() {
        final View input = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = input.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This call replaces the flags set on the line before, so only this combination is
        // applied.
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder Dlg = new AlertDialog.Builder(this);
        Dlg.setTitle(R.string.ChangerNom);
        Dlg.setMessage(R.string.changerlenommessage);

        nomEditText.setText(mBleName);
        nomEditText.setSelection(nomEditText.length());

        Dlg.setView(input);
        // Sets the inherited length limit read by mNameInputFilter before the filter is installed:
        // 31 characters for devices where isBluetoothAndV6 is true, 15 for the others.
        if (device.isBluetoothAndV6())
            mMaxLenghtInputFilter = 31;
        else
            mMaxLenghtInputFilter = 15;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        Dlg.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        Dlg.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mNewName = (nomEditText.getText().toString());

                mBleName = mNewName;
                mSection1Adapter.setName(mBleName);
                mSection1Adapter.notifyDataSetChanged();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog dlg = Dlg.show();
        if ( dlg.getWindow() != null)
            dlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

        // Buttons exist only once the dialog is shown, so the positive button is disabled here
        // after show() and then driven by the text watcher.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new android.text.TextWatcher() {

            @Override
            public void afterTextChanged(android.text.Editable s) {
                Button valider = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String saisie =  nomEditText.getText().toString();
                // Validation needs a non-empty name that differs from the current one; with the
                // name "Garden", typing "Garden" keeps the button disabled while "Garden2" enables
                // it.
                if (saisie.length() == 0 || saisie.equals(mBleName)) {
                    valider.setEnabled(false);
                }
                else {
                    valider.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Opens InfoActivity with the link kept; on return onResume sees doNotDisconnect and skips
     * identification.
     */
    public void onClickInfo(View v) {
        if ( device == null )
            return;

        doNotDisconnect = true;
        Intent infoActivityIntent = new Intent(this, InfoActivity.class);
        startActivity(infoActivityIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Shows the key dialog. "Changer" stores the typed number in mNewCode and "enlever" stores 0,
     * which means removing the key; either value is only applied when an exit call sends it to the
     * device.
     */
    public void onClickClef() {
        final View input = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = input.findViewById(R.id.editText);

        AlertDialog.Builder Dlg = new AlertDialog.Builder(this);
        Dlg.setTitle(R.string.changerclef);
        Dlg.setMessage(getString(R.string.securityKeyChangeDescription));
        nomEditText.setHint(R.string.clefsecurite);
        nomEditText.setFocusable(true);
        // Digit limit from KeyInputFilter: 4 for devices of type 178, 7 for all others.
        nomEditText.setFilters(new InputFilter[]{new KeyInputFilter((device.manufacturerData.getType() == 178) ? 4 : 7)});
        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        Dlg.setView(input);

        Dlg.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        Dlg.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String saisie =  nomEditText.getText().toString();
                mNewCode = Integer.parseInt(saisie);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        Dlg.setNeutralButton(R.string.enlever, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                mNewCode = 0;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog dlg = Dlg.show();
        if ( dlg.getWindow() != null)
            dlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                Button valider = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String saisie =  nomEditText.getText().toString();
                // Enables the change button for 1 to 7 characters; for example "12345678" keeps it
                // disabled.
                if (saisie.length() == 0 || saisie.length() > 7) {
                    valider.setEnabled(false);
                }
                else {
                    valider.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    /**
     * Associate row. Connected probes first refresh the sensor presets and show the probe dialog
     * whether the refresh succeeds or fails. Other products may be offered anti-theft first; then
     * LoRaWAN products exit install right away, while the rest are registered through addDevice,
     * whose continuation sends the exit.
     */
    public void onClickAssoc() {
        showBusy(true);
        if (mProductCategory == Product.ProductCategory.connectedProbes) {
            Networking.updateSensorsConfigurationPresets(new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    showProbesPopup();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    showProbesPopup();
                }
            });
        } else {
            // Anti-theft is offered only when the feature is available, the device does not use it
            // yet and the device is IJC compatible.
            if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft() && device.isIJCCompatible()) {
                showAntiTheftPopup(device);
            } else {
                showBusy(true);
                // LoRaWAN products exit install before platform registration; their registration
                // happens later, in event 6/11 once the LoRa configuration has been written.
                if (device.isLoRaWANProduct()) {
                    showBusy(true);
                    if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode, isMisting);
                    } else {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode);
                    }
                } else {
                    addDevice(device);
                }
            }
        }
    }

    /**
     * Asks for the probe ids printed on the device label as a comma-separated list. Validating
     * builds QRCodeParams from them and starts the preset walk in setupInputs.
     */
    private void showProbesPopup() {
        final View input = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = input.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder Dlg = new AlertDialog.Builder(this);
        Dlg.setTitle(R.string.informations);
        Dlg.setMessage(getString(R.string.pleaseFillInTheProbesFieldThatYouCanFindOnTheDeviceLabel));

        nomEditText.setSelection(0);

        Dlg.setView(input);
        Dlg.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        Dlg.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    QRCodeParams = new JSONObject();
                    // Spaces are stripped before splitting, so "12, 7" becomes ["12","7"] and
                    // turns into the JSON array [12,7].
                    String saisie = nomEditText.getText().toString().replace(" ", "");
                    String[] array = saisie.split(",");
                    JSONArray probesArray = new JSONArray();
                    for (String value : array)
                        probesArray.put(Integer.parseInt(value));
                    QRCodeParams.put("probes", probesArray);
                    setupInputs();
                } catch (Exception e) {
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = Dlg.show();
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                Button valider = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String saisie = nomEditText.getText().toString().replace(" ", "");
                String[] possibleProbes = saisie.split(",");
                // The list must hold exactly getNbIn() entries and each must parse as an integer.
                // With two inputs, "12,7" enables the button, while "12" or "12,x" keeps it
                // disabled; an empty field gives one empty entry that does not parse.
                if (possibleProbes.length != device.manufacturerData.getNbIn()) {
                    valider.setEnabled(false);
                } else {
                    boolean isInvalid = false;
                    for (String s2 : possibleProbes) {
                        try {
                            Integer.parseInt(s2);
                        } catch (Exception e) {
                            isInvalid = true;
                            break;
                        }
                    }
                    if (isInvalid)
                        valider.setEnabled(false);
                    else {
                        valider.setEnabled(true);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Walks the inputs from currentInputSetup. For each probe id it looks up presets: none leaves
     * the input as is, one is copied into inputsData, several open showProbeChoicePopup and
     * return, and that popup calls back here after advancing the index.
     */
    private void setupInputs() {
        JSONArray array = QRCodeParams.optJSONArray("probes");
        if (array != null) {
            // The bound includes getNbIn() to leave one extra pass for the final step; with two
            // inputs, passes 0 and 1 handle the inputs and pass 2 saves and registers. Each pass
            // that does not return advances currentInputSetup by one, keeping it equal to i.
            for (int i = currentInputSetup; i <= device.manufacturerData.getNbIn(); i++) {
                if (currentInputSetup < device.manufacturerData.getNbIn()) {
                    // A missing entry in the probes array reads as id 0.
                    int probeId = array.optInt(currentInputSetup, 0);
                    ArrayList<JSONObject> probeList = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeId(probeId);
                    if (probeList.size() == 0) {
                        currentInputSetup++;
                    }  else if (probeList.size() > 1) {
                        showProbeChoicePopup(probeList);
                        return;
                    } else {
                        try {
                            inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(probeList.get(0).getInt("type")));
                            inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(probeList.get(0).getInt("unit")));
                            inputsData.mInputs[currentInputSetup].setInterval(probeList.get(0).getInt("interval"));
                            inputsData.mInputs[currentInputSetup].setFunction(probeList.get(0).getString("expression"));
                            inputsData.mInputs[currentInputSetup].setReverseFunction(probeList.get(0).getString("expressionInverse"));
                        } catch (JSONException e) {

                        }
                        currentInputSetup++;
                    }
                } else {

                    // Final pass: the product joins the devices list, the collected input settings
                    // go into its cache entry, and addDevice registers it; setupWrite later sends
                    // that cache to the device.
                    DataManager.getInstance().addProductToDevicesList(device);
                    Product deviceCache = DataManager.getInstance().getDeviceCache(device);
                    inputsData.copyFieldsTo(deviceCache.inputsData);

                    showBusy(true);
                    addDevice(device);
                }
            }
        }
    }

    /**
     * Lets the user pick one of several presets for the current input; the title numbers inputs
     * from 1, so index 0 shows as sensor 1. The dialog cannot be cancelled, so the walk only goes
     * on through a choice, which copies the preset, advances the index and re-enters setupInputs.
     */
    private void showProbeChoicePopup(final ArrayList<JSONObject> filteredPresets) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.sensor) + " " + String.valueOf(currentInputSetup + 1));
        ArrayList<String> choices = new ArrayList<>();
        for (JSONObject preset : filteredPresets) {
            choices.add(preset.optString("name"));
        }
        ArrayAdapter adapter = new ArrayAdapter(mThisActivity, android.R.layout.simple_dropdown_item_1line, choices);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(filteredPresets.get(which).getInt("type")));
                    inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(filteredPresets.get(which).getInt("unit")));
                    inputsData.mInputs[currentInputSetup].setInterval(filteredPresets.get(which).getInt("interval"));
                    inputsData.mInputs[currentInputSetup].setFunction(filteredPresets.get(which).getString("expression"));
                    inputsData.mInputs[currentInputSetup].setReverseFunction(filteredPresets.get(which).getString("expressionInverse"));
                } catch (JSONException e) {

                }
                currentInputSetup++;
                dialog.dismiss();
                setupInputs();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Cancel rows: the exit call sends the device's current name and key, ignoring any edits, and
     * mSkipInstall makes event type 4 end with RESULT_CANCELED.
     */
    public void onClickSkip() {
        mSkipInstall = true;
        showBusy(true);
        device.exitBleInstall(device.generalData.getName(), device.generalData.getBluetoothKey());
    }

    /**
     * Marks the given button selected and the other one not, comparing by view id, and records
     * whether misting was chosen.
     */
    private void selectModeButton(Button buttonToSelect) {
        Button[] buttons = new Button[]{mIrrigationButton, mMistingButton};
        for (Button b: buttons) {
            if (b.getId() == buttonToSelect.getId()) {
                b.setSelected(true);
            } else {
                b.setSelected(false);
            }
            isMisting = buttonToSelect == mMistingButton;
        }
    }

    /**
     * For any result other than RESULT_OK it returns the product type and address and closes. For
     * RESULT_OK it saves the product, then opens Wi‑Fi setup with the link kept for Wi‑Fi capable
     * devices or goes back to MainActivity with CLEAR_TOP, and closes. With no device it only
     * closes, setting no result.
     */
    private void endActivity(int activityResult) {
        if (device != null) {
            if (activityResult != RESULT_OK) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(PRODUCT_TYPE, device.manufacturerData.getType());
                resultIntent.putExtra(PRODUCT_ADDRESS, device.manufacturerData.getBleAddress());
                setResult(activityResult, resultIntent);
                finish();
            } else {
                DataManager.getInstance().saveProduct(device);
                if (device.isWifiConfigurable()) {
                    doNotDisconnect = true;
                    startActivityForResult(new Intent(mThisActivity, WifiSetupActivity.class), 291);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    if (device.isRelayProduct() && device.isCellular()) {
                    }
                    Intent mainActivityIntent = new Intent(mThisActivity, MainActivity.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivityIntent);
                }
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Informational dialog whose OK button goes on with addDevice.
     */
    public void showAntiTheftAccountPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.antiTheft));
        String message = getString(R.string.rememberToSignUpWithYourXAccountToTakeFullAdvantageOfTheFeature, getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addDevice(device);
            }
        });
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Registers the module on the platform when needed, then runs deviceAddedRunnable, the next
     * install step for this category. Platform errors other than a disabled or already owned
     * module, and network failures, still run that step.
     */
    private void addDevice(final Product device) {
        // Snapshot of the cache taken before the platform call. For connected probes it is copied
        // back over the cache after the synchronisation step, so the input setup prepared locally
        // is what updateIJCModule sends.
        final Product localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        // Next step after registration: LoRaWAN products have already exited install and end with
        // RESULT_OK; probes and agricultural stations get their cache written with setupWrite,
        // answered by event 6/11 with setupWrite; all others exit install with the chosen name,
        // key and, when shown, mode, answered by event type 4.
        Runnable deviceAddedRunnable = new Runnable() {
            @Override
            public void run() {
                if (device.isLoRaWANProduct()) {
                    endActivity(RESULT_OK);
                } else if (mProductCategory == Product.ProductCategory.connectedProbes || mProductCategory == Product.ProductCategory.agriculturalStation) {
                    device.setupWrite(DataManager.getInstance().getDeviceCache(device));
                } else { // default behaviour
                    if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode, isMisting);
                    } else {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode);
                    }
                }
            }
        };
        // Registration only runs when the platform is available, the device is IJC compatible and
        // it has no IJC id yet. In recovery, event type 3 has already set the id from mIdIJC, so
        // this is skipped and the next step runs at once.
        if (App.getInstance().isPlatformAvailable() && device.isIJCCompatible() && device.manufacturerData.getIdIJC().isEmpty()) {
            if (mProductCategory == Product.ProductCategory.agriculturalStation) {
                device.generalData.setAgriculturalStation(true);
            }
            else if (mProductCategory == Product.ProductCategory.connectedProbes) {
                device.generalData.setConnectedProbe(true);
                device.generalData.setProbes(QRCodeParams.optJSONArray("probes"));
            }
            Networking.addModuleToUser(device, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply holding "err" is handled by its code: an already owned module shows
                    // the ownership popup and stops here, one already in the user's modules
                    // continues, a disabled module ends the connection and shows the disabled
                    // dialog without continuing, and any other code continues.
                    if (response.opt("err") != null) {
                        JSONObject errDic = response.optJSONObject("err");
                        String errCode = "";
                        if (errDic != null) {
                            errCode = errDic.optString("code", "");
                        }

                        if (errCode.equals("module_already_owned")) {
                            JSONObject valDic = errDic.optJSONObject("values");
                            showDeviceAlreadyOwnedPopup(device, valDic);
                        } else if (errCode.equals("module_already_in_user_modules")) {
                            deviceAddedRunnable.run();
                        } else
                        if (errCode.equals("module_disabled")) {
                            device.disabled = true;
                            SoundPlayer.getInstance().playSound(false);
                            BleManager.getInstance().endConnection();
                            showBusy(false);
                            App.getInstance().getDisabledControllerDialog().show(mThisActivity, device);
                        } else {
                            deviceAddedRunnable.run();
                        }
                    } else {
                        // Successful registration: the product is saved and synchronised with the
                        // platform module, its serial joins the online id list when the reply says
                        // it is online, and the next step runs after the category-specific update.
                        DataManager.getInstance().saveProduct(device);

                        Product ijcProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                        Networking.handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), ijcProduct, response);

                        if (response.optBoolean("isOnline"))
                            HTTP_BaseLink.getInstance().getListeIDsServeur().add(device.manufacturerData.getSN());

                        if (mProductCategory == Product.ProductCategory.agriculturalStation) {
                            // Stations get their default name in the cache before the module
                            // update; both success and failure of the update run the next step.
                            DataManager.getInstance().getDeviceCache(device).generalData.setName(device.getDefaultName(App.getInstance().getPackageName()));
                            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), deviceAddedRunnable, deviceAddedRunnable);
                        } else if (mProductCategory == Product.ProductCategory.connectedProbes) {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), deviceAddedRunnable, deviceAddedRunnable);
                        } else {
                            // Programs are fetched only for devices with at least one output; with
                            // zero outputs the next step runs at once.
                            if (device.manufacturerData.getNbOut() == 0) {
                                deviceAddedRunnable.run();
                            } else {
                                Networking.getModulePrograms(device, deviceAddedRunnable, deviceAddedRunnable);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    deviceAddedRunnable.run();
                }
            });
        } else {
            deviceAddedRunnable.run();
        }
    }

    /**
     * Plays the failure sound and shows the connection-lost message, then waits 2000 ms so the
     * message can be seen before closing with RESULT_CANCELED.
     */
    private void abend() {
        SoundPlayer.getInstance().playSound(false);
        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                endActivity(RESULT_CANCELED);
            }
        }, 2000);
    }

    /**
     * On a Bluetooth timeout the info message is hidden, the connection ends and the failure sound
     * plays; closing is posted to the handler rather than run inline.
     */
    @Override
    public void bleTimeoutStop() {
        App.getInstance().getInfoManager().hide();
        BleManager.getInstance().endConnection();
        SoundPlayer.getInstance().playSound(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                endActivity(RESULT_CANCELED);
            }
        });
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the activity is not resumed or when they concern another
        // product.
        if (!isResumed || !event.product.equals(device))
            return;

        switch ( event.type ) {
            case 1: {
                abend();
                break;
            } case 14: {
                int keyCode = event.body.getInt("key");
                // Keys outside 0..9999999 are stored as 0; for example -5 or 12000000 both become
                // 0. The key goes to both the live device and its cache entry before the device is
                // told it has been handled.
                if (keyCode < 0 || keyCode > 9999999)
                    keyCode = 0;
                device.generalData.setBluetoothKey(keyCode);
                Product deviceCache = DataManager.getInstance().getDeviceCache(device);
                if (deviceCache != null) {
                    deviceCache.generalData.setBluetoothKey(keyCode);
                }
                device.bluetoothKeyHasBeenHandled();
                break;
            } case 3: {
                // Identification answer: same clamping as above, and the device's name replaces
                // the one from the Intent.
                mKeyCode = event.body.getInt("key");
                if (mKeyCode < 0 || mKeyCode > 9999999) {
                    mKeyCode = 0;
                }
                mBleName = device.generalData.getName();

                if (device.manufacturerData.getType() == 82) {
                    try {
                        // Mode buttons need software 1.5 or later: major 0 hides them, 1.4 hides
                        // them, 1.5 and any major 2 show them, preselecting the device's current
                        // mode.
                        if ((device.manufacturerData.getMajorVSoft() <= 1) && (device.manufacturerData.getMajorVSoft() != 1 || device.manufacturerData.getMinorVSoft() < 5)) {
                            mModeLinearLayout.setVisibility(View.GONE);
                        } else {
                            mModeLinearLayout.setVisibility(View.VISIBLE);
                            if (device.mistingData.isMisting())
                                selectModeButton(mMistingButton);
                            else
                                selectModeButton(mIrrigationButton);
                        }
                    } catch (Exception e) {
                    }
                }

                // In recovery, the connected device must have the expected serial number. If it
                // matches, it takes over the IJC id passed in. If not, the activity closes with
                // result RESULT_RECOVERY_WRONG.
                if (!mRecovery.isEmpty()) {
                    if (device.manufacturerData.getSN().equals(mRecovery)) {
                        device.manufacturerData.setIdIJC(mIdIJC);
                    } else {
                        setResult(HelpBlActivity.RESULT_RECOVERY_WRONG);
                        finish();
                    }
                }
                // With anti-theft on, the module is looked up by serial number. A reply without
                // "err" copies the platform's disabled state; in every reply case the check is
                // marked done, the device key is set and busy ends.
                if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && device.isIJCCompatible()) {
                    Networking.getModuleWithSerialNumber(device.manufacturerData.getSN(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") == null) {
                                Product ijcProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                                device.disabled = ijcProduct.disabled;
                                device.disabledDetails = ijcProduct.disabledDetails;
                                // A module flagged disabled on the platform closes the activity
                                // with result RESULT_DEVICE_DISABLED instead of continuing the install.
                                if (device.disabled) {
                                    setResult(HelpBlActivity.RESULT_DEVICE_DISABLED);
                                    finish();
                                }
                            }
                            remoteDeviceHasBeenChecked = true;
                            device.generalData.setBluetoothKey(mKeyCode);
                            showBusy(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // If the lookup fails and the device reported a key, the user is asked
                            // for it through askForKey; with no key the check is marked done and
                            // controls come back.
                            if (mKeyCode != 0) {
                                askForKey(mKeyCode, device, getString(R.string.clefsecurite));
                            } else {
                                remoteDeviceHasBeenChecked = true;
                                showBusy(false);
                            }
                        }
                    });
                } else {
                    // Without anti-theft or IJC support no lookup is needed, so the check counts
                    // as done right away.
                    remoteDeviceHasBeenChecked = true;
                    device.generalData.setBluetoothKey(mKeyCode);
                    showBusy(false);
                }
                break;
            } case 4: {
                // Exit acknowledged. Unless skipped, relay products on cellular get web parameters
                // pointing at the platform domain, products needing LoRa settings get them
                // written, and the rest end with RESULT_OK since mSkipInstall is false on this
                // branch.
                if ( !mSkipInstall ) {
                    if (device.isRelayProduct() && device.isCellular()) {
                        device.generalData.setWebSrv(1);
                        device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                        device.generalData.setWebSite("PlaceHolder");
                        device.generalData.setWebGID("00000000000000000000000000000001");
                        device.writeInternetParams(device.generalData, false);
                    } else if (device.requiresLoRaConfiguration()) {
                        device.writeLoRaConfiguration(device);
                    } else {
                        endActivity(mSkipInstall ? RESULT_CANCELED : RESULT_OK);
                    }
                } else {
                    endActivity(RESULT_CANCELED);
                }
                break;
            }
            case 6:
            case 11: {
                // Write acknowledged. After a LoRa configuration write, LoRaWAN products are
                // registered now and end through addDevice's RESULT_OK step, while others end
                // directly; after a setup write the sent data is reported to the platform, then
                // cellular relays get their web parameters and the rest end with RESULT_OK.
                if (event.body != null && event.body.getBoolean("loRaConfiguration")) {
                    if (device.isLoRaWANProduct()) {
                        addDevice(device);
                    } else {
                        endActivity(mSkipInstall ? RESULT_CANCELED : RESULT_OK);
                    }
                } else if (event.body != null && event.body.getBoolean("setupWrite")) {
                    Runnable setupWriteRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (device.isRelayProduct() && device.isCellular()) {
                                device.generalData.setWebSrv(1);
                                device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                                device.generalData.setWebSite("PlaceHolder");
                                device.generalData.setWebGID("00000000000000000000000000000001");
                                device.writeInternetParams(device.generalData, false);
                            } else {
                                endActivity(RESULT_OK);
                            }
                        }
                    };
                    Networking.IJCReportModuleDatasSent(device, setupWriteRunnable, setupWriteRunnable);
                } else {
                    // A body with neither flag, or no body, ends the install with RESULT_OK.
                    endActivity(RESULT_OK);
                }
                break;
            }
        }
    }

    /**
     * Ties the busy indicator to the controls: busy disables the buttons and list, and each
     * showBusy(false) enables them again.
     */
    @Override
    protected void showBusy( boolean f ) {
        super.showBusy(f);
        enableControls(!f);
    }

    /**
     * Yes requires a key. With the key removed (0), or left unchanged (-1) with no key on the
     * device, the user is asked for one first. No continues the install without anti-theft.
     */
    private void showAntiTheftPopup(final Product device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.antiTheft));
        String message = String.format(getString(R.string.doYouWantToActivateTheAntiTheftFeatureForThisDevice));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 keeps the device's key; 0 removes it, so a new one is needed.
                if ( ( mNewCode == 0 ) || ( ( mNewCode == -1 ) && device.generalData.getBluetoothKey() == 0 ) ) {
                    askForAntiTheftKey(device);
                } else {
                    // A key is already in place or newly chosen, so anti-theft is flagged and the
                    // flow goes on as in onClickAssoc.
                    device.generalData.setUsesAntiTheft(true);
                    showBusy(true);
                    if (device.isLoRaWANProduct()) {
                        showBusy(true);
                        if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                            device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode, isMisting);
                        } else {
                            device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode);
                        }
                    } else {
                        addDevice(device);
                    }
                }
            }
        });
        // "No" goes on the same way without flagging anti-theft.
        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBusy(true);
                if (device.isLoRaWANProduct()) {
                    showBusy(true);
                    if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode, isMisting);
                    } else {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode);
                    }
                } else {
                    addDevice(device);
                }
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Asks for the key needed by anti-theft. Cancelling clears busy and leaves the user on the
     * list; validating stores the key in mNewCode and goes on with the exit for LoRaWAN products
     * or with addDevice for the rest.
     */
    public void askForAntiTheftKey(final Product device) {
        final View input = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = input.findViewById(R.id.editText);

        AlertDialog.Builder Dlg = new AlertDialog.Builder(this);
        Dlg.setTitle(R.string.clefsecurite);
        Dlg.setMessage(App.getInstance().getString(R.string.pleaseEnterASecurityKeyToActivateTheAntiTheftFeature));

        nomEditText.setHint(R.string.clefsecurite);
        nomEditText.setFocusable(true);
        // Same digit limit as the key dialog: 4 for devices of type 178, 7 otherwise.
        nomEditText.setFilters(new InputFilter[] {new KeyInputFilter((device.manufacturerData.getType() == 178) ? 4 : 7)});
        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        Dlg.setView(input);

        Dlg.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                showBusy(false);
            }
        });
        Dlg.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                String saisie =  nomEditText.getText().toString();
                mNewCode = Integer.parseInt(saisie);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                showBusy(true);
                if (device.isLoRaWANProduct()) {
                    showBusy(true);
                    if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode, isMisting);
                    } else {
                        device.exitBleInstall(!mNewName.isEmpty() ? mNewName : device.generalData.getName(), mNewCode == -1 ? device.generalData.getBluetoothKey() : mNewCode);
                    }
                } else {
                    addDevice(device);
                }
            }
        });

        final AlertDialog aDlg = Dlg.show();
        if ( aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

        centerAlertDlg(aDlg);

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new android.text.TextWatcher() {

            @Override
            public void afterTextChanged(android.text.Editable s) {
                Button valider = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String saisie =  nomEditText.getText().toString();
                // Unlike the key dialog, zero is refused here since a key is required; "" and
                // "0000" keep the button disabled while "1234" enables it.
                if (saisie.length() == 0 || saisie.length() > 7 || (Integer.parseInt(saisie) == 0)) {
                    valider.setEnabled(false);
                }
                else {
                    valider.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * List adapter with a fixed count, so it draws its rows itself from the position rather than
     * from ArrayAdapter items; the name and category are given at construction and the name is
     * updated through setName.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        String mName;
        Product.ProductCategory category;

        protected Section1Adapter(Context context, int textViewResourceId, String name, Product.ProductCategory productCategory) {
            super(context, textViewResourceId);
            mContext = context;
            mName = name;
            category = productCategory;
        }

        protected void setName(String name) {
            mName = name;
        }

        @Override
        public int getCount() {
            // Four rows are drawn: name, security key, associate and cancel.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder dummyItemHolder;

            // Row 0 uses the name layout and the others the generic layout; each new row stores
            // its views in a Holder tag so recycled rows skip the lookups.
            if (convertView == null) {
                LayoutInflater vi = ((Activity)mContext).getLayoutInflater();
                dummyItemHolder = new Holder();

                if (position != 0) {
                    convertView = vi.inflate(R.layout.custom_listitem, parent, false);
                } else {
                    convertView = vi.inflate(R.layout.name_listitem, parent, false);
                }

                dummyItemHolder.ivProduct = convertView.findViewById(R.id.productImageView);
                dummyItemHolder.tvTitle = convertView.findViewById(R.id.titleTextView);
                dummyItemHolder.tvInfo = convertView.findViewById(R.id.infoTextView);
                dummyItemHolder.ivAlert = convertView.findViewById(R.id.alertImageView);
                convertView.setTag(dummyItemHolder);
            } else {
                dummyItemHolder = (Holder) convertView.getTag();
                if (position == 0) {
                    dummyItemHolder.tvTitle.setText(mName);
                }
            }

            // Color and visibilities are reset on every bind because a recycled row may have been
            // greyed or hidden while shown at another position.
            dummyItemHolder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            dummyItemHolder.ivProduct.setVisibility(View.VISIBLE);
            dummyItemHolder.ivAlert.setVisibility(View.VISIBLE);
            dummyItemHolder.tvInfo.setVisibility(View.VISIBLE);

            switch (position) {
                case 0:
                    dummyItemHolder.ivProduct.setImageResource(R.drawable.name);
                    // mutate gives this view its own drawable state so the color filter does not
                    // tint other users of the same resource.
                    dummyItemHolder.ivProduct.getDrawable().mutate();
                    dummyItemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    dummyItemHolder.tvTitle.setText(mName);
                    dummyItemHolder.tvInfo.setText(R.string.toucheznom);

                    dummyItemHolder.ivAlert.setImageResource(R.drawable.info);
                    Drawable infoDrawable = dummyItemHolder.ivAlert.getDrawable();
                    infoDrawable.mutate();
                    infoDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    // The info icon has its own click handler, so tapping it opens InfoActivity
                    // instead of the rename dialog.
                    dummyItemHolder.ivAlert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickInfo(v);
                        }
                    });
                    break;

                case 1:
                    dummyItemHolder.tvTitle.setText(R.string.clefsecurite);
                    dummyItemHolder.tvInfo.setVisibility(View.GONE);
                    dummyItemHolder.ivProduct.setImageResource(R.drawable.padlock);
                    dummyItemHolder.ivProduct.getDrawable().mutate();
                    // Greyed under the same condition that makes handleSection1ListClick ignore
                    // taps on this row.
                    if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !remoteDeviceHasBeenChecked) {
                        dummyItemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        dummyItemHolder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                    } else {
                        dummyItemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    }
                    break;

                case 2:
                    dummyItemHolder.ivProduct.setVisibility(View.GONE);
                    dummyItemHolder.ivAlert.setVisibility(View.GONE);
                    dummyItemHolder.tvInfo.setVisibility(View.GONE);
                    dummyItemHolder.tvTitle.setText(mContext.getString(R.string.associer));
                    dummyItemHolder.tvTitle.setGravity(Gravity.CENTER);
                    dummyItemHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                    break;

                case 3:
                    dummyItemHolder.ivProduct.setVisibility(View.GONE);
                    dummyItemHolder.ivAlert.setVisibility(View.GONE);
                    dummyItemHolder.tvInfo.setVisibility(View.GONE);
                    dummyItemHolder.tvTitle.setText(mContext.getString(R.string.annuler));
                    dummyItemHolder.tvTitle.setGravity(Gravity.CENTER);
                    dummyItemHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
                    break;

                case 4:
                    dummyItemHolder.ivProduct.setVisibility(View.GONE);
                    dummyItemHolder.ivAlert.setVisibility(View.GONE);
                    dummyItemHolder.tvInfo.setVisibility(View.GONE);
                    dummyItemHolder.tvTitle.setText(mContext.getString(R.string.annuler));
                    dummyItemHolder.tvTitle.setGravity(Gravity.CENTER);
                    dummyItemHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
                    break;
            }

            return convertView;
        }

        /**
         * View cache for one row, filled when the row is inflated and read back from the view tag
         * on reuse.
         */
        class Holder {
            ImageView   ivProduct;
            TextView    tvTitle;
            TextView    tvInfo;
            ImageView   ivAlert;
        }
    }
}
