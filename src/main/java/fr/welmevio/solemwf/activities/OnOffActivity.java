/*
 * Shows the on/off setting for one product: ON, or OFF with a duration chosen from a picker
 * (permanent, today, today and tomorrow, or 3 to 15 days), and sends that choice to the device.
 * onCreate wires the views and fills the picker. setOnOff then loads the stored off state from the
 * status data for the device type: master valve or agricultural station (both addressed by an
 * index from the intent), or irrigation. updateSendButton shows the send button only for a pending
 * OFF value worth sending. onClickTransmit goes through demo emulation or an optional confirmation
 * popup, then manualOnRequest or manualOffRequest, which call the device directly or queue a JSON
 * command through Networking. Product events received on the main thread end the busy state and
 * refresh the screen.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class OnOffActivity extends WFBLActivity {
    private FloatingActionButton mSendButton;
    private RadioGroup           mOnOffRadioGroup;
    private CustomNumberPicker   mPicker;

    // Picker labels indexed by picker position; index 0 is permanent off, and every other index is
    // also the number of days it stands for.
    String[]                     mOffDays;
    // Runs parallel to mOffDays: index 0 holds the permanent marker, and index i holds i for i
    // from 1 to 15.
    int[]                        mOffDaysValues;

    // Pending state to send: 0 means ON, the permanent marker (255) means off with no end, and 1
    // to 15 means off for that many days. It is compared with the stored off state to decide
    // whether the send button is shown.
    int mOffStateNew;
    private int permanent;
    // Station index read from the "indice" extra for agricultural and master-valve devices; it
    // stays -1 for the other device types.
    int indiceStation = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoff_ng_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView enteteTV = findViewById(R.id.enteteTextView);
        enteteTV.setText(getString(R.string.on)+" / "+getString(R.string.off));

        // Agricultural and master-valve screens act on a single station, so they need the index
        // passed by the caller; without extras the activity is finished.
        if (device.isAgricultural() || device.isMasterValve()) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                indiceStation = getIntent().getExtras().getInt("indice");
            } else {
                finish();
            }
        }

        // Must be set before populateOffDays, which copies it into index 0, and before setOnOff
        // and the click handlers compare against it.
        permanent = 255;
        mSendButton = findViewById(R.id.sendButton);

        mOnOffRadioGroup = findViewById(R.id.onOffRadioGroup);

        RadioButton onRadioButton = findViewById(R.id.onRadioButton);
        RadioButton offRadioButton = findViewById(R.id.offRadioButton);

        onRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choosing ON clears any off duration, hides the picker and, when the device is
                // online, sends the command at once instead of waiting for the send button.
                mOffStateNew = 0;

                mPicker.setVisibility(View.INVISIBLE);

                updateSendButton();

                if (device.communicationData.isOnline()) {
                    onClickTransmit(null);
                }
            }
        });

        offRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Coming from ON, OFF defaults to permanent. Because 255 lies outside the picker
                // range 0..15, permanent is displayed as picker index 0.
                if (mOffStateNew == 0) {
                    mOffStateNew = permanent;
                }

                if (mOffStateNew != permanent) {
                    mPicker.setValue(mOffStateNew);
                } else {
                    mPicker.setValue(0);
                }
                mPicker.setVisibility(View.VISIBLE);

                updateSendButton();
            }
        });

        mPicker = findViewById(R.id.offDaysPicker);

        populateOffDays();

        // The range 0..15 matches the 16 labels, so the picker position is the day count, except
        // position 0, which means permanent.
        mPicker.setMaxValue(mOffDays.length - 1);
        mPicker.setMinValue(0);
        mPicker.setLongClickable(false);
        mPicker.setClickable(false);
        mPicker.setDisplayedValues(mOffDays);
        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                handleListClick(newVal);
            }
        });

        // The picker range must already be set here, because setOnOff calls setValue with the
        // stored day count.
        setOnOff();

        updateSendButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app-wide push flag is set, the device update handler runs again on return to
        // this screen.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

  protected void setOnOff() {
      // Defaults to ON. A nonzero stored off state selects OFF and shows the picker at that day
      // count, or at index 0 for 255. Example: stored 3 shows OFF with the picker on 3 days;
      // stored 255 shows OFF with the picker on permanent.
      int _id = R.id.onRadioButton;
      if (device.isMasterValve()){
          // Master valves keep one off state per station, read with indiceStation.
          if(device.masterValveStatusData.getOffState(indiceStation)==0){
              mPicker.setVisibility(View.INVISIBLE);
          }else{
              mPicker.setVisibility(View.VISIBLE);
              mOffStateNew=device.masterValveStatusData.getOffState(indiceStation);
              if(mOffStateNew!=permanent) {
                  mPicker.setValue(mOffStateNew);
              }else{
                  mPicker.setValue(0);
              }
              _id = R.id.offRadioButton;

          }

      }else if (device.isAgricultural()) {
          // Agricultural devices also keep one off state per station.
          if(device.agriculturalStatusData.getOffState(indiceStation)==0){
            mPicker.setVisibility(View.INVISIBLE);
          }else{
            mPicker.setVisibility(View.VISIBLE);
            mOffStateNew=device.agriculturalStatusData.getOffState(indiceStation);
            if(mOffStateNew!=permanent) {
                mPicker.setValue(mOffStateNew);
            }else{
                mPicker.setValue(0);
            }
              _id = R.id.offRadioButton;

        }

      } else {
          // Irrigation devices keep a single off state with no station index.
          if(device.irrigationStatusData.getOffState()==0){
             mPicker.setVisibility(View.INVISIBLE);
          }else{
              mPicker.setVisibility(View.VISIBLE);

              mOffStateNew = device.irrigationStatusData.getOffState();
              if(mOffStateNew!=permanent) {
                  mPicker.setValue(mOffStateNew);
              }else{
                  mPicker.setValue(0);
              }

              _id = R.id.offRadioButton;
          }
      }

        // RadioGroup.check does not fire the buttons' click listeners, so refreshing the screen
        // here never sends a command.
        mOnOffRadioGroup.check(_id);

    }

    // Maps a picker position to the pending off state: position 0 becomes permanent (255), and any
    // other position is used as the day count. Example: position 5 gives 5; position 0 gives 255,
    // and the picker is set back to 0.
    private void handleListClick(int newVal) {
        if (newVal == 0) {
            mOffStateNew = permanent;
        } else {
            mOffStateNew = newVal;
        }

        if (mOffStateNew != permanent) {
            mPicker.setValue(mOffStateNew);
        } else {
            mPicker.setValue(0);
        }

        updateSendButton();
    }

    private void populateOffDays() {
        mOffDays = new String[16];      // permanent + 2 days + 13 days = 16 entries
        mOffDaysValues = new int[16];

        // Index 0 pairs the permanent label with the 255 marker, so permanent must already be
        // assigned when this runs.
        mOffDays[0] = getString(R.string.off) + " " + getString(R.string.permanent);
        mOffDaysValues[0] =  permanent;

        mOffDays[1] = getString(R.string.off) + " - " + getString(R.string.today);
        mOffDaysValues[1] = (0x01);
        mOffDays[2] = getString(R.string.off) + " - " + getString(R.string.todayAndTomorrow);
        mOffDaysValues[2] = (0x02);

        // Fills positions 3 to 15 with "off N days" labels, whose value is the position itself.
        // Example: i = 7 gives the value 7 and a label built from 7 and the days string.
        for (int i = 3; i <= 15; i++) {
            mOffDays[i] = getString(R.string.off)
                    + " " + String.format(Locale.FRANCE, "%d %s", i, getString(R.string.jours));
            mOffDaysValues[i] = (i);
        }
    }

    // Shows the button only for an OFF choice (mOffStateNew > 0), because ON is sent straight from
    // its own click. getCheckedRadioButtonId returns -1 when no button is checked, which also
    // hides it. Example: stored 255 and the user picks 4 days, so 4 differs from 255 and the
    // button appears.
    protected void updateSendButton() {
        int checked = mOnOffRadioGroup.getCheckedRadioButtonId();
        if (device.isMasterValve()){
            if ((checked >= 0) && (mOffStateNew!=device.masterValveStatusData.getOffState(indiceStation)) && (mOffStateNew>0)) {
                mSendButton.setVisibility(View.VISIBLE);
            } else {
                mSendButton.setVisibility(View.INVISIBLE);
            }
        }else if (!device.isAgricultural() && !device.isMasterValve()) {
            // For irrigation devices reached asynchronously, the button appears even when the
            // value equals the stored one. For directly accessed devices it must differ.
            if ((checked >= 0)
                    && (mOffStateNew > 0)
                    && (device.isAsynchronouslyAccessed() || (mOffStateNew != device.irrigationStatusData.getOffState()))){
                mSendButton.setVisibility(View.VISIBLE);
            } else {
                mSendButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if ((checked >= 0)
                    && (mOffStateNew != device.agriculturalStatusData.getOffState(indiceStation))
                    && (mOffStateNew > 0)) {
                mSendButton.setVisibility(View.VISIBLE);
            } else {
                mSendButton.setVisibility(View.INVISIBLE);
            }
        }

        // Only a visible button is enabled or disabled, and that follows the online state; a
        // hidden button keeps whatever enabled state it had.
        if (mSendButton.getVisibility() == View.VISIBLE) {
            if (device.communicationData.isOnline())
                enableView(mSendButton, true);
            else enableView(mSendButton, false);
        }
    }

    @Override
    public void onClickTransmit(View pView) {

        // The button stays disabled until a later updateSendButton call enables it again, for
        // example through updateUI after a product event or the demo callback.
        enableView(mSendButton, false);

        // The direction comes from the checked radio button, not from mOffStateNew, which is used
        // only as the OFF duration.
        if (mOnOffRadioGroup.getCheckedRadioButtonId()==R.id.onRadioButton) {
            // ON
            if (device.isDemo()) {
                App.getInstance().getInfoManager().showProgress(this);
                // Demo mode waits 2000 ms, writes the new state into the local status data and
                // plays the success sound, without any device traffic.
                emulateCommunication(2000, new Runnable() {

                    @Override
                    public void run() {
                        setDemoOffState(0);

                        SoundPlayer.getInstance().playSound(true);
                        updateSendButton();
                    }
                });
            } else {
                // Devices used by an agricultural module group need the user's confirmation first.
                // Cancelling checks OFF again and then rebuilds the screen from the stored state.
                if (device.isUsedByAgriculturalModuleGroup()) {
                    showConfirmManualCommandPopup(new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showProgress(mThisActivity);
                            manualOnRequest();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            mOnOffRadioGroup.check(R.id.offRadioButton);
                            updateUI();
                        }
                    });
                } else {
                    App.getInstance().getInfoManager().showProgress(mThisActivity);
                    manualOnRequest();
                }
            }

        } else {
            // OFF
            if (device.isDemo()) {
                emulateCommunication(2000, new Runnable() {

                    @Override
                    public void run() {
                        setDemoOffState(mOffStateNew);

                        SoundPlayer.getInstance().playSound(true);
                        updateSendButton();
                    }
                });

            } else {
                // Same confirmation as for ON; cancelling here puts the radio back to ON before
                // the screen is rebuilt from the stored state.
                if (device.isUsedByAgriculturalModuleGroup()) {
                    showConfirmManualCommandPopup(new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showProgress(mThisActivity);
                            manualOffRequest(mOffStateNew);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            mOnOffRadioGroup.check(R.id.onRadioButton);
                            updateUI();
                        }
                    });
                } else {
                    App.getInstance().getInfoManager().showProgress(mThisActivity);
                    manualOffRequest(mOffStateNew);
                }

            }

        }

    }

    // Only toggles the enabled flag and does nothing else to the view.
    @Override
    public void enableView(View v, boolean pEnable) {
        v.setEnabled(pEnable);
    }

    // Demo mode writes the new off state into the status data that matches the device type.
    private void setDemoOffState(int offState) {
        if (device.isMasterValve()) {
            device.masterValveStatusData.setOffState(indiceStation, offState);
        } else if (device.isAgricultural()) {
            device.agriculturalStatusData.setOffState(indiceStation, offState);
        } else {
            device.irrigationStatusData.setOffState(offState);
        }
    }

    // Sends ON for the current device type. Synchronous devices are called directly; asynchronous
    // ones get a JSON status command. Example for master valve station 2:
    // {"pump":[{"index":2,"rainDelay":0,"state":1}]}.
    protected void manualOnRequest() {
        if(device.isMasterValve()) {
            if (!device.isAsynchronouslyAccessed()) {
                device.masterValveStateOn(indiceStation);
            } else {
                JSONObject data = new JSONObject();
                JSONArray state = new JSONArray();
                JSONObject array = new JSONObject();
                try {
                    array.put("index", indiceStation);
                    array.put("rainDelay", 0);
                    array.put("state", 1);
                    state.put(array);
                    data.put("pump", state);

                } catch (JSONException ignored) {

                }
                // Success and failure callbacks both clear the busy state; only the sound played
                // tells the two outcomes apart.
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }

        }

        else if (device.isAgricultural()) {
            if (!device.isAsynchronouslyAccessed()) {
                // The direct agricultural call takes indiceStation + 1, while the JSON command
                // below sends the index unchanged.
                device.agriStateOn(indiceStation + 1);
            } else {
                JSONObject data = new JSONObject();
                JSONArray state = new JSONArray();
                JSONObject array = new JSONObject();
                try {
                    array.put("index", indiceStation);
                    array.put("rainDelay", 0);
                    array.put("state", 1);
                    state.put(array);
                    data.put("ag", state);

                } catch (JSONException ignored) {

                }
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }
        } else {
            if (!device.isAsynchronouslyAccessed()) {
                device.irriStateOn();
            } else {
                // Irrigation has a single state, so the payload is an object rather than an array:
                // {"watering":{"state":1}}.
                JSONObject data = new JSONObject();
                JSONObject array = new JSONObject();
                try {
                    array.put("state", 1);
                    data.put("watering", array);

                } catch (JSONException ignored) {

                }
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }
        }

    }

    // rainDelay is the pending off state: 1 to 15 days or 255 for permanent. The master-valve and
    // agricultural paths pass it through unchanged.
    protected void manualOffRequest(int rainDelay) {

        if(device.isMasterValve()) {
            if (!device.isAsynchronouslyAccessed()) {
                device.masterValveStateOff(indiceStation, rainDelay);
            } else {
                JSONObject data = new JSONObject();
                JSONArray state = new JSONArray();
                JSONObject array = new JSONObject();
                try {
                    array.put("index", indiceStation);
                    array.put("rainDelay", rainDelay);
                    array.put("state", 0);
                    state.put(array);
                    data.put("pump", state);

                } catch (JSONException ignored) {

                }
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }

        }
        else if (device.isAgricultural()) {
            if (!device.isAsynchronouslyAccessed()) {
                // Same offset as for ON: the direct call uses indiceStation + 1 and the JSON keeps
                // indiceStation.
                device.agriStateOff(indiceStation + 1, rainDelay);
            } else {
                JSONObject data = new JSONObject();
                JSONArray state = new JSONArray();
                JSONObject array = new JSONObject();
                try {
                    array.put("index", indiceStation);
                    array.put("rainDelay", rainDelay);
                    array.put("state", 0);
                    state.put(array);
                    data.put("ag", state);

                } catch (JSONException ignored) {

                }
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }

        } else {
            if (!device.isAsynchronouslyAccessed()) {
                device.irriStateOff(rainDelay);
            } else {
                JSONObject data = new JSONObject();
                JSONObject array = new JSONObject();
                try {
                    array.put("state", 0);

                    // In the asynchronous irrigation command, permanent (255) becomes rainDelay 0
                    // together with state 0. Example: 255 gives
                    // {"watering":{"state":0,"rainDelay":0}}, and 5 gives rainDelay 5.
                    if (rainDelay == 255) {
                        array.put("rainDelay", 0);
                    }else{
                        array.put("rainDelay", rainDelay);
                    }
                    data.put("watering", array);

                } catch (JSONException ignored) {

                }
                Networking.setStatusCommandToSend(device, data, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                    }
                });
            }
        }

    }

    // setOnOff runs first because updateSendButton reads the checked radio button and
    // mOffStateNew, which setOnOff may change.
    @Override
    public void updateUI() {
        setOnOff();
        updateSendButton();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent pEvent) {
        super.onProductEvent(pEvent);

        // Events are ignored while the screen is not resumed or when they concern another product.
        if (!isResumed) return;
        if (!pEvent.product.equals(device)) return;

        switch (pEvent.type) {
        // Type 1 plays the failure sound, clears the busy state and shows the connectperdue
        // message. mWarningTold keeps that message to a single display. Then the screen is
        // refreshed, after the device update handler if a push was received.
        case 1:
            SoundPlayer.getInstance().playSound(false);
            showBusy(false);

            if (!mWarningTold) {
                App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                mWarningTold = true;
            }
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate();
            }

            updateUI();
            break;

        // Type 4 only plays the success sound and clears the busy state, without refreshing the
        // screen.
        case 4:

            SoundPlayer.getInstance().playSound(true);
            showBusy(false);
            break;

        default:
            break;
        }
    }
}
