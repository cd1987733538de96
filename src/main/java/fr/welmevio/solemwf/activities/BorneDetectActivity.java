/*
 * Runs a module detection session for one device: on first resume it starts detection, shows a
 * progress dialog and arms a two-minute timeout. Device events delivered as ProductEvent drive the
 * rest, turning each detected product into a row bundle, re-polling the status or closing the
 * screen. The user taps rows to toggle a "selected" flag, which shows or hides the send button.
 * Sending associates the first selected serial number. mProductsArray is shared by reference with
 * the list adapter, so rows appear once the views are invalidated.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.CommandeDetection;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BorneDetectActivity extends WFBLActivity {

	/**
	 * True only between onCreate and the first onResume, so any later resume closes the screen
	 * instead of restarting detection.
	 */
	private boolean	fromCreate;

	/**
	 * Both command objects are reused for every request; each call only overwrites their fields
	 * before handing them to the device.
	 */
	private CommandeAssociation mAssociationToDo = new CommandeAssociation();
	private CommandeDetection mDetectionToDo = new CommandeDetection();

	/**
	 * Each Bundle holds "selected", "numeroserie", "nom" and "type" for one detected product.
	 */
	protected ArrayList<Bundle>	mProductsArray,mKnownArray;
	protected ArrayList<String> mSelectedArray;
	protected ListView mSection1List;
	protected TextView mSection1Title;
	protected FloatingActionButton mSendButton;
	protected Section1Adapter	mSection1Adapter;
	protected Handler mTimeoutHandler;
	protected Runnable mTimeoutRunnable;

	/**
	 * Delay in milliseconds before the detection status is polled again after a type 9 event.
	 */
	protected static final int TEMPO_REFRESH_STATUS_DETECT = 5000;
	/**
	 * Result code passed to the caller when no product answers before the timeout fires.
	 */
	public static final int	DETECT_TIMEOUT = 291;
	
	static final int BORNE_ACTIVITY = 4241;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bornedetect_activity);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

		mProductsArray = new ArrayList<Bundle>();
		mKnownArray = new ArrayList<Bundle>();

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		mSection1Title = (TextView) findViewById(R.id.section1title);
		mSection1List = (ListView) findViewById(R.id.section1);

		// The adapter keeps this same list instance, so later adds and clears are what it
		// displays.
		mSection1Adapter = new Section1Adapter(this, R.layout.light_listitem, mProductsArray);

		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
			{
				handleSection1ListClick(position);
			}
		});

		initGUID();

		mTimeoutHandler = new Handler();
		// Fires only if no product is detected within the delay posted in onResume; it hides the
		// dialog and returns DETECT_TIMEOUT.
		mTimeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				showBusy(false);

				setResult(DETECT_TIMEOUT);
				overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
				finish();
			}
		};

		fromCreate = true;

	} // onCreate

	@Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// A resume not preceded by onCreate, such as a return from the background, ends the
		// activity.
		if(!fromCreate) {
			finish();
		} else {
			// When the device is offline nothing starts: no detection, no progress dialog and no
			// timeout.
			if( device.communicationData.isOnline()) {
				mProductsArray.clear();
				mSection1List.invalidateViews();
				LanceDetection();
				showBusy(true);
				// 2*60*1000 gives 120000 ms, so the screen closes after two minutes without a
				// detection.
				mTimeoutHandler.postDelayed(mTimeoutRunnable, 2*60*1000);
			}
		}

		fromCreate = false;
	}

	@Override
	protected void showBusy(boolean doShow) {
		if (doShow) {
			App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.lookingForBatteryModules));
		} else {
			App.getInstance().getInfoManager().hide();
		}
	}

	@Override
	protected void onPause()
	{
		// Detection is stopped only while the device reports it as running. The timeout is
		// cancelled so it cannot finish the activity after it has left the screen.
		if (device.relayScanStatusData.getDetectionEnCours()) {
			StoppeDetection();
		}
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		showBusy(false);

		super.onPause();
	}

	public void updateSendButton() {
		// Rebuilt from scratch on each call, so it always mirrors the current "selected" flags.
		// The 8 is only the initial capacity.
		mSelectedArray = new ArrayList<String>(8);
		for(int i = 0; i < mProductsArray.size(); i++) {
			Bundle productBundle = mProductsArray.get(i);
			if(productBundle.getBoolean("selected", false)) {
				String msnProduitSelected = productBundle.getString("numeroserie");
				mSelectedArray.add(msnProduitSelected);
			}
		}
		if(mSelectedArray.size() > 0) {
			mSendButton.setVisibility(View.VISIBLE);
		} else {
			mSendButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickTransmit(View buttonView) {
		// Nothing is sent when no row is selected.
		if(mSelectedArray.size() > 0) {
			App.getInstance().getInfoManager().showProgress(this);
			Associe();
		}
	}

	@Override
	public void enableView(View view, boolean enable) {
		view.setEnabled(enable);
	}

	public void  handleSection1ListClick(final int position)
	{
		final Bundle productBundle = mProductsArray.get(position);

		final boolean isSelected = productBundle.getBoolean("selected", false);

		// Flipping the flag on the shared bundle is enough; invalidateViews makes getView redraw
		// the checkmark from it.
		productBundle.putBoolean("selected", !isSelected);

		mSection1List.invalidateViews();

		updateSendButton();
	}

	@Override
	protected void fonctionRunnableStatusDetect() {
		EtatDetection();
	}

	protected void LanceDetection() {
		// Category 1 is sent for both starting and stopping, so the stop request targets the same
		// detection.
		mDetectionToDo.mbActiveDetection = true;
		mDetectionToDo.mCategorie = 1;
		device.detectionControl(mDetectionToDo);
	}

	protected void StoppeDetection() {
		mDetectionToDo.mbActiveDetection = false;
		mDetectionToDo.mCategorie = 1;
		device.detectionControl(mDetectionToDo);
	}

	protected void EtatDetection() {
		device.detectionState();
	}

	protected void Associe() {
		mAssociationToDo.mbAssociation = true;
		// Only the first selected serial number is added, even when several rows are selected.
		mAssociationToDo.mTblAssocieDissocie.add(mSelectedArray.get(0));
		device.association(mAssociationToDo);
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		// The adapter reads mProductsArray directly, so notifying it refreshes the rows from the
		// current bundles.
		mSection1Adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onProductEvent(ProductEvent event) {

		super.onProductEvent(event);

		// Events arriving while paused, or concerning another device, are ignored.
		if (!isResumed || !event.product.equals(device))
			return;

		switch (event.type) {
			// Ends the session: it cancels the timeout and, if a push was received, refreshes the
			// device before finishing.
			case 1: {
				showBusy(false);
				SoundPlayer.getInstance().playSound(false);
				mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
				if (App.getInstance().pushHasBeenReceived)
					handleDeviceUpdate();
				finish();
				break;
			}
			case 9:
				// Poll the detection status again later
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, TEMPO_REFRESH_STATUS_DETECT);
				break;
			case 10:

				// A type 10 event adds a row only when the status reports a detected product. Each
				// such event appends a new bundle, even for an already listed serial number.
				if (device.relayScanStatusData.estProduitDetecte()) {

					SoundPlayer.getInstance().playSound(true);
					App.getInstance().getInfoManager().hide();

					mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

					// Add to product array
					mSection1Title.setVisibility(View.VISIBLE);
					final Bundle productBundle = new Bundle();
					productBundle.putBoolean("selected", false);
					productBundle.putString("numeroserie", device.relayScanStatusData.getDetectedMSN());
					productBundle.putString("nom", device.relayScanStatusData.getDetectedNom());
					productBundle.putString("type", device.relayScanStatusData.getDetectedType());
					mProductsArray.add(productBundle);

					mSection1List.invalidateViews();

					mSection1List.setEnabled(true);

				}
				break;
			// Refreshes the device inventory and closes the screen.
			case 4: {
				device.handleInventoryUpdate();
				SoundPlayer.getInstance().playSound(true);
				finish();
				break;
			}
		}
	}

	/**
	 * Backed by a list of Bundles rather than Strings, so getCount and getView are overridden. The
	 * base adapter's own item list stays empty.
	 */
	protected class Section1Adapter extends ArrayAdapter<String>
	{
		private	Context	mContext;
		private ArrayList<Bundle> mProducts;
		private int textColor;

		public Section1Adapter(final Context c, final int res, final ArrayList<Bundle> products)
		{
			super(c, res);
			mContext = c;
			textColor = Color.BLACK;
			mProducts = products;
		}

		@Override
		public int getCount()
		{
			// The row count comes from the shared list, so rows appear as soon as the activity
			// adds bundles to it.
			return mProducts.size();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final Holder	holder;

			// Views are built only for new rows; recycled rows reuse the Holder stored in their
			// tag.
			if (convertView == null)
			{
				final LayoutInflater	li = ((Activity) mContext).getLayoutInflater();

				holder = new Holder();

				convertView = li.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);

				holder.ivAlert.setImageResource(R.drawable.tooldone);
				// mutate() gives this row its own drawable state, so the green tint does not
				// change other users of the same icon.
				holder.ivAlert.getDrawable().mutate();
				holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

				convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);

				holder.tvTitle.setTextColor(textColor);
				holder.ivProduct.setVisibility(View.GONE);

				convertView.setTag(holder);
			}
			else
				holder = (Holder) convertView.getTag();

			holder.tvTitle.setTextColor(textColor);

			holder.tvTitle.setText(mProducts.get(position).getString("nom"));

			// INVISIBLE rather than GONE keeps the checkmark's space, so titles stay aligned
			// whether or not a row is selected.
			if(mProducts.get(position).getBoolean("selected", false))
				holder.ivAlert.setVisibility(View.VISIBLE);
			else
				holder.ivAlert.setVisibility(View.INVISIBLE);

			return convertView;
		}

		private class Holder
		{
			ImageView	ivProduct;
			ImageView	ivAlert;
			TextView	tvTitle;
		}
	}

}
