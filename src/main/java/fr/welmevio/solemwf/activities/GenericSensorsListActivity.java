/*
 * Lists sensor configuration presets for the sensor type passed in the launching intent, lets the
 * user pick one or, for flowmeters, enter a custom per-pulse factor, then applies the choice. The
 * list lives in filteredSensorsConfigurationPresets: updateUI refills it and CustomSection reads
 * it through its activity reference for row counts, binding and click routing. Both click handlers
 * store the choice in selectedSensorPreset. In k-factor mode they rewrite one input of a cloned
 * device cache and send it over the network. Otherwise checkPreset checks free inputs and starts
 * SensorSetUpActivity with the preset as a JSON string.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericSensorsListActivity extends WFBLActivity {

    public static final int GENERIC_SENSORS_LIST_ACTIVITY = 4331;

    private GenericSensorsListRecyclerViewAdapter recyclerViewAdapter;
    private Input.SensorType sensorType;
    /**
     * Replaced as a whole on each updateUI; row positions bound by CustomSection index straight
     * into it, so it must match the count last reported to the adapter.
     */
    private ArrayList<JSONObject> filteredSensorsConfigurationPresets;
    private RecyclerView recyclerView;
    /**
     * When true, a pick rewrites the expressions of an existing input instead of opening the
     * set-up flow; read once from the intent.
     */
    private boolean updatingKFactor;
    /**
     * Clone of the device cache, made only in k-factor mode; edits go here first and reach the
     * live cache only in the network callback that finishes the activity.
     */
    private Product localCacheCopy;
    /**
     * Index into inputsData.mInputs of the input being edited; it falls back to 0 when the extra
     * is absent and stays null outside k-factor mode.
     */
    private Integer updatingInputIndex;
    /**
     * Written by onClickType or onClickOther just before checkPreset or the k-factor update reads
     * it.
     */
    private JSONObject selectedSensorPreset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensors_input_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensor));

        if (getIntent() != null && getIntent().getExtras() != null) {

            // A missing type extra reads as 0 and goes through fromIntValue like any other value.
            sensorType = Input.SensorType.fromIntValue(getIntent().getIntExtra("fr.welmevio.solemwf.type", 0));

            updatingKFactor = getIntent().getBooleanExtra("updatingKFactor", false);
            if (updatingKFactor) {
                // Cloning keeps the live cache unchanged while the input is edited and the request
                // is pending.
                localCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
                updatingInputIndex = getIntent().getIntExtra("updatingInputIndex", 0);
            }
        } else {
            finish();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts empty so the section can report a row count before the first updateUI runs.
        filteredSensorsConfigurationPresets          = new ArrayList<>();
        recyclerView                                 = findViewById(R.id.recyclerView);
        recyclerViewAdapter                          = new GenericSensorsListRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Items for which the adapter's getSectionItemViewType returns 1 get no offsets, so no
        // divider space is added under them; every other item keeps the default divider offset.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()){
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                int sectionItemViewType = recyclerViewAdapter.getSectionItemViewType(position);
                if (sectionItemViewType == 1){
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both callbacks re-run updateUI once the preset refresh ends, and the direct call below
        // shows the presets already held by DataManager while the request is pending.
        Networking.updateSensorsConfigurationPresets(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Paired variants are grouped, so opening the screen with either variant lists the presets
        // of both; for example thermometer2 gives [thermometer1, thermometer2], while a flowmeter
        // lists only flowmeter presets.
        ArrayList<Input.SensorType>  types = new ArrayList<>();
        switch (sensorType) {
            case moistureSensor1:
            case moistureSensor2:
                types.add(Input.SensorType.moistureSensor1);
                types.add(Input.SensorType.moistureSensor2);
                break;

            case thermometer1:
            case thermometer2:
                types.add(Input.SensorType.thermometer1);
                types.add(Input.SensorType.thermometer2);
                break;

            case anemometer1:
            case anemometer2:
                types.add(Input.SensorType.anemometer1);
                types.add(Input.SensorType.anemometer2);
                break;

            case pressureSwitchNO:
            case pressureSwitchNC:
                types.add(Input.SensorType.pressureSwitchNO);
                types.add(Input.SensorType.pressureSwitchNC);
                break;

            default:
                types.add(sensorType);
                break;
        }

        // The list is swapped before the notify so that the section reads the new size and items
        // in the rebind.
        filteredSensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByTypes(types);
        recyclerViewAdapter.update();
    }


    ///////////////////////////////// RECYCLER VIEW //////////////////////////////////


    private class GenericSensorsListRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        //Type 0 = Select one item in the sensors list, or add a custom one.

        public GenericSensorsListRecyclerViewAdapter(Product p) {
            // A single section keyed "0" with index 0; CustomSection shows rows only when its
            // index is 0.
            addSection(String.valueOf(0),
                    new GenericSensorsListActivity.CustomSection((GenericSensorsListActivity) mThisActivity,
                            GenericSensorsListActivity.this.getString(R.string.pleaseSelectASensor), 0));
        }

        /**
         * Full refresh: the adapter has no finer change tracking, so every row is rebound from the
         * current list.
         */
        public void update() {
            GenericSensorsListActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Static section that reaches the activity only through the stored reference. It reads the
     * filtered list and sensorType from it and sends row clicks back to it.
     */
    static class CustomSection extends Section {
        GenericSensorsListActivity activity;
        String title;
        int index;

        public CustomSection(GenericSensorsListActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.name_listitem);
            this.activity = activity;
            this.title    = title;
            this.index    = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Row count is the number of presets plus one extra "Other" row for flowmeters only;
            // for example 5 flowmeter presets give 6 rows, and the last one, position 5, is the
            // custom entry.
            if (index == 0) {
                int totalItems = activity.filteredSensorsConfigurationPresets.size();

                if (activity.sensorType == Input.SensorType.flowmeter) {
                    // other option only for flowmeter
                    totalItems++;
                }

                return totalItems;
            } else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // view holder for item
            return new CustomSection.CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // bind data to item
            final CustomSection.CenteredViewHolder itemHolder = (CustomSection.CenteredViewHolder) holder;

            if (index == 0) {
                // Positions below the list size are presets; the one position equal to the size
                // can only exist for flowmeters and is the "Other" row.
                if (position < activity.filteredSensorsConfigurationPresets.size()) {
                    itemHolder.tvTitle.setText(activity.filteredSensorsConfigurationPresets.get(position).optString("name", ""));

                    String brandName = activity.filteredSensorsConfigurationPresets.get(position).optString("brandName", "");
                    // optString turns a JSON null brand into the text "null", so the second check
                    // hides the info line for it just as for an empty brand.
                    if (!brandName.isEmpty() && !brandName.equals(JSONObject.NULL.toString())) {
                        itemHolder.tvInfo.setText(brandName);
                        itemHolder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.tvInfo.setVisibility(View.GONE);
                    }

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bound position is captured, so the click indexes the filtered
                            // list as it stood at bind time.
                            activity.onClickType(position);
                        }
                    });
                } else {
                    itemHolder.tvTitle.setText(activity.getString(R.string.other));
                    itemHolder.tvInfo.setVisibility(View.GONE);
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The custom row opens the factor dialog instead of selecting a listed
                            // preset.
                            activity.onClickOther();
                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new CustomSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            CustomSection.HeaderViewHolder headerHolder = (CustomSection.HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            // Title is shown upper-case whatever the casing of the string resource.
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new CustomSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // The footer gets no data; the cast only checks the holder type.
            CustomSection.FooterViewHolder footerHolder = (CustomSection.FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int pos) {
            // Every content row uses the same layout, so one view type is enough.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle         = itemView.findViewById(R.id.tvTitle);
            }

        }

        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CenteredViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                // Rows in this list never show the product or alert icons, so they are hidden once
                // when the holder is built.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle         = itemView.findViewById(R.id.tvTitle);
            }

        }


    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private void onClickOther() {
        // Builds a dialog asking for a factor in units per pulse and turns it into a custom
        // flowmeter preset.
        View dialogView = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = dialogView.findViewById(R.id.editText);

        // Throwaway Input set to litres, used only for the hint text and the unit conversion of
        // the entered value.
        Input localInput = new Input();
        localInput.setUnitType(Input.SensorUnit.liter);

        // Hint reads as the unit's text, a slash, then the pulse string.
        valueEditText.setHint(localInput.getUnitType().toString() + "/" + getString(R.string.pulse));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.other));
        alertDialogBuilder.setMessage(R.string.pleaseEnterTheSensorsFactor);
        valueEditText.setFocusable(true);
        // Numeric keyboard that allows a decimal point.
        valueEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        alertDialogBuilder.setView(dialogView);
        valueEditText.setSelection(valueEditText.length()); // put the cursor at end of edit text
        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden before dismissing because the dialog forces it visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);

                dialog.dismiss();

                try {
                    // Factor is the inverse of the converted entry; for example 0.5 litre per
                    // pulse, if unchanged by the conversion, gives 2.0. An entry that cannot be
                    // parsed throws, the empty catch ends the handler, and nothing is selected.
                    double factor = 1 / localInput.getUnitType().revertUnitSystemConversionIfNeeded(Double.parseDouble(valueEditText.getText().toString()));

                    JSONObject customSensorConfigurationPreset = new JSONObject();
                    customSensorConfigurationPreset.put("name",              getString(R.string.customFlowmeter));
                    customSensorConfigurationPreset.put("brandName",         JSONObject.NULL);
                    customSensorConfigurationPreset.put("type",              Input.SensorType.flowmeter.getIntValue());
                    customSensorConfigurationPreset.put("unit",              Input.SensorUnit.liter.getIntValue());
                    // Custom presets always use an interval of 1.
                    customSensorConfigurationPreset.put("interval",          1);

                    // Zero, one or infinite factors fall back to the identity "x"; a converted
                    // entry of 0 gives an infinite factor because double division by zero does not
                    // throw.
                    if (factor == 0 || factor == 1 || Double.isInfinite(factor)) {
                        customSensorConfigurationPreset.put("expression",        "x");
                        customSensorConfigurationPreset.put("expressionInverse", "x");

                    } else {
                        // String.valueOf keeps the decimal form, so a factor of 2 is written
                        // "x/2.0" and its inverse "x*2.0".
                        customSensorConfigurationPreset.put("expression",        "x/" + String.valueOf(factor));
                        customSensorConfigurationPreset.put("expressionInverse", "x*" + String.valueOf(factor));
                    }


                    selectedSensorPreset = customSensorConfigurationPreset;

                    // Same k-factor update as in onClickType, applied to the custom preset.
                    if (updatingKFactor) {
                        // The edit targets the cloned cache entry, not the live one.
                        final Input input = localCacheCopy.inputsData.mInputs[updatingInputIndex];
                        input.setFunction(selectedSensorPreset.optString("expression"));
                        input.setReverseFunction(selectedSensorPreset.optString("expressionInverse"));
                        // Sends the edited clone. The first callback copies updatedAt and the
                        // input's fields into the live cache, saves it and closes the screen. The
                        // second only shows the no-internet popup, so the live cache keeps its old
                        // values.
                        Networking.updateIJCInput(localCacheCopy, input, updatingInputIndex, new Runnable() {
                            @Override
                            public void run() {
                                DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                                input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[updatingInputIndex]);
                                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
                                GenericSensorsListActivity.this.finish();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    } else {
                        checkPreset();
                    }
                } catch (Exception e) {

                }
            }
        });
        // The soft input mode and button colours are set after show() because the window and
        // buttons only exist once the dialog is shown.
        final AlertDialog alertDialog = alertDialogBuilder.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    private void onClickType(final int position) {

        // Reached only from preset rows, so position is always below the list size at bind time.
        selectedSensorPreset = filteredSensorsConfigurationPresets.get(position);

        // K-factor mode updates the chosen input in place; otherwise the preset goes through the
        // input-capacity checks.
        if (updatingKFactor) {
            final Input input = localCacheCopy.inputsData.mInputs[updatingInputIndex];
            input.setFunction(selectedSensorPreset.optString("expression"));
            input.setReverseFunction(selectedSensorPreset.optString("expressionInverse"));
            Networking.updateIJCInput(localCacheCopy, input, updatingInputIndex, new Runnable() {
                @Override
                public void run() {
                    DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                    input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[updatingInputIndex]);
                    DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
                    GenericSensorsListActivity.this.finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
        } else {
            checkPreset();
        }
    }

    /**
     * Check if the sensor can be set up
     */
    private void checkPreset() {

        //Get the sensor's type
        int type = selectedSensorPreset.optInt("type", -1);

        //Calculate the product type
        int productType = device.manufacturerData.getType();

        //----------------------
        //-> Products with a limited number of sensor inputs
        //----------------------
        if (productType == 116
                || productType == 124
                || productType == 28) {

            // For these product types the branches run in order. With 4 inputs, picking
            // thermometer2 while the last input (index 3) is already a thermometer2 shows the
            // already-in-use popup. With 4 inputs, any other type is refused once
            // getFirstUnusedSensor reaches 3. For every count, getFirstUnusedSensor at or above
            // getNbIn is refused. For example, 4 inputs, a flowmeter and first unused 3 give the
            // no-input popup, while a thermometer2 with input 3 free opens set-up.
            if (   device.manufacturerData.getNbIn() == 4
                    && type == Input.SensorType.thermometer2.getIntValue()
                    && device.inputsData.mInputs[device.manufacturerData.getNbIn() - 1].getType() == Input.SensorType.thermometer2) {

                //Pas de nouveau thermomètre, déjà présent
                showThermometerAlreadySetUpPopup();

            } else if (   device.manufacturerData.getNbIn() == 4
                    && type != Input.SensorType.thermometer2.getIntValue()

                    && device.inputsData.getFirstUnusedSensor() >= 3) {

                //On k'a pas le droit de paramètrer plus que le max d'entrées sensor (3 ici)
                showMaximalSensorNumberSetUpPopup();


            } else if (   device.inputsData.getFirstUnusedSensor() >= device.manufacturerData.getNbIn()) {

                //On k'a pas le droit de paramètrer plus que le max d'entrées sensor
                showMaximalSensorNumberSetUpPopup();

            } else {
                //On k'a encore le droit de paramètrer un nouveau type de capteur (ou on en a déjà bien un, mais en multiple)
                Intent promptSensorIntent = new Intent(mThisActivity, SensorSetUpActivity.class);
                // Watering products have the interval forced to 1. This changes the stored preset
                // object itself, and a JSON failure is only printed.
                if (device.isWateringProduct()) {
                    try {
                        selectedSensorPreset.put("interval", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The preset travels as a JSON string under this extra key, so the set-up screen
                // must parse it back.
                promptSensorIntent.putExtra("selectedSensorPreset", selectedSensorPreset.toString());
                startActivity(promptSensorIntent);
            }
        }

        //----------------------
        //-> Other products
        //----------------------
        else {
            // Other product types skip the capacity checks and always open set-up; watering and
            // agricultural devices get the interval forced to 1.
            Intent promptSensorIntent = new Intent(mThisActivity, SensorSetUpActivity.class);
            if (device.isWateringProduct() || device.isAgricultural()) {
                try {
                    selectedSensorPreset.put("interval", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            promptSensorIntent.putExtra("selectedSensorPreset", selectedSensorPreset.toString());
            startActivity(promptSensorIntent);
        }
    }

    /**
     * Informational popup whose only button dismisses it with no further action.
     */
    private void showThermometerAlreadySetUpPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.thermometerInputAlreadyInUseTitle));
        alertDialogBuilder.setMessage(getString(R.string.thermometerInputAlreadyInUseDescription));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog dialog = alertDialogBuilder.show();
        // Button colour is applied after show() because getButton needs the created dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Same single-button popup as above, with the no-input-available texts.
     */
    private void showMaximalSensorNumberSetUpPopup() {
        //On k'a pas le droit de paramètrer un init de sensor
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.noInputsAvailableTitle));
        alertDialogBuilder.setMessage(getString(R.string.noInputsAvailableDescription));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog dialog = alertDialogBuilder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

}
