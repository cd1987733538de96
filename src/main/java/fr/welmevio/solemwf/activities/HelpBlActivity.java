/*
 * Lists nearby Bluetooth products of one category so the user can pick one to install, offers demo
 * products, and takes a chosen product through identification, optional probe and anti-theft
 * setup, registration with the platform, and a final step. That final step either hands over to
 * Wi-Fi setup, writes internet parameters, or closes with RESULT_OK. A pick goes from
 * handleListClick to a call on the product, and the replies come back through onProductEvent,
 * which acts only while resumed and only for the product held in the inherited device field.
 * addDevice registers the product with the platform when it can and then runs deviceAddedRunnable,
 * except when the platform reports the module as already owned or disabled; that runnable either
 * writes the setup to the device or calls handleInstallationEnd. Connected-probe setup shares
 * QRCodeParams, currentInputSetup and inputsData between showProbesPopup, setupInputs and
 * showProbeChoicePopup, which hand control to one another one input at a time.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.DemoListAdapter;
import fr.welmevio.solemwf.adapters.HelpBlAdapter;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpBlActivity extends WFBLActivity {
    public static final int HELP_BL_ACTIVITY = 4846;
    public static final int RESULT_RECOVERY_WRONG = 4847;
    /**
     * Result code checked in onActivityResult; receiving it shows the disabled-controller dialog
     * instead of running the inherited result handling.
     */
    public static final int RESULT_DEVICE_DISABLED = 4848;

    /**
     * Stays false below API 18 because the feature check only runs from that level up; false makes
     * the warning text visible and makes onResume skip the list refresh.
     */
    private boolean mBleFeature;
    /**
     * Serial number expected in recovery mode, read from the extras with an empty default; empty
     * means a normal installation, and handleInstallationEnd then skips the serial comparison. It
     * is also passed unchanged to BleInstallActivity.
     */
    private String mRecovery;
    /**
     * Only used to fill the message of showWrongDialog when a recovered device has the wrong
     * serial.
     */
    private String mDefaultName;
    /**
     * Platform identifier written into the device by handleInstallationEnd when its serial matches
     * mRecovery.
     */
    private String mIdIJC;
    private Product.ProductCategory mProductCategory;
    private int codeClient;
    private String mBleName;
    private int mKeyCode;

    private HelpBlAdapter mHelpAdapter;
    /**
     * UIRefreshHandler, UIRefreshRunnable and delayedRefresh batch list redraws: onBluetoothEvent
     * schedules at most one pending refresh, and the runnable clears delayedRefresh so the next
     * event can schedule another.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    private boolean delayedRefresh = false;
    private MenuItem installationGuideButton;
    /**
     * Public and never assigned in this class; onStart hands this activity to
     * Networking.getInstallationGuideURL. While it is null the guide button is dimmed and
     * disabled.
     */
    public String installationGuideURL;

    /**
     * Built by showProbesPopup as an object with a single probes array, for example typing "12, 4"
     * gives probes [12, 4]; read by setupInputs and, for connected probes, by addDevice.
     */
    private JSONObject QRCodeParams;
    /**
     * Index of the next input to configure. It is kept in a field so showProbeChoicePopup can
     * advance it and call setupInputs again, resuming the loop where it stopped.
     */
    private int currentInputSetup = 0;
    /**
     * Per-input sensor settings gathered during probe setup; setupInputs copies them onto the
     * cached product once every input has been handled.
     */
    private InputsData inputsData = new InputsData();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Add back button on left side.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        TextView tv = findViewById(R.id.enteteTextView);
        tv.setText(R.string.guide);

        // The recovery, id and default-name extras default to empty strings, so later isEmpty and
        // equals checks need no null tests.
        Bundle b = getIntent().getExtras();
        mProductCategory = (Product.ProductCategory) b.getSerializable("fr.welmevio.solemwf.productCategory");
        codeClient = b.getInt("fr.welmevio.solemwf.clientCode");

        mRecovery = b.getString("fr.welmevio.solemwf.recovery", "");
        mIdIJC = b.getString("fr.welmevio.solemwf.id", "");

        mDefaultName = b.getString("fr.welmevio.solemwf.defaultName", "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
            mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        // The adapter is built over DataManager's nearby-device list; every later refresh only
        // calls notifyDataSetChanged on this adapter.
        mHelpAdapter = new HelpBlAdapter(this, R.layout.help_listitem, DataManager.getInstance().getNearbyBluetoothDevicesList(), mProductCategory, codeClient);
        NonScrollableListView mHelpListView = findViewById(R.id.helpListView);
        mHelpListView.setAdapter(mHelpAdapter);

        // Without BLE support the list stays in place but a warning text is made visible.
        if (!mBleFeature) {
            TextView warningTV = findViewById(R.id.warningTextView);
            warningTV.setVisibility(View.VISIBLE);
        }

        UIRefreshHandler = new Handler();
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                mHelpAdapter.notifyDataSetChanged();
                delayedRefresh = false;
            }
        };

        NonScrollableListView demoListView = findViewById(R.id.demoListView);
        demoListView.setAdapter(new DemoListAdapter(mThisActivity, R.layout.half_centered_custom_listitem));
        demoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view1, int i, long l) {

                // BLNR products ask which mode to demo; every other category builds its demo
                // product straight away.
                if (mProductCategory == Product.ProductCategory.blnr) {
                    showBLNRDemoModePopup();
                } else {
                    // The demo product uses the first manufacturer type of the category. It is
                    // registered and stored in device only when App returns a controller intent;
                    // with a null intent the click does nothing.
                    Product demoProduct = DataManager.getInstance().createDemoProductWithManufacturerType(mProductCategory.getTypes().get(0), mThisActivity.getPackageName());

                    // Get the activity responsible for the device.
                    Intent intent = App.getControllerViewIntent(mThisActivity, demoProduct);

                    if (intent != null) {
                        // Add the product to the product list (even in demo mode).
                        DataManager.getInstance().addProductToDevicesList(demoProduct);
                        device = demoProduct;

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        // Finishing removes this screen, so leaving the controller does not come
                        // back to the install guide.
                        finish();
                    }
                }
            }
        });
        // These categories get no demo entry; the demo list is hidden entirely.
        if (mProductCategory == Product.ProductCategory.lrmb || mProductCategory == Product.ProductCategory.lrmb10 || mProductCategory == Product.ProductCategory.lrmb30 || mProductCategory == Product.ProductCategory.bst || mProductCategory == Product.ProductCategory.bstAutonomous  || mProductCategory == Product.ProductCategory.bstReact || mProductCategory == Product.ProductCategory.agriculturalStation) {
            demoListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The guide button is dimmed (alpha 80 of 255) and disabled while onStart has not fetched its
        // URL yet. mutate() keeps the tint and alpha from changing other users of the same drawable.
        if (App.getInstance().isPlatformAvailable()) {
            getMenuInflater().inflate(R.menu.menu_installation_guide, menu);

            installationGuideButton = menu.findItem(R.id.installationGuide);
            Drawable infoIcon = installationGuideButton.getIcon();
            infoIcon.mutate();
            infoIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
            infoIcon.setAlpha(installationGuideURL != null ? 255 : 80);
            installationGuideButton.setEnabled(installationGuideURL != null);
            return true;
        } else {
            // Returning false shows no menu when the platform is unavailable, so
            // installationGuideButton stays null and the callback in onStart skips the icon
            // update.
            return false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = false;
        // Only the guide item is handled here; every other item, including the home button, goes
        // to the parent class.
        if (item.getItemId() == R.id.installationGuide) {
            onClickInstallationGuide();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    private void onClickInstallationGuide() {
        // A null or empty URL makes the click do nothing, in addition to the button being disabled
        // while the URL is null.
        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(installationGuideURL));
            startActivity(i);
        }
    }

    /**
     * Asks which mode to demonstrate for a BLNR product, then builds the demo product, stores it
     * in device and opens the matching screen.
     */
    private void showBLNRDemoModePopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.demoMode));
        builder.setMessage(getString(R.string.chooseTheModeYouWantToTest));
        // Both buttons build the same demo product; only the opened activity differs,
        // ModuleActivity for the positive button and MistingNrActivity for the negative one.
        builder.setPositiveButton(R.string.irrigation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Product demoProduct = DataManager.getInstance().createDemoProductWithManufacturerType(mProductCategory.getTypes().get(0), mThisActivity.getPackageName());

                // Add the product to the product list (even in demo mode).
                DataManager.getInstance().addProductToDevicesList(demoProduct);
                device = demoProduct;

                Intent intent = new Intent(mThisActivity, ModuleActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
        builder.setNegativeButton(R.string.brumisation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Product demoProduct = DataManager.getInstance().createDemoProductWithManufacturerType(mProductCategory.getTypes().get(0), mThisActivity.getPackageName());

                // Add the product to the product list (even in demo mode).
                DataManager.getInstance().addProductToDevicesList(demoProduct);
                device = demoProduct;

                Intent intent = new Intent(mThisActivity, MistingNrActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
        final AlertDialog dialog = builder.show();
        // BUTTON1 and BUTTON2 are the older names of the positive and negative dialog buttons.
        dialog.getButton(DialogInterface.BUTTON1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(DialogInterface.BUTTON2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The URL is requested on a background thread, and only while it is still unknown, so
        // returning to this screen does not ask for it again.
        if (installationGuideURL == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Networking.getInstallationGuideURL((HelpBlActivity) mThisActivity, mProductCategory.getPlatformDocumentationType(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The menu may not be inflated yet; then
                                    // installationGuideButton is null, nothing is done here, and
                                    // onCreateOptionsMenu sets the enabled state from
                                    // installationGuideURL when it runs.
                                    if (installationGuideURL != null && installationGuideButton != null) {
                                        Drawable infoIcon = installationGuideButton.getIcon();
                                        infoIcon.mutate();
                                        infoIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                        infoIcon.setAlpha(255);
                                        installationGuideButton.setEnabled(true);
                                    }
                                }
                            },
                            new Runnable() {
                                // On failure nothing changes and the button stays dimmed and
                                // disabled.
                                @Override
                                public void run() {

                                }
                            });
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // skipOnResume is consumed once: the flag is cleared and this resume does no refresh and
        // no Bluetooth check.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        if (mBleFeature) {
            mHelpAdapter.notifyDataSetChanged();
        }
        ensureBleIsAvailable();
        // Cleared on every full resume; handleInstallationEnd sets it just before opening
        // WifiSetupActivity, so the pause that follows goes through onPauseWithoutDisconnect.
        doNotDisconnect = false;

    }

    @Override
    protected void onPause() {
        // Clears any skip request, so a skip only applies to the resume right after it was set.
        skipOnResume = false;
        if (!doNotDisconnect) {
            super.onPause();
        } else {
            super.onPauseWithoutDisconnect();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    public void handleListClick(Product device) {
        // The clicked item is resolved to DataManager's nearby-device entry and stored in device
        // before anything else, because onProductEvent only acts on events whose product equals
        // device.
        this.device = DataManager.getInstance().getNearbyBluetoothDevice(device);
        if (this.device != null) {
            mBleName = this.device.generalData.getName();

            if (this.device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                launchBleDfuActivity(this.device);
            } else if (this.device.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                Intent intent = new Intent(HelpBlActivity.this, BleInstallActivity.class);
                intent.putExtra("fr.welmevio.solemwf.recovery", mRecovery);
                intent.putExtra("fr.welmevio.solemwf.id", mIdIJC);
                intent.putExtra("fr.welmevio.solemwf.productCategory", mProductCategory);
                // Request code 4249 has no special handling in onActivityResult; only a
                // RESULT_DEVICE_DISABLED result code does.
                startActivityForResult(intent, 4249);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                // The busy indicator stays on until one of the onProductEvent branches or a later
                // dialog hides it.
                mKeyCode = -1;
                showBusy(true);
                this.device.identificationInstall();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bluetooth functions
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void bleTimeoutStop() {
        // Any pending refresh is cancelled and a new one is posted after 1000 ms, so the list is
        // redrawn once the connection ends even if a Bluetooth event refresh was already waiting.
        BleManager.getInstance().endConnection();
        UIRefreshHandler.removeCallbacksAndMessages(null);
        UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);

        // When BLE is not started, the user is asked to turn Bluetooth on.
        if (!App.getInstance().isBluetoothLEStarted()) {
            askBTActivation();
        }
    }

    private void changeBlState(Boolean on) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                if (on)
                    mBluetoothAdapter.enable();
                else
                    mBluetoothAdapter.disable();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        super.onProductEvent(event);
        // Events are ignored while this screen is not resumed, and also when they belong to any
        // product other than device.
        if (!isResumed) {
            return;
        }

        if (event.product.equals(device)) {
            switch (event.type) {
                // For connected probes, sensor presets are fetched first and the probes popup
                // appears on success or failure alike. Otherwise the device gets its LoRa
                // configuration written, or the anti-theft offer, or goes straight to addDevice,
                // checked in that order.
                case 3:
                    if (mProductCategory == Product.ProductCategory.connectedProbes) {
                        Networking.updateSensorsConfigurationPresets(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        showProbesPopup();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        showProbesPopup();
                                    }
                                }
                        );

                    } else if (device.requiresLoRaConfiguration()) {
                        device.writeLoRaConfiguration(device);

                    } else if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft() && device.isIJCCompatible()) {
                        showAntiTheftPopup(device);

                    } else {
                        addDevice(device);
                    }
                    break;

                case 4:
                    // A body carrying a securityKey value other than -1 marks the device as using
                    // anti-theft. Without a user token the account reminder is shown, and its OK
                    // button then calls addDevice.
                    if (event.body != null && event.body.getInt("securityKey", -1) != -1) {
                        device.generalData.setUsesAntiTheft(true);
                    }

                    if (device.generalData.usesAntiTheft() && App.getInstance().getUserToken().isEmpty()) {
                        // User doesn't have an account yet and the antitheft feature is activated for this module,
                        // show a popup to ask the user to log in.
                        showAntiTheftAccountPopup();
                    } else {
                        addDevice(device);
                    }
                    break;
                case 1:
                    // The connection is ended, the busy indicator is hidden, and Bluetooth
                    // activation is requested when BLE is not started.
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    showBusy(false);

                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                    break;
                case 6:
                case 11:
                    // The flags in the body are checked in order: loRaConfiguration leads to the
                    // same anti-theft choice as case 3, setupWrite reports to the platform, and
                    // anything else saves, disconnects and finishes.
                    if (event.body != null && event.body.getBoolean("loRaConfiguration")) {
                        if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft() && device.isIJCCompatible()) {
                            showAntiTheftPopup(device);
                        } else {
                            addDevice(device);
                        }

                    } else if (event.body != null && event.body.getBoolean("setupWrite")) {
                        // The same runnable serves as success and failure callback, so
                        // handleInstallationEnd runs whatever the platform answers.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handleInstallationEnd();
                            }
                        };

                        // All configuration parameters sent to the device, report to the platform that everything went right.
                        Networking.IJCReportModuleDatasSent(device, runnable, runnable);

                    } else {
                        // The product is saved and disconnected and RESULT_OK is set; finish is
                        // posted 1000 ms later on a new Handler.
                        DataManager.getInstance().saveProduct(device);
                        BleManager.getInstance().endConnection();
                        setResult(Activity.RESULT_OK);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                    break;
            }
        }
    }

    /**
     * Asks for the probe identifiers printed on the device label as a comma-separated list.
     * Valider stores them in QRCodeParams and starts setupInputs; Annuler only hides the keyboard.
     */
    private void showProbesPopup() {
        LinearLayout newLayoutParent = new LinearLayout(mThisActivity);

        View vw = getLayoutInflater().inflate(R.layout.simple_edittext_layout, newLayoutParent, false);
        final EditText editText = vw.findViewById(R.id.editText);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.informations);
        builder.setMessage(getString(R.string.pleaseFillInTheProbesFieldThatYouCanFindOnTheDeviceLabel));
        editText.setSelection(0);
        builder.setView(vw);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    QRCodeParams = new JSONObject();
                    // Spaces are removed before splitting, so "12, 4" becomes the parts "12" and
                    // "4" and the array [12, 4].
                    String[] parts = editText.getText().toString().replace(" ", "").split(",");
                    JSONArray arr = new JSONArray();
                    for (String i : parts) {
                        arr.put(Integer.parseInt(i));
                    }
                    QRCodeParams.put("probes", arr);
                    // If any part fails to parse, the catch is reached before setupInputs, and the
                    // dialog closes with no further step.
                    setupInputs();
                } catch (Exception ex) {
                }

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Valider starts disabled; the watcher below enables it once the text is valid.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                Button b = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String[] parts = editText.getText().toString().replace(" ", "").split(",");
                // Valider is enabled only when the number of parts equals the device's input count
                // and every part parses as an int. With 2 inputs, "12,4" enables it, while "12" or
                // "12,x" keeps it disabled. An empty field splits to one empty part, which fails
                // to parse.
                if (parts.length == device.manufacturerData.getNbIn()) {
                    boolean invalid = false;
                    for (String i : parts) {
                        try {
                            Integer.parseInt(i);
                        } catch (Exception ex) {
                            invalid = true;
                            break;
                        }
                    }
                    if (invalid) {
                        b.setEnabled(false);
                    } else {
                        b.setEnabled(true);
                    }
                } else {
                    b.setEnabled(false);
                }
            }
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Configures inputs from currentInputSetup onward. The loop runs one step past the last input,
     * and on that step currentInputSetup equals the input count, so the device is registered.
     * Example with 2 inputs and probes [5, 7]: if 5 matches one preset, input 0 is filled and the
     * index becomes 1. If 7 then matches two presets, the choice popup opens and the method
     * returns. After the pick the index is 2, so setupInputs runs again and goes straight to
     * addDevice.
     */
    private void setupInputs() {
        JSONArray arrProbes = QRCodeParams.optJSONArray("probes");
        if (arrProbes != null) {
            // i and currentInputSetup start equal and both go up by one on each path that does not
            // return, so optInt(i) reads the probe of the input being set up; a missing array
            // entry reads as 0.
            for (int i = currentInputSetup; i <= device.manufacturerData.getNbIn(); i++) {
                if (currentInputSetup < device.manufacturerData.getNbIn()) {
                    int id = arrProbes.optInt(i, 0);
                    ArrayList<JSONObject> filteredPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeId(id);
                    // A probe with no matching preset leaves that input's settings unchanged and
                    // moves on to the next one.
                    if (filteredPresets.size() == 0) {
                        currentInputSetup++;
                        continue;

                    } else if (filteredPresets.size() > 1) {
                        // With several matching presets the user must choose. The loop stops here,
                        // and showProbeChoicePopup continues it after the choice.
                        showProbeChoicePopup(filteredPresets);
                        return;
                    } else {
                        try {
                            // A single preset is applied directly; if reading a field throws, the
                            // fields set before it are kept and the index still advances.
                            inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(filteredPresets.get(0).getInt("type")));
                            inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(filteredPresets.get(0).getInt("unit")));
                            inputsData.mInputs[currentInputSetup].setInterval(filteredPresets.get(0).getInt("interval"));
                            inputsData.mInputs[currentInputSetup].setFunction(filteredPresets.get(0).getString("expression"));
                            inputsData.mInputs[currentInputSetup].setReverseFunction(filteredPresets.get(0).getString("expressionInverse"));
                        } catch (JSONException e) {
                        }
                        currentInputSetup++;
                    }
                } else {
                    // Add the product to the product list already to have it in the product cache.
                    DataManager.getInstance().addProductToDevicesList(device);

                    Product deviceWriteCache = DataManager.getInstance().getDeviceCache(device);

                    inputsData.copyFieldsTo(deviceWriteCache.inputsData);

                    // Add the product to the platform.
                    showBusy(true);
                    addDevice(device);
                }
            }
        }
    }

    /**
     * Lets the user pick one of several presets for the current input. The title numbers inputs
     * from 1, so index 0 shows as sensor 1.
     */
    private void showProbeChoicePopup(final ArrayList<JSONObject> filteredPresets) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.sensor) + " " + String.valueOf(currentInputSetup + 1));
        ArrayList<String> probes = new ArrayList<>();
        for (JSONObject preset : filteredPresets) {
            probes.add(preset.optString("name"));
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(mThisActivity, android.R.layout.simple_dropdown_item_1line, probes);
        // The chosen preset fills the current input, the index advances and setupInputs is called
        // again to continue the loop.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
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
        // The dialog cannot be dismissed without a choice, because a dismissal would leave
        // setupInputs stopped halfway.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Offers anti-theft for the device. With a non-zero Bluetooth key it is switched on at once;
     * with a zero key the user is asked to enter one first.
     */
    private void showAntiTheftPopup(final Product device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.antiTheft));
        builder.setMessage(String.format(getString(R.string.doYouWantToActivateTheAntiTheftFeatureForThisDevice)));
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (device.generalData.getBluetoothKey() != 0) {
                    device.generalData.setUsesAntiTheft(true);

                    // Without a user token the account reminder is shown, and its OK button calls
                    // addDevice; otherwise the device is added directly.
                    if (device.generalData.usesAntiTheft() && App.getInstance().getUserToken().isEmpty()) {
                        // User doesn't have an account yet and the antitheft feature is activated for this module,
                        // show a popup to ask the user to log in.
                        showAntiTheftAccountPopup();
                    } else {
                        addDevice(device);
                    }
                } else {
                    askForAntiTheftKey(device);
                }
            }
        });
        // Declining adds the device without anti-theft.
        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addDevice(device);
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(DialogInterface.BUTTON2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }


    /**
     * Reminds a user without an account to sign up; OK continues the installation with addDevice
     * on the device field.
     */
    public void showAntiTheftAccountPopup() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.antiTheft));
        alertDialog.setMessage(getString(R.string.rememberToSignUpWithYourXAccountToTakeFullAdvantageOfTheFeature, getString(R.string.app_name)));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                addDevice(device);
            }
        });

        AlertDialog alertDlg = alertDialog.show();
        alertDlg.getButton(AlertDialog.BUTTON1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Asks for the security key and sends it with writeSecurityCode; Annuler dismisses the dialog
     * and hides the busy indicator.
     */
    public void askForAntiTheftKey(final Product device) {

        LinearLayout newLayoutParent = new LinearLayout(mThisActivity);

        View vw = getLayoutInflater().inflate(R.layout.simple_edittext_layout, newLayoutParent, false);
        final EditText editText = vw.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clefsecurite);
        builder.setMessage(App.getInstance().getString(R.string.pleaseEnterASecurityKeyToActivateTheAntiTheftFeature));

        editText.setHint(R.string.clefsecurite);
        editText.setFocusable(true);
        // Products of type 178 use a 4-digit key, the others a 7-digit key.
        editText.setFilters(new InputFilter[]{new KeyInputFilter(device.manufacturerData.getType() == 178 ? 4 : 7)});
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(vw);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                showBusy(false);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Valider is only enabled while the watcher accepts the text, so the value parsed
                // here is one the watcher already checked.
                int keyValue = Integer.parseInt(editText.getText().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                showBusy(true);
                device.writeSecurityCode(keyValue);
            }
        });
        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        centerAlertDlg(aDlg);
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                Button b = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String text = editText.getText().toString();
                // Valider is enabled only for text of 1 to 7 characters that parses to a non-zero
                // value: "0000" keeps it disabled, while "1234" enables it.
                if ((text.length() == 0) || (text.length() > 7) || (Integer.parseInt(text) == 0))
                    b.setEnabled(false);
                else
                    b.setEnabled(true);
            }
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Registers the device with the platform when possible, then continues through
     * deviceAddedRunnable. A network error or an unrecognised platform error still continues, so
     * the installation does not stop on the platform call.
     */
    private void addDevice(final Product device) {
        // Add the product to the product list already to have it in the product cache.
        DataManager.getInstance().addProductToDevicesList(device);

        // The clone is taken before the request and holds the input setup that setupInputs copied
        // into the cache. It is copied back onto the cache in the connected-probes branch before
        // updateIJCModule sends it.
        final Product deviceWriteCache = DataManager.getInstance().getDeviceCache(device).clone();
        final Runnable deviceAddedRunnable = new Runnable() {
            @Override
            public void run() {

                // Connected probes and agricultural stations still need their setup written to the device.
                if (mProductCategory == Product.ProductCategory.connectedProbes || mProductCategory == Product.ProductCategory.agriculturalStation) {
                    device.setupWrite(DataManager.getInstance().getDeviceCache(device));
                } else {
                    handleInstallationEnd();
                }
            }
        };

        // Add the device using the platform if it is compatible.
        if (App.getInstance().isPlatformAvailable() && device.isIJCCompatible() && device.manufacturerData.getIdIJC().isEmpty()) {
            // Set agricultural station or connected probe if there is a product category.
            if (mProductCategory == Product.ProductCategory.agriculturalStation) {
                device.generalData.setAgriculturalStation(true);
            } else if (mProductCategory == Product.ProductCategory.connectedProbes) {
                device.generalData.setConnectedProbe(true);
                // The probes come from QRCodeParams, which showProbesPopup fills in before
                // setupInputs leads here.
                device.generalData.setProbes(this.QRCodeParams.optJSONArray("probes"));
            }

            Networking.addModuleToUser(device, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // A response with an err entry is handled by its code and never reaches the
                    // saving and synchronisation below. An already-owned module shows a popup and
                    // stops. An already-listed module or an unknown code continues. A disabled
                    // module marks the device, plays playSound(false), disconnects and shows the
                    // disabled-controller dialog.
                    if (response.opt("err") != null) {
                        JSONObject error = response.optJSONObject("err");
                        String errorCode = "";
                        if (error != null) {
                            errorCode = error.optString("code", "");
                        }
                        if (errorCode.equals("module_already_owned")) {
                            JSONObject values = error.optJSONObject("values");
                            showDeviceAlreadyOwnedPopup(device, values);

                        } else if (errorCode.equals("module_already_in_user_modules")) {
                            deviceAddedRunnable.run();

                        } else if (errorCode.equals("module_disabled")) {
                            // The device is disabled.
                            device.disabled = true;

                            SoundPlayer.getInstance().playSound(false);
                            BleManager.getInstance().endConnection();
                            showBusy(false);

                            App.getInstance().getDisabledControllerDialog().show(mThisActivity, device);

                        } else {
                            deviceAddedRunnable.run();
                        }

                        return;
                    }

                    // Save the product in device cache.
                    DataManager.getInstance().saveProduct(device);

                    // The platform reply is converted to a product and compared with the live
                    // device and its cache to synchronise the two.
                    Product convertedProduct = DataManager.getInstance().convertIJCModuleToProduct(response);

                    // Check if everything is synched with the platform or not.
                    Networking.handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), convertedProduct, response);

                    // When the platform reports the module online, its serial is added to the list
                    // of server IDs.
                    if (response.optBoolean("isOnline")) {
                        HTTP_BaseLink.getInstance().getListeIDsServeur().add(device.manufacturerData.getSN());
                    }

                    // Update the platform with the user configuration.
                    if (mProductCategory == Product.ProductCategory.agriculturalStation) {
                        DataManager.getInstance().getDeviceCache(device).generalData.setName(device.getDefaultName(App.getInstance().getPackageName()));
                        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), deviceAddedRunnable, deviceAddedRunnable);

                    } else if (mProductCategory == Product.ProductCategory.connectedProbes) {
                        // Set the probes and sensors values also on the cached device.
                        deviceWriteCache.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), deviceAddedRunnable, deviceAddedRunnable);

                    } else if (device.manufacturerData.getNbOut() == 0) {
                        // No need to get the module programs, directly call the runnable.
                        deviceAddedRunnable.run();

                    } else {
                        Networking.getModulePrograms(device, deviceAddedRunnable, deviceAddedRunnable);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure continues the installation as if the platform step had
                    // succeeded.
                    deviceAddedRunnable.run();
                }
            });
        } else {
            deviceAddedRunnable.run();
        }
    }

    /**
     * Tells the user that the connected device is not the one being recovered, naming it with
     * mDefaultName.
     */
    private void showWrongDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.wrongModuleTitle));
        builder.setMessage(String.format(getString(R.string.wrongModuleMessage), mDefaultName));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent event) {
        super.onBluetoothEvent(event);
        if (!isResumed) {
            return;
        }

        switch (event.type) {
            case 1:
                // Only the first event schedules a refresh. Events during the next 2000 ms see
                // delayedRefresh set and are ignored, so a burst of scan results gives one redraw.
                if (!delayedRefresh) {
                    delayedRefresh = true;
                    UIRefreshHandler.removeCallbacksAndMessages(null);
                    UIRefreshHandler.postDelayed(UIRefreshRunnable, 2000);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A disabled-device result shows the dialog for the current device and skips the inherited
        // result handling.
        if (resultCode == RESULT_DEVICE_DISABLED) {
            App.getInstance().getDisabledControllerDialog().show(mThisActivity, device);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ends the installation. In recovery mode the device's serial must equal mRecovery, and the
     * device then receives mIdIJC. A non-recovery installation, or a recovery with a matching
     * serial, then follows the same three routes: Wi-Fi setup, internet parameters for cellular
     * relays, or disconnect and finish.
     */
    private void handleInstallationEnd() {

        // Save the product in cache.
        DataManager.getInstance().saveProduct(device);

        if (!mRecovery.isEmpty()) {
            if (device.manufacturerData.getSN().equals(mRecovery)) {
                device.manufacturerData.setIdIJC(mIdIJC);

                // Save the module config in cache before the recovery mode.
                DataManager.getInstance().saveProduct(device);

                // Wi-Fi products continue with the Wi-Fi setup.
                if (device.isWifiConfigurable()) {
                    // doNotDisconnect is set before the activity starts, so the pause it causes
                    // goes through onPauseWithoutDisconnect.
                    doNotDisconnect = true;

                    Intent intent = new Intent(mThisActivity, WifiSetupActivity.class);
                    // Request code 291 has no special handling in onActivityResult; only a
                    // RESULT_DEVICE_DISABLED result code does.
                    startActivityForResult(intent, 291);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                } else if (device.isRelayProduct() && device.isCellular()) {
                    // Cellular relay products get fixed web settings and the domain from
                    // WebConstants, written with writeInternetParams; this branch neither
                    // disconnects nor finishes the activity.
                    device.generalData.setWebSrv(1);
                    device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                    device.generalData.setWebSite("PlaceHolder");
                    device.generalData.setWebGID("00000000000000000000000000000001");
                    device.writeInternetParams(device.generalData, false);

                } else {
                    // Disconnect from the device.
                    BleManager.getInstance().endConnection();
                    // RESULT_OK is set at once, while finish is posted 1000 ms later on a new
                    // Handler.
                    setResult(Activity.RESULT_OK);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            } else {
                // A serial mismatch hides the info display, plays playSound(false), disconnects
                // and shows the wrong-module dialog; the activity stays open so the user can pick
                // another device.
                App.getInstance().getInfoManager().hide();

                SoundPlayer.getInstance().playSound(false);
                BleManager.getInstance().endConnection();

                showWrongDialog();
            }
        } else {

            // Wi-Fi products continue with the Wi-Fi setup.
            if (device.isWifiConfigurable()) {
                doNotDisconnect = true;

                Intent intent = new Intent(mThisActivity, WifiSetupActivity.class);
                startActivityForResult(intent, 291);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            } else if (device.isRelayProduct() && device.isCellular()) {
                device.generalData.setWebSrv(1);
                device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                device.generalData.setWebSite("PlaceHolder");
                device.generalData.setWebGID("00000000000000000000000000000001");
                device.writeInternetParams(device.generalData, false);

            } else {
                // Save the product in cache.
                DataManager.getInstance().saveProduct(device);

                // Disconnect from the device.
                BleManager.getInstance().endConnection();
                setResult(Activity.RESULT_OK);

                // Same deferred finish as in the recovery branch: RESULT_OK is already set, and
                // the activity closes after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }
    }
}
