/*
 * Lets the user view and edit the irrigation programs of one device kept in DataManager's device
 * cache, and start or stop them by hand. The selected index mPgmSelection picks mPgmCurrent out of
 * the cached program array. updateUI reloads it, then showValues redraws the sectioned list, the
 * row of program-name radio buttons and, through updateState, the status card. Edits from dialogs,
 * the water-budget seek bar and the week or period sub-screens are written straight into
 * mPgmCurrent. Play and stop either call the device directly or queue a web request, and they
 * pause a 30-second status poll that onResume or a product event posts again.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses state inherited from its superclass chain: device, mThisActivity, the status-detect handler
 * and runnable, the name input filter and its length value, mWarningTold, isResumed and showBusy.
 */
public class ToroProgramActivity extends WFBLActivity {

    /**
     * Index into the cached program array of the program being edited; -1 means nothing is
     * selected, and program 0 is still loaded into mPgmCurrent in that case.
     */
    private int mPgmSelection;
    /**
     * A reference to the program object inside the cached array, so its setters change that cached
     * object directly.
     */
    private IrrigationProgram mPgmCurrent;
    /**
     * True until the first onResume, which then selects program 0; later resumes that find no
     * selection keep -1.
     */
    private boolean fromCreation = true;

    /**
     * Scrolled in onClickPgm so that the tapped program tab comes into view.
     */
    private HorizontalScrollView mProgramNamesScrollView;
    private ScrollView mProgramView;

    private RadioGroup mRadioGroup;

    /**
     * Names of the programs that are listed. Its size limits onClickAdd, decides which radio
     * buttons stay visible and gives the index of a newly added program.
     */
    private ArrayList<String> mProgramNames;
    /**
     * Cycle picked in the cycle dialog but not yet committed. onActivityResult applies it only on
     * RESULT_OK, and the launch methods compare it with the stored cycle to choose the extras they
     * send.
     */
    private int mProposedCycle;
    private TextView mDeleteTextView;

    private FloatingActionButton playButton;
    private FloatingActionButton stopButton;
    private CycleAdapter mCycleAdapter;

    private RecyclerView recyclerView;
    private ToroProgramRecyclerViewAdapter recyclerViewAdapter;
    private ImageView durationPicto;
    private ImageView waterBudgetPicto;

    /**
     * Status card views, filled by updatePlayAndStop's neighbour updateState each time the
     * selection, the budget or the running state changes.
     */
    private TextView card_programName;
    private TextView card_status;
    private TextView card_duration;
    private TextView card_waterBudget;
    private TextView card_countDown;
    private ProgressBar card_progressBar;



    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    final static int WEEK_ACTIVITY = 2;
    final static int PERIOD_ACTIVITY = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // From Lollipop on, the app draws a transparent status bar itself. On KitKat a translucent
        // status bar is requested instead, and older versions keep the default.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.toro_program_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The layout is asked to extend under the status bar, which is why the app bar gets
            // top padding just below.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        final View appBarLayout = findViewById(R.id.appBarLayout);
        // Pads the app bar by the status bar height so the toolbar is not drawn underneath it.
        appBarLayout.setPadding(0, Utilitaires.getStatusBarHeight(mThisActivity), 0, 0);

        mProgramView = (ScrollView) findViewById(R.id.programView);
        mProgramNamesScrollView = (HorizontalScrollView) findViewById(R.id.programNamesScrollView);
        (findViewById(R.id.programLayoutBackground)).setBackgroundColor(0xffeaf1fc);

