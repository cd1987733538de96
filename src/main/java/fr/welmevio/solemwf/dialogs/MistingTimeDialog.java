/*
 * Lets the user pick a misting duration in minutes with hour and minute number pickers and posts
 * the result to the owner's Handler. onCreate splits the starting duration into hours and minutes,
 * and the OK button joins them back. The hour listener caps the minute picker so the total cannot
 * pass 24:00. If OK is pressed on zero, the starting duration is sent instead, so a zero reaches
 * the owner only when zero was passed in.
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

public class MistingTimeDialog extends AlertDialog
{
	/**
	 * The what value on OK; the duration in minutes is in the data Bundle under
	 * MISTING_TIME_RESULT_KEY.
	 */
	public static final int MISTING_TIME_OK = 5066575;
	private static final int MISTING_TIME_CANCEL = 5063502;

	public static final String MISTING_TIME_RESULT_KEY = "misting_time_result";
	
	private Context mContext;
	private CustomNumberPicker mNumberPickerHour;
	private CustomNumberPicker mNumberPickerMinute;
	
	/**
	 * The duration the dialog opened with, in minutes; it seeds the pickers and is the fallback
	 * when OK is pressed on 00:00.
	 */
	private int mCurrentDuration;
	
	private Handler mOwnerHandler;
	
	public MistingTimeDialog(Context context, Handler handler, int duration)
	{
		super(context);
		mContext = context;

		mCurrentDuration = duration;
		
		mOwnerHandler = handler;
	}
	
	protected void onCreate(Bundle savedInstance)
	{
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		final LinearLayout dialogLayout = new LinearLayout(mContext);
		
		final View timeView = mInflater.inflate(R.layout.misting_time_dialog, dialogLayout, false);
		
		// Example: 95 minutes gives hours 1 and minutes 95-60 = 35.
		int hours = mCurrentDuration/60;
		int minutes = mCurrentDuration-hours*60;

		mNumberPickerHour = (CustomNumberPicker)timeView.findViewById(R.id.hourPicker);
		mNumberPickerMinute = (CustomNumberPicker)timeView.findViewById(R.id.minutePicker);
		
		// The range 0–24 rather than 0–23 lets a full day be chosen: 24:00 totals 1440 minutes.
		mNumberPickerHour.setMaxValue(24);
		mNumberPickerHour.setMinValue(0);
		
		mNumberPickerHour.setLongClickable(false);
		mNumberPickerHour.setClickable(false);
		
		// One label per hour value 0–24, so the array length matches the picker's range. The fixed
		// locale keeps the labels as zero-padded two-digit numbers whatever the device's locale
		// is.
		String hoursString[] = new String [25];
		for (int i = 0; i < 25; i++)
		{
			hoursString[i] = String.format(Locale.FRANCE, "%02d", i);
		}
		mNumberPickerHour.setDisplayedValues(hoursString);
		
		mNumberPickerMinute.setMaxValue(59);
		mNumberPickerMinute.setMinValue(0);
		
		mNumberPickerMinute.setLongClickable(false);
		mNumberPickerMinute.setClickable(false);
		
		String minutesString[] = new String [60];
		for (int i = 0; i < 60; i++)
		{
			minutesString[i] = String.format(Locale.FRANCE, "%02d", i);
		}
		mNumberPickerMinute.setDisplayedValues(minutesString);
		
		mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{		
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// At 24 hours only 00 minutes is allowed, so the top total is 1440. Stepping back
				// below 24 restores the full 0–59 range.
				if (newVal == picker.getMaxValue())
				{
					mNumberPickerMinute.setMaxValue(0);
				}
				else
				{
					mNumberPickerMinute.setMaxValue(59);
				}
			}
		});

		mNumberPickerHour.setValue(hours);
		mNumberPickerMinute.setValue(minutes);
		
		// Applies the same cap for the starting value, so an initial 1440 opens at 24 hours with
		// the minutes held at 00.
		if (mNumberPickerHour.getValue() == mNumberPickerHour.getMaxValue())
		{
			mNumberPickerMinute.setMaxValue(0);
		}
		else
		{
			mNumberPickerMinute.setMaxValue(59);
		}
		
        setIcon(0);
		timeView.setPadding(0, 50, 0, 50);
		setTitle(R.string.duree);
	    setView(timeView);

	    setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int whichButton)
	    	{
	    		Bundle bundle = new Bundle(1);
	    		
	    		int duration = 60*mNumberPickerHour.getValue()+mNumberPickerMinute.getValue();

	    		// Example: with 0 hours and 00 minutes selected, the original duration is sent
	    		// back unchanged.
	    		if (duration == 0)
	    		{
	    			duration = mCurrentDuration;
	    		}
	    		
	    		bundle.putInt(MISTING_TIME_RESULT_KEY, duration);

	    		Message msg = Message.obtain(mOwnerHandler);
	    		msg.what = MISTING_TIME_OK;
	    		msg.setData(bundle);
	    		msg.sendToTarget();
	    	}
	    });
	    
	    setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int whichButton)
	    	{
	    		// Cancel carries no Bundle; the owner sees only a what value other than
	    		// MISTING_TIME_OK.
	    		Message msg = Message.obtain(mOwnerHandler);
	    		msg.what = MISTING_TIME_CANCEL;
	    		msg.sendToTarget();
	    	}
	    });
	    
		setCancelable(false);
			
		// The buttons are created here, so the getButton calls below must follow this line.
		super.onCreate(savedInstance);
		
		Button negativeButton = getButton(BUTTON_NEGATIVE);
		negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));	
		Button positiveButton = getButton(BUTTON_POSITIVE);
		positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
	}
}
