/*
 * Shows a dialog with two time pickers for a misting slot's start and end, switched by two radio
 * buttons, and reports the choice to the owner's Handler as a Message. Times travel as minutes
 * since midnight: the constructor's values seed the pickers in onCreate, and the OK button reads
 * the pickers back into a Bundle holding the rank, start and end. The optional remove button sends
 * the same OK code with start and end set to -1, so the receiver tells removal from a new slot by
 * those values. Cancel sends a private code with no data, and back or an outside touch cannot
 * dismiss the dialog.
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
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

public class MistingStartEndDialog extends AlertDialog
{
	/**
	 * The what value the owner's Handler receives for both OK and remove; the results are in the
	 * Message's data Bundle under the three keys below.
	 */
	public static final int MISTING_STARTEND_OK = 1397051211;
	
	/**
	 * Sent on cancel with no Bundle; it is private, so the owner sees it only as a what value
	 * other than the OK code.
	 */
	private static final int MISTING_STARTEND_CANCEL = 1397048129;

	public static final String MISTING_RANK_RESULT_KEY = "misting_rank_result";
	public static final String MISTING_START_RESULT_KEY = "misting_start_result";
	public static final String MISTING_END_RESULT_KEY = "misting_end_result";
	
	private Context mContext;
	private TimePicker mDebutTimePicker;
	private TimePicker mFinTimePicker;

	private Handler mOwnerHandler;
	
	/**
	 * Copied unchanged into every result Bundle so the owner knows which slot the reply belongs
	 * to.
	 */
	private int mRank;
	private int mDebut;
	private int mFin;
	/**
	 * Only the six-argument constructor can turn this off; the five-argument one forces it on.
	 */
	private boolean useNeutralButton;
	
	/**
	 * debut and fin are minutes since midnight; a negative value opens its picker at 00:00. This
	 * form always offers the remove button when debut is zero or more; a negative debut means unset.
	 */
	public MistingStartEndDialog(Context context, Handler handler, int rank, int debut, int fin)
	{
		super(context);
		mContext = context;
		mRank = rank;
		mDebut = debut;
		mFin = fin;
		mOwnerHandler = handler;
	
		useNeutralButton = true;
	}
	
	/**
	 * @param useNeutralButton : ajoute ou non le bouton supprimer la programmation à la boite de dialogue
	 */
	public MistingStartEndDialog(Context context, Handler handler, int rank, int debut, int fin, boolean useNeutralButton)
	{
		super(context);
		mContext = context;
		mRank = rank;
		mDebut = debut;
		mFin = fin;
		mOwnerHandler = handler;
	
		this.useNeutralButton = useNeutralButton;
	}
	
	protected void onCreate(Bundle savedInstance)
	{
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		LinearLayout dialogLayout = new LinearLayout(mContext);
		
		// The throwaway LinearLayout only lets the layout params resolve; the view is not attached
		// to it, because setView hands it to the dialog.
		final View startendView = mInflater.inflate(R.layout.misting_startend_dialog, dialogLayout, false);
		
        setIcon(0);
		startendView.setPadding(0, 50, 0, 50);
		setTitle(String.format("%s / %s", mContext.getString(R.string.debut), mContext.getString(R.string.fin)));
	    setView(startendView);
	    
	    // The buttons must be registered before super.onCreate, which builds the AlertDialog's
	    // button bar from them.
	    setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int whichButton)
	    	{
	    		Bundle bundle = new Bundle(1);
	    		bundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
	    		// Example: a picker showing 9:30 gives 9*60+30 = 570. getCurrentHour is 0–23 in
	    		// both the 12-hour and 24-hour views, so results span 0–1439.
	    		bundle.putInt(MISTING_START_RESULT_KEY, mDebutTimePicker.getCurrentHour()*60+mDebutTimePicker.getCurrentMinute());
	    		bundle.putInt(MISTING_END_RESULT_KEY, mFinTimePicker.getCurrentHour()*60+mFinTimePicker.getCurrentMinute());
	    		
	    		Message msg = Message.obtain(mOwnerHandler);
	    		msg.what = MISTING_STARTEND_OK;
	    		msg.setData(bundle);
	    		msg.sendToTarget();
	    	}
	    });
	    
	    setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int whichButton)
	    	{
	    		Message msg = Message.obtain(mOwnerHandler);
	    		msg.what = MISTING_STARTEND_CANCEL;
	    		msg.sendToTarget();
	    	}
	    });
	    
	    // The remove button needs a start of zero or more; only a negative start means unset.
	    if (mDebut >= 0 && useNeutralButton)
	    {	
	    	 setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever), new DialogInterface.OnClickListener()
	 	    {
	 	    	public void onClick(DialogInterface dialog, int whichButton)
	 	    	{
	 	    		Bundle bundle = new Bundle(1);
	 	    		bundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
	 	    		// -1 for both start and end marks removal, the same negative "unset" value the
	 	    		// constructor accepts.
	 	    		bundle.putInt(MISTING_START_RESULT_KEY, -1);
	 	    		bundle.putInt(MISTING_END_RESULT_KEY, -1);
	 	    		
	 	    		Message msg = Message.obtain(mOwnerHandler);
	 	    		msg.what = MISTING_STARTEND_OK;
	 	    		msg.setData(bundle);
	 	    		msg.sendToTarget();
	 	    	}
	 	    });
	    }
	 
		setCancelable(false);
			
		mDebutTimePicker = (TimePicker) startendView.findViewById(R.id.debutTimePicker);
		mFinTimePicker = (TimePicker) startendView.findViewById(R.id.finTimePicker);
		
		RadioButton debutButton = (RadioButton)startendView.findViewById(R.id.debutButton);
		debutButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	onClickStart();
		    }
		});
	    
		RadioButton finButton = (RadioButton)startendView.findViewById(R.id.finButton);
		finButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	onClickEnd();
		    }
		});
	    
		// Follows the device's 12/24-hour setting for display only; the values passed in and sent
		// back stay minutes since midnight.
		mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		
		if (mDebut >= 0)
		{
			// Splits minutes since midnight into the picker's fields, for example 570 gives hour 9
			// and minute 30.
			mDebutTimePicker.setCurrentHour(mDebut/60);
			mDebutTimePicker.setCurrentMinute(mDebut%60);
		}
		else
		{
			mDebutTimePicker.setCurrentHour(0);
			mDebutTimePicker.setCurrentMinute(0);
		}
		 
		if (mFin >= 0)
		{
			mFinTimePicker.setCurrentHour(mFin/60);
			mFinTimePicker.setCurrentMinute(mFin%60);
		}
		else
		{
			mFinTimePicker.setCurrentHour(0);
			mFinTimePicker.setCurrentMinute(0);
		}
		// Keeps mDebut in step with the start picker, in minutes since midnight.
		mDebutTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour)
			{
				mDebut = mDebutTimePicker.getCurrentHour()*60+mDebutTimePicker.getCurrentMinute();
			}
		});
		
		mFinTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour)
			{
				mFin = mFinTimePicker.getCurrentHour()*60+mFinTimePicker.getCurrentMinute();
			}
		});
			
		// This has to come after the setButton calls and before getButton: AlertDialog creates its
		// buttons here, and getButton returns null before that.
		super.onCreate(savedInstance);
		
		Button negativeButton = getButton(BUTTON_NEGATIVE);
		negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));	
		Button positiveButton = getButton(BUTTON_POSITIVE);
		positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
		
		// This is null when the remove button was not added (negative start or flag off), hence
		// the check.
		Button neutralButton = getButton(BUTTON_NEUTRAL);
		if (neutralButton != null)
		{
			neutralButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
		}
	}
	
	/**
	 * Shows only the start picker. INVISIBLE rather than GONE keeps the hidden picker's space, so
	 * the dialog does not resize; both pickers keep their values while hidden, and OK reads both.
	 */
	private void onClickStart()
	{
		mDebutTimePicker.setVisibility(View.VISIBLE);
		mFinTimePicker.setVisibility(View.INVISIBLE);
	}

	/**
	 * The end-side counterpart of onClickStart: shows the end picker and hides the start picker
	 * while keeping its space.
	 */
	private void onClickEnd()
	{
		mFinTimePicker.setVisibility(View.VISIBLE);
		mDebutTimePicker.setVisibility(View.INVISIBLE);
	}
	 
}
