/*
 * Lets the user view and edit the settings of one sensor input of a device, then push them to the
 * server and the device. The input index arrives as an intent extra and selects an Input object
 * from the cached product; every dialog, switch and popup menu edits that object through
 * currentInputCopy and then calls updateUI to rebind the list. A sectioned RecyclerView is built
 * from four Section subclasses, each choosing its rows from an index given by the adapter. Device
 * replies arrive as ProductEvent on the main thread and drive the busy indicator, the
 * immediate-value footer and follow-up server calls. Threshold edits and remote value computation
 * go through web requests 49 and 43, which turn entered values into raw values and back, with
 * Integer.MAX_VALUE marking any unset value.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.products.Product;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members that are not declared here, such as device, mThisActivity, mEnteteTextView,
 * isResumed, mNameInputFilter, mMaxLenghtInputFilter, showBusy and
 * showAccountConnexionRequiredPopup; since the class is top level and has no static imports, these
 * come from WFBLActivity. The nested sections reach back into the activity for currentInputCopy,
 * numberFormatter and the onClick handlers, so those members must stay reachable from the nested
 * classes.
 */
public class SensorInputSettingsActivity extends WFBLActivity {


    public static final int SENSOR_INPUT_SETTINGS_ACTIVITY = 4324;

    /**
     * Index of the edited input inside inputsData.mInputs, taken from the intent extra with 0 as
     * the default. The field is static, so every instance of this activity shares one value; the
     * static nested InputSettingsSection can only reach it because it is static.
     */
    protected static int currentInput;

    protected FloatingActionButton mSendButton;
    private RecyclerView recyclerView;
    private InputRecyclerViewAdapter recyclerViewAdapter;

    /**
     * The Input entry taken from the cached product's inputs array in onCreate. This is the array
     * element itself and not a copy made here, so edits made through it show up in that product
     * object. Every row binds from it and every dialog writes to it.
     */
    private Input currentInputCopy;
    /**
     * Latest value read for the immediate-value row, kept before unit-system conversion, which is
     * applied only when the footer is drawn. The value -1 means no reading, and CenteredSection
     * hides the footer in that case.
     */
    protected double currentValue;

    /**
     * Shared formatter for thresholds, nominal flows and the leak alert volume. It uses the
     * default locale, so its grouping and decimal separators can differ from the '.' that
     * Double.parseDouble expects when the text is read back.
     */
    private DecimalFormat numberFormatter;

    /**
     * Builds the toolbar and header, reads the input index, binds currentInputCopy and only then
     * builds the adapter. The adapter constructor reads currentInputCopy's type to choose the
     * threshold section title, so it must be created after currentInputCopy is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensors_input_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mSendButton = (FloatingActionButton)findViewById(R.id.sendButton);

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.reglages));


        // A launch with no intent or no extras calls finish(). When extras exist but lack the
        // input key, getIntExtra returns 0 and the first input is edited.
        if (getIntent() == null || getIntent().getExtras() == null) {
            // This activity was started without proper information: go back
            finish();
        } else {
            currentInput = getIntent().getIntExtra("fr.welmevio.solemwf.input", 0);
        }
        // Starts with no immediate value, so the immediate-value footer stays hidden until
        // onProductEvent stores a reading.
        currentValue = -1;

        // The toolbar's up arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The product is fetched from the DataManager cache for the current device. All edits on
        // this screen go to that cached product rather than to the device object, which keeps the
        // settings last read from the hardware.
        Product currentProdCache = DataManager.getInstance().getDeviceCache(device);
        currentInputCopy = currentProdCache.inputsData.mInputs[currentInput];
        // Integer.MAX_VALUE marks the raw reading as absent, so a reading left from an earlier
        // visit is not shown. When event 4 arrives, onProductEvent tests this marker to decide
        // whether there is a value to compute.
        currentInputCopy.setCurrentRawValue(Integer.MAX_VALUE);
        numberFormatter = new DecimalFormat();
        // Fraction digits follow the unit type. For example, with 2 decimals the value 12.3456 is
        // formatted as 12.35, because DecimalFormat rounds half-even by default; with 0 decimals
        // it becomes 12.
        numberFormatter.setMaximumFractionDigits(currentInputCopy.getUnitType().getNumberOfDecimals());

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter receives the cached product, and that product decides which sections exist:
        // hybrid products get thresholds, products with outputs get flow sections, and types 117
        // and 126 get no delete row.
        recyclerViewAdapter = new InputRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Overrides the divider spacing so that positions whose section item view type is 1 get no
        // offset. Every other position gets the standard vertical divider gap.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
    }

    /**
     * Asks the device for a fresh reading of this input, but only while the device reports itself
     * online; offline, the tap does nothing and no busy indicator appears. The reply comes back as
     * a ProductEvent, and onProductEvent turns the raw reading into currentValue.
     */
    protected void getImmediateValue() {
        // Send request to the device
        if (device.communicationData.isOnline()) {
            showBusy(true);
            device.readSensorValue(currentInput);
        }
    }

    /**
     * Rebinds the list every time the screen comes back to the foreground, for example after the
     * sensor-type list opened by onClickSensorType closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Common end point of every edit in this class. It refreshes the base activity's views,
     * recomputes which sections are visible and rebinds every row from currentInputCopy.
     */
    @Override
    public void updateUI() {

        super.updateUI();

        recyclerViewAdapter.update();
    }

    /**
     * The transmit action always takes the network path of sendData. The reset path is reached
     * instead through showEraseSensorDataPopup and event 6.
     */
    @Override
    public void onClickTransmit(View v) {
        sendData(false);
    }

