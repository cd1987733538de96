/*
 * Runs manual watering on one irrigation controller, either on a single output or on all outputs
 * at once. A grid of tiles (one full-width tile for all stations, then one tile per output) sets
 * selectedStation and a default selectedDuration, and a clock dialog edits the duration. The info
 * card shows the chosen target, the run state and a countdown taken from the device's irrigation
 * status. Play and stop disable both buttons and send a command, either straight to the device
 * object or, for asynchronously accessed devices, as an authenticated web request whose answer
 * re-evaluates the buttons. Device results arrive as ProductEvent callbacks on the main thread;
 * these refresh the whole screen through updateUI and re-arm a 30-second status poll that
 * requestStatus serves by reading the device state.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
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
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ToroManualActivity extends WFBLActivity
{
    private RecyclerView recyclerView;
    private ToroManualRecyclerViewAdapter recyclerViewAdapter;

    /**
     * 0 means all stations; a value n of 1 or more means the output at index n - 1 of
     * device.outputs, so every lookup subtracts one.
     */
    private int selectedStation;
    /**
     * Duration in minutes, shown everywhere as HH:MM (hours = value / 60, minutes = value % 60); 0
     * makes updatePlayAndStopButton disable both buttons.
     */
    private int selectedDuration;

    /**
     * Info card views, written by updateUI and updateState on every refresh.
     */
    private TextView card_title;
    private TextView card_status;
    private TextView card_duration;
    private TextView card_countDown;
    private ProgressBar card_progressBar;
    /**
     * Both buttons are disabled while a command is pending and are re-enabled only through
     * updatePlayAndStopButton.
     */
    private FloatingActionButton playButton;
    private FloatingActionButton stopButton;
    private ImageView durationPicto;

    /**
     * The order of steps matters here: the window flags and the padding depend on the content
     * view, and the adapter depends on the layout manager.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // From API 21 the status bar is given a transparent color; on API 19 and 20 the
        // translucent flag gives a similar see-through bar.
        if (Build.VERSION.SDK_INT >= 21)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));
        }
        else if (Build.VERSION.SDK_INT >= 19)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        this.setContentView(R.layout.toro_manual_activity);
        if (Build.VERSION.SDK_INT >= 16)
        {
            // The content is laid out under the status bar, which is why the app bar is padded by
            // the status bar height on the next line.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        findViewById(R.id.appBarLayout).setPadding(0, Utilitaires.getStatusBarHeight(mThisActivity), 0, 0);
        findViewById(R.id.manualLayoutBackground).setBackgroundColor(0xffeaf1fc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The screen starts on the all-stations tile with a one-minute duration, the same default
        // handleListClick uses when that tile is picked again.
        selectedStation = 0;
        selectedDuration = 1;
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        TextView textView = findViewById(R.id.enteteTextView);
        textView.setText(R.string.manuel);

        // This is called before onResume or any button click uses mStatusDetectHandler and
        // mStatusDetectRunnable.
        this.initRunnableStatusDetect();

        // Affichage des stations
        this.recyclerView = findViewById(R.id.recyclerView);
        DisplayMetrics displayMetrics = this.mThisActivity.getResources().getDisplayMetrics();
        // One grid column per 120 dp of screen width. For example, 1080 px at density 3.0 gives
        // 360 dp, which gives 3 columns.
        int gridSpan = (int) (displayMetrics.widthPixels / displayMetrics.density / 120);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.mThisActivity, gridSpan));
        DataManager dataManager = DataManager.getInstance();
        Product deviceCache = dataManager.getDeviceCache(this.device);
        // The adapter constructor reads recyclerView's layout manager to install its span lookup,
        // so it must be built after setLayoutManager above.
        this.recyclerViewAdapter = new ToroManualRecyclerViewAdapter(deviceCache);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);

        this.card_title = findViewById(R.id.card_titleTextView);
        this.card_status = findViewById(R.id.card_statusTextView);
        this.card_duration = findViewById(R.id.card_durationTextView);
        this.card_countDown = findViewById(R.id.card_countDownTextView);
        this.card_progressBar = findViewById(R.id.card_progressbar);
        this.playButton = findViewById(R.id.playButton);
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickPlay(v);
            }
        });

        this.stopButton = findViewById(R.id.stopButton);
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickStop(v);
            }
        });

        this.durationPicto = findViewById(R.id.card_picto_duration);
        Drawable durationDrawable = ContextCompat.getDrawable(this.mThisActivity, R.drawable.clock);
        // mutate() keeps the color filter on this drawable only, instead of on the constant state
        // shared with other users of the clock resource.
        durationDrawable.mutate();
        durationDrawable.setColorFilter(
                ContextCompat.getColor(this.mThisActivity, R.color.login_button_gradient_1),
                PorterDuff.Mode.SRC_ATOP);
        this.durationPicto.setImageDrawable(durationDrawable);
        // Both the clock pictogram and the duration text open the same duration dialog.
        this.durationPicto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickTime(v);
            }
        });
        this.card_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickTime(v);
            }
        });
    }

    /**
     * Cancels the pending status poll so no state read starts while the command is in flight. Both
     * buttons stay disabled until the response or a product event re-evaluates them.
     */
    private void onClickPlay(View view)
    {
        this.mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        this.enableView(this.playButton, false);
        this.enableView(this.stopButton, false);
        // Station 0 sends the test-all-valves request. Otherwise the one-based selection is
        // converted to the zero-based output index, so tile "3" sends index 2.
        if (this.selectedStation == 0)
        {
            this.manualTestValvesRequest(this.selectedDuration);
        }
        else
        {
            this.manualRunValveRequest(this.selectedStation - 1, this.selectedDuration);
        }
    }

    /**
     * Same sequence as play: cancel the poll, lock the buttons, then send the stop command, which
     * carries no station or duration.
     */
    public void onClickStop(View view)
    {
        this.mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        this.enableView(this.playButton, false);
        this.enableView(this.stopButton, false);
        this.manualStopRequest();
    }

    /**
     * Builds an hours/minutes picker dialog seeded from selectedDuration. Only the positive button
     * writes back to selectedDuration; cancel leaves it unchanged.
     */
    public void onClickTime(View view)
    {
        LayoutInflater inflater = LayoutInflater.from(this.mThisActivity);
        LinearLayout linearLayout = new LinearLayout(this.mThisActivity);
        // The throwaway LinearLayout lets the inflater resolve the root's layout params without
        // attaching the view to it.
        View dialogView = inflater.inflate(R.layout.station_dialog, linearLayout, false);
        final CustomNumberPicker hourPicker = dialogView.findViewById(R.id.hourPicker);
        final CustomNumberPicker minutePicker = dialogView.findViewById(R.id.minutePicker);

        // The hour picker is capped at this maximum, and at the maximum hour the minutes are
        // forced to 0, so the total never exceeds maxHours * 60 minutes.
        final int maxHours = IrrigationData.getMaximumDurationInHours();

        hourPicker.setMaxValue(maxHours);
        hourPicker.setMinValue(0);
        hourPicker.setLongClickable(false);
        hourPicker.setClickable(false);
        // NumberPicker needs at least max - min + 1 displayed values, hence maxHours + 1
        // zero-padded labels.
        String values[] = new String[maxHours + 1];
        for (int i = 0; i <= maxHours; i++)
        {
            values[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        hourPicker.setDisplayedValues(values);

        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setLongClickable(false);
        minutePicker.setClickable(false);
        values = new String[60];
        for (int i = 0; i < 60; i++)
        {
            values[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        minutePicker.setDisplayedValues(values);

        NumberPicker.OnValueChangeListener pickerChangeListener;
        pickerChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1)
            {
            }
        };

        // When the user reaches the top hour, the minute range shrinks to 0..0; any other hour
        // restores 0..59. The check on maxHours != 0 keeps minutes usable when no whole hour is
        // allowed.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newHours)
            {
                if (newHours == maxHours && maxHours != 0)
                {
                    minutePicker.setValue(0);
                    minutePicker.setMaxValue(0);
                }
                else
                {
                    minutePicker.setMaxValue(59);
                }
            }
        });

        minutePicker.setOnValueChangedListener(pickerChangeListener);

        // A programmatic setValue does not fire the change listener, so the clamp is repeated here
        // before the minutes are set. For example, with maxHours 2 and a stored 150 minutes, the
        // hour is 2, the minute range becomes 0..0, and the dialog shows 02:00.
        hourPicker.setValue(this.selectedDuration / 60);
        if (hourPicker.getValue() == maxHours && maxHours != 0)
        {
            minutePicker.setValue(0);
            minutePicker.setMaxValue(0);
        }
        else
        {
            minutePicker.setMaxValue(59);
        }
        minutePicker.setValue(this.selectedDuration % 60);

        AlertDialog.Builder builder = new AlertDialog.Builder(ToroManualActivity.this);
        builder.setTitle(R.string.duree);
        builder.setView(dialogView);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Total minutes: 1 h and 30 min gives 90. Choosing 00:00 gives 0, which leaves
                // play and stop disabled after updateUI.
                ToroManualActivity.this.selectedDuration = 60 * hourPicker.getValue() + minutePicker.getValue();
                ToroManualActivity.this.updateUI();
            }
        });

        // AlertDialog buttons exist only once the dialog is shown, so they are recolored after
        // show().
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Refreshes from current device data and processes any pending push before scheduling the
     * first status poll 30 seconds later.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        this.updateUI();
        if (App.getInstance().pushHasBeenReceived)
        {
            this.handleDeviceUpdate();
        }
        // In this class the poll is re-posted only here and by a type 4 product event; play, stop
        // and requestStatus remove it.
        this.mStatusDetectHandler.postDelayed(this.mStatusDetectRunnable, 30000L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key code 4 is KeyEvent.KEYCODE_BACK. The event is consumed and routed to onClickDone.
        if (keyCode == 4)
        {
            this.onClickDone(null);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Ends the screen through the superclass back handling; the hardware back key also comes
     * through here.
     */
    public void onClickDone(View v)
    {
        super.onBackPressed();
    }

    /**
     * Chooses one of three displays from the device's running station (one-based, 0 when none
     * runs) and its remaining time.
     */
    private void updateState()
    {
        // The selected station is the one running. The bar's maximum is the chosen duration, and
        // its progress is the remaining time, so it empties as the run goes on.
        if (this.selectedStation != 0 && this.device.irrigationStatusData.getEncoursStation() == this.selectedStation)
        {
            this.card_progressBar.setMax(this.selectedDuration);
            this.card_status.setText(this.getString(R.string.running).toUpperCase());
            int timeLeft = this.device.irrigationStatusData.getDureeRestante();
            this.card_progressBar.setProgress(timeLeft);
            this.card_countDown.setText(String.format(Locale.FRANCE, "%02d:%02d", timeLeft / 60, timeLeft % 60));
        }
        else if (this.selectedStation == 0 && this.device.irrigationStatusData.getEncoursStation() != 0)
        {
            this.card_progressBar.setMax(this.selectedDuration);

            // With all stations selected, the status line shows the name of whichever output is
            // running, found at index running - 1.
            this.card_status.setText(this.device.outputs.get(this.device.irrigationStatusData.getEncoursStation() - 1).getName());
            int timeLeft = this.device.irrigationStatusData.getDureeRestante();
            this.card_progressBar.setProgress(timeLeft);
            this.card_countDown.setText(String.format(Locale.FRANCE, "%02d:%02d", timeLeft / 60, timeLeft % 60));
        }
        else
        {
            // This branch also covers a single station being selected while a different one runs;
            // the card then reads as stopped.
            this.card_status.setText(this.getString(R.string.stopped).toUpperCase());
            this.card_progressBar.setProgress(0);
            this.card_countDown.setText(String.format(Locale.FRANCE, "%02d:%02d", 0, 0));
        }

        // The duration label always shows the chosen duration, for example 90 gives "01:30",
        // whatever the run state.
        this.card_duration.setText(String.format(Locale.FRANCE, "%02d:%02d", this.selectedDuration / 60, this.selectedDuration % 60));
    }

    /**
     * Refresh order: the base refresh, then the card title from the selection, the card state, the
     * button enablement, and finally a rebind of every grid tile.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        if (this.selectedStation == 0)
        {
            this.card_title.setText(this.getString(R.string.allstations));
        }
        else
        {
            this.card_title.setText(this.device.outputs.get(this.selectedStation - 1).getName());
        }

        this.updateState();
        this.updatePlayAndStopButton();
        // A full rebind is what moves the selection highlight when selectedStation changes.
        this.recyclerViewAdapter.update();
    }

    /**
     * position uses the same convention as selectedStation (0 = all, n = output n - 1). Tapping
     * the tile that is already selected keeps any duration the user edited.
     */
    private void handleListClick(int position)
    {
        if (this.selectedStation != position)
        {
            this.selectedStation = position;

            if (this.selectedStation == 0)
            {
                this.selectedDuration = 1;
            }
            else
            {
                // The stored watering duration is divided by 60 to get the minutes used here. For
                // example, 900 becomes 15, shown as 00:15. Integer division drops any remainder.
                int duration = this.device.irrigationData.getEUWateringDurationForStationAtIndex(this.selectedStation - 1);
                this.selectedDuration = duration / 60;
            }
            this.updateUI();
        }
    }

    /**
     * Only toggles the enabled state of the view.
     */
    @Override
    public void enableView(View view, boolean enable)
    {
        view.setEnabled(enable);
    }

    /**
     * Shows the busy state, then either calls the device's stop directly or posts a web command
     * with watering action 0.
     */
    protected void manualStopRequest()
    {
        this.showBusy(true);
        // For directly accessed devices the outcome comes back as a ProductEvent, which clears the
        // busy state in onProductEvent.
        if (!this.device.isAsynchronouslyAccessed())
        {
            this.device.irriManualStopRequest();
        }
        else
        {
            // All three manual commands use request kind 38 and the same handlers; they differ
            // only in the watering object they send.
            WebRequest request = WebConstants.createWebRequest(
                    38,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // Any "err" key in the reply counts as a failure. Both branches clear
                            // the busy state and re-evaluate the buttons, and they differ only in
                            // the sound and the sync flag.
                            if (response.opt("err") != null)
                            {
                                SoundPlayer.getInstance().playSound(false);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                            else
                            {
                                // The device is flagged as waiting for synchronisation only when
                                // the command was accepted.
                                ToroManualActivity.this.device.communicationData.setIsWaitingForSynchronisation(true);
                                SoundPlayer.getInstance().playSound(true);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            SoundPlayer.getInstance().playSound(false);
                            ToroManualActivity.this.showBusy(false);
                            ToroManualActivity.this.updatePlayAndStopButton();
                        }
                    }
            );
            HashMap<String, String> headers = new HashMap<>();
            // The user token is sent as the Authorization header on every command.
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);
            JSONObject params = new JSONObject();
            try
            {
                params.put("id", this.device.manufacturerData.getIdIJC());
                JSONObject command = new JSONObject();
                JSONObject watering = new JSONObject();
                watering.put("action", 0);
                command.put("watering", watering);
                params.put("command", command);
                // wakeUp is derived from the product type encoded in the parent serial number,
                // through Product.typeCanReceiveSMS.
                params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(this.device.generalData.getParentSN())));
            }
            catch (JSONException exception)
            {
            }
            request.addParams(params);
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * stationNum is zero-based and duration is in minutes. The web form sends watering action 2
     * with a time and a station number.
     */
    protected void manualRunValveRequest(int stationNum, int duration)
    {
        this.showBusy(true);
        if (!this.device.isAsynchronouslyAccessed())
        {
            this.device.irriManualRunValveRequest(stationNum, duration);
        }
        else
        {
            WebRequest request = WebConstants.createWebRequest(
                    38,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            if (response.opt("err") != null)
                            {
                                SoundPlayer.getInstance().playSound(false);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                            else
                            {
                                ToroManualActivity.this.device.communicationData.setIsWaitingForSynchronisation(true);
                                SoundPlayer.getInstance().playSound(true);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            SoundPlayer.getInstance().playSound(false);
                            ToroManualActivity.this.showBusy(false);
                            ToroManualActivity.this.updatePlayAndStopButton();
                        }
                    }
            );
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);
            JSONObject params = new JSONObject();
            try
            {
                params.put("id", this.device.manufacturerData.getIdIJC());
                JSONObject command = new JSONObject();
                JSONObject watering = new JSONObject();
                watering.put("action", 2);
                // time is HH:MM from minutes, so 90 becomes "01:30".
                watering.put("time",
                        String.format(Locale.FRANCE, "%02d:%02d", duration / 60, duration % 60));
                // The station is converted back to one-based for the web command, so index 2 is
                // sent as station 3.
                watering.put("station", stationNum + 1);
                command.put("watering", watering);
                params.put("command", command);
                params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(this.device.generalData.getParentSN())));
            }
            catch (JSONException exception)
            {
            }
            request.addParams(params);
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Runs all valves for the given duration. The web form sends watering action 1 with a time but
     * no station.
     */
    protected void manualTestValvesRequest(int duration)
    {
        this.showBusy(true);
        if (!this.device.isAsynchronouslyAccessed())
        {
            this.device.irriManualTestValvesRequest(duration);
        }
        else
        {
            WebRequest request = WebConstants.createWebRequest(
                    38,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            if (response.opt("err") != null)
                            {
                                SoundPlayer.getInstance().playSound(false);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                            else
                            {
                                ToroManualActivity.this.device.communicationData.setIsWaitingForSynchronisation(true);
                                SoundPlayer.getInstance().playSound(true);
                                ToroManualActivity.this.showBusy(false);
                                ToroManualActivity.this.updatePlayAndStopButton();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            SoundPlayer.getInstance().playSound(false);
                            ToroManualActivity.this.showBusy(false);
                            ToroManualActivity.this.updatePlayAndStopButton();
                        }
                    }
            );
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);
            JSONObject params = new JSONObject();
            try
            {
                params.put("id", this.device.manufacturerData.getIdIJC());
                JSONObject command = new JSONObject();
                JSONObject watering = new JSONObject();
                watering.put("action", 1);
                watering.put("time",
                        String.format(Locale.FRANCE, "%02d:%02d", duration / 60, duration % 60));
                command.put("watering", watering);
                params.put("command", command);
                params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(this.device.generalData.getParentSN())));
            }
            catch (JSONException exception)
            {
            }
            request.addParams(params);
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Play and stop are enabled together only when the device is online and the duration is
     * nonzero; otherwise both are disabled.
     */
    public void updatePlayAndStopButton()
    {
        if (this.device.communicationData.isOnline() && this.selectedDuration != 0)
        {
            this.enableView(this.playButton, true);
            this.enableView(this.stopButton, true);
        }
        else
        {
            this.enableView(this.playButton, false);
            this.enableView(this.stopButton, false);
        }
    }

    /**
     * Ignores events while the screen is not resumed and events for other products.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent)
    {
        if (this.isResumed && productEvent.product.equals(this.device))
        {
            switch (productEvent.type)
            {
                // Type 1 ends any busy state with the failure sound, shows the connection message
                // once per mWarningTold, processes a pending push and refreshes the screen.
                case 1:
                {
                    this.showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    // mWarningTold keeps repeated type 1 events from showing the same message
                    // again.
                    if (!this.mWarningTold)
                    {
                        App.getInstance().getInfoManager().showMessage(this.mThisActivity, R.string.connectperdue);
                        this.mWarningTold = true;
                    }

                    if (App.getInstance().pushHasBeenReceived)
                    {
                        this.handleDeviceUpdate();
                    }

                    this.updateUI();
                    break;
                }
                // Type 4 plays the success sound and clears the busy state only when the info
                // manager is showing. It always refreshes and re-arms the poll.
                case 4:
                {
                    if (App.getInstance().getInfoManager().isShowing())
                    {
                        SoundPlayer.getInstance().playSound(true);
                        this.showBusy(false);
                    }

                    this.updateUI();
                    // This re-arms the 30-second status poll that play, stop and requestStatus
                    // cancel.
                    this.mStatusDetectHandler.postDelayed(this.mStatusDetectRunnable, 30000L);
                    break;
                }
            }
        }
    }

    /**
     * Runs when mStatusDetectRunnable fires and delegates to requestStatus.
     */
    @Override
    protected void fonctionRunnableStatusDetect()
    {
        this.requestStatus();
    }

    /**
     * Cancels any other queued poll first. For asynchronously accessed devices nothing is read
     * here; otherwise the state is read only while the device is online, and the reply comes back
     * as a ProductEvent.
     */
    protected void requestStatus()
    {
        this.mStatusDetectHandler.removeCallbacks(this.mStatusDetectRunnable);
        if (this.device.isAsynchronouslyAccessed())
        {
        }
        else if (this.device.communicationData.isOnline())
        {
            this.device.readState();
        }
    }

    /**
     * Two sections keyed "0" and "1": a single full-width all-stations tile, then one tile per
     * output. Bound positions are local to each section.
     */
    private class ToroManualRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        private Product product;

        private ToroManualRecyclerViewAdapter(Product product)
        {
            super();
            this.product = product;

            this.addSection(String.valueOf(0), new ToroManualActivity.ToroManualRecyclerViewAdapter.ToroCustomSection(((ToroManualActivity) mThisActivity), null, 0));

            /*
             * Sections des stations
             */
            this.addSection(String.valueOf(1), new ToroManualActivity.ToroManualRecyclerViewAdapter.ToroCustomSection(((ToroManualActivity) mThisActivity),null, 1));
            // This cast requires the GridLayoutManager set in onCreate before the adapter was
            // built.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            // Items in section "0" fill the whole row; every other item, and any position whose
            // section is not matched, takes one column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    for (String key : ToroManualActivity.ToroManualRecyclerViewAdapter.this.getSectionsMap().keySet()) {
                        if (getSectionsMap().get(key) != null && getSectionForPosition(position).equals(getSectionsMap().get(key))) {
                            return key.equals(String.valueOf(0)) ? layoutManager.getSpanCount() : 1;
                        }
                    }
                    return 1;
                }
            });
        }

        /**
         * Rebinds every tile so the titles, numbers and highlights follow the current selection.
         */
        private void update()
        {
            this.notifyDataSetChanged();
        }

        /**
         * index selects the section's behaviour: 0 is the all-stations tile and 1 is the
         * per-output tiles. title is stored but not used by the binding code.
         */
        class ToroCustomSection extends Section
        {
            ToroManualActivity activity;
            String title;
            int index;

            public ToroCustomSection(ToroManualActivity activity, String title, int index)
            {
                // Section 0 uses the long tile layout and the station section uses the small grid
                // tile.
                super(index == 0 ? R.layout.toro_manual_long_griditem : R.layout.toro_manual_griditem);

                this.activity = activity;
                this.title = title;
                this.index = index;
            }

            /**
             * Section 1 has as many tiles as the device's output count. Any other index yields an
             * empty section.
             */
            @Override
            public int getContentItemsTotal()
            {
                switch (this.index)
                {
                    case 0:
                        return 1;
                    case 1:
                        return ToroManualActivity.this.device.manufacturerData.getNbOut();
                }
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int type)
            {
                return new ToroCustomSection.CustomViewHolder(view);
            }

            /**
             * The position received is local to the section, so station tiles start at 0.
             */
            @Override
            public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
            {
                ToroCustomSection.CustomViewHolder customViewHolder = (ToroCustomSection.CustomViewHolder) holder;

                switch (this.index)
                {
                    case 0:
                        customViewHolder.tvTitle.setText(ToroManualActivity.this.mThisActivity.getString(R.string.allstations).toUpperCase());
                        customViewHolder.tvNumber.setVisibility(View.GONE);
                        // Section 0 has only position 0, so it is highlighted exactly when
                        // selectedStation is 0.
                        customViewHolder.progressBar.setProgress(ToroManualActivity.this.selectedStation == position ? 1 : 0);
                        customViewHolder.cardView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                activity.handleListClick(position);
                            }
                        });
                        break;
                    case 1:
                        // Tiles are labelled one-based: local position 2 shows "3".
                        customViewHolder.tvNumber.setText(String.valueOf(position + 1));
                        customViewHolder.tvNumber.setVisibility(View.VISIBLE);
                        // The one-based selection is compared with the zero-based local position.
                        customViewHolder.progressBar.setProgress(ToroManualActivity.this.selectedStation-1 == position ? 1 : 0);
                        customViewHolder.cardView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The click passes the one-based station number, matching
                                // selectedStation's convention.
                                activity.handleListClick(position+1);
                            }
                        });
                        break;
                }
            }

            /**
             * Each section uses a single view type.
             */
            @Override
            public int getItemViewTypeForPosition(int position)
            {
                return 0;
            }

            /**
             * Looks up the tile's views once per holder. The bottom bar acts as a selection
             * marker, not as a progress display.
             */
            class CustomViewHolder extends RecyclerView.ViewHolder
            {
                private final TextView tvTitle;
                private final TextView tvNumber;
                private final ProgressBar progressBar;
                private final CardView cardView;

                public CustomViewHolder(View view)
                {
                    super(view);
                    tvTitle = view.findViewById(R.id.titleTextView);
                    tvNumber = view.findViewById(R.id.numberTextView);
                    progressBar = view.findViewById(R.id.bottomProgressBar);
                    cardView = view.findViewById(R.id.cardView);

                    // With a maximum of 1, progress 1 draws a full bar for the selected tile and 0
                    // draws an empty one.
                    progressBar.setMax(1);
                }
            }
        }
    }
}
