/*
 * Runs a radio link test between this device and the relay it is attached to, and lets the user
 * detach the device from that relay. A tap on the test button sets the status, calls
 * showBusy(true) to start a ripple and a ten-second progress bar, then asks the device to test.
 * The answer comes back as a product event that stores the outcome in testResult, calls
 * showBusy(false) and redraws through updateUI. The status string picks the branch showBusy takes,
 * so it must be set before showBusy is called. Unpairing sends a dissociation command; a type 6
 * event then either closes the screen or offers a forced retry.
 */
package fr.welmevio.solemwf.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.CustomRipple;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoraSignalStrengthTestActivity extends WFBLActivity {

    //region UI
    private ImageView parentImageView;
    private TextView infoTextView;
    private TextView testResultTextView;
    private TextView testResultInfoTextView;
    private LinearLayout resultLinearLayout;
    private LinearLayout testResultLinearLayout;
    private ImageView testResultImageView;

    private TextView unpairTextView;

    private ImageView buttonBackground;
    private TextView startTextView;
    private CustomRipple rippleBackground;
    private ProgressBar mProgress;
    private ObjectAnimator progressAnimation;
    //endregion

    private String status = "";
    /**
     * Outcome of the last test: empty means none yet and keeps the result panel hidden, "success"
     * paints it green, and any other value (the code sets "timeout") paints it red.
     */
    private String testResult;
    /**
     * True from the start of a test's busy state until its progress bar has finished; it stops a
     * second showBusy(true) from restarting the animations and tells onResume that a test is still
     * pending.
     */
    private boolean running = false;

    /**
     * Each unpair path assigns a fresh instance before sending it, with mForced false for the
     * first try and true for the retry offered by the popup.
     */
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lora_signal_strength_test);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar arrow goes through onBackPressed, so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoraSignalStrengthTestActivity.this.onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.remoteAccess);

        parentImageView = (ImageView) findViewById(R.id.parentImageView);

        infoTextView = (TextView) findViewById(R.id.infoTextView);

        testResultTextView = (TextView) findViewById(R.id.testResultTextView);
        testResultInfoTextView = (TextView) findViewById(R.id.testResultInfoTextView);

        testResultImageView = (ImageView) findViewById(R.id.testResultImageView);

        testResultTextView.setText(getString(R.string.noConnectionEstablished));
        testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));

        resultLinearLayout = (LinearLayout) findViewById(R.id.resultLinearLayout);
        testResultLinearLayout = (LinearLayout) findViewById(R.id.testResultLinearLayout);

        startTextView = (TextView) findViewById(R.id.startTextView);

        unpairTextView = (TextView) findViewById(R.id.unpairTextView);
        unpairTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUnpair();
            }
        });

        buttonBackground = (ImageView) findViewById(R.id.testButtonBackground);
        buttonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTestButton(view);
            }
        });

        // The unpair link is hidden when isBoundToRelay() is true and shown otherwise.
        if (device.generalData.isBoundToRelay())
            unpairTextView.setVisibility(View.GONE);

        rippleBackground = (CustomRipple)findViewById(R.id.content);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        // Max and animation range are both 10000 and the duration is 10000 ms, so the bar covers
        // one unit per millisecond on average; the accelerate-decelerate curve is symmetric, so at
        // 5 s the bar sits at 5000.
        mProgress.setMax(10000);

        progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0, 10000);
        progressAnimation.setDuration(10000);
        progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        testResult = "";
        // The result panel starts transparent; updateUI fades it in only once testResult holds a
        // value.
        resultLinearLayout.setAlpha(0.f);
    }

    private void onClickUnpair() {
        // Status is set before showBusy because showBusy chooses its branch from it; "unpairing"
        // sends the call to the base busy handling. Status is never cleared, so after a test it
        // stays "testing" until the next unpairing.
        status = "unpairing";
        showBusy(true);
        mAssociationToDo = new CommandeAssociation();
        mAssociationToDo.mbAssociation = false;
        mAssociationToDo.mForced = false;
        // A non-forced dissociation; if the parent serial number is still set when the type 6
        // event arrives, the popup offers the forced version.
        device.dissociation(mAssociationToDo);
    }

    private void onClickTestButton(View view) {
        status = "testing";
        this.showBusy(true);

        // The start label and the previous result are hidden while the test runs; updateUI fades
        // the label back in.
        startTextView.setAlpha(0.f);
        resultLinearLayout.setAlpha(0.f);

        device.testLora();
    }

    @Override
    protected void showBusy(boolean busy) {
        // Only the testing status drives the ripple and progress bar; any other status falls back
        // to the base busy indicator.
        if (status.equals("testing")) {
            if (busy) {
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);
                // The running flag keeps a repeated busy call from restarting the bar in the
                // middle of a test.
                if (!running) {
                    running = true;
                    if (!rippleBackground.isRippleAnimationRunning())
                        rippleBackground.startRippleAnimation();
                    if (!progressAnimation.isRunning()) {
                        mProgress.setProgress(0);
                        mProgress.setVisibility(View.VISIBLE);
                        progressAnimation.start();
                    }
                }
            } else {
                rippleBackground.stopRippleAnimation();
                // When the answer arrives before the bar is full, the controls stay disabled until
                // it ends: an answer at 3 s leaves about 7 s of bar before the listener re-enables
                // them. The listener then removes all listeners, so the next test does not fire a
                // leftover one.
                if (progressAnimation.isRunning()) {
                    progressAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mProgress.setVisibility(View.INVISIBLE);
                            running = false;
                            // The controls come back only when the device is online at the moment
                            // the bar ends.
                            unpairTextView.setEnabled(device.communicationData.isOnline());
                            buttonBackground.setEnabled(device.communicationData.isOnline());
                            progressAnimation.removeAllListeners();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                }
                else {
                    // The bar has already finished or never started, so the reset happens at once.
                    mProgress.setVisibility(View.INVISIBLE);
                    running = false;
                    unpairTextView.setEnabled(device.communicationData.isOnline());
                    buttonBackground.setEnabled(device.communicationData.isOnline());
                }
            }
        }
        else {
            // Outside a test, running is cleared and both controls follow the online state.
            running = false;
            super.showBusy(busy);
            if (device.communicationData.isOnline()) {
                unpairTextView.setEnabled(true);
                buttonBackground.setEnabled(true);
            }
            else {
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pause ended the BLE link, so a test still running gets no answer: end its busy state.
        if (running) {
            showBusy(false);
        }
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rippleBackground.stopRippleAnimation();
    }

    @Override
    public void updateUI() {

        super.updateUI();

        Product product = null;

        //TODO: ajouter un ParentProduct facilement accessible
        Iterator<Product> it = ((ArrayList<Product>) DataManager.getInstance().getDevicesList().clone()).iterator();
        // The loop walks a clone of the shared device list, so changes to that list during the
        // loop do not disturb it. Product is reset to null after each mismatch, so it stays null
        // when no serial number equals the parent serial number.
        while (it.hasNext()) {
            product = it.next();
            if (product.manufacturerData.getSN().equals(device.generalData.getParentSN())) {
                break;
            }
            product = null;
        }

        if (product != null) {
            // The parent's name is wrapped in bold tags and the string is parsed as HTML so only
            // the name shows in bold.
            infoTextView.setText(Html.fromHtml(getString(R.string.yourDeviceIsAssociatedWith,
                    "<b>"  + product.generalData.getName()  + "</b>")));
            parentImageView.setImageDrawable(product.getPhoto(true));
        }
        else {
            infoTextView.setText(getString(R.string.yourDeviceIsAssociatedWithAnUnknownRelay));
        }

        if (!testResult.isEmpty()) {
            if (testResult.equals("success")) {
                testResultTextView.setText(getString(R.string.connectionEstablished));
                testResultInfoTextView.setText(getString(R.string.theCommunicationWithYourRelayIsWorkingProperly));
                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_green));
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // views that share the same resource drawable.
                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                testResultTextView.setText(getString(R.string.noConnectionEstablished));
                testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));
                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_red));
                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
            }
            // Both outcomes fade the result panel in over one second; an empty result fades it out
            // instead.
            resultLinearLayout.animate().alpha(1.f).setDuration(1000);
        }
        else {
            resultLinearLayout.animate().alpha(0.f).setDuration(1000);
        }
        // The start label fades back in on every refresh, which undoes the hiding done when a test
        // starts.
        startTextView.animate().alpha(1.f).setDuration(1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // Only events for this device are handled. Test answers (type 4) are handled even while
        // the screen is paused; other types only while it is resumed.
        if ((isResumed || event.type == 4) && event.product.equals(device)) {
            switch (event.type) {
                // Type 1 ends the busy state, plays the failure sound and clears testResult so the
                // panel fades out. When pushHasBeenReceived is set, handleDeviceUpdate runs first.
                case 1: {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }

                    testResult = "";
                    updateUI();
                    break;
                }
                case 4: {
                    // A true "ping" in the body counts as success: it records the time of the last
                    // radio contact and sends the module status through Networking. False is
                    // stored as "timeout". testResult is set before updateUI so the redraw shows
                    // the new outcome.
                    if (event.body.getBoolean("ping")) {
                        SoundPlayer.getInstance().playSound(true);
                        testResult = "success";
                        device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                        Networking.updateIJCModuleStatus(device);
                    }
                    else {
                        SoundPlayer.getInstance().playSound(false);
                        testResult = "timeout";
                    }

                    showBusy(false);
                    updateUI();
                    break;
                }
                case 6: {
                    // An empty parent serial number means the device no longer has a parent, so
                    // the screen closes with the success sound; otherwise the busy state ends and
                    // a forced dissociation is offered.
                    if (device.generalData.getParentSN().isEmpty()) {
                        SoundPlayer.getInstance().playSound(true);
                        LoraSignalStrengthTestActivity.this.finish();
                    }
                    else {
                        showBusy(false);
                        showUnpairingFailPopup();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Asks whether to force the dissociation: the positive button repeats the unpair steps with
     * mForced true, and the negative button only closes the dialog.
     */
    private void showUnpairingFailPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setMessage(getString(R.string.unpairingFailMessage));

        builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                status = "unpairing";
                showBusy(true);
                mAssociationToDo = new CommandeAssociation();
                mAssociationToDo.mbAssociation = false;
                mAssociationToDo.mForced = true;
                device.dissociation(mAssociationToDo);
            }
        });

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        AlertDialog dialog = builder.show();

        // The buttons are tinted after show() because AlertDialog.getButton only returns them once
        // the dialog has been created.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }
}
