/*
 * Lets the user pick a duration as hours and minutes, bounded by 24 hours for lighting and 12
 * hours otherwise, with a floor of one minute. Two value-change listeners keep the pickers within
 * those bounds, and onCreate applies the same rules once to the starting value. OK reports the
 * total in minutes to the owner's handler under SPAN_RESULT_KEY with what set to SPAN_OK; cancel,
 * when offered, sends SPAN_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

import java.util.Locale;

public class SpanDialog extends AlertDialog {

    /**
     * Bundle key under which the OK message carries the chosen span in minutes.
     */
    public static final String SPAN_RESULT_KEY = "span_result";

    // Временно хранится результат
    private int mCurrentSpan;
    /**
     * Span as passed in, before any default is applied; zero here in lighting mode hides the
     * cancel button.
     */
    private int oldValue;
    private boolean forLighting;
    // Поля
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;

    private Handler mOwnerHandler;

    private Context mContext;
    /**
     * Highest hour the hour picker offers; reaching it locks minutes to 0, so the span never
     * exceeds this many hours.
     */
    private int mMaxSpan;

    /**
     * Written to Message.what so the owner's handler can tell OK from cancel.
     */
    public static final int SPAN_OK = 1397768527; // hex ascii ("SPAO")
    public static final int SPAN_CANCEL = 1397768515; // hex ascii ("SPAC")


    public SpanDialog(Context context, Handler handler, int currentSpan, boolean forLighting) {

        super(context);
        mContext = context;
        mOwnerHandler = handler;
        oldValue = currentSpan;
        mCurrentSpan = currentSpan;
        this.forLighting = forLighting;

        if (forLighting) {
            mMaxSpan = 24;

            // A zero lighting span opens the pickers at the 24-hour limit, which is 1440 minutes.
            if (currentSpan == 0) {
                mCurrentSpan = 24 * 60;
            }
        } else {
            mMaxSpan = 12;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater =
                LayoutInflater.from(mContext);
        View setLayout = inflater.inflate(R.layout.station_dialog, new LinearLayout(mContext), false);

        mNumberPickerHour = setLayout.findViewById(R.id.hourPicker);
        mNumberPickerMinute = setLayout.findViewById(R.id.minutePicker);

        mNumberPickerHour.setMaxValue(mMaxSpan);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        // One zero-padded label per hour from 0 to mMaxSpan inclusive, so 13 labels for a 12-hour
        // limit.
        String[] hoursToDiplay = new String[mMaxSpan + 1];

        for(int i = 0; i <= mMaxSpan; i++) {
            hoursToDiplay[i] = String.format(Locale.FRANCE, "%02d", i);
        }

        mNumberPickerHour.setDisplayedValues(hoursToDiplay);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        String[] minutesToDiplay = new String[60];

        for(int i = 0; i < 60; i++) {
            minutesToDiplay[i] = String.format(Locale.FRANCE, "%02d", i);
        }

        mNumberPickerMinute.setDisplayedValues(minutesToDiplay);

        NumberPicker.OnValueChangeListener hourChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // At the top hour the minute picker is pinned to 0 by shrinking its max; leaving
                // that hour restores 0 to 59, and moving to hour 0 with minute 0 bumps the minute
                // to 1 so the span is never zero.
                if(newVal == mMaxSpan){
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                }
                else{
                    mNumberPickerMinute.setMaxValue(59);

                    if(newVal == 0 && mNumberPickerMinute.getValue() == 0) {
                        mNumberPickerMinute.setValue(1);
                    }
                }
            }
        };

        NumberPicker.OnValueChangeListener minuteChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the one-minute floor when minutes are turned to 0 while the hour is 0.
                if(newVal == 0 && mNumberPickerHour.getValue() == 0) {
                    mNumberPickerMinute.setValue(1);
                }
            }
        };

        mNumberPickerHour.setOnValueChangedListener(hourChanged);
        mNumberPickerMinute.setOnValueChangedListener(minuteChanged);

        // Minutes are set first, while their max is still 59, then hours: 90 minutes gives 1 h 30.
        // Setting values in code does not fire the listeners, so their bound checks are repeated
        // by hand below.
        mNumberPickerMinute.setValue(mCurrentSpan % 60);
        mNumberPickerHour.setValue(mCurrentSpan / 60);

        if(mNumberPickerHour.getValue() == mMaxSpan){
            mNumberPickerMinute.setValue(0);
            mNumberPickerMinute.setMaxValue(0);
        }
        else{
            mNumberPickerMinute.setMaxValue(59);
            if(mNumberPickerHour.getValue() == 0 && mNumberPickerMinute.getValue() == 0) {
                mNumberPickerMinute.setValue(1);
            }
        }

        setIcon(0);
        setLayout.setPadding(0,50,0,50);
        setTitle(R.string.duree);
        setView(setLayout);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Total span in minutes, e.g. 2 h 15 gives 135.
                mCurrentSpan = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();

                Message msg = Message.obtain(mOwnerHandler);
                Bundle b = new Bundle(1);

                b.putInt(SPAN_RESULT_KEY, mCurrentSpan);
                msg.what = SPAN_OK;
                msg.setData(b);
                msg.sendToTarget();
            }
        });

        // In lighting mode with no previous span there is no cancel, and the dialog cannot be
        // dismissed, so the user has to confirm a span.
        if (!forLighting || oldValue != 0) {
            setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = Message.obtain(mOwnerHandler);
                    msg.what = SPAN_CANCEL;
                    msg.sendToTarget();
                }
            });
        }

        setCancelable(false);
        super.onCreate(savedInstanceState);

        Button negativeButton = getButton(BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button positive = getButton(BUTTON_POSITIVE);
        positive.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

}
