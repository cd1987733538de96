/*
 * Lets the user pick a repeat period in days and a start day within it, using two pickers, and
 * returns both to the caller as the activity result. The first values come from intent extras.
 * When a program index was passed, updateUI refreshes them from the device cache. The period
 * picker holds the length minus one, so index 0 means a one-day period. The start-day picker's
 * maximum is kept at that index so the start day stays inside the period, and onBackPressed is the
 * only place that reads the pickers back and sets the result.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PeriodActivity extends WFBLActivity {
    private CustomNumberPicker periodLengthPicker;
    private CustomNumberPicker startDayPicker;

    /**
     * Values as received from the extras or the device cache; a length of 0 is treated as unset.
     */
    private int mPeriodLength;
    private int mSynchroDay;

    /**
     * Working values shown in the pickers: mPeriodNew is a length in days (picker index plus one)
     * and mSynchroNew is the start-day offset.
     */
    private int mPeriodNew;
    private int mSynchroNew;
    private int programIndex;

    /**
     * Labels for the start-day picker: entry i is the date i days after today, with 31 entries
     * covering indexes 0 to 30.
     */
    private String[] mDates;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_activity);

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        } );

        // Setting the toolbar title.
        TextView entete = (TextView) findViewById(R.id.enteteTextView);
        entete.setText( R.string.Periode );
        Bundle extras = getIntent().getExtras();
        mPeriodLength = extras.getInt("fr.welmevio.solemwf.periode");
        mSynchroDay = extras.getInt("fr.welmevio.solemwf.synchro");

        // -1 when the caller passes no index; updateUI then leaves the pickers as they are.
        programIndex = extras.getInt("fr.welmevio.solemwf.programIndex", -1);

        // A stored length of 0 falls back to a 2-day period starting at offset 0, which is period
        // index 1.
        if (mPeriodLength == 0)
        {
            mPeriodNew = 2;
            mSynchroNew = 0;
        }
        else
        {
            mPeriodNew = mPeriodLength;
            mSynchroNew = mSynchroDay;
        }

        periodLengthPicker = (CustomNumberPicker) findViewById( R.id.periodLengthPicker );
        startDayPicker = (CustomNumberPicker) findViewById( R.id.startDayPicker );

        periodLengthPicker.setMaxValue(30);
        periodLengthPicker.setMinValue(0);
        periodLengthPicker.setLongClickable(false);
        periodLengthPicker.setClickable(false);

        // Label i stands for a period of i+1 days; index 0 uses R.string.touslesjours and the
        // others use the plural resource with i+1 as quantity, so index 6 reads the plural for 7.
        String[] periodValues = new String[31];
        for (int i = 0; i < 31; i++)
        {
            if (i == 0)
                periodValues[i] = getString( R.string.touslesjours );
            else
                periodValues[i] = getResources().getQuantityString( R.plurals.touslesNjours, i+1, i+1 );
        }
        periodLengthPicker.setDisplayedValues(periodValues);

        startDayPicker.setMaxValue(30);
        startDayPicker.setMinValue(0);
        startDayPicker.setLongClickable(false);
        startDayPicker.setClickable(false);
        // mDates must exist before it is handed to the picker; the range is 0..30 here, so all 31
        // labels fit it.
        spawnDates();
        startDayPicker.setDisplayedValues(mDates);

        // The start day can only be chosen within the selected period length
        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Clears the labels before changing the range, then reapplies the same 31-entry
                // array; with newVal as maximum the start day runs 0..newVal, which is 0..length-1
                // for a period of newVal+1 days.
                startDayPicker.setDisplayedValues(null);
                startDayPicker.setMaxValue(newVal);
                periodLengthPicker.setWrapSelectorWheel(false);
                startDayPicker.setWrapSelectorWheel(false);
                startDayPicker.setDisplayedValues(mDates);
            }
        };
        periodLengthPicker.setOnValueChangedListener(listener);

        periodLengthPicker.setWrapSelectorWheel(false);
        startDayPicker.setWrapSelectorWheel(false);
        // setValue does not fire the change listener, so the start-day maximum is narrowed by hand
        // afterwards. The start value is set while the maximum is still 30, and shrinking the
        // maximum then clamps it. With period 7 and synchro 9, the index is 6 and the value 9, and
        // max 6 clamps the value to 6.
        periodLengthPicker.setValue(mPeriodNew - 1);
        startDayPicker.setValue(mSynchroNew);
        startDayPicker.setMaxValue(mPeriodNew - 1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Act on the view only if a push has been received
        if ( App.getInstance().pushHasBeenReceived )
        {
            handleDeviceUpdate();
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();

        // Converts back from picker indexes: period index 6 returns 7 days and start-day index 2
        // returns synchro 2. The result is set before super.onBackPressed finishes the activity.
        mPeriodNew = periodLengthPicker.getValue() + 1;
        mSynchroNew = startDayPicker.getValue();

        returnIntent.putExtra("fr.welmevio.solemwf.periode",mPeriodNew);
        returnIntent.putExtra("fr.welmevio.solemwf.synchro",mSynchroNew);
        setResult(RESULT_OK,returnIntent);
        super.onBackPressed();
    }

    /**
     * Formats 31 consecutive days from the current date in the default locale's long date style;
     * index i is today plus i days, and adding to DAY_OF_YEAR rolls over into the next month or
     * year.
     */
    private void spawnDates()
    {
        Date out;
        Calendar calendar = Calendar.getInstance();

        mDates = new String[31];

        for (int i = 0; i < 31; i++)
        {
            out = calendar.getTime();
            mDates[i] = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(out);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /** Reloads the period length and synchro day of the selected program from the device cache
     *  when its cycle type is periodic, and updates the pickers accordingly.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // Irrigation data is checked first; agricultural data is read only when irrigation data is
        // null or its program at programIndex is not of cycle 4.
        if (programIndex != -1) {
            if (DataManager.getInstance().getDeviceCache(device).irrigationData != null && DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getCycle() == 4)
            {
                mPeriodLength = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getPeriodLength();
                mSynchroDay = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getSynchroDay();

                if (mPeriodLength == 0) {
                    mPeriodNew = 2;
                    mSynchroNew = 0;
                } else {
                    mPeriodNew = mPeriodLength;
                    mSynchroNew = mSynchroDay;
                }

                //  Update picker value from received data
                periodLengthPicker.setValue(mPeriodNew - 1);
                // m.a.j max des jours dans le deuxieme picker
                startDayPicker.setMaxValue(mPeriodNew - 1);
                // Here the maximum is narrowed before setValue, so a synchro past the period is
                // clamped as it is set.
                startDayPicker.setWrapSelectorWheel(false);
                startDayPicker.setValue(mSynchroNew);
            }
            else if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null && DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getCycle() == 4)
            {
                mPeriodLength = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getPeriodLength();
                mSynchroDay = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getSynchroDay();

                if (mPeriodLength == 0)
                {
                    mPeriodNew = 2;
                    mSynchroNew = 0;
                }
                else
                {
                    mPeriodNew = mPeriodLength;
                    mSynchroNew = mSynchroDay;
                }

                //  Update picker value from received data
                periodLengthPicker.setValue(mPeriodNew - 1);
                // m.a.j max des jours dans le deuxieme picker
                startDayPicker.setMaxValue(mPeriodNew - 1);
                startDayPicker.setWrapSelectorWheel(false);
                startDayPicker.setValue(mSynchroNew);
            }
        }
    }
}
