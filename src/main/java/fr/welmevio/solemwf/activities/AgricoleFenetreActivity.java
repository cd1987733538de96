/*
 * Edits one watering window of one program, or builds a manual run or stop command for the same
 * program. In window mode all edits go to the working copy mStartEndCpy and are copied back into
 * the live window mStartEndCurrent only when the option text is tapped and the checks pass.
 * Dialogs opened from the first list send their results through mButtonHandler, which updates the
 * copy or the manual fields and redraws. In manual mode the send and stop buttons either call the
 * device's request methods directly or post a JSON command through Networking, depending on
 * isAsynchronouslyAccessed. Device events from the event bus close the busy state and refresh the
 * screen.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingSpanDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;
import fr.welmevio.solemwf.dialogs.MistingTimeDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent is expected to carry the extras "indice" (program index), "nbFenetre"
 * (window index) and "forManualCommand"; without extras the activity calls finish().
 */
public class AgricoleFenetreActivity extends WFBLActivity {


    /**
     * True when the screen composes a manual command instead of editing a stored window; it
     * decides which fields every handler and row reads and writes.
     */
    protected boolean forManualCommand;

    protected TextView mEnteteTextView;
    protected TextView mOptionTextView;
    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    /**
     * Program index within agriculturalData.mPrograms, taken from the "indice" extra.
     */
    protected int mProgramSelection;
    /**
     * Zero-based window index within the program's mStartEnds; the header shows it plus one.
     */
    protected int mFenetreSelection;
    protected Section1Adapter mSection1Adapter;
    protected Section2Adapter mSection2Adapter;
    /**
     * Continuous watering flag: when true the adapter shows only two rows and the off (soak) time
     * is zero.
     */
    protected boolean arrosageContinu;
    /**
     * Manual run length in minutes; the row shows it split into hours and minutes, and the demo
     * path multiplies it by 60 to get seconds.
     */
    protected int timeForManual;
    /**
     * Manual on (watering) time in seconds, paired with intervalForManual, whose sum is kept at or
     * below 86400, one day.
     */
    protected int mistingForManual;
    /**
     * Manual off (soak) time in seconds; zero means continuous watering.
     */
    protected int intervalForManual;
    protected FloatingActionButton mSendButton;
    protected FloatingActionButton mStopButton;
    protected LinearLayout mButtonsLayout;
    /**
     * The live window object: the device's own window in manual mode on an agricultural device, a
     * fresh object on other devices in manual mode, and the cached window from DataManager in
     * window mode.
     */
    protected BLAGMistingStartEnd mStartEndCurrent;
    /**
     * Working copy edited by the screen; it is written back into mStartEndCurrent only on
     * validation.
     */
    protected BLAGMistingStartEnd mStartEndCpy;

