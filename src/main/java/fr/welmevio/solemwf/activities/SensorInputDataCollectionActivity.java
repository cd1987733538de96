/*
 * Shows the stored measures of one sensor input of a module as a chart, with a tab strip that
 * picks the time window and a single settings row that opens the input's settings screen. Every
 * reload goes through onClickTab, which turns the selected tab into a start and an end time stored
 * as strings in oldestTimestamp and nextTimeStamp. retrieveData then fills the input's data
 * collection, with random values for demo modules or from a web request otherwise, and updateData
 * draws it. Each chart point's x value is a bucket index that MyCustomXAxisValueFormatter maps
 * back to a date using oldestTimestamp and selectedTab. Cumulative inputs get five tabs with
 * buckets aligned to calendar units, while other inputs get three tabs whose windows end at the
 * current minute or hour.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.custom_views.CustomPagerAdapter;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.custom_views.SlidingTabLayout;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputMeasure;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity which shows the previous data collection for a given input sensor.
 */
public class SensorInputDataCollectionActivity extends WFBLActivity {

    public static final int SENSOR_INPUT_DATA_COLLECTION_ACTIVITY = 4323;
    /**
     * Zero-based position of the input in the device cache's input array. It is read from the
     * launching intent, passed on to the settings screen, and matched against the one-based
     * "index" field of the web response as inputIndex + 1.
     */
    private int inputIndex;

    /**
     * Adapter for the one-row settings list. It can be greyed out in onCreate when the user has no
     * token and the module is of one of the two listed types.
     */
    protected Section1Adapter mSection1Adapter;
    protected NonScrollableListView mSection1List;

    protected CombinedChart mChart; // The combined chart to display our data collection

    /**
     * Start of the loaded window, in the form produced by WFBLUtils.getTimeRepresentation.
     * onClickTab sets it, and the request body, the response parser, updateData and the x-axis
     * formatter each turn it back into milliseconds with getDateMillis.
     */
    private String oldestTimestamp;
    /**
     * End of the loaded window, in the same string form. For cumulative inputs it is the start of
     * the bucket after the current one, so the current hour, day, week, month or year is part of
     * the window.
     */
    private String nextTimeStamp;
    /**
     * Reference to the input object held in the device cache's array rather than a separate
     * object. Calling setDataCollection on it therefore also changes the cached input, and the
     * threshold check in updateData reads the same object through the cache.
     */
    private Input currentInput;

    private SlidingTabLayout mSlidingTabs;
    /**
     * Supplies the tab count (3 or 5) and the tab titles to the sliding tab strip. Its constructor
     * reads currentInput, so it can only be built once the input is known.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Created in code and never added to the layout; it exists so the tab strip can bind to a
     * pager and so the current item can follow the selected tab.
     */
    private ViewPager mViewPager;
    /**
     * Tab whose window is currently loaded. It is reused when checkDifferences reloads after an
     * upload, and it is read later by the response listener and the x-axis formatter. Those
     * readers therefore see whatever tab is selected when they run.
     */
    private int selectedTab = 0;

    /**
     * Set once the login popup has been shown, so it appears at most once per activity instance
     * even though retrieveData runs on every tab click and every resume.
     */
    protected boolean accountPopupHasBeenShown = false;
    /**
     * Set once the internet-access popup has been shown, so it is shown at most once per activity
     * instance.
     */
    protected boolean internetAccessPopupHasBeenShown = false;

