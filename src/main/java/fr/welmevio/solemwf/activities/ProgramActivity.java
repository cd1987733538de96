/*
 * Shows the irrigation programs held in the device cache and lets the user select, add, rename and
 * delete them, and edit the selected one's cycle, water budget and inter-output delay. Each radio
 * button carries a program index in its tag. A click on one sets mPgmSelection and mPgmCurrent,
 * then showValues redraws the three list sections and calls updateProgramNames, which rebuilds the
 * name list, radio states and add-button flag. Edits are written straight into the cached
 * IrrigationProgram objects. For cycle 0 or 4 another screen is started, and the chosen cycle is
 * applied in onActivityResult only when that screen returns RESULT_OK.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.dialogs.InterOutputsDelayDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * Activite de presentation de la liste des programmes : Programme A, Programme B, ...
 */
public class ProgramActivity extends WFBLActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two
     * values must differ so week and period results can be told apart.
     */
    static final int WEEK_ACTIVITY = 2;
    static final int PERIOD_ACTIVITY = 3;

    /**
     * Set to this in onCreate; the anonymous listeners use it as the context for intents and
     * dialogs.
     */
    private Context mContext;

    /**
     * Rebuilt from the cache by every updateProgramNames call; its size is the number of visible
     * programs, which limits adding and gives the index of a newly added program.
     */
    private ArrayList<String> mProgramNames;
    /**
     * Stays at -1 from onCreate until the first onResume turns it into 0; while it is -1,
     * showValues hides the program view.
     */
    private int mPgmSelection;											// Index du pgm selectionne [0, 1, 2, ...]
    /**
     * Always one element of the cache's mPrograms array, so setters called on it change the cached
     * data directly; it is re-fetched whenever the selection changes, on resume and in updateUI.
     */
    private IrrigationProgram mPgmCurrent;

    private TextView mDeleteTextView;
    private HorizontalScrollView mProgramNamesScrollView;
    private ScrollView mProgramView;	
    private NonScrollableListView mSection1List;
    private TextView mSection1Footer;
    private NonScrollableListView mSection2List;
    private NonScrollableListView mSection3List;
    /**
     * Section 1 is cycle and water budget, section 2 links to start times and station durations,
     * and section 3 is the inter-output delay.
     */
    private Section1Adapter mSection1Adapter;
    private Section2Adapter mSection2Adapter;
    private Section3Adapter mSection3Adapter;

    /**
     * Filled once in onCreate from program 0's cycle titles; each title is resolved as a string
     * resource name.
     */
    private CycleAdapter mCycleAdapter;

    /**
     * Item index picked in the cycle dialog; it is kept while WeekActivity or PeriodActivity runs
     * so onActivityResult can apply it later.
     */
    private int mProposedCycle;

    /**
     * True only until the first onResume, which is the only place that turns the initial -1
     * selection into 0.
     */
    private boolean fromCreation = true;

    private RadioGroup mRadioGroup;

    /**
     * Computed in updateProgramNames and read by onCreateOptionsMenu, which invalidateOptionsMenu
     * re-runs after each change.
     */
    private boolean isAddButtonVisible = false;

    /**
     * Builds the toolbar and the three sections and wires their click handlers; the actual values
     * are drawn later by showValues from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_activity);
        mContext = this;

        // Views
        mProgramView = (ScrollView) findViewById(R.id.programView);
        mProgramNamesScrollView = (HorizontalScrollView) findViewById(R.id.programNamesScrollView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.enteteTextView)).setText(R.string.programmes);
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mDeleteTextView = (TextView) findViewById(R.id.deleteTextView);

        // Bouton "Rename" visible seulement en bluetooth V5 ou V6
        if (device.isBluetoothAndV5() || device.isBluetoothAndV6()) {
            findViewById(R.id.renameTextView).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.renameTextView).setVisibility(View.GONE);
        }

        // No selection yet, but mPgmCurrent already points at program 0 so the adapters built
        // below have a non-null program.
        mPgmSelection = -1;
        mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];

        // Remplir les cycles
        ArrayList<String> list = new ArrayList<String>();
        // Each title must be the name of an existing string resource, because
        // getStringResourceByName throws when the lookup finds none.
        ArrayList<String> cyclesList = mPgmCurrent.getCycleTitles();
        for(int i = 0; i < cyclesList.size(); i++) {
            list.add(getStringResourceByName(cyclesList.get(i)));
        }
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, list);

        // Section 1
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Footer = (TextView) findViewById(R.id.section1footer);
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {   

                // Row 0 opens the cycle chooser. Row 1 opens the water budget dialog only when
                // automatic water budget is off; otherwise the click does nothing and the row is
                // drawn greyed by Section1Adapter.
                switch(position)
                {
                    case 0:
                        onClickCycle(null);
                        break;
                    case 1:
                        if (!device.generalData.isUsingAutomaticWaterBudget()) {
                            showWBDialog();
                        }
                        break;
                }
            }
        });
        // Section 2
        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, null);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {   

                // Each row opens a sub-screen and passes the selected program index as
                // "IndiceProg"; row 1 exists only when mProgrammationType is 1 (see
                // Section2Adapter.getCount). Changes made there are picked up when onResume
                // re-reads the program.
                switch(position)
                {
                    case 0:
                        {
                            Intent startTimesIntent = new Intent(mContext, ProgramStartTimesActivity.class);
                            startTimesIntent.putExtra("IndiceProg", mPgmSelection);
                            startActivity(startTimesIntent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        break;

                    case 1:
                        {
                            Intent stationsDurIntent = new Intent(mContext, ProgramDureesStationActivity.class);
                            stationsDurIntent.putExtra("IndiceProg", mPgmSelection);
                            startActivity(stationsDurIntent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        break;
                }
            }
        });

        // Section 3
        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
        mSection3List.setAdapter(mSection3Adapter);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The dialog reports its choice through this Handler and is started with the
                // program's current delay in seconds.
                InterOutputsDelayDialog dIWInterStation = new InterOutputsDelayDialog(mContext, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message envoye par le dialogue lorsqu'une valeur est selectionnee
                        if (msg.what == 5066557) {
                            Bundle b = msg.getData();
                            mPgmCurrent.setTimeInterStation(b.getInt("inter_outputs_delay_result"));
                            // Redraws the single row, which reformats the new number of seconds as
                            // hours, minutes and seconds.
                            mSection3Adapter.notifyDataSetChanged();
                        }
                    }
                }, mPgmCurrent.getTimeInterStation());
                dIWInterStation.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);

        MenuItem item = menu.findItem(R.id.add);
        Drawable drawable = item.getIcon();
        // mutate gives this menu icon its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        // The add item is created every time and only hidden, so onOptionsItemSelected can always
        // look it up by id.
        if (isAddButtonVisible) {
            item.setVisible(true);
        }
        else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the add item is handled here; the rest, such as the home button, goes to the
        // superclass.
        if (item.getItemId() == R.id.add) {
            onClickAdd(null);
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shows a picker whose index maps to a percentage as index times ten. With a maximum of 20,
     * only the displayed values 0 to 200 can be reached, although the array lists values up to
     * 300.
     */
    private void showWBDialog() {

        LayoutInflater factory = LayoutInflater.from(mContext);
        View layout = factory.inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker wbPicker = (CustomNumberPicker) layout.findViewById(R.id.wbPicker);

        wbPicker.setMaxValue(20);
        wbPicker.setMinValue(0);
        // The picker is made neither clickable nor long-clickable, so it is changed only by
        // scrolling.
        wbPicker.setLongClickable(false);
        wbPicker.setClickable(false);

        // Formattage
        String displayedValues[]  = { "0", "10", "20", "30", "40", "50", "60", "70", "80", "90",
                "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200", "210",
                "220", "230", "240", "250", "260", "270", "280", "290", "300"};
        wbPicker.setDisplayedValues( displayedValues ); // => en % par pas de 10%

        // Integer division rounds down to the lower step; for example, a stored 75 gives index 7,
        // which shows as 70.
        wbPicker.setValue(mPgmCurrent.getWaterBudget()/10);

        AlertDialog.Builder wbDialogBuilder = new AlertDialog.Builder(this);

        wbDialogBuilder.setTitle(R.string.Waterbudget);

        wbDialogBuilder.setView(layout);

        wbDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {						
            }
        });

        wbDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {						

                // Sauver le pourcentage
                mPgmCurrent.setWaterBudget(wbPicker.getValue()*10);
                mSection1Adapter.notifyDataSetChanged();
            }
        });

        // getButton is only useful after show(), because the dialog creates its buttons when it is
        // shown.
        AlertDialog wbDlg = wbDialogBuilder.show();

        wbDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        wbDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Rebuilds mProgramNames from the cache, updates each radio button's label, visibility and
     * checked state, and recomputes whether the add button is shown.
     */
    private void updateProgramNames()
    {
        // Recuperer les noms s'il y en a
        mProgramNames= new ArrayList<String>();
        // Programs with a name are listed as they are. The first getMinimumProgramsToInit()
        // unnamed programs get a default name made from the letter 65+i (for example, i = 2 gives
        // 'C'), and that name is also written into the cache.
        for(int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            String pgmName = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName();
            if((pgmName != null) && !pgmName.equals("")) {
                mProgramNames.add(pgmName);
            }
            else {
                if (i < IrrigationData.getMinimumProgramsToInit()) {
                    pgmName = String.format("%s %s", App.getInstance().getString(R.string.programme), (char)(65+i));
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(pgmName);
                    mProgramNames.add(pgmName);
                }
                else {
                    // The first unnamed program beyond the minimum ends the scan, so only the
                    // leading run of named programs is counted, even if later slots have names.
                    break;
                }
            }
        }

        // Cleared first so a previously checked button does not stay checked when the selection
        // has moved.
        mRadioGroup.clearCheck();

        // Each button's tag holds its program index as a string and must parse as an int; buttons
        // whose index is not below the name count are hidden.
        for(int i = 0; i < mRadioGroup.getChildCount(); i++) {
            int index = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
            if (index < mProgramNames.size()) {
                mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(mProgramNames.get(i));
                if (mPgmSelection == index) {
                    ((RadioButton) mRadioGroup.getChildAt(i)).setChecked(true);
                }
            }
            else {
                mRadioGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // Le bouton "+" n'est visible que si :
        // - type de programmation == 1
        // - Nombre de programmes < MAX
        isAddButtonVisible = (DataManager.getInstance().getDeviceCache(device).irrigationData.mProgrammationType == 1)
                && (mProgramNames.size() != IrrigationData.getMaximumPrograms());
        // Re-runs onCreateOptionsMenu so the new isAddButtonVisible value takes effect.
        invalidateOptionsMenu();
    }


    /**
     * The program is re-read from the cache on every resume, so changes made by the start-times,
     * durations, week or period screens are shown when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mPgmSelection == -1) {
            if (fromCreation) {
                mPgmSelection = 0;
                fromCreation = false;
            }
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        }
        else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }

        showValues();

        // When App reports that a push was received, handleDeviceUpdate runs after the current
        // values are drawn.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onClickDone; returning true consumes the event so the
        // superclass does not handle it again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickDone(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }	

    /**
     * Public with a View parameter so it can serve as a click handler; the view is not used.
     */
    public void onClickDone(View v) {
        super.onBackPressed();	
    }

    /**
     * Also called by onClickDelete with a new View that has not been laid out; its left and top
     * are 0, so the name bar scrolls back to its start.
     */
    public void onClickPgm(View v) {
        mProgramNamesScrollView.smoothScrollTo(v.getLeft(), v.getTop());

        int idx = Integer.parseInt(v.getTag().toString());
        // The program is re-fetched only when the index changes, but showValues always runs so the
        // names and radio states are refreshed.
        if (mPgmSelection != idx) {
            mPgmSelection = idx;
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }
        showValues();
    }	

    /**
     * Asks for a name and gives it to the next free cache slot. It does nothing when the program
     * count has already reached the maximum.
     */
    public void onClickAdd(View v) {
        if (mProgramNames.size() < IrrigationData.getMaximumPrograms()) {

            LayoutInflater factory = this.getLayoutInflater();
            View layout = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
            final EditText nomEditText = (EditText)layout.findViewById(R.id.editText);
            nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // This call replaces the input type set on the line above; the visible-password
            // variation together with no suggestions keeps the keyboard from suggesting or
            // correcting names.
            nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nomEditText.setFocusable(true);

            AlertDialog.Builder addProgramDialogBuilder = new AlertDialog.Builder(this);

            addProgramDialogBuilder.setTitle(R.string.addAProgramTitle);
            addProgramDialogBuilder.setMessage(R.string.addAProgramText);
            nomEditText.setText("");
            nomEditText.setSelection(nomEditText.length());
            addProgramDialogBuilder.setView(layout);
            // The length value is written to the inherited field just before the inherited name
            // filter is attached to the field.
            mMaxLenghtInputFilter = 31;
            nomEditText.setFilters(new InputFilter[] {mNameInputFilter});

            addProgramDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            addProgramDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {						
                    String name = nomEditText.getText().toString();

                    // The new program takes the next index; for example, with 3 names it becomes
                    // index 3, and mPrograms[3] receives the name. The size guard above keeps that
                    // index below the maximum.
                    mProgramNames.add(name);

                    mPgmSelection = mProgramNames.size()-1;
                    mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
                    mPgmCurrent.setName(name);

                    // showValues runs updateProgramNames, which replaces this list with one read
                    // back from the cache, where the new name now sits.
                    showValues();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            final AlertDialog dlg = addProgramDialogBuilder.show();
            // OK starts disabled because the field is empty, and the watcher below enables it once
            // it holds at least one character.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

            nomEditText.addTextChangedListener(new TextWatcher() {		

                @Override
                public void afterTextChanged(Editable s) 
                {	
                    Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);

                    String newName = nomEditText.getText().toString();

                    if(newName.length() == 0) {
                        ok.setEnabled(false);
                    }
                    else {
                        ok.setEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            // The soft keyboard is forced visible once the name field gains focus.
            nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus){
                    if(hasFocus)
                        if(dlg.getWindow() != null) {
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                }
            });

            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }	

    /**
     * Opens the cycle list with the current cycle marked. Item 0 opens the week-day screen and
     * item 4 the period screen; for both, the cycle is only set when that screen returns
     * RESULT_OK. Any other item is applied at once.
     */
    public void onClickCycle(View v) {
        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());

        new AlertDialog.Builder(this).setTitle(getString(R.string.Cycle)).
                setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        mProposedCycle = item;

                        if (mProposedCycle == 0) {
                            // The launch is posted, so it runs after this handler has returned and
                            // dialog.dismiss() has run.
                            delayedLaunchWeekActivity(); // Launch week activity after 10ms
                        }
                        else if (mProposedCycle == 4) {
                            delayedLaunchPeriodActivity(); // Launch period activity after 10ms
                        }
                        else {
                            mPgmCurrent.setCycle(mProposedCycle);
                        }
                        // For items 0 and 4 the cycle is not changed yet, so this redraw still
                        // shows the old cycle until onActivityResult applies the new one.
                        showValues();
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Looks a string up by its resource name; getIdentifier returns 0 for an unknown name, and
     * getString(0) then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString)
    {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * Central redraw: it shows or hides the program view depending on the selection, pushes
     * mPgmCurrent into section 1, sets the automatic water budget footer and the delete button,
     * and ends with updateProgramNames.
     */
    private void showValues()
    {	
        if (mPgmSelection != -1) {

            mProgramView.setVisibility(View.VISIBLE);

            // Section 1
            mSection1Adapter.setProgramCurrent(mPgmCurrent);
            mSection1Adapter.notifyDataSetChanged();
            if(device.generalData.isUsingAutomaticWaterBudget()) {
                mSection1Footer.setText(getString(R.string.automaticWaterBudgetIsActivatedOnYourController));
                mSection1Footer.setVisibility(View.VISIBLE);
            }
            else {
                mSection1Footer.setVisibility(View.GONE);
            }
            // Section 3
            mSection3List.setVisibility(View.GONE);
        }			
        else {
            mProgramView.setVisibility(View.GONE);
        }

        // Programs below the minimum are the ones updateProgramNames gives default names, and they
        // cannot be deleted. INVISIBLE keeps the button's space in the layout so nothing shifts.
        if(mPgmSelection >= IrrigationData.getMinimumProgramsToInit()) {
            mDeleteTextView.setEnabled(true);
            mDeleteTextView.setVisibility(View.VISIBLE);
        } else {
            // Ne peut pas supprimer les premiers programmes, grise le bouton
            mDeleteTextView.setEnabled(false);
            mDeleteTextView.setVisibility(View.INVISIBLE);
        }

        // Runs last so the checked radio button matches the mPgmSelection that was just used.
        updateProgramNames();
    }

    private void delayedLaunchWeekActivity() {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    launchWeekActivity();
                }
            }, 10);
    }

    /**
     * Starts the week-day editor with the selected program index and a starting day mask.
     */
    private void launchWeekActivity() {

        Intent weekIntent = new Intent(this, WeekActivity.class);

        // Send week days
        if (mProposedCycle != mPgmCurrent.getCycle()) { // si on a change le mode cycle on initialise les jours a tous
            weekIntent.putExtra("fr.welmevio.solemwf.jours", 127);
        }
        else {
            weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
        }
        // Send program id
        weekIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);

        // The answer comes back in onActivityResult under WEEK_ACTIVITY.
        startActivityForResult(weekIntent, WEEK_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    private void delayedLaunchPeriodActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                launchPeriodActivity();
            }
        }, 10);
    }

    /**
     * Renames the selected program. It returns at once while nothing is selected, because
     * mProgramNames is indexed by the selection.
     */
    public void onClickName(View v)
    {
        if(mPgmSelection < 0) {
            return;
        }	

        LayoutInflater factory = this.getLayoutInflater();
        View layout = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText)layout.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder changeNameDialogBuilder = new AlertDialog.Builder(this);

        changeNameDialogBuilder.setTitle(R.string.ChangerNom);
        changeNameDialogBuilder.setMessage(R.string.changerlenommessage);
        // Prefilled with the current name and the cursor placed at the end.
        nomEditText.setText(mProgramNames.get(mPgmSelection));
        nomEditText.setSelection(nomEditText.length());
        changeNameDialogBuilder.setView(layout);
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[] {mNameInputFilter});

        changeNameDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        changeNameDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {						
                String name = nomEditText.getText().toString();
                // Only names and radio labels can change, so updateProgramNames is enough here and
                // no full showValues is needed.
                mPgmCurrent.setName(name);
                updateProgramNames();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = changeNameDialogBuilder.show();
        if(aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Disabled at first because the field still holds the old name, which the watcher also
        // rejects.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() 
        {		
            @Override
            public void afterTextChanged(Editable s) 
            {	
                Button ok = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);

                String newName = nomEditText.getText().toString();

                // Ne peut pas etre le meme que l'ancien
                if (newName.length() == 0 || newName.equals(mPgmCurrent.getName())) {
                    ok.setEnabled(false);
                }
                else {
                    ok.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Deletes the selected program after confirmation. Indices below the minimum are refused here
     * as well, not only by hiding the button.
     */
    public void onClickDelete(View v) {
        if(mPgmSelection < IrrigationData.getMinimumProgramsToInit()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.deleteAProgramTitle);
        builder.setMessage(R.string.deleteAProgramText);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {						
            }
        });	

        builder.setPositiveButton(R.string.supprimer, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                DataManager.getInstance().getDeviceCache(device).irrigationData.deleteProgram(mPgmSelection);

                // le numero du pgm a afficher doit etre calcule apres la suppression du programme
                View v = new View(mThisActivity);
                // The previous index is chosen after the deletion; for example, deleting index 3
                // selects 2. onClickPgm then sees a changed index, re-reads that program from the
                // cache and redraws.
                v.setTag(String.valueOf(mPgmSelection -1));
                onClickPgm(v);
            }
        });

        AlertDialog delProgramAlert = builder.show();

        delProgramAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        // The destructive button is red while cancel keeps the usual green.
        delProgramAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }	

    /**
     * Starts the period editor with the program index, a period length and a synchro day.
     */
    private void launchPeriodActivity()
    {

        Intent periodActivity = new Intent(this, PeriodActivity.class);

        // Send period length & synchro day
        if (mProposedCycle != mPgmCurrent.getCycle()) { // si on a change le mode cycle on initialise la periode et le jour de synchro a 0
            periodActivity.putExtra("fr.welmevio.solemwf.periode", 0);
            periodActivity.putExtra("fr.welmevio.solemwf.synchro", 0);
        }
        else {
            periodActivity.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
            periodActivity.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
        }
        // Send program id
        periodActivity.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);

        startActivityForResult(periodActivity, PERIOD_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }	

    /**
     * Applies a pending cycle change only on RESULT_OK; any other result, such as the user backing
     * out, leaves the program's cycle and settings unchanged. Missing extras read as 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);		

        if (requestCode == WEEK_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {

                // The cycle is set before the days, and both go to mPgmCurrent, which is still the
                // program that was selected when the screen was started.
                mPgmCurrent.setCycle(mProposedCycle);
                int selectedDays = intent.getIntExtra("fr.welmevio.solemwf.jours", 0);
                mPgmCurrent.setWeekDays(selectedDays);
                showValues();
            }
        }
        else if (requestCode == PERIOD_ACTIVITY) {

            if (resultCode == Activity.RESULT_OK) {

                mPgmCurrent.setCycle(mProposedCycle);
                int synchro = intent.getIntExtra("fr.welmevio.solemwf.synchro", 0);
                int period = intent.getIntExtra("fr.welmevio.solemwf.periode", 0);
                mPgmCurrent.setPeriodLength(period);
                mPgmCurrent.setSynchroDay(synchro);
                showValues();
            }
        }
    }

    /**
     * Rows are built from fixed resources, not from the list it is given (null here); getCount
     * alone decides how many rows there are.
     */
    private class Section2Adapter extends ArrayAdapter<String> {

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
        private Context mContext;

        private Section2Adapter(Context context, int textViewResourceId, ArrayList<String> aList) {
            super(context, textViewResourceId, aList);
            mContext = context;
        }

        /**
         * With programming type 1 there are two rows, start times and station durations; with any
         * other type only the start-times row is shown.
         */
        @Override
        public int getCount() {
            if (DataManager.getInstance().getDeviceCache(device).irrigationData.mProgrammationType == 1) {
                return 2;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rownView = convertView;
            Holder holder;

            // Icon and title are set only when a row is first inflated; a reused view keeps them,
            // and only the info text is hidden again.
            if (rownView == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();					
                holder = new Holder();

                rownView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct  = (ImageView) rownView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) rownView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) rownView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) rownView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                switch (position) {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.play);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        holder.tvTitle.setText(R.string.startTimes);
                        holder.tvInfo.setVisibility(View.GONE);
                        break;

                    case 1:
                        holder.ivProduct.setImageResource(R.drawable.clock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        holder.tvTitle.setText(R.string.stationsDuration);
                        holder.tvInfo.setVisibility(View.GONE);
                        break;
                }

                rownView.setTag(holder);
            } else {
                holder = (Holder) rownView.getTag();
                switch (position) {
                    case 0:
                        holder.tvInfo.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.tvInfo.setVisibility(View.GONE);
                        break;
                }
            }                  

            return rownView;
        }
    }

    // Adapter pour la section de parametres du programme
    private class Section1Adapter extends ArrayAdapter<String> {

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
        private Context mContext;
        private IrrigationProgram mProgram;

        private Section1Adapter(Context context, int textViewResourceId, IrrigationProgram program, ArrayList<String> aList) {
            super(context, textViewResourceId, aList);
            mContext = context;
            mProgram = program;
        }

        void setProgramCurrent(IrrigationProgram program) {
            mProgram = program;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rownView = convertView;
            Holder holder;

            if (rownView == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();					
                holder = new Holder();

                rownView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct  = (ImageView) rownView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) rownView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) rownView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) rownView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                switch (position) {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.calendar);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        holder.tvTitle.setText(R.string.calendar);
                        holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                        break;

                    case 1:
                        holder.ivProduct.setImageResource(R.drawable.drop);
                        holder.ivProduct.getDrawable().mutate();
                        // Grey icon and title when automatic water budget is on, matching the
                        // click handler that ignores row 1 in that case. These colours are set
                        // only when the row is first inflated.
                        if(device.generalData.isUsingAutomaticWaterBudget()) {
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                        }
                        else {
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
                        }

                        holder.tvTitle.setText(R.string.Waterbudget);
                        // For example, a budget of 120 is shown as "120 %"; the doubled percent
                        // sign prints a literal %.
                        holder.tvInfo.setText(String.format(Locale.FRANCE, "%d %%", mProgram.getWaterBudget()));
                        break;
                }

                rownView.setTag(holder);
            } else {
                // Reused rows only refresh their info text from mProgram, so cycle and budget
                // changes show up after notifyDataSetChanged.
                holder = (Holder) rownView.getTag();
                switch (position) {
                    case 0:
                        holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                        break;
                    case 1:
                        holder.tvInfo.setText(String.format(Locale.FRANCE, "%d %%", mProgram.getWaterBudget()));
                        break;
                }
            }                  

            return rownView;
        }

        /**
         * Same lookup as the activity's helper but through the adapter's context; an unknown
         * resource name throws here as well.
         */
        private String getStringResourceByName(String aString) {
            String packageName = mContext.getPackageName();
            int resId = mContext.getResources().getIdentifier(aString, "string", packageName);
            return mContext.getString(resId);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    // Adapter pour la section du delai inter-sorties du programme
    private class Section3Adapter extends ArrayAdapter<String> {

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
        private Context mContext;
        private IrrigationProgram mProgram;

        private Section3Adapter(Context context, int textViewResourceId, IrrigationProgram program, ArrayList<String> aList) {
            super(context, textViewResourceId, aList);
            mContext = context;
            mProgram = program;
        }

        public void setProgramCurrent(IrrigationProgram program) {
            mProgram = program;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rownView = convertView;
            Holder holder;

            if (rownView == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();					
                holder = new Holder();

                rownView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct  = (ImageView) rownView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) rownView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) rownView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) rownView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                holder.ivProduct.setImageResource(R.drawable.interval);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                holder.tvTitle.setText(getString(R.string.interOutputsDelay));

                rownView.setTag(holder);
            } else {
                holder = (Holder) rownView.getTag();
            }

            // Splits the seconds; for example, 3725 gives 1 hour, (3725 - 3600) / 60 = 2 minutes
            // and 3725 - 3600 - 120 = 5 seconds. These are shown as 01, 02 and 05, each followed
            // by the compact hour, minute or second string.
            int interStationDelay = mProgram.getTimeInterStation();
            int hDelay = interStationDelay/3600;
            int minDelay = (interStationDelay - hDelay*3600)/60;
            int secDelay = interStationDelay - hDelay*3600 - minDelay*60;
            holder.tvInfo.setText(String.format("%02d%s %02d%s %02d%s",
                                                hDelay,
                                                getString(R.string.compactHour),
                                                minDelay,
                                                getString(R.string.compactMinute),
                                                secDelay,
                                                getString(R.string.compactSecond)));

            return rownView;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }


    /**
     * Re-reads the program at the current selection from the cache (program 0 while none is
     * selected) and redraws everything with showValues.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        if (mPgmSelection == -1) {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        }
        else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }
        showValues();
    }
}
