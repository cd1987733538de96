/*
 * Shows the splash layout for one second each time the screen is resumed, then opens the login
 * screen or the main screen and finishes itself.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.data_model.App;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Class SplashActivity.
 * It's useful to start the application.
 */
public class SplashActivity extends BaseActivity {


	Context mContext;

	Handler handler;

	/**
	 * Opens LoginActivity only when login is required and the stored user JSON has no keys;
	 * otherwise it opens MainActivity. Finishing the splash means back does not return to it.
	 */
	private Runnable launchHome = new Runnable() {

		@Override
		public void run() {

			Intent intent = null;

			if(App.getInstance().isLoginRequired()){
				org.json.JSONObject userJSONString = App.getInstance().getUserJSON();
				if(userJSONString.length()==0) {
					intent = new Intent(SplashActivity.this.mThisActivity, LoginActivity.class);
				} else {
					intent = new Intent(SplashActivity.this.mContext, MainActivity.class);
				}
			} else {
				intent = new Intent(SplashActivity.this.mContext, MainActivity.class);
			}

			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			SplashActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_activity);
		
		
		this.mContext = this;

		handler = new Handler();
	}

	@Override
	protected void onPause() {
		// Removing the pending launch means leaving within the second cancels navigation, and the
		// next onResume starts a fresh one-second delay.
		handler.removeCallbacks(launchHome);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		handler.postDelayed(launchHome, 1000);
	}


	/**
	 * On bluetooth event.
	 *
	 * @param p_event the p_event
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent p_event)
	{
		if ( isResumed )
		{}
	}

}
