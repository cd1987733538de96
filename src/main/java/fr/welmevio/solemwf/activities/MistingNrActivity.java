/*
 * Screen for editing a misting controller's schedule: the manual/off/auto mode, spray duration,
 * interval, running days and a list of start/end windows. The edits live in the DataManager device
 * cache, while `device` holds what was last read from the product, and comparing the two drives
 * the status text and the send button. Each dialog result arrives through mButtonHandler, is
 * written into the cache, and then goes through checkDifferences, which keeps or drops the pending
 * copy and pushes a changed name or changed programs over the network. Product events from the
 * event bus drive the read cycle: identification, the first status (which reconciles the cache
 * with the last sent copy), connection loss and send confirmation. onClickTransmit validates the
 * cache, then writes either the name or the whole configuration to the device.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.IrrigationStartEnd;
import fr.welmevio.solemwf.dialogs.MistingDayDialog;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingSpanDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields and methods used here but not declared here, such as device, hasBeenRead, skipOnResume,
 * isFirstStatus, mStatusDetectHandler and the header and state text views, are inherited from
 * WFBLActivity or its ancestors.
 */
public class MistingNrActivity extends WFBLActivity
{
    public static final  int      MISTINGNR_ACTIVITY = 4953;
    /**
     * Records which child screen was opened, so onResume knows what to refresh on return. Only
     * onClickInfo sets it to LAUNCHED_INFO, and onResume and onActivityResult reset it.
     */
    private final static int      LAUNCHED_NONE      = 0;
    private final static int      LAUNCHED_INFO      = 1;

