/*
 * Shows the time slots of one relay line of the current device and lets the user open, clear or
 * randomise them. The line is picked by the numWire extra from the device cache held by
 * DataManager. updateUI runs on every resume: it fetches the line again, sorts its slots and
 * rebinds the list, so changes made in SlotActivity show up on return. Changes made here act on
 * the RelayLine object held in that cache's line array.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WireListAdapter;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.RelayLine;

/**
 * Description du Canal
 */
public class WireActivity extends WFBLActivity {

    //----------------------------------------------------------------------------
    //--------------------------------PRIVATE ATTRIBUTES--------------------------
    //----------------------------------------------------------------------------

    private int mNumWire;
    /**
     * Refers to the element of the cache's mLines array, not a separate copy; updateUI replaces it
     * with the current element.
     */
    private RelayLine mCpyLine;

    //----------------------------------------------------------------------------
    //--------------------------------CONTROLS ATTRIBUTES-------------------------
    //----------------------------------------------------------------------------

    private WireListAdapter mListAdapter;
    private Switch mRandomToggleButton;
    private TextView mInfoRandom;
    private ListView mSlotListView;

    //----------------------------------------------------------------------------
    //--------------------------------CONSTANTS-----------------------------------
    //----------------------------------------------------------------------------

    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    //----------------------------------------------------------------------------
    //--------------------------OVERRIDDEN METHODS--------------------------------
    //----------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wire_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.ligne);

        Bundle bundle = getIntent().getExtras();
        // numWire is an index into mLines. The extras bundle is read without a null check, so the
        // starting intent must carry it.
        mNumWire = bundle.getInt("fr.welmevio.solemwf.numWire");
        RelayLine[] lines = DataManager.getInstance().getDeviceCache(device).lightingData.mLines;
        mCpyLine = lines[mNumWire];

        mInfoRandom = (TextView) findViewById(R.id.infoAleatoireTextView);
        mRandomToggleButton = (Switch) findViewById(R.id.aleatoireToggleButton);
        mSlotListView = (ListView) findViewById(R.id.slotListView);

        // This first adapter is replaced by updateUI during the onResume that follows.
        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);

        mSlotListView.setAdapter(mListAdapter);
        // A long press opens the context menu registered below. Its
        // AdapterContextMenuInfo.position is the slot index that removeStartTime uses.
        mSlotListView.setLongClickable(true);
        mSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(mSlotListView);

        ((TextView) (findViewById(R.id.enteteTextView))).setText(mCpyLine.getName());

        mSlotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
            }
        });
    }

    private void handleListClick(int position) {
        int[] startHours = new int[1];
        int[] startMinutes = new int[1];
        mCpyLine.mSlots[position].getTime(startHours, startMinutes);

        // SlotActivity gets both indices, so it can find the same slot in the same cached line.
        Intent i = new Intent(this, SlotActivity.class);
        i.putExtra("fr.welmevio.solemwf.numSlot", position);
        i.putExtra("fr.welmevio.solemwf.numWire", mNumWire);
        startActivity(i);
        overridePendingTransition(fr.welmevio.solemwf.R.anim.slide_in, fr.welmevio.solemwf.R.anim.slide_out);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu items are only added for the slot list, the only view registered for a context
        // menu.
        if (v.getId() == R.id.slotListView) {
            menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.enlever);
            menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            removeStartTime(info.position);
            return true;
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
            // Cancel consumes the selection and changes nothing.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void removeStartTime(int index) {
        // Clearing sets both time values to 1440 (24 * 60) and the day mask to 0. The slot stays
        // in the array, and sortSlots then moves it to wherever cleared slots sort.
        mCpyLine.mSlots[index].setTime(24 * 60, 24 * 60);
        mCpyLine.mSlots[index].setDays((byte) 0);
        mCpyLine.sortSlots();
        mSlotListView.invalidateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Every back press, toolbar arrow included, reports RESULT_OK with an empty intent before
        // closing.
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------
    //--------------------------METHODS FROM ACTIVITY-----------------------------
    //----------------------------------------------------------------------------

    @Override
    public void updateUI() {
        super.updateUI();

        RelayLine[] lines = DataManager.getInstance().getDeviceCache(device).lightingData.mLines;
        mCpyLine = lines[mNumWire];

        // trier la liste
        mCpyLine.sortSlots();

        // actualiser l'affichage
        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);

        // actualiser affichage random
        mRandomToggleButton.setOnCheckedChangeListener(null);
        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        mInfoRandom.setTextColor(mCpyLine.isRandom() ? Color.BLACK : Color.GRAY);
        mRandomToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Configurer le paramètre Aléatoire
                mCpyLine.setRandom(mRandomToggleButton.isChecked());
                // Text is black while random is on and grey while it is off, the same rule as the
                // initial sync above.
                mInfoRandom.setTextColor(mRandomToggleButton.isChecked() ? Color.BLACK : Color.GRAY);
            }
        });

        mSlotListView.invalidateViews();
    }
}
