/*
 * Lets the user set a manual watering duration in hours and minutes, send it to the device for
 * station index 0, stop it, and watch a state image that reflects the device's status. The two
 * pickers feed mDuration in minutes, which decides whether the send button is enabled and is the
 * value transmitted. Buttons are disabled while a command or status read is pending and whenever
 * the device is offline. A product event of type 4 for this device refreshes the UI and schedules
 * a status read 30 s later. Pausing, sending or stopping cancels that scheduled read.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.IrrigationData;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManualNrActivity extends WFBLActivity {

    public FloatingActionButton         mSendButton;
    public FloatingActionButton         mStopButton;
    private ImageView                   mStateImageView;
    /**
     * The handler and runnable form the status poll: the runnable calls requestStatus, and it is
     * posted only from onProductEvent.
     */
    private Handler                     mStatusHandler;
    private Runnable                    mStatusRunnable;
    private CustomNumberPicker          mNumberPickerHour;
    private CustomNumberPicker          mNumberPickerMinute;

    /**
     * Duration in minutes, always hourPicker * 60 + minutePicker once the user moves a picker; 0
     * keeps the send button disabled.
     */
    private int                         mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.manualnr_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView enteteTextView = findViewById(R.id.enteteTextView);
        enteteTextView.setText( R.string.commandemanuelle );

        mSendButton = findViewById(R.id.sendButton);
        mStopButton = findViewById(R.id.stopButton);
        mStateImageView = findViewById(R.id.stateImageView);
        mStateImageView.setTag( 0 );
        mStateImageView.setVisibility( View.INVISIBLE );
        mNumberPickerHour = (CustomNumberPicker) findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) findViewById(R.id.minutePicker);

        // The stored duration for station 0 is divided by 60 to match the minute count the pickers
        // produce, e.g. 5400 becomes 90, shown later as 01:30.
        mDuration = device.irrigationData.getEUWateringDurationForStationAtIndex(0)/60;

        mNumberPickerHour.setMaxValue( IrrigationData.getMaximumDurationInHours() );
        mNumberPickerHour.setMinValue( 0 );
        mNumberPickerHour.setLongClickable( false );
        mNumberPickerHour.setClickable( false );

        // NumberPicker needs at least maxValue - minValue + 1 displayed strings, so the array
        // holds one zero-padded label per hour from 0 to the maximum.
        String displayedValuesHour[] = new String[IrrigationData.getMaximumDurationInHours() + 1];
        for( int i = 0; i < IrrigationData.getMaximumDurationInHours() + 1; i++ ) {
            displayedValuesHour[i] = String.format( Locale.FRANCE, "%02d", i );
        }
        mNumberPickerHour.setDisplayedValues( displayedValuesHour );

        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // At the maximum hour the minute range shrinks to 0..0, so the total never passes
                // the maximum duration; any lower hour restores 0..59.
                if( i1 == IrrigationData.getMaximumDurationInHours() ) {
                    mNumberPickerMinute.setValue( 0 );
                    mNumberPickerMinute.setMaxValue( 0 );
                }
                else {
                    mNumberPickerMinute.setMaxValue( 59 );
                }
                // Recomputed from both pickers rather than from the event values, e.g. 2 h and 15
                // min give 135.
                mDuration = (mNumberPickerHour.getValue() * 60) + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setMaxValue( 59 );
        mNumberPickerMinute.setMinValue( 0 );
        mNumberPickerMinute.setLongClickable( false );
        mNumberPickerMinute.setClickable( false );

        String displayedValuesMinute[] = new String[60];
        for( int i = 0; i < 60; i++ ) {
            displayedValuesMinute[i] = String.format( Locale.FRANCE, "%02d", i );
        }
        mNumberPickerMinute.setDisplayedValues( displayedValuesMinute );

        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                mDuration = (mNumberPickerHour.getValue()*60) + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        // An empty stored duration is shown as 00:02, and the send button can still be enabled for
        // it.
        if( mDuration == 0 )
            mDuration = 2;

        // The minute range is set from the chosen hour before the minute value, because
        // NumberPicker keeps its value inside the current range. Setting values in code does not
        // call the change listeners, so mDuration stays as derived above.
        mNumberPickerHour.setValue( mDuration/60 );
        if( mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours() ) {
            mNumberPickerMinute.setMaxValue( 0 );
        }
        else {
            mNumberPickerMinute.setMaxValue( 59 );
        }
        mNumberPickerMinute.setValue( mDuration%60 );

        mStatusHandler = new Handler();
        mStatusRunnable = new Runnable() {
            @Override
            public void run() {
                requestStatus();
            }
        };

        showState();

        // Offline, both buttons start disabled; updateSendAndStopButton re-enables them once
        // updateUI runs while online.
        if( device.communicationData.isOnline() == false ) {
            enableButtons( false );
        }
    }

    /**
     * Online, stop is always enabled and send only for a nonzero duration; offline, both are
     * disabled.
     */
    public void updateSendAndStopButton() {
        if (device.communicationData.isOnline() == true) {
            if( mDuration != 0 ) {
                enableView( mSendButton, true );
            }
            else {
                enableView( mSendButton, false );
            }
            enableView( mStopButton, true );
        }
        else {
            enableView( mSendButton, false );
            enableView( mStopButton, false );
        }
    }

    @Override
    public void onPause() {
        // Drops any pending status read so no poll runs while the activity is not in front.
        mStatusHandler.removeCallbacks( mStatusRunnable );
        super.onPause();
    }

    private void requestStatus() {
        // Marks busy, which disables the buttons, until the device answers with a product event.
        showBusy( true );
        device.readState();
    }

    private void showState() {
        int newImageId;

        // The image stays hidden when the device is offline, since it is only shown again inside
        // the online branch.
        mStateImageView.setVisibility( View.INVISIBLE );

        // The tag holds the drawable id now shown; it starts at 0 so the first online call always
        // sets an image.
        int imageTag = (Integer) mStateImageView.getTag();

        if( device.communicationData.isOnline() == true ) {

            // Four images are chosen from two tests: off state above 0 selects an off image, and a
            // running station above 0 selects the active one.
            if( device.irrigationStatusData.getOffState() > 0 ) {
                if( device.irrigationStatusData.getEncoursStation() > 0 )
                    newImageId = R.drawable.irrigation_5_off;
                else
                    newImageId = R.drawable.irrigation_0_off;
            }
            else {
                if( device.irrigationStatusData.getEncoursStation() > 0 )
                    newImageId = R.drawable.irrigation_animation;
                else
                    newImageId = R.drawable.irrigation_0;
            }
            // The image is replaced only when the id changes, so an animation already running is
            // not restarted on every refresh.
            if(imageTag != newImageId)
            {
                mStateImageView.setTag(newImageId);
                mStateImageView.setImageResource( newImageId );
                if (newImageId == R.drawable.irrigation_animation) {
                    Animatable animatable = (Animatable) mStateImageView.getDrawable();
                    animatable.start();
                }
            }

            Drawable drawableCompat = mStateImageView.getDrawable();
            // mutate gives this view its own drawable state, so the green tint does not spread to
            // other uses of the same resource.
            drawableCompat.mutate();
            drawableCompat.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

            mStateImageView.setVisibility( View.VISIBLE );
        }

    }

    public void onClickStop(View v) {
        // The pending status read is cancelled so it cannot overlap the stop command; polling
        // resumes after the next type 4 event.
        mStatusHandler.removeCallbacks( mStatusRunnable );
        showBusy( true );
        device.irriManualStopRequest();
    }

    @Override
    public void onClickTransmit(View v) {
        mStatusHandler.removeCallbacks( mStatusRunnable );
        showBusy( true );
        // Sends station index 0 with the picker duration in minutes.
        device.irriManualRunValveRequest( 0, mDuration );
    }

    @Override
    public void enableView( View view, boolean enable ) {
        view.setEnabled( enable );
    }

    private void enableButtons( boolean enable ) {
        enableView( mSendButton, enable );
        enableView( mStopButton, enable );
    }

    @Override
    protected void showBusy( boolean busy ) {
        super.showBusy( busy );
        enableButtons( !busy );
    }

    @Override
    public void updateUI() {

        updateSendAndStopButton();
        showState();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent pe) {

        super.onProductEvent(pe);

        // Only events for this activity's device are handled, and only while it is resumed.
        if( isResumed && pe.product.equals( device ) ) {
            switch (pe.type) {
                case 4:
                    showBusy( false );
                    updateUI();
                    // Rescheduling here keeps the poll going, one read 30000 ms after each type 4
                    // event.
                    mStatusHandler.postDelayed( mStatusRunnable, 30000 );
                    break;

                case 1:
                    showBusy( false );
                    SoundPlayer.getInstance().playSound( false );
                    // mWarningTold keeps the message from showing again on later type 1 events.
                    if( mWarningTold == false ) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                    if( App.getInstance().pushHasBeenReceived ) {
                        handleDeviceUpdate();
                    }
                    showBusy( false );
                    updateUI();
                    break;
            }
        }
    }
}
