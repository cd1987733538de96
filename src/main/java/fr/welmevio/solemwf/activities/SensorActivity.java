/*
 * Android screen for one sensor product that shows its name, photo, state icons and a list of its
 * inputs, and drives reads and writes to the device through the inherited WFBLActivity machinery.
 * onResume decides between a first identification, a status refresh, or a re-sync after a child
 * screen returns, using mLaunched, hasBeenRead and the saved last device from DataManager. Each
 * request method marks the screen busy and calls a device operation. The answer arrives later as a
 * ProductEvent on the main thread, where onProductEvent merges device data into the DataManager
 * cache, reports to the remote module through Networking, redraws, and re-arms the 30 second
 * status poll.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SensorActivity extends WFBLActivity {

	public static final int SENSOR_ACTIVITY = 4321;

	/**
	 * Values of mLaunched: none, the info screen, or an input detail screen.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;
	private static final int LAUNCHED_INPUT = 2;

	protected NonScrollableListView mSection1List;
	protected Section1Adapter mSection1Adapter;
	
	protected SwipeRefreshLayout swipeLayout;
	protected FloatingActionButton mSendButton;
	protected boolean mBatteryReported;

	private ImageView mAlertImageView;
	private ImageView mBatteryImageView;
	private ImageView mDialogTimeImageView;
	private ImageView mRssiImageView;

	/**
	 * Records which child screen was opened last, so the next onResume re-syncs and restarts
	 * polling instead of running the initial choice; it is reset to LAUNCHED_NONE once that resume
	 * has run.
	 */
	private int mLaunched;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_activity);
		// Cleared here and set by the connection-lost event branch, so the lost-connection message
		// shows at most once per instance of this screen.
		mWarningTold = false;
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		getSupportActionBar().setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();	
			}
		});
		mSendButton = (FloatingActionButton)findViewById(R.id.sendButton);
		// Hidden at start; updateSendButton later switches it between VISIBLE and INVISIBLE.
		mSendButton.setVisibility(View.GONE);
		
		
		mLaunched = LAUNCHED_NONE;
		mBatteryReported = false;

		// The banner is decoded subsampled to the screen size, full width and a third of the
		// height, to limit bitmap memory; a 1080x1920 screen asks for about 1080x640.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
        Bitmap b = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height / 3);
        ((ImageView)findViewById(R.id.banner)).setImageBitmap(b);

		mAlertImageView = (ImageView)findViewById(R.id.alertImageView);
		mDialogTimeImageView = (ImageView)findViewById(R.id.dialogTimeImageView);
		mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogTimeStatusDetailsPopup();
			}
		});
		mSection1List = (NonScrollableListView)findViewById(R.id.section1);
		// The adapter reads the row count and the row content straight from the device product,
		// not from ArrayAdapter items.
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, device);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection1ListClick(position);
			}
		});
		
		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe goes through the same refresh path as a button with a null view.
				onClickRefresh(null);
			}
		});
		swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

		initGUID();
		mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);
		mRssiImageView = (ImageView)findViewById(R.id.rssiImageView);
		mStateTextView =(TextView) findViewById(R.id.stateTextView);
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		Drawable icon = menu.findItem(R.id.info).getIcon();
		// The icon is mutated so the tint changes this menu's copy and not drawable state shared
		// with other users of the same resource.
		icon.mutate();

		icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if(item.getItemId() == R.id.info)
		{
			onClickInfo(null);
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	@Override
	protected void initGUID()
	{
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		
		ImageView productImageView = (ImageView) findViewById(R.id.productImageView);
		productImageView.setImageDrawable(device.getPhoto(false));
	}

	@Override
	protected void initialChoice(boolean lastTest)
	{
		// The lastTest argument is not used here: an identification is requested only when the
		// device is online and idle, otherwise the screen is just redrawn from current data.
		if(device.communicationData.isOnline() &&  ! device.isAsynchronouslyAccessed() )
			requestInfo();
		else
			updateUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// skipOnResume is set before launching the firmware update screen, so the resume that
		// follows its return is skipped once.
		if(skipOnResume)
			skipOnResume = false;
		else
		{
			mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

			// Back from the info or input screen: apply any pending push, redraw, save or drop
			// local edits, then read status now when a parent Bluetooth device exists, or else
			// after 30 s.
			if(mLaunched != LAUNCHED_NONE)
			{
				if(App.getInstance().pushHasBeenReceived)
				{
					handleDeviceUpdate();
				}
				if(mLaunched == LAUNCHED_INFO)
				{
					mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
				}
				updateUI();
				mLaunched = LAUNCHED_NONE;
				checkDifferences();
				mSection1Adapter.notifyDataSetChanged();
				if(device.communicationData.getParentBluetoothDevice() != null)
					requestStatus();
				else
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
			}
			else if(hasBeenRead)
			{
				if(App.getInstance().pushHasBeenReceived)
				{
					handleDeviceUpdate();
				}
				onClickRefresh(null);
			}
			else
			{
				// First resume: with no saved last device, any pending saved copy is dropped
				// before the initial choice runs.
				if(DataManager.getInstance().getLastDevice(device) != null)
					initialChoice(true);
				else
				{
					DataManager.getInstance().dropCurrent(device);
					initialChoice(false);
				}
			}
		}
	}
	
	/**
	 * Local edits, where the cache differs from the device, are kept through saveCurrent or
	 * discarded through dropCurrent. The cache is compared with the last device, or with the
	 * device when there is none, and any difference is pushed to the remote module.
	 */
	@Override
	protected void checkDifferences()
	{
		super.checkDifferences();
		
		boolean localDifferentConfig = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
		
		boolean remoteDifferentConfig;
		if(DataManager.getInstance().getLastDevice(device) != null)
			remoteDifferentConfig = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device))
					|| DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
		else
			remoteDifferentConfig = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)
									|| DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(device);
		
		if(localDifferentConfig)
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		else
			DataManager.getInstance().dropCurrent(device);
		
		if(remoteDifferentConfig)
			Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
	}

	/**
	 * The send button is shown only when no operation is running and the cached configuration
	 * differs from the device; it is disabled, not hidden, while the device is offline.
	 */
	protected void updateSendButton()
	{
		int nv;
		if(! device.isAsynchronouslyAccessed() && device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)))
			nv = View.VISIBLE;
		else
			nv = View.INVISIBLE;
		
		mSendButton.setVisibility(nv);
			
		if(nv == View.VISIBLE)
		{
			if(device.communicationData.isOnline())
				enableView(mSendButton, true);
			else
				enableView(mSendButton, false);
		}
	}
	
	/**
	 * Only the enabled flag changes; appearance is left to the view's own state handling.
	 */
	@Override
	public void enableView(View view, boolean enable) {
		view.setEnabled(enable);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// Result 1 launches the firmware update screen and skips the next resume. Result 2 closes
		// the BLE connection and replaces this screen with the misting screen.
		case 4041:
			if(resultCode == 1)
			{
				skipOnResume = true;
				launchBleDfuActivity(device);
			}
			else if(resultCode == 2)
			{
				BleManager.getInstance().endConnection();
				Intent i = new Intent(mThisActivity, MistingNrActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
			break;
		// Success resets the flags so the next resume restarts from the initial choice and treats
		// the next status as the first. Failure plays the failure sound, marks the device offline
		// and redraws.
		case 4641:
			if(resultCode == RESULT_OK)
			{
				mLaunched= LAUNCHED_NONE;
				hasBeenRead = false;
				isFirstStatus = true;
			}
			else
			{
				SoundPlayer.getInstance().playSound(false);
				device.communicationData.setOffLine();
				updateUI();
			}
			break;
		}
	}

	/**
	 * ArrayAdapter with no items of its own: getCount and getView take everything from the
	 * product's inputs, one row per input, showing its type name and pictogram.
	 */
	protected class Section1Adapter extends ArrayAdapter<String> {

		private class Holder
		{
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
		}
		
		private Context mContext;
		private int mColor;
		private Product mProduct;

		public Section1Adapter(Context context, int textViewResourceId, Product product) {
			super(context, textViewResourceId);
			mContext = context;
			mColor = Color.BLACK;
			mProduct = product;
		}
		

		public void setProduct(Product product)
		{
			mProduct = product;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// getView indexes inputsData.mInputs with each position, so that array must hold at
			// least getNbIn() entries.
			return mProduct.manufacturerData.getNbIn();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Holder holder;
			
			// Rows are inflated once and reused through the Holder tag; the alert icon and info
			// text are hidden at inflation because these rows never show them.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				holder = new Holder();
				convertView = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
				
				holder.ivAlert.setVisibility(View.GONE);
				convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
					
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}

			holder.tvTitle.setText(mProduct.inputsData.mInputs[position].getType().toString());
			holder.tvTitle.setTextColor(mColor);

			
			// Mutated so the green tint stays on this row's copy of the type pictogram. A free
			// (undefined) input has no pictogram: its id is 0.
			int picto = mProduct.inputsData.mInputs[position].getType().getTypePicto();
			Drawable d = picto == 0 ? null : ContextCompat.getDrawable(mThisActivity, picto).mutate();
			if (d != null) d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
			holder.ivProduct.setImageDrawable(d);
			return convertView;			
		}
	}

	/**
	 * The title reads as the station label, the given station number, then the fault label. The OK
	 * listener is empty, so OK only closes the dialog.
	 */
	protected void showValveDefauts(String numStation)
	{
		String message = numStation;
		message = String.format("%1$s %2$s %3$s", getString(R.string.station), message, getString(R.string.endefaut));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}};
		
		builder.setPositiveButton(R.string.valider, listener);
		
		AlertDialog al = builder.show();
		
        //change buttons color
        Button btnPos = al.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPos.setTextColor(ContextCompat.getColor(this,R.color.welmevio_green));
	}
	
	/**
	 * Non-cancelable, so OK is the only way out. It ends the BLE connection and replaces this
	 * screen with the misting screen, as result 2 of request 4041 does.
	 */
	protected void showModeDialog()
	{
		showBusy(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.changementmode), getString(R.string.brumisation)));
		
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BleManager.getInstance().endConnection();
				Intent i = new Intent(mThisActivity, MistingNrActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		};
		
		builder.setPositiveButton("OK", listener1);
		builder.setCancelable(false);

		AlertDialog al = builder.show();

        //change buttons color
        Button btnPos = al.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPos.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
	}
	
	/**
	 * The state text comes from Utilitaires.ChaineStatut while an operation runs. Otherwise it
	 * says in sync, or says that new programming is waiting when the device differs from the
	 * cache.
	 */
	protected void updateState() {
		if(mRssiImageView != null)
		{
			updateRssiImage(device, mRssiImageView);
		}
		if(mBatteryImageView != null)
		{
			updateBatteryImage(device, mBatteryImageView);
		}
		updateValveSensorTimeAlert(device, mAlertImageView);
		updateLoRaStatus(device, mDialogTimeImageView);
		
		String statusStr = getString(R.string.synchroOK);
		if(device.isAsynchronouslyAccessed())
		{
			statusStr = Utilitaires.ChaineStatut(device);
		}
		else
		{
			if(device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)))
				statusStr = getString(R.string.newProgrammingToSend);
		}
		// Removing the pending runnable first stops an earlier delayed update from overwriting the
		// text just set; a new one is posted 1.5 s later only when the device is idle.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(statusStr);

		if(! device.isAsynchronouslyAccessed())
			updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);
		
		if(device.isBattery())
			checkBattery();
	}
	
	public void onClickInfo(View view)
	{
		mLaunched = LAUNCHED_INFO;
		clickInfo();
	}

	/**
	 * The button is disabled at once against repeated taps, and the status poll is stopped. A
	 * changed name is written with writeName first, except for a Wi-Fi HTTP v2 device not reached
	 * over Bluetooth, which gets configRequest alone.
	 */
	@Override
	public void onClickTransmit(View view)
	{
		enableView(mSendButton, false);

		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		if(! device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()))
		{
			if(device.isWifiAndHttpV2() && ! device.communicationData.isByBluetooth())
				configRequest();
			else
				nameRequest();
		}
		else
			configRequest();
	}
	
	/**
	 * The input index travels as an intent extra; LAUNCHED_INPUT makes the next resume re-sync.
	 */
	public void handleSection1ListClick(int position)
	{
			Intent intent = new Intent(mThisActivity, SensorInputDataCollectionActivity.class);
			intent.putExtra("fr.welmevio.solemwf.input", position);
			mLaunched = LAUNCHED_INPUT;
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	public void onClickRefresh(View view ) {
		// Ignored unless the screen is resumed. The swipe spinner stops at once, since progress is
		// shown by showBusy inside requestStatus.
		if (!isResumed)
			return;
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		requestStatus();
		swipeLayout.setRefreshing(false);
	}
	
	@Override
	protected void fonctionRunnableStatusDetect() {	

	}
	
	/**
	 * Like the other request methods, does nothing while an operation is running; the result comes
	 * back through onProductEvent.
	 */
	protected void configRequest()
	{
		if( ! device.isAsynchronouslyAccessed())
		{
			showBusy(true);
			device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
		}
	}	
		
	protected void requestInfo()
	{
		if( ! device.isAsynchronouslyAccessed())
		{
			showBusy(true);	
			device.identification();
		}
	}	
	
	protected void nameRequest()
	{
		if( ! device.isAsynchronouslyAccessed())
		{
			showBusy(true);
			device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		}
	}	
	
	protected void requestStatus()
	{
		// A status read also needs the device to be online; otherwise nothing happens, not even
		// the busy indicator.
		if( ! device.isAsynchronouslyAccessed() && device.communicationData.isOnline())
		{
			showBusy(true);
			device.readState();
		}
	}	
	
	protected void requestRead()
	{
		if( ! device.isAsynchronouslyAccessed())
		{
			showBusy(true);		
			device.readConfiguration();
		}
		
	}

	@Override
	public void updateUI() {
		super.updateUI();
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		mSection1Adapter.notifyDataSetChanged();
		updateSendButton();
		updateState();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent pe) {
		super.onProductEvent(pe);

		// Events are handled only while resumed and only for this screen's product.
		if(this.isResumed)
		{

			Product product = pe.product;
			if(product.equals(device))
			{
				switch (pe.type)
				{
				case 4:
					// Only the first type 4 event after a reset merges data. With a saved last
					// device, the cache takes its fields plus the live status and IP address.
					// Without one, the cache takes the device's fields and status, and a
					// configuration that differed triggers an automatic backup before the remote
					// sync, unless the device is newly created or has a cellular parent.
					if(isFirstStatus)
					{
						checkProductUpdate(device);
			
						// Computed before any copy: false when there is no last device, true when
						// the device still matches it.
						boolean sameConfig = (DataManager.getInstance().getLastDevice(device) != null && !device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device)));
						if(DataManager.getInstance().getLastDevice(device) != null)
						{
							DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
							DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
							IJCSyncAfterRead(sameConfig);
						}
						else
						{
							boolean differentConfig = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
							device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
							if (differentConfig && ! device.generalData.isJustCreated() && ! device.hasCellularParent())
							{
								final boolean lastIsIdentical = sameConfig;
								Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
									@Override
									public void run() {
										// Marking the device newly created keeps later
										// first-status events from adding the same backup again.
										device.generalData.setJustCreated(true); // pour ne pas sauvegarder a nouveau
										IJCSyncAfterRead(lastIsIdentical);
										
									}
								}, null);
							}
							else
								IJCSyncAfterRead(sameConfig);
						}
					}
					// After every type 4 event: mark the read done, redraw, report status
					// remotely, clear busy, and schedule the next poll in 30 s, which keeps the
					// poll chain running.
					isFirstStatus = false;
					
					hasBeenRead = true;
					statusHasBeenDone = true;
					updateUI();
					Networking.updateIJCModuleStatus(device);
					showBusy(false);
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
					break;
				// Type 1: failure sound and lost-connection message. No poll is re-armed here, so
				// polling resumes only through another request.
				case 1:
					SoundPlayer.getInstance().playSound(false);
					showBusy(false);
					if( ! mWarningTold)
					{
						App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
						mWarningTold = true;
					}
					
					if(App.getInstance().pushHasBeenReceived)
					{
						handleDeviceUpdate();
					}
					updateUI();
					break;
				case 3:
					onProductIdentification();
					break;
					
				case 2:
					// The body carries an int under "key" that is handed to askForKey with the
					// device.
					int alreadyUsed = pe.body.getInt("key");
					askForKey(alreadyUsed, device);
					break;
				// Type 6: redraw, report the sent data to the remote module, apply any pending
				// push, and restart the 30 s poll.
				case 6:
					updateUI();
					showBusy(false);
					Networking.IJCReportModuleDatasSent(device);
					if(App.getInstance().pushHasBeenReceived)
					{
						handleDeviceUpdate();
					}
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
					break;
				}
			}		
		}	
	}
}
