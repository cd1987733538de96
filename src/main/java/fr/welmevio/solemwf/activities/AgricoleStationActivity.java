/*
 * Shows and edits one agricultural program of the current device: its calendar cycle, water
 * budget, start/end windows and rain-sensor use, plus links to manual and on/off control. onCreate
 * takes the program and output from the DataManager device cache, using the index passed in the
 * intent, and builds four list sections. Each section's inner adapter reads mPgmCurrent directly,
 * and showValues sorts the windows and refreshes every adapter. Name and water-budget dialogs
 * change the cached program in place at once. Week and period cycles go through child activities
 * and are committed only in onActivityResult, using the cycle held in mProposedCycle. onResume and
 * updateUI re-read the program from the cache and redraw.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.Output;

import java.util.ArrayList;
import java.util.Locale;

public class AgricoleStationActivity extends WFBLActivity {
    /**
     * Program object taken from the device cache; every adapter and dialog reads and writes it in
     * place, so it must be re-fetched whenever the cache may have been replaced.
     */
    private BLAGMistingProgram mPgmCurrent;
    /**
     * Index of the program, and of the output, being edited. It is -1 when the intent has extras
     * but no station number. If there are no extras at all it keeps its default of 0. Both cases
     * end up on program 0 and output 0.
     */
    private int mPgmSelection;
    /**
     * Cycle chosen in the cycle dialog but not yet applied when it needs a week or period
     * sub-screen; onActivityResult copies it into the program only on RESULT_OK.
     */
    private int mProposedCycle;
    private TextView mEnteteTextView;
    /**
     * Section 1 holds the calendar-cycle row and, on LoRa child devices, the water-budget row.
     */
    private NonScrollableListView mSection1List;
    private Section1Adapter mSection1Adapter;
    /**
     * Section 2 lists the start/end windows, followed by an add row when a free slot exists.
     */
    private NonScrollableListView mSection2List;
    private Section2Adapter mSection2Adapter;
    /**
     * Section 3 holds the rain-sensor switch and is shown only when the first device input is a
     * rain sensor.
     */
    private NonScrollableListView mSection3List;
    private Section3Adapter mSection3Adapter;
    private Section4Adapter mSection4Adapter;
    private CycleAdapter mCycleAdapter;
    /**
     * Output at the same index as the program; only the section 3 switch reads and writes it. It
     * is set once in onCreate and not refreshed in onResume or updateUI.
     */
    private Output mOutputCurrent;
    /**
     * Window position saved by the long-click handler so that onCreateContextMenu and
     * onContextItemSelected, which receive no position, know which window to reset.
     */
    private int fenetreToSuppress;
    private TextView section4Footer;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    static final int WEEK_ACTIVITY = 2;
    static final int PERIOD_ACTIVITY = 3;
    /**
     * Context menu item ids for removing a window or dismissing the menu.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agricole_station_activity);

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

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        mEnteteTextView.setText(R.string.programmes);


        // getInt falls back to -1 only when extras exist; with no extras the branch is skipped and
        // the field stays 0.
        if (getIntent() != null && getIntent().getExtras() != null)
            mPgmSelection = getIntent().getExtras().getInt("fr.welmevio.solemwf.numStation", -1);
        if (mPgmSelection == -1) {
            // With no selection, both the program and the output at index 0 are used.
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[0];
            // hack : je force le premier périph
            mOutputCurrent = DataManager.getInstance().getDeviceCache(device).outputs.get(0);
        } else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mPgmSelection];
            mOutputCurrent = DataManager.getInstance().getDeviceCache(device).outputs.get(mPgmSelection);
        }

        ArrayList<String> items = new ArrayList<>();
        // The program supplies cycle titles as string resource names, which are resolved to
        // display text here. The order of this list is the "which" index the cycle dialog returns,
        // so index 0 opens the week screen and index 4 opens the period screen.
        ArrayList<String> idx = mPgmCurrent.getCycleTitles();
        for (int i = 0; i < idx.size(); i++) {
            items.add(getStringResourceByName(idx.get(i)));
        }
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, items);

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // The adapter is created with no backing list because its own getCount and getView work
        // straight from the program and device.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, null);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Row 0 is always the calendar cycle. Row 1, the water budget, exists only when
                // Section1Adapter reports two rows, which happens on LoRa child devices.
                switch (position) {
                    case 0:
                        onClickCycle(null);
                        break;
                    case 1:
                        showWBDialog();
                        break;
                    default:
                        break;
                }
            }
        });

        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_half_listitem);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The position is passed as the window number. The trailing add row therefore
                // opens the window editor on the first free slot.
                onClickFenetre(position);
            }
        });
        mSection2List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                // Only filled windows can be removed; a long click on the add row is consumed and
                // does nothing.
                if (!mPgmCurrent.mStartEnds[position].isReset()) {
                    fenetreToSuppress = position;
                    // The menu is opened on the section 1 list, which is registered only for the
                    // duration of this call. Its content comes from onCreateContextMenu, not from
                    // the list it is anchored to.
                    registerForContextMenu(mSection1List);
                    mThisActivity.openContextMenu(mSection1List);
                    unregisterForContextMenu(mSection1List);
                }

                return true;
            }
        });

        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, null);
        mSection3List.setAdapter(mSection3Adapter);
        // The rain-sensor row handles its own input through its switch, so row clicks are ignored.
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            }
        });

        NonScrollableListView section4List = (NonScrollableListView) findViewById(R.id.section4);
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, null);
        section4List.setAdapter(mSection4Adapter);

        section4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Row 0 opens the window editor in manual-command mode. Row 1 opens the on/off
                // screen; it exists only when the device is not a group master valve.
                switch (position) {
                    case 0:
                        onClickManual();
                        break;
                    case 1:
                        Intent intent = new Intent(mThisActivity, OnOffActivity.class);
                        intent.putExtra("indice", mPgmSelection);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    default:
                        break;
                }
            }
        });

        section4Footer = (TextView) findViewById(R.id.section4Footer);

        // The first draw happens only after all adapters exist, because showValues notifies each
        // of them.
        showValues();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The window number is shown one-based. A long click on position 2 gives a header ending
        // in " 3".
        menu.setHeaderTitle(this.getString(R.string.fenetre) + " " + (String.valueOf(this.fenetreToSuppress + 1)));
        menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
        menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            // Resetting the slot frees it. showValues then re-sorts the windows and refreshes the
            // list, so the count and add row are recomputed.
            mPgmCurrent.mStartEnds[fenetreToSuppress].doReset();
            showValues();
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
            // do nothing
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info menu item opens the rename dialog; other items go to the base class.
        boolean res = false;

        switch (item.getItemId()) {
            case R.id.info:
                onClickName(null);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Opens the window editor for one start/end slot of this program in normal, non-manual mode.
     */
    private void onClickFenetre(int fenetre) {
        Intent intent = new Intent(mThisActivity, AgricoleFenetreActivity.class);
        intent.putExtra("nbFenetre", fenetre);
        intent.putExtra("indice", mPgmSelection);
        intent.putExtra("forManualCommand", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Manual command reuses the window editor on slot 0, with forManualCommand set to true.
     */
    private void onClickManual() {
        Intent intent = new Intent(mThisActivity, AgricoleFenetreActivity.class);
        intent.putExtra("nbFenetre", 0);
        intent.putExtra("indice", mPgmSelection);
        intent.putExtra("forManualCommand", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPgmSelection == -1) {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[0];
        } else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mPgmSelection];
        }

        showValues();
        if (App.getInstance().pushHasBeenReceived)
            handleDeviceUpdate();
    }

    /**
     * Opens the pluviometry screen for this program; it is not called from any list handler in
     * this class.
     */
    private void onClickPluviometrie() {
        Intent intent = new Intent(mThisActivity, PluviometryActivity.class);
        intent.putExtra("indice", mPgmSelection);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Marks the program's current cycle in the adapter and shows the cycle list as a dialog.
     */
    public void onClickCycle(View v) {
        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Cycle))
                .setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Store selected cycle in a temp variable as we do not want to erase the current one when we enter a sub cycle menu and then cancel this operation
                        mProposedCycle = which;

                        // Choice 0 (week days) and choice 4 (period) need extra input from a
                        // sub-screen, so the program keeps its old cycle until that screen returns
                        // OK. Any other choice is applied at once.
                        if (which == 0) {
                            // The launch is posted, so it runs after this click handler has
                            // finished, including the dismiss below.
                            delayedLaunchWeekActivity();
                        } else if (which == 4) {
                            delayedLaunchPeriodActivity();
                        } else {
                            mPgmCurrent.setCycle(which);
                        }

                        showValues();

                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void showWBDialog() {

        // Builds a number picker dialog whose index is the water budget divided by ten.
        LayoutInflater factory = LayoutInflater.from(mThisActivity);
        final View textEntryView = factory.inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);

        final CustomNumberPicker wbPicker = (CustomNumberPicker) textEntryView.findViewById(R.id.wbPicker);
        // Picker index i stands for a budget of i * 10, so indexes 0..20 cover budgets 0..200.
        wbPicker.setMaxValue(20);
        wbPicker.setMinValue(0);
        wbPicker.setLongClickable(false);
        wbPicker.setClickable(false);
        wbPicker.setDisplayedValues(new String[]{"0", "10", "20", "30", "40", "50", "60", "70", "80", "90",
                "100", "110", "120", "130", "140", "150", "160", "170", "180", "190",
                "200", "210", "220", "230", "240", "250", "260", "270", "280", "290",
                "300"});


        // The stored budget is divided by ten to find the picker index; for example, a budget of
        // 150 selects index 15, with integer division dropping any remainder.
        wbPicker.setValue(mPgmCurrent.getWaterBudget() / 10);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.Waterbudget);
        alert.setView(textEntryView);

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Check window cross
                int status = 0;
                // Every filled window is tested with the proposed budget, picker index times ten.
                // A result of 0 or more from getCrossingWindow counts as an overlap, and reset
                // slots are skipped.
                for (int i = 0; i < mPgmCurrent.mStartEnds.length; i++) {
                    if (!mPgmCurrent.mStartEnds[i].isReset()) {
                        int crossingWindow = mPgmCurrent.getCrossingWindow(i, mPgmCurrent.mStartEnds[i], wbPicker.getValue() * 10);
                        if (crossingWindow >= 0) status += 1;
                    }
                }

                // If any window would overlap, an error is shown and the budget is left as it was.
                // Otherwise the new value is stored and sections 1 and 2 are refreshed, since both
                // show the budget.
                if (status > 0) {
                    // Somebody crosses
                    showCrossingWindowPopup(getString(R.string.byUsingThisFactorYourCurrentWindowsOverlap));
                } else {
                    mPgmCurrent.setWaterBudget(wbPicker.getValue() * 10);
                    mSection1Adapter.notifyDataSetChanged();
                    mSection2Adapter.notifyDataSetChanged();
                }
            }
        });

        AlertDialog dlg = alert.show();

        // The dialog buttons exist only after show(), so they are coloured here rather than on the
        // builder.
        Button b = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Shows a one-button error dialog with the given message and colours the OK button once it
     * exists.
     */
    private void showCrossingWindowPopup(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Resolves a string resource by its name. A name with no matching resource makes getIdentifier
     * return 0, which getString rejects with an exception.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    private void showValues() {
        // Sorting the windows comes before notifying, because Section2Adapter counts and draws
        // slots by array position.
        mPgmCurrent.sortStartEnds();
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        // Section 3 is visible only when the device has input data and its first input is a rain
        // sensor; this is the same test Section3Adapter.getCount uses.
        if (device != null
                && device.inputsData != null
                && device.inputsData.mInputs[0].getType() == Input.SensorType.rainSensor) {
            mSection3List.setVisibility(View.VISIBLE);
        } else {
            mSection3List.setVisibility(View.GONE);
        }
        mSection3Adapter.notifyDataSetChanged();
        mSection4Adapter.notifyDataSetChanged();

        // This check runs after the rain-sensor check, so on a group master valve sections 1 to 3
        // are always hidden and only section 4, with manual command alone, remains.
        if (mThisActivity.device.isAgriculturalModuleGroupMasterValve()) {
            mSection1List.setVisibility(View.GONE);
            mSection2List.setVisibility(View.GONE);
            mSection3List.setVisibility(View.GONE);
        }

        // The header shows the program's own name, replacing the generic title set in onCreate.
        mEnteteTextView.setText(mPgmCurrent.getName());
    }

    /**
     * Waits 10 ms through a Handler on the main looper, so the week screen starts after the cycle
     * dialog's click handling has returned.
     */
    private void delayedLaunchWeekActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                launchWeekActivity();
            }
        }, 10);
    }

    private void launchWeekActivity() {
        Intent intent = new Intent(this, WeekActivity.class);
        // When the week cycle is newly chosen, the screen gets 127 instead of the program's stored
        // days. When the program already uses this cycle, its saved days are passed so they can be
        // edited.
        if (mProposedCycle != mPgmCurrent.getCycle()) {
            intent.putExtra("fr.welmevio.solemwf.jours", 127);
        } else {
            intent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
        }
        intent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
        startActivityForResult(intent, WEEK_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The same deferred launch as the week screen, for the period screen.
     */
    private void delayedLaunchPeriodActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                launchPeriodActivity();
            }
        }, 10);
    }

    public void onClickName(View v) {
        // Renaming is offered only when a real program index came in the intent.
        if (mPgmSelection < 0) {
            return;
        }

        LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) textEntryView.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This second call replaces the input type set on the line above.
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ChangerNom);
        alert.setMessage(R.string.changerlenommessage);
        nomEditText.setText(mPgmCurrent.getName());
        nomEditText.setSelection(nomEditText.length());
        alert.setView(textEntryView);

        // The length is written into the inherited field before the inherited name filter is
        // installed on the text field.
        mMaxLenghtInputFilter = 31;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = mNameInputFilter;
        nomEditText.setFilters(filters);

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = nomEditText.getText().toString();
                mPgmCurrent.setName(name);
                showValues();
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = alert.show();

        // Keep the keyboard visible
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Disable the button at start
        Button b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // The confirm button starts disabled because the field starts with the unchanged name.
        b.setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The button is enabled only when the text is non-empty and differs from the current
            // name. For example, clearing the field or typing the old name back disables it again.
            public void afterTextChanged(Editable s) {
                Button b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String newName = nomEditText.getText().toString();
                if (newName.length() == 0 || newName.equals(mPgmCurrent.getName()))
                    b.setEnabled(false);
                else
                    b.setEnabled(true);
            }
        });

        b = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    private void launchPeriodActivity() {
        Intent intent = new Intent(this, PeriodActivity.class);
        // A newly chosen period cycle starts with 0 for both the period length and the synchro
        // day. Otherwise the program's stored values are passed for editing.
        if (mProposedCycle != mPgmCurrent.getCycle()) {
            intent.putExtra("fr.welmevio.solemwf.periode", 0);
            intent.putExtra("fr.welmevio.solemwf.synchro", 0);
        } else {
            intent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
            intent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
        }
        intent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
        startActivityForResult(intent, PERIOD_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sub-screen that returns anything but RESULT_OK leaves the cycle and its settings
        // untouched. For example, with cycle 2 active, picking week days and then backing out
        // keeps cycle 2.
        switch (requestCode) {
            case WEEK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The deferred cycle choice is committed only here, together with the days
                    // returned by the week screen.
                    mPgmCurrent.setCycle(mProposedCycle);
                    int jours = data.getIntExtra("fr.welmevio.solemwf.jours", 0);
                    mPgmCurrent.setWeekDays(jours);

                    showValues();
                }
                break;
            case PERIOD_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    mPgmCurrent.setCycle(mProposedCycle);
                    int synchro = data.getIntExtra("fr.welmevio.solemwf.synchro", 0);
                    int period = data.getIntExtra("fr.welmevio.solemwf.periode", 0);
                    // Period length and synchro day come back from the period screen; each
                    // defaults to 0 if missing.
                    mPgmCurrent.setPeriodLength(period);
                    mPgmCurrent.setSynchroDay(synchro);

                    showValues();
                }
                break;
        }
    }

    @Override
    public void updateUI() {
        // Like onResume, this re-reads the program from the device cache after the base refresh
        // and redraws.
        super.updateUI();
        if (mPgmSelection == -1) {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[0];
        } else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mPgmSelection];
        }

        showValues();
    }

    /**
     * Draws section 1 from the current program; the list passed to the constructor is not used for
     * counting or drawing.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section1Adapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * Only LoRa child devices get the second, water-budget row.
         */
        public int getCount() {
            if (AgricoleStationActivity.this.device.isLoRaChild()) {
                return 2;
            } else {
                return 1;
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            // A new holder is built on every call. When a row is reused, the holder stored in its
            // tag replaces it.
            AgricoleStationActivity.Section1Adapter.Holder holder = new AgricoleStationActivity.Section1Adapter.Holder();

            if (row == null) {
                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                // The alert icon is hidden once, when the row is first inflated.
                holder.ivAlert.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (AgricoleStationActivity.Section1Adapter.Holder) row.getTag();
            }

            switch (position) {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.calendar);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.calendar);
                    // The cycle name is a resource name, resolved through the adapter's own
                    // lookup.
                    holder.tvInfo.setText(getStringResourceByName(mPgmCurrent.getCycleName()));
                    holder.tvInfo.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.ivProduct.setImageResource(R.drawable.drop);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.Waterbudget);
                    // The budget is shown as an integer followed by a percent sign; for example,
                    // 80 becomes "80 %".
                    holder.tvInfo.setText(String.format(Locale.FRANCE, "%d %%", mPgmCurrent.getWaterBudget()));
                    break;
                default:
                    break;
            }

            return row;
        }

        /**
         * Performs the same name-based resource lookup as the activity method, but through the
         * adapter's context.
         */
        private String getStringResourceByName(String aString) {
            String packageName = mContext.getPackageName();
            int resId = mContext.getResources().getIdentifier(aString, "string", packageName);
            return mContext.getString(resId);
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Lists the program's start/end windows by array index, so it depends on showValues having
     * sorted them first.
     */
    private class Section2Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section2Adapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
        }

        /**
         * Counts slots up to and including the first reset one. For example, with four slots where
         * the third is reset, the count is 3: two windows and one add row. With no reset slot,
         * every slot is listed and there is no add row.
         */
        public int getCount() {
            int nbItems = 0;
            for (int i = 0; i < mPgmCurrent.mStartEnds.length; i++) {
                nbItems += 1;
                if (mPgmCurrent.mStartEnds[i].isReset()) {
                    return nbItems;
                }
            }

            return nbItems;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AgricoleStationActivity.Section2Adapter.Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new AgricoleStationActivity.Section2Adapter.Holder();

                row = inflater.inflate(R.layout.custom_half_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                row.setTag(holder);
            } else {
                holder = (AgricoleStationActivity.Section2Adapter.Holder) row.getTag();
            }

            // A filled slot shows its time text. A reset slot becomes the green "add window" row.
            if (!mPgmCurrent.mStartEnds[position].isReset()) {
                // The icon is cleared because a reused row may have held the add icon.
                holder.ivProduct.setImageDrawable(null);
                holder.tvTitle.setText(mPgmCurrent.mStartEnds[position].getStringRepresentation(mThisActivity));
                holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.black));

                // The adjusted window text appears only when the budget is not 100; at 100 the
                // second line is hidden.
                if (mPgmCurrent.getWaterBudget() != 100) {
                    holder.tvInfo.setVisibility(View.VISIBLE);
                    holder.tvInfo.setText(mPgmCurrent.mStartEnds[position].getStringRepresentationWithWaterBudget(mThisActivity, mPgmCurrent.getWaterBudget()));
                    holder.tvInfo.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.darker_gray));
                } else {
                    holder.tvInfo.setVisibility(View.GONE);
                }
            } else {
                holder.ivProduct.setImageResource(R.drawable.plus);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                holder.tvInfo.setVisibility(View.GONE);
                holder.tvTitle.setText(getString(R.string.addFenetre));
                // The title colour is set in both branches, because rows are reused between filled
                // and add states.
                holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
            }

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    //------------------------------------------------------------------------
    // Section 3
    //------------------------------------------------------------------------
    private class Section3Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section3Adapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * One rain-sensor row when the first device input is a rain sensor, otherwise none.
         */
        public int getCount() {
            if (device != null
                    && device.inputsData != null
                    && device.inputsData.mInputs[0].getType() == Input.SensorType.rainSensor) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * The row is inflated fresh for position 0 every time and convertView is not reused, so
         * each draw gets a new switch with no earlier listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            AgricoleStationActivity.Section3Adapter.Holder holder = new AgricoleStationActivity.Section3Adapter.Holder();
            if (position == 0) {
                row = inflater.inflate(R.layout.internet_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.rainSwitch = (Switch) row.findViewById(R.id.internetSwitch);

                holder.ivProduct.setImageResource(R.drawable.newsensoralert);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                holder.tvTitle.setText(R.string.rainSensor);

                // The switch is set from the output before the listener is attached, so setting
                // its initial state does not write back to the output.
                holder.rainSwitch.setChecked(mOutputCurrent.getUseSensor());
                holder.rainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Toggling the switch writes the flag straight into the cached output
                        // object.
                        mOutputCurrent.setUseSensor(checked);
                    }
                });
            }

            row.setTag(holder);

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            Switch rainSwitch;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    //------------------------------------------------------------------------
    // Section 4
    //------------------------------------------------------------------------
    private class Section4Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section4Adapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * A group master valve gets only the manual-command row; other devices also get the on/off
         * row.
         */
        public int getCount() {
            if (AgricoleStationActivity.this.mThisActivity.device.isAgriculturalModuleGroupMasterValve()) {
                return 1;
            } else {
                return 2;
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            AgricoleStationActivity.Section4Adapter.Holder holder = new AgricoleStationActivity.Section4Adapter.Holder();
            if (row == null) {
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (AgricoleStationActivity.Section4Adapter.Holder) row.getTag();
            }

            // The title colour is reset on every bind, because rows may be reused.
            holder.tvTitle.setTextColor(ContextCompat.getColor(AgricoleStationActivity.this.mThisActivity, android.R.color.black));

            switch (position) {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.hand);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.commandemanuelle);
                    holder.tvInfo.setVisibility(View.GONE);

                    break;
                case 1:
                    holder.ivProduct.setImageResource(R.drawable.onoff);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                    // The title is built from the "on" and "off" strings joined by " / ".
                    String s = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                    holder.tvTitle.setText(s);
                    holder.tvInfo.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }
}
