/*
 * Lets the user edit a device's power mode and cellular settings on a cached copy and send them
 * over BLE. The cellular settings are LoRa pairing and wake-up timing, the modem switch, daily
 * wake-up times and APN credentials. The list adapter reads the object from
 * DataManager.getDeviceCache(device), and the dialogs and switches write to that same object,
 * while device keeps the values last read from the product. Every edit ends in updateUI, which
 * redraws the rows and shows the send button only while the cache differs from device.
 * onClickTransmit hands the cache to writeCellularConfiguration. Product events of type 1 or 6 for
 * this device close the screen.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses inherited members: device, mThisActivity, isResumed, doNotDisconnect, showBusy, enableView
 * and mMaxLenghtInputFilter. Product events arrive on the main thread, so handlers touch views
 * directly.
 */
public class CellularSetupActivity extends WFBLActivity {

    // CONSTANTS
    public static final int BSTSETUP = 1620;

    // LAYOUT
    private RecyclerView recyclerView;
    /**
     * Built over the cached product, so its rows show pending edits rather than the values read
     * from the device.
     */
    private BSTSetupSectionedRecyclerViewAdapter recyclerViewAdapter;
    /**
     * updateSendButton shows it only while the cache differs from device. It is enabled only while
     * the device reports being online.
     */
    protected FloatingActionButton mSendButton;
    /**
     * The ignore action, which skips this configuration and goes back to MainActivity. It is
     * hidden when the screen was opened from the install flow.
     */
    private TextView mOptionTextView;

