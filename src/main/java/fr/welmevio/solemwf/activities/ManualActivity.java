/*
 * Lets the user start or stop manual watering on the current device. It can run a test over all
 * stations, run one station for a chosen duration, or run a whole stored program. Two radio menus
 * switch between a station panel and a program list, and option clicks and the two number pickers
 * write the shared fields mMenuSelected, mOptionSelected and mDuration. Every change ends in
 * updateSendAndStopButton, which enables the send and stop buttons only when the device is online
 * and the selection is complete. Commands go straight to the device object, or, when it is
 * accessed asynchronously, as a JSON "watering" object through Networking, whose callbacks play a
 * sound and clear the busy state.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.ProgramNGListAdapter;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.IrrigationData;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses device, showBusy, isResumed, mWarningTold, mThisActivity and handleDeviceUpdate from the
 * WFBLActivity superclass chain, since none of them are declared here.
 */
public class ManualActivity extends WFBLActivity {
    /**
     * Their enabled state is recomputed by updateSendAndStopButton after each selection change and
     * after each command result.
     */
    public FloatingActionButton mSendButton;
    public FloatingActionButton mStopButton;
    private RadioButton mTestButton;
    private RadioButton mProgrammeButton;
    private LinearLayout mFragmentStation;
    private ListView mFragmentProgram;
    private LinearLayout dureeView;
    private TextView mStationName;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private ProgramNGListAdapter mListAdapter;

    /**
     * 0 shows the station panel and 1 the program list; any other value leaves both menu buttons
     * unchecked in selectButton.
     */
    protected int mMenuSelected;
    /**
     * -1 means nothing is chosen. In the station menu, 0 is the all-stations test and 1 to 12 is a
     * station number. In the program menu it is the list position plus one.
     */
    protected int mOptionSelected;
    /**
     * Watering time in whole minutes, always rebuilt as 60 times the hour picker plus the minute
     * picker; hour 1 and minute 30 give 90.
     */
    private int mDuration;

    /**
     * The thirteen option buttons carry their number as an integer tag, read by optionSelected and
     * by the station-count check in initOptions; button0 is the test entry.
     */
    private RadioButton optionButton0;
    private RadioButton optionButton1;
    private RadioButton optionButton2;
    private RadioButton optionButton3;
    private RadioButton optionButton4;
    private RadioButton optionButton5;
    private RadioButton optionButton6;
    private RadioButton optionButton7;
    private RadioButton optionButton8;
    private RadioButton optionButton9;
    private RadioButton optionButton10;
    private RadioButton optionButton11;
    private RadioButton optionButton12;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_ng_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView titleText = findViewById(R.id.enteteTextView);
        titleText.setText(R.string.manuel);

        mSendButton = findViewById(R.id.sendButton);
        mStopButton = findViewById(R.id.stopButton);
        mTestButton = findViewById(R.id.testButton);
        mProgrammeButton = findViewById(R.id.programmeButton);

        mFragmentStation = findViewById(R.id.fragmentTest);
        mFragmentProgram = findViewById(R.id.fragmentProgram);
        mNumberPickerHour = findViewById(R.id.hourPicker);
        mNumberPickerMinute = findViewById(R.id.minutePicker);

        // Starts at one minute to match the minute picker being set to 1 below, so send can be
        // enabled before the pickers are touched.
        mDuration = 1;

        // The hour range runs from 0 to the device-wide maximum, and the displayed-values array
        // below has exactly one label per value in that range, as NumberPicker requires.
        mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        String[] hours = new String[IrrigationData.getMaximumDurationInHours()+1];
        for (int i = 0; i < hours.length; i++) {
            // Zero-padded labels, so 5 shows as "05".
            hours[i] = String.format(Locale.FRANCE,"%02d", i);
        }