    /**
     * Confirming asks the device to reset this input's data and shows the busy indicator; the
     * result arrives later as a ProductEvent. Cancelling closes the dialog with no change.
     */
    private void showEraseSensorDataPopup() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.resetSensorDataTitle));
        dialogBuilder.setMessage(getString(R.string.resetSensorDataDescription));
        dialogBuilder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int makeSecurityCFButton) {
                showBusy(true);
                device.resetSensorData(currentInput);
            }
        });

        dialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
            }
        });

        // getButton is only valid after show(), because AlertDialog creates its buttons when it is
        // first shown. The destructive choice is coloured red and the cancel choice green.
        AlertDialog alert = dialogBuilder.show();
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
    }

    /**
     * Deletes the sensor by uploading a product in which this input is fully reset. On success,
     * the server timestamp goes back into the cached product, the reset values are copied into
     * currentInputCopy, the cache is saved, and either the name or the configuration is written to
     * the device. On failure, an error sound and a popup are shown and the list is refreshed.
     */
    private void showDeleteSensorPopup() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.deleteTheSensorTitle));
        dialogBuilder.setMessage(getString(R.string.deleteTheSensorDescription));
        dialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int makeSecurityCFButton) {
                showBusy(true);
                // Resetting the current sensor data

                final Product localCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
                // The reset is applied to a clone, so the cached product keeps its settings if the
                // upload fails.
                localCacheCopy.inputsData.mInputs[currentInput].resetAll();

                Networking.updateIJCModule(localCacheCopy, new Runnable() {
                    @Override
                    public void run() {
                        // Update the original product to store the good updatedDate
                        // and update associated cache
                        DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                        // After this copy, currentInputCopy is in its reset state. Event 12 later
                        // relies on isReset() to leave this screen after a deletion.
                        localCacheCopy.inputsData.mInputs[currentInput].copyFieldsTo(currentInputCopy);
                        // The cache is saved before anything is written to the device. This way,
                        // the device write and any later screen read the updated timestamp and the
                        // reset input.
                        DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

                        // When the device's own name differs from the cached one, only the name is
                        // written here; otherwise the full configuration is written.
                        if (!(device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()))) {
                            nameRequest();
                        } else {
                            configRequest();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    }
                });
            }
        });

        dialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
            }
        });

        AlertDialog alert = dialogBuilder.show();
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));

    }

    /**
     * Writes the whole cached product configuration to the device. While another asynchronous
     * access is running, nothing is sent and the busy state is left unchanged.
     */
    protected void configRequest(){
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
    }

    /**
     * Writes the cached product's name to the device, under the same busy guard as configRequest.
     */
    protected void nameRequest(){
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * The busy indicator is shown before either branch. With reset, the device is asked to reset
     * this input's data and the outcome comes back as a ProductEvent. Otherwise, currentInputCopy
     * is uploaded for this input index, and a check or cross popup and a list refresh follow.
     */
    private void sendData(final boolean reset) {
        showBusy(true);

        if (reset) {
            device.resetSensorData(currentInput);
        } else {
            Networking.updateIJCInput(device, currentInputCopy, currentInput,
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity,  "");
                            updateUI();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            updateUI();
                        }
                    }
            );
        }
    }

    /**
     * The base class always handles the event first. The rest only runs while the screen is
     * resumed and the event concerns this screen's device; event types not listed in the switch do
     * nothing here.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        if(!isResumed || !event.product.equals(device)){
            return;
        }

        switch (event.type) {
            case 12:
                // Reports the reset of this input to the server. On success, if currentInputCopy
                // is in its reset state (as it is after showDeleteSensorPopup), the controller
                // screen is opened with FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities
                // stacked above an existing instance of it. Otherwise a check popup is shown and
                // the list refreshed.
                Networking.resetSensorData(device, currentInput, new Runnable() {
                    @Override
                    public void run() {
                        if (currentInputCopy.isReset()) {
                            Intent intent = App.getControllerViewIntent(mThisActivity, device);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity,  "");
                            updateUI();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    }
                });
                break;

            // Tells the server that module data was sent, then asks the device to reset this
            // input's data.
            case 6:
                // Report rf module update
                Networking.IJCReportModuleDatasSent(device);

                // Erase the sensor data
                device.resetSensorData(currentInput);
                break;

            // Clears the raw reading back to the absent marker, stops the busy indicator and plays
            // the sound with a false flag. handleDeviceUpdate runs only when the app has received
            // a push, and the list is refreshed after it.
            case 1:
                currentInputCopy.setCurrentRawValue(Integer.MAX_VALUE);

                SoundPlayer.getInstance().playSound(false);
                showBusy(false);

                if (App.getInstance().pushHasBeenReceived){
                    handleDeviceUpdate();
                }

                updateUI();

                break;

            // For device types 117 and 126, the raw reading is copied from the cached product into
            // currentInputCopy. For other types, the raw value already held by currentInputCopy is
            // used as it is.
            case 4:
                if(device.manufacturerData.getType() == 117 || device.manufacturerData.getType() == 126){
                    // Sensor data has just been read
                    Product myRootCopy = DataManager.getInstance().getDeviceCache(device);
                    // Get the current value in integer format
                    int sensorDataRead = myRootCopy.inputsData.mInputs[currentInput].getCurrentRawValue();
                    // Set the current copy value
                    currentInputCopy.setCurrentRawValue(sensorDataRead);
                }

                // A reading is present only when the raw value differs from the absent marker.
                // Without one, the list is refreshed and the busy indicator hidden, so the footer
                // keeps its previous value or stays hidden.
                if (currentInputCopy.getCurrentRawValue() != Integer.MAX_VALUE) {
                    // Devices without remote input functions convert the reading locally through
                    // the input's own function. Otherwise the server computes the value from the
                    // raw reading.
                    if (!device.usesRemoteInputFunctions()) {
                        currentValue = currentInputCopy.getCalculatedCurrentValue();
                        updateUI();
                        showBusy(false);
                    }else {
                        // The value is computed remotely
                        WebRequest computeValueRequest = WebConstants.createWebRequest(43, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    // No computed value
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    updateUI();
                                }else {
                                    // When computedValue is missing or not numeric, optDouble
                                    // falls back to Integer.MAX_VALUE. The result is then stored
                                    // as the displayed reading.
                                    currentValue = (float) response.optDouble("computedValue", Integer.MAX_VALUE);
                                    updateUI();
                                    showBusy(false);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                updateUI();
                            }
                        });

                        // JSONException is swallowed, so the request is still sent with whatever
                        // fields were added before the failure.
                        JSONObject jsonPayload = new JSONObject();
                        try {
                            jsonPayload.put("inputId", device.inputsData.mInputs[currentInput].getId());
                            jsonPayload.put("rawValue", currentInputCopy.getCurrentRawValue());
                        } catch (JSONException e) {
                        }
                        computeValueRequest.addParams(jsonPayload);

                        // The user token goes into the Authorization header as it is, with no
                        // prefix added here.
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", App.getInstance().getUserToken());
                        computeValueRequest.addHeaders(headers);

                        // The request only runs once it is placed on the application's shared
                        // queue. The listeners above run later, when the response or error
                        // arrives.
                        App.getInstance().addToRequestQueue(computeValueRequest);
                    }
                }else {
                    // No computed value
                    updateUI();
                    showBusy(false);
                }
                break;
        }
    }

    /**
     * Called when click is performed on button for sensor type
     **/
    private void onClickSensorType(View view)
    {
        // Only flowmeters react to this tap. They open the generic sensor list with the type code,
        // a flag asking it to update the K factor and the index of the input to update; every
        // other sensor type ignores the tap.
        if (currentInputCopy.getType() == Input.SensorType.flowmeter) {
            Intent intent = new Intent(mThisActivity, GenericSensorsListActivity.class);
            intent.putExtra("fr.welmevio.solemwf.type", currentInputCopy.getType().getIntValue());
            intent.putExtra("updatingKFactor", true);
            intent.putExtra("updatingInputIndex", currentInput);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }


    /**
     * Called when click is performed on button for sensor name
     **/
    private void onClickSensorName(View view)
    {
        // Opens a text dialog prefilled with the current name, with the cursor at the end. The
        // name is only stored in currentInputCopy on confirm; nothing is sent until the user
        // transmits.
        LayoutInflater layoutInflater = getLayoutInflater();

        View layout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = layout.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This call replaces the input type set just above. The visible-password variation
        // combined with the no-suggestions flag keeps the keyboard from offering corrections while
        // still showing the characters.
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        nomEditText.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(SensorInputSettingsActivity.this);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);

        nomEditText.setText(currentInputCopy.getName());
        nomEditText.setSelection(nomEditText.length());

        builder.setView(layout);

        // The inherited limit is set to 32 just before the inherited mNameInputFilter is
        // installed. setFilters replaces any filters the EditText already had.
        mMaxLenghtInputFilter = 32;
        InputFilter[] lengthFilter = new InputFilter[]{mNameInputFilter};
        nomEditText.setFilters(lengthFilter);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }

        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // The text is stored exactly as typed, including an empty string. The name row
                // then falls back to showing the sensor type.
                String string = nomEditText.getText().toString();
                currentInputCopy.setName(string);
                updateUI();

                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        // show() creates the dialog window, so the window is only available afterwards.
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard together with the dialog.
        AlertDialog alertdialog = builder.show();
        if(alertdialog.getWindow() != null){
            alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for factor
     **/
    private void onClickFactor(View view)
    {
        // Edits the pulse factor of the input, which is kept inside the input's function string.
        // The dialog shows the factor converted to the user's unit system, and the entry is
        // converted back before it is compared with the old value.
        LayoutInflater layoutInflater = mThisActivity.getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = layout.findViewById(R.id.editText);

        // The old factor is read once, before the dialog opens, and is captured by the confirm
        // handler. It serves both as the comparison base and as the fallback when the typed text
        // cannot be parsed.
        final double oldValue = currentInputCopy.parseFactorFromFunction();

        editText.setText(String.valueOf(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(oldValue)));
        // The hint reads as pulses per unit, which matches how the factor is interpreted.
        editText.setHint(getString(R.string.pulses) + "/" + currentInputCopy.getUnitType().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.factor));
        editText.setFocusable(true);

        // Only unsigned decimal numbers can be typed, so the keyboard offers no minus sign.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(layout);
        editText.setSelection(editText.length());

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();

                // If the text cannot be parsed, newValue stays at oldValue, so nothing changes.
                double newValue = oldValue;
                try {
                    double newValueUserSystem = Double.parseDouble(editText.getText().toString());
                    newValue = currentInputCopy.getUnitType().revertUnitSystemConversionIfNeeded(newValueUserSystem);
                } catch (Exception e) {
                }

                //If the factor has changed, we need to update nominal flows and leak alert volumes in raw format
                if (newValue != oldValue) {

                    // A factor of 0 or 1 stores the identity function in both directions. Any
                    // other value v stores x/v and x*v; for example, 450 gives "x/450.0" and
                    // "x*450.0", because String.valueOf of a double always keeps a decimal part.
                    if ((newValue != 0) && (newValue != 1)) {
                        currentInputCopy.setFunction("x/" + String.valueOf(newValue));
                        currentInputCopy.setReverseFunction("x*" + String.valueOf(newValue));
                    } else {
                        currentInputCopy.setFunction("x");
                        currentInputCopy.setReverseFunction("x");
                    }

                    // Nominal flows and the leak alert volume are stored as raw pulse counts, so
                    // they are rescaled to keep their calculated values. For example, going from
                    // 450 to 900 pulses per unit gives a rate of 2, and a nominal raw value of
                    // 1000 (about 2.22 units) becomes 2000, which is still about 2.22 units.
                    double changeRate = newValue / oldValue;

                    for (int i=0; i<currentInputCopy.getInputsOutputsSettings().length; i++){

                        // Outputs whose nominal flow is unset keep the Integer.MAX_VALUE marker
                        // instead of being scaled. Set values are multiplied by the rate and
                        // rounded to the nearest integer.
                        if (currentInputCopy.getNominalCalculatedValueForOutput(i) != Integer.MAX_VALUE){
                            currentInputCopy.setNominalRawValueForOutput(i, (int) Math.round(currentInputCopy.getNominalRawValueForOutput(i) * changeRate));
                        } else {
                            currentInputCopy.setNominalRawValueForOutput(i, Integer.MAX_VALUE);
                        }
                    }

                    // An unset leak alert volume keeps its marker; a set one is scaled and rounded
                    // in the same way as the nominal flows.
                    if (currentInputCopy.getLeakAlertVolumeRawValue() != Integer.MAX_VALUE){
                        currentInputCopy.setLeakAlertVolumeRawValue((int) Math.round(currentInputCopy.getLeakAlertVolumeRawValue() * changeRate));
                    }

                    // The list is refreshed only when the factor actually changed. Confirming the
                    // same value, or text that cannot be parsed, leaves everything as it was.
                    updateUI();
                }
            }
        });
        AlertDialog alertdialog = builder.show();
        if(alertdialog.getWindow() != null){
            alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for Leak alert volume
     **/
    private void onClickLeakAlertVolume(View view)
    {
        // Edits the leak alert volume in calculated units. The field is prefilled only when a
        // volume is set, so an unset volume opens with an empty field.
        LayoutInflater layoutInflater = mThisActivity.getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = layout.findViewById(R.id.editText);

        if(currentInputCopy.getLeakAlertVolumeCalculatedValue() != Integer.MAX_VALUE){
            editText.setText(String.valueOf(currentInputCopy.getLeakAlertVolumeCalculatedValue()));
        }

        // Défine le hint du dialog de saisie à afficher selon le type d'entrée
        editText.setHint(currentInputCopy.getUnitType().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.leakAlertVolume));
        editText.setFocusable(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(layout);
        editText.setSelection(editText.length());

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();

                String string = editText.getText().toString();
                // Clearing the field switches the volume off by writing the raw marker. A number
                // is stored as a calculated value, which the Input converts; text that cannot be
                // parsed leaves the volume unchanged, but the list is still refreshed.
                if(string.isEmpty()){
                    currentInputCopy.setLeakAlertVolumeRawValue(Integer.MAX_VALUE);
                }else {

                    try {
                        float leakAlertVolumeValue = Float.parseFloat(string);
                        currentInputCopy.setLeakAlertVolumeCalculatedValue(leakAlertVolumeValue);
                    } catch (Exception e){}
                }
                updateUI();
            }
        });
        AlertDialog alertdialog = builder.show();
        if(alertdialog.getWindow() != null){
            alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for threshold
     **/
    private void onClickThreshold(View view, final int position)
    {
        // Edits the high threshold (position 0) or the low threshold (position 1). Any other
        // position opens a dialog with an empty title and an empty field.
        LayoutInflater layoutInflater = mThisActivity.getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = layout.findViewById(R.id.editText);

        String defValue = "";
        String title = "";

        String decimalSeparator = "";

        switch (position) {
            case 0:
                // The stored threshold is converted to the user's unit system before being
                // formatted. For example, with 1 decimal, a threshold of 2.46 is shown as 2.5.
                defValue = numberFormatter.format(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(currentInputCopy.getHighThreshold()));
                title = getString(R.string.highThreshold);
                break;
            case 1:
                defValue = numberFormatter.format(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(currentInputCopy.getLowThreshold()));
                title = getString(R.string.lowThreshold);
                break;
            default:
                break;
        }

        // Double.parseDouble reads neither grouping separators nor a decimal comma, which
        // numberFormatter may write in the default locale. The grouping separator is removed and
        // the comma replaced so that confirming the value unchanged can still be parsed.
        editText.setText(defValue.replace(String.valueOf(numberFormatter.getDecimalFormatSymbols().getGroupingSeparator()), "").replace(",", "."));
        // The hint shows the unit, with a per-day suffix for input types whose threshold is
        // evaluated daily.
        editText.setHint(currentInputCopy.getUnitType().toString() + (Input.isThresholdEvaluatedDaily(currentInputCopy.getType()) ? "/" + getString(R.string.jour) : decimalSeparator));

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        builder.setMessage(R.string.valueWillBeRounded);
        editText.setFocusable(true);

        // Line-chart inputs accept negative thresholds, so the signed flag is added for them.
        // Other inputs only accept unsigned decimals.
        if (currentInputCopy.getType().getChartType() == Input.ChartType.lineChart)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        builder.setView(layout);
        editText.setSelection(editText.length());

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }

        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();

                // If parsing fails, nothing is sent and the threshold is left unchanged.
                double newValue = Integer.MAX_VALUE;

                try {
                    double userSystemValue = Double.parseDouble(editText.getText().toString());
                    newValue = currentInputCopy.getUnitType().revertUnitSystemConversionIfNeeded(userSystemValue);
                } catch (Exception e) {
                    return;
                }

                // Two requests are chained. Request 49 turns the entered value into a raw value,
                // and request 43 turns that raw value back into a calculated value. The stored
                // threshold is therefore the one recomputed from the raw value rather than the
                // typed number.
                showBusy(true);

                //Backup
                final Input localInputCopy = new Input();
                currentInputCopy.copyFieldsTo(localInputCopy);

                // Récupérer la valeur en données brutes
                WebRequest rawValueRequest = WebConstants.createWebRequest(49, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            // No computed value
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            updateUI();
                        } else {
                            // The raw value is stored at once, before the second request. This is
                            // why that request's failure paths have to restore the snapshot. A
                            // missing rawValue field yields the Integer.MAX_VALUE marker.
                            int rawValue = response.optInt("rawValue", Integer.MAX_VALUE);
                            switch (position) {
                                case 0:
                                    currentInputCopy.setHighThresholdRawValue(rawValue);
                                    break;
                                case 1:
                                    currentInputCopy.setLowThresholdRawValue(rawValue);
                                    break;
                            }

                            // Get calculated value from raw value
                            WebRequest computeValueRequest = WebConstants.createWebRequest(43, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.opt("err") != null) {
                                        // No computed value
                                        localInputCopy.copyFieldsTo(currentInputCopy);
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        updateUI();
                                    } else {
                                        // A missing computedValue falls back to Integer.MAX_VALUE,
                                        // which the threshold rows read as an unset threshold.
                                        Double nominalValue = response.optDouble("computedValue", Integer.MAX_VALUE);

                                        switch (position) {
                                            case 0:
                                                currentInputCopy.setHighThreshold(nominalValue);
                                                break;
                                            case 1:
                                                currentInputCopy.setLowThreshold(nominalValue);
                                                break;
                                        }

                                        updateUI();
                                        showBusy(false);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    localInputCopy.copyFieldsTo(currentInputCopy);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    updateUI();
                                }
                            });

                            JSONObject jsonPayload = new JSONObject();
                            try {
                                // The input id is taken from the device's own input entry rather
                                // than from the cached copy.
                                jsonPayload.put("inputId", device.inputsData.mInputs[currentInput].getId());
                                jsonPayload.put("rawValue", rawValue);
                            } catch (JSONException e) {
                            }
                            computeValueRequest.addParams(jsonPayload);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", App.getInstance().getUserToken());
                            computeValueRequest.addHeaders(headers);

                            App.getInstance().addToRequestQueue(computeValueRequest);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    }
                });

                // The first request carries the input id and the entered value, already converted
                // back from the user's unit system.
                JSONObject jsonPayload = new JSONObject();
                try {
                    jsonPayload.put("inputId", device.inputsData.mInputs[currentInput].getId());
                    jsonPayload.put("value", newValue);
                } catch (JSONException e) {
                }
                rawValueRequest.addParams(jsonPayload);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                rawValueRequest.addHeaders(headers);

                App.getInstance().addToRequestQueue(rawValueRequest);
            }
        });
        AlertDialog alertdialog = builder.show();
        if(alertdialog.getWindow() != null){
            alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for nominal flows
     **/
    private void onClickDebit(final int position)
    {
        // Edits the nominal flow of output number position, in units per minute. The field is
        // prefilled only when a flow is set.
        LayoutInflater layoutInflater = mThisActivity.getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = layout.findViewById(R.id.editText);

        if(currentInputCopy.getNominalCalculatedValueForOutput(position) != Integer.MAX_VALUE){
            editText.setText(String.valueOf(currentInputCopy.getNominalCalculatedValueForOutput(position)));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        // The dialog title is the output's name taken from the cached product.
        builder.setTitle(DataManager.getInstance().getDeviceCache(device).outputs.get(position).getName());
        builder.setMessage(R.string.nominalFlowPopupMessage);
        editText.setFocusable(true);
        editText.setHint(currentInputCopy.getUnitType().toString() + "/" + getString(R.string.compactMinute));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(layout);
        editText.setSelection(editText.length());

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();

                String string = editText.getText().toString();
                try {
                    // An empty entry or a zero, such as "0" or "0.0", switches the flow off with
                    // the marker. Text that cannot be parsed makes parseFloat throw inside the
                    // condition, so the flow is left unchanged and only the list is refreshed.
                    if(string.isEmpty() || (Float.parseFloat(string) == 0)){
                        // Pas de valeur, ou valeur à 0
                        currentInputCopy.setNominalCalculatedValueForOutput(position, Integer.MAX_VALUE);
                    }else {

                        float flowValue = Float.parseFloat(string);
                        currentInputCopy.setNominalCalculatedValueForOutput(position, flowValue);

                    }
                } catch (Exception e){}
                updateUI();
            }
        });
        AlertDialog alertdialog = builder.show();
        if(alertdialog.getWindow() != null){
            alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for low flow percentage
     */
    private void onClickLowDebitPercentage()
    {
        // Picker indices 0 to 20 are shown as 0, 5, and so on up to 100 percent. The index is the
        // stored percentage divided by 5 with integer division; for example, 35 gives index 7, and
        // a stored 37 also gives index 7, which is saved as 35 on confirm.
        LayoutInflater layoutInflater = LayoutInflater.from(mThisActivity);
        final View layout = layoutInflater.inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);

        final CustomNumberPicker quantityPick = layout.findViewById(R.id.wbPicker);

        quantityPick.setMaxValue(20);
        quantityPick.setMinValue(0);
        quantityPick.setLongClickable(false);
        quantityPick.setClickable(false);

        String[] values = new String[21];
        for(int i = 0; i < 21; i++){
            // Locale.FRANCE only affects formatting here. With %d and values up to 100 it writes
            // plain digits.
            values[i] = String.format(Locale.FRANCE, "%d", i*5);
        }
        quantityPick.setDisplayedValues(values);

        quantityPick.setValue(currentInputCopy.calculateLowDebitPercentage() / 5);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.lowFlow);
        builder.setView(layout);
        builder.setNegativeButton(R.string.annuler,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton(R.string.valider,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The chosen index times 5 becomes the new low-flow percentage, which stays within
                // 0 to 100.
                currentInputCopy.setLowDebitPercentage(quantityPick.getValue() * 5);
                updateUI();
            }
        });
        AlertDialog alertdialog = builder.show();
        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Called when click is performed on button for high flow percentage
     */
    private void onClickHighDebitPercentage()
    {
        // Picker indices 0 to 20 are shown as 100, 105, and so on up to 200 percent. The index is
        // (percentage - 100) / 5; for example, 150 gives index 10 and is saved back as 150.
        LayoutInflater layoutInflater = LayoutInflater.from(mThisActivity);
        final View layout = layoutInflater.inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);

        final CustomNumberPicker quantityPick = layout.findViewById(R.id.wbPicker);

        quantityPick.setMaxValue(20);
        quantityPick.setMinValue(0);
        quantityPick.setLongClickable(false);
        quantityPick.setClickable(false);

        String[] values = new String[21];
        for(int i = 0; i < 21; i++){
            values[i] = String.format(Locale.FRANCE, "%d", 100 + i*5);
        }
        quantityPick.setDisplayedValues(values);

        quantityPick.setValue((currentInputCopy.calculateHighDebitPercentage() - 100) / 5);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.highFlow);
        builder.setView(layout);
        builder.setNegativeButton(R.string.annuler,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton(R.string.valider,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The chosen index is mapped back to 100 plus five times the index, so the value
                // stays within 100 to 200.
                currentInputCopy.setHighDebitPercentage(100 + quantityPick.getValue() * 5);
                updateUI();
            }
        });
        AlertDialog alertdialog = builder.show();
        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Offers action codes 0, 2 and 4. The item id of the chosen entry is stored directly as the
     * low-flow action; all entries have order 0, so they appear in the order they are added.
     */
    private void onClickLowDebitAction(View v)
    {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, 0, getString(R.string.noAction));
        menu.add(Menu.NONE, 2, 0, getString(R.string.off) + " " + getString(R.string.permanent));
        menu.add(Menu.NONE, 4, 0, getString(R.string.inhibitTheOutput));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item id is the action code itself. InputAlertsSection maps the same codes
                // back to labels when the row is bound.
                currentInputCopy.setLowDebitAction(item.getItemId());
                updateUI();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Same menu and codes as the low-flow action, but the choice is stored as the high-flow
     * action.
     */
    private void onClickHighDebitAction(View v)
    {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, 0, getString(R.string.noAction));
        menu.add(Menu.NONE, 2, 0, getString(R.string.off) + " " + getString(R.string.permanent));
        menu.add(Menu.NONE, 4, 0, getString(R.string.inhibitTheOutput));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                currentInputCopy.setHighDebitAction(item.getItemId());
                updateUI();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Called when click is performed on button for settling time
     */
    private void onClickSettlingTime(final int index)
    {
        // Edits the settling time with a picker from 0 to 10; the row shows this value in minutes.
        // Only index 0 has a title and a starting value.
        LayoutInflater layoutInflater = LayoutInflater.from(mThisActivity);
        final View layout = layoutInflater.inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);

        final CustomNumberPicker quantityPick = layout.findViewById(R.id.wbPicker);

        quantityPick.setMaxValue(10);
        quantityPick.setMinValue(0);
        quantityPick.setLongClickable(false);
        quantityPick.setClickable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (index)
        {
            case 0:
                quantityPick.setValue(currentInputCopy.getSettlingTimeOn());
                builder.setTitle(R.string.settlingTime);
                break;
            default:
                break;
        }

        builder.setView(layout);
        builder.setNegativeButton(R.string.annuler,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton(R.string.valider,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (index == 0)
                {
                    // The single picker value is written to both the on and the off settling time,
                    // so the two always stay equal after this dialog.
                    currentInputCopy.setSettlingTimeOn(quantityPick.getValue());
                    currentInputCopy.setSettlingTimeOff(quantityPick.getValue());
                }
                updateUI();
            }
        });
        AlertDialog alertdialog = builder.show();
        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }


    /**
     * Adapter whose sections are keyed by the strings "0" to "9". Sections are shown in the order
     * they are added, and update() switches sections on and off by these keys.
     */
    private class InputRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private Product product;

        public InputRecyclerViewAdapter(Product device) {
            super();

            // Despite its name, the parameter is the cached product passed from onCreate. Section
            // choice reads it, while rows bind from currentInputCopy and the activity's device.
            this.product = device;

            // Section "0" is the sensor type row, and section "1" is the name row.
            this.addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity,null, 0));

            this.addSection(String.valueOf(1), new CustomSection((SensorInputSettingsActivity) mThisActivity,null, 3));

            if (product.isHybridProduct()) {
                // Only hybrid products get the threshold section, with high and low rows. Its
                // title switches to the daily variant when the current input type evaluates
                // thresholds per day.
                this.addSection(String.valueOf(2), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString((Input.isThresholdEvaluatedDaily(currentInputCopy.getType()) ? R.string.dailyThresholds : R.string.thresholds)),1));
            }

            if (product.manufacturerData.getNbOut() > 0) {
                // Products with at least one output get sections "3" to "6": leak alert volume,
                // one nominal flow row per output, high and low flow alerts, and settling time.
                // Their visibility is then set by update().
                this.addSection(String.valueOf(3), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.leakAlertVolume),2));

                this.addSection(String.valueOf(4), new CustomSection((SensorInputSettingsActivity) mThisActivity,getString(R.string.stationsFlow),1));
                this.addSection(String.valueOf(5), new InputAlertsSection((SensorInputSettingsActivity) mThisActivity,getString(R.string.stationsFlowAlerts),0));
                this.addSection(String.valueOf(6), new CustomSection((SensorInputSettingsActivity) mThisActivity,null,2));
            }

            // Action rows: immediate value ("7") and reset data ("8") for every product, and
            // delete sensor ("9") for every type except 117 and 126.
            this.addSection(String.valueOf(7), new CenteredSection((SensorInputSettingsActivity) mThisActivity,null,2));
            this.addSection(String.valueOf(8), new CenteredSection((SensorInputSettingsActivity) mThisActivity,null,3));
            if ((product.manufacturerData.getType() != 117) && (product.manufacturerData.getType() != 126)) {
                this.addSection(String.valueOf(9), new CenteredSection((SensorInputSettingsActivity) mThisActivity,null,4));
            }
        }

        /**
         * Sets section visibility from the input type, then rebinds the whole list. Without
         * outputs, sections "3" to "6" were never added, so only the rebind happens.
         */
        public void update() {

            if (product.manufacturerData.getNbOut() > 0) {
                switch (currentInputCopy.getType()) {
                    // Flowmeters show leak volume, nominal flows and settling time. The flow
                    // alerts section ("5") appears only when at least one output has a nominal raw
                    // value set, because the alert percentages are relative to that nominal flow.
                    case flowmeter:
                        getSection(String.valueOf(3)).setVisible(true);
                        getSection(String.valueOf(4)).setVisible(true);

                        boolean nominalFlowSet = false;
                        for (int i = 0; i < device.manufacturerData.getNbOut(); ++i)
                            if (currentInputCopy.getInputOutputsSettings(i).getOutputNominalRawValue() != Integer.MAX_VALUE) {
                                nominalFlowSet = true;
                                break;
                            }

                        if (nominalFlowSet)
                            getSection(String.valueOf(5)).setVisible(true);
                        else
                            getSection(String.valueOf(5)).setVisible(false);
                        getSection(String.valueOf(6)).setVisible(true);
                        break;

                    // Pressure switches only show the settling time section. All flow-related
                    // sections are hidden.
                    case pressureSwitchNO:
                    case pressureSwitchNC:
                        getSection(String.valueOf(3)).setVisible(false);
                        getSection(String.valueOf(4)).setVisible(false);
                        getSection(String.valueOf(5)).setVisible(false);
                        getSection(String.valueOf(6)).setVisible(true);
                        break;

                    // Any other input type hides all four flow and timing sections.
                    default:
                        getSection(String.valueOf(3)).setVisible(false);
                        getSection(String.valueOf(4)).setVisible(false);
                        getSection(String.valueOf(5)).setVisible(false);
                        getSection(String.valueOf(6)).setVisible(false);
                        break;

                }
            }

            // notifyDataSetChanged makes the RecyclerView rebind every visible row and header, so
            // each row reads currentInputCopy again.
            recyclerViewAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Simple title and value rows. index 0 is the sensor type, 1 the per-output nominal flows, 2
     * the settling time and 3 the name; headers show the section title in capitals.
     */
    class CustomSection extends Section {
        String title;

        SensorInputSettingsActivity activity;

        int index;

        public CustomSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            this.activity = activity;
            this.title = title;

            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The nominal flow section has one row per device output; every other index has
            // exactly one row.
            if (index != 1)
                return 1;
            else {
                // Nb outputs
                return device.manufacturerData.getNbOut();
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;

            switch (index) {
                case 0:

                    itemHolder.tvTitle.setText(activity.getString(R.string.sensorType));
                    itemHolder.tvInfo.setText(activity.currentInputCopy.getType().toString());
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickSensorType(itemHolder.tvInfo);
                        }
                    });
                    break;

                case 1:
                    itemHolder.tvTitle.setText(device.outputs.get(position).getName());
                    // A flow equal to the Integer.MAX_VALUE marker is shown as undefined.
                    // Otherwise it is formatted and followed by the unit per minute.
                    double value = activity.currentInputCopy.getNominalCalculatedValueForOutput(position);
                    if (value == Integer.MAX_VALUE)
                        itemHolder.tvInfo.setText(activity.getString(R.string.undefined));
                    else
                        itemHolder.tvInfo.setText(numberFormatter.format(value) + " " + activity.currentInputCopy.getUnitType().toString() + "/" + activity.getString(R.string.compactMinute));
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickDebit(position);
                        }
                    });
                    break;

                case 2:
                    if (position == 0) {
                        itemHolder.tvTitle.setText(activity.getString(R.string.settlingTime));
                        int time1 = activity.currentInputCopy.getSettlingTimeOn();
                        // The "#.###" pattern on an integer prints plain digits. The plural label
                        // is used only above 1, so 0 and 1 use the singular.
                        itemHolder.tvInfo.setText(new DecimalFormat("#.###").format(time1) + " " + (time1 > 1 ? activity.getString(R.string.minutes) : activity.getString(R.string.minute)) );
                    }
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row position is passed as the settling-time index. Since this
                            // section has a single row, it is always 0, which is the only index
                            // the dialog handles.
                            activity.onClickSettlingTime(position);
                        }
                    });
                    break;

                case 3:
                    itemHolder.tvTitle.setText(activity.getString(R.string.nom));
                    String string1 = activity.currentInputCopy.getName();
                    // An empty name falls back to the sensor type's text.
                    itemHolder.tvInfo.setText(string1.isEmpty() ? activity.currentInputCopy.getType().toString() : string1);
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickSensorName(itemHolder.tvInfo);
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            switch (index) {
                case 0:
                    // The footer shows the volume per pulse, which is the inverse of the factor,
                    // converted to the user's unit system. The value is printed without decimals
                    // when its thousandths are zero; for example, factor 0.5 gives 2.0, printed as
                    // "2", while factor 4 gives 0.25, printed as "0,250" because of Locale.FRANCE.
                    if (currentInputCopy.getType() == Input.SensorType.flowmeter) {
                        double radioValue = 1 / activity.currentInputCopy.parseFactorFromFunction();
                        radioValue = activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(radioValue);

                        String footerString;
                        if (1000 * (int) radioValue == (int) (1000 * radioValue)) {
                            footerString = String.format(Locale.FRANCE, "%.0f", radioValue) + activity.currentInputCopy.getUnitType().toString() + "/" + activity.getString(R.string.pulse) ;
                        } else {
                            footerString = String.format(Locale.FRANCE, "%.3f", radioValue) + activity.currentInputCopy.getUnitType().toString() + "/" + activity.getString(R.string.pulse) ;
                        }

                        footerHolder.tvTitle.setText(footerString);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;

                case 1:
                    // The nominal flow section gets a fixed explanatory footer. Other indexes
                    // leave the footer as the layout defines it.
                    footerHolder.tvTitle.setText(activity.getString(R.string.nominalFlowsInfo));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            private final View container;

            public CustomViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);

                // The whole row's root view is the click target, so a tap anywhere on the row
                // opens its editor.
                container = view.getRootView();

                // The image views and the info text start hidden; binding shows the info text only
                // for rows that fill it.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Centred action rows. index 2 is immediate value, 3 is reset data and 4 is delete sensor;
     * each has a single row, and any other index has none.
     */
    class CenteredSection extends Section {
        String title;

        SensorInputSettingsActivity activity;

        int index;

        public CenteredSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_centered_listitem);

            this.activity = activity;
            this.title = title;

            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            switch(index){
                case 2:
                case 3:
                case 4:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CenteredViewHolder itemHolder = (CenteredViewHolder) holder;

            boolean isOnline = false;
            // Actions permises si le produit est connecté et que ses réglages ne diffèrent pas du cache local.
            // Pour les modules radio et LoRaWAN, seulement si le module est connecté directement en Bluetooth
            if (device.isRadioProduct() || device.isLoRaWANProduct()) {

                if (device.communicationData.isByBluetooth()) {
                    // Le module est connecté directement en Bluetooth
                    if (device.communicationData.getParentBluetoothDevice() == null) {
                        isOnline = true;
                    }
                }

            } else {
                // For other products, actions are allowed only while the device is online and its
                // own input settings match those of the cached product. Unsent local edits
                // therefore disable the rows.
                if (device.communicationData.isOnline()) {
                    isOnline = !device.inputsData.mInputs[currentInput].isConfigurationDifferent(
                            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInput]
                    );
                }
            }

            // Disabled rows get a grey title and a null click listener. The null listener matters
            // because view holders are recycled, so a listener left from an earlier enabled bind
            // would otherwise still fire.
            switch (index) {
                case 2:
                    itemHolder.tvTitle.setText(activity.getString(R.string.immediateValue));
                    if (isOnline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.getImmediateValue();
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;

                case 3:
                    itemHolder.tvTitle.setText(activity.getString(R.string.resetSensorDataTitle));
                    if (isOnline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.showEraseSensorDataPopup();
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;

                case 4:
                    itemHolder.tvTitle.setText(activity.getString(R.string.deleteTheSensorTitle));
                    if (isOnline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (App.getInstance().getUserToken().isEmpty()) {
                                    // Must be a registered user
                                    activity.showAccountConnexionRequiredPopup();
                                } else {
                                    activity.showDeleteSensorPopup();
                                }
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            switch (index) {
                case 2:
                    // The footer appears only after a reading has replaced the -1 start value. The
                    // reading is formatted with the unit's decimal count in the default locale.
                    if (activity.currentValue != -1) {

                        String result = String.format("%." + device.inputsData.mInputs[currentInput].getUnitType().getNumberOfDecimals() + "f", device.inputsData.mInputs[currentInput].getUnitType().applyUnitSystemConversionIfNeeded(activity.currentValue));
                        // Supprimer le "0" décimal quand la valeur n'a pas de valeur après la virgule
                        if (result.endsWith(".0") || result.endsWith(",0")) {
                            result = result.substring(0, result.length() - 2);
                        }
                        // The formatted value and its unit are inserted into the result string in
                        // bold through Html.fromHtml.
                        footerHolder.tvTitle.setText(Html.fromHtml(activity.getString(R.string.immediateValueResult, "<b>" + result + " " + activity.currentInputCopy.getUnitType().toString() + "</b>")));
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        footerHolder.tvTitle.setText("");
                        footerHolder.tvTitle.setVisibility(View.GONE);
                    }
                    break;

                case 3:
                    footerHolder.tvTitle.setVisibility(View.GONE);
                    break;

                case 4:
                    footerHolder.tvTitle.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                // Footer text is forced to black for these action rows, whatever colour the shared
                // footer layout gives it.
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
            }
        }

        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            private final View container;

            public CenteredViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);

                // Unlike CustomSection, the click target here is the view with the container id
                // inside the row, not the root view.
                container = view.findViewById(R.id.container);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows with a switch and a tappable value. index 0 is the pulse factor (one row), 1 the
     * thresholds (high and low rows) and 2 the leak alert volume (one row). The class is static,
     * so it reaches the activity only through the activity field.
     */
    static class InputSettingsSection extends Section {
        String title;

        SensorInputSettingsActivity activity;

        int index;

        public InputSettingsSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.sensor_input_setting_item);

            this.activity = activity;
            this.title = title;

            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            switch (index) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputSettingViewHolder(view);
        }

        /**
         * Per-bind callbacks. The view holder installs its switch and click listeners once, and
         * they forward to whichever ItemViewHolderListener the most recent bind assigned.
         */
        public interface ItemViewHolderListener {
            void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked);

            void onItemValueViewClick(View view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputSettingViewHolder itemHolder = (InputSettingViewHolder) holder;

            switch (index) {

                case 0:
                    if (position == 0) {
                        itemHolder.itemTitleView.setVisibility(View.GONE);
                        itemHolder.itemSwitch.setVisibility(View.GONE);

                        // The factor row hides its title and switch and shows only the converted
                        // factor, with at most three decimals, in pulses per unit.
                        itemHolder.itemValuetextView.setText(new DecimalFormat("#.###").format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.parseFactorFromFunction())));
                        itemHolder.itemValueLabel.setText(activity.getString(R.string.pulses) + "/" + activity.currentInputCopy.getUnitType().toString());

                        itemHolder.itemListener = new ItemViewHolderListener() {
                            @Override
                            public void onItemValueViewClick(View view) {
                                activity.onClickFactor(view);
                            }
                            @Override
                            public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {}
                        };
                    }
                    break;

                case 1:
                    // Captured copy of the row position, used by the listeners created below (0 is
                    // high, 1 is low).
                    final int currentPosition = position;
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.highThreshold));
                            itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString() + (Input.isThresholdEvaluatedDaily(activity.currentInputCopy.getType()) ? "/" + activity.getString(R.string.jour) : ""));
                            // The listener is cleared before setChecked. setChecked fires the
                            // holder's change listener, which would otherwise run the previous
                            // bind's handler and rewrite the threshold while the row is only being
                            // drawn.
                            itemHolder.itemListener = null;

                            if (activity.currentInputCopy.getHighThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemSwitch.setChecked(true);

                                // Dans le cas d'un flotteur on a que 2 états NF ou NO, on affiche pas la valeur
                                if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                    // TorChart type le seuil se déclenche à 1
                                    activity.currentInputCopy.setHighThreshold(1);
                                    activity.currentInputCopy.setHighThresholdRawValue(1);
                                    itemHolder.itemValueView.setVisibility(View.GONE);
                                } else {
                                    // Refléter la valeur dans l'interface utilisateur
                                    itemHolder.itemValuetextView.setText(activity.numberFormatter.format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getHighThreshold())));
                                    itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                itemHolder.itemValuetextView.setText("");
                                itemHolder.itemSwitch.setChecked(false);
                                itemHolder.itemValueView.setVisibility(View.GONE);
                            }

                            // The title area cannot be clicked; only the switch and the value area
                            // react.
                            itemHolder.itemTitleView.setClickable(false);

                            itemHolder.itemListener = new ItemViewHolderListener() {
                                @Override
                                public void onItemValueViewClick(View view) {
                                    activity.onClickThreshold(view, currentPosition);
                                }
                                @Override
                                public void onItemSwitchCheckedChanged(CompoundButton button, boolean isChecked) {
                                    // Switching on a torChart input sets the high threshold to 1
                                    // and hides the value. Switching on any other input sets it to
                                    // 0 locally and asks request 49 for the raw value of 0; until
                                    // the reply arrives, the raw value stays 0 and the busy
                                    // indicator is shown.
                                    if (isChecked) {
                                        // Cas d'un seuil TOR
                                        if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                            activity.currentInputCopy.setHighThreshold(1);
                                            activity.currentInputCopy.setHighThresholdRawValue(1);
                                            itemHolder.itemValueView.setVisibility(View.GONE);
                                        } else {
                                            activity.currentInputCopy.setHighThreshold(0);
                                            activity.currentInputCopy.setHighThresholdRawValue(0);
                                            // Refléter la valeur dans l'interface utilisateur
                                            itemHolder.itemValuetextView.setText(activity.numberFormatter.format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getHighThreshold())));
                                            itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                            activity.showBusy(true);

                                            WebRequest rawValueRequest = WebConstants.createWebRequest(49, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    if (response.opt("err") != null) {
                                                        // No computed value
                                                        App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                                                        // When the server reports an error, the threshold
                                                        // returns to unset and the switch is turned off.
                                                        // Turning the switch off runs this listener again
                                                        // with false, which clears the same fields again and
                                                        // hides the value area.
                                                        activity.currentInputCopy.setHighThreshold(Integer.MAX_VALUE);
                                                        activity.currentInputCopy.setHighThresholdRawValue(Integer.MAX_VALUE);
                                                        itemHolder.itemSwitch.setChecked(false);
                                                        activity.updateUI();
                                                    } else {
                                                        // Only the raw value is taken from the reply; the
                                                        // calculated threshold stays at 0.
                                                        int rawValue = response.optInt("rawValue", Integer.MAX_VALUE);
                                                        activity.currentInputCopy.setHighThresholdRawValue(rawValue);

                                                        activity.showBusy(false);
                                                        activity.updateUI();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                                                    activity.currentInputCopy.setHighThreshold(Integer.MAX_VALUE);
                                                    activity.currentInputCopy.setHighThresholdRawValue(Integer.MAX_VALUE);
                                                    itemHolder.itemSwitch.setChecked(false);
                                                    activity.updateUI();
                                                }
                                            });

                                            JSONObject jsonPayload = new JSONObject();
                                            try {
                                                jsonPayload.put("inputId", activity.device.inputsData.mInputs[currentInput].getId());
                                                jsonPayload.put("value", 0);
                                            } catch (JSONException e) {
                                            }
                                            rawValueRequest.addParams(jsonPayload);

                                            HashMap<String, String> headers = new HashMap<>();
                                            headers.put("Authorization", App.getInstance().getUserToken());
                                            rawValueRequest.addHeaders(headers);

                                            App.getInstance().addToRequestQueue(rawValueRequest);
                                        }
                                    } else {
                                        // Switching off stores the unset marker for both the
                                        // calculated and the raw high threshold, and clears and
                                        // hides the value.
                                        activity.currentInputCopy.setHighThreshold(Integer.MAX_VALUE);
                                        activity.currentInputCopy.setHighThresholdRawValue(Integer.MAX_VALUE);
                                        itemHolder.itemValuetextView.setText("");
                                        itemHolder.itemValueView.setVisibility(View.GONE);
                                    }

                                    // Réinitialiser complètement l'affichage du type d'alerte (séparateurs)
                                    if ((itemHolder.itemTitleView.getVisibility() == View.GONE) || (itemHolder.itemValueView.getVisibility() == View.GONE)) {
                                        itemHolder.itemSeparatorView.setVisibility(View.GONE);
                                    } else {
                                        itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);

                                    }
                                }
                            };

                            break;

                        case 1:

                            itemHolder.itemTitleView.setClickable(false);
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.lowThreshold));
                            itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString() + (Input.isThresholdEvaluatedDaily(activity.currentInputCopy.getType()) ? "/" + activity.getString(R.string.jour) : ""));
                            // Same listener clearing as for the high row, so that setChecked
                            // during binding does not trigger the previous handler.
                            itemHolder.itemListener = null;

                            if (activity.currentInputCopy.getLowThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemSwitch.setChecked(true);

                                // Dans le cas d'un flotteur on a que 2 états NF ou NO, on affiche pas la valeur
                                if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                    // TorChart type le seuil se déclenche à 0
                                    activity.currentInputCopy.setLowThreshold(0);
                                    activity.currentInputCopy.setLowThresholdRawValue(0);
                                    itemHolder.itemValueView.setVisibility(View.GONE);
                                } else {
                                    // Refléter la valeur dans l'interface utilisateur
                                    itemHolder.itemValuetextView.setText(activity.numberFormatter.format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getLowThreshold())));
                                    itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                itemHolder.itemValuetextView.setText("");
                                itemHolder.itemSwitch.setChecked(false);
                                itemHolder.itemValueView.setVisibility(View.GONE);
                            }

                            // Mirrors the high-threshold listener, but a torChart input gets a low
                            // threshold of 0 instead of 1. Other input types also start at 0 and
                            // ask request 49 for the raw value.
                            itemHolder.itemListener = new ItemViewHolderListener() {
                                @Override
                                public void onItemValueViewClick(View view) {
                                    activity.onClickThreshold(view, currentPosition);
                                }
                                @Override
                                public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Cas d'un seuil TOR
                                        if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                            activity.currentInputCopy.setLowThreshold(0);
                                            activity.currentInputCopy.setLowThresholdRawValue(0);
                                            itemHolder.itemValueView.setVisibility(View.GONE);
                                        } else {
                                            activity.currentInputCopy.setLowThreshold(0);
                                            activity.currentInputCopy.setLowThresholdRawValue(0);
                                            // Refléter la valeur dans l'interface utilisateur
                                            itemHolder.itemValuetextView.setText(activity.numberFormatter.format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getLowThreshold())));
                                            itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                            activity.showBusy(true);

                                            WebRequest rawValueRequest = WebConstants.createWebRequest(49, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    if (response.opt("err") != null) {
                                                        // No computed value
                                                        App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                                                        activity.currentInputCopy.setLowThreshold(Integer.MAX_VALUE);
                                                        activity.currentInputCopy.setLowThresholdRawValue(Integer.MAX_VALUE);
                                                        itemHolder.itemSwitch.setChecked(false);
                                                        activity.updateUI();
                                                    } else {
                                                        int rawValue = response.optInt("rawValue", Integer.MAX_VALUE);
                                                        activity.currentInputCopy.setLowThresholdRawValue(rawValue);

                                                        activity.showBusy(false);
                                                        activity.updateUI();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                                                    // A transport error reverts the low threshold to
                                                    // unset and turns the switch off, as the err branch
                                                    // above does.
                                                    activity.currentInputCopy.setLowThreshold(Integer.MAX_VALUE);
                                                    activity.currentInputCopy.setLowThresholdRawValue(Integer.MAX_VALUE);
                                                    itemHolder.itemSwitch.setChecked(false);
                                                    activity.updateUI();
                                                }
                                            });

                                            JSONObject jsonPayload = new JSONObject();
                                            try {
                                                jsonPayload.put("inputId", activity.device.inputsData.mInputs[currentInput].getId());
                                                jsonPayload.put("value", 0);
                                            } catch (JSONException e) {
                                            }
                                            rawValueRequest.addParams(jsonPayload);

                                            HashMap<String, String> headers = new HashMap<>();
                                            headers.put("Authorization", App.getInstance().getUserToken());
                                            rawValueRequest.addHeaders(headers);

                                            App.getInstance().addToRequestQueue(rawValueRequest);
                                        }
                                    } else {
                                        // Switching off stores the unset marker for both the
                                        // calculated and the raw low threshold.
                                        activity.currentInputCopy.setLowThreshold(Integer.MAX_VALUE);
                                        activity.currentInputCopy.setLowThresholdRawValue(Integer.MAX_VALUE);
                                        itemHolder.itemValuetextView.setText("");
                                        itemHolder.itemValueView.setVisibility(View.GONE);
                                    }

                                    // Réinitialiser complètement l'affichage du type d'alerte (séparateurs)
                                    if ((itemHolder.itemTitleView.getVisibility() == View.GONE) || (itemHolder.itemValueView.getVisibility() == View.GONE)) {
                                        itemHolder.itemSeparatorView.setVisibility(View.GONE);
                                    } else {
                                        itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);

                                    }
                                }
                            };

                            break;

                        default:
                            break;
                    }
                    break;

                case 2:
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleView.setVisibility(View.GONE);
                            itemHolder.itemSwitch.setVisibility(View.GONE);

                            double leakAlertVolumeValue = activity.currentInputCopy.getLeakAlertVolumeCalculatedValue();
                            // An unset volume shows the "unused" text with an empty unit label. A
                            // set volume is formatted with numberFormatter and followed by its
                            // unit.
                            if (leakAlertVolumeValue == Integer.MAX_VALUE) {
                                itemHolder.itemValuetextView.setText(activity.getString(R.string.unused));
                                itemHolder.itemValueLabel.setText("");
                            } else {
                                itemHolder.itemValuetextView.setText(activity.numberFormatter.format(leakAlertVolumeValue));
                                itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString());
                            }

                            itemHolder.itemListener = new ItemViewHolderListener() {
                                @Override
                                public void onItemValueViewClick(View view) {
                                    activity.onClickLeakAlertVolume(view);
                                }
                                @Override
                                public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {}
                            };

                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;

            }

            // Réinitialiser complètement l'affichage du type d'alerte (séparateurs)
            if ((itemHolder.itemTitleView.getVisibility() == View.GONE) || (itemHolder.itemValueView.getVisibility() == View.GONE)) {
                itemHolder.itemSeparatorView.setVisibility(View.GONE);
            } else {
                itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holds one setting row. The switch and value listeners are attached once per holder and
         * act only when itemListener is not null, which is why binding sets itemListener to null
         * before changing the switch state.
         */
        class InputSettingViewHolder extends RecyclerView.ViewHolder {

            private ItemViewHolderListener itemListener;

            private final View itemRootView;
            private final View itemTitleView;
            private final TextView itemTitleTextView;
            private final Switch itemSwitch;
            private final View itemValueView;
            private final TextView itemValuetextView;
            private final TextView itemValueLabel;
            private final View itemSeparatorView;

            public InputSettingViewHolder(View view) {
                super(view);

                itemRootView = view.findViewById(R.id.itemContainer);
                itemTitleView = view.findViewById(R.id.itemTitleView);
                itemTitleTextView = (TextView) view.findViewById(R.id.itemTitle);
                itemSwitch = (Switch) view.findViewById(R.id.itemSwitch);
                itemValueView = view.findViewById(R.id.itemValueView);
                itemValuetextView = (TextView) view.findViewById(R.id.itemValueTextView);
                itemValueLabel = (TextView) view.findViewById(R.id.itemValueLabel);
                itemSeparatorView = view.findViewById(R.id.separator);

                // the ItemListener is set when the item is bound
                itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton switchItem, boolean isChecked) {
                        if (itemListener != null) {
                            itemListener.onItemSwitchCheckedChanged(switchItem, isChecked);
                        }
                    }
                });

                itemValueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            itemListener.onItemValueViewClick(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * High-flow and low-flow alert rows for index 0 (two rows); any other index has none. Each row
     * has a switch, a percentage and an action, which open the picker dialogs and action menus of
     * the activity.
     */
    static class InputAlertsSection extends Section {
        String title;

        SensorInputSettingsActivity activity;

        int index;

        public InputAlertsSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.sensor_input_threshold_item);

            this.activity = activity;
            this.title = title;

            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            switch (index) {
                case 0:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputAlertViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputAlertViewHolder itemHolder = (InputAlertViewHolder) holder;

            switch (index) {

                case 0:
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.highFlow));
                            // The listener is removed before setChecked, so that drawing a
                            // recycled row does not run its previous handler and overwrite a
                            // percentage.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            // The switch reflects whether a high-flow percentage is set, meaning
                            // it is not the Integer.MAX_VALUE marker.
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.calculateHighDebitPercentage() != Integer.MAX_VALUE);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton switchItem, boolean isChecked) {
                                    if (isChecked) {
                                        // Enabling high-flow alerts starts at 200 percent, the top
                                        // of the picker range. The action label is reset to its
                                        // no-action text when the row opens.
                                        activity.currentInputCopy.setHighDebitPercentage(200);

                                        itemHolder.itemValue1Label.setText(new DecimalFormat("#.###").format(activity.currentInputCopy.calculateHighDebitPercentage()) + " %");

                                        itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                        itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);

                                    } else {
                                        // Disabling stores the unset marker and hides both value
                                        // rows and their separators.
                                        activity.currentInputCopy.setHighDebitPercentage(Integer.MAX_VALUE);

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }
                                }
                            });

                            itemHolder.itemValue1TextView.setText(activity.getString(R.string.highFlowDescription));
                            if (activity.currentInputCopy.calculateHighDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1Label.setText(new DecimalFormat("#.###").format(activity.currentInputCopy.calculateHighDebitPercentage()) + " %");
                            } else {
                                itemHolder.itemValue1Label.setText(activity.getString(R.string.unused));
                            }

                            itemHolder.itemValue2TextView.setText(activity.getString(R.string.action));
                            // Action codes 0 to 4 each have a label, and any other code reads as
                            // no action. Codes 1 and 3 are displayed when stored, even though the
                            // action menus only offer 0, 2 and 4.
                            switch (activity.currentInputCopy.parseHighDebitAction()) {
                                case 0:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                    break;
                                case 1:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.suspendWatering));
                                    break;
                                case 2:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.off) + " " + activity.getString(R.string.permanent));
                                    break;
                                case 3:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.Arret));
                                    break;
                                case 4:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.inhibitTheOutput));
                                    break;
                                default:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                    break;
                            }

                            itemHolder.itemValue1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHighDebitPercentage();
                                }
                            });

                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHighDebitAction(itemHolder.itemValue2Label);
                                }
                            });

                            // The percentage and action rows are shown only while a high-flow
                            // percentage is set.
                            if (activity.currentInputCopy.calculateHighDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }

                            break;

                        case 1:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.lowFlow));
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.calculateLowDebitPercentage() != Integer.MAX_VALUE);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton switchItem, boolean isChecked) {
                                    if (isChecked) {
                                        // Enabling low-flow alerts starts at 0 percent, the bottom
                                        // of the picker range.
                                        activity.currentInputCopy.setLowDebitPercentage(0);

                                        itemHolder.itemValue1Label.setText(new DecimalFormat("#.###").format(activity.currentInputCopy.calculateLowDebitPercentage()) + " %");

                                        itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                        itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);

                                    } else {
                                        // Disabling stores the unset marker and hides the low-flow
                                        // value rows and their separators.
                                        activity.currentInputCopy.setLowDebitPercentage(Integer.MAX_VALUE);

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }
                                }
                            });

                            itemHolder.itemValue1TextView.setText(activity.getString(R.string.lowFlowDescription));
                            if (activity.currentInputCopy.calculateLowDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1Label.setText(new DecimalFormat("#.###").format(activity.currentInputCopy.calculateLowDebitPercentage()) + " %");
                            } else {
                                itemHolder.itemValue1Label.setText(activity.getString(R.string.unused));
                            }

                            itemHolder.itemValue2TextView.setText(activity.getString(R.string.action));
                            switch (activity.currentInputCopy.parseLowDebitAction()) {
                                case 0:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                    break;
                                case 1:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.suspendWatering));
                                    break;
                                case 2:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.off) + " " + activity.getString(R.string.permanent));
                                    break;
                                case 3:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.Arret));
                                    break;
                                case 4:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.inhibitTheOutput));
                                    break;
                                default:
                                    itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));
                                    break;
                            }
                            itemHolder.itemValue1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLowDebitPercentage();
                                }
                            });

                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLowDebitAction(itemHolder.itemValue2Label);
                                }
                            });

                            // The low-flow value rows are shown only while a low-flow percentage
                            // is set.
                            if (activity.currentInputCopy.calculateLowDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }

                            break;
                        default:
                            break;

                    }
                    break;

                default:
                    break;
            }

            // Réinitialiser complètement l'affichage du type d'alerte (séparateurs)
            if ((itemHolder.itemTitleView.getVisibility() == View.GONE) || (itemHolder.itemValue1View.getVisibility() == View.GONE)) {
                itemHolder.itemSeparator1View.setVisibility(View.GONE);
                itemHolder.itemSeparator2View.setVisibility(View.GONE);
            } else {
                itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holds one alert row: a title with a switch, then a percentage row and an action row,
         * each followed by a separator. Listeners are set during binding, not in the constructor.
         */
        class InputAlertViewHolder extends RecyclerView.ViewHolder {

            private final View itemRootView;
            private final View itemTitleView;
            private final TextView itemTitleTextView;
            private final Switch itemSwitch;
            private final View itemValue1View;
            private final TextView itemValue1TextView;
            private final TextView itemValue1Label;
            private final View itemSeparator1View;
            private final View itemValue2View;
            private final TextView itemValue2TextView;
            private final TextView itemValue2Label;
            private final View itemSeparator2View;

            public InputAlertViewHolder(View view) {
                super(view);

                itemRootView = view.findViewById(R.id.itemContainer);
                itemTitleView = view.findViewById(R.id.itemTitleView);
                itemTitleTextView = (TextView) view.findViewById(R.id.itemTitle);
                itemSwitch = (Switch) view.findViewById(R.id.itemSwitch);
                itemValue1View = view.findViewById(R.id.itemValue1View);
                itemValue1TextView = (TextView) view.findViewById(R.id.itemValue1TextView);
                itemValue1Label = (TextView) view.findViewById(R.id.itemValue1Label);
                itemSeparator1View = view.findViewById(R.id.separator1);
                itemValue2View = view.findViewById(R.id.itemValue2View);
                itemValue2TextView = (TextView) view.findViewById(R.id.itemValue2TextView);
                itemValue2Label = (TextView) view.findViewById(R.id.itemValue2Label);
                itemSeparator2View = view.findViewById(R.id.separator2);
            }
        }
    }
}