    // Receives the results of the misting dialogs
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int old;
            BLAGMistingStartEnd currentStartEnd;
            // Each message code matches one dialog result; the Bundle keys name the value each
            // dialog returns.
            switch (msg.what) {
                case 1397051211:
                    Bundle b = msg.getData();
                    currentStartEnd = mStartEndCpy;
                    // On entre les valeurs
                    old = currentStartEnd.getFromTime();
                    currentStartEnd.getUptoTime();
                    // Missing keys fall back to -1; initValues later turns a negative start into
                    // 00:00 through setTime(0, 0).
                    currentStartEnd.setFromTime(b.getInt("misting_start_result", -1));
                    currentStartEnd.setUptoTime(b.getInt("misting_end_result", -1));
                    break;
                case 5066575:
                    b = msg.getData();
                    old = timeForManual;
                    // The time dialog returns minutes, the unit timeForManual is kept in.
                    timeForManual = b.getInt("misting_time_result");
                    break;
                case 5066571:
                    b = msg.getData();
                    if (forManualCommand) {
                        mistingForManual = b.getInt("misting_span_result");
                        // Keeps on plus off within a day, trimming the other value: on 86000 with
                        // off 1000 gives 87000, so off becomes 400.
                        if (mistingForManual + intervalForManual > 86400) {
                            intervalForManual = 86400 - mistingForManual;
                        }
                    } else {
                        // In window mode the same on-plus-off cap is applied to the working copy
                        // instead of the manual fields.
                        mStartEndCpy.setMistingTime(b.getInt("misting_span_result"));
                        if (mStartEndCpy.getMistingTime() + mStartEndCpy.getIntervalTime() > 86400) {
                            mStartEndCpy.setIntervalTime(86400 - mStartEndCpy.getMistingTime());
                        }
                    }
                    break;
                case 4804427:
                    b = msg.getData();
                    if (forManualCommand) {
                        intervalForManual = b.getInt("misting_interval_result");
                        // Mirror of the span case: here the new off time wins and the on time is
                        // trimmed to fit within 86400.
                        if (mistingForManual + intervalForManual > 86400) {
                            mistingForManual = 86400 - intervalForManual;
                        }
                    } else {
                        mStartEndCpy.setIntervalTime(b.getInt("misting_interval_result"));
                        if (mStartEndCpy.getMistingTime() + mStartEndCpy.getIntervalTime() > 86400) {
                            mStartEndCpy.setMistingTime(86400 - mStartEndCpy.getIntervalTime());
                        }
                    }
                    break;
                default:
                    break;
            }
            // Redraw after any message; in window mode showValues reruns initValues, so the copy's
            // minimum on time and continuous rules are applied again after each dialog.
            showValues();
            updateSendAndStopButton();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agricole_fenetre_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // afficher la flèche retour
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mOptionTextView = findViewById((R.id.optionTextView));
        mOptionTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks the program whether the edited copy overlaps another of its windows, given
                // the program's water budget; the result is the index of the overlapping window.
                int crossingWindow = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mProgramSelection].getCrossingWindow(mFenetreSelection, mStartEndCpy, DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mProgramSelection].getWaterBudget());
                // Minus one means no overlap, so the copy may be committed.
                if (crossingWindow == -1) {
                    // Duration is compared in seconds after multiplying by 60: for a 10-minute
                    // window, on 400 plus off 300 gives 700 > 600, so the warning appears and the
                    // commit happens only when OK is pressed.
                    if (mStartEndCpy.getMistingTime() + mStartEndCpy.getIntervalTime() > (mStartEndCpy.getDuration() * 60)) {
                        showOnOffOverflowPopup(new Runnable() {
                            @Override
                            public void run() {
                                mStartEndCpy.copyFieldsToStartEnd(mStartEndCurrent);
                                AgricoleFenetreActivity.this.onBackPressed();
                            }
                        });
                    }
                    else {
                        mStartEndCpy.copyFieldsToStartEnd(mStartEndCurrent);
                        AgricoleFenetreActivity.this.onBackPressed();
                    }
                }
                else {
                    // The overlapping window is shown with a one-based number and its own text
                    // form; nothing is committed on this path.
                    showCrossingWindowPopup(String.format(getString(R.string.crossingWindows), crossingWindow + 1, DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mProgramSelection].mStartEnds[crossingWindow].getStringRepresentation(mThisActivity)));
                }
            }
        });

        if (getIntent() != null && getIntent().getExtras() != null) {
            mProgramSelection = getIntent().getExtras().getInt("indice");
            mFenetreSelection = getIntent().getExtras().getInt("nbFenetre");
            forManualCommand = getIntent().getExtras().getBoolean("forManualCommand");
        } else {
            finish();
        }

        // Manual mode on a non-agricultural device starts from a blank window object instead of a
        // stored one.
        if (forManualCommand) {
            if (device.isAgricultural()) {
                mStartEndCurrent = device.agriculturalData.mPrograms[mProgramSelection].mStartEnds[mFenetreSelection];
            } else {
                mStartEndCurrent = new BLAGMistingStartEnd();
            }
        }
        else {
            mStartEndCurrent = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[mProgramSelection].mStartEnds[mFenetreSelection];
        }
        // The copy isolates edits, so leaving with back discards them without touching the live
        // window.
        mStartEndCpy = new BLAGMistingStartEnd();
        mStartEndCurrent.copyFieldsToStartEnd(mStartEndCpy);
        mSection1List = findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The tapped row index is passed through unchanged, so it must match the row order
                // of Section1Adapter.
                handleSection1ListClick(index);
            }
        });
        mSection2List = findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                handleSection2ListClick();
            }
        });
        mSendButton = findViewById(R.id.sendButton);
        mStopButton = findViewById(R.id.stopButton);
        mButtonsLayout = findViewById(R.id.buttons);

        // initValues needs mStartEndCpy and the views found above, and showValues depends on the
        // values it prepares, so this order matters.
        initValues();
        showValues();
    }


    /**
     * Error dialog whose OK button has no listener, so it only dismisses and the user stays on the
     * screen to correct the window.
     */
    private void showCrossingWindowPopup(String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        alert.setTitle(getString(R.string.error));
        alert.setMessage(error);
        alert.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = alert.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }


    private void showOnOffOverflowPopup(final Runnable toDoAfter) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        alert.setTitle(getString(R.string.warning));
        alert.setMessage(getString(R.string.theCombinedWateringAndSoakingTimeExceedsTheWindowsDuration));
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toDoAfter.run();
            }
        });
        AlertDialog dialog = alert.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }


    /**
     * Row 0 opens the duration dialog in manual mode or the start/end dialog otherwise; rows 2 and
     * 3 open the on and off dialogs with 86400 - 30 passed as the upper value. Row 1 holds its own
     * switch and opens nothing here.
     */
    public void handleSection1ListClick(int index) {
        switch (index) {
            case 0:
                if (forManualCommand) {
                    new MistingTimeDialog(this, mButtonHandler, timeForManual).show();
                } else {
                    new MistingStartEndDialog(this, mButtonHandler, 0, mStartEndCpy.getFromTime(), mStartEndCpy.getUptoTime(), false).show();
                }
                break;
            case 2:
                if (forManualCommand) {
                    new MistingSpanDialog(this, device, mButtonHandler, mistingForManual, 86400 - 30).show();
                } else {
                    new MistingSpanDialog(this, device, mButtonHandler, mStartEndCpy.getMistingTime(), 86400 - 30).show();
                }
                break;
            case 3:
                if (forManualCommand) {
                    new MistingIntervalDialog(mThisActivity, mButtonHandler, intervalForManual, 86400 - 30).show();
                } else {
                    new MistingIntervalDialog(mThisActivity, mButtonHandler, mStartEndCpy.getIntervalTime(), 86400 - 30).show();
                }
                break;
        }
    }


    /**
     * Resets the live window itself, not the copy, so the delete takes effect without going
     * through the validation checks.
     */
    public void handleSection2ListClick() {
        mStartEndCurrent.doReset();
        this.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        showValues();

        // If a push arrived while the screen was in the background, the device update is handled
        // as soon as it is visible again.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    // mise en place affichage
    private void showValues() {
        if (forManualCommand) {
            // A zero off time switches on continuous mode and makes the on time cover the whole
            // run: 15 minutes gives 900 seconds.
            if (intervalForManual == 0) {
                arrosageContinu = true;
                mistingForManual = timeForManual * 60;
            }
            mButtonsLayout.setVisibility(View.VISIBLE);
            updateSendAndStopButton();
            mEnteteTextView.setText(getString(R.string.commandemanuelle));
        } else {
            // Window mode recomputes the copy's values on every redraw, which is why edits from
            // the dialogs are adjusted here too.
            initValues();
            mButtonsLayout.setVisibility(View.GONE);
            mEnteteTextView.setText(getString(R.string.fenetre) + " " + String.valueOf(mFenetreSelection + 1));
        }
        mSection1Adapter.notifyDataSetChanged();
    }


    /**
     * The send button needs the device online and a run length above zero; the stop button needs
     * only the device online.
     */
    public void updateSendAndStopButton() {
        if (device.communicationData.isOnline()) {
            if (timeForManual > 0) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
            enableView(mStopButton, true);
        } else {
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        }
    }

    @Override
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
    }


    /**
     * Draws up to four rows in a fixed order: when, continuous switch, on time and off time.
     */
    private class Section1Adapter extends ArrayAdapter<String> {

        private Context mContext;

        private Section1Adapter(final Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        @Override
        public int getCount() {
            // In continuous mode only the first two rows are counted, so the on and off rows
            // disappear.
            if (arrosageContinu) {
                return 2;
            }
            return 4;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is never reused because each position inflates its own layout; every
            // call builds a new row.
            View rowView = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            final Holder viewHolder = new Holder();
            switch (position) {
                case 0:
                    // Managing when to water
                    rowView = inflater.inflate(R.layout.custom_listitem, parent, false);
                    viewHolder.ivProduct = rowView.findViewById(R.id.productImageView);
                    viewHolder.ivAlert = rowView.findViewById(R.id.alertImageView);
                    viewHolder.tvTitle = rowView.findViewById(R.id.titleTextView);
                    viewHolder.tvInfo = rowView.findViewById(R.id.infoTextView);
                    viewHolder.ivAlert.setVisibility(View.GONE);
                    if (forManualCommand) {
                        viewHolder.ivProduct.setImageResource(R.drawable.clock);
                        // mutate() keeps the tint from spreading to other users of the same
                        // drawable resource.
                        viewHolder.ivProduct.getDrawable().mutate();
                        viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.tvTitle.setText(mContext.getString(R.string.duree));
                        // timeForManual is in minutes: 135 gives 2 hours and 15 minutes.
                        int hours = timeForManual / 60;
                        int minutes = timeForManual - hours * 60;
                        showDuration(viewHolder.tvInfo, hours, minutes);
                    } else {
                        viewHolder.ivProduct.setImageResource(R.drawable.play);
                        viewHolder.ivProduct.getDrawable().mutate();
                        viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.tvTitle.setText(String.format("%s / %s", mContext.getString(R.string.debut), mContext.getString(R.string.fin)));
                        viewHolder.tvInfo.setText(mStartEndCpy.getStringRepresentation(mThisActivity));
                    }
                    break;
                case 1:
                    // Managing continuous watering on and off
                    rowView = inflater.inflate(R.layout.internet_listitem, parent, false);
                    viewHolder.ivProduct = rowView.findViewById(R.id.productImageView);
                    viewHolder.tvTitle = rowView.findViewById(R.id.titleTextView);
                    viewHolder.continuousSwitch = rowView.findViewById(R.id.internetSwitch);

                    // drawable de base = goutte
                    Drawable dropAlone0 = ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecontinue);
                    dropAlone0.mutate();
                    dropAlone0.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                    // drawable de base = logo
                    Drawable dropAlone1 = ContextCompat.getDrawable(mThisActivity, R.drawable.continu);
                    dropAlone1.mutate();
                    dropAlone1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    Drawable[] drawables = {dropAlone0, dropAlone1};
                    // A grey drop layer sits under a green symbol layer, both mutated first so the
                    // tints stay local.
                    LayerDrawable layerDrawable = new LayerDrawable(drawables);
                    viewHolder.ivProduct.setImageDrawable(layerDrawable);

                    viewHolder.tvTitle.setText(R.string.arrosageContinu);
                    viewHolder.continuousSwitch.setChecked(arrosageContinu);
                    // Turning continuous on sets the off time to zero; turning it off restores
                    // default on and off values that depend on the device type. Either way
                    // showValues then recounts the rows.
                    viewHolder.continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
                            arrosageContinu = newValue;
                            if (arrosageContinu) {
                                if (forManualCommand) {
                                    intervalForManual = 0;
                                } else {
                                    mStartEndCpy.setIntervalTime(0);
                                }
                            } else if (device.isAgricultural()) {
                                if (forManualCommand) {
                                    if (device.manufacturerData.getNbOut() > 2) {
                                        mistingForManual = 10;
                                    } else {
                                        mistingForManual = 5;
                                    }
                                    intervalForManual = 30;
                                } else {
                                    if (device.manufacturerData.getNbOut() > 2) {
                                        mStartEndCpy.setMistingTime(10);
                                    } else {
                                        mStartEndCpy.setMistingTime(5);
                                    }
                                    mStartEndCpy.setIntervalTime(30);
                                }
                            } else if (device.isMasterValve()) {
                                if (forManualCommand) {
                                    mistingForManual = 10;
                                    intervalForManual = 30;
                                } else {
                                    mStartEndCpy.setMistingTime(10);
                                    mStartEndCpy.setIntervalTime(30);
                                }
                            }
                            showValues();
                        }
                    });
                    break;
                case 2:
                    // Managing watering
                    rowView = inflater.inflate(R.layout.custom_listitem, parent, false);
                    viewHolder.ivProduct = rowView.findViewById(R.id.productImageView);
                    viewHolder.ivAlert = rowView.findViewById(R.id.alertImageView);
                    viewHolder.tvTitle = rowView.findViewById(R.id.titleTextView);
                    viewHolder.tvInfo = rowView.findViewById(R.id.infoTextView);
                    viewHolder.ivAlert.setVisibility(View.GONE);
                    viewHolder.ivProduct.setImageResource(R.drawable.drop_new_reverse);
                    viewHolder.ivProduct.getDrawable().mutate();
                    viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.tvTitle.setText(mContext.getString(R.string.arrosage));
                    int mistingTime;
                    if (forManualCommand) {
                        mistingTime = mistingForManual;
                    } else {
                        mistingTime = mStartEndCpy.getMistingTime();
                    }
                    // Seconds are split into h/m/s: 3725 gives 1 hour, 2 minutes and 5 seconds.
                    int hours = mistingTime / 3600;
                    int minutes = (mistingTime - hours * 3600) / 60;
                    int seconds = (mistingTime - hours * 3600) - minutes * 60;
                    showDuration(viewHolder.tvInfo, hours, minutes, seconds);
                    break;
                case 3:
                    // Managing soaking times
                    rowView = inflater.inflate(R.layout.custom_listitem, parent, false);
                    viewHolder.ivProduct = rowView.findViewById(R.id.productImageView);
                    viewHolder.ivAlert = rowView.findViewById(R.id.alertImageView);
                    viewHolder.tvTitle = rowView.findViewById(R.id.titleTextView);
                    viewHolder.tvInfo = rowView.findViewById(R.id.infoTextView);
                    viewHolder.ivAlert.setVisibility(View.GONE);

                    // drawable de base = goutte
                    Drawable dropAlone2 = ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonesoak);
                    dropAlone2.mutate();
                    dropAlone2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                    // drawable de base = logo
                    Drawable dropAlone3 = ContextCompat.getDrawable(mThisActivity, R.drawable.soak);
                    dropAlone3.mutate();
                    dropAlone3.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    Drawable[] drawables2 = {dropAlone2, dropAlone3};
                    LayerDrawable layerDrawable2 = new LayerDrawable(drawables2);
                    viewHolder.ivProduct.setImageDrawable(layerDrawable2);

                    viewHolder.tvTitle.setText(mContext.getString(R.string.ressuyage));
                    int intervalTime;
                    if (forManualCommand) {
                        intervalTime = intervalForManual;
                    } else {
                        intervalTime = mStartEndCpy.getIntervalTime();
                    }
                    // Same split as the watering row, applied to the off time: 90 gives 0 hours, 1
                    // minute and 30 seconds.
                    hours = intervalTime / 3600;
                    minutes = (intervalTime - hours * 3600) / 60;
                    seconds = (intervalTime - hours * 3600) - minutes * 60;
                    showDuration(viewHolder.tvInfo, hours, minutes, seconds);
                    break;
            }
            return rowView;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
            Switch continuousSwitch;
        }
    }


    /**
     * A single-row list whose only row deletes the window; its clicks go to
     * handleSection2ListClick.
     */
    private class Section2Adapter extends ArrayAdapter<String> {

        private Context mContext;

        private Section2Adapter(final Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            Holder viewHolder;
            // This list reuses recycled rows through the Holder stored as the row's tag, since its
            // only row type is fixed.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                viewHolder = new Holder();
                rowView = inflater.inflate(R.layout.half_centered_custom_listitem, parent, false);
                viewHolder.ivAlert = rowView.findViewById(R.id.alertImageView);
                viewHolder.tvTitle = rowView.findViewById(R.id.titleTextView);
                viewHolder.ivProduct = rowView.findViewById(R.id.productImageView);
                viewHolder.tvInfo = rowView.findViewById(R.id.infoTextView);
                viewHolder.ivAlert.setVisibility(View.GONE);
                viewHolder.tvInfo.setVisibility(View.GONE);
                viewHolder.ivProduct.setVisibility(View.GONE);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (Holder) rowView.getTag();
            }

            switch (position) {
                case 0:
                    viewHolder.tvTitle.setText(getString(R.string.deleteWindow));
                    viewHolder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
                    break;
            }
            return rowView;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }


    /**
     * Prepares the values shown on screen and enforces minimums: in manual mode it fills the
     * manual fields from the live window, and in window mode it adjusts the working copy and the
     * option text.
     */
    private void initValues() {
        if (forManualCommand) {
            // The manual run length is at least one minute, so the send button can be enabled.
            if (mStartEndCurrent.getDuration() < 1) {
                timeForManual = 1;
            } else {
                timeForManual = mStartEndCurrent.getDuration();
            }

            // Minimum on time: below 5 seconds on agricultural devices it becomes 10 with more
            // than two outputs, otherwise 5; master valve devices go up to at least 10.
            if (device.isAgricultural()) {
                if (mStartEndCurrent.getMistingTime() < 5) {
                    if (device.manufacturerData.getNbOut() > 2) {
                        mistingForManual = 10;
                    } else {
                        mistingForManual = 5;
                    }
                    if (intervalForManual == (timeForManual * 60)) {
                        intervalForManual = intervalForManual - 30;
                    }
                } else {
                    mistingForManual = mStartEndCurrent.getMistingTime();
                }
            } else if (device.isMasterValve()) {
                if (mStartEndCurrent.getMistingTime() < 10) {
                    mistingForManual = 10;
                    if (intervalForManual == (timeForManual * 60)) {
                        intervalForManual = intervalForManual - 30;
                    }
                } else {
                    mistingForManual = mStartEndCurrent.getMistingTime();
                }
            }
            // The manual off time always comes from the live window; zero then selects continuous
            // mode with the on time set to the full run in seconds.
            intervalForManual = mStartEndCurrent.getIntervalTime();
            if (intervalForManual == 0) {
                arrosageContinu = true;
                mistingForManual = timeForManual * 60;
            }
        } else {
            // Option text reads as validate for an existing window and as add for a reset one; the
            // delete list is made visible only for an existing window.
            mOptionTextView.setVisibility(View.VISIBLE);
            if (!mStartEndCurrent.isReset()) {
                mSection2List.setVisibility(View.VISIBLE);
                mOptionTextView.setText(R.string.valider);
            } else {
                mOptionTextView.setText(R.string.add);
            }

            // A negative start time, such as the -1 from a missing dialog result, is replaced with
            // 00:00.
            if (mStartEndCpy.getFromTime() < 0) {
                mStartEndCpy.setTime(0, 0);
            }

            if (device.isAgricultural()) {
                if (mStartEndCpy.getMistingTime() < 5) {
                    if (device.manufacturerData.getNbOut() > 2) {
                        mStartEndCpy.setMistingTime(10);
                    } else {
                        mStartEndCpy.setMistingTime(5);
                    }
                    // If the off time fills the whole window, 30 seconds are removed so the on
                    // time can fit: a 10-minute window with an off time of 600 becomes 570.
                    if (mStartEndCpy.getIntervalTime() == (mStartEndCpy.getDuration() * 60)) {
                        mStartEndCpy.setIntervalTime(mStartEndCpy.getIntervalTime() - 30);
                    }
                }
            } else if (device.isMasterValve()) {
                if (mStartEndCpy.getMistingTime() < 10) {
                    mStartEndCpy.setMistingTime(10);
                    if (mStartEndCpy.getIntervalTime() == (mStartEndCpy.getDuration() * 60)) {
                        mStartEndCpy.setIntervalTime(mStartEndCpy.getIntervalTime() - 30);
                    }
                }
            }
            // A zero off time in the copy means continuous watering across the whole window: a
            // 20-minute window gets an on time of 1200 seconds.
            if (mStartEndCpy.getIntervalTime() == 0) {
                arrosageContinu = true;
                mStartEndCpy.setMistingTime(mStartEndCpy.getDuration() * 60);
            }
        }
    }


    /**
     * Leading zero units are dropped: 0 h, 1 m, 5 s prints only the minutes and seconds, each
     * padded to two digits and followed by the compact unit strings.
     */
    private void showDuration(TextView textView, int hours, int minutes, int seconds) {
        if (hours > 0) {
            textView.setText(String.format(Locale.FRANCE, "%02d%s %02d%s %02d%s", hours, getString(R.string.compactHour), minutes, getString(R.string.compactMinute), seconds, getString(R.string.compactSecond)));
        } else if (minutes > 0) {
            textView.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", minutes, getString(R.string.compactMinute), seconds, getString(R.string.compactSecond)));
        } else {
            textView.setText(String.format(Locale.FRANCE, "%02d%s", seconds, getString(R.string.compactSecond)));
        }
    }


    /**
     * Hours and minutes variant used for the manual duration row; with zero hours only the minutes
     * are printed.
     */
    private void showDuration(TextView textView, int hours, int minutes) {
        if (hours > 0) {
            textView.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", hours, getString(R.string.compactHour), minutes, getString(R.string.compactMinute)));
        } else {
            textView.setText(String.format(Locale.FRANCE, "%02d%s", minutes, getString(R.string.compactMinute)));
        }
    }


    /**
     * Called after device changes; the base update runs first, then the rows are redrawn.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        showValues();
    }


    @Override
    public void onClickTransmit(View view) {
        // In demo mode nothing is sent; the runnable marks the program as running, with a
        // remaining time of timeForManual * 60 seconds, and plays the success sound.
        if (device.isDemo()) {
            emulateCommunication(2000, new Runnable() {
                @Override
                public void run()
                {
                    SoundPlayer.getInstance().playSound(true);
                    device.agriculturalStatusData.setState(mProgramSelection, 1);
                    device.agriculturalStatusData.setDureeRestante(mProgramSelection, timeForManual* 60);
                }
            });
        } else {
            final Runnable manualCommandRunnable = new Runnable() {
                @Override
                public void run() {
                    showBusy(true);
                    // Devices that are not accessed asynchronously get a direct request; the
                    // others get a JSON command posted through Networking, with success and
                    // failure callbacks.
                    if (!device.isAsynchronouslyAccessed()) {
                        manualRunValveRequest(mProgramSelection, timeForManual, mistingForManual, intervalForManual);
                    } else {
                        JSONObject commandToSend = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject object = new JSONObject();
                        try {
                            // Agricultural commands go under the key "ag" and master valve
                            // commands under "pump", each with its own action code; a device of
                            // neither type sends an empty object.
                            if (device.isAgricultural()) {
                                object.put("index", mProgramSelection);
                                object.put("action", 2);
                                object.put("on", mistingForManual);
                                object.put("off", intervalForManual);
                                // The run length in minutes becomes HH:MM: 135 gives "02:15".
                                String time = String.format(Locale.FRANCE, "%02d:%02d", timeForManual / 60, timeForManual % 60);
                                object.put("time", time);
                                jsonArray.put(object);
                                commandToSend.put("ag", jsonArray);
                            } else if (device.isMasterValve()) {
                                object.put("index", mProgramSelection);
                                object.put("action", 0);
                                object.put("on", mistingForManual);
                                object.put("off", intervalForManual);
                                String time = String.format(Locale.FRANCE, "%02d:%02d", timeForManual / 60, timeForManual % 60);
                                object.put("time", time);
                                jsonArray.put(object);
                                commandToSend.put("pump", jsonArray);
                            }

                        } catch (JSONException e) {
                        }
                        // Both callbacks clear the busy state and refresh the buttons; only the
                        // sound differs between success and failure.
                        Networking.setManualCommandToSend(device, commandToSend, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(true);
                                showBusy(false);
                                updateSendAndStopButton();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(false);
                                showBusy(false);
                                updateSendAndStopButton();
                            }
                        });
                    }
                }
            };
            // Devices used by an agricultural module group ask for confirmation first; cancelling
            // only refreshes the screen.
            if (device.isUsedByAgriculturalModuleGroup()) {
                showConfirmManualCommandPopup(new Runnable() {
                    @Override
                    public void run() {
                        manualCommandRunnable.run();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            } else {
                manualCommandRunnable.run();
            }
        }
    }


    public void onClickStop(View view) {
        if (device.isDemo()) {
            emulateCommunication(2000, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(true);
                    device.agriculturalStatusData.setState(mProgramSelection, 0);
                    device.agriculturalStatusData.setDureeRestante(mProgramSelection, 0);
                }
            });
        } else {
            // Same dispatch as the run command: demo, direct request, or JSON command, each behind
            // the group confirmation when that applies.
            final Runnable manualCommandRunnable = new Runnable() {
                @Override
                public void run() {
                    showBusy(true);
                    if (!device.isAsynchronouslyAccessed()) {
                        manualStopRequest();
                    } else {
                        JSONObject commandToSend = new JSONObject();
                        JSONObject object = new JSONObject();
                        try {
                            if (device.isAgricultural()) {
                                // The stop command places the object directly under its key,
                                // unlike the run command, which wraps it in an array.
                                object.put("index", mProgramSelection);
                                object.put("action", 0);
                                commandToSend.put("ag", object);
                            } else if (device.isMasterValve()) {
                                object.put("index", mProgramSelection);
                                object.put("action", 1);
                                commandToSend.put("pump", object);
                            }

                        } catch (JSONException e) {
                        }
                        Networking.setManualCommandToSend(device, commandToSend, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(true);
                                showBusy(false);
                                updateSendAndStopButton();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(false);
                                showBusy(false);
                                updateSendAndStopButton();
                            }
                        });
                    }
                }
            };
            if (device.isUsedByAgriculturalModuleGroup()) {
                showConfirmManualCommandPopup(new Runnable() {
                    @Override
                    public void run() {
                        manualCommandRunnable.run();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            } else {
                manualCommandRunnable.run();
            }
        }
    }


    /**
     * Agricultural stop requests take a one-based index, master valve ones the zero-based index.
     */
    protected void manualStopRequest() {
        showBusy(true);
        if (device.isAgricultural()) {
            device.agriManualStopRequest(mProgramSelection + 1);
        } else if (device.isMasterValve()) {
            device.masterValveManualStopRequest(mProgramSelection);
        }
    }


    /**
     * valveIndex is shifted by one only for agricultural devices; times are passed as minutes for
     * the run length and seconds for on and off.
     */
    protected void manualRunValveRequest(int valveIndex, int timeMinute, int onSecond, int offSecond) {
        showBusy(true);
        if (device.isAgricultural()) {
            device.agriManualRunValveRequest(valveIndex + 1, timeMinute, onSecond, offSecond);
        } else if (device.isMasterValve()) {
            device.masterValveManualRunValveRequest(valveIndex, timeMinute, onSecond, offSecond);
        }

    }


    // Updating UI for busy state
    @Override
    protected void showBusy(boolean isBusy) {
        // Both buttons are disabled while busy so no second command can start; on completion their
        // state is computed again from the online status and the run length.
        if (isBusy) {
            App.getInstance().getInfoManager().showProgress(this);
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        } else {
            App.getInstance().getInfoManager().hide();
            updateSendAndStopButton();
        }
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // Events for other devices, or arriving while the screen is not resumed, are ignored after
        // the base handling.
        if (!isResumed || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            // Type 1 plays the failure sound and clears the busy state, shows the connectperdue
            // message only once per mWarningTold, handles a pending push and then redraws.
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate();
                }
                updateUI();
                break;

            // Type 4 plays the success sound, redraws, then clears the busy state so the buttons
            // reflect the refreshed values.
            case 4:
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                showBusy(false);
                break;
        }
    }
}
