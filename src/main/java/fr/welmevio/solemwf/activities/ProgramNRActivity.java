/*
 * Shows and edits one irrigation program of the cached device: a two-row section for its cycle and
 * watering duration, and a list of its start times. It always opens on program 0 with the program
 * selector hidden. Most cycle choices from the cycle dialog are applied at once, but items 0 and 4
 * open WeekActivity or PeriodActivity, and the proposed cycle is only committed with the returned
 * days or period when that activity returns RESULT_OK. The duration is written to the device cache
 * for station 0, and start times are edited through TimeDialog, which posts back to
 * mButtonHandler. After each change, showValues redraws both lists, and updateUI re-reads the
 * program from the cache.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.adapters.ProgramStartTimesListAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.dialogs.TimeDialog;

import java.util.ArrayList;
import java.util.Locale;

public class ProgramNRActivity extends WFBLActivity
{

    /**
     * Only a message whose what equals 5523789 redraws the lists; any other message is ignored.
     */
    protected Handler       mButtonHandler = new Handler()
                                            {
                                                @Override
                                                public void handleMessage( Message msg )
                                                {
                                                    // response sent by the time dialog
                                                    if ( msg.what == 5523789 )
                                                    {
                                                        showValues();
                                                    }
                                                }
                                            };

    /**
     * The cycle index picked in the cycle dialog. It is kept until WeekActivity or PeriodActivity
     * returns, so the launch methods can compare it with the program's current cycle and
     * onActivityResult can apply it on RESULT_OK.
     */
    private int                    mProposedCycle;

    // Views
    private Section1Adapter             mSection1Adapter;
    private ProgramStartTimesListAdapter mListAdapter;
    private CycleAdapter mCycleAdapter;

    /**
     * An index into the cache's mPrograms. onCreate sets it to 0, onClickPgm sets it to -1 when
     * the selected program is clicked again, and updateUI falls back to program 0 while it is -1.
     */
    private int mPgmSelection;
    /**
     * The program both adapters display. onClickPgm and updateUI replace it, and cycle choices and
     * activity results change it in place.
     */
    private IrrigationProgram mPgmCurrent;

    private NonScrollableListView mTimesListView;        // the list

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to know which
     * screen returned.
     */
    static final int                    WEEK_ACTIVITY     = 2;
    static final int                    PERIOD_ACTIVITY   = 3;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.program_nr_activity );

        // Toolbar
        Toolbar tb = findViewById( R.id.toolbar );
        setSupportActionBar( tb );
        if ( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }

        tb.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                onBackPressed();
            }
        } );

        TextView tvEntete = findViewById( R.id.enteteTextView );
        View gPS = findViewById( R.id.programSelection );

        tvEntete.setText( R.string.programme );
        // The program selector is hidden, so this screen stays on the program chosen just below.
        gPS.setVisibility( View.GONE );
        mPgmSelection = 0;
        mPgmCurrent = DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ mPgmSelection ];

        ArrayList< String > lstTxtCycle = new ArrayList<>();
        // Cycle titles are resource names, and each is resolved to its localized string. List
        // positions therefore match the cycle indices that onClickCycle receives.
        ArrayList< String > lstTxtCycleSrc = mPgmCurrent.getCycleTitles();

        for ( int i = 0 ; i < lstTxtCycleSrc.size() ; i++ )
        {
            lstTxtCycle.add( getStringResourceByName( lstTxtCycleSrc.get( i ) ));
        }

        mCycleAdapter = new CycleAdapter( this, R.layout.solemwf_dropdown_item, lstTxtCycle );

        NonScrollableListView lS1 = findViewById( R.id.section1 );
        // A null message list is passed because the adapter overrides getCount to return 2 and
        // builds both rows itself in getView.
        mSection1Adapter = new Section1Adapter( this, R.layout.custom_listitem, mPgmCurrent, null );

        lS1.setAdapter( mSection1Adapter );
        lS1.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // Position 0 is the cycle row and position 1 is the duration row, in the same
                // order that Section1Adapter.getView draws them.
                switch ( position )
                {
                    case 0:
                        onClickCycle( null );
                        break;

                    case 1:
                        showDureeDialog();
                        break;
                }
            }
        } );

        mTimesListView = findViewById( R.id.timesListView );
        mTimesListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                handleListClick( position );
            }
        } );

        // The adapter holds the current program's start times; a tapped row opens TimeDialog for
        // that position through handleListClick.
        mListAdapter = new ProgramStartTimesListAdapter( this, R.layout.program_listitem, mPgmCurrent.getStartTimes() );
        mTimesListView.setAdapter( mListAdapter );

        showValues();
    }

    /**
     * Builds an hour picker and a minute picker for station 0's watering duration, capped at
     * getMaximumDurationInHours hours. On Valider it writes the total back in seconds, so 1 h 30
     * becomes 1*3600 + 30*60 = 5400.
     */
    private void showDureeDialog()
    {
        final LayoutInflater inflater = LayoutInflater.from( mThisActivity );
        final View           dialog = inflater.inflate( R.layout.station_dialog, new LinearLayout( mThisActivity ), false );
        final CustomNumberPicker numberPickerHour = dialog.findViewById( R.id.hourPicker );
        final CustomNumberPicker numberPickerMinute = dialog.findViewById( R.id.minutePicker );

        numberPickerHour.setMaxValue( IrrigationData.getMaximumDurationInHours () );
        numberPickerHour.setMinValue( 0 );
        numberPickerHour.setLongClickable( false );
        numberPickerHour.setClickable( false );
        // One slot more than the maximum, because hours run from 0 to the maximum inclusive and
        // the displayed values must cover every value in the picker's range.
        String[] doubleDigitArrayH = new String[ IrrigationData.getMaximumDurationInHours () +1 ];

        for ( int i = 0 ; i < doubleDigitArrayH.length ; i++ )
        {
            // Two-digit labels, so 5 shows as "05".
            doubleDigitArrayH[ i ] = String.format( Locale.FRANCE,"%02d" , i );
        }

        numberPickerHour.setDisplayedValues( doubleDigitArrayH );


        numberPickerMinute.setMaxValue( 59 );
        numberPickerMinute.setMinValue( 0 );
        numberPickerMinute.setLongClickable( false );
        numberPickerMinute.setClickable( false );
        String[] doubleDigitArrayM = new String[ 60 ];

        for ( int i = 0 ; i < doubleDigitArrayM.length; i++ )
        {
            doubleDigitArrayM[ i ] =  String.format( Locale.FRANCE,"%02d" , i );
        }

        numberPickerMinute.setDisplayedValues( doubleDigitArrayM );


        // A listener that does nothing, attached to the minute picker.
        NumberPicker.OnValueChangeListener onValChangeListener = new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal )
            {
            }
        };

        numberPickerHour.setOnValueChangedListener( new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal )
            {
                // When the maximum hour is picked, the minute range shrinks to 0 so the total
                // cannot go past the maximum duration. Any other hour brings back 0..59.
                if ( newVal == IrrigationData.getMaximumDurationInHours () )
                {
                    numberPickerMinute.setValue( 0 );
                    numberPickerMinute.setMaxValue( 0 );

                }
                else
                {
                    numberPickerMinute.setMaxValue( 59 );
                }
            }
        } );

        numberPickerMinute.setOnValueChangedListener( onValChangeListener );

        // Stored seconds are turned into whole hours, so 5400 / 3600 = 1.
        numberPickerHour.setValue( DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )/3600 );
        // The minute range is set from the initial hour before the minute value is set below, so
        // that value is placed within the matching range.
        if ( numberPickerHour.getValue () == IrrigationData.getMaximumDurationInHours () )
        {
            numberPickerMinute.setMaxValue( 0 );
        }
        else
        {
            numberPickerMinute.setMaxValue( 59 );
        }

        // The leftover seconds become minutes: 5400 % 3600 = 1800, and 1800 / 60 = 30.
        numberPickerMinute.setValue( DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )%3600/60 );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.duree );
        builder.setView( dialog );

        builder.setNegativeButton( R.string.annuler, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {

            }
        } );
        builder.setPositiveButton( R.string.valider, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
                // Hours and minutes are turned back into seconds and stored for station 0 under
                // the selected program index. The duration row is then redrawn from the cache.
                DataManager.getInstance().getDeviceCache( device ).irrigationData.setEUProgramForStationAtIndex( 0, numberPickerHour.getValue()*3600 + numberPickerMinute.getValue()*60, mPgmSelection );

                mSection1Adapter.notifyDataSetChanged();
            }
        } );
        // The dialog's buttons exist only after show(), so they are coloured after this call.
        AlertDialog ad = builder.show();

        Button        button;

        button = ad.getButton( DialogInterface.BUTTON_NEGATIVE );
        button.setTextColor( ContextCompat.getColor( this, R.color.welmevio_green ) );

        button = ad.getButton( DialogInterface.BUTTON_POSITIVE );
        button.setTextColor( ContextCompat.getColor( this, R.color.welmevio_green ) );

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        showValues();

        // If the app has recorded a received push, the base activity's handleDeviceUpdate runs
        // after the local redraw.
        if ( App.getInstance().pushHasBeenReceived )
              handleDeviceUpdate();
    }

    /*
     * Click dans zone programme
     */
    public void onClickPgm( View v )
    {

        // Maps the clicked radio button to a program index; any id other than a or b counts as
        // program 2. Clicking the program that is already selected sets the selection to -1, and
        // mPgmCurrent and the start-times list stay unchanged.
        int newPgm;
        int id = v.getId();

        if ( id == R.id.aRadioButton )
        {
            newPgm = 0;
        }
        else if ( id == R.id.bRadioButton )
        {
            newPgm = 1;
        }
        else
        {
            newPgm = 2;
        }

        if ( mPgmSelection == newPgm )
        {
            mPgmSelection = -1;
        }
        else
        {
            mPgmSelection = newPgm;
            mPgmCurrent = DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ mPgmSelection ];
            mListAdapter.setTimes( mPgmCurrent.getStartTimes() );
        }
        showValues();
    }

    /*
     * Click dans zone cycle :
     * afficher une boite de selection du cycle
     */
    public void onClickCycle( View v )
    {
        // The adapter is told the current cycle before the dialog opens, so it can mark that
        // entry.
        mCycleAdapter.setCurrentCycle( mPgmCurrent.getCycle() );

        new AlertDialog.Builder( this )

                .setTitle( getString( R.string.Cycle ) )

                .setAdapter( mCycleAdapter, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int item )
                    {
                        // Stored before branching because the launch methods compare it with the
                        // current cycle and onActivityResult applies it later.
                        mProposedCycle = item;
                        if ( item == 0 )   // case for week programming
                        {
                            delayedLaunchWeekActivity();
                        }
                        else if ( item == 4 ) // case for period prog.
                        {
                            delayedLaunchPeriodActivity();
                        }
                        else // case for other case
                        {
                            // Cycles that need no extra screen are set on the program at once.
                            mPgmCurrent.setCycle( item );
                        }

                        // For items 0 and 4 the program's cycle has not changed yet, so this
                        // redraw still shows the old cycle until the launched activity returns.
                        showValues();

                        dialog.dismiss();
                    }
                } )

                .create()
                .show();
    }

    /**
     * Looks up a string resource id by its name at runtime and returns its text.
     */
    private String getStringResourceByName( String aString )
    {
        int resId = getResources().getIdentifier( aString, "string",
                getPackageName() );
        return getString( resId );
    }

    /**
     * notifyDataSetChanged redraws the two section rows from the cache. invalidateViews makes the
     * start-time rows redraw from the adapter's current times.
     */
    private void showValues()
    {
        mSection1Adapter.notifyDataSetChanged();
        mTimesListView.invalidateViews();
    }

    /**
     * The launch is posted 10 ms later on a Handler tied to the calling thread. It therefore runs
     * after the dialog click handler has finished, including its dismiss call.
     */
    private void delayedLaunchWeekActivity()
    {
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run() // launch the activity after a short delay
            {
                launchWeekActivity();
            }
        }, 10 );
    }

    private void launchWeekActivity()
    {
        Intent intent = new Intent( ProgramNRActivity.this, WeekActivity.class );

        // When a different cycle is proposed, the fixed value 0x7F is sent. The program's stored
        // days are sent only when its current cycle is being edited again.
        if ( mProposedCycle != mPgmCurrent.getCycle() )
        {
            intent.putExtra( "fr.welmevio.solemwf.jours", 0x7F );
        }
        else
        {
            intent.putExtra( "fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays() );
        }

        // WeekActivity is told which program it is editing.
        intent.putExtra( "fr.welmevio.solemwf.programIndex", mPgmSelection );

        startActivityForResult( intent, WEEK_ACTIVITY );
        overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
    }

    private void delayedLaunchPeriodActivity()
    {
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run() // launch the activity after a short delay
            {
                launchPeriodActivity();
            }
        }, 10 );
    }

    private void launchPeriodActivity()
    {
        Intent intent = new Intent( ProgramNRActivity.this, PeriodActivity.class );

        // A newly proposed period cycle starts with period and synchro at 0; otherwise the
        // program's current values are passed for editing.
        if ( mProposedCycle != mPgmCurrent.getCycle() )
        {
            intent.putExtra( "fr.welmevio.solemwf.periode", 0 );
            intent.putExtra( "fr.welmevio.solemwf.synchro", 0 );
        }
        else
        {
            intent.putExtra( "fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength() );
            intent.putExtra( "fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay() );
        }
        intent.putExtra( "fr.welmevio.solemwf.programIndex", mPgmSelection );

        startActivityForResult( intent, PERIOD_ACTIVITY );
        overridePendingTransition( R.anim.slide_in, R.anim.slide_out );

    }

    /**
     * TimeDialog edits the start time at this position on mPgmCurrent and reports back through
     * mButtonHandler, which redraws the list.
     */
    private void handleListClick( int position )
    {
        TimeDialog timeDialog = new TimeDialog( this, mButtonHandler, mPgmCurrent, position );
        timeDialog.show();
    }

    /**
     * The proposed cycle is committed only on RESULT_OK, together with the returned extras
     * (defaulting to 0). A cancelled or other result leaves the program as it was.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {

        super.onActivityResult( requestCode, resultCode, data );

        switch ( requestCode )
        {
            case PERIOD_ACTIVITY:
            {
                if ( resultCode == RESULT_OK )
                {
                    mPgmCurrent.setCycle( mProposedCycle );

                    int synchroDay = data.getIntExtra( "fr.welmevio.solemwf.synchro", 0 );
                    int periodLength = data.getIntExtra( "fr.welmevio.solemwf.periode", 0 );

                    mPgmCurrent.setPeriodLength( periodLength );
                    mPgmCurrent.setSynchroDay( synchroDay );
                    showValues();
                }
            }
            break;

            case WEEK_ACTIVITY:
            {
                if ( resultCode == RESULT_OK )
                {
                    mPgmCurrent.setCycle( mProposedCycle );

                    int weekdays = data.getIntExtra( "fr.welmevio.solemwf.jours", 0 );
                    mPgmCurrent.setWeekDays( weekdays );
                    showValues();
                }
            }
            break;
        }

    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // While nothing is selected (-1), program 0 is shown, so the array index is never
        // negative.
        if ( mPgmSelection == -1 )
        {
            mPgmCurrent = DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ 0 ];
        }
        else
        {
            mPgmCurrent = DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ mPgmSelection ];
        }

        // The section adapter keeps its own reference to the program, so it must be pointed at the
        // re-read object or it would keep drawing the old one.
        mSection1Adapter.mProgram = mPgmCurrent;
        mListAdapter.setTimes( mPgmCurrent.getStartTimes() );
        showValues();
    }

    /**
     * Two-row adapter for the cycle and duration rows. It uses a view holder kept in the row tag
     * and reads the duration straight from the device cache on each draw.
     */
    private class Section1Adapter extends ArrayAdapter< String >
    {
        private Context context;

        private IrrigationProgram mProgram;

        private Section1Adapter( Context context, int textViewRes, IrrigationProgram program, ArrayList< String > messages )
        {
            super( context, textViewRes, messages );
            this.context = context;
            mProgram = program;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View row = convertView;
            Holder holder;

            // Icon, tint and title are set only when a row is first inflated. A reused row only
            // has its info text refreshed.
            if ( row == null )
            {
                LayoutInflater inflater = ( ( Activity ) context ).getLayoutInflater();

                holder = new Holder();
                row = inflater.inflate( R.layout.custom_listitem, parent, false );

                holder.ivProduct = ( ImageView ) row.findViewById( R.id.productImageView );
                holder.ivAlert = ( ImageView ) row.findViewById( R.id.alertImageView );
                holder.tvTitle = ( TextView ) row.findViewById( R.id.titleTextView );
                holder.tvInfo = ( TextView ) row.findViewById( R.id.infoTextView );

                holder.ivAlert.setVisibility( View.GONE );

                switch ( position )
                {
                    case 0:
                    {
                        holder.ivProduct.setImageResource( R.drawable.calendar );
                        // mutate() gives this view its own drawable state, so the colour filter
                        // does not change other users of the same drawable.
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter( ContextCompat.getColor( context, R.color.welmevio_green ), PorterDuff.Mode.SRC_ATOP );
                        holder.tvTitle.setText( R.string.calendar );
                        holder.tvInfo.setText( getStringResourceByName( mProgram.getCycleName() ) );
                        break;
                    }

                    case 1:
                    {
                        holder.ivProduct.setImageResource( R.drawable.clock );
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter( ContextCompat.getColor( context, R.color.welmevio_green ), PorterDuff.Mode.SRC_ATOP );
                        holder.tvTitle.setText( R.string.duree );
                        // Shows the duration as hours:minutes, so 5400 seconds displays as
                        // "01:30".
                        holder.tvInfo.setText( String.format( Locale.FRANCE, "%02d:%02d", DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )/3600, DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )%3600/60 ) );
                        break;
                    }
                }

                row.setTag( holder );
            }
            else
            {
                holder = ( Holder ) row.getTag();

                switch ( position )
                {
                    case 0:
                    {
                        holder.tvInfo.setText( getStringResourceByName( mProgram.getCycleName() ) );
                        break;
                    }

                    case 1:
                    {
                        holder.tvInfo.setText( String.format( Locale.FRANCE, "%02d:%02d", DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )/3600, DataManager.getInstance().getDeviceCache( device ).irrigationData.getEUWateringDurationForStationAtIndex( 0 )%3600/60 ) );
                        break;
                    }
                }
            }

            return row;
        }

        /**
         * The same name-to-string lookup as the activity's, done through the adapter's context.
         */
        private String getStringResourceByName( String aString )
        {
            int resId =  context.getResources().getIdentifier( aString, "string",
                    context.getPackageName() );
            return context.getString( resId );
        }

        /**
         * Fixed at two rows whatever list was given to the constructor.
         */
        @Override
        public int getCount()
        {
            return 2;
        }

        class Holder
        {
            ImageView   ivProduct;
            TextView    tvTitle;
            TextView    tvInfo;
            ImageView   ivAlert;
        }
    }
}
