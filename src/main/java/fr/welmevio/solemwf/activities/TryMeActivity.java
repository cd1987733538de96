/*
 * Runs a short manual watering or misting test over BLE. The button sends a start request, the
 * answer to it schedules a stop one second later, and the answer to the stop re-enables the
 * button. mQuestions holds the last request sent, and its first byte decides how an answer is
 * handled. watering tells a start answer from a stop answer. Event types 4906, 4907 and 4908, and
 * any error list in a 4902 answer, close the screen.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TryMeActivity extends BaseActivity
{
	private ArrayList<byte[]> mQuestions;
	public static final int TRYME_CODE = 123;

	FloatingActionButton mTryMeButton;
	boolean watering;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tryme_activity);

		mTryMeButton = (FloatingActionButton) findViewById(R.id.tryMe);
		mQuestions = new ArrayList<>();

		//modify floating action button image color
		mTryMeButton.getDrawable().mutate();
		// Mutating first gives the button its own drawable, so the tint does not change other
		// views that share it.
		int color = ContextCompat.getColor(mThisActivity, R.color.welmevio_green_light);
		mTryMeButton.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When not connected, starts a connection and keeps the button disabled until a later
		// answer re-enables it.
		if (!(BleManager.getInstance() != null && BleManager.getInstance().isConnected())){
			BleManager.getInstance().connect(device);
			mTryMeButton.setEnabled(false);
		} else {
			mTryMeButton.setEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		// Calls onPauseWithoutDisconnect rather than super.onPause.
		super.onPauseWithoutDisconnect();
	}

	public void onClickTryMe(View view){
		// Set before sending, so the answer to this request schedules the stop.
		watering = true;
		mTryMeButton.setEnabled(false);
		if (device.mistingData.isMisting()) {
			mQuestions = device.getFrameManager().manualMisting(1);
		} else {
			mQuestions = device.getFrameManager().manualRunValve(1);
		}

		BleManager.getInstance().execRequests(mQuestions);
	}

	/**
	 * On bluetooth event.
	 *
	 * @param p_event the p_event
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent p_event) {
		if (!isResumed)
			return;

		switch (p_event.type) {
			case 4901:{
				mContinueCancelAlertDialog.hide();
				mQuestions = device.getFrameManager().identification();

				BleManager.getInstance().execRequests(mQuestions);
				break;
			}
			case 4902:{
				Bundle b = p_event.body;

				ArrayList<String> errs = b.getStringArrayList("erreurs");

				if (errs == null) {
					// type of the first frame of the last request
					byte typeAsked = mQuestions.get(0)[0];

					// Dispatches on the first byte of the first frame in the last request this
					// activity sent.
					switch (typeAsked) {
						case 1:
							manageAnswer(b);
							break;
						case 5:
						case 49:
							// With watering set, this is the answer to the start request. After
							// one second the flag is cleared and the stop is sent, so the stop's
							// answer takes the else branch and re-enables the button.
							if (watering) {
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										watering = false;
										mQuestions = device.getFrameManager().manualStop(device.manufacturerData.getNbOut());
										BleManager.getInstance().execRequests(mQuestions);
									}
								}, 1000);
							} else {
								mTryMeButton.setEnabled(true);
							}
							break;
						// Same pattern as above, but the follow-up request is manualMisting(2).
						case 33:
							if (watering) {
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										watering = false;
										mQuestions = device.getFrameManager().manualMisting(2);
										BleManager.getInstance().execRequests(mQuestions);
									}
								}, 1000);
							} else {
								mTryMeButton.setEnabled(true);
							}
							break;
					}
				}else {
					finish();
				}
				break;
			}

			case 4908:
				finish();
				break;

			case 4906:
				BleManager.getInstance().endConnection();
				finish();
				break;
			case 4907:
				BleManager.getInstance().endConnection();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void bleTimeoutStop()
	{
		BleManager.getInstance().endConnection();
		SoundPlayer.getInstance().playSound(false);
	}

	/**
	 * Back is ignored, so the screen closes only through the finish calls in onBluetoothEvent.
	 */
	@Override
	public void onBackPressed() {
		//nothing
	}

	/**
	 * Manage ident frame
	 *
	 * @param p_bundle bundle with res data
	 */
	protected void manageAnswer(Bundle p_bundle) {
		// On the 4902 path the list was already null, so this goes straight on to the status.
		ArrayList<String> errs = p_bundle.getStringArrayList("erreurs");
		if (errs != null) {
			finish();
		} else {
			manageStatusAnswer(p_bundle);
		}
	}

	/**
	 * Manage status frame
	 *
	 * @param p_bundle bundle with res data
	 */
	private void manageStatusAnswer(Bundle p_bundle) {
		// Without a "statut" bundle nothing is saved and the button stays disabled. The misting
		// flag comes from "modebrumisation", defaulting to false, and the device is saved after
		// each change.
		Bundle status = p_bundle.getBundle("statut");
		if (status!= null){
			Utilitaires.setStatusIrrigation(device, status);
			DataManager.getInstance().saveProduct(device);

			if (status.getBoolean("modebrumisation", false)) {
				device.mistingData.setMisting(true);
				DataManager.getInstance().saveProduct(device);
			} else {
				device.mistingData.setMisting(false);
				DataManager.getInstance().saveProduct(device);
			}
			mTryMeButton.setEnabled(true);
		}
	}
}
