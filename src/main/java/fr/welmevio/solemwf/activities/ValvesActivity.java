/*
 * Shows and edits the irrigation settings of one station at a time for the current device. The
 * station radio buttons choose mSelectedStation, the program radio group puts that station on
 * program index 0, 1 or 2, and a one-row list opens a picker dialog for its watering duration in
 * seconds. Each edit writes straight into the irrigationData or outputs held in DataManager's
 * cache for `device`, then redraws the program check and the duration row from that cache. Station
 * and program names that are null or empty get default names, which are written back before
 * display. The updateUI override resets the selection to the first station and redraws everything.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;

import java.util.ArrayList;
import java.util.Locale;

public class ValvesActivity extends WFBLActivity {
    /**
     * Index of the station being edited, used for outputs and for the station-wise irrigation
     * getters and setters; it is set from the tapped button's tag and reset to 0 in onCreate and
     * updateUI.
     */
    private int mSelectedStation;
    /**
     * Container of the station editor, made visible in onClickStation once a different station is
     * chosen.
     */
    private ScrollView mStationView;
    private HorizontalScrollView mStationNamesScrollView;
    /**
     * Holds the three program buttons, whose check mirrors the selected station's program index
     * (see setPgmCheck).
     */
    private RadioGroup mPgmGroup;
    /**
     * Holds one radio button per possible station; each child's tag is parsed as its station
     * index.
     */
    private RadioGroup mRadioGroup;
    /**
     * Drives the one-row list showing the selected station's duration; notifyDataSetChanged on it
     * redraws that row after each edit.
     */
    private Section1Adapter mSection1Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valves_activity);

        // toolbar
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

        // interdire le soft keyboard d'apparaitre à chaque fois
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // start
        mSelectedStation = 0;

        mStationView = (ScrollView) findViewById(R.id.stationView);

        // global
        mStationNamesScrollView = (HorizontalScrollView) findViewById(R.id.stationNamesScrollView);

        // init des pgm
        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            // Only programs below getMinimumProgramsToInit get a default name. A null or empty
            // name becomes the programme string plus a letter, so index 1 gives 'B' because 1 + 65
            // is the code of B. The same block runs again in updateUI.
            if (i < IrrigationData.getMinimumProgramsToInit()) {
                if ((DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName() == null) || DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName().equals("")) {
                    char firstLetter = (char)(i + 65); // A on commence à zéro
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(String.format("%s %s", App.getInstance().getString(R.string.programme), firstLetter));
                }
            }
        }

        // dynamic
        // Section1
        TextView titreTextView = (TextView) findViewById(R.id.enteteTextView);
        titreTextView.setText(R.string.stations);

        // pgm
        mPgmGroup = (RadioGroup) findViewById(R.id.pgmRadioGroup);

        // station
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // Needs mPgmGroup and mSelectedStation set just above; it checks the button that matches
        // station 0's program.
        setPgmCheck();

        // tools
        NonScrollableListView section1 = (NonScrollableListView) findViewById(R.id.section1);
        // The list always shows one row (getCount returns 1), and tapping it opens the duration
        // dialog for the selected station.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        section1.setAdapter(mSection1Adapter);
        section1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDureeDialog();
            }
        });

        // update station nb and nomstation and namePGMs
        updateStationNames();
        // Runs after the program defaults above so the program buttons get those names;
        // updateStationNames also fills in and stores default station names.
        updateProgramNames();

	}

    @Override
    protected void onResume() {
        super.onResume();

        // update UI si batterie ou signal a changé
        if (App.getInstance().pushHasBeenReceived) {
            // pushHasBeenReceived is an App-wide flag; while it is set, the inherited
            // handleDeviceUpdate runs each time this screen resumes.
            handleDeviceUpdate();

        }
    }

    //Durée
    private void showDureeDialog() {

        // Builds a dialog with an hour picker and a minute picker, pre-filled from the selected
        // station's stored duration. On confirm it stores the new duration in seconds and keeps
        // the station's program index.
        View view = LayoutInflater.from(mThisActivity).inflate(R.layout.station_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker hPicker = (CustomNumberPicker) view.findViewById(R.id.hourPicker);
        final CustomNumberPicker minPicker = (CustomNumberPicker) view.findViewById(R.id.minutePicker);

        // heures
        hPicker.setMaxValue(IrrigationData.getMaximumDurationInHours());
        hPicker.setMinValue(0);
        hPicker.setLongClickable(false);
        hPicker.setClickable(false);
        // Hour labels are zero-padded, one for each value from 0 to the maximum, so the array
        // needs maximum + 1 entries.
        String[] hours = new String[IrrigationData.getMaximumDurationInHours() + 1];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        hPicker.setDisplayedValues(hours);

        // min
        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setLongClickable(false);
        minPicker.setClickable(false);
        NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        };
        String[] min = new String[60];
        for (int i = 0; i < min.length; i++) {
            min[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        minPicker.setDisplayedValues(min);

        // changement de valeur
        hPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // At the maximum hour the minute picker is pinned to 0, so the longest duration
                // that can be entered is exactly the maximum number of hours; below it the full
                // 0-59 minute range comes back.
                if (newVal == IrrigationData.getMaximumDurationInHours()) {
                    minPicker.setValue(0);
                    minPicker.setMaxValue(0);
                } else {
                    minPicker.setMaxValue(59);
                }
            }
        });
        minPicker.setOnValueChangedListener(onValueChangeListener);

        // current values
        int dureeSecInt = Integer.valueOf(DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation));
        // Splits the stored seconds into hours and minutes: 5400 s gives 1 h and (5400 % 3600) /
        // 60 = 30 min. Any leftover seconds are dropped, and they are not rebuilt on save.
        hPicker.setValue(dureeSecInt / 3600);
        // The minute range is set from the hour value before the minute value is applied. It
        // repeats the hour listener's rule because programmatic setValue calls do not trigger that
        // listener.
        if (hPicker.getValue() == IrrigationData.getMaximumDurationInHours()) {
            minPicker.setMaxValue(0);
        } else {
            minPicker.setMaxValue(59);
        }
        minPicker.setValue((dureeSecInt % 3600) / 60);

        // popup
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.duree);
        builder.setView(view);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Saves hours * 3600 + minutes * 60 (2 h 15 min gives 8100) and passes back the
                // station's current program index, so only the duration changes. The row and the
                // program check are then redrawn from the cache.
                DataManager.getInstance().getDeviceCache(device).irrigationData.setEUProgramForStationAtIndex(mSelectedStation,
                        (3600 * hPicker.getValue()) + (minPicker.getValue() * 60),
                        DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation));


                mSection1Adapter.notifyDataSetChanged();

                setPgmCheck();
            }
        });

        // The buttons are fetched only after show(), because an AlertDialog's buttons exist only
        // once it has been created.
        AlertDialog pwdAlertDialog = builder.show();
        Button pButton = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        pButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        pButton = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    // programmes
    private void setPgmCheck() {
        // Maps the selected station's program index to a button: 0 checks A, 1 checks B, and any
        // other value checks C.
        if (DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation) == 0)
            mPgmGroup.check(R.id.aRadioButton);
        else if (DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation) == 1)
            mPgmGroup.check(R.id.bRadioButton);
        else
            mPgmGroup.check(R.id.cRadioButton);
    }

    /**
     * Click handler for the program buttons. The clicked button's id gives the program index, and
     * anything other than A or B counts as 2. The station is then saved again with that index and
     * its current duration.
     */
    public void onClickPgm(View view) {
        int prog;
        if (view.getId() == R.id.aRadioButton) {
            prog = 0;
        } else if (view.getId() == R.id.bRadioButton) {
            prog = 1;
        } else {
            prog = 2;
        }

        int duree = DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation);

        // valeur par defaut pour une minute
        if (duree == 0) {
            // A station with no duration is given 60 seconds when it is put on a program, so the
            // assignment is stored with one minute of watering.
            duree = 60;
        }

        // modif d'une donnee
        DataManager.getInstance().getDeviceCache(device).irrigationData.setEUProgramForStationAtIndex(mSelectedStation, duree, prog);


        mSection1Adapter.notifyDataSetChanged();
        // Reads the program index back from the cache, so the check shows what the data model
        // actually stored.
        setPgmCheck();
    }

    //renommer une station
    public void onClickName(View view) {
        // Opens a rename dialog for the selected station, pre-filled with its current name and the
        // cursor at the end. Confirming writes the text to that station's output entry and redraws
        // the station buttons.
        View vi = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomStationEditText = (EditText) vi.findViewById(R.id.editText);
        nomStationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomStationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomStationEditText.setFocusable(true);

        // popup
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);
        nomStationEditText.setText(DataManager.getInstance().getDeviceCache(device).outputs.get(mSelectedStation).getName());
        nomStationEditText.setSelection(nomStationEditText.length());
        builder.setView(vi);

        // Picks the name length limit before the inherited mNameInputFilter is attached: 31 for a
        // Bluetooth V5 device cache, 12 in every other case.
        if (DataManager.getInstance().getDeviceCache(device).isBluetoothAndV5()) {
            mMaxLenghtInputFilter = 31;
        } else if (DataManager.getInstance().getDeviceCache(device).isBluetooth()) {
            mMaxLenghtInputFilter = 12;
        } else {
            mMaxLenghtInputFilter = 12;
        }

        nomStationEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // fermeture du soft clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Both buttons hide the soft keyboard, which the dialog forces visible after
                // show().
                imm.hideSoftInputFromWindow(nomStationEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String nomStation = nomStationEditText.getText().toString();

                // Writes into the shared device cache; updateStationNames then copies the new name
                // onto the radio buttons.
                DataManager.getInstance().getDeviceCache(device).outputs.get(mSelectedStation).setName(nomStation);
                updateStationNames();
                trtApresEcritureNomStation();

                // fermeture du soft clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomStationEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // desactiver le boutton valider si le nom est vide
        final Button posButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // The confirm button starts disabled, and the watcher below enables it only after the text
        // is edited to something non-empty. An unchanged pre-filled name therefore cannot be
        // confirmed until it is edited, and an empty name can never be confirmed.
        posButton.setEnabled(false);

        // desactiver et activer le bouton valider
        nomStationEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                Button posButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if(nomStationEditText.getText().toString().length() == 0) {
                    posButton.setEnabled(false);
                } else {
                    posButton.setEnabled(true);
                }
            }
        });

        // change la couleur des boutons de la dialog box
        Button pButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        pButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        pButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        pButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /** Gere les updates de UI necessaires apres l'ecriture du nom
     *  d'une station
     *  par defaut rien ne se passe
     */
    private void trtApresEcritureNomStation() {

        // par défaut rien ne se passe
    }

    /**
     * Collects a name for each of the getNbOut stations, replacing a null or empty name with the
     * station string followed by i + 1 (index 0 gets number 1) and storing it back. It then shows
     * the buttons whose tag is below that count, hides the others, and re-checks the one that
     * matches mSelectedStation.
     */
    private void updateStationNames() {
        // cree une liste temporaire que l'on injecte ensuite dans les divers stations views
        ArrayList<String> stationNamesaltColorAL = new ArrayList<>();
        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbOut(); i++) {
            String stationName = DataManager.getInstance().getDeviceCache(device).outputs.get(i).getName();
            if (stationName == null || stationName.equals("")) {
                stationName = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1);
                DataManager.getInstance().getDeviceCache(device).outputs.get(i).setName(stationName);
            }
            stationNamesaltColorAL.add(stationName);
        }

        // update des views
        mRadioGroup.clearCheck();
        // The group's check is cleared first; only the button whose tag equals mSelectedStation is
        // checked again.
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            // Each child of the group must carry a tag whose string form parses as an integer
            // station index.
            int station = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
            if (station < stationNamesaltColorAL.size()) {
                mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(stationNamesaltColorAL.get(i));
                if (mSelectedStation == station)
                    ((RadioButton) mRadioGroup.getChildAt(i)).setChecked(true);
            } else {
                mRadioGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the names of programs 0, 1 and 2 onto the three program buttons, so the programs
     * array must hold at least three entries.
     */
    private void updateProgramNames() {
        ((RadioButton) findViewById(R.id.aRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0].getName());
        ((RadioButton) findViewById(R.id.bRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[1].getName());
        ((RadioButton) findViewById(R.id.cRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[2].getName());
    }

	/**
	 * Click handler for the station buttons. It scrolls the tapped button into view and takes its
	 * tag as the new station index. Only when that index changes does it refresh the program check
	 * and the duration row and reveal the editor. The names and the check are redrawn in both
	 * cases.
	 */
	public void onClickStation(View v) {
        mStationNamesScrollView.smoothScrollTo(v.getLeft(), v.getTop());
        int stationPrec = mSelectedStation;
        mSelectedStation = Integer.parseInt(v.getTag().toString());
        if (stationPrec != mSelectedStation) {
            setPgmCheck();
            mSection1Adapter.notifyDataSetChanged();
            mStationView.setVisibility(View.VISIBLE);
        }
        updateStationNames();
	}

    // region override methods of parent classes
    @Override
    public void updateUI(){
        // Repeats the default program naming from onCreate, then redraws the program check,
        // station names, program names and duration row from the cache.
        super.updateUI();

        // init des pgm
        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            if (i < IrrigationData.getMinimumProgramsToInit()) {
                if ((DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName() == null) || DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName().equals("")) {
                    char firstLetter = (char)(i + 65); // A on commence à zéro
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(String.format("%s %s", App.getInstance().getString(R.string.programme), firstLetter));
                }
            }
        }

        // The selection goes back to station 0 here, so a refresh leaves the editor on the first
        // station rather than the one chosen last.
        mSelectedStation = 0;
        setPgmCheck();
        updateStationNames();
        updateProgramNames();
        mSection1Adapter.notifyDataSetChanged();
    }
    // endregion override methods of parent classes

    // region custom adapters
    private class Section1Adapter extends ArrayAdapter<String> {

        /**
         * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
         * calls.
         */
        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        private int mColor;
        private Context mContext;


        /**
         * Built with no items. getCount supplies the count and getView never reads position, so
         * the single row always describes the selected station.
         */
        private Section1Adapter(Context context, int textViewResourceId) {

            super(context, textViewResourceId);
            mContext = context;
            mColor = Color.BLACK;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Holder holder;

            // A new row sets its fixed parts once (hidden alert icon, tinted clock icon, title); a
            // recycled row only refreshes its title colour and duration text.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                convertView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);

                holder.ivProduct.setImageResource(R.drawable.clock);
                Drawable originalDrawable = holder.ivProduct.getDrawable();
                // mutate gives this drawable its own state, so the green tint does not spread to
                // other views that use the clock resource.
                originalDrawable.mutate();
                originalDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                // titre
                holder.tvTitle.setText(R.string.duree);

                // Same seconds split as in the dialog, shown with the compact hour and minute
                // strings as suffixes: 3660 s shows as 01 and 01.
                int dureeSecInt = Integer.valueOf(DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation));
                int dureeSecInteH = dureeSecInt / 3600;
                int dureeSecInteMin = (dureeSecInt % 3600) / 60;

                holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", dureeSecInteH, getString(R.string.compactHour), dureeSecInteMin, getString(R.string.compactMinute)));

                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();

                holder.tvTitle.setTextColor(mColor);

                int dureeSecInt = Integer.valueOf(DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation));
                int dureeSecInteH = dureeSecInt / 3600;
                int dureeSecInteMin = (dureeSecInt % 3600) / 60;
                holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", dureeSecInteH, getString(R.string.compactHour), dureeSecInteMin, getString(R.string.compactMinute)));
            }

            return convertView;
        }

        @Override
        public int getCount() {

            // Always exactly one row: the duration of the selected station.
            return 1;
        }
    }
    // endregion custom adapters
}
