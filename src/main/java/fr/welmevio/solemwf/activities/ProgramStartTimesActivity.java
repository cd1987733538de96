/*
 * Edits the start times of one program, chosen by the "IndiceProg" extra (default 0), on a working
 * copy rather than the device cache. onCreate and updateUI copy every cached program into
 * mCpyPrograms and point mPgmCurrent at the selected copy. TimeDialog then edits that copy and
 * signals mButtonHandler to redraw. The copies are written back into the cache only in
 * onBackPressed, which both the system back action and the toolbar arrow reach.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.ProgramStartTimesListAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.dialogs.TimeDialog;

public class ProgramStartTimesActivity extends WFBLActivity
{

    /**
     * Only a message whose what equals 5523789 redraws the list; other messages are ignored.
     */
    protected Handler                       mButtonHandler  = new Handler()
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

    private ListView                        mTimesListView;
    private ProgramStartTimesListAdapter    mListAdapter;

    private int                             mPgmSelection;
    private IrrigationProgram               mPgmCurrent;

    /**
     * Working copies of the cached programs, one per index. Edits land here, so the cache stays
     * unchanged until onBackPressed copies them back.
     */
    private IrrigationProgram[]             mCpyPrograms;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.program_starttimes_activity );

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
        tvEntete.setText( R.string.startTimes) ;

        mPgmSelection = getIntent().getIntExtra( "IndiceProg", 0 );

        // Each slot gets a new IrrigationProgram filled by copyFieldsToProgram, so mPgmCurrent is
        // a separate object from the cache entry.
        mCpyPrograms= new IrrigationProgram[ DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms.length ];
        for ( int i = 0 ; i < DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms.length ; i++ )
        {
            mCpyPrograms[ i ] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ i ].copyFieldsToProgram( mCpyPrograms[ i ] );
        }
        mPgmCurrent = mCpyPrograms[ mPgmSelection ];

        TextView textView = findViewById( R.id.textView );
        // The header text fills the program's name into the editingProgramStartTimes format
        // string.
        textView.setText(String.format( getResources().getString( R.string.editingProgramStartTimes), mPgmCurrent.getName() ) );

        mTimesListView = findViewById( R.id.timesListView );
        mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                handleListClick( position );
            }
        });

        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes() );
        mTimesListView.setAdapter( mListAdapter );

        // The adapter is given the same start times again right after being built with them.
        mListAdapter.setTimes( mPgmCurrent.getStartTimes() );

        showValues();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ( App.getInstance().pushHasBeenReceived )
        {
            handleDeviceUpdate();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Copies the first 12 working copies back into the cache entries with the same index,
        // before the activity closes.
        for ( int i = 0 ; i < 12 ; i++ )
        {
            mCpyPrograms[ i ].copyFieldsToProgram( DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[ i ]  );
        }

        super.onBackPressed();
    }

    private void showValues()
    {
        mTimesListView.invalidateViews();
    }

    /**
     * Opens TimeDialog on the working copy at the tapped position; the dialog's result comes back
     * through mButtonHandler.
     */
    private void handleListClick( int position )
    {
        TimeDialog timeDialog = new TimeDialog( this, mButtonHandler, mPgmCurrent, position );
        timeDialog.show();
    }

    /**
     * Rebuilds every working copy from the cache and creates a new adapter. Edits made here and
     * not yet written back by onBackPressed are replaced by the cache's values.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        mCpyPrograms= new IrrigationProgram[ DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms.length ];
        for ( int i = 0 ; i < DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms.length ; i++ )
        {
            mCpyPrograms[ i ] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache( device ).irrigationData.mPrograms[ i ].copyFieldsToProgram( mCpyPrograms[ i ] );
        }
        mPgmCurrent = mCpyPrograms[ mPgmSelection ];

        TextView textView = findViewById( R.id.textView );
        textView.setText(String.format( getResources().getString( R.string.editingProgramStartTimes), mPgmCurrent.getName() ) );

        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes() );
        mTimesListView.setAdapter( mListAdapter );

        mListAdapter.setTimes( mPgmCurrent.getStartTimes() );

        showValues();
    }
}