    /**
     * Creates and sets up the activity.
     *
     * @param savedInstanceState the saved activity's state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the toolbar, header text, tab strip, settings list and chart
        // looked up below; each lookup is cast or used without a null check.
        setContentView(R.layout.sensors_input_data_collection_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow is shown here, but the navigation click listener set further down is
            // what actually routes it to onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mEnteteTextView = findViewById(R.id.enteteTextView);

        mSlidingTabs = findViewById(R.id.main_sliding_tabs);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The index comes from the "fr.welmevio.solemwf.input" extra (0 if absent) and selects
            // the input in the device cache. The same key passes it on to the settings screen.
            inputIndex = getIntent().getIntExtra("fr.welmevio.solemwf.input", 0);
            currentInput = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex];
        } else { // We should never get here, but in order to handle such a case
            finish();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Create the settings section
        mSection1List = findViewById(R.id.section1);
        // The adapter is built with a layout id but no items; its getCount override always returns
        // one, so the settings row appears anyway.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });

        // If we are not logged in and this module is of type 117 or 126 we grey the settings part
        if (App.getInstance().getUserToken().isEmpty() && ((device.manufacturerData.getType() == 117) || (device.manufacturerData.getType() == 126))) {
            // Disabling the list blocks clicks, while setGrayed only turns the title text light
            // grey. Both calls are needed for the row to look and behave inactive.
            mSection1List.setEnabled(false);
            mSection1Adapter.setGrayed();
        }

        // Set up the chart
        mChart = findViewById(R.id.chart);
        // The chart stays invisible until updateData first makes it visible. This keeps the
        // no-data text, which reads as a load failure, from appearing while the first load is
        // still running.
        mChart.setVisibility(View.INVISIBLE);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // With highlighting off, taps and drags only pan and zoom the chart and never select a
        // point.
        mChart.setHighlightPerTapEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.setNoDataText(getString(R.string.failedToLoadData));
        mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green_dark));
        mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mChart.setDrawGridBackground(false);

        // MPAndroidChart draws value labels only while the entry count is below this limit times
        // the horizontal zoom. Dense non-cumulative series therefore show labels only once the
        // user zooms in, while cumulative series keep the library default.
        if (!Input.isCumulative(currentInput.getType())) {
            mChart.setMaxVisibleValueCount(20);
        }

        XAxis xAxis = mChart.getXAxis();
        // X values are bucket indices, not times. The formatter converts each one to a date or
        // time text, and a granularity of 1 keeps labels on whole indices.
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);

        // For on/off inputs, the right axis names the states instead of showing numbers.
        // Granularity 1 limits its ticks to whole values, so only 0 and 1 fall inside the range,
        // and the labels sit inside the chart, shifted up slightly.
        if (currentInput.getType().getChartType() == Input.ChartType.torChart) {
            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setValueFormatter(new TorAxisValueFormatter());
            rightAxis.setGranularity(1f);
            rightAxis.setDrawGridLines(false);
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setYOffset(-8f);
        }

        // This must come after currentInput is set, because the adapter constructor reads the
        // input type to choose between 3 and 5 tabs.
        mPagerAdapter = new PagerAdapter();
        mViewPager = new ViewPager(this);
        mViewPager.setAdapter(mPagerAdapter);

        // Each tab is inflated from this layout. updateSlidingTabs later finds its
        // R.id.tabTextView to change opacity, so that id must exist in the tab layout.
        mSlidingTabs.setCustomTabView(R.layout.custom_tab_textview);

        // Some styles to the tabs
        mSlidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color);
            }
        });

        mSlidingTabs.setDistributeEvenly(true);
        // Binding to the pager builds one tab view per page title under the strip's first child,
        // which the loop below reaches directly.
        mSlidingTabs.setViewPager(mViewPager);

        // Each tab view's click listener is replaced so that a click calls onClickTab. That method
        // computes the new window, moves the pager and loads data, so the pager never changes tab
        // on its own.
        for (int i = 0; i < ((LinearLayout) mSlidingTabs.getChildAt(0)).getChildCount(); i++) {
            final int tabIndex = i;
            ((LinearLayout) mSlidingTabs.getChildAt(0)).getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTab(tabIndex);
                }
            });
        }

        mChart.getLegend().setForm(Legend.LegendForm.LINE);
    }

    /**
     * Sets up the UI interractions and stuff.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // updateUI comes from the parent activity. The header title and the data reload follow it
        // here.
        updateUI();
        String titre = currentInput.getName();
        // An input without a name is titled with its type's string form.
        if (titre.isEmpty()) {
            titre = currentInput.getType().toString();
        }
        mEnteteTextView.setText(titre);

        // checkDifferences always ends by reloading the selected tab, directly or from an upload
        // callback. Data is therefore fetched again on every resume, including the return from the
        // settings screen.
        checkDifferences();
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        // Get modifications
        boolean modified;
        // The cached device is compared with the device object itself. The result only decides
        // whether the cached state is saved as current or dropped.
        if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) || DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device)) {
            modified = true;
        } else {
            modified = false;
        }

        boolean configModified;
        boolean programmingModified;
        // What must be uploaded is measured against the last device snapshot when one exists, and
        // otherwise against the device object. A change saved on an earlier visit can thus still
        // count as a change to send.
        if (DataManager.getInstance().getLastDevice(device) != null) {
            configModified = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
            programmingModified = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(DataManager.getInstance().getLastDevice(device));
        } else {
            configModified = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
            programmingModified = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        }

        if (modified) {
            // Keeps the edited cache as the current state while it differs from the device, and
            // discards it once they match.
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        } else {
            DataManager.getInstance().dropCurrent(device);
        }

        // Both callbacks reload the selected tab, so the chart is refreshed after the module
        // upload whichever runnable the networking code calls. Without a configuration change, the
        // tab reloads at once.
        if (configModified) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                @Override
                public void run() {
                    // Reload the data of the current tab
                    onClickTab(selectedTab);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    onClickTab(selectedTab);
                }
            });
        } else {
            onClickTab(selectedTab);
        }

        // Program upload is started without a callback, and the reload above does not wait for it.
        if (programmingModified) {
            // Send the modified programs to the module
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
        }
    }

    /**
     * Handles events of the main top-right menu.
     *
     * @param item the clicked action
     * @return true, if this menu selection event was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The info item goes to onClickShare, whose body is empty. Every other item, such as the
        // home arrow, goes to the parent activity.
        switch (item.getItemId()) { // Determine which item was selected
            case R.id.info:
                onClickShare(null);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The settings section item click handler.
     *
     * @param position the position of the clicked item
     */
    public void handleSection1ListClick(int position) {
        Intent intent = new Intent();
        Class activityClass;
        // The settings list has exactly one row, so position 0 is the only case, and it opens the
        // input settings screen.
        switch (position) {
            case 0:
                activityClass = SensorInputSettingsActivity.class;
                intent = new Intent(mThisActivity, activityClass);
                break;
        }
        // Uses the same extra key that onCreate reads, so the settings screen works on the same
        // input index.
        intent.putExtra("fr.welmevio.solemwf.input", inputIndex);
        startActivity(intent);
        // Replaces the default transition with the slide animations for the screen that was just
        // started.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Called when a Tab is clicked. Updates the UI and data.
     *
     * @param i the index of the clicked tab
     */
    private void onClickTab(int i) {
        // tempCalendar becomes the window start and tempCalendar2 the window end. Both start at
        // the current time and have every field below the bucket unit set to zero.
        GregorianCalendar tempCalendar = new GregorianCalendar(); // The calendar used to compute the interval
        GregorianCalendar tempCalendar2 = new GregorianCalendar(); // The calendar used to compute the interval
        // Non-cumulative windows end at the current minute or hour and reach back a fixed span.
        // Cumulative windows are aligned to whole units and end one unit after the current one.
        if (!Input.isCumulative(currentInput.getType())) { // We configure the calendar with regard to the "granularity" of the input
            switch (i) {
                case 0: // Live
                    // Worked example at 14:37:20: the start becomes 14:37:00 the previous day and
                    // the end becomes 14:37:00 today, a 24-hour span on minute boundaries.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), tempCalendar.get(Calendar.HOUR_OF_DAY), tempCalendar.get(Calendar.MINUTE), 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.HOUR, -24); // We want to see all data from the last 24 hours

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), tempCalendar2.get(Calendar.HOUR_OF_DAY), tempCalendar2.get(Calendar.MINUTE), 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    break;

                case 1: // Days
                    // Worked example at 14:37: the start is 14:00 twelve days ago and the end is
                    // 14:00 today, giving hourly points over 12 days.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), tempCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.DAY_OF_YEAR, -12); // We want to see all data from the last 12 days

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), tempCalendar2.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    break;

                case 2: // Weeks
                    // Same as the days tab but 28 days back, so the window holds four weeks of
                    // hourly points ending at the current hour.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), tempCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.DAY_OF_YEAR, -28); // We want to see all data from the last 28 days

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), tempCalendar2.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    break;

                case 3: // Months
                    // Starts at midnight on the first of the current month, twelve months back;
                    // the end is the first of the current month.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.MONTH, -12); // We want to see all data from the last 12 months

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), 1, 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    break;

