/*
 * Edits a misting interval in seconds with day, hour, minute and 30-second pickers and reports the
 * result to the owner's Handler. A zero mMaxValue, from the three-argument constructor, gives a
 * free mode with days 0..30 and hours 0..23. A non-zero one hides the day picker and splits the
 * maximum into hours, minutes and seconds. Change listeners then lower the minute and second
 * limits whenever the higher pickers sit at that maximum. onCreate seeds the pickers from the
 * current interval. OK sums them back into seconds and sends MISTING_INTERVAL_OK with the value
 * under MISTING_INTERVAL_RESULT_KEY, while Cancel sends MISTING_INTERVAL_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

import java.util.Locale;

public class MistingIntervalDialog extends AlertDialog {
    public static final int MISTING_INTERVAL_OK = 0x494F4B; // code resultat
    private static final int MISTING_INTERVAL_CANCEL = 0x494341; // code resultat

    public static final String MISTING_INTERVAL_RESULT_KEY = "misting_interval_result"; // nom du result param

    /**
     * Seconds: the value shown at start, then replaced by the picked total when OK is pressed.
     */
    private int mCurrentInterval;
    private CustomNumberPicker mNumberPickerDay;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;

    private TextView mTextViewSecs;
    private Handler mOwnerHandler;
    private Context mContext;

    private int mMaxValue; // 0 si auto, sinon si manuel

    // constructeur sans maxValue (auto)
    public MistingIntervalDialog(Context context, Handler ownerHandler, int currentInterval) {
        super(context);

        mContext = context;
        mCurrentInterval = currentInterval;
        mOwnerHandler = ownerHandler;
        mMaxValue = 0;
    }

    // constructeur avec maxValue (manuel)
    public MistingIntervalDialog(Context context, Handler ownerHandler, int currentInterval, int maxValue) {
        super(context);
        mContext = context;
        mCurrentInterval = currentInterval;
        mOwnerHandler = ownerHandler;
        mMaxValue = maxValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        View dialogLayout = factory.inflate(R.layout.misting_interval_dialog, new LinearLayout(mContext), false);

        int currentDay = 0;
        int currentHour = 0;
        int currentMinutes = 0;
        int currentSecondOver30 = 0;

        // Free mode example: 90030 s gives 1 day (86400), 1 hour (3600), 0 minutes and 30 s left,
        // which the second picker shows as index 1.
        if (mMaxValue == 0 ) { // automatique
            // on explose mCurrentInterval pour permettre de le répartir sur les valeurs des cms
            currentDay = mCurrentInterval / (24 * 60 * 60);
            currentHour = (mCurrentInterval - (currentDay*24*60*60)) / (60 * 60);
            currentMinutes = (mCurrentInterval - (currentDay*24*60*60) - (currentHour * 60 * 60)) / 60;
            currentSecondOver30 = (mCurrentInterval - (currentDay * 24 * 60 * 60) - (currentHour * 60 * 60) - (currentMinutes * 60));
        } else { // manuel
            // on explose mCurrentInterval pour permettre de le répartir sur les valeurs des cms
            currentHour = mCurrentInterval / (60 * 60);
            // Manual mode leaves currentDay at 0, so every whole hour goes to the hour picker;
            // 5430 s gives 1 h, 30 min and 30 s.
            currentMinutes = (mCurrentInterval - (currentHour * 60 * 60)) / 60;
            currentSecondOver30 = (mCurrentInterval - (currentHour * 60 * 60) - (currentMinutes * 60));
        }

        // afficher ou masquer les cms en fonction de l'origine des appels (auto/man)

        int nbHours = mMaxValue / (60 * 60);
        // Splits mMaxValue the same way with no days. In free mode all three are 0 and only the
        // manual branch reads them. A maximum of 5430 s gives nbHours 1, nbMins 30 and
        // nbSecondOver30 30.
        int nbMins = (mMaxValue - (nbHours * 60 * 60)) / 60;
        int nbSecondOver30 = (mMaxValue - (nbHours * 60 * 60) - (nbMins * 60));

        mNumberPickerDay = dialogLayout.findViewById(R.id.dayPicker);
        mNumberPickerHour = dialogLayout.findViewById(R.id.hourPicker);
        mNumberPickerMinute = dialogLayout.findViewById(R.id.minutePicker);
        mNumberPickerSecond = dialogLayout.findViewById(R.id.secondPicker);

        TextView textViewDays = dialogLayout.findViewById(R.id.textViewDays);
        TextView textViewHours = dialogLayout.findViewById(R.id.textViewHours);
        TextView textViewMins = dialogLayout.findViewById(R.id.textViewMins);
        mTextViewSecs = dialogLayout.findViewById(R.id.textViewSecs);

        // Day picker 0..30 with two-digit labels. It is still set up in manual mode, where it is
        // hidden and keeps 0.
        mNumberPickerDay.setMaxValue(30);
        mNumberPickerDay.setMinValue(0);
        mNumberPickerDay.setLongClickable(false);
        mNumberPickerDay.setClickable(false);
        String[] smallNumbersItemsDay = new String[31];
        for (int i = 0; i < 31; ++i) {
            smallNumbersItemsDay[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        mNumberPickerDay.setDisplayedValues(smallNumbersItemsDay);

        // Manual mode allows hour 24; free mode stops at 23 because whole days go to the day
        // picker.
        if (mMaxValue != 0) { // refalginage MaxValue pour heures
            mNumberPickerHour.setMaxValue(24);
            mNumberPickerHour.setMinValue(0);
            mNumberPickerHour.setLongClickable(false);
            mNumberPickerHour.setClickable(false);
            String[] smallNumbersItemsHour = new String[25];
            for (int i = 0; i < 25; ++i) {
                smallNumbersItemsHour[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerHour.setDisplayedValues(smallNumbersItemsHour);
        } else {
            mNumberPickerHour.setMaxValue(23);
            mNumberPickerHour.setMinValue(0);
            mNumberPickerHour.setLongClickable(false);
            mNumberPickerHour.setClickable(false);
            String[] smallNumbersItemsHour = new String[24];
            for (int i = 0; i < 24; ++i) {
                smallNumbersItemsHour[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerHour.setDisplayedValues(smallNumbersItemsHour);
        }

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        String[] smallNumbersItemsMin = new String[60];
        for (int i = 0; i < 60; ++i) {
            smallNumbersItemsMin[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(smallNumbersItemsMin);

        // Only two steps: index 0 shows 00 and index 1 shows 30, and the value is read back as
        // index × 30.
        mNumberPickerSecond.setMaxValue(1);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);
        String[] smallNumbersItems = new String[2];
        for (int i = 0; i < 2; ++i) {
            smallNumbersItems[i] = String.format(Locale.FRANCE, "%02d", i * 30);
        }
        mNumberPickerSecond.setDisplayedValues(smallNumbersItems);

        mNumberPickerDay.setValue(currentDay);
        mNumberPickerHour.setValue(currentHour);
        mNumberPickerMinute.setValue(currentMinutes);
        // Leftover seconds are floored to the 30-second step, so 45 gives index 1 and 15 gives
        // index 0.
        mNumberPickerSecond.setValue(currentSecondOver30 / 30);

        if (mMaxValue !=0){ // ajustage des valueChangeListeners, à initier seulement pour le cas manuel
            mNumberPickerDay.setVisibility(View.GONE);
            textViewDays.setVisibility(View.GONE);

            if( nbHours > 0) {
                mNumberPickerHour.setMaxValue(nbHours);
                // At hour nbHours the minutes are capped at nbMins, and the seconds are capped too
                // if the minutes already sit at nbMins. Any lower hour restores 59 minutes and
                // both second steps. With a maximum of 5400 s, reaching 1 h caps the minutes at
                // 30, and at 30 minutes the seconds stop at index 0.
                mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal == nbHours) {
                            mNumberPickerMinute.setMaxValue(nbMins);
                            if( mNumberPickerMinute.getValue() == nbMins)
                                mNumberPickerSecond.setMaxValue(nbSecondOver30 / 30);
                        } else {
                            mNumberPickerMinute.setMaxValue(59);
                            mNumberPickerSecond.setMaxValue(1);
                        }
                    }
                });
            } else {
                // masquer aussi les labels dédiés à ces cms
                mNumberPickerHour.setVisibility(View.GONE);
                textViewHours.setVisibility(View.GONE);
            }

            if( nbMins > 0) {
                // Seconds are capped only when the minutes and the hours both sit at the maximum.
                // So 30 min with the hour at 0, when nbHours is 1, keeps both second steps.
                mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal == nbMins && mNumberPickerHour.getValue() == nbHours) {
                            mNumberPickerSecond.setMaxValue(nbSecondOver30 / 30);
                        } else {
                            mNumberPickerSecond.setMaxValue(1);
                        }
                    }
                });
            } else if( nbHours == 0) {
                // masquer aussi les labels dédiés à ces cms
                mNumberPickerMinute.setVisibility(View.GONE);
                textViewMins.setVisibility(View.GONE);
            }

            // setValue does not fire the change listeners, so the same caps are applied once here
            // for the starting values.
            if (mNumberPickerHour.getValue() == nbHours) {
                mNumberPickerMinute.setMaxValue(nbMins);
                if( mNumberPickerMinute.getValue() == nbMins)
                    mNumberPickerSecond.setMaxValue(nbSecondOver30 / 30);
            }
        }

        setIcon(0); // cas où pas d'image
        setTitle(R.string.intervalle);

        setView(dialogLayout);

        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Bundle data = new Bundle(1);

                // Hidden pickers still count; in manual mode the day picker holds 0. Example: 0 d,
                // 2 h, 15 min and index 1 give 7200 + 900 + 30 = 8130 s.
                mCurrentInterval = mNumberPickerDay.getValue()*24*60*60 +
                                    mNumberPickerHour.getValue()*60*60 +
                                    mNumberPickerMinute.getValue()*60 +
                                    mNumberPickerSecond.getValue()*30;
                // Zero becomes 30 s, the smallest step the pickers offer.
                if( mCurrentInterval == 0 )
                    mCurrentInterval = 30; // pour eviter le ZERO qui ne serait pas coherent
                data.putInt(MISTING_INTERVAL_RESULT_KEY, mCurrentInterval);

                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_INTERVAL_OK;
                msgResult.setData(data);
                msgResult.sendToTarget();
            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_INTERVAL_CANCEL;
                msgResult.sendToTarget();
            }
        });

        // Back and outside touches are ignored, so the dialog closes through a button and the
        // owner always gets a message.
        setCancelable(false);

        // Installs the view and buttons set above; getButton returns null before this, so the text
        // colouring must follow it.
        super.onCreate(savedInstanceState);

        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