    // VARIABLES
    private boolean fromCreate;
    /**
     * fromInstall is true only when the parentActivity extra equals BleInstallActivity. fromCreate
     * is set at the end of onCreate and cleared in onPause, and tells onResume whether this is the
     * first resume.
     */
    private boolean fromInstall;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup layout
        setContentView(R.layout.activity_bst_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // GET INTENT
        Intent inIntent = getIntent();
        // Each read calls getIntent again. A missing extra or any other parent name leaves
        // fromInstall false.
        if (inIntent != null && getIntent().getStringExtra("parentActivity") != null && getIntent().getStringExtra("parentActivity").equals
                ("BleInstallActivity")) {
            fromInstall = true;
        }
        else {
            fromInstall = false;
        }

        // Enable toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Enable close button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon goes through onBackPressed, so it takes the same exit path
                // as the back key.
                onBackPressed();
            }
        });

        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);
        enteteTextView.setText(R.string.cellularConfiguration);

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        // Setup RecycleView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter receives the cache object itself. Dialogs and switches later change that
        // same object, so update() only has to redraw.
        recyclerViewAdapter = new BSTSetupSectionedRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Rows for which the adapter reports section item view type 1 get no divider offset,
        // because outRect stays at zero. Every other row gets the default divider spacing.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int type = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (type != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping still stores the product, ends the BLE connection and returns to
                // MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes the screens stacked above an
                // existing MainActivity.
                DataManager.getInstance().saveProduct(device);
                BleManager.getInstance().endConnection();
                Intent intent = new Intent(mThisActivity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        mOptionTextView.setText(getString(R.string.ignore));
        // Hidden when opened from the install flow, visible for any other caller.
        mOptionTextView.setVisibility(fromInstall ? View.GONE : View.VISIBLE);

        // Set last, so the first onResume after creation draws the screen instead of quitting.
        fromCreate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Quit when coming back after a pause
        if (!fromCreate) {
            // Any resume that follows an onPause finds fromCreate false. It then ends the
            // connection and closes the screen, for example after the app came back from the
            // background.
            BleManager.getInstance().endConnection();
            finish();
        }
        else {
            // First resume after onCreate: bind the rows and decide the send button state.
            updateUI();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the parent's pause, so the next onResume leaves instead of redrawing.
        fromCreate = false;
        // When doNotDisconnect is set, the parent's pause variant that does not disconnect is
        // used. Otherwise the normal parent pause runs.
        if (doNotDisconnect) {
            super.onPauseWithoutDisconnect();
        }
        else {
            super.onPause();
        }
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // The parent handles the event first. This screen then acts only while resumed and only
        // for events about its own device.
        super.onProductEvent(productEvent);
        if (!isResumed || !productEvent.product.equals(device)) {
            return;
        }

        switch (productEvent.type) {
            case 1:
                // Type 1 plays the sound with false and closes only this screen, returning to
                // whatever lies beneath it.
                SoundPlayer.getInstance().playSound(false);
                this.finish();
                break;
            case 6:
                // Type 6 stores the product and returns to MainActivity, clearing the screens
                // above it, like the ignore action but without ending the connection here.
                DataManager.getInstance().saveProduct(device);
                Intent intent = new Intent(mThisActivity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    // -------------------------------------------------------------------------
    // update methods
    // -------------------------------------------------------------------------

    @Override
    public void updateUI() {
        super.updateUI();
        // Redraws every section from the cache. Row counts for wake-up times and APN fields follow
        // the current data.
        recyclerViewAdapter.update();
        // The button state is computed only here, so it must run after every cache edit.
        updateSendButton();
    }

    /**
     * Compares the cache with device. A power mode change, or any communication difference as
     * isConfigurationDifferent decides, makes the button visible. Example: the device is in mode 1
     * and the user picks 2 in the popup, so the button appears; picking 1 again hides it.
     */
    protected void updateSendButton() {
        // INVISIBLE rather than GONE keeps the button's place in the layout when nothing has
        // changed.
        int newVisibility = View.INVISIBLE;

        if (device.generalData.getPowerMode() !=
            DataManager.getInstance().getDeviceCache(device).generalData.getPowerMode() ||
            device.communicationData.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device).communicationData)) {
            newVisibility = View.VISIBLE;
        }
        mSendButton.setVisibility(newVisibility);
        if (newVisibility == View.VISIBLE) {
            // disable button if not online
            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            }
            else {
                enableView(mSendButton, false);
            }
        }
    }

    /**
     * The popup is anchored to the row's value text. Item ids are stored as the power mode
     * unchanged: solar panel 0, intermittent 1, continuous 2.
     */
    private void onClickPowerMode(View view) {
        PopupMenu popup = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.solarPanel));
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.intermittent));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.continuous));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Writes only the cache. updateUI then relabels the row through getPowerModeLabel
                // and re-evaluates the send button.
                DataManager.getInstance().getDeviceCache(device).generalData.setPowerMode(id);
                updateUI();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Edits the LoRa wake-up duration with one picker running from 3 to 12. The hour picker and
     * hour label of the shared station_dialog layout are hidden.
     */
    private void onClickWakeUpDuration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        View dialoglayout = inflater.inflate(R.layout.station_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker mNumberPickerMinute = (CustomNumberPicker) dialoglayout.findViewById(R.id.minutePicker);
        View hourPicker = dialoglayout.findViewById(R.id.hourPicker);
        hourPicker.setVisibility(View.GONE);
        View hourLabel = dialoglayout.findViewById(R.id.hourLabel);
        hourLabel.setVisibility(View.GONE);
        mNumberPickerMinute.setMaxValue(12);
        mNumberPickerMinute.setMinValue(3);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        // Ten labels for the values 3 to 12, so the array covers every value in the range. Label i
        // is i + 3 padded to two digits, giving 03 to 12. Locale.FRANCE gives ASCII digits
        // regardless of the phone's locale.
        String[] formatedValues = new String[10];
        for (int i = 0; i < formatedValues.length; i++) {
            formatedValues[i] = String.format(Locale.FRANCE, "%02d", i + 3);
        }
        mNumberPickerMinute.setDisplayedValues(formatedValues);
        mNumberPickerMinute.setValue(DataManager.getInstance().getDeviceCache(device).communicationData.getLoraWakeUpDuration());

        dialoglayout.setPadding(0, 50, 0, 50);

        builder.setTitle(getString(R.string.wakeUpDuration));
        builder.setView(dialoglayout);
        builder.setPositiveButton(mThisActivity.getResources().getString(R.string.ok),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {
                                          // Saves the picked number as is. The list row later
                                          // splits it with /60 and %60, so 5 shows as 00:05.
                                          DataManager.getInstance().getDeviceCache(device).communicationData.setLoraWakeUpDuration(mNumberPickerMinute.getValue());
                                          updateUI();
                                      }
                                  });
        builder.setNegativeButton(mThisActivity.getResources().getString(R.string.annuler),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {

                                      }
                                  });

        // Not cancelable: only OK or cancel closes the dialog, and the back key and outside taps
        // are ignored.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        // on colore les boutons
        dialog.getButton(-1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        // -1 and -2 are DialogInterface's positive and negative button ids. getButton returns them
        // only after show() has run.
        dialog.getButton(-2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Edits the LoRa wake-up interval as hours 0 to 2 plus minutes. It is saved as hours * 60 +
     * minutes.
     */
    private void onClickWakeUpInterval() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        View dialoglayout = inflater.inflate(R.layout.station_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker mNumberPickerHour = (CustomNumberPicker) dialoglayout.findViewById(R.id.hourPicker);
        final CustomNumberPicker mNumberPickerMinute = (CustomNumberPicker) dialoglayout.findViewById(R.id.minutePicker);
        mNumberPickerHour.setMaxValue(2);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // Twelve two-digit labels starting at 00. The hour picker's range 0 to 2 uses only the
        // first three.
        String[] formatedValues = new String[12];
        for (int i = 0; i < formatedValues.length; i++) {
            formatedValues[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(formatedValues);
        // Called when the hour changes on screen. The same three minute ranges are applied again
        // below for the starting hour.
        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The hour picks the minute range. Hour 0 allows minutes 12 to 59, hour 2 allows
                // only minute 0, and hour 1 allows 0 to 59. So the interval that can be saved runs
                // from 12 to 120 minutes. The old labels are cleared before any bound moves.
                mNumberPickerMinute.setDisplayedValues(null);
                if (newVal == 0) {
                    mNumberPickerMinute.setMinValue(12);
                    mNumberPickerMinute.setMaxValue(59);
                    String[] formatedValues = new String[48];
                    for (int i = 0; i < formatedValues.length; i++) {
                        formatedValues[i] = String.format(Locale.FRANCE, "%02d", i + 12);
                    }
                    mNumberPickerMinute.setDisplayedValues(formatedValues);

                }
                else if (newVal == 2) {
                    mNumberPickerMinute.setMinValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                    String[] formatedValues = new String[60];
                    for (int i = 0; i < formatedValues.length; i++) {
                        formatedValues[i] = String.format(Locale.FRANCE, "%02d", i);
                    }
                    mNumberPickerMinute.setDisplayedValues(formatedValues);
                }
                else {
                    mNumberPickerMinute.setMinValue(00);
                    mNumberPickerMinute.setMaxValue(59);
                    String[] formatedValues = new String[60];
                    for (int i = 0; i < formatedValues.length; i++) {
                        formatedValues[i] = String.format(Locale.FRANCE, "%02d", i);
                    }
                    mNumberPickerMinute.setDisplayedValues(formatedValues);
                }
            }
        });
        // Starts with the full 0 to 59 range, so the stored minute part can be set before the hour
        // decides the final range.
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        // Splits the stored interval into parts. An interval of 90 gives minute 30 here and hour 1
        // on the next line.
        mNumberPickerMinute.setValue(DataManager.getInstance().getDeviceCache(device).communicationData.getLoraWakeUpInterval() % 60);
        // NumberPicker.setValue does not call the change listener. The block below therefore
        // applies the minute range for this starting hour itself.
        mNumberPickerHour.setValue(DataManager.getInstance().getDeviceCache(device).communicationData.getLoraWakeUpInterval() / 60);

        // Uses the same three ranges as the listener. With hour 0, setMinValue(12) lifts a stored
        // minute below 12 up to 12, so an interval of 5 opens as 00:12.
        if (mNumberPickerHour.getValue() == 0) {
            mNumberPickerMinute.setMinValue(12);
            mNumberPickerMinute.setMaxValue(59);
            String[] formatedValues1 = new String[48];
            for (int i = 0; i < formatedValues1.length; i++) {
                formatedValues1[i] = String.format(Locale.FRANCE, "%02d", i + 12);
            }
            mNumberPickerMinute.setDisplayedValues(formatedValues1);

        }
        else if (mNumberPickerHour.getValue() == 2) {
            // setMaxValue(0) lowers any minute to 0, so a stored 150 (hour 2, minute 30) opens as
            // 02:00.
            mNumberPickerMinute.setMinValue(0);
            mNumberPickerMinute.setMaxValue(0);
            String[] formatedValues1 = new String[60];
            for (int i = 0; i < formatedValues1.length; i++) {
                formatedValues1[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerMinute.setDisplayedValues(formatedValues1);
        }
        else {
            mNumberPickerMinute.setMinValue(00);
            mNumberPickerMinute.setMaxValue(59);
            String[] formatedValues1 = new String[60];
            for (int i = 0; i < formatedValues1.length; i++) {
                formatedValues1[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerMinute.setDisplayedValues(formatedValues1);
        }
        dialoglayout.setPadding(0, 50, 0, 50);

        builder.setTitle(getString(R.string.wakeUpInterval));
        builder.setView(dialoglayout);
        builder.setPositiveButton(mThisActivity.getResources().getString(R.string.ok),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {
                                          // Recombines the two pickers. Hour 1 and minute 30 store
                                          // 90, and hour 2 can only give 120.
                                          DataManager.getInstance().getDeviceCache(device).communicationData.setLoraWakeUpInterval(
                                              mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue());
                                          updateUI();
                                      }
                                  });

        builder.setNegativeButton(mThisActivity.getResources().getString(R.string.annuler),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {

                                      }
                                  });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        // on colore les boutons
        dialog.getButton(-1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(-2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Edits the wake-up time at row index, or adds one when index is past the end of the list,
     * which is the add row. Times are minutes since midnight, so 07:30 is 450.
     */
    private void onClickWakeUpTime(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        int time = -1;
        // Copies the cache's collection into a list so a row index can be read with get. The row
        // labels in onBindItemViewHolder use the same copy order.
        ArrayList<Integer> list = new ArrayList<Integer>(DataManager.getInstance().getDeviceCache(device).communicationData.getWakeUpTimes());
        // time stays -1 for the add row, which marks a new time.
        if (index < list.size()) {
            time = list.get(index);
        }
        View dialoglayout = inflater.inflate(R.layout.time_dialog, new LinearLayout(mThisActivity), false);
        final TimePicker mTimePicker = (TimePicker) dialoglayout.findViewById(R.id.timePicker);
        // Follows the phone's 12/24-hour setting. The stored value is a 24-hour minute count
        // either way.
        if (DateFormat.is24HourFormat(mThisActivity)) {
            mTimePicker.setIs24HourView(true);
        }
        else {
            mTimePicker.setIs24HourView(false);
        }
        if (time == -1) {
            // A new time opens at 00:00.
            mTimePicker.setCurrentHour(0);
            mTimePicker.setCurrentMinute(0);
        }
        else {
            // An existing time is split back into parts, so 450 gives hour 7 and minute 30.
            mTimePicker.setCurrentHour(time / 60);
            mTimePicker.setCurrentMinute(time % 60);
        }
        dialoglayout.setPadding(0, 50, 0, 50);

        // The title is the wake-up label followed by index + 1, matching the row numbering in the
        // list.
        builder.setTitle(String.format(Locale.FRANCE, "%s %d", getString(R.string.wakeUp), index + 1));
        builder.setView(dialoglayout);
        // A final copy of time for the button listeners.
        final int finalTime = time;
        builder.setPositiveButton(getResources().getString(R.string.ok),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {
                                          // OK with an unchanged time writes nothing. Otherwise
                                          // the old value is passed to remove on the cache's
                                          // collection and the new minute count is added. For the
                                          // add row finalTime is -1, so any picked time is added.
                                          if (finalTime != mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute()) {
                                              DataManager.getInstance().getDeviceCache(device).communicationData.getWakeUpTimes().remove(finalTime);
                                              DataManager.getInstance().getDeviceCache(device).communicationData.getWakeUpTimes()
                                                         .add(mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute());
                                              updateUI();
                                          }
                                      }
                                  });

        builder.setNegativeButton(getResources().getString(R.string.annuler),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {

                                      }
                                  });

        // The remove button is offered only when editing an existing time, not on the add row.
        if (time != -1) {
            builder.setNeutralButton(getResources().getString(R.string.enlever),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             DataManager.getInstance().getDeviceCache(device).communicationData.getWakeUpTimes().remove(finalTime);
                                             updateUI();
                                         }
                                     });
        }

        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        // on colore les boutons
        dialog.getButton(-1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(-2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        // -3 is the neutral button id. It is present only when the remove button was set, hence
        // the null check before colouring it.
        Button neutralButton = dialog.getButton(-3);
        if (neutralButton != null) {
            neutralButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        }
    }

    /**
     * Edits the APN in a text dialog; the user name and password dialogs below follow the same
     * flow. OK stays disabled until the text differs from the stored value. Input is cut at 32
     * characters, and the keyboard is hidden on both buttons.
     */
    private void onClickApn() {
        View mainlayout = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) mainlayout.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This call replaces the one above. It sets plain text with the visible-password variation
        // and no suggestions, so the keyboard offers no autocorrect.
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // on met le texte dans le champ
        final String oldName = DataManager.getInstance().getDeviceCache(device).communicationData.getApn();

        // enable modification to allow PopupWindow
        nomEditText.setFocusable(true);

        // builder alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.APN);
        // Limit passed to the LengthFilter below. Typed or pasted text beyond 32 characters is
        // dropped.
        mMaxLenghtInputFilter = 32;

        // Pre-filled before the watcher is attached, so this setText cannot enable OK.
        nomEditText.setText(oldName);
        // Puts the cursor after the existing text.
        nomEditText.setSelection(nomEditText.length());
        builder.setView(mainlayout);
        nomEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLenghtInputFilter)});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard that is forced open with the dialog.
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String value = nomEditText.getText().toString();
                // Stored in the cache only. An empty string is saved as is when it differs from
                // the old value.
                DataManager.getInstance().getDeviceCache(device).communicationData.setApn(value);
                updateUI();

                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();

        if (aDlg.getWindow() != null) {
            // Opens the keyboard together with the dialog. getWindow can return null, hence the
            // check.
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Disabled only after show(), since the button exists only then. The watcher re-enables it
        // on edits.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // Typing the original text back disables OK again, for example after deleting and
                // retyping the same last letter.
                if (nomEditText.getText().toString().equals(oldName)) {
                    okButton.setEnabled(false);
                }
                else {
                    okButton.setEnabled(true);
                }
            }
        });
        // Colours both buttons; there is no neutral button in these text dialogs.
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Same flow as onClickApn, but for the APN user name, with a 32-character limit and the old
     * value pre-filled.
     */
    private void onClickApnUsername() {
        View mainlayout = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) mainlayout.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // on met le texte dans le champ
        final String oldName = DataManager.getInstance().getDeviceCache(device).communicationData.getApnUsername();

        // enable modification to allow PopupWindow
        nomEditText.setFocusable(true);

        // builder alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.username);
        mMaxLenghtInputFilter = 32;

        nomEditText.setText(oldName);
        nomEditText.setSelection(nomEditText.length());
        builder.setView(mainlayout);
        nomEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLenghtInputFilter)});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String value = nomEditText.getText().toString();
                // Writes the cache only. Nothing reaches the device until transmit.
                DataManager.getInstance().getDeviceCache(device).communicationData.setApnUsername(value);
                updateUI();

                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();

        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (nomEditText.getText().toString().equals(oldName)) {
                    okButton.setEnabled(false);
                }
                else {
                    okButton.setEnabled(true);
                }
            }
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Same flow for the APN password. Because of the visible-password variation the text is shown
     * as typed, and the list row displays it as well.
     */
    private void onClickApnPassword() {
        View mainlayout = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) mainlayout.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // on met le texte dans le champ
        final String oldName = DataManager.getInstance().getDeviceCache(device).communicationData.getApnPassword();

        // enable modification to allow PopupWindow
        nomEditText.setFocusable(true);

        // builder alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.motdepasse);
        mMaxLenghtInputFilter = 32;

        nomEditText.setText(oldName);
        nomEditText.setSelection(nomEditText.length());
        builder.setView(mainlayout);
        nomEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLenghtInputFilter)});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String value = nomEditText.getText().toString();
                // Stored in the cache like the other two fields. updateUI then refreshes the row
                // and the send button.
                DataManager.getInstance().getDeviceCache(device).communicationData.setApnPassword(value);
                updateUI();

                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();

        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (nomEditText.getText().toString().equals(oldName)) {
                    okButton.setEnabled(false);
                }
                else {
                    okButton.setEnabled(true);
                }
            }
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Shows the busy state and hands the whole cache to writeCellularConfiguration. This method
     * neither clears busy nor closes the screen.
     */
    @Override
    public void onClickTransmit(View view) {
        showBusy(true);
        device.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(device));
    }

    // -------------------------------------------------------------------------
    // Classes
    // -------------------------------------------------------------------------

    private class BSTSetupSectionedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        /**
         * The cache object passed from onCreate. Sections read it, and switch listeners write to
         * it directly.
         */
        private Product product;

        private BSTSetupSectionedRecyclerViewAdapter(Product product) {
            this.product = product;

            // Six sections keyed 0 to 5, each key equal to its index: power mode, LoRa, modem,
            // wake-up times, APN and phone number. Only the LoRa and wake-up time sections get
            // header titles.
            addSection(String.valueOf(0), new BSTSetupSection((CellularSetupActivity) mThisActivity, null, 0));
            addSection(String.valueOf(1), new BSTSetupSection((CellularSetupActivity) mThisActivity, getString(R.string.lora), 1));
            addSection(String.valueOf(2), new BSTSetupSection((CellularSetupActivity) mThisActivity, null, 2));
            addSection(String.valueOf(3), new BSTSetupSection((CellularSetupActivity) mThisActivity, getString(R.string.wakeUpTimes), 3));
            addSection(String.valueOf(4), new BSTSetupSection((CellularSetupActivity) mThisActivity, null, 4));
            addSection(String.valueOf(5), new BSTSetupSection((CellularSetupActivity) mThisActivity, null, 5));
        }

        /**
         * A full redraw is needed because row counts can change. Toggling automatic APN, for
         * example, moves section 4 between 1 and 4 rows.
         */
        private void update() {
            notifyDataSetChanged();
        }

        /**
         * One section per index. Every per-row decision below switches on index first, then on
         * position.
         */
        private class BSTSetupSection extends Section {
            CellularSetupActivity activity;
            String title; // Header title
            int index;    // 0 = main, 1 = lora

            public BSTSetupSection(CellularSetupActivity activity, String title, int index) {
                // Header, footer and default item layouts. getItemResourceId overrides the item
                // layout per row.
                super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
                this.activity = activity;
                this.title = title;
                this.index = index;
            }

            @Override
            public int getContentItemsTotal() {
                // Rows per section: 1 for power mode, modem and phone number, and 3 for LoRa
                // (pairing, duration, interval). Wake-up times depend on the stored count, and the
                // APN section has 1 or 4 rows.
                int listSize = 1;
                switch (index) {
                    case 0:
                        listSize = 1;
                        break;
                    case 1:
                        listSize = 3;
                        break;
                    case 2:
                        listSize = 1;
                        break;
                    case 3:
                        // Example: 3 stored times give 4 rows, the last one being the add row. 24
                        // or more times give exactly 24 rows with no add row, since the add row
                        // would sit at position size.
                        listSize = product.communicationData.getWakeUpTimes().size();
                        // one extra row to add a wake up time, at most 24 rows
                        if (listSize < 24) {
                            listSize++;
                        }
                        else {
                            listSize = 24;
                        }
                        break;
                    case 4:
                        // Automatic APN shows only its switch. Manual APN adds the APN, user name
                        // and password rows.
                        if (product.communicationData.isAutomaticAPN()) {
                            listSize = 1;
                        }
                        else {
                            listSize = 4;
                        }
                        break;
                    case 5:
                        listSize = 1;
                        break;
                }
                return listSize;
            }

            @Override
            public int getItemViewTypeForPosition(int position) {
                // Returns 0 for the first row of the LoRa and APN sections, for the add row and
                // for the single-row sections. Returns 1 for the other rows, which is the value
                // the divider decoration in onCreate skips.
                int itemViewType = 1;
                switch (index) {
                    case 1:
                        if (position == 0) {
                            itemViewType = 0;
                        }
                        break;
                    // default sits among these cases, so any index outside 0 to 5 also gets 0.
                    case 0:
                    case 2:
                    case 5:
                    default:
                        itemViewType = 0;
                        break;
                    case 3:
                        if (position == product.communicationData.getWakeUpTimes().size()) {
                            itemViewType = 0;
                        }
                        break;
                    case 4:
                        if (position == 0) {
                            itemViewType = 0;
                        }
                        break;
                }
                return itemViewType;
            }

            @Override
            public int getItemResourceId(int position) {
                // Chooses the layout per row. internet_listitem is used for the rows bound with a
                // switch, centered_custom_listitem for the add row and reverse_custom_listitem for
                // the manual APN fields; custom_listitem is used otherwise.
                int resourceId = R.layout.custom_listitem;
                switch (index) {
                    case 0:
                        break;
                    case 1:
                        if (position == 0) {
                            resourceId = R.layout.internet_listitem;
                        }
                        break;
                    case 2:
                        resourceId = R.layout.internet_listitem;
                        break;
                    case 3:
                        // Only the add row is centred. Existing times keep custom_listitem.
                        if (position == product.communicationData.getWakeUpTimes().size()) {
                            resourceId = R.layout.centered_custom_listitem;
                        }
                        break;
                    case 4:
                        if (position == 0) {
                            resourceId = R.layout.internet_listitem;
                        }
                        else {
                            resourceId = R.layout.reverse_custom_listitem;
                        }
                        break;
                    case 5:
                        resourceId = R.layout.custom_listitem;
                        break;
                    // Reached only for an index outside 0 to 5.
                    default:
                        resourceId = super.getItemResourceId(position);
                        break;
                }
                return resourceId;
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
                // Every item layout shares one holder type. Views missing from a layout come back
                // null from findViewById.
                return new CustomViewHolder(view);
            }

            class CustomViewHolder extends RecyclerView.ViewHolder {
                private final ImageView ivProduct, ivAlert;
                private final TextView tvTitle, tvInfo;
                private final Switch itemSwitch;
                private final View container;

                /**
                 * Looks up every view the item layouts may contain. container is the view that row
                 * click listeners are attached to.
                 */
                public CustomViewHolder(View itemView) {
                    super(itemView);
                    ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                    ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                    tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                    tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                    itemSwitch = (Switch) itemView.findViewById(R.id.internetSwitch);

                    // The product and alert icons are hidden whenever a layout contains them.
                    if ((ivProduct != null)) {
                        ivProduct.setVisibility(View.GONE);
                    }
                    if ((ivAlert != null)) {
                        ivAlert.setVisibility(View.GONE);
                    }
                    // default layout
                    container = itemView.getRootView();
                }
            }

            @Override
            public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                // Binds one row by section index and then position. Rows that open a dialog call
                // the matching activity method, and switches write the cache directly.
                final CustomViewHolder itemHolder = (CustomViewHolder) viewHolder;

                switch (index) {
                    case 0:
                        itemHolder.tvTitle.setText(activity.getString(R.string.powerMode));
                        // getPowerModeLabel returns a string resource id, which is resolved here.
                        itemHolder.tvInfo.setText(activity.getString(product.generalData.getPowerModeLabel()));
                        itemHolder.tvInfo.setVisibility(View.VISIBLE);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the value text as the popup's anchor, so the menu opens
                                // next to the value.
                                activity.onClickPowerMode(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 1:
                        switch (position) {
                            case 0:
                                itemHolder.tvTitle.setText(activity.getString(R.string.pairingMode));
                                // The listener is cleared before setChecked, so binding a recycled
                                // row does not fire a stale listener and write its state into the
                                // product.
                                itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                                itemHolder.itemSwitch.setChecked(product.communicationData.getLoraPairingMode());
                                itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        product.communicationData.setLoraPairingMode(b);
                                        // updateUI redraws the list and re-checks the send button
                                        // after the cache changes.
                                        updateUI();
                                    }
                                });
                                break;
                            case 1:
                                itemHolder.tvTitle.setText(activity.getString(R.string.wakeUpDuration));
                                // The stored duration is split by 60, so 5 shows as 00:05.
                                itemHolder.tvInfo.setText(String.format(Locale.FRANCE, "%02d:%02d", product.communicationData
                                        .getLoraWakeUpDuration() / 60, product.communicationData.getLoraWakeUpDuration() % 60));
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickWakeUpDuration();
                                    }
                                });
                                break;
                            case 2:
                                itemHolder.tvTitle.setText(activity.getString(R.string.wakeUpInterval));
                                // The stored interval is split the same way, so 90 shows as 01:30.
                                itemHolder.tvInfo.setText(String.format(Locale.FRANCE, "%02d:%02d", product.communicationData
                                        .getLoraWakeUpInterval() / 60, product.communicationData.getLoraWakeUpInterval() % 60));
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickWakeUpInterval();
                                    }
                                });
                                break;
                        }
                        break;
                    case 2:
                        itemHolder.tvTitle.setText(activity.getString(R.string.activeModem));
                        itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                        itemHolder.itemSwitch.setChecked(product.communicationData.isActiveModem());
                        itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                product.communicationData.setActiveModem(b);
                                updateUI();
                            }
                        });
                        break;
                    case 3:
                        // The position equal to the time count is the add row. It passes that
                        // position to onClickWakeUpTime, which finds no time there and starts a
                        // new one.
                        if (position == product.communicationData.getWakeUpTimes().size()) {
                            itemHolder.tvTitle.setText(activity.getString(R.string.addAWakeUpTime));
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
                            itemHolder.tvInfo.setVisibility(View.GONE);
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onClickWakeUpTime(position);
                                }
                            });
                        }
                        else {
                            // Rows are numbered from 1, matching the dialog title position + 1.
                            itemHolder.tvTitle.setText(String.format("%s %d", activity.getString(R.string.wakeUp), position + 1));
                            // A fresh copy on each bind so the collection can be read by position,
                            // in the same order as in onClickWakeUpTime.
                            ArrayList<Integer> list = new ArrayList<Integer>(product.communicationData.getWakeUpTimes());
                            // Minutes since midnight, so 450 shows as 07:30.
                            itemHolder.tvInfo.setText(String.format(Locale.FRANCE, "%02d:%02d", list.get(position) / 60, list.get(position) % 60));
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onClickWakeUpTime(position);
                                }
                            });
                        }
                        break;
                    case 4:
                        switch (position) {
                            case 0:
                                itemHolder.tvTitle.setText(activity.getString(R.string.automaticAPN));
                                itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                                itemHolder.itemSwitch.setChecked(product.communicationData.isAutomaticAPN());
                                itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        // Toggling switches section 4 between 1 and 4 rows. The
                                        // full redraw in activity.updateUI picks up the new count.
                                        product.communicationData.setAutomaticAPN(b);
                                        activity.updateUI();
                                    }
                                });
                                break;
                            case 1:
                                itemHolder.tvTitle.setText(activity.getString(R.string.APN));
                                itemHolder.tvInfo.setText(product.communicationData.getApn());
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickApn();
                                    }
                                });
                                break;
                            case 2:
                                itemHolder.tvTitle.setText(activity.getString(R.string.username));
                                itemHolder.tvInfo.setText(product.communicationData.getApnUsername());
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickApnUsername();
                                    }
                                });
                                break;
                            case 3:
                                itemHolder.tvTitle.setText(activity.getString(R.string.motdepasse));
                                itemHolder.tvInfo.setText(product.communicationData.getApnPassword());
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickApnPassword();
                                    }
                                });
                                break;
                        }
                        break;
                    case 5:
                        // The phone number is displayed with no click listener set here. Case 5
                        // then falls into default, which only breaks.
                        itemHolder.tvTitle.setText(activity.getString(R.string.phoneNumber));
                        itemHolder.tvInfo.setText(product.communicationData.getPhoneNumber());
                    default:
                        break;
                }
            }

            @Override
            public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
                return new HeaderViewHolder(view);
            }

            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
                // The null titles of sections 0, 2, 4 and 5 leave the header text empty.
                headerHolder.tvTitle.setText(title);
                headerHolder.tvTitle.setAllCaps(true);
            }

            @Override
            public RecyclerView.ViewHolder getFooterViewHolder(View view) {
                return new FooterViewHolder(view);
            }

            @Override
            public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
                // Nothing is bound for footers; the cast only fixes the holder type.
                FooterViewHolder footerHolder = (FooterViewHolder) viewHolder;
            }

            /**
             * Holds the header's title view, filled from the section's title.
             */
            class HeaderViewHolder extends RecyclerView.ViewHolder {
                private final TextView tvTitle;

                public HeaderViewHolder(View itemView) {
                    super(itemView);
                    tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                }
            }

            /**
             * Looks up the same tvTitle id in the footer layout. onBindFooterViewHolder never sets
             * it.
             */
            class FooterViewHolder extends RecyclerView.ViewHolder {
                private final TextView tvTitle;

                public FooterViewHolder(View itemView) {
                    super(itemView);
                    tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                }
            }
        }
    }
}