                case 4: // Years
                    // Starts on January 1 three years back; the end is January 1 of the current
                    // year.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.YEAR, -3); // We want to see all data from the last 3 years

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    break;
            }
        } else {
            switch (i) {
                case 0: // Live
                    // Worked example at 14:37: the start is 14:00 minus 23 hours, which is 15:00
                    // yesterday, and the end is 15:00 today. That gives 24 hourly buckets, with
                    // the current hour last.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), tempCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.HOUR, -23); // We want to see all data from the last 24 hours

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), tempCalendar2.get(Calendar.HOUR_OF_DAY), 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar2.add(Calendar.HOUR_OF_DAY, 1);
                    break;

                case 1: // Days
                    // The start is midnight eleven days ago and the end is midnight tonight, so
                    // the 12 daily buckets include today.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.DAY_OF_YEAR, -11); // We want to see all data from the last 12 days

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar2.add(Calendar.DAY_OF_YEAR, 1);
                    break;

                case 2: // Weeks
                    // The day of week is moved to the locale's first day of the week before the
                    // time is zeroed, so buckets start on week boundaries. Going back 3 weeks and
                    // ending one week ahead gives 4 weekly buckets, with the current week
                    // included.
                    tempCalendar.set(Calendar.DAY_OF_WEEK, tempCalendar.getFirstDayOfWeek());
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.WEEK_OF_YEAR, -3); // We want to see all data from the last 4 weeks

                    tempCalendar2.set(Calendar.DAY_OF_WEEK, tempCalendar2.getFirstDayOfWeek());
                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), tempCalendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar2.add(Calendar.WEEK_OF_YEAR, 1);
                    break;

                case 3: // Months
                    // The start is the first of the month eleven months back and the end is the
                    // first of next month, giving 12 monthly buckets, with the current month last.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.MONTH, -11); // We want to see all data from the last 12 months

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), tempCalendar2.get(Calendar.MONTH), 1, 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar2.add(Calendar.MONTH, 1);
                    break;

                case 4: // Years
                    // The start is January 1 two years back and the end is January 1 next year,
                    // giving 3 yearly buckets, with the current year included.
                    tempCalendar.set(tempCalendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
                    tempCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar.add(Calendar.YEAR, -2); // We want to see all data from the last 3 years

                    tempCalendar2.set(tempCalendar2.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
                    tempCalendar2.set(GregorianCalendar.MILLISECOND, 0);
                    tempCalendar2.add(Calendar.YEAR, 1);
                    break;
            }
        }

        // Both bounds are stored as strings. Every later use converts them back with
        // getDateMillis, so the two WFBLUtils conversions must stay inverse to each other.
        oldestTimestamp = WFBLUtils.getTimeRepresentation(tempCalendar.getTimeInMillis());
        nextTimeStamp = WFBLUtils.getTimeRepresentation(tempCalendar2.getTimeInMillis());

        // selectedTab must be set before retrieveData, because the demo generator, the response
        // parser and the axis formatter all read it to choose the bucket size.
        selectedTab = i;
        updateSlidingTabs(i);

        retrieveData();
    }

    /**
     * Loads current data collection.
     */
    private void retrieveData() {
        // Demo modules get random measures for the window, generated synchronously. The busy
        // indicator is shown and hidden around the call, and the chart is then redrawn.
        if (device.isDemo()) { // For demo modules, generate some random data
            showBusy(true);
            currentInput.setupRandomDataCollection(WFBLUtils.getDateMillis(oldestTimestamp), WFBLUtils.getDateMillis(nextTimeStamp), selectedTab);
            showBusy(false);
            updateData();
        } else { // Real modules load their data from the cloud
            // Without a token, the collection is emptied and redrawn, so the chart shows its
            // no-data text. The login popup is shown only the first time.
            if (App.getInstance().getUserToken().isEmpty()) {
                currentInput.setDataCollection(new ArrayList<InputMeasure>());
                updateData();

                if (!accountPopupHasBeenShown) {
                    showAccountConnexionRequiredPopup();
                }
                return;
            } else if (!device.isRadioProduct() && !device.isLoRaWANProduct() && (device.generalData.getWebSrv() != 1)) {
                if (!internetAccessPopupHasBeenShown) {
                    showInternetAccessRequiredPopup();
                }
                return;
            }

            showBusy(true);

            // The listeners run after the queued request completes. They read oldestTimestamp,
            // nextTimeStamp and selectedTab as they stand at that moment.
            WebRequest jsObjRequest = WebConstants.createWebRequest(
                    33, new Response.Listener<JSONObject>() { // The success answer listener

                        @Override
                        public void onResponse(JSONObject response) {
                            // Any "err" entry in the response counts as a failure. The busy
                            // indicator is hidden and the chart is redrawn with an empty
                            // collection.
                            if (response.opt("err") != null) {
                                // Error managment
                                showBusy(false);
                                currentInput.setDataCollection(new ArrayList<InputMeasure>());
                                updateData();
                                return;
                            }

                            // Starts at the window start and moves forward one bucket per value to
                            // give each measure its timestamp.
                            GregorianCalendar tempCalendar = new GregorianCalendar(); // The calendar used to compute the date of each data
                            tempCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

                            // Expected number of buckets for this tab and end time, the same
                            // figure sent as numberOfBar. A computedSensorData array of any other
                            // length is ignored, which leaves the collection empty.
                            int nbr = currentInput.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp));
                            ArrayList<InputMeasure> dataCol = new ArrayList<>(); // The collection with the values
                            // Scratch input used to decode the matching JSON entry. Only the data
                            // collection built here is copied onto currentInput.
                            Input testInput = new Input();

                            JSONArray values = response.optJSONArray("values"); // The new data from the cloud
                            if (values != null) {
                                for (int k = 0; k < values.length(); k++) {
                                    JSONObject input = values.optJSONObject(k);
                                    if (input != null) {
                                        // The server numbers inputs from one, so the entry for
                                        // inputIndex 0 carries "index" 1. Entries without an index
                                        // read as -1 and never match.
                                        if (input.optInt("index", -1) == (inputIndex + 1)) {
                                            testInput.jsonIJCDecode(input);
                                            // Read the sensor's data
                                            JSONArray data = input.optJSONArray("computedSensorData");
                                            if (data != null) {
                                                if (data.length() == nbr) {
                                                    for (int i = 0; i < nbr; i++) {
                                                        InputMeasure tempMeasure = new InputMeasure();
                                                        // The loop position becomes the chart x value, and
                                                        // the timestamp is the start of that bucket.
                                                        tempMeasure.setIndex(i);
                                                        tempMeasure.setTimestamp(WFBLUtils.getTimeRepresentation(tempCalendar.getTimeInMillis()));

                                                        // If a value is missing, cannot be parsed or fails
                                                        // conversion, that measure is skipped. The calendar
                                                        // still advances and later measures keep their own
                                                        // index, so the chart shows a gap instead of
                                                        // shifting points.
                                                        try {
                                                            // The raw value goes through the unit type's
                                                            // conversion to the user's unit system before being
                                                            // stored as a float.
                                                            tempMeasure.setValue((float) currentInput.getUnitType().applyUnitSystemConversionIfNeeded(((JSONObject) data.get(i)).getDouble("value")));
                                                            dataCol.add(tempMeasure);
                                                        } catch (Exception e) {
                                                        }

                                                        // The step matches the bucket size that onClickTab
                                                        // used. Non-cumulative live data steps by the
                                                        // input's interval in minutes; for example, with 10
                                                        // the fourth value is 30 minutes after the start.
                                                        // The days and weeks tabs step one hour, and
                                                        // cumulative tabs step one whole unit each.
                                                        if (!Input.isCumulative(currentInput.getType())) {
                                                            switch (selectedTab) {
                                                                case 0: // Live
                                                                    tempCalendar.add(GregorianCalendar.MINUTE, currentInput.getInterval());
                                                                    break;

                                                                case 1: // Days
                                                                    tempCalendar.add(GregorianCalendar.HOUR, 1);
                                                                    break;

                                                                case 2: // Weeks
                                                                    tempCalendar.add(GregorianCalendar.HOUR, 1);
                                                                    break;

                                                                case 3: // Months
                                                                    tempCalendar.add(GregorianCalendar.MONTH, 1);
                                                                    break;

                                                                case 4: // Years
                                                                    tempCalendar.add(GregorianCalendar.YEAR, 1);
                                                                    break;
                                                            }
                                                        } else {
                                                            switch (selectedTab) {
                                                                case 0: // Live
                                                                    tempCalendar.add(GregorianCalendar.HOUR, 1);
                                                                    break;

                                                                case 1: // Days
                                                                    tempCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
                                                                    break;

                                                                case 2: // Weeks
                                                                    tempCalendar.add(GregorianCalendar.WEEK_OF_YEAR, 1);
                                                                    break;

                                                                case 3: // Months
                                                                    tempCalendar.add(GregorianCalendar.MONTH, 1);
                                                                    break;

                                                                case 4: // Years
                                                                    tempCalendar.add(GregorianCalendar.YEAR, 1);
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The collection is replaced only inside the matching
                                            // entry's branch, after all its values have been read.
                                            testInput.setDataCollection(dataCol);
                                            currentInput.setDataCollection(testInput.getDataCollection());
                                        }
                                    }
                                }
                            }

                            // Hides the busy indicator and draws whatever collection currentInput
                            // now holds.
                            showBusy(false);
                            updateData();
                        }
                    }, new Response.ErrorListener() { // The error answer listener

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A transport or HTTP failure is treated like an "err" response: the
                            // busy indicator is hidden and an empty chart is drawn.
                            showBusy(false);
                            currentInput.setDataCollection(new ArrayList<InputMeasure>());
                            updateData();
                        }
                    });

            // Request body naming the module, the window and the number of buckets wanted. The
            // start and end are re-encoded from their stored strings.
            JSONObject jsonObj = new JSONObject();
            try {
                // Specify the request
                jsonObj.put("moduleId", device.manufacturerData.getIdIJC());
                jsonObj.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp))); // The start date of the requested interval
                jsonObj.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));  // The end date of the requested interval
                jsonObj.put("numberOfBar", currentInput.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp))); // The number of data to return
                // The locale is always sent as "fr", whatever the device language.
                jsonObj.put("locale", "fr");
            } catch (JSONException e) {
            }
            jsObjRequest.addParams(jsonObj);

            // Specify the header
            HashMap<String, String> headers = new HashMap<String, String>();
            // The user token is sent unchanged as the Authorization header value.
            headers.put("Authorization", App.getInstance().getUserToken());
            jsObjRequest.addHeaders(headers);

            // Access the RequestQueue through your singleton class.
            App.getInstance().addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Explains that an account is needed to load data, and may add a hint depending on the product
     * kind. Radio products get the relay hint, other modules whose web server flag is not 1 get
     * the device hint, and the rest get only the base text. Setting accountPopupHasBeenShown at
     * the end keeps retrieveData from showing the dialog again.
     */
    @Override
    public void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.loginRequired));
        String message = getString(R.string.accountRequiredToLoadData) + " ";
        if (device.isRadioProduct()) {
            message += getString(R.string.makeSureTheInternetAccessOfYourDevicesRelayIsEnabled);
        } else if (device.generalData.getWebSrv() != 1) {
            message += getString(R.string.makeSureYourDeviceInternetAccessIsEnabled);
        }
        builder.setMessage(message);

        // The OK handler is empty; the dialog closes because dialog buttons dismiss it by default.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.show();
        // The button colour can only be set after show(), because getButton returns the button
        // only once the dialog has been created.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));

        accountPopupHasBeenShown = true;
    }

    /**
     * Tells the user that the feature needs the module's internet access. It is shown by
     * retrieveData for wired modules whose web server flag is not 1, and the flag set at the end
     * limits it to one showing.
     */
    private void showInternetAccessRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.internetAccessRequiredToUseThisFeature));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));

        internetAccessPopupHasBeenShown = true;
    }

    /**
     * Updates the chart with the new data.
     */
    private void updateData() {
        // Plain entries are built first; each chart-type branch below converts them or wraps them
        // in its own data set.
        ArrayList<Entry> values = new ArrayList<>();

        GregorianCalendar currentCalendar = new GregorianCalendar(); // The calendar used to move through days
        currentCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        GregorianCalendar nextCalendar = new GregorianCalendar(); // The calendar used to move through days
        nextCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        long start = WFBLUtils.getDateMillis(oldestTimestamp);
        long end = WFBLUtils.getDateMillis(nextTimeStamp);
        currentCalendar.setTimeInMillis(start);

        // We add each measure as an entry in the ChartView
        for (int k = 0; k < currentInput.getDataCollection().size(); k++) {
            // The x value is the measure's index in the series, so a measure left out keeps its
            // gap. The axis formatter turns it back into a date counted from oldestTimestamp.
            InputMeasure measure = (InputMeasure) currentInput.getDataCollection().get(k);
            values.add(new Entry(measure.getIndex(), (float) measure.getValue()));
        }

        if (currentInput.getType().getChartType() == Input.ChartType.torChart) {

            // Show the input's picto where a non-zero state begins
            for (int k = 0; k < values.size(); k++) {
                Entry graphEntry = values.get(k);
                // The condition groups as first entry OR (value changed AND not last entry).
                // Worked example: for values 0, 1, 1, 0, 1, only index 1 gets the picto. Index 0
                // is zero, index 3 changes to zero, and index 4 is excluded as the last entry.
                if ((k == 0) || (values.get(k - 1).getY() != graphEntry.getY()) && (k < values.size() - 1)) {
                    if (graphEntry.getY() != 0) {
                        // The type's picto is decoded to about 20 dp square for each state change
                        // that gets an icon.
                        graphEntry.setIcon(new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(), currentInput.getType().getTypePicto(), (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20))));
                    }
                }
            }
        }

        // Clearing first means an input whose chart type matches none of the three branches below
        // ends with no data, rather than keeping the previous series.
        mChart.setData(null);

        // The legend label is the unit's chart label; when that is empty, the type's string form
        // is used instead.
        String unit = currentInput.getUnitType().getChartLabel();
        if (unit.isEmpty()) {
            unit = currentInput.getType().toString();
        }

        // Bar inputs copy each entry's x and y into a BarEntry, because a bar data set needs that
        // entry type.
        if (currentInput.getType().getChartType() == Input.ChartType.barChart) {

            ArrayList<BarEntry> dataToSet = new ArrayList<>();
            for (Entry values1 : values) {
                dataToSet.add(new BarEntry(values1.getX(), values1.getY()));
            }

            BarDataSet dataSet = new BarDataSet(dataToSet, unit);
            // Value labels use the input's number of decimals, with a trailing zero decimal
            // removed.
            dataSet.setValueFormatter(new MyValueFormatter(mChart));

            dataSet.setValueTextSize(12f);
            dataSet.setDrawIcons(false);
            dataSet.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            // An empty series sets the data to null, so the chart shows its no-data text instead
            // of empty axes.
            if (dataSet.getValues().size() != 0) {
                ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                dataSets.add(dataSet); // add the datasets

                // create a data object with the datasets
                BarData barData = new BarData(dataSets);
                CombinedData data = new CombinedData();
                data.setData(barData);
                mChart.setData(data);

            } else
                mChart.setData(null);

        } else if (currentInput.getType().getChartType() == Input.ChartType.lineChart) {

            LineDataSet dataSet = new LineDataSet(values, unit);
            dataSet.setValueFormatter(new MyValueFormatter(mChart));
            // Points are joined with a horizontal Bezier curve, drawn filled and without point
            // circles.
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            dataSet.setValueTextSize(12f);
            dataSet.setLineWidth(2f);
            dataSet.setDrawIcons(false);
            dataSet.setDrawFilled(true);
            dataSet.setDrawCircles(false);

            XAxis x = mChart.getXAxis();

            // Granularity is in x-index units. Non-cumulative live points label every second
            // point, and days and weeks points are hourly, so 24 gives at most one label per day.
            // Cumulative series label every bucket.
            if (!Input.isCumulative(currentInput.getType())) {
                switch (selectedTab) {
                    case 0: // Live
                        x.setGranularity(2f);
                        break;
                    case 1: // Days
                    case 2: // Weeks
                        x.setGranularity(24f);
                        break;
                    default:
                        break;
                }
            } else {
                x.setGranularity(1f);
            }

            dataSet.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            // Add the DataSets to an array that makes up the whole CombinedData
            if (dataSet.getValues().size() != 0) {
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet); // add the datasets

                // create a data object with the datasets
                LineData lineData = new LineData(dataSets);
                CombinedData data = new CombinedData();
                data.setData(lineData);
                mChart.setData(data);

            } else
                mChart.setData(null);

        } else if (currentInput.getType().getChartType() == Input.ChartType.torChart) {

            LineDataSet dataSet = new LineDataSet(values, unit);
            dataSet.setValueFormatter(new MyValueFormatter(mChart));
            // Stepped mode keeps each on/off state flat until the next change. Value labels are
            // off because the right axis already names the states, and the icons placed above mark
            // where a state starts.
            dataSet.setMode(LineDataSet.Mode.STEPPED);

            dataSet.setValueTextSize(12f);
            dataSet.setLineWidth(2f);
            dataSet.setDrawIcons(true);
            dataSet.setIconsOffset(new MPPointF(20, -20));
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setDrawValues(false);
            dataSet.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            // Add the DataSets to an array that makes up the whole CombinedData
            if (dataSet.getValues().size() != 0) {
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet); // add the datasets

                // create a data object with the datasets
                LineData lineData = new LineData(dataSets);
                CombinedData data = new CombinedData();
                data.setData(lineData);
                mChart.setData(data);

            } else
                mChart.setData(null);
        }

        // The unit was replaced by the type string when empty, so the legend is hidden only if
        // both are empty. In that case a little extra space is kept at the bottom.
        if (unit.isEmpty()) {
            mChart.getLegend().setEnabled(false);
            mChart.setExtraBottomOffset(8);
        } else {
            mChart.getLegend().setEnabled(true);
            mChart.setExtraBottomOffset(0);
        }

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        // Limit lines and fixed axis bounds from the previous load are cleared before the new ones
        // are set.
        leftAxis.removeAllLimitLines();
        leftAxis.resetAxisMinimum();
        rightAxis.resetAxisMinimum();
        leftAxis.resetAxisMaximum();
        rightAxis.resetAxisMaximum();
        // Notifying here recomputes the automatic axis range from the new data. The threshold
        // checks below then compare against this data's range, not the previous tab's.
        mChart.notifyDataSetChanged();

        if ((selectedTab == 1) || !Input.isThresholdEvaluatedDaily(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getType())) { // Thresholds evaluated daily are only displayed on the days tab

            // add a nice and smooth limit line
            if (currentInput.getHighThreshold() != Integer.MAX_VALUE) {
                LimitLine ll1 = new LimitLine((float) currentInput.getUnitType().applyUnitSystemConversionIfNeeded(currentInput.getHighThreshold()), getString(R.string.highThreshold));
                ll1.setLineWidth(2f);
                ll1.enableDashedLine(10f, 10f, 0f);
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll1.setTextSize(10f);
                leftAxis.addLimitLine(ll1);

                // Raises both axes so the line stays visible. Worked example: with data peaking at
                // 30 and a high threshold of 40, the axis maximum becomes 40 on the left and right
                // axes.
                if (leftAxis.getAxisMaximum() <= ll1.getLimit()) {
                    leftAxis.setAxisMaximum(ll1.getLimit());
                    rightAxis.setAxisMaximum(ll1.getLimit());
                }
            }

            if (currentInput.getLowThreshold() != Integer.MAX_VALUE) {
                LimitLine ll1 = new LimitLine((float) currentInput.getUnitType().applyUnitSystemConversionIfNeeded(currentInput.getLowThreshold()), getString(R.string.lowThreshold));
                ll1.setLineWidth(2f);
                ll1.enableDashedLine(10f, 10f, 0f);
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                ll1.setTextSize(10f);
                leftAxis.addLimitLine(ll1);

                // Lowers both axes to a low threshold at or below the data range, mirroring the
                // high-threshold case.
                if (leftAxis.getAxisMinimum() >= ll1.getLimit()) {
                    leftAxis.setAxisMinimum(ll1.getLimit());
                    rightAxis.setAxisMinimum(ll1.getLimit());
                }
            }

            // Bar and on/off charts are forced to start at zero. This runs after the low
            // threshold, so it overrides any minimum the threshold set.
            if ((currentInput.getType().getChartType() == Input.ChartType.barChart) || (currentInput.getType().getChartType() == Input.ChartType.torChart)) {
                leftAxis.setAxisMinimum(0); // this replaces setStartAtZero(true)
                rightAxis.setAxisMinimum(0);
            }
        } else {
            // On tabs where a daily threshold is not drawn, bar and on/off charts still start at
            // zero.
            if ((currentInput.getType().getChartType() == Input.ChartType.barChart) || (currentInput.getType().getChartType() == Input.ChartType.torChart)) {
                leftAxis.setAxisMinimum(0); // this replaces setStartAtZero(true)
                rightAxis.setAxisMinimum(0);
            }
        }

        // On/off charts hide the left numeric labels, since the right axis shows the state names;
        // other charts show both axes.
        leftAxis.setDrawLabels(currentInput.getType().getChartType() != Input.ChartType.torChart);
        rightAxis.setDrawLabels(true);

        // fitScreen drops any zoom or pan left from the previous tab. The second notify applies
        // the new axis limits before the chart is shown and animated.
        mChart.fitScreen();
        mChart.notifyDataSetChanged();
        mChart.setVisibility(View.VISIBLE);
        mChart.animateY(1000); // Animation
    }

    /**
     * Change the view to the given Tab.
     *
     * @param index the index of the selected Tab
     */
    private void updateSlidingTabs(int index) {
        // Only moves the pager's current item, which does not trigger a load. Data loading is left
        // to onClickTab.
        mViewPager.setCurrentItem(index);
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            View tabView = ((LinearLayout) mSlidingTabs.getChildAt(0)).getChildAt(i);
            TextView tv = tabView.findViewById(R.id.tabTextView);
            // Every tab uses the same text colour; the selected one is fully opaque and the others
            // are drawn at half opacity.
            tv.setTextColor(ContextCompat.getColor(this, R.color.toolbar_items_color));
            if (i == index) {
                tv.setAlpha(1f);
            } else
                tv.setAlpha(0.5f);
        }
    }

    /**
     * Handles the info menu action; currently does nothing.
     *
     * @param o the triggered UI element
     */
    private void onClickShare(Object o) {
    }

    /**
     * Adapter providing the selected input's settings button.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {

        /**
         * Activity context used to get the layout inflater; getView casts it to Activity.
         */
        private Context mContext;
        /**
         * Title text colour, black by default or light grey once setGrayed has run.
         */
        private int mColor;

        /**
         * Create the Section adapter.
         *
         * @param context  the current context
         * @param resource the current ressource ID
         */
        public Section1Adapter(Context context, int resource) {
            // No items are passed to the superclass; the row count comes from the getCount
            // override.
            super(context, resource);
            mContext = context;
            mColor = Color.BLACK;
        }

        /**
         * Set the UI as grayed.
         */
        public void setGrayed() {
            // Notifying the adapter rebinds the row, so the new colour is applied straight away.
            mColor = Color.LTGRAY;
            notifyDataSetChanged();
        }

        /**
         * Set up and return the view of the settings button.
         *
         * @param position    the position in the section list
         * @param convertView the view to reuse, if any
         * @param parent      the parent
         * @return the view containing the settings button
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The holder pattern inflates the row once and keeps its views in the tag. The alert
            // icon and info text are hidden at inflate time, and reused rows keep them hidden.
            Holder holder = null;
            if (convertView == null) {
                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();
                convertView = layoutInflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = convertView.findViewById(R.id.productImageView);
                holder.ivAlert = convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = convertView.findViewById(R.id.titleTextView);

                holder.ivAlert.setVisibility(View.GONE);
                convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if (position == 0) {
                holder.ivProduct.setImageResource(R.drawable.gearing);

                // mutate() gives this image its own drawable state, so the green colour filter
                // does not spread to other users of the same gear resource.
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                holder.tvTitle.setText(getString(R.string.reglages));
            }

            // The colour is applied on every bind, so a row reused after setGrayed also shows grey
            // text.
            holder.tvTitle.setTextColor(mColor);
            return convertView;
        }

        /**
         * Get the count of the UI elements contained available per group type.
         */
        @Override
        public int getCount() {
            // Always one row, the settings entry, whatever the adapter's backing list holds.
            return 1;
        }

        /**
         * Contains the UI elements of the settings button.
         */
        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            ImageView ivAlert;
        }
    }

    /**
     * A value formatter that formats the value to remove the decimal part when needed.
     */
    private class MyValueFormatter implements IValueFormatter {

        /**
         * Chart passed in by the caller; this field hides the activity's chart field of the same
         * name. Formatting reads currentInput from the activity.
         */
        CombinedChart mChart;

        public MyValueFormatter(CombinedChart inChart) {
            mChart = inChart;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The format uses the default locale, so the decimal separator may be a point or a
            // comma. That is why both suffixes are checked. Worked example with one decimal: 12.0
            // becomes "12.0" and then "12", while 12.5 stays "12.5".
            String result = String.format("%." + currentInput.getUnitType().getNumberOfDecimals() + "f", value);

            if (result.endsWith(".0") || result.endsWith(",0")) {
                result = result.substring(0, result.length() - 2);
            }
            return result;
        }
    }

    /**
     * A value formatter for tor charts that formats the data to the matching state labels.
     */
    private class TorAxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Rain sensors and both pressure switch types get state names for 0 and 1. Any other
            // value or type yields an empty label.
            String result = "";
            if (value == 0) {
                switch (currentInput.getType()) {
                    case rainSensor:
                        result = getString(R.string.noRain);
                        break;
                    case pressureSwitchNO:
                    case pressureSwitchNC:
                        result = getString(R.string.noPressure);
                        break;
                    default:
                        break;
                }
            } else if (value == 1) {
                switch (currentInput.getType()) {
                    case rainSensor:
                        result = getString(R.string.rain);
                        break;
                    case pressureSwitchNO:
                    case pressureSwitchNC:
                        result = getString(R.string.underPressure);
                        break;
                    default:
                        break;
                }
            }
            return result;
        }
    }

    /**
     * A custom adapter that formats the data in regards to the watching period.
     */
    private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The x value is truncated to a bucket index counted from oldestTimestamp.
            int k = (int) value;
            // A fresh calendar is built for each label, so offsets never add up across calls.
            GregorianCalendar startCalendar = new GregorianCalendar();
            startCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

            String result = "";
            if (!Input.isCumulative(currentInput.getType())) {
                switch (selectedTab) {
                    case 0:
                        // Worked example: with an interval of 10 minutes, index 6 is labelled with
                        // the time one hour after the window start.
                        startCalendar.add(Calendar.MINUTE, k * currentInput.getInterval()); // Interval by interval
                        result = DateFormat.getTimeInstance(DateFormat.SHORT).format(startCalendar.getTime());
                        break;

                    case 1:
                    case 2:
                        // Each index is one hour. Labels use the locale's medium date pattern with
                        // the text " y" removed, to drop the year where the pattern contains it.
                        startCalendar.add(Calendar.HOUR, k); // Hour by hour
                        SimpleDateFormat sdf2 = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
                        String pattern2 = sdf2.toPattern().replace(" y", "");
                        result = new SimpleDateFormat(pattern2, Locale.getDefault()).format(startCalendar.getTime());
                        break;
                }

            } else {
                switch (selectedTab) {
                    case 0:
                        // Cumulative live buckets are whole hours, so index k is k hours after the
                        // start, shown as a short time.
                        startCalendar.add(Calendar.HOUR, k); // Hour by hour
                        result = DateFormat.getTimeInstance(DateFormat.SHORT).format(startCalendar.getTime());
                        break;
                    case 1:
                        // Calendar.add treats DAY_OF_WEEK as whole days, so index k is k days
                        // after the start. The pattern drops ", y" to leave out the year.
                        startCalendar.add(Calendar.DAY_OF_WEEK, k); // Day by day
                        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
                        String pattern = sdf.toPattern().replace(", y", "");
                        result = new SimpleDateFormat(pattern, Locale.getDefault()).format(startCalendar.getTime());
                        break;

                    case 2:
                        startCalendar.add(Calendar.WEEK_OF_YEAR, k); // Week by week

                        // Labels show the locale's week-of-year number for the week the index
                        // falls in.
                        result = new SimpleDateFormat("w", Locale.getDefault()).format(startCalendar.getTime());
                        break;

                    case 3: // Month by month
                        startCalendar.add(Calendar.MONTH, k); // Month by month
                        // Each index moves one month from the start and is shown as the short
                        // month name.
                        result = new SimpleDateFormat("MMM", Locale.getDefault()).format(startCalendar.getTime());
                        break;

                    case 4: // Year by year
                        startCalendar.add(Calendar.YEAR, k); // Year by year
                        // Each index moves one year from the start and is shown as the four-digit
                        // year.
                        result = new SimpleDateFormat("yyyy", Locale.getDefault()).format(startCalendar.getTime());
                        break;
                }
            }

            // Tabs not covered above, and non-cumulative tabs 3 and 4, produce an empty label.
            return result;
        }

    }

    /**
     * The PagerAdapater used by the ViewPager to display differents pages.
     * It aims in selecting the right page and displaying the correct number of stuff!
     *
     */
    public class PagerAdapter extends CustomPagerAdapter {
        /**
         * Number of tabs, fixed at construction from the input type.
         */
        private int mSize;

        /**
         * Constructor of the PagerAdapter
         */
        PagerAdapter() {
            super(null, null);

            // Non-cumulative inputs offer live, days and weeks; cumulative inputs also offer
            // months and years.
            if (!Input.isCumulative(currentInput.getType())) {
                mSize = 3; // Live, days, weeks
            } else {
                mSize = 5;
            }
        }

        /**
         * Get the current size of how many tabs there is.
         * @return int The number of tabs
         */
        @Override
        public int getCount() {
            return mSize;
        }

        /**
         * Handles the update action of a tab.
         */
        @Override
        public int getItemPosition(Object view) {
            // POSITION_NONE makes the ViewPager treat every page as changed whenever the adapter
            // notifies.
            return POSITION_NONE;
        }

        /**
         * Get the icon of the selected tab.
         * @param position The position of the tab which icon we request back
         * @return (Drawable) The identified item tab
         */
        @Override
        public Drawable getPageIcon(int position) {
            // Tabs carry text titles only, with no icons.
            return null;
        }

        /**
         * Get the title of the given tab.
         * @param position The position of the tab
         * @return (CharSequence) The title defined for the current tab
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int itemId = position;
            String title = "";

            // Titles follow the tab index that onClickTab and the formatters use: 0 live, 1 days,
            // 2 weeks, 3 months, 4 years.
            switch (itemId) {
                case 0:
                    title = getString(R.string.live);
                    break;

                case 1:
                    title = getString(R.string.Jours);
                    break;

                case 2:
                    title = getString(R.string.weeks);
                    break;

                case 3:
                    title = getString(R.string.months);
                    break;

                case 4:
                    title = getString(R.string.years);
                    break;
            }
            return title;
        }

        /**
         * Instantiate a new Item.
         * @param pager The tab ViewGroup
         * @param index The item index
         * @return (Object)
         */
        @Override
        public Object instantiateItem(ViewGroup pager, int index) {
            // No page view is created, because the pager only drives the tab strip and the chart
            // is shown outside it.
            return null;
        }

        /**
         * Destroy the given item.
         * @param pager The tab ViewGroup item
         * @param index The position of the item inside the pager
         * @param o the item to destroy
         */
        @Override
        public void destroyItem(ViewGroup pager, int index, Object o) {
            // Removal is left to the parent adapter.
            super.destroyItem(pager, index, o);
        }

        @Override
        public Fragment getItem(int position) {
            // No fragment backs any page, since the pages have no content.
            return null;
        }
    }
}