        // The toolbar's up arrow is routed to onBackPressed, so it behaves like the system back
        // action.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Act as if the user hit the "back" button
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.programmes);

        // Called before onResume posts mStatusDetectRunnable on mStatusDetectHandler and before
        // the play or stop handlers remove it.
        initRunnableStatusDetect();

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Shown and enabled only for deletable programs; showValues toggles it.
        mDeleteTextView = (TextView) findViewById(R.id.deleteTextView);

        // les toros des versions 5 et 6 peuvent avoir un nom
        if (device.isBluetoothAndV5() || device.isBluetoothAndV6())
            findViewById(R.id.renameTextView).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.renameTextView).setVisibility(View.GONE);

        // Starts with no selection and program 0 loaded, so the cycle titles and the adapter below
        // have a program to read. onResume then chooses the real selection.
        mPgmSelection = -1;
        mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];

        ArrayList<String> cycleNames = new ArrayList<>();
        // Cycle titles are string resource names. They are resolved to display text through
        // getStringResourceByName, and the resulting list backs the cycle dialog.
        ArrayList<String> cycleTitles = mPgmCurrent.getCycleTitles();

        for (int i = 0; i < cycleTitles.size(); i++)
            cycleNames.add(getStringResourceByName(cycleTitles.get(i)));
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, cycleNames);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter receives the cached product, but its sections read mPgmCurrent from the
        // activity, so changing the selection and calling update() is enough to redraw it.
        recyclerViewAdapter = new ToroProgramRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        card_programName = (TextView) findViewById(R.id.card_programNameTextView);
        card_status = (TextView) findViewById(R.id.card_statusTextView);
        card_duration = (TextView) findViewById(R.id.card_durationTextView);
        card_waterBudget = (TextView) findViewById(R.id.card_waterbudgetTextView);
        card_countDown = (TextView) findViewById(R.id.card_countDownTextView);
        card_progressBar = (ProgressBar) findViewById(R.id.card_progressbar);


        playButton = (FloatingActionButton) findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlay(v);
            }
        });
        stopButton = (FloatingActionButton) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStop(v);
            }
        });

        durationPicto = (ImageView) findViewById(R.id.card_picto_duration);
        // Each drawable is mutated before tinting so that the colour filter does not spread to
        // other users of the same resource's shared state.
        Drawable clockPicto = ContextCompat.getDrawable(mThisActivity, R.drawable.clock);
        clockPicto.mutate();
        clockPicto.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.login_button_gradient_1), PorterDuff.Mode.SRC_ATOP);
        durationPicto.setImageDrawable(clockPicto);

        waterBudgetPicto = (ImageView) findViewById(R.id.card_picto_waterbudget);
        Drawable dropPicto = ContextCompat.getDrawable(mThisActivity, R.drawable.drop);
        dropPicto.mutate();
        dropPicto.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.login_button_gradient_1), PorterDuff.Mode.SRC_ATOP);
        waterBudgetPicto.setImageDrawable(dropPicto);
    }

    /**
     * Removes the pending status poll and disables both buttons while the command is in flight.
     * The request takes a 1-based program number, so selection 0 is sent as 1.
     */
    private void onClickPlay(View v) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        enableView(playButton, false);
        enableView(stopButton, false);
        manualRunProgramRequest(mPgmSelection + 1);
    }

    /**
     * Same pause and button disabling as play, followed by a manual stop request.
     */
    public void onClickStop(View v) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        enableView(playButton, false);
        enableView(stopButton, false);
        manualStopRequest();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info icon is tinted white on a mutated copy so that other uses of that drawable keep
        // their colour.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        Drawable drawable = menu.findItem(R.id.info).getIcon();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The add item opens the new-program dialog and consumes the event. The info item opens
        // the rename dialog and still passes the selection to the superclass.
        switch (item.getItemId()) {
            case R.id.add:onClickAdd(null);
                result = true;
                break;
            case R.id.info:
                onClickName(null);
                result = super.onOptionsItemSelected(item);
                break;
             default:
                 result = super.onOptionsItemSelected(item);
                 break;
        }
        return result;
    }

    /**
     * Dialog for choosing the water budget in steps of ten. The picker works on indexes 0 to 20
     * and shows the matching label from wbIntervals, so index 15 displays "150". The stored budget
     * is divided by ten to preset it, so 120 gives index 12; integer division drops the remainder,
     * so 125 also gives 12.
     */
    private void showWBDialog() {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        ViewGroup viewGroup = new LinearLayout(mThisActivity);
        View dialogWaterBudget = inflater.inflate(R.layout.waterbudget_dialog, viewGroup, false);

        final CustomNumberPicker wbPicker = (CustomNumberPicker) dialogWaterBudget.findViewById(R.id.wbPicker);

        wbPicker.setMaxValue(20);
        wbPicker.setMinValue(0);
        wbPicker.setLongClickable(false);
        wbPicker.setClickable(false);

        String[] wbIntervals = {"0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200", "210", "220", "230", "240", "250", "260", "270", "280", "290", "300"};
        wbPicker.setDisplayedValues(wbIntervals);
        wbPicker.setValue(mPgmCurrent.getWaterBudget() / 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(R.string.Waterbudget);
        builder.setView(dialogWaterBudget);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Validating multiplies the index back by ten, so index 12 stores 120, and then
                // redraws the list. The cancel button changes nothing.
                mPgmCurrent.setWaterBudget(wbPicker.getValue() * 10);
                recyclerViewAdapter.notifyDataSetChanged();
            }
        });

        // getButton only returns the buttons once the dialog has been shown, so the colours are
        // set after show().
        AlertDialog dlg = builder.show();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }


    /**
     * Rebuilds mProgramNames from the cached programs. A named program is kept. An unnamed program
     * below the minimum count gets a default name made of the programme string and the letter 'A'
     * + i (index 2 gives C), and that name is written back to the cache. The first unnamed program
     * at or above the minimum ends the scan, so no later program is listed, even a named one.
     */
    private void updateProgramNames() {
        mProgramNames = new ArrayList<String>();
        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {

            String name = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName();
            if (name != null && !name.equals("")) {
                mProgramNames.add(name);
            } else {
                // With a minimum of three, unnamed programs 0 to 2 become A, B and C, and an
                // unnamed program 3 stops the loop.
                if (i < IrrigationData.getMinimumProgramsToInit()) {
                    name = String.format("%s %s", App.getInstance().getString(R.string.programme), (char) (('A') + i));
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(name);
                    mProgramNames.add(name);
                } else
                    break;
            }
        }
        // The check is cleared first so that only the button whose tag equals mPgmSelection ends
        // up checked. Buttons whose tag is at or past the name count are hidden.
        mRadioGroup.clearCheck();
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            // Every radio button must carry a numeric tag, otherwise Integer.parseInt throws
            // NumberFormatException.
            int tag = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
            if (tag < mProgramNames.size()) {
                mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(mProgramNames.get(i));
                if (mPgmSelection == tag)
                    ((RadioButton) mRadioGroup.getChildAt(i)).setChecked(true);
            } else
                mRadioGroup.getChildAt(i).setVisibility(View.GONE);
        }
        // The card title follows whichever program is loaded, even when nothing is selected.
        card_programName.setText(mPgmCurrent.getName());
    }

    @Override
    protected void onResume() {

        super.onResume();

        // With no selection, the first resume after creation selects program 0 and clears
        // fromCreation, and program 0 is loaded in either case. A stored selection reloads its
        // program from the cache, which picks up changes made by the sub-screens.
        if (mPgmSelection == -1) {
            if (fromCreation) {
                mPgmSelection = 0;
                fromCreation = false;
            }
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        } else {
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }

        updateUI();

        // A push received while the screen was away is handled before the poll is posted again.
        if (App.getInstance().pushHasBeenReceived)
            handleDeviceUpdate();

        // lancer la détection auto de status
        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to onClickDone, which goes straight to the superclass
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickDone(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Appelé lorsque le bouton arrière est utilisé
    public void onClickDone(View view) {
        super.onBackPressed();
    }

    /**
     * Handles a tap on a program tab or on a synthetic view. It scrolls the tab row to the view,
     * reads the tag as the program index and reloads the program only if the index changed.
     * updateUI always runs, so tapping the same tab still refreshes the display.
     */
    public void onClickPgm(View view) {
        mProgramNamesScrollView.smoothScrollTo(view.getLeft(), view.getTop());
        // The tag must parse as an int, so any view passed here needs a numeric string tag.
        int tag = Integer.parseInt(view.getTag().toString());
        if (mPgmSelection != tag) {
            mPgmSelection = tag;
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }
        updateUI();
    }

    public void onClickAdd(View view) {
        // The dialog opens only while fewer names are listed than the maximum program count;
        // otherwise the call does nothing.
        if (mProgramNames.size() < IrrigationData.getMaximumPrograms()) {

            LayoutInflater inflater = getLayoutInflater();
            ViewGroup viewGroup = new LinearLayout(mThisActivity);
            View dlgView = inflater.inflate(R.layout.simple_edittext_layout, viewGroup, false);

            final EditText nomEditText = (EditText) dlgView.findViewById(R.id.editText);
            nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // This second call replaces the first one, so the final input type is plain text with
            // the visible-password variation and no suggestions.
            nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nomEditText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
            builder.setTitle(R.string.addAProgramTitle);
            builder.setMessage(R.string.addAProgramText);
            nomEditText.setText("");
            nomEditText.setSelection(nomEditText.length());
            builder.setView(dlgView);

            // The inherited length value is set to 31 before the inherited name filter is attached
            // to the field.
            mMaxLenghtInputFilter = 31;
            nomEditText.setFilters(new InputFilter[]{mNameInputFilter});


            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The new name is appended, so its index equals the old name count. With three
                    // names listed, the new program becomes index 3, and mPrograms[3] is named and
                    // loaded before showValues redraws.
                    String nomProgramme = nomEditText.getText().toString();
                    mProgramNames.add(nomProgramme);
                    mPgmSelection = mProgramNames.size() - 1;
                    mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
                    mPgmCurrent.setName(nomProgramme);
                    showValues();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            // The buttons exist only after show(), so the validate button is disabled here. The
            // watcher below then enables it only while the field is non-empty, so an empty name
            // cannot be added.
            final AlertDialog dlg = builder.show();
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            nomEditText.addTextChangedListener(new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    Button bt = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    String nomProgramme = nomEditText.getText().toString();
                    if (nomProgramme.length() == 0) {
                        bt.setEnabled(false);
                    } else {
                        bt.setEnabled(true);
                    }
                }
            });
            nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    // When the field gains focus, the dialog window asks to keep the soft keyboard
                    // visible.
                    if (hasFocus && dlg.getWindow() != null) {
                        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    public void onClickCycle(View view) {

        // The adapter marks the program's current cycle. Rows 0 and 4 open the week or period
        // screen and leave the cycle unchanged until that screen returns OK. Any other row is
        // applied at once. The choice is always stored in mProposedCycle, and the sub-screens
        // start 10 ms later.
        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getString(R.string.Cycle))
                .setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mProposedCycle = item;
                        if (item == 0)
                            delayedLaunchWeekActivity();
                        else if (item == 4)
                            delayedLaunchPeriodActivity();
                        else
                            mPgmCurrent.setCycle(item);
                        showValues();
                        dialog.dismiss();
                    }
                }).create().show();
    }


    /**
     * Looks up a string resource by name in this package. getIdentifier returns 0 when no resource
     * has that name, and getString then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * The program view is visible and the list redrawn only when a program is selected. The delete
     * action is enabled only for indexes at or above the minimum count, so the first programs
     * cannot be removed. Names and the status card are refreshed afterwards.
     */
    private void showValues() {
        if (mPgmSelection != -1) {
            mProgramView.setVisibility(View.VISIBLE);
            recyclerViewAdapter.update();
        } else
            mProgramView.setVisibility(View.GONE);

        if (mPgmSelection >= IrrigationData.getMinimumProgramsToInit()) {
            mDeleteTextView.setEnabled(true);
            mDeleteTextView.setVisibility(View.VISIBLE);
        } else {
            mDeleteTextView.setEnabled(false);
            mDeleteTextView.setVisibility(View.INVISIBLE);
        }
        updateProgramNames();
        updateState();
    }

    private void updateState() {
        // The bar's maximum is the program's total watering time in whole minutes, read from the
        // device's own irrigation data: 5400 seconds gives 90. getEncoursPgm is compared after
        // subtracting one, which matches the +1 used when a program is started.
        card_progressBar.setMax(device.irrigationData.mPrograms[mPgmSelection].getTotalWateringTime() / 60);
        if ((device.irrigationStatusData.getEncoursPgm() - 1) == mPgmSelection) {
            card_status.setText(getString(R.string.running).toUpperCase());
            // Remaining seconds become hours and minutes. 5430 seconds is 90 minutes, shown as
            // 01:30, and the bar's progress is set to those 90 minutes.
            int seconds = Utilitaires.getIrrigationTotalRemainingTime(device);
            int minutes = seconds / 60;
            int hours = minutes / 60;

            card_progressBar.setProgress(minutes);
            card_countDown.setText(String.format(Locale.FRANCE, "%02d:%02d", hours, minutes % 60));
        } else {
            // When this program is not running, the card shows the stopped text, an empty bar and
            // 00:00.
            card_status.setText(getString(R.string.stopped).toUpperCase());
            card_progressBar.setProgress(0);
            card_countDown.setText(String.format(Locale.FRANCE, "%02d:%02d", 0, 0));
        }

        // The planned duration uses the same conversion: 7260 seconds is 121 minutes, shown as
        // 02:01.
        int minutes = mPgmCurrent.getTotalWateringTime() / 60;
        int hours = minutes / 60;
        card_duration.setText(String.format(Locale.FRANCE, "%02d:%02d", hours, minutes % 60));
        // The budget is shown as a plain percentage, so a value of 120 reads "120 %".
        card_waterBudget.setText(String.format(Locale.FRANCE, "%d %%", mPgmCurrent.getWaterBudget()));
    }

    private void delayedLaunchWeekActivity() {
        // The Handler is bound to the looper of the calling thread, which here is the dialog's
        // click callback, and it runs the launch 10 ms later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                launchWeekActivity();
            }
        }, 10);
    }

    private void launchWeekActivity() {
        Intent intent = new Intent(this, WeekActivity.class);

        // When the user picked a different cycle from the stored one, the week screen is seeded
        // with the fixed value 127 instead of the program's days; otherwise it gets the stored
        // days.
        if (mProposedCycle != mPgmCurrent.getCycle())
            intent.putExtra("fr.welmevio.solemwf.jours", 127);
        else
            intent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());

        // The program index tells the sub-screen which program it edits.
        intent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);

        // The result comes back to onActivityResult under WEEK_ACTIVITY.
        startActivityForResult(intent, WEEK_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void delayedLaunchPeriodActivity() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                launchPeriodActivity();
            }
        }, 10);
    }

    /**
     * Rename dialog for the selected program; it does nothing when no program is selected. The
     * validate button stays disabled until the text is non-empty and different from the current
     * name.
     */
    public void onClickName(View view) {

        if (mPgmSelection < 0) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup viewGroup = new LinearLayout(mThisActivity);
        View dialogView = inflater.inflate(R.layout.simple_edittext_layout, viewGroup, false);

        final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);
        // The field is preloaded from mProgramNames at the selected index, with the cursor at the
        // end.
        nomEditText.setText(mProgramNames.get(mPgmSelection));
        nomEditText.setSelection(nomEditText.length());
        builder.setView(dialogView);

        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nomProgramme = nomEditText.getText().toString();
                // Writes the name into the cached program and rebuilds the tab labels, then hides
                // the keyboard.
                mPgmCurrent.setName(nomProgramme);
                updateProgramNames();

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();
        // The soft keyboard is requested as soon as the dialog is shown.
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                Button bt = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String nomProgramme = nomEditText.getText().toString();
                if (nomProgramme.length() == 0 || nomProgramme.equals(mPgmCurrent.getName())) {
                    bt.setEnabled(false);
                } else {
                    bt.setEnabled(true);
                }
            }
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }

    public void onClickDelete(View view) {
        // Programs below the minimum count cannot be deleted, which is the same threshold that
        // hides the delete action in showValues.
        if (mPgmSelection < IrrigationData.getMinimumProgramsToInit()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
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
                // After the program is deleted from the cached data, a throwaway View tagged with
                // the previous index is passed to onClickPgm so that the usual selection path
                // runs. Deleting index 3 selects index 2.
                DataManager.getInstance().getDeviceCache(device).irrigationData.deleteProgram(mPgmSelection);
                View view = new View(mThisActivity);
                view.setTag(String.valueOf(mPgmSelection - 1));
                onClickPgm(view);
            }
        });

        AlertDialog dlg = builder.show();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        // The destructive button is coloured red, and cancel keeps the green used elsewhere.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    private void launchPeriodActivity() {

        Intent intent = new Intent(this, PeriodActivity.class);

        // A new cycle seeds the period screen with 0 for both the period and the synchro day.
        // Keeping the same cycle passes the stored values.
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
        // Each result commits mProposedCycle and the returned values only on RESULT_OK, so a
        // cancelled screen leaves the program as it was. Missing extras default to 0.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case WEEK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The cycle is set before the days so that both land on the same program
                    // before showValues redraws.
                    mPgmCurrent.setCycle(mProposedCycle);
                    int days = data.getIntExtra("fr.welmevio.solemwf.jours", 0);
                    mPgmCurrent.setWeekDays(days);
                    showValues();
                }
                break;
            case PERIOD_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    mPgmCurrent.setCycle(mProposedCycle);
                    int synchroDay = data.getIntExtra("fr.welmevio.solemwf.synchro", 0);
                    int period = data.getIntExtra("fr.welmevio.solemwf.periode", 0);
                    // Both period values come back from the sub-screen and are written before the
                    // redraw.
                    mPgmCurrent.setPeriodLength(period);
                    mPgmCurrent.setSynchroDay(synchroDay);
                    showValues();
                }
                break;
        }
    }


    @Override
    public void updateUI() {
        // Reloads mPgmCurrent from the cache, using program 0 when nothing is selected, before
        // redrawing. It then sets the play and stop buttons from the online state.
        super.updateUI();
        if (mPgmSelection == -1)
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        else
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];

        showValues();
        updatePlayAndStopButton();
    }

    /**
     * Routes list rows. Row 0 opens the station-duration screen and row 1 the start-time screen,
     * both with the program index under "IndiceProg". Row 2 opens the cycle dialog, and any other
     * position does nothing.
     */
    private void handleListClick(int position) {
        switch (position) {
            case 0:
                Intent durationIntent = new Intent(mThisActivity, ProgramDureesStationActivity.class);
                durationIntent.putExtra("IndiceProg", mPgmSelection);
                startActivity(durationIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case 1:
                Intent startTimesIntent = new Intent(mThisActivity, ProgramStartTimesActivity.class);
                startTimesIntent.putExtra("IndiceProg", mPgmSelection);
                startActivity(startTimesIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case 2:
                onClickCycle(null);
                break;
        }

    }

    @Override
    public void enableView(View v, boolean enable) {
            v.setEnabled(enable);
    }

    /**
     * Sends a manual stop. A device that is not accessed asynchronously gets the call at once, and
     * the busy state is left for later product events to clear. Otherwise a web request with id 38
     * is queued.
     */
    protected void manualStopRequest() {
        showBusy(true);
        if (!device.isAsynchronouslyAccessed())
            device.irriManualStopRequest();
        else {
            // creation de la web request
            final int id = 38;

            // A response that contains an "err" key counts as a failure and plays the failure
            // sound. Without that key, the device is flagged as waiting for synchronisation and
            // the success sound plays. Every outcome, including transport errors, clears the busy
            // state and resets the buttons.
            WebRequest request = WebConstants.createWebRequest(id, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject.opt("err")!=null){
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        updatePlayAndStopButton();
                    } else {
                        device.communicationData.setIsWaitingForSynchronisation(true);
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updatePlayAndStopButton();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updatePlayAndStopButton();
                }
            });
            Map<String, String> headers = new HashMap<>();
            // The user token is sent as the Authorization header.
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);
            JSONObject param = new JSONObject();
            try {
                // The body holds the device id and a watering command with action 0.
                param.put("id", device.manufacturerData.getIdIJC());
                JSONObject job = new JSONObject();
                JSONObject objIn = new JSONObject();
                objIn.put("action", 0);

                job.put("watering", objIn);
                param.put("command", job);

                // wakeUp is true only when the product type derived from the parent serial number
                // can receive SMS.
                boolean canReceiveSMS = Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN()));
                param.put("wakeUp", canReceiveSMS);
            } catch (JSONException e) {}

            // The parameters are attached before the request enters the app-wide queue.
            request.addParams(param);
            // Access the RequestQueue through singleton class.
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Works like the stop request but uses action 4 and a program index. pgmIndex arrives 1-based
     * from onClickPlay and is sent 0-based, so selection 2 arrives as 3 and goes out as program 2.
     */
    protected void manualRunProgramRequest(int pgmIndex) {
        showBusy(true);
        if (!device.isAsynchronouslyAccessed())
            device.irriManualRunProgramRequest(pgmIndex);
        else {
            int id = 38;
            // The response handling matches manualStopRequest: an "err" key or a transport error
            // plays the failure sound, and any other reply flags the device for synchronisation.
            WebRequest request = WebConstants.createWebRequest(id, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject.opt("err")!=null){
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        updatePlayAndStopButton();
                    } else {
                        device.communicationData.setIsWaitingForSynchronisation(true);
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updatePlayAndStopButton();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updatePlayAndStopButton();
                }
            });

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);

            JSONObject param = new JSONObject();
            try {
                param.put("id", device.manufacturerData.getIdIJC());
                JSONObject job = new JSONObject();
                JSONObject objIn = new JSONObject();
                objIn.put("action", 4);
                // Converts back to the 0-based index expected in the web body.
                objIn.put("program", pgmIndex-1);

                job.put("watering", objIn);
                param.put("command", job);

                boolean canReceiveSMS = Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN()));
                param.put("wakeUp", canReceiveSMS);
            } catch (JSONException e) {}
            request.addParams(param);
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Both buttons are enabled exactly when the device is online, whatever its running state.
     */
    public void updatePlayAndStopButton() {
        if (!
                device.communicationData.isOnline()) {
            enableView(playButton, false);
            enableView(stopButton, false);
        } else {
            enableView(playButton, true);
            enableView(stopButton, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        // Ces messages ne concernent pas cette activité
        if (!isResumed || !event.product.equals(device))
            return;

        // les evenements qui concernent cette activité
            switch (event.type) {
                case 4:
                    // An event of type 4 clears the busy state and plays the success sound only
                    // while the info manager is showing. It always redraws and posts the 30-second
                    // poll again.
                    if (App.getInstance().getInfoManager().isShowing()) {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                    }
                    updateUI();
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
                    break;
                case 1:
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    // An event of type 1 always clears the busy state and plays the failure sound.
                    // mWarningTold makes sure the connection-lost message is shown only once, and
                    // a pending push is handled before the redraw. This branch does not post the
                    // poll again.
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }
                    updateUI();
                    break;
            }
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        // Superclass hook; here it simply asks for the device state.
        requestStatus();
    }

    protected void requestStatus() {
        // Any pending poll is removed first. The state is read only for a device that is not
        // accessed asynchronously and is online. Nothing here posts the runnable again, so polling
        // continues only when onResume or a type-4 event posts it.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if (!device.isAsynchronouslyAccessed() && device.communicationData.isOnline())
            device.readState();
    }

    /*
     * Adaptateur qui instancie chacune des sections de la liste
     * */
    private class ToroProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private Product product;

        /**
         * Two sections in fixed order: the water-budget row under key "0", then the program rows
         * under key "1". Both get index 0, which sets their item counts.
         */
        private ToroProgramRecyclerViewAdapter(Product product) {
            super();
            this.product = product;
            addSection("0", new WaterBudgetSection((ToroProgramActivity) mThisActivity, null,  0));
            addSection("1", new ToroCustomSection((ToroProgramActivity) mThisActivity, null, 0));
        }

        private void update() {
            notifyDataSetChanged();
        }

        // ==================================================
        // Section de programme
        // ==================================================
        class ToroCustomSection extends Section {
            ToroProgramActivity activity;
            String title;
            int index;
            public ToroCustomSection(ToroProgramActivity ctx, String title, int index) {
                super(R.layout.toro_listitem);
                this.activity = ctx;
                this.title = title;
                this.index = index;
            }
            @Override
            public int getItemViewTypeForPosition(int position) {
                // Returns the position as the view type, which gives each of the three rows a
                // different type.
                return position;
            }
            @Override
            public int getContentItemsTotal() {
                // Index 0 yields the three rows: durations, start times and calendar. Any other
                // index yields an empty section.
                switch (index) {
                    case 0:
                        // 3 premieres lignes de la liste
                        return 3;
                    case 1:
                        return 0;
                }
                return 0;
            }
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
                return new CustomViewHolder(view);
            }
            @Override
            public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final CustomViewHolder itemHolder = (CustomViewHolder)holder;
                if (index == 0) {
                    switch (position) {
                        case 0:
                            Drawable sprinklerDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.sprinkler);
                            sprinklerDrawable.mutate();
                            sprinklerDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivProduct.setImageDrawable(sprinklerDrawable);
                            itemHolder.tvTitle.setText(getString(R.string.stationsDuration));
                            // cette liste va être ajoutée à la vue du layout container
                            itemHolder.infoContainer.removeAllViews();
                            // One vertical bar per device output. Each bar's maximum is the
                            // maximum duration in minutes, and its progress is the station's
                            // duration in seconds divided by 60. With a 2-hour maximum, a
                            // 1800-second station fills 30 of 120.
                            for (int i=0; i<DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbOut(); i++) {

                                ProgressBar progressBar = (ProgressBar) LayoutInflater.from(mThisActivity).inflate(R.layout.vertical_rounded_progress_bar, new LinearLayout(mThisActivity), false);
                                progressBar.setMax(IrrigationData.getMaximumDurationInHours() * 60);
                                progressBar.setProgress(mPgmCurrent.getDureeStation(i)/60);
                                // Each bar is 9 dp wide and 25 dp tall, with 8 dp on either side.
                                LinearLayout.LayoutParams progressBarLayoutParameters = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(9), (int) Utils.convertDpToPixel(25));
                                progressBarLayoutParameters.setMargins((int) Utils.convertDpToPixel(8), 0, (int) Utils.convertDpToPixel(8), 0);
                                progressBar.setLayoutParams(progressBarLayoutParameters);
                                itemHolder.infoContainer.addView(progressBar);
                            }
                            Drawable alertDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.navigate_next);
                            alertDrawable.mutate();
                            alertDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivAlert.setImageDrawable(alertDrawable);
                            break;
                        case 1:
                            sprinklerDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.clock);
                            sprinklerDrawable.mutate();
                            sprinklerDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivProduct.setImageDrawable(sprinklerDrawable);
                            itemHolder.tvTitle.setText(getString(R.string.startTimes));
                            // cette liste va être ajoutée à la vue du layout container
                            itemHolder.infoContainer.removeAllViews();
                            // on boucle sur le nombre de départ programmé (soit le nombre de vue à créer)
                            for (int i=0; i<mPgmCurrent.getNbStartTimes(); i++) {
                                // séparateur ajouté dès qu'il y a au moins une vue
                                if (itemHolder.infoContainer.getChildCount()!=0) {
                                    View separatorView = new View(mThisActivity);
                                    // The separator is 4 pixels wide, not 4 dp, and fills the
                                    // container's height.
                                    LinearLayout.LayoutParams separatorLayoutParameters = new LinearLayout.LayoutParams(4, LinearLayout.LayoutParams.MATCH_PARENT);
                                    separatorLayoutParameters.setMargins((int) Utils.convertDpToPixel(8), (int) Utils.convertDpToPixel(2), (int) Utils.convertDpToPixel(8), (int) Utils.convertDpToPixel(2));
                                    separatorView.setLayoutParams(separatorLayoutParameters);
                                    separatorView.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.login_button_gradient_1));
                                    itemHolder.infoContainer.addView(separatorView);
                                }
                                // The text shrinks from 18 sp down to 12 sp to stay on one line.
                                AutofitTextView textView = new AutofitTextView(mThisActivity);
                                // Start times are minutes after midnight. In 24-hour mode, 810
                                // becomes 13:30. Otherwise hour 0 shows as 12 AM, hour 12 stays 12
                                // PM and later hours lose 12, so 810 becomes 01:30 PM.
                                int startTimeMinutes = mPgmCurrent.getStartTimeAtIndex(i);
                                int hoursOfTime = startTimeMinutes / 60;
                                int minutesOfTime = startTimeMinutes % 60;
                                if (DateFormat.is24HourFormat(App.getInstance())) {
                                    textView.setText(String.format(Locale.FRANCE, "%02d:%02d", hoursOfTime, minutesOfTime));
                                } else {
                                    if (hoursOfTime < 12) {
                                        textView.setText(String.format(Locale.FRANCE, "%02d:%02d AM", hoursOfTime != 0 ? hoursOfTime : 12, minutesOfTime));
                                    } else {
                                        textView.setText(String.format(Locale.FRANCE, "%02d:%02d PM", hoursOfTime > 12 ? hoursOfTime - 12 : hoursOfTime, minutesOfTime));
                                    }
                                }
                                textView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setMaxLines(1);
                                textView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                                itemHolder.infoContainer.addView(textView);
                            }
                            // si aucune liste n'est créée on affiche juste les tirets
                            if (itemHolder.infoContainer.getChildCount()==0) {
                                AutofitTextView textView = new AutofitTextView(mThisActivity);
                                textView.setText("-- : --");
                                textView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setMaxLines(1);
                                textView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                                itemHolder.infoContainer.addView(textView);
                            }
                            alertDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.pen);
                            alertDrawable.mutate();
                            alertDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivAlert.setImageDrawable(alertDrawable);
                            break;
                        case 2:
                            sprinklerDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.calendar);
                            sprinklerDrawable.mutate();
                            sprinklerDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivProduct.setImageDrawable(sprinklerDrawable);
                            itemHolder.tvTitle.setText(getString(R.string.calendar));
                            // cette liste va être ajoutée à la vue du layout container
                            itemHolder.infoContainer.removeAllViews();
                            // A cycle of 0 lists the week days. Any other cycle shows its name
                            // through a resource lookup, which throws when no string resource has
                            // that name.
                            AutofitTextView textView = new AutofitTextView(mThisActivity);
                            // affiche les jours de la semaine si le cycle est à zéro sinon le nom du cycle
                            textView.setText(mPgmCurrent.getCycle()==0 ? mPgmCurrent.getDaysStringRepresentation(mThisActivity) : getStringResourceByName(mPgmCurrent.getCycleName()));
                            textView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView.setMaxLines(1);
                            textView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                            itemHolder.infoContainer.addView(textView);
                            alertDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.pen);
                            alertDrawable.mutate();
                            alertDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivAlert.setImageDrawable(alertDrawable);
                            break;
                    }
                    // le clic sur une ligne est dirigé en fonction de sa position
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures the bound position, so handleListClick
                            // receives 0, 1 or 2.
                            activity.handleListClick(position);
                        }
                    });
                }
            }
            /**
             * Holds the row's icons, title, info container and click target, looked up once per
             * inflated row.
             */
            class CustomViewHolder extends RecyclerView.ViewHolder {
                private final ImageView ivProduct;
                private final ImageView ivAlert;
                private final TextView tvTitle;
                private final LinearLayout infoContainer;
                private final View container;
                public CustomViewHolder(View view) {
                    super(view);
                    ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                    ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                    tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                    infoContainer = (LinearLayout) view.findViewById(R.id.infoContainer);
                    // The root of the item view receives the row's click listener.
                    container = view.getRootView();

                    tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.login_button_gradient_1));
                }
            }
        }

        // ==================================================
        // Section d'arrosoir
        // ==================================================
        class WaterBudgetSection extends Section {
            ToroProgramActivity activity;
            String title;
            int index;

            public WaterBudgetSection(ToroProgramActivity ctx, String title, int index) {
                super(R.layout.toro_waterbudget_listitem);
                this.activity = ctx;
                this.title = title;
                this.index = index;
            }
            @Override
            public int getItemViewTypeForPosition(int position) {
                // A single view type for the one water-budget row.
                return 0;
            }
            @Override
            public int getContentItemsTotal() {
                // Index 0 yields the single row; any other index yields nothing.
                switch (index) {
                    case 0:
                        // une seule vue
                        return 1;
                }
                return 0;
            }
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
                return new WaterBudgetViewHolder(view);
            }

            @Override
            public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final WaterBudgetViewHolder itemHolder = (WaterBudgetViewHolder)holder;
                // The old listener is removed before the progress is set, so restoring the stored
                // value does not pass through the listener and overwrite the budget. A budget of
                // 125 shows as step 12 and stays 125 until the user moves the bar.
                itemHolder.seekBar.setOnSeekBarChangeListener(null);
                itemHolder.seekBar.setProgress(mPgmCurrent.getWaterBudget()/10);
                itemHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each step of the bar is 10 %, so progress 12 stores 120. The status card
                        // redraws at once, but the list is not notified.
                        mPgmCurrent.setWaterBudget(progress*10);
                        updateState();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                itemHolder.minusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the bar by one step. SeekBar keeps the progress inside 0 to 20, so
                        // at either end nothing changes. Any change goes through the listener
                        // above, which saves the budget before updateState runs again.
                        itemHolder.seekBar.setProgress(itemHolder.seekBar.getProgress()-1);
                        updateState();
                    }
                });
                itemHolder.plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemHolder.seekBar.setProgress(itemHolder.seekBar.getProgress()+1);
                        updateState();
                    }
                });
            }

            /**
             * Holds the minus and plus icons and the seek bar of the budget row.
             */
            class WaterBudgetViewHolder extends RecyclerView.ViewHolder {
                private final ImageView minusView;
                private final ImageView plusView;
                private final SeekBar seekBar;

                public WaterBudgetViewHolder(View view) {
                    super(view);
                    // The icons get white tints on mutated drawables and are then hidden, but
                    // onBind still attaches their click listeners.
                    this.minusView = (ImageView) view.findViewById(R.id.minusButton);
                    this.plusView = (ImageView) view.findViewById(R.id.plusButton);
                    this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);

                    this.minusView.setImageResource(R.drawable.minus_button);
                    this.minusView.getDrawable().mutate();
                    this.minusView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                    this.minusView.setVisibility(View.GONE);
                    this.plusView.setImageResource(R.drawable.plus_button);
                    this.plusView.getDrawable().mutate();
                    this.plusView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                    this.plusView.setVisibility(View.GONE);

                    // Twenty steps of ten give a range of 0 to 200 %, the same range the dialog
                    // picker's indexes produce.
                    this.seekBar.setMax(20);
                }
            }
        }
    }
}
