/*
 * Edits one start time of an irrigation program, stored as minutes after midnight with -1 meaning
 * unset. The constructor reads the entry at the given index, and onCreate shows it in a time
 * picker that follows the device's 12- or 24-hour setting. OK writes the picked time back into the
 * program, remove writes -1, and cancel writes nothing. Every button sends the same TIME_END
 * message to the owner's handler.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;

import java.util.Locale;

public class TimeDialog extends AlertDialog {

    /**
     * Shared by every button, so the owner cannot tell which one closed the dialog and must read
     * the program again.
     */
    public static final int TIME_END = 5523789; // hex ascii TIM

    // Время старта, выбранное пользователм
    private int mCurrentStartTime = -1;

    // Поля
    private TimePicker mTimePicker;

    private Handler mOwnerHandler;

    private IrrigationProgram mProgram;

    private Context mContext;
    /**
     * Zero-based position in the program's start times; it must lie within that array, since the
     * constructor indexes it directly.
     */
    private int mNumTimeStart;

    public TimeDialog(Context context, Handler handler, IrrigationProgram program, int indexTimeStart) {

        super(context);
        mContext = context;
        mOwnerHandler = handler;
        mProgram = program;
        int[] startTimes = program.getStartTimes();
        mNumTimeStart = indexTimeStart;
        mCurrentStartTime = startTimes[indexTimeStart];
    }

    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater =
                LayoutInflater.from(mContext);
        View setLayout = inflater.inflate(R.layout.time_dialog, new LinearLayout(mContext), false);

        mTimePicker =
                setLayout.findViewById(R.id.timePicker);

        if (DateFormat.is24HourFormat(mContext)) {
            mTimePicker.setIs24HourView(true);
        }
        else {
            mTimePicker.setIs24HourView(false);
        }

        // An unset start opens at 00:00; otherwise a value of 875 shows as 14:35.
        if (mCurrentStartTime == -1) {
            mTimePicker.setCurrentHour(0);
            mTimePicker.setCurrentMinute(0);
        }
        else {
            mTimePicker.setCurrentHour(mCurrentStartTime / 60);
            mTimePicker.setCurrentMinute(mCurrentStartTime % 60);
        }

        setIcon(0);
        setLayout.setPadding(0,50,0,50);

        // The title counts from one, so index 0 reads as start 1.
        setTitle(String.format(Locale.FRANCE, "%s %d", mContext.getString(R.string.depart), mNumTimeStart + 1));

        setView(setLayout);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Converts back to minutes, e.g. 14:35 gives 875, and stores it at the same index.
                mCurrentStartTime = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();
                mProgram.setStartTimeAtIndex(mNumTimeStart, mCurrentStartTime);

                Message msg = Message.obtain(mOwnerHandler);
                msg.what = TIME_END;
                msg.sendToTarget();
            }
        });


        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = Message.obtain(mOwnerHandler);
                msg.what = TIME_END;
                msg.sendToTarget();
            }
        });

        // Remove is offered only for a start that is already set; it resets that entry to -1.
        if (mCurrentStartTime != -1) {
            setButton(BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgram.setStartTimeAtIndex(mNumTimeStart, -1);

                    Message msg = Message.obtain(mOwnerHandler);
                    msg.what = TIME_END;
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
        // Checked because the remove button is configured only when a start time was set.
        Button neutral = getButton(BUTTON_NEUTRAL);
        if (neutral != null) {
            neutral.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }

}