    private ImageView                 mAlertImageView;
    private Button                    mOnButton;
    private Button                    mOffButton;
    private Button                    mAutoButton;
    private ImageView                 mBatteryImageView;
    private ImageView                 mRssiImageView;
    private Section1Adapter           mSection1Adapter;
    private NonScrollableListView     mSection2List;
    private Section2Adapter           mSection2Adapter;
    private TextView                  mSection2Title;
    protected FloatingActionButton    mSendButton;
    protected int                     mStatusLaps;
    private int                       mLaunched          = LAUNCHED_NONE;
    /**
     * Mode chosen with the three buttons: 1 manual on, 2 off, 3 auto. It stays 0 until a button is
     * pressed or updateUI copies the cached state. It is passed to the consistency check and to
     * the device when transmitting.
     */
    private int mNewCmdManual = 0;
    private Boolean                mbluetoothKeyError     = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mistingnr_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }});

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // The send button starts hidden; updateSendButton shows it only when a pending change is
        // detected.
        mSendButton.setVisibility(View.GONE);
        mLaunched = LAUNCHED_NONE;

        // The banner is decoded to about the screen width and a third of its height; on a
        // 1080×1920 display that is 1080×640.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y / 3;
        ImageView img = (ImageView) findViewById(R.id.banner);
        img.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(this.getResources(),R.drawable.banner_misting, width, height));

        mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
        mOnButton = (Button) findViewById(R.id.onButton);
        // The manual label is upper-cased and cut to its first three characters. A label of three
        // letters or fewer is used whole.
        if (getString(R.string.manuel).toUpperCase().length() <= 3)
            mOnButton.setText(getString(R.string.manuel).toUpperCase());
        else
            mOnButton.setText(getString(R.string.manuel).toUpperCase().substring(0,3));

        mOffButton = (Button) findViewById(R.id.offButton);
        mOffButton.setText(getString(R.string.off).toUpperCase());
        mAutoButton = (Button) findViewById(R.id.autoButton);
        mAutoButton.setText(getString(R.string.auto).toUpperCase());

        NonScrollableListView section1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        section1List.setAdapter(mSection1Adapter);
        section1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> av, View v, int position, long id) { handleSection1ListClick(position); }
        });

        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> av, View v, int position, long id) { handleSection2ListClick(position);}
        });
        mSection2Title = (TextView) findViewById(R.id.section2title);

        // initGUID must run before the header text is set below, because it is what looks up
        // mEnteteTextView.
        initGUID();
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_info, menu);
        MenuItem item = menu.findItem(R.id.info);
        Drawable infoIcon = item.getIcon();
        // mutate() gives this menu icon its own drawable state, so the color filter does not tint
        // other users of the same icon resource.
        infoIcon.mutate();
        infoIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.info:
                onClickInfo(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initGUID()
    {
        // Both the header name and the product photo come from the cache and from device, so
        // device must already be set when this runs.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        ImageView photo = (ImageView) findViewById(R.id.productImageView);
        photo.setImageDrawable(device.getPhoto(false));
    }

    protected void updateState()
    {
        // These null checks guard against calls made before onCreate has looked up the images.
        if (mRssiImageView != null)
        {
            updateRssiImage(device, mRssiImageView);
        }
        if (mBatteryImageView != null)
        {
            updateBatteryImage(device, mBatteryImageView);
        }

        String state = getString(R.string.synchroOK);

        // The state reads "synchronized" only when neither the misting programs nor the name
        // differ between the device read and the edited cache. Either difference switches it to
        // "new programming to send".
        if (device.mistingData.isDifferent(DataManager.getInstance().getDeviceCache(device).mistingData))
        {
            state = getString(R.string.newProgrammingToSend);
        }
        else if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName()))
        {
            state = getString(R.string.newProgrammingToSend);
        }

        // Any pending status-string callback is removed before a new one is posted. This keeps a
        // single delayed update scheduled 1500 ms after the latest state change, instead of
        // stacking one per call.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(state);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);

        updateValveSensorTimeAlert(device, mAlertImageView);

        // The battery check runs only for battery-powered products.
        if (device.isBattery())
        {
            checkBattery();
        }
    }

    @Override
    protected void initialChoice(boolean useLastDevice)
    {
        // When offline, the screen shows the cached data as it stands. When online, a busy
        // indicator is shown and identification starts; its result comes back as product events
        // handled in onProductEvent.
        if (!device.communicationData.isOnline())
        {
            mSection1Adapter.notifyDataSetChanged();
            mSection2Adapter.notifyDataSetChanged();
            updateOnOffAutoButtons(DataManager.getInstance().getDeviceCache(device).mistingData.getMistingState());
            updateSendButton();
        }
        else
        {
            showBusy(true);
            device.identification();
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // skipOnResume is set just before the firmware update screen is launched, so the refresh
        // logic is skipped once when that screen returns.
        if (skipOnResume)
        {
            skipOnResume = false;
            return;
        }

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        // Returning from the info screen refreshes the send button, the state and the lists from
        // the cache. A fresh read is not started in this case.
        if( mLaunched != LAUNCHED_NONE )
        {
            switch (mLaunched)
            {
                case LAUNCHED_INFO:
                    updateSendButton();
                    updateState();
                    break;

                case LAUNCHED_NONE:
                default:
                    break;
            }
            // The flag is cleared first so the next resume takes the normal path. checkDifferences
            // then re-syncs any change made on the child screen before the lists and the mode
            // buttons are redrawn.
            mLaunched = LAUNCHED_NONE;
            checkDifferences();
            mSection1Adapter.notifyDataSetChanged();
            mSection2Adapter.notifyDataSetChanged();
            updateOnOffAutoButtons(DataManager.getInstance().getDeviceCache(device).mistingData.getMistingState());
        }
        else if (hasBeenRead)
        {
            // After a completed read, a received push is handled first. The status polling then
            // restarts from a lap count of zero.
            if (App.getInstance().pushHasBeenReceived)
            {
                handleDeviceUpdate();
            }
            mStatusLaps = 0;
            mStatusDetectHandler.post(mStatusDetectRunnable);
        }
        else
        {
            // With no read yet, a saved last-sent copy leads to initialChoice(true). Without one,
            // the pending copy is dropped first and initialChoice(false) is called.
            if (DataManager.getInstance().getLastDevice(device) != null) initialChoice(true);
            else
            {
                DataManager.getInstance().dropCurrent(device);
                initialChoice(false);
            }
        }
    }

    @Override
    protected void checkDifferences()
    {
        // The edited cache is compared with the device read to decide whether a pending copy is
        // kept.
        super.checkDifferences();

        boolean identicalToCur = true;

        if (!DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName()))
            identicalToCur = false;
        if (DataManager.getInstance().getDeviceCache(device).mistingData.isDifferent(device.mistingData))
            identicalToCur = false;

        boolean stationnameChanged, programsChanged ;

        // Remote changes are measured against the last-sent copy when one exists, otherwise
        // against the device read. For example, renaming twice back to the sent name leaves
        // stationnameChanged false, so no module update is sent.
        if (DataManager.getInstance().getLastDevice(device) != null)
        {
            stationnameChanged = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(DataManager.getInstance().getLastDevice(device).generalData.getName());
            programsChanged = DataManager.getInstance().getDeviceCache(device).mistingData.isDifferent(DataManager.getInstance().getLastDevice(device).mistingData);
        }
        else
        {
            stationnameChanged = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
            programsChanged = DataManager.getInstance().getDeviceCache(device).mistingData.isDifferent(device.mistingData);
        }

        // A pending copy is kept only while the cache differs from the product; once they match,
        // it is dropped.
        if (!identicalToCur)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        else
            DataManager.getInstance().dropCurrent(device);

        if (stationnameChanged)
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
        if (programsChanged)
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));

    }

    protected void updateSendButton()
    {
        // verif si la brumisation, le mode ou le nom ont ete modifies
        int res = this.device.mistingData.isDifferent(DataManager.getInstance().getDeviceCache(device).mistingData) ? View.VISIBLE : View.INVISIBLE;

        // The button also appears when only the mode differs. updateOnOffAutoButtons writes the
        // chosen mode into the cache, so pressing OFF while the product is in AUTO makes it
        // visible. A changed name counts as well.
        if ((res==View.INVISIBLE) && (device.mistingData.getMistingState() != DataManager.getInstance().getDeviceCache(device).mistingData.getMistingState()))
            res = View.VISIBLE;

        if ((res==View.INVISIBLE) && device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName()))
            res = View.VISIBLE;

        // INVISIBLE keeps the button's layout space; the GONE set in onCreate applies only until
        // the first call here.
        mSendButton.setVisibility(res);

        // A visible button is clickable only while the product is online. Offline, it shows that
        // changes are pending but cannot send them.
        if (res == FloatingActionButton.VISIBLE)
        {
            if (device.communicationData.isOnline())
            {
                enableView(mSendButton, true);
            }
            else  // PAS CLIQUABLE
            {
                enableView(mSendButton, false);
            }
        }
    }

    @Override
    public void enableView(View v, boolean enable) { v.setEnabled(enable);}


    /**
     * Lists the two fixed timing rows, spray duration and interval. Both are read from the cache
     * each time a row is drawn.
     */
    private class Section1Adapter extends ArrayAdapter<String>
    {
        private Context mContext;
        private int     mColor;

        private Section1Adapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
        }

        /**
         * Always exactly two rows, regardless of the backing list, which is never filled.
         */
        @Override public int getCount() { return 2; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Holder holder = null;
            // Recycled rows reuse the holder stored in their tag, so views are looked up only when
            // a row is inflated.
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                convertView = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            switch (position)
            {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.clock);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.duree);
                    // The duration is in seconds and is split into hours, minutes and seconds. For
                    // example, 3725 gives 1 h, 2 min and 5 s, shown as "01", "02" and "05" with
                    // the compact unit strings.
                    int duration = DataManager.getInstance().getDeviceCache(device).mistingData.getSpan();
                    int h = duration / 3600;
                    duration -= h* 3600;
                    int m = duration / 60;
                    duration -= m*60;
                    holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s %02d%s", h, getString(R.string.compactHour), m , getString(R.string.compactMinute),duration, getString(R.string.compactSecond)));
                    break;
                case 1:
                    holder.ivProduct.setImageResource(R.drawable.interval);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.intervalle);
                    // The interval is in seconds and is split into days, hours, minutes and
                    // seconds. For example, 90061 gives 1 day, 1 h, 1 min and 1 s.
                    int interval = DataManager.getInstance().getDeviceCache(device).mistingData.getInterval();
                    int j = interval / 86400;
                    interval -= j * 86400;
                    h = interval / 3600;
                    interval -= h*3600;
                    m = interval / 60;
                    interval -= m*60;
                    holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s %02d%s %02d%s", j, getString(R.string.compactDay), h, getString(R.string.compactHour), m , getString(R.string.compactMinute), interval, getString(R.string.compactSecond)));
                    break;
            }
            return convertView;
        }
        class Holder
        {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView  tvTitle;
            TextView  tvInfo;
        }
    }

    private class Section2Adapter extends ArrayAdapter<String>
    {
        private Context mContext;
        private int     mColor;

        private Section2Adapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
        }

        /**
         * Counts the filled start/end slots among the first three, stopping at the first reset
         * one. Three more rows are added: days, the start/end header, and one further slot row.
         * For example, slots 0 and 1 filled with slot 2 reset gives 5 rows, where rows 2–4 show
         * slots 0–2.
         */
        @Override public int getCount()
        {
            int nrDebEnd = 0;
            for( int i=0; i<3; i++)
            {
                if( DataManager.getInstance().getDeviceCache(device).mistingData.mStartEnds[i].isReset() )
                    break;
                nrDebEnd++;
            }
            return nrDebEnd+3;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Rows 0–1 and the slot rows use different layouts, so a fresh view is inflated on
            // every call instead of reusing convertView.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            Holder holder = new Holder();

            if (position < 2)
            {
                convertView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);
            }
            else
            {
                convertView = inflater.inflate(R.layout.startend_listitem, parent, false);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.textView1);
                holder.tvTitle.setTextColor(mColor);
            }
            convertView.setTag(holder);
            // Rows 2–5 map to start/end slots 0–3 and carry a 1-based label. For example, row 2 is
            // labeled "1" and shows slot 0.
            switch (position)
            {
                case 0:
                    holder.ivProduct.setVisibility(View.VISIBLE);
                    holder.ivProduct.setImageResource(R.drawable.calendar);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.Jours);
                    int days = DataManager.getInstance().getDeviceCache(device).mistingData.getRunningDays();
                    holder.tvInfo.setText(updateDays(days), TextView.BufferType.SPANNABLE);
                    holder.tvInfo.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.ivProduct.setVisibility(View.VISIBLE);
                    holder.ivProduct.setImageResource(R.drawable.play);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(String.format("%s / %s", mContext.getString(R.string.debut), mContext.getString(R.string.fin)));
                    holder.tvInfo.setVisibility(View.GONE);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    holder.tvInfo.setText(String.valueOf(position-1));
                    showStartEnds(holder.tvTitle, position-2);
                    break;
            }
            return convertView;
        }
        class Holder
        {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView  tvTitle;
            TextView  tvInfo;
        }

        /**
         * Builds the seven day initials with running days in green and the others in black. The
         * bits in runningDays are indexed from Monday.
         */
        private Spannable updateDays(int runningDays)
        {
            Calendar calendar = Calendar.getInstance();
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            for(int i=0; i<7; i++)
            {
                // Calendar.MONDAY is 2, so subtracting 2 maps each day to its bit: Monday is bit 0
                // and Sunday is bit 6. With Sunday as the first day of the week, i=0 gives -1,
                // which is wrapped to 6.
                int calendarIndex = ((calendar.getFirstDayOfWeek()-2)+i) % 7;
                if (calendarIndex < 0) calendarIndex += 7;
                // The calendar is moved to the day shown at position i, so the letters follow the
                // locale's week order while the bit index stays fixed.
                calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek()+i)%7);

                // The "ccccc" pattern gives the narrow stand-alone day name, which is then
                // sentence-cased. Every name after the first gets a leading space.
                String dayString = android.text.format.DateFormat.format("ccccc", calendar.getTime()).toString();
                dayString = Utilitaires.getSentenceCasedText(dayString); // Mise en majuscule de la premiere lettre
                if( ssb.length() > 0 ) dayString = " "+dayString;
                Spannable sp = new SpannableString(dayString);

                // For example, runningDays = 5 (bits 0 and 2) colors Monday and Wednesday green.
                if ((1 << calendarIndex & runningDays) != 0 ) //si activé...
                    sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.welmevio_green)), 0, dayString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                else
                    sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blackcolor)), 0, dayString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                ssb.append(sp);
            }
            return ssb;
        }

        private void showStartEnds( TextView tv, int pos)
        {
            IrrigationStartEnd startEnd =  DataManager.getInstance().getDeviceCache(device).mistingData.mStartEnds[pos];

            // The times are minutes after midnight, and a negative value on either side means the
            // slot is unset, which is shown as dashes.
            if( (startEnd.getFromTime() < 0) || (startEnd.getUptoTime() < 0)) tv.setText("-- : -- / -- : --");
            else
            {
                // For example, 810 minutes gives 13 and 30.
                int h0 = startEnd.getFromTime() / 60;
                int m0 = startEnd.getFromTime() % 60;
                int h1 = startEnd.getUptoTime() / 60;
                int m1 = startEnd.getUptoTime() % 60;

                // The format follows the system 24-hour setting. In 12-hour mode the hour is
                // converted for each time separately.
                if (DateFormat.is24HourFormat(App.getInstance()))
                    tv.setText(String.format(Locale.FRANCE, "%02d:%02d / %02d:%02d", h0, m0, h1, m1));
                else
                {
                    String hourFrom;
                    // Hour 0 is shown as 12 AM and hour 12 stays 12 PM. For example, 810 gives
                    // "01:30 PM" and 0 gives "12:00 AM".
                    if( h0 < 12 )
                        hourFrom = String.format(Locale.FRANCE, "%02d:%02d %s", h0 == 0 ? 12 : h0, m0,"AM");
                    else
                        hourFrom = String.format(Locale.FRANCE, "%02d:%02d %s", h0 > 12 ? h0-12 : h0, m0,"PM");

                    if( h1 < 12 )
                        tv.setText(hourFrom+String.format(Locale.FRANCE, " / %02d:%02d %s", h1 == 0 ? 12 : h1, m1, "AM"));
                    else
                        tv.setText(hourFrom+String.format(Locale.FRANCE, " / %02d:%02d %s", h1 > 12 ? h1-12 : h1, m1, "PM"));
                }
            }
        }
    }

    // Results returned by the misting dialogs
    protected Handler mButtonHandler = new Handler()
    {
        // Each misting dialog gets this handler and posts its result here with a fixed message
        // code and result keys in the bundle. Every case writes the value into the cache, runs
        // checkDifferences, redraws the affected list and refreshes the send button, in that
        // order.
        public void handleMessage(Message msg)
        {
            Bundle b;

            switch(msg.what)
            {
                case 4804427:
                    b = msg.getData();
                    DataManager.getInstance().getDeviceCache(device).mistingData.setInterval(b.getInt("misting_interval_result"));
                    checkDifferences();
                    mSection1Adapter.notifyDataSetChanged();
                    updateSendButton();
                    break;
                case 5066571:
                    b = msg.getData();
                    DataManager.getInstance().getDeviceCache(device).mistingData.setSpan(b.getInt("misting_span_result"));
                    checkDifferences();
                    mSection1Adapter.notifyDataSetChanged();
                    updateSendButton();
                    break;
                case 1145133391:
                    b = msg.getData();
                    // A missing day result falls back to -1, which is stored as is.
                    int days = b.getInt("misting_day_result", -1);
                    DataManager.getInstance().getDeviceCache(device).mistingData.setRunningDays(days);
                    checkDifferences();
                    mSection2Adapter.notifyDataSetChanged();
                    updateSendButton();
                    break;
                case 1397051211:
                    b = msg.getData();
                    // The rank selects which slot the dialog edited. A missing start or end falls
                    // back to -1, which showStartEnds treats as unset.
                    int rank = b.getInt("misting_rank_result", 0);
                    IrrigationStartEnd startEnd = DataManager.getInstance().getDeviceCache(device).mistingData.mStartEnds[rank];
                    startEnd.setFromTime(b.getInt("misting_start_result", -1));
                    startEnd.setUptoTime(b.getInt("misting_end_result", -1));
                    // The slots are re-sorted after the edit, so the row a slot appears in can
                    // change.
                    DataManager.getInstance().getDeviceCache(device).mistingData.sortStartEnds();
                    checkDifferences();
                    mSection2Adapter.notifyDataSetChanged();
                    updateSendButton();
                    // This assumes the list's grandparent is the ScrollView; the cast fails if the
                    // layout nesting changes. Scrolling to the bottom keeps the newly added slot
                    // row in view.
                    ScrollView sv = (ScrollView) mSection2List.getParent().getParent();
                    sv.smoothScrollTo(0, sv.getBottom());
                    break;
            }

        }
    };

    /**
     * Set by the mode-changed event. The next identification then leaves this screen instead of
     * loading the product.
     */
    private boolean modeDidChange = false;

    @Override
    protected void showBusy(boolean busy)
    {
        // The busy state is shown and hidden through the app's info manager.
        if (busy) App.getInstance().getInfoManager().showProgress(this);
        else App.getInstance().getInfoManager().hide();
    }

    public void onClickInfo(View v)
    {
        // The marker makes onResume refresh the send button and state when the info screen closes.
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    @Override public void onClickTransmit(View v)
    {
        // An empty result means the cached schedule passed the consistency check for the chosen
        // mode.
        String errorString = Utilitaires.checkConsistencyMisting(DataManager.getInstance().getDeviceCache(device), mNewCmdManual);
        if (errorString.length() == 0)
        {
            showBusy(true);
            App.getInstance().getInfoManager().showProgress(this);
            // Status polling is stopped while the write is in progress.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

            // When the name differs, only the name is written here; when it matches, the full
            // configuration from the cache is written.
            device.setNewCmdManual(mNewCmdManual);
            // Change name first ?
            if ( !device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()) )
                device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            else //Name unchanged, just write the programs
                device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // In auto mode, the error text is prefixed with the automatic-settings title.
            if (mNewCmdManual == 3)
                builder.setMessage(String.format("%s :  \n %s", getString(R.string.reglagesauto), errorString));
            else
                builder.setMessage(errorString);
            builder.setTitle(R.string.erreurspgm);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                // Closing the error dialog refreshes the send button.
                @Override public void onClick(DialogInterface dialog, int which) { updateSendButton(); }
            });
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    private void selectCmdButton(Button selectedButton)
    {
        Button[] childButtons = new Button[]{mOnButton, mOffButton, mAutoButton};

        // Marks the button whose id matches as selected and clears the other two, so exactly one
        // is highlighted.
        for (int i = 0; i < 3; i++)
        {
            Button button = childButtons[i];

            // Set button appropriate advance selected state
            if (button.getId() == selectedButton.getId()) button.setSelected(true);
            else button.setSelected(false);
        }
    }

    // 1 = manual on, 2 = off, 3 = auto
    private void updateOnOffAutoButtons(int btn)
    {
        // Any value other than 1 or 2 selects the Auto button. For example, 0 highlights Auto but
        // still hides section 2, because only 3 shows it.
        Button clickedButton = mAutoButton;

        if (btn == 1) clickedButton = mOnButton;
        else if (btn == 2) clickedButton = mOffButton;

        // The chosen mode is stored in the cache. This is what lets updateSendButton detect a mode
        // change against the device.
        DataManager.getInstance().getDeviceCache(device).mistingData.setMistingState(btn);

        // The days and start/end section is shown only in auto mode.
        updateAutoVisibility(btn == 3);
        selectCmdButton(clickedButton);
    }

    public void onClickOnButton(View v)
    {
        // Each mode button records its mode for transmit, updates the cache and selection, then
        // re-evaluates the send button.
        mNewCmdManual = 1;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
    }

    public void onClickOffButton(View v)
    {
        mNewCmdManual = 2;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
    }

    public void onClickAutoButton(View v)
    {
        mNewCmdManual = 3;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
    }

    private void updateAutoVisibility(boolean visibility)
    {
        // GONE removes the section from the layout, so the timing rows close the gap.
        if (visibility)
        {
            mSection2Title.setVisibility(View.VISIBLE);
            mSection2List.setVisibility(View.VISIBLE);
        }
        else
        {
            mSection2Title.setVisibility(View.GONE);
            mSection2List.setVisibility(View.GONE);
        }
    }

    public void handleSection1ListClick(int position)
    {
        switch (position)
        {
            case 0:
                // Each dialog opens on the current cached value and reports back through
                // mButtonHandler.
                MistingSpanDialog dialog0 = new MistingSpanDialog(this, mButtonHandler, DataManager.getInstance().getDeviceCache(device).mistingData.getSpan());
                dialog0.show();
                break;
            case 1:
                MistingIntervalDialog dialog1 = new MistingIntervalDialog(this, mButtonHandler, DataManager.getInstance().getDeviceCache(device).mistingData.getInterval());
                dialog1.show();
                break;
        }
    }

    private void handleSection2ListClick(int position)
    {
        switch (position)
        {
            case 0:
                MistingDayDialog dialog0 = new MistingDayDialog(this, mButtonHandler, DataManager.getInstance().getDeviceCache(device).mistingData.getRunningDays());
                dialog0.show();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Rows 2–5 edit slots 0–3. The dialog gets the slot rank and its current start and
                // end, so the result can be written back to the same slot.
                MistingStartEndDialog dialog2 = new MistingStartEndDialog(this, mButtonHandler, position-2, DataManager.getInstance().getDeviceCache(device).mistingData.mStartEnds[position-2].getFromTime(), DataManager.getInstance().getDeviceCache(device).mistingData.mStartEnds[position-2].getUptoTime());
                dialog2.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes must match those used when these screens were launched.
        switch (requestCode)
        {
            case 4641:
                // On success, the read state is reset, so the next onResume takes the unread path
                // and starts a new identification.
                if (resultCode == Activity.RESULT_OK)
                {
                    mLaunched = LAUNCHED_NONE;
                    DataManager.getInstance().dropCurrent(device);
                    hasBeenRead = false;
                    isFirstStatus = true;
                }
                else
                {
                    // On failure, a sound plays, the product is marked offline, and the state and
                    // send button are redrawn for offline use.
                    SoundPlayer.getInstance().playSound(false);
                    device.communicationData.setOffLine();
                    updateState();
                    updateSendButton();
                }
                break;

            case 4041:
                // Result 1 starts a firmware update and skips the next resume refresh. Result 2
                // closes the connection and returns to the module screen.
                if (resultCode == 1)
                {
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                else if (resultCode==2)
                {
                    BleManager.getInstance().endConnection();
                    Intent intent = new Intent(mThisActivity, ModuleActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
                break;
        }
    }

    protected void showModeDialog()
    {
        // The busy indicator is hidden before the dialog appears.
        showBusy(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.changementmode), getString(R.string.arrosage)));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                BleManager.getInstance().endConnection();
                Intent intent = new Intent(mThisActivity, ModuleActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        // The dialog cannot be dismissed; its OK button is the only way out, and it closes the
        // connection and finishes this screen.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    @Override public void updateUI()
    {
        super.updateUI();
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        // The mode is re-synced from the cache, so a later transmit sends the mode that is
        // displayed.
        mNewCmdManual = DataManager.getInstance().getDeviceCache(device).mistingData.getMistingState();
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
        updateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override public void onProductEvent(ProductEvent event)
    {
        super.onProductEvent(event);
        // Events that arrive while this screen is not resumed are ignored here, after the
        // superclass has handled them.
        if (!isResumed) return; // Manage only visible product events

        // Events for any other product are ignored.
        if (event.product.equals(device))
        { // Manage only events for this activity product
            switch (event.type)
            {
                case 1: // connection lost

                    showBusy(false);

                    SoundPlayer.getInstance().playSound(false);

                    // The lost-connection message is shown once, guarded by mWarningTold. The mode
                    // buttons are reset from the cache at that point.
                    if (!mWarningTold)
                    {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                        updateOnOffAutoButtons(DataManager.getInstance().getDeviceCache(device).mistingData.getMistingState());
                    }
                    // The screen is redrawn after a lost connection whether or not a push was
                    // pending.
                    if (App.getInstance().pushHasBeenReceived)
                    {
                        handleDeviceUpdate();
                    }
                    updateUI();
                    break;
                case 2: // key requested
                    // The key id from the event body is passed on to the key prompt.
                    askForKey(event.body.getInt("key"), device);
                    break;
                case 3: // identified
                    // Identification normally loads the product. If a mode change was reported
                    // first, the screen instead closes the connection and returns to the module
                    // screen.
                    if(!modeDidChange)
                    {
                        onProductIdentification();
                    }
                    else
                    {
                        BleManager.getInstance().endConnection();
                        Intent intent = new Intent(mThisActivity, ModuleActivity.class);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                    break;
                case 5: // mode changed
                    modeDidChange = true;
                    break;
                case 4: // status
                    // Reconciliation runs only on the first status after a read. Later status
                    // events only refresh the UI and report module status.
                    if (isFirstStatus)
                    {
                        boolean bPrgmIdentical = true; // verifier si les prgms recus sont les memes que les derniers envoyes
                        checkProductUpdate(device);
                        // Without a last-sent copy the programs are never treated as identical.
                        // With one, a name differing from that copy, or misting data differing
                        // between device and cache, also clears the flag.
                        if (DataManager.getInstance().getLastDevice(device) == null)
                            bPrgmIdentical = false;
                        if ((DataManager.getInstance().getLastDevice(device) != null) && device.generalData.isNameDifferent(DataManager.getInstance().getLastDevice(device).generalData.getName())) // Diff entre name en cache et name readen
                            bPrgmIdentical = false;
                        if ((DataManager.getInstance().getLastDevice(device) != null) && (device.mistingData.isDifferent(DataManager.getInstance().getDeviceCache(device).mistingData)))
                            bPrgmIdentical = false;

                        // With a last-sent copy, the cache is restored from it, both general and
                        // misting fields. The live status and IP address are then taken from the
                        // device before the sync.
                        if( DataManager.getInstance().getLastDevice(device) != null)
                        {
                            DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            DataManager.getInstance().getLastDevice(device).mistingData.copyFieldsToMisting(DataManager.getInstance().getDeviceCache(device).mistingData);
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                            IJCSyncAfterRead(bPrgmIdentical);
                        }
                        else
                        {
                            // Without a last-sent copy, the cache is compared with the device read
                            // on name, station names and irrigation programming before being
                            // overwritten.
                            boolean changed = false;
                            if( !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName()) )
                                changed = true;
                            if( DataManager.getInstance().getDeviceCache(device).areStationsNameDifferent(device) )
                                changed = true;
                            if( DataManager.getInstance().getDeviceCache(device).irrigationData.isProgrammingDifferent(device.irrigationData) )
                                changed = true;

                            // The cache takes the device's fields, status and misting data, so it
                            // then matches what was read.
                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            device.mistingData.copyFieldsToMisting(DataManager.getInstance().getDeviceCache(device).mistingData);


                            // A backup is added only when something differed and neither the
                            // general data nor the irrigation data is marked just created. Its
                            // callback sets both flags and then syncs, so the same read does not
                            // trigger a second backup.
                            if( changed && !device.generalData.isJustCreated() && !device.irrigationData.isJustCreated() )
                            {
                                final boolean bPrgmIdent = bPrgmIdentical;
                                Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                device.generalData.setJustCreated(true);
                                                device.irrigationData.setJustCreated(true);
                                                IJCSyncAfterRead(bPrgmIdent);
                                            }
                                        },
                                        null);
                            }
                            else
                            {
                                IJCSyncAfterRead(bPrgmIdentical);
                            }
                        }
                    }
                    // These flags make later statuses skip reconciliation and make onResume take
                    // the polling path.
                    isFirstStatus = false;
                    hasBeenRead = true;
                    updateUI();
                    Networking.updateIJCModuleStatus(device);
                    showBusy(false);
                    break;
                // After a confirmed send, the UI is redrawn, both module and program data are
                // reported as sent, and any received push is handled.
                case 6: // send ok
                    showBusy(false);
                    updateUI();
                    Networking.IJCReportModuleDatasSent(device);
                    Networking.IJCReportProgramsDatasSent(device);
                    if (App.getInstance().pushHasBeenReceived)
                    {
                        handleDeviceUpdate();
                    }
                    break;
            }
        }
    }
}
