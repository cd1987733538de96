/*
 * Guides the user through installing a sensor on one input of the current device, as a short
 * sequence of screens that each show a title, an illustration and one button. onCreate reads the
 * sensor preset JSON from the intent or the saved state, picks the zero-based input index and
 * builds the step list. updateUI draws the current step with fade animations, and
 * updateWiringViews colours up to three wire swatches from the preset. Pressing the button on the
 * Connect step applies the preset to a clone of the cached product and sends it over the network;
 * on success the clone is copied back to the cache and written to the device. The product event
 * for a finished write moves on to the final screen, while errors and disconnects redraw the
 * current step so the button can be pressed again.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSetUpActivity extends WFBLActivity {

    public static final int SENSOR_SET_UP_ACTIVITY = 3232;
    private TextView titleTextView;
    private ImageView imageView;
    private ConstraintLayout wiringLayout;
    private ImageView wire1ImageView;
    private ImageView wire2ImageView;
    private ImageView wire3ImageView;
    private Button button;

    /**
     * Zero-based input slot that the preset is written to; the connect prompt shows it plus one,
     * so index 3 reads as input 4.
     */
    private int inputIndex;
    /**
     * Parsed sensor preset; this class reads its keys type, unit, interval, expression,
     * expressionInverse and wiring.
     */
    private JSONObject selectedSensorPreset;

    /**
     * Ordered steps, built once in onCreate; the End step is always added last.
     */
    private ArrayList<SetupStep> setupSteps;
    /**
     * Index into setupSteps of the step on screen. A Next press and the configuration-written
     * event move it forward, and it is restored from the saved state.
     */
    int step;
    /**
     * Created in onResume and released in onPause, so it exists only while the activity is in the
     * foreground.
     */
    private Handler m_periodicTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        wiringLayout = findViewById(R.id.wiringLayout);
        wire1ImageView = findViewById(R.id.wire1ImageView);
        wire2ImageView = findViewById(R.id.wire2ImageView);
        wire3ImageView = findViewById(R.id.wire3ImageView);
        button = findViewById(R.id.button);

        step = 0;

        if (savedInstanceState != null) {
            // On restore, inputIndex and step are read back from the saved state when present.
            String preset = savedInstanceState.getString("selectedSensorPreset", "");
            // getString returns the empty default when no preset was saved, and without a preset
            // there is nothing to set up.
            if (preset.isEmpty()) {
                finish();
            } else {
                try {
                    selectedSensorPreset = new JSONObject(preset);
                    step = savedInstanceState.getInt("step", 0);
                    if (savedInstanceState.containsKey("inputIndex")) {
                        inputIndex = savedInstanceState.getInt("inputIndex");
                    } else if (selectedSensorPreset.optInt("type", -1) == Input.SensorType.thermometer2.getIntValue()) {
                        inputIndex = 3;
                    } else {
                        inputIndex = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
                    }
                } catch (JSONException e) {
                    finish();
                }
            }
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            String preset = getIntent().getStringExtra("selectedSensorPreset");
            // getStringExtra gives null when the intent has no preset extra, so the activity
            // closes.
            if (preset == null) {
                finish();
            } else {
                try {
                    selectedSensorPreset = new JSONObject(preset);
                    if (selectedSensorPreset.optInt("type", -1) == Input.SensorType.thermometer2.getIntValue()) {
                        inputIndex = 3;
                    } else {
                        inputIndex = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
                    }
                } catch (JSONException e) {
                    finish();
                }
            }
        } else {
            finish();
        }

        // Steps are added in display order: an optional wire preparation step, then Connect, then
        // End.
        setupSteps = new ArrayList<>();

        // Battery watering products first need the wire cut and stripped
        if (device.isWateringProduct() && device.isBattery()) {
            // Only manufacturer types 178, 214, 222 and 26 get this extra first step, and they
            // differ only in the wire picture. Other battery watering types start directly at the
            // Connect step.
            if (device.manufacturerData.getType() == 178) {
                setupSteps.add(new SetupStep(getString(R.string.makeSureTheWireIsCutAndStripped), R.drawable.cut_and_stripped_wire_yellow, SetupStep.Action.Next));
            } else if (device.manufacturerData.getType() == 214 || device.manufacturerData.getType() == 222
                    || device.manufacturerData.getType() == 26) {
                setupSteps.add(new SetupStep(getString(R.string.makeSureTheWireIsCutAndStripped), R.drawable.cut_and_stripped_wire_blue, SetupStep.Action.Next));
            }
        }

        // Watering products get a generic prompt; other products name the input as inputIndex+1,
        // so index 0 shows input 1. getSetupImage may return 0, meaning no picture.
        setupSteps.add(new SetupStep(device.isWateringProduct() ? getString(R.string.connectTheSensor) : getString(R.string.connectTheSensorToTheInputX, inputIndex+1), getSetupImage(), SetupStep.Action.Connect));
        setupSteps.add(new SetupStep(getString(R.string.congratulations), R.drawable.congratulations, SetupStep.Action.End));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current step's action decides what a press does; a Next step just advances
                // without contacting the device.
                switch (setupSteps.get(step).action) {
                    case Next:
                        ++step;
                        updateUI();
                        return;
                    // The button stays disabled until updateUI runs again. That happens on the
                    // error callback, on a disconnect event, after the write event or on a preset
                    // error.
                    case Connect:
                        enableView(button, false);
                        onClickTransmit(null);
                        return;
                    case End:
                        // If the controller view is already in the task, clear-top finishes the
                        // activities above it, this one included.
                        Intent intent = App.getControllerViewIntent(mThisActivity, device);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                }
            }
        });

        // Reset so that the disconnect message in onProductEvent is shown at most once for this
        // activity instance.
        mWarningTold = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.installation);

        // The toolbar's up arrow acts like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // The header set here is replaced in updateUI, run from onResume, by the version with the
        // step counter.
        initGUID();
    }

    /**
     * Picks the Connect-step picture from the manufacturer type. For the first group it also uses
     * inputIndex and whether the preset's sensor type is powered, per Input.isAlimentedType.
     * Returns 0 when the type is not listed or inputIndex is outside 0 to 3; updateUI then clears
     * the image and updateWiringViews hides the wiring.
     */
    private int getSetupImage() {
        switch (device.manufacturerData.getType()) {
            case 28:
            case 116:
            case 117:
            case 124:
            case 126:
                switch (inputIndex) {
                    case 0:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input0_powered;
                        }
                        else {
                            return R.drawable.lrms_setup_input0;
                        }
                    case 1:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input1_powered;
                        }
                        else {
                            return R.drawable.lrms_setup_input1;
                        }
                    case 2:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input2_powered;
                        }
                        else {
                            return R.drawable.lrms_setup_input2;
                        }
                    // Index 3 has one picture whatever the sensor type; it is the index forced for
                    // thermometer2 presets.
                    case 3:
                        return R.drawable.lrms_setup_input3;
                }
                // Reached only for an inputIndex outside 0 to 3, which falls through to the 0
                // result.
                break;
            case 26:
            case 31:
            case 32:
            case 102:
            case 110:
            case 214:
            case 222:
                return R.drawable.lrip_fl_setup_input;
            case 38:
            case 46:
            case 162:
                return R.drawable.lris_setup_input;
            case 178:
                return R.drawable.joro_setup_input;
        }

        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back. Saving inputIndex makes a restore
        // keep the same input instead of recomputing it from the cache.
        outState.putInt("inputIndex", inputIndex);
        outState.putInt("step", step);
        // Needed to rebuild the activity in onCreate
        if (selectedSensorPreset != null) {
            outState.putString("selectedSensorPreset", selectedSensorPreset.toString());
        }
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.installation));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh handler on each resume, because onPause drops the previous one.
        m_periodicTimer = new Handler();
        // Redrawing on resume also re-enables the button for the current step.
        updateUI();
    }

    @Override
    protected void onPause() {
        // Drop any pending callbacks
        m_periodicTimer.removeCallbacksAndMessages(null);
        m_periodicTimer = null;
        super.onPause();
    }


    @Override
    public void updateUI() {
        super.updateUI();

        // Shows the one-based step position, e.g. step 0 of three steps reads "(1/3)" after the
        // installation label.
        mEnteteTextView.setText(String.format("%s (%d/%d)", getString(R.string.installation), step+1, setupSteps.size()));
        // Each of the three views fades out, has its content swapped in the fade-out end callback,
        // then fades back in, so the change happens while the view is hidden. step is read when
        // each callback runs, not when updateUI is called.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(setupSteps.get(step).title);
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                if (setupSteps.get(step).image != 0) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, setupSteps.get(step).image));
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });
        animatedChange(mThisActivity, wiringLayout, new Runnable() {
            @Override
            public void run() {
                updateWiringViews();
            }
        });
        // Every action re-enables the button, which is how a failed or interrupted Connect step
        // becomes retryable. Next and Connect share the same label.
        switch (setupSteps.get(step).action) {
            case Next:
            case Connect:
                button.setText(getString(R.string.suivant));
                enableView(button, true);
                break;
            case End:
                button.setText(getString(R.string.great));
                enableView(button, true);
        }
    }

    /**
     * Shows the wire swatches only on a Connect step whose preset has a wiring array and whose
     * picture exists. Otherwise the whole wiring layout is made fully transparent rather than
     * hidden.
     */
    private void updateWiringViews() {
        if (setupSteps.get(step).action == SetupStep.Action.Connect && selectedSensorPreset.optJSONArray("wiring") != null && setupSteps.get(step).image != 0) {
            wiringLayout.setAlpha(1);
            JSONArray wires = selectedSensorPreset.optJSONArray("wiring");
            // Manage 3 wires only
            for (int i = 0; i < 3; i++) {
                // optJSONObject returns null past the end of the array or for an entry that is not
                // an object, so a preset with fewer than three wires hides the unused swatches.
                JSONObject wire = wires.optJSONObject(i);
                if (wire != null) {
                    JSONArray wireRGBA = wire.optJSONArray("rgba");
                    if (wireRGBA != null) {
                        switch (i) {
                            case 0:
                                try {
                                    // rgba holds red, green and blue at indexes 0 to 2 as 0 to 255
                                    // numbers and alpha at index 3 as a fraction. For example,
                                    // [255, 128, 0, 0.5] gives alpha (int)127.5 = 127 and colour
                                    // 255, 128, 0. If the array is too short, the exception is
                                    // logged and the swatch is still shown with its previous
                                    // background.
                                    wire1ImageView.setBackgroundColor(Color.argb((int)(255 * wireRGBA.getDouble(3)), (int)wireRGBA.getDouble(0), (int)wireRGBA.getDouble(1), (int)wireRGBA.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire1ImageView.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                try {
                                    wire2ImageView.setBackgroundColor(Color.argb((int)(255 * wireRGBA.getDouble(3)), (int)wireRGBA.getDouble(0), (int)wireRGBA.getDouble(1), (int)wireRGBA.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire2ImageView.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                try {
                                    wire3ImageView.setBackgroundColor(Color.argb((int)(255 * wireRGBA.getDouble(3)), (int)wireRGBA.getDouble(0), (int)wireRGBA.getDouble(1), (int)wireRGBA.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire3ImageView.setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        switch (i) {
                            case 0:
                                wire1ImageView.setVisibility(View.GONE);
                                break;
                            case 1:
                                wire2ImageView.setVisibility(View.GONE);
                                break;
                            case 2:
                                wire3ImageView.setVisibility(View.GONE);
                                break;
                        }
                    }
                } else {
                    switch (i) {
                        case 0:
                            wire1ImageView.setVisibility(View.GONE);
                            break;
                        case 1:
                            wire2ImageView.setVisibility(View.GONE);
                            break;
                        case 2:
                            wire3ImageView.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        } else {
            wiringLayout.setAlpha(0);
        }
    }

    /**
     * Loads a new fade_out and fade_in pair on every call, so the three calls in updateUI do not
     * share animation objects. The runnable runs between the two animations, on the main thread
     * where animation callbacks arrive.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    @Override
    public void onClickTransmit(View vw) {
            try {
                // The preset is applied to a clone, so the shared cache changes only after the
                // network update succeeds.
                final Product localCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
                // getInt and getString throw JSONException when a key is missing, which stops the
                // method before anything is sent.
                localCacheCopy.inputsData.mInputs[inputIndex].setType(Input.SensorType.fromIntValue(selectedSensorPreset.getInt("type")));
                localCacheCopy.inputsData.mInputs[inputIndex].setUnitType(Input.SensorUnit.fromIntValue(selectedSensorPreset.getInt("unit")));
                localCacheCopy.inputsData.mInputs[inputIndex].setInterval(selectedSensorPreset.getInt("interval"));
                localCacheCopy.inputsData.mInputs[inputIndex].setFunction(selectedSensorPreset.getString("expression"));
                localCacheCopy.inputsData.mInputs[inputIndex].setReverseFunction(selectedSensorPreset.getString("expressionInverse"));
                // Each of the device's outputs gets the default sensor-use flag of the new type.
                // Pressure switches also get settling times of 1 and thresholds of high 1 and low
                // 0, both raw and scaled, which suits an on/off input. A pressure sensor gets only
                // the settling times.
                for (int i=0 ; i<localCacheCopy.manufacturerData.getNbOut() ; i++) {
                    localCacheCopy.outputs.get(i).setUseSensor(localCacheCopy.inputsData.mInputs[inputIndex].getType().getDefaultUsesSensorValue());
                    if ( (localCacheCopy.inputsData.mInputs[inputIndex].getType()==Input.SensorType.pressureSwitchNO ||
                            localCacheCopy.inputsData.mInputs[inputIndex].getType()==Input.SensorType.pressureSwitchNC) ) {
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputSettlingTimeOn(1);
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputSettlingTimeOff(1);

                        localCacheCopy.inputsData.mInputs[inputIndex].setHighThresholdRawValue(1);
                        localCacheCopy.inputsData.mInputs[inputIndex].setHighThreshold(1);
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputHighRawValue(1);

                        localCacheCopy.inputsData.mInputs[inputIndex].setLowThresholdRawValue(0);
                        localCacheCopy.inputsData.mInputs[inputIndex].setLowThreshold(0);
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputLowRawValue(0);
                    } else if (localCacheCopy.inputsData.mInputs[inputIndex].getType()==Input.SensorType.pressureSensor) {
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputSettlingTimeOn(1);
                        localCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(i).setOutputSettlingTimeOff(1);
                    }
                }

                // Busy stays on until a product event, a popup path or the next updateUI takes
                // over.
                showBusy(true);
                // The first runnable runs when the network update succeeds, the second when it
                // fails.
                Networking.updateIJCModule(localCacheCopy, new Runnable() {
                    @Override
                    public void run() {
                        // updatedAt is copied onto the cache before copyFieldsTo, and the cache is
                        // saved before any write to the device starts.
                        DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                        localCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
                        // Write the name first when it changed, unless the product is reached over HTTP v2
                        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                            if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth()) {
                                configRequest();
                            } else {
                                nameRequest();
                            }
                        } else {
                            configRequest();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        // Redrawing re-enables the button so the user can retry the same step.
                        updateUI();
                    }
                });
            } catch (JSONException e) {
                // A preset with a missing or mistyped key lands here; nothing was sent and the
                // button is re-enabled.
                e.printStackTrace();
                SoundPlayer.getInstance().playSound(false);
                updateUI();
            }
    }

    /**
     * Writes the whole cached configuration to the device; onProductEvent handles the completion.
     * Nothing is sent while the device is being accessed asynchronously.
     */
    protected void configRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
    }

    /**
     * Writes only the cached name to the device, under the same asynchronous-access guard as
     * configRequest.
     */
    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        super.onProductEvent(event);
        // Events that arrive while paused, or that concern another product, are ignored after the
        // base class has handled them.
        if (!isResumed) return;
        if (!event.product.equals(device)) return;

        switch(event.type) {
            case 1:
                // The device has been disconnected
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                // A device update is handled here only when a push has been received.
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }
                updateUI();
                break;

            case 6:
                // The configuration has been written => report it and go to the next step
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);
                showBusy(false);
                // With the step list ending in Connect then End, this moves to the congratulations
                // step. For example, with three steps, step goes from 1 to 2 and the header reads
                // "(3/3)".
                ++step;
                updateUI();
                break;
        }
    }

    /**
     * One screen of the sequence: title text, a drawable resource id (0 for none) and the action
     * the button performs.
     */
    static class SetupStep {
        public String title;
        public int image;
        public Action action;
        public enum Action {
            Next,
            Connect,
            End
        }

        SetupStep(String title, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
        }
    }
}