        mNumberPickerHour.setDisplayedValues(hours);

        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // At the maximum hour the minutes are forced to 0 and locked, so the total never
                // exceeds the maximum; if the maximum were 12, moving to 12 turns 12:45 into
                // 12:00.
                if (i1 == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                }
                else {
                    mNumberPickerMinute.setMaxValue(59);
                }

                // NumberPicker.setValue does not call the minute listener, so the total is
                // recomputed here from both pickers rather than from the new hour alone.
                mDuration = 60 * mNumberPickerHour.getValue() + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        String[] minutes = new String[60];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format(Locale.FRANCE,"%02d", i);
        }

        mNumberPickerMinute.setDisplayedValues(minutes);

        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                mDuration = 60 * mNumberPickerHour.getValue() + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });
        // NumberPicker.setValue does not fire the listener just attached, so mDuration keeps the 1
        // assigned above.
        mNumberPickerMinute.setValue(1);

        // Builds the list labels. A stored non-empty name is used as is. The first
        // getMinimumProgramsToInit slots fall back to the programme string plus a letter, so index
        // 1 gets B.
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < device.irrigationData.mPrograms.length; i++) {
            String name = device.irrigationData.mPrograms[i].getName();

            if (name != null && !name.equals("")) {
                list.add(name);
            } else if (i < IrrigationData.getMinimumProgramsToInit()) {
                name = String.format("%s %s", App.getInstance().getString(R.string.programme), (char) (i + 'A'));
                list.add(name);
            } else {
                // The first unnamed program past the minimum ends the list, so programs after it
                // are not shown even if they have names.
                break;
            }
        }

        mListAdapter = new ProgramNGListAdapter(this, R.layout.custom_listitem, list);

        mFragmentProgram.setAdapter(mListAdapter);

        mFragmentProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListAdapter.setSelectedItem(i);
                mListAdapter.notifyDataSetChanged();
                // Stored one-based so that 0 never means a program; manualRunProgramRequest
                // converts it back to zero-based for JSON.
                mOptionSelected = i + 1;
                updateSendAndStopButton();
            }
        });

        optionButton0 = findViewById(R.id.button0);
        optionButton1 = findViewById(R.id.button1);
        optionButton2 = findViewById(R.id.button2);
        optionButton3 = findViewById(R.id.button3);
        optionButton4 = findViewById(R.id.button4);
        optionButton5 = findViewById(R.id.button5);
        optionButton6 = findViewById(R.id.button6);
        optionButton7 = findViewById(R.id.button7);
        optionButton8 = findViewById(R.id.button8);
        optionButton9 = findViewById(R.id.button9);
        optionButton10 = findViewById(R.id.button10);
        optionButton11 = findViewById(R.id.button11);
        optionButton12 = findViewById(R.id.button12);
        dureeView = findViewById(R.id.dureeView);
        mStationName = findViewById(R.id.stationName);

        // mMenuSelected is still its int default of 0 here, so initOptions opens the station panel
        // first.
        initOptions();
        mMenuSelected = 0;
        selectButton(mMenuSelected);

        updateSendAndStopButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies a device update that arrived while the activity was not in front.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    /**
     * Only syncs the two menu radio buttons with id; it changes no panel and no selection field.
     */
    public void selectButton(int id)
    {
        switch (id) {
            case 0:
                mTestButton.setChecked(true);
                mProgrammeButton.setChecked(false);
                break;

            case 1:
                mTestButton.setChecked(false);
                mProgrammeButton.setChecked(true);
                break;

            default:
                mTestButton.setChecked(false);
                mProgrammeButton.setChecked(false);
                break;
        }
    }

    @Override
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Resets all options through initOptions, which also hides everything except the current
     * menu's panel. It then checks the button for id and shows the duration row. An id outside 0
     * to 12, such as -1 after a deselect, hides the duration row instead.
     */
    public void selectOption(int id) {
        initOptions();

        dureeView.setVisibility(View.VISIBLE);

        switch (id) {
            case 0:
                optionButton0.setChecked(true);
                break;

            case 1:
                optionButton1.setChecked(true);
                break;

            case 2:
                optionButton2.setChecked(true);
                break;

            case 3:
                optionButton3.setChecked(true);
                break;

            case 4:
                optionButton4.setChecked(true);
                break;

            case 5:
                optionButton5.setChecked(true);
                break;

            case 6:
                optionButton6.setChecked(true);
                break;

            case 7:
                optionButton7.setChecked(true);
                break;

            case 8:
                optionButton8.setChecked(true);
                break;

            case 9:
                optionButton9.setChecked(true);
                break;

            case 10:
                optionButton10.setChecked(true);
                break;

            case 11:
                optionButton11.setChecked(true);
                break;

            case 12:
                optionButton12.setChecked(true);
                break;

            default:
                dureeView.setVisibility(View.GONE);
                break;
        }

        // Restores the id that initOptions overwrote with -1.
        mOptionSelected = id;

        if (id > 0) {
            mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
            mNumberPickerMinute.setMaxValue(59);

            // Station ids are one-based while the outputs list and the duration table are
            // zero-based, so station 3 reads outputs.get(2).
            String stationName = device.outputs.get(id - 1).getName();

            // An unnamed station falls back to the station label followed by its number, for
            // example the label plus " 3".
            if (stationName == null || stationName.equals("")) {
                stationName = getString(R.string.station) + " " + Integer.toString(mOptionSelected);
            }

            mStationName.setText(stationName);
            mStationName.setVisibility(View.VISIBLE);
            // The stored value is divided by 60 to get minutes: 5400 becomes 90 and shows as hour
            // 1, minute 30. A result of 0 is raised to 1 so send stays enabled.
            mDuration = device.irrigationData.getEUWateringDurationForStationAtIndex(id - 1)/60;
            if (mDuration == 0) {
                mDuration = 1;
            }
            mNumberPickerHour.setValue(mDuration/60);
            // Same lock as the hour listener. Because the minute maximum is set before the minute
            // value, the value is clamped to 0 when the hour is at the maximum.
            if (mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours()) {
                mNumberPickerMinute.setMaxValue(0);
            } else {
                mNumberPickerMinute.setMaxValue(59);
            }
            mNumberPickerMinute.setValue(mDuration%60);

        } else if (id == 0) { // test
            // The test always restarts at one minute, whatever was chosen before.
            mDuration = 1;
            // For these three manufacturer type codes the test is limited to 0 to 10 minutes, with
            // the hour fixed at 0.
            if (device.manufacturerData.getType() == 0xf2 || device.manufacturerData.getType() == 0xfA || device.manufacturerData.getType() == 0x12) {
                mNumberPickerHour.setMaxValue(0);
                mNumberPickerMinute.setMaxValue(10);
                mNumberPickerHour.setValue(mDuration/60);
                mNumberPickerMinute.setValue(mDuration%60);
            }
            else {
                mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
                mNumberPickerMinute.setMaxValue(59);
                mNumberPickerHour.setValue(mDuration/60);
                if (mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
                mNumberPickerMinute.setValue(mDuration % 60);
            }
            mStationName.setText(getString(R.string.allstations));
            mStationName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline disables both buttons. Online always enables stop. Send needs, in the station menu,
     * an option from 0 to 12 and a nonzero duration; in the program menu it needs a position from
     * 1 to the number of program slots. A station-menu option of -1 therefore leaves send
     * disabled.
     */
    public void updateSendAndStopButton() {
        if (device.communicationData.isOnline()) {
            if (mMenuSelected == 0 && (mOptionSelected >= 0 && mOptionSelected <= 12) && (mDuration != 0)) {
                enableView(mSendButton, true);
            }
            else if (mMenuSelected == 1) {
                if (mOptionSelected > 0 && mOptionSelected <= device.irrigationData.mPrograms.length) {
                    enableView(mSendButton, true);
                }
                else {
                    enableView(mSendButton, false);
                }
            }
            else {
                enableView(mSendButton, false);
            }
            enableView(mStopButton, true);
        }
        else {
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        }
    }

    /**
     * Clears every option button and the selection, hides all panels, then shows only the current
     * menu's panel. Callers that want an option checked must call it first, as selectOption does.
     */
    private void initOptions()
    {
        optionButton0.setChecked(false);
        optionButton1.setChecked(false);
        optionButton2.setChecked(false);
        optionButton3.setChecked(false);
        optionButton4.setChecked(false);
        optionButton5.setChecked(false);
        optionButton6.setChecked(false);
        optionButton7.setChecked(false);
        optionButton8.setChecked(false);
        optionButton9.setChecked(false);
        optionButton10.setChecked(false);
        optionButton11.setChecked(false);
        optionButton12.setChecked(false);
        mOptionSelected = -1;

        mStationName.setVisibility(View.GONE);
        dureeView.setVisibility(View.GONE);
        mFragmentStation.setVisibility(View.GONE);
        mFragmentProgram.setVisibility(View.GONE);

        if (mMenuSelected == 0) {
            mFragmentStation.setVisibility(View.VISIBLE);
            // Hides station buttons whose tag number exceeds the device's output count; with 6
            // outputs, buttons tagged 7 to 12 disappear. button0 is not in this array, so the test
            // entry stays visible.
            int maxStation = device.manufacturerData.getNbOut();

            RadioButton[] buttons = new RadioButton[12];
            buttons[0] = optionButton1;
            buttons[1] = optionButton2;
            buttons[2] = optionButton3;
            buttons[3] = optionButton4;
            buttons[4] = optionButton5;
            buttons[5] = optionButton6;
            buttons[6] = optionButton7;
            buttons[7] = optionButton8;
            buttons[8] = optionButton9;
            buttons[9] = optionButton10;
            buttons[10] = optionButton11;
            buttons[11] = optionButton12;

            for (int i = 0; i < 12; i++) {
                // Each tag must parse as an integer, or Integer.parseInt throws
                // NumberFormatException.
                Integer station = Integer.parseInt(buttons[i].getTag().toString());
                if (station > maxStation) {
                    buttons[i].setVisibility(View.GONE);
                }
                else {
                    buttons[i].setVisibility(View.VISIBLE);
                }
            }
        } else if (mMenuSelected == 1) {
            mFragmentProgram.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the option buttons' clicks. Clicking the option already selected toggles it off to
     * -1, which selectOption treats as no option.
     */
    public void optionSelected(View view)
    {
        int id = Integer.parseInt(view.getTag().toString());

        if (mOptionSelected != id) {
            mOptionSelected = id;
        } else {
            mOptionSelected = -1;
        }

        selectOption(mOptionSelected);
        updateSendAndStopButton();
    }

    /**
     * Clears the list highlight and resets the options on every menu switch, so a station choice
     * never carries into the program menu or the reverse.
     */
    public void menuSelected(View view)
    {
        int id = Integer.parseInt(view.getTag().toString());

        mListAdapter.setSelectedItem(-1);
        mListAdapter.notifyDataSetChanged();

        mMenuSelected = id;
        initOptions();
        selectButton(mMenuSelected);
        updateSendAndStopButton();
    }

    /**
     * Both buttons are disabled before dispatch. They stay disabled until an async callback or
     * onProductEvent recomputes them. Option 0 runs the test for mDuration, and options 1 to 12
     * run station option minus one.
     */
    @Override
    public void onClickTransmit(View view) {
        enableView(mSendButton, false);
        enableView(mStopButton, false);

        switch (mMenuSelected) {
            case 0:
                if (mOptionSelected >= 0 && mOptionSelected <= 12) {
                    if (mOptionSelected == 0) {
                        manualTestValvesRequest(mDuration);
                    } else {
                        manualRunValveRequest(mOptionSelected - 1, mDuration);
                    }
                }
                break;

            case 1:
                if (mOptionSelected > 0 && mOptionSelected <= device.irrigationData.mPrograms.length) {
                    manualRunProgramRequest(mOptionSelected);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stop ignores the current selection and is sent the same way whether a station, test or
     * program was started.
     */
    public void onClickStop(View view) {
        showBusy(true);
        enableView(mSendButton, false);
        enableView(mStopButton, false);
        manualStopRequest();
    }

    /**
     * index is zero-based. The direct path hands index and minutes to the device. Otherwise, index
     * 2 with 90 minutes becomes {"watering":{"action":2,"time":"01:30","station":3}}.
     */
    protected void manualRunValveRequest(int index, int minutes) {
        showBusy(true);

        // On the direct path this method leaves busy shown; in this class it is cleared by
        // onProductEvent.
        if (!device.isAsynchronouslyAccessed()) {
            device.irriManualRunValveRequest(index, minutes);
        }
        else {
            JSONObject data = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 2);
                watering.put("time", String.format(Locale.FRANCE, "%02d:%02d", minutes/60, minutes%60));
                watering.put("station", (index + 1));

                data.put("watering", watering);
            } catch (JSONException ignored) {
            }

            // Each callback plays the matching sound, clears busy and recomputes the buttons,
            // which re-enables them after onClickTransmit disabled them.
            Networking.setManualCommandToSend(device, data, new Runnable() {
                @Override
                public void run() {
                    // success.
                    SoundPlayer.getInstance().playSound(true);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // failure.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * Receives the one-based list position. The direct path passes it unchanged, while the JSON
     * path sends index - 1, so the first list entry becomes program 0.
     */
    protected void manualRunProgramRequest(int index) {
        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {
            device.irriManualRunProgramRequest(index);
        }
        else {
            JSONObject data = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 4);
                watering.put("program", index - 1);

                data.put("watering", watering);
            } catch (JSONException ignored) {
            }

            Networking.setManualCommandToSend(device, data, new Runnable() {
                @Override
                public void run() {
                    // success.
                    SoundPlayer.getInstance().playSound(true);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // failure.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * The JSON stop command carries only action 0, with no station, program or time.
     */
    protected void manualStopRequest() {
        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {
            device.irriManualStopRequest();
        }
        else {
            JSONObject data = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 0);

                data.put("watering", watering);
            } catch (JSONException ignored) {
            }

            Networking.setManualCommandToSend(device, data, new Runnable() {
                @Override
                public void run() {
                    // success.
                    SoundPlayer.getInstance().playSound(true);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // failure.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * The test JSON has a time but no station; 10 minutes is sent as "00:10".
     */
    protected void manualTestValvesRequest(int minutes) {
        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {
            device.irriManualTestValvesRequest(minutes);
        }
        else {
            JSONObject data = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 1);
                watering.put("time", String.format(Locale.FRANCE, "%02d:%02d", minutes/60, minutes%60));

                data.put("watering", watering);
            } catch (JSONException ignored) {
            }

            Networking.setManualCommandToSend(device, data, new Runnable() {
                @Override
                public void run() {
                    // success.
                    SoundPlayer.getInstance().playSound(true);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // failure.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * The superclass handles the event first, and it is ignored unless the activity is resumed and
     * the event is for this device. Type 1 clears busy, plays the failure sound, shows the
     * connection message once (guarded by mWarningTold), applies a pending push update and
     * recomputes the buttons. Type 4 plays the success sound and clears busy.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent callback) {
        super.onProductEvent(callback);
        if (!isResumed) return;
        if (callback.product.equals(device)) {
            if (callback.type == 1) {
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }
                updateSendAndStopButton();
            } else if (callback.type == 4) {
                SoundPlayer.getInstance().playSound(true);
                showBusy(false);
                updateSendAndStopButton();
            }
        }
    }

}
