/*
 * Edits the per-station durations of one irrigation program, picked by the "IndiceProg" intent
 * extra. The activity works on fresh copies of all of the cache's programs, and the list shows the
 * durations of the selected copy. Tapping a row opens DureeDialog on that copy, and the dialog
 * posts back to mButtonHandler so the list is redrawn. The copies are written back into the device
 * cache only on back press, and updateUI rebuilds them from the cache, which replaces any edits
 * that have not yet been written back.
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
import fr.welmevio.solemwf.adapters.DureesListAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.dialogs.DureeDialog;

public class ProgramDureesStationActivity extends WFBLActivity {

    /**
     * This is an index into mCpyPrograms. It is read once in onCreate and reused each time
     * updateUI rebuilds the copies.
     */
    private int mPgmSelection;
    private IrrigationProgram mPgmCurrent;
    /**
     * These are working copies of the cache's programs. Edits made here reach the cache only
     * through onBackPressed.
     */
    private IrrigationProgram mCpyPrograms[];

    private ListView mDureesListView;
    private DureesListAdapter mDureeListAdapter;

    /**
     * Receives the messages posted by DureeDialog. Only the command handled below does anything,
     * and every other message value is ignored.
     */
    protected Handler mButtonHandler = new Handler() {
        public void handleMessage(Message msg) {
            int command = msg.what;

            switch (command) {
                // Validation du dialogue de durée
                case 5523789:
                    showValues();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_durees_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        (( TextView ) findViewById(R.id.enteteTextView)).setText(R.string.stationsDuration );

        // Without the extra, the first program is edited.
        mPgmSelection = this.getIntent().getIntExtra("IndiceProg", 0);

        // Copie des programs, éditée à la place du cache
        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        // Each cache program is copied field by field into a new object, so edits in the dialog
        // leave the cache untouched until back is pressed.
        for (int i=0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        // mPgmCurrent refers to the copy itself, so changes the dialog makes to it show up in the
        // durations the adapter displays.
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        ((TextView)findViewById(R.id.textView)).setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureesListView = (ListView) findViewById(R.id.timesListView);
        mDureesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ProgramDureesStationActivity.this.handleDureeListClick(i);
            }
        });

        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, DataManager.getInstance().getDeviceCache(device), mPgmCurrent.getDureeStations());
        mDureesListView.setAdapter(mDureeListAdapter);

        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());

        showValues();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // test for push received
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    @Override
    public void onBackPressed() {
        // Recopie les programs édités dans le cache
        for (int i=0; i < 12; i++) {
            // Copies the first twelve working programs back over the cache's programs before the
            // screen closes.
            mCpyPrograms[i].copyFieldsToProgram(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i]);
        }

        super.onBackPressed();
    }

    private void showValues() {
        // invalidateViews only redraws the visible rows from the adapter's current data, which is
        // enough because the dialog edits the list the adapter already holds.
        mDureesListView.invalidateViews();
    }

    private void handleDureeListClick(int index) {

            // The dialog receives the handler for its reply, the working copy, the device cache
            // and the tapped row index.
            new DureeDialog(this, mButtonHandler, mPgmCurrent, DataManager.getInstance().getDeviceCache(device), index).show();
    }


    @Override
    public void updateUI() {

        // Copies are rebuilt from the cache and a new adapter is bound. Edits made since the last
        // back press are therefore lost whenever the base class triggers updateUI.
        super.updateUI();

        // Copie des programs, éditée à la place du cache
        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        for (int i=0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        mPgmCurrent = mCpyPrograms[mPgmSelection];

        ((TextView)findViewById(R.id.textView)).setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, DataManager.getInstance().getDeviceCache(device), mPgmCurrent.getDureeStations());
        mDureesListView.setAdapter(mDureeListAdapter);

        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());

        showValues();
    }
}
