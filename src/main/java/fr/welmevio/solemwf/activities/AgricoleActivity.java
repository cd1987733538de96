/*
 * Runs the main screen for an agricultural irrigation product. It shows the watering state of each
 * station, the configured sensor inputs and the connection indicators, and it sends edited
 * settings to the device. Three copies of the data are compared: the live device, the editable
 * cache from DataManager.getDeviceCache, and an optional backup from getLastDevice. The comparison
 * decides the status text, whether the send button shows, and what is saved or uploaded. Device
 * replies arrive as ProductEvent messages, are merged into the cache, and end in updateUI. Opening
 * a child screen sets mLaunched, so the next onResume reconciles edits instead of re-reading the
 * device.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Specific activity for agricultural modules and controllers - main display screen
 */
public class AgricoleActivity extends WFBLActivity {

	/**
	 * Opens the station detail screen for the given station index. mLaunched is set first so that
	 * the next onResume merges the station's edits rather than reading the device again.
	 */
	private void handleSection1ListClick(int pStationNumber) {
		Intent iLaunchAgricoleOption = new Intent(this, AgricoleStationActivity.class);
		iLaunchAgricoleOption.putExtra("fr.welmevio.solemwf.numStation", pStationNumber);
		mLaunched = LAUNCHED_STATION;
		startActivity(iLaunchAgricoleOption);
		this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * List adapter with one row per output station. Its row count comes from the product's output
	 * count, not from the ArrayAdapter's own items, so rows appear without any strings being
	 * added.
	 */
	protected class Section1Adapter extends ArrayAdapter<String> {
		private Context mContext;
		/**
		 * Title text colour, applied once when a row is first inflated; it starts as black.
		 */
		private int mColor;
		private Product mProduct;

		public Section1Adapter(Context pContext, int pViewResourceId, Product pProduct) {
			super(pContext, pViewResourceId);
			mContext = pContext;
			mColor = Color.BLACK;
			mProduct = pProduct;
		}

		/**
		 * Swaps in a newer product snapshot and asks the list to redraw every row from it.
		 */
		public void setProduct(Product pProduct) {
			mProduct = pProduct;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mProduct.manufacturerData.getNbOut());
		}

		/**
		 * Builds one station row, choosing icons and text by priority. An off state wins first,
		 * then a running program with time remaining, and otherwise the row is idle with grey
		 * icons and no info text. Every branch sets both icons, so a recycled row never keeps a
		 * stale image.
		 */
		@Override
		public View getView(final int pPosition, View pBuffer, ViewGroup pParent) {
			View rowView;
			Holder lHolder;
			// Only a newly inflated row looks up its children and hides its alert icon and info
			// line. A recycled row takes its Holder back from the tag instead.
			if (pBuffer == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				lHolder = new Holder();
				rowView = inflater.inflate(R.layout.agricole_listitem, pParent, false);
				lHolder.ivProduct1 = (ImageView) rowView.findViewById(R.id.productImageView1);
				lHolder.ivProduct2 = (ImageView) rowView.findViewById(R.id.productImageView2);
				lHolder.ivAlert = (ImageView) rowView.findViewById(R.id.alertImageView);
				lHolder.tvTitle = (TextView) rowView.findViewById(R.id.titleTextView);
				lHolder.tvInfo = (TextView) rowView.findViewById(R.id.infoTextView);
				lHolder.ivAlert.setVisibility(View.GONE);
				lHolder.tvInfo.setVisibility(View.GONE);
				lHolder.tvTitle.setTextColor(mColor);
				rowView.setTag(lHolder);
			}
			else {
				rowView = pBuffer;
				lHolder = (Holder) rowView.getTag();
			}

			// Status values are read from mProduct at this row's position: the state, the
			// remaining time in seconds and the off state. The sensor alert is one flag shared by
			// all rows.
			int lState = mProduct.agriculturalStatusData.getState(pPosition);
			int lDureeBrute = mProduct.agriculturalStatusData.getDureeRestante(pPosition);
			int lOffState = mProduct.agriculturalStatusData.getOffState(pPosition);
			boolean lSensorAlert = mProduct.agriculturalStatusData.getSensorAlert();

			// The title comes from the cached device's program list, using the same position as
			// the status values.
			lHolder.tvTitle.setText(DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[pPosition].getName());
			StringBuffer lBuffer = new StringBuffer();

			// A positive off state means the station is suspended. A value of 1 appends the today
			// string and 2 appends the today-and-tomorrow string. 0xFF appends nothing beyond off,
			// and any other value N appends N and the days string, so 3 gives off 3 plus days.
			if (lOffState > 0) {
				lBuffer.append(getString(R.string.off));
				if (lOffState != 0xFF) {
					if (lOffState == 1) {
						lBuffer.append(" - ");
						lBuffer.append(getString(R.string.today));
					}
					else if (lOffState == 2) {
						lBuffer.append(" - ");
						lBuffer.append(getString(R.string.todayAndTomorrow));
					}
					else {
						lBuffer.append(" " + String.valueOf(lOffState) + " ");
						lBuffer.append(getString(R.string.jours));
					}
				}
				lHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecross));
				// mutate gives this row its own drawable state, so the colour filter does not tint
				// other views that loaded the same resource.
				lHolder.ivProduct1.getDrawable().mutate();
				lHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
				lHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.cross_alone));
				lHolder.ivProduct2.getDrawable().mutate();
				lHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			else if ((lDureeBrute > 0) && (lState != 0)) {
				// A partial minute is rounded up. For example, 3725 s has a remainder of 5 and
				// becomes 3785, which gives 1 hour and (3785 − 3600) / 60 = 3 minutes, shown as
				// 01:03. An exact 3600 s stays 01:00. Hours do not wrap, so 90000 s shows 25:00.
				if ((lDureeBrute % 60) != 0) {
					lDureeBrute += 60;
				}
				int lHeures = lDureeBrute / 3600;
				int lMinutes = (lDureeBrute - lHeures * 3600) / 60;

				// State 1 is shown as manual watering with hand icons. Any other non-zero state is
				// shown either as blocked by the rain sensor or as programmed watering.
				if (lState == 1) {
					lHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonehand));
					lHolder.ivProduct1.getDrawable().mutate();
					lHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
					lHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.hand_alone));
					lHolder.ivProduct2.getDrawable().mutate();
					lHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
					lBuffer.append(String.format("%s", getString(R.string.manuel)));
					lBuffer.append(String.format(Locale.FRANCE, " %02d:%02d", lHeures, lMinutes));
				}
				else {
					// A sensor alert blocks this station only if its output is set to use the
					// sensor. Such a row shows the off icons and the rain-sensor text even though
					// time remains.
					if (lSensorAlert && mProduct.outputs.get(pPosition).getUseSensor()) {
						lHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecross));
						lHolder.ivProduct1.getDrawable().mutate();
						lHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.cross_alone));
						lHolder.ivProduct2.getDrawable().mutate();
						lHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lBuffer.append(getString(R.string.off));
						lBuffer.append(String.format(" %s", getString(R.string.rainSensor)));
					}
					else {
						lHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_aloneprog));
						lHolder.ivProduct1.getDrawable().mutate();
						lHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.prog_alone));
						lHolder.ivProduct2.getDrawable().mutate();
						lHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lBuffer.append(String.format("%s", getString(R.string.stationWatering)));
						lBuffer.append(String.format(Locale.FRANCE, " %02d:%02d", lHeures, lMinutes));
					}
				}
			}
			else {
				// An idle or unknown state gets two grey icons and no text, so the info line is
				// hidden below.
				lHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
				lHolder.ivProduct1.getDrawable().mutate();
				lHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
				lHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
				lHolder.ivProduct2.getDrawable().mutate();
				lHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}

			// When no text was built, the info line is hidden and the row shows only its title.
			if (lBuffer.length() > 0) {
				lHolder.tvInfo.setText(lBuffer);
				lHolder.tvInfo.setVisibility(View.VISIBLE);
			}
			else {
				lHolder.tvInfo.setVisibility(View.GONE);
			}

			return rowView;
		}

		/**
		 * Keeps the row's child views in the row tag, so getView avoids repeated findViewById
		 * calls on recycled rows.
		 */
		private class Holder {
			ImageView ivAlert;
			ImageView ivProduct1;
			ImageView ivProduct2;
			TextView tvTitle;
			TextView tvInfo;
		}
	}

	/**
	 * The alerts dialog currently on screen, if any. showAlertsPopupIfNeeded dismisses it before
	 * showing a new one, so alerts dialogs do not stack.
	 */
	protected AlertDialog alertsPopup;

	private ImageView mAlertImageView;
	private ImageView mDialogTimeImageView;
	private ImageView mRssiImageView;
	private ImageView mBatteryImageView;

	/**
	 * Shown only while the cache holds changes that differ from the device; see updateSendButton.
	 */
	private FloatingActionButton mSendButton;
	private RecyclerView recyclerView;
	protected SwipeRefreshLayout swipeLayout;
	private AgriRecyclerViewAdapter recyclerViewAdapter;

	// Constants for activity launch origin
	private static final int LAUNCHED_NONE = 0;
	/**
	 * Codes stored in mLaunched naming which child screen was opened. onResume only checks whether
	 * the value differs from LAUNCHED_NONE.
	 */
	private static final int LAUNCHED_INFO = 1;
	private static final int LAUNCHED_STATION = 2;
	private static final int LAUNCHED_INPUT = 3;

	public static final int AGRICOLE_ACTIVITY = 4344;
	/**
	 * Set just before a child screen is launched. It is reset in onResume, in onCreate, and for
	 * one result code in onActivityResult. A non-none value makes onResume merge the child's edits
	 * instead of reading the device.
	 */
	private int mLaunched;

	/**
	 * Reset to false each time the screen is created.
	 */
	protected boolean mBatteryReported;

	/**
	 * Builds the layout, the banner, the sectioned station list and pull-to-refresh, then shows
	 * the current connection state. No device request is sent here; onResume chooses between
	 * reading the device and merging edits.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.agricole_activity);

		Toolbar abToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(abToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// The toolbar's up arrow behaves like the back key.
		abToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mLaunched = LAUNCHED_NONE;
		mBatteryReported = false;
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		// Hidden until updateSendButton finds changes to send.
		mSendButton.setVisibility(View.GONE);

		// The banner bitmap is requested at screen width and a third of screen height, for example
		// 1080 × 640 on a 1080 × 1920 display.
		Display lDisplay = getWindowManager().getDefaultDisplay();
		Point lDisplaySize = new Point();
		lDisplay.getSize(lDisplaySize);
		int lLargeur = lDisplaySize.x;
		int lHauteur = lDisplaySize.y / 3;
		((ImageView) findViewById(R.id.banner)).setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner_agri, lLargeur, lHauteur));
		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mDialogTimeImageView = (ImageView) findViewById(R.id.dialogTimeImageView);
		// Tapping the dialog-time icon opens the details popup for the link status that
		// updateLoRaStatus draws into it.
		mDialogTimeImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogTimeStatusDetailsPopup();
			}
		});

		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// The adapter is built from the cache, so the list shows edits that have not yet been sent
		// to the device.
		recyclerViewAdapter = new AgriRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		// Sets divider spacing per row. A header row of an AgriSection gets no offset, footer rows
		// get none either, and every other row gets the default divider offset.
		recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Item view type 0 is a header
				if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 0) {
					if (recyclerViewAdapter.getSectionForPosition(parent.getChildAdapterPosition(view)) instanceof AgriSection) {
						return; // No divider in this case
					}
				}
				// Item view type 1 is a footer
				if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
					// Check here to prevent dividers on footers
					super.getItemOffsets(outRect, view, parent, state);
				}
			}
		});
		// Pulling down runs the same refresh as a manual request, and onClickRefresh stops the
		// spinner itself.
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onClickRefresh(null);
			}
		});
		// Configure the refreshing colors
		swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

		// Shows the product photo beside the name.
		initGUID();

		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);

		// Fills the signal, battery, alert and status indicators from whatever device data is
		// already present.
		updateState();
	}

	/**
	 * Inflates the info menu and tints its icon. mutate keeps the tint from affecting other uses
	 * of the same icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		final MenuItem infoMenuItem = menu.findItem(R.id.info);

		Drawable drawable = infoMenuItem.getIcon();
		drawable.mutate();
		drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lResult;
		// The info item goes through onClickInfo so that mLaunched is set. Other items, including
		// home, fall through to the parent class.
		if (item.getItemId() == R.id.info) {
			onClickInfo(null);
			lResult = true;
		}
		else {
			lResult = super.onOptionsItemSelected(item);
		}
		return lResult;
	}

	/**
	 * Refreshes the header name from the cache and shows the device photo.
	 */
	@Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		ImageView lIV = (ImageView) findViewById(R.id.productImageView);
		lIV.setImageDrawable(device.getPhoto(false));
	}

	// Lifecycle management
	@Override
	public void onResume() {
		// There are three paths. If a skip is pending, the flag is cleared and nothing else
		// happens. On return from a child screen, edits are merged without reading the device.
		// Otherwise the device is polled if it was already read, or read for the first time
		// through initialChoice.
		super.onResume();
		// onActivityResult sets skipOnResume when it launches the firmware update screen, so this
		// resume does no work.
		if (skipOnResume) {
			skipOnResume = false;
			return;
		}
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		// Back from a station, info or input screen: apply any pushed update, save or upload the
		// cache edits through checkDifferences, then redraw everything.
		if (mLaunched != LAUNCHED_NONE) {
			mLaunched = LAUNCHED_NONE;
			if (App.getInstance().pushHasBeenReceived) {
				handleDeviceUpdate();
			}
			checkDifferences();
			recyclerViewAdapter.update();
			mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
			updateSendButton();
			updateState();
		}
		else {
			// If the device was already read, only its status is polled. The demo device fakes a
			// two-second exchange instead.
			if (hasBeenRead) {
				if (App.getInstance().pushHasBeenReceived) {
					handleDeviceUpdate();
				}
				if (device.isDemo()) {
					emulateCommunication(2000, null);
				}
				else {
					requestStatus();
				}
			}
			else {
				// First read. If a saved backup exists, it is kept and initialChoice is told so.
				// Otherwise the stale cached copy is dropped before reading.
				if (DataManager.getInstance().getLastDevice(device) != null) {
					initialChoice(true);
				}
				else {
					DataManager.getInstance().dropCurrent(device);
					initialChoice(false);
				}
			}
		}
	}

	/**
	 * Compares the editable cache with the device and with the backup. If the cache differs from
	 * the device in configuration or programming, it is saved as current; otherwise the saved
	 * current copy is dropped. Configuration and programming are then each compared with the
	 * backup, or with the device when there is no backup, and each part that differs is uploaded
	 * to the server.
	 */
	@Override
	protected void checkDifferences() {
		super.checkDifferences();
		boolean lCurrentConfigurationDiff = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
		boolean lCurrentDiff = lCurrentConfigurationDiff || DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);

		boolean lLastConfigurationDiff;
		boolean lLastProgrammingDiff;

		if (DataManager.getInstance().getLastDevice(device) != null) {
			lLastConfigurationDiff = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
			lLastProgrammingDiff = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(DataManager.getInstance().getLastDevice(device));
		}
		else {
			lLastConfigurationDiff = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
			lLastProgrammingDiff = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
		}

		if (lCurrentDiff == true) {
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		}
		else {
			DataManager.getInstance().dropCurrent(device);
		}

		// If something has been modified manually, send the update
		if (lLastConfigurationDiff == true) {
			Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
		}
		if (lLastProgrammingDiff == true) {
			Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
		}
	}

	/**
	 * An offline device is just redrawn from cached data. An online one shows the busy indicator
	 * and requests identification, or fakes it for the demo device.
	 */
	@Override
	protected void initialChoice(boolean pHasLastVersion) {
		if (device.communicationData.isOnline() == false) {
			updateUI();
		}
		else {
			showBusy(true);
			if (device.isDemo()) {
				emulateCommunication(2000, null);
			}
			else {
				requestInfo();
			}
		}
	}

	/**
	 * Refreshes the connection indicators and the status line. The status text defaults to
	 * synchroOK. For an asynchronously accessed device it comes from Utilitaires.ChaineStatut.
	 * Otherwise it becomes newProgrammingToSend when the cache's program or name differs from the
	 * device's.
	 */
	protected void updateState() {
		if (mRssiImageView != null) {
			updateRssiImage(device, mRssiImageView);
		}

		if (mBatteryImageView != null) {
			updateBatteryImage(device, mBatteryImageView);

		}

		if (device.inputsData != null) {
			// The alert icon is updated only when the first input is a rain sensor; otherwise it
			// keeps its previous state.
			if (device.inputsData.mInputs[0].getType() == Input.SensorType.rainSensor) {
				updateValveSensorTimeAlert(device, mAlertImageView);
			}
		}
		updateLoRaStatus(device, mDialogTimeImageView);

		String lStatus = getString(R.string.synchroOK);
		if (device.isAsynchronouslyAccessed() == true) {
			lStatus = Utilitaires.ChaineStatut(device);
		}
		else {
			if (device.agriculturalData.isProgramDifferent(DataManager.getInstance().getDeviceCache(device).agriculturalData) == true) {
				lStatus = getString(R.string.newProgrammingToSend);
			}
			else if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName()) == true) {
				lStatus = getString(R.string.newProgrammingToSend);
			}
		}

		// Pending callbacks are removed first, so repeated calls leave a single scheduled
		// status-text update, 1.5 s after the latest call.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(lStatus);
		updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500); // Run after 1.5s

		// A battery-powered device gets its battery checked on every state refresh.
		if (device.isBattery() == true) {
			checkBattery();
		}
	}

	/**
	 * Handles a manual or pull-to-refresh status request. It does nothing while the screen is not
	 * resumed. Otherwise it cancels the pending 30-second automatic poll, sends nothing while the
	 * device is offline, and stops the swipe spinner in every resumed case.
	 */
	public void onClickRefresh(View pView) {
		if (isResumed != true) {
			return;
		}
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		if (device.communicationData.isOnline() == true) {
			if (device.isDemo() == true) {
				emulateCommunication(2000, null);
			}
			else {
				requestStatus();
			}
		}
		swipeLayout.setRefreshing(false);
	}

	/**
	 * Sends the cache to the device. The button is disabled first so a second tap cannot start
	 * another send; updateSendButton enables it again. The cache must pass checkConsistencyBrumi,
	 * where an empty report means no error. Then, if the power-use warning is enabled and the
	 * program triggers it, the user confirms in a popup; otherwise the write starts at once.
	 */
	@Override
	public void onClickTransmit(View pView) {
		enableView(mSendButton, false);
		String lErrorReport = Utilitaires.checkConsistencyBrumi(DataManager.getInstance().getDeviceCache(device));
		if (lErrorReport.length() == 0) {
			if (DataManager.getInstance().getPowerHungryAlertPreference(device) && DataManager.getInstance().getDeviceCache(device).agriculturalData.checkConsoPile() == true) {
				showConsoPilePopup();
			}
			else {
				// After a two-second fake exchange, the demo device receives the cache's fields
				// and the success sound plays.
				if (device.isDemo()) {
					emulateCommunication(2000, new Runnable() {
						@Override
						public void run() {
							DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device); // Copy all fields from cache to device
							SoundPlayer.getInstance().playSound(true); // Confirm the success

						}
					});
				}
				else {
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					// If the device has been renamed, nameRequest is sent; if the name is
					// unchanged, configRequest is sent directly.
					if (device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()) == false) {
						nameRequest();
					}
					else {
						configRequest();
					}
				}
			}

		}
		else {
			// Shows the error report. Its OK button recomputes the send button and status, which
			// enables the send button again when changes remain and the device is online.
			Builder lAlertDialogBuilder = new AlertDialog.Builder(this);
			lAlertDialogBuilder.setMessage(lErrorReport);
			lAlertDialogBuilder.setTitle(R.string.erreurspgm);
			lAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog, int pWhich) {
					updateSendButton();
					updateState();
				}
			});
			AlertDialog lDialog = lAlertDialogBuilder.show();
			lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}

	/**
	 * Warns that the program uses a lot of battery before sending. If the do-not-show-again box is
	 * ticked, the warning preference is turned off whichever button is pressed. Send repeats the
	 * demo or name/configuration path of onClickTransmit. Cancel only recomputes the send button,
	 * which onClickTransmit had disabled.
	 */
	private void showConsoPilePopup() {
		Builder lConsoPileArlertDialogBuilder = new AlertDialog.Builder(mThisActivity);
		// A throwaway parent lets the inflater apply the layout's parameters, while attachToRoot
		// set to false keeps the view from being attached to it.
		ViewGroup nullParent = new LinearLayout(mThisActivity);
		View lAlertView = getLayoutInflater().inflate(R.layout.checkbox_dialog, nullParent, false);
		lConsoPileArlertDialogBuilder.setView(lAlertView);

		ImageView lProductImageView = (ImageView) lAlertView.findViewById(R.id.productImageView);
		TextView lTitleTextView = (TextView) lAlertView.findViewById(R.id.titleTextView);
		TextView lInfoTextView = (TextView) lAlertView.findViewById(R.id.infoTextView);
		final CheckBox lCheckBox = (CheckBox) lAlertView.findViewById(R.id.checkBox);

		lTitleTextView.setText(getString(R.string.consoPileTitle));
		lInfoTextView.setText(getString(R.string.consoPileInfo));

		Drawable lProductImage1 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out1);
		lProductImage1.mutate();
		lProductImage1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
		Drawable lProductImage2 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out2);
		lProductImage2.mutate();
		lProductImage2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

		// Stacks the two tinted pictures, with the second drawn over the first.
		LayerDrawable lLayerDrawable = new LayerDrawable(new Drawable[] {
			lProductImage1,
			lProductImage2 });
		lProductImageView.setImageDrawable(lLayerDrawable);

		lCheckBox.setText(getString(R.string.doNotShowAgain));
		lCheckBox.setChecked(false);
		// Converts 16 dp to pixels with rounding: 32 px at density 2.0 and 24 px at density 1.5.
		int lPaddingPixel = 16;
		float lDensity = getResources().getDisplayMetrics().density;
		int lPaddingDp = (int) (lPaddingPixel * lDensity + 0.5f);
		lCheckBox.setPadding(0, lPaddingDp, 0, lPaddingDp);

		lConsoPileArlertDialogBuilder.setPositiveButton(R.string.Envoyer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (lCheckBox.isChecked() == true) {
					DataManager.getInstance().setPowerHungryAlertPreference(device, false);
				}
				if (device.isDemo()) {
					emulateCommunication(2000, new Runnable() {
						@Override
						public void run() {
							DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device); // Copy all fields from cache to device
							SoundPlayer.getInstance().playSound(true); // Confirm the success
						}
					});
				}
				else {
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					if (device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()) == false) {
						nameRequest();
					}
					else {
						configRequest();
					}
				}
			}
		});
		lConsoPileArlertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (lCheckBox.isChecked() == true) {
					DataManager.getInstance().setPowerHungryAlertPreference(device, false);
				}
				updateSendButton();
			}
		});

		AlertDialog lPopup = lConsoPileArlertDialogBuilder.show();
		lPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
		lPopup.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
	}

	public void onClickInfo(View pView) {
		mLaunched = LAUNCHED_INFO; // Remembered for the next onResume
		clickInfo();
	}

	/**
	 * Handles results from screens started for a result. Code 2 redraws on success. Code 4041 with
	 * result 1 launches the firmware update screen and skips the next onResume. Code 4641 on
	 * success clears the read flags and the cached current copy, so the next onResume reads the
	 * device afresh through initialChoice. On failure the device is marked offline.
	 */
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		switch (pRequestCode) {
			case 2: {
				if (pResultCode == RESULT_OK) {
					updateUI();
				}
			}
				break;
			case 4041: {
				if (pResultCode == 1) {
					skipOnResume = true;
					launchBleDfuActivity(device); // Go the DFU screen
				}
			}
				break;
			case 4641: {
				if (pResultCode == Activity.RESULT_OK) {
					// Force a fresh read of the device
					mLaunched = LAUNCHED_NONE;
					DataManager.getInstance().dropCurrent(device);
					hasBeenRead = false;
					isFirstStatus = true;
				}
				else {
					SoundPlayer.getInstance().playSound(false);
					device.communicationData.setOffLine();
					updateUI();
				}
				break;
			}
		}

	}

	/**
	 * The condition groups as async || (no programming difference && no configuration difference).
	 * The button is invisible for an asynchronously accessed device or when the cache matches the
	 * device. Otherwise it is visible, and enabled only while the device is online. An invisible
	 * button keeps whatever enabled state it had.
	 */
	protected void updateSendButton() {
		// Convert boolean to visibility
		int lVisibility;
		if ((device.isAsynchronouslyAccessed() == true) || (device.isProgrammingDifferent(DataManager.getInstance().getDeviceCache(device)) == false) && (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)) == false)) {
			lVisibility = View.INVISIBLE;
		}
		else {
			lVisibility = View.VISIBLE;
		}
		mSendButton.setVisibility(lVisibility);

		if (lVisibility == View.VISIBLE) {
			if (device.communicationData.isOnline()) {
				enableView(mSendButton, true);
			}
			else {
				enableView(mSendButton, false);
			}
		}
	}

	/**
	 * Periodic status detection polls through requestStatus, which also handles the asynchronous
	 * and offline cases.
	 */
	@Override
	protected void fonctionRunnableStatusDetect() {
		requestStatus();
	}

	@Override
	public void enableView(View pView, boolean pIsEnabled) {
		pView.setEnabled(pIsEnabled);
	}

	// Product management -------------------------------

	protected void configRequest() {
		// Writes the cached configuration directly to the device. For an asynchronously accessed
		// device nothing is sent and no busy indicator appears.
		if (device.isAsynchronouslyAccessed() == false) {
			showBusy(true);
			device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
		}
	}

	/**
	 * A direct device gets an identification request; an asynchronously accessed one is read from
	 * the server instead.
	 */
	protected void requestInfo() {
		if (device.isAsynchronouslyAccessed() == false) {
			showBusy(true);
			device.identification();
		}
		else {
			asynchronousRead();
		}
	}

	/**
	 * Sends only the cached name. Like configRequest, it does nothing for an asynchronously
	 * accessed device.
	 */
	protected void nameRequest() {
		if (device.isAsynchronouslyAccessed() == false) {
			showBusy(true);
			device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		}
	}

	/**
	 * A direct device is polled only while online. An asynchronously accessed device always goes
	 * to the server read, whatever its online flag says.
	 */
	protected void requestStatus() {
		if (device.isAsynchronouslyAccessed() == false) {
			if (device.communicationData.isOnline() == true) {
				showBusy(true);
				device.readState();
			}
		}
		else {
			asynchronousRead();
		}
	}

	/**
	 * Reads the configuration directly, without checking the access mode or the online state.
	 */
	protected void requestRead() {
		showBusy(true);
		device.readConfiguration();
	}

	/**
	 * Chains two server calls: first the module data, then its alerts. Only when both succeed is
	 * the UI redrawn, the busy indicator cleared and the alerts popup considered. If either call
	 * fails, the no-internet popup appears and the screen is redrawn from the data already held.
	 */
	private void asynchronousRead() {
		showBusy(true);
		Networking.getModule(device, new Runnable() {
			@Override
			public void run() {
				Networking.getModuleAlerts(device, false, new Runnable() {
					@Override
					public void run() {
						updateUI();
						showBusy(false);
						showAlertsPopupIfNeeded();
					}
				}, new Runnable() {
					@Override
					public void run() {
						App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
						updateUI();
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
				updateUI();
			}
		});
	}

	/**
	 * Redraws everything from the cache and the device: the header name, the station and sensor
	 * list, the send button and the status line.
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		recyclerViewAdapter.update();
		updateSendButton();
		updateState();
	}

	/**
	 * Handles device messages only while the screen is resumed and only for this device. Type 1 is
	 * a timeout, 3 an identification, 4 a status reply, 6 a finished configuration write and 2 a
	 * password request. The parent class handles every event first, and this class ignores other
	 * types.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent pEvent) {
		super.onProductEvent(pEvent);

		if ((isResumed == false) || pEvent.product.equals(device) == false) {
			return;
		}
		switch (pEvent.type) {
			case 1: { // Timeout of communication
				SoundPlayer.getInstance().playSound(false); // Tell the user
				showBusy(false); // Regain the GUI
				// mWarningTold limits the lost-connection message to one showing while the flag
				// stays set.
				if (mWarningTold == false) {
					App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
					mWarningTold = true;
				}
				if (App.getInstance().pushHasBeenReceived) {
					handleDeviceUpdate();
				}
				updateUI();
			}
				break;
			case 3: { // Module has received an identification
				onProductIdentification();
			}
				break;
			case 4: { // Module has given its status
				// Add a backup of previous configuration before getting the latest
				if (isFirstStatus) {
					// This runs only on the first status after a read, and it rebuilds the cache.
					// With a backup, the backup's fields go into the cache and the fresh device
					// status is copied on top, so edits made earlier survive. Without a backup,
					// the device's fields go into the cache. If the cache had a different name or
					// program and neither part of the device is marked newly created, a server
					// backup is made before syncing.
					checkProductUpdate(device);
					boolean lIdenticalToBackup = false;
					if (DataManager.getInstance().getLastDevice(device) != null) {
						// Identical means the device's name matches the backup's name and the
						// device's program matches the cache's program. The value stays false when
						// there is no backup.
						lIdenticalToBackup = (!device.generalData.isNameDifferent(DataManager.getInstance().getLastDevice(device).generalData.getName())) && (!device.agriculturalData.isProgramDifferent(DataManager.getInstance().getDeviceCache(device).agriculturalData));
					}

					if (DataManager.getInstance().getLastDevice(device) != null) {
						DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
						device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
						DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
						IJCSyncAfterRead(lIdenticalToBackup);
					}
					else {
						// The difference is measured before the device's fields overwrite the
						// cache.
						boolean lDifference = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
						lDifference = DataManager.getInstance().getDeviceCache(device).agriculturalData.isProgramDifferent(device.agriculturalData) || lDifference;
						device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
						device.copyStatusTo(DataManager.getInstance().getDeviceCache(device)); // Merging device with local cache

						if ((lDifference == true) && (device.generalData.isJustCreated() == false) && (device.agriculturalData.isJustCreated() == false)) { // Saving
							final boolean lLastIsIdentical = lIdenticalToBackup;
							Networking.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
								@Override
								public void run() {
									device.generalData.setJustCreated(true);
									device.agriculturalData.setJustCreated(true);
									IJCSyncAfterRead(lLastIsIdentical);
								}
							}, null);
						}
						else {
							IJCSyncAfterRead(lIdenticalToBackup);
						}
					}
				}
				// These flags make later status events skip the rebuild and make onResume poll
				// instead of reading the device again.
				isFirstStatus = false;
				hasBeenRead = true;
				updateUI();
				// Status is reported to the server after the redraw. showAlertsPopupIfNeeded may
				// then schedule the next poll 30 seconds later.
				Networking.updateIJCModuleStatus(device);
				showBusy(false);
				showAlertsPopupIfNeeded();
			}
				break;
			// After a write, the server is told which module and program data were sent, and a
			// status poll is scheduled 30 seconds later.
			case 6: { // Configuration has been written
				showBusy(false);
				updateUI();
				// Report the sent data to the server
				Networking.IJCReportModuleDatasSent(device);
				Networking.IJCReportProgramsDatasSent(device);
				if (App.getInstance().pushHasBeenReceived) {
					handleDeviceUpdate();
				}
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000); // After 30 seconds, try a communication

			}
				break;
			case 2: { // Module asks for a password
				askForKey(pEvent.body.getInt("key"), device);
			}
				break;
		}
	}

	/**
	 * Handles a row click from AgriSection. It does nothing without a device; otherwise it opens
	 * the station screen with the station index and sets mLaunched for the next onResume.
	 */
	public void handleAgriSectionListClick(int pItemNumber) {
		if (device != null) {
			Intent iLaunchAgricoleOption = new Intent(this, AgricoleStationActivity.class);
			iLaunchAgricoleOption.putExtra("fr.welmevio.solemwf.numStation", pItemNumber);
			mLaunched = LAUNCHED_STATION;
			startActivity(iLaunchAgricoleOption);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * Receives the real input index, not the list position, because InputsSection skips undefined
	 * inputs when it numbers its rows.
	 */
	public void handleInputsSectionListClick(int pItemNumber) {
		Intent iLaunchSensorOption = new Intent();
		iLaunchSensorOption.setClass(this, SensorInputDataCollectionActivity.class);
		iLaunchSensorOption.putExtra("fr.welmevio.solemwf.input", pItemNumber);
		mLaunched = LAUNCHED_INPUT;
		startActivity(iLaunchSensorOption);
		this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	/**
	 * Adding a sensor requires a non-empty user token; without one, the account-connection popup
	 * is shown. Position 0 opens the sensor type picker for input 0.
	 */
	public void handleAddSensorSectionListClick(int pItemNumber) {
		if (!App.getInstance().getUserToken().isEmpty() == true) {
			Intent iLaunchSensorOption = new Intent();
			if (pItemNumber == 0) {
				iLaunchSensorOption.setClass(this, GenericSensorTypesActivity.class);
				iLaunchSensorOption.putExtra("fr.welmevio.solemwf.input", 0);
			}
			mLaunched = LAUNCHED_INPUT;
			startActivity(iLaunchSensorOption);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

		}
		else {
			showAccountConnexionRequiredPopup();
		}
	}

	/**
	 * Shows at most one alerts dialog, checking output station anomalies first and input alerts
	 * second. When neither exists and the device is not battery-powered, the next status poll is
	 * scheduled 30 seconds later. A battery device, or a call that shows a dialog, schedules no
	 * automatic poll here.
	 */
	protected void showAlertsPopupIfNeeded() {
		if ((device.irrigationStatusData != null) && (device.irrigationStatusData.hasAnomaly() == true)) {
			String lStationsString = "";
			// Builds a one-based list of stations. For example, anomalies at indexes 0 and 2 give
			// "1, 3". For product type 18 the loop stops at the first anomaly, giving "1".
			for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
				if (device.irrigationStatusData.getStationAnomaly(i)) {
					if (!lStationsString.isEmpty()) {
						lStationsString += ", ";
					}
					lStationsString += String.valueOf(i + 1);
					if (device.manufacturerData.getType() == 18) {
						// Only the first faulty station is reported for this product type
						break;
					}
				}
			}
			// The message is the station string, the station list and the endefaut string,
			// separated by spaces.
			String lAlertMessage = String.format(Locale.FRANCE, "%s %s %s", getString(R.string.station), lStationsString, getString(R.string.endefaut));

			Builder lAlertArlertDialogBuilder = new AlertDialog.Builder(this);
			lAlertArlertDialogBuilder.setTitle(getString(R.string.outputsAlerts));
			lAlertArlertDialogBuilder.setMessage(lAlertMessage);
			lAlertArlertDialogBuilder.setCancelable(false);
			// Confirming first cancels the pending automatic poll, then acknowledges the alerts.
			// On the server path, a successful acknowledgement reads the device again through
			// requestInfo.
			lAlertArlertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Stop auto-refresh
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					ackOutputsAlerts();
				}
			});
			if (alertsPopup != null) {
				alertsPopup.dismiss();
				alertsPopup = null;
			}
			alertsPopup = lAlertArlertDialogBuilder.show();
			alertsPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

		}
		else if ((device.inputsData != null) && (device.inputsData.hasAlerts())) {
			String lAlertTitle = getString(R.string.inputsAlerts);
			String lAlertMessage = getString(R.string.inputsAlertsMessage) + "\n";
			// Inputs are scanned up to both the array length and the product's input count. Only
			// flowmeters add detail, so other input types with alerts leave just the heading line.
			for (int i = 0; (i < device.inputsData.mInputs.length) && (i < device.manufacturerData.getNbIn()); i++) {
				Input lInput = device.inputsData.mInputs[i];
				if (lInput.hasAlerts() == true) {
					switch (lInput.getType()) {
						case flowmeter: {
							lAlertMessage += "\n "
									+ (lInput.getName().isEmpty() ? lInput.getType().toString() : lInput.getName())
									+ "\n\n";
							boolean lLeakDetected = false;
							// For each output linked to the flowmeter, a low or high threshold
							// alert adds the output's name and one line per alert. A
							// high-threshold-off alert on any output adds a single leak line after
							// the list.
							for (int j = 0; (j < lInput.getInputsOutputsSettings().length) && (j < device.manufacturerData.getNbOut()); j++) {
								InputOutputSettings lInputOutputsSettings = lInput.getInputOutputsSettings(j);
								if ((lInputOutputsSettings.lowThresholdOnAlert == true) || (lInputOutputsSettings.highThresholdOnAlert == true)) {
									lAlertMessage += " " + device.outputs.get(j).getName() + " :\n";
									if (lInputOutputsSettings.lowThresholdOnAlert == true) {
										lAlertMessage += "  - " + getString(R.string.theMinimalFlowHasNotBeenReached) + "\n";
									}
									if (lInputOutputsSettings.highThresholdOnAlert == true) {
										lAlertMessage += "  - " + getString(R.string.theMaximalFlowHasBeenReached) + "\n";
									}
								}
								if (lInputOutputsSettings.highThresholdOffAlert == true) {
									lLeakDetected = true;
								}
							}
							if (lLeakDetected == true) {
								lAlertMessage += "\n" + getString(R.string.aLeakHasBeenDetected) + "\n";
							}
							break;
						}
						default:
							break;
					}
				}
			}
			Builder lAlertArlertDialogBuilder = new AlertDialog.Builder(this);
			lAlertArlertDialogBuilder.setTitle(lAlertTitle);
			lAlertArlertDialogBuilder.setMessage(lAlertMessage);
			lAlertArlertDialogBuilder.setCancelable(false);
			lAlertArlertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ackInputsAlerts();
				}
			});
			if (alertsPopup != null) {
				alertsPopup.dismiss();
				alertsPopup = null;
			}
			alertsPopup = lAlertArlertDialogBuilder.show();
			alertsPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

		}
		else if (device.isBattery() == false) {
			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000); // After 30 seconds, try a communication
		}
	}

	/**
	 * A direct device gets the acknowledgement command. An asynchronously accessed device
	 * acknowledges through the server and then requests status; on failure the no-internet popup
	 * appears and the screen is redrawn.
	 */
	protected void ackInputsAlerts() {
		if (device.isAsynchronouslyAccessed() == false) {
			showBusy(true);
			device.ackInputsAlerts();
		}
		else {
			showBusy(true);
			Networking.ackInputsAlerts(device, new Runnable() {
				@Override
				public void run() {
					requestStatus();
				}
			}, new Runnable() {
				@Override
				public void run() {
					App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
					updateUI();
				}
			});
		}
	}

	/**
	 * Works like ackInputsAlerts, but a server success triggers requestInfo. A server failure
	 * marks the device offline, plays the failure sound, clears the busy indicator and shows the
	 * lost-connection message once.
	 */
	protected void ackOutputsAlerts() {
		if (device.isAsynchronouslyAccessed() == false) {
			showBusy(true);
			device.ackOutputsAlerts();
		}
		else {
			showBusy(true);
			Networking.ackOutputsAlerts(device, new Runnable() {
				@Override
				public void run() {
					requestInfo();
				}
			}, new Runnable() {
				@Override
				public void run() {
					updateUI();
					device.communicationData.setOffLine();
					SoundPlayer.getInstance().playSound(false);
					showBusy(false);
					if (mWarningTold == false) {
						App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
						mWarningTold = true;
					}
				}
			});
		}
	}

	/**
	 * List section with one row per output station, read from the cached device at each bind,
	 * using header, footer and item layouts. AgriRecyclerViewAdapter.update turns its header on
	 * only for master-valve group modules.
	 */
	static class AgriSection extends Section {
		AgricoleActivity activity;
		String title;
		int index;

		public AgriSection(AgricoleActivity activity, String title, int pIndex) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.agricole_listitem);

			this.activity = activity;
			this.title = title;
			index = pIndex;
		}

		@Override
		public int getContentItemsTotal() {
			// One row per output, counted from the cache's manufacturer data on each call.
			return DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut();
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

			// The header ignores the title field and shows the master valve description.
			viewHolder.tvTitle.setText(activity.getString(R.string.agriculturalClusterMasterValveDescription));
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
			return new CustomViewHolder(view);
		}

		/**
		 * Fills a station row using the same state rules as Section1Adapter.getView, except for
		 * the off-day text. Any value other than 0xFF appends the number, followed by the singular
		 * day string for 1 and the plural otherwise, so 2 gives off 2 plus days. The title is then
		 * upper-cased, and a click on the row opens that station.
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			CustomViewHolder viewHolder = (CustomViewHolder) holder;

			// The cache is read on every bind, so the row shows the latest status that
			// onProductEvent merged in.
			Product lProduct = DataManager.getInstance().getDeviceCache(activity.device);

			int lState = lProduct.agriculturalStatusData.getState(position);
			int lDureeBrute = lProduct.agriculturalStatusData.getDureeRestante(position);
			int lOffState = lProduct.agriculturalStatusData.getOffState(position);
			boolean lSensorAlert = lProduct.agriculturalStatusData.getSensorAlert();

			viewHolder.tvTitle.setText(lProduct.agriculturalData.mPrograms[position].getName());
			StringBuffer lBuffer = new StringBuffer();

			if (lOffState > 0) {
				lBuffer.append(activity.getString(R.string.off));
				if (lOffState != 0xFF) {
					lBuffer.append(" " + String.valueOf(lOffState) + " ");
					if (lOffState == 1) {
						lBuffer.append(activity.getString(R.string.jour));
					}
					else {
						lBuffer.append(activity.getString(R.string.jours));
					}

				}
				viewHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_alonecross));
				viewHolder.ivProduct1.getDrawable().mutate();
				viewHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
				viewHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.cross_alone));
				viewHolder.ivProduct2.getDrawable().mutate();
				viewHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_red), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			else if ((lDureeBrute > 0) && (lState != 0)) {
				// A partial minute is rounded up. For example, 125 s becomes 185 s, shown as
				// 00:03.
				if ((lDureeBrute % 60) != 0) {
					lDureeBrute += 60;
				}
				int lHeures = lDureeBrute / 3600;
				int lMinutes = (lDureeBrute - lHeures * 3600) / 60;

				if (lState == 1) {
					viewHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_alonehand));
					viewHolder.ivProduct1.getDrawable().mutate();
					viewHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
					viewHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.hand_alone));
					viewHolder.ivProduct2.getDrawable().mutate();
					viewHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
					lBuffer.append(String.format("%s", activity.getString(R.string.manuel)));
					lBuffer.append(String.format(Locale.FRANCE, " %02d:%02d", lHeures, lMinutes));
				}
				else {
					if (lSensorAlert && lProduct.outputs.get(position).getUseSensor()) {
						viewHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_alonecross));
						viewHolder.ivProduct1.getDrawable().mutate();
						viewHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
						viewHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.cross_alone));
						viewHolder.ivProduct2.getDrawable().mutate();
						viewHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_red), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lBuffer.append(activity.getString(R.string.off));
						lBuffer.append(String.format(" %s", activity.getString(R.string.rainSensor)));
					}
					else {
						viewHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_aloneprog));
						viewHolder.ivProduct1.getDrawable().mutate();
						viewHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
						viewHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.prog_alone));
						viewHolder.ivProduct2.getDrawable().mutate();
						viewHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
						lBuffer.append(String.format("%s", activity.getString(R.string.stationWatering)));
						lBuffer.append(String.format(Locale.FRANCE, " %02d:%02d", lHeures, lMinutes));
					}
				}
			}
			else {
				viewHolder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_new_reverse));
				viewHolder.ivProduct1.getDrawable().mutate();
				viewHolder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
				viewHolder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.drop_new_reverse));
				viewHolder.ivProduct2.getDrawable().mutate();
				viewHolder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}

			if (lBuffer.length() > 0) {
				viewHolder.tvInfo.setText(lBuffer);
				viewHolder.tvInfo.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.tvInfo.setVisibility(View.GONE);
			}
			// The title is upper-cased after it is set, by reading it back from the view.
			viewHolder.tvTitle.setText(viewHolder.tvTitle.getText().toString().toUpperCase());
			viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

			// The listener captures the position at bind time, and each bind replaces the previous
			// listener.
			viewHolder.container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.handleAgriSectionListClick(position);
				}
			});
		}

		/**
		 * Holds the row's children. The alert icon and info line start hidden, and
		 * onBindItemViewHolder shows the info line when it has text.
		 */
		class CustomViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct1;
			private final ImageView ivProduct2;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public CustomViewHolder(View itemView) {
				super(itemView);
				this.ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
				this.ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
				this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				this.tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
				this.container = itemView.getRootView();

				ivAlert.setVisibility(View.GONE);
				tvInfo.setVisibility(View.GONE);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				this.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}
	}

	/**
	 * Section listing the cached device's inputs of defined type. Only index 0 has rows; any other
	 * index gives none.
	 */
	static class InputsSection extends Section {
		AgricoleActivity activity;
		String title;
		int index;

		public InputsSection(AgricoleActivity activity, String pTitle, int pIndex) {
			super(R.layout.custom_header, R.layout.custom_listitem);

			this.activity = activity;
			title = pTitle;
			index = pIndex;
		}

		@Override
		public int getContentItemsTotal() {
			int lResult = 0;
			switch (index) {
				case 0:
					// The row count comes from getSettedSensorsCount of the cached inputs.
					lResult = DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
					break;
			}
			return lResult;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
			return new CustomViewHolder(view);
		}

		/**
		 * Maps the list position to a real input index by counting only defined inputs. For
		 * example, with types rain sensor, undefined, flowmeter and position 1, input 0 is
		 * counted, input 1 is skipped and input 2 is bound. The row shows the input's name, or its
		 * type text when the name is empty, with its type pictogram tinted green.
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			CustomViewHolder viewHolder = (CustomViewHolder) holder;
			int lInputProdRealPosition = 0;

			switch (index) {
				case 0:
					for (int i = 0; i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn() && (i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length); i++) {
						if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
							if (position == lInputProdRealPosition) {
								String lSensorName = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getName();
								viewHolder.tvTitle.setText(lSensorName.isEmpty() ? DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().toString() : lSensorName);
								viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

								Drawable lProductImage = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().getTypePicto());
								lProductImage.mutate();
								lProductImage.setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

								viewHolder.ivProduct.setImageDrawable(lProductImage);
								viewHolder.ivProduct.setVisibility(View.VISIBLE);
								viewHolder.tvTitle.setText(viewHolder.tvTitle.getText().toString().toUpperCase());
								// The click passes the real input index, so the input screen opens
								// the right input even when undefined inputs sit in between.
								final int finalI = i;
								viewHolder.container.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.handleInputsSectionListClick(finalI);
									}
								});

								break;
							}
							else {
								lInputProdRealPosition++;
							}
						}
					}
					break;
			}


		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}


		class CustomViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public CustomViewHolder(View itemView) {
				super(itemView);
				this.ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				this.tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
				this.container = itemView.getRootView();

				ivAlert.setVisibility(View.GONE);
				tvInfo.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Single-row section holding the green add-a-sensor action; its header shows the given title
	 * in capitals.
	 */
	static class AddSensorSection extends Section {
		AgricoleActivity activity;
		String title;
		int index;

		public AddSensorSection(AgricoleActivity activity, String pTitle, int pIndex) {
			super(R.layout.custom_header, R.layout.centered_custom_listitem);

			this.activity = activity;
			title = pTitle;
			index = pIndex;
		}

		@Override
		public int getContentItemsTotal() {
			// Exactly one row: the add-a-sensor action.
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
			return new CustomViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			CustomViewHolder viewHolder = (CustomViewHolder) holder;
			viewHolder.tvTitle.setText(activity.getString(R.string.addASensor).toUpperCase());
			viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
			// The picture is hidden, so the row shows only the text.
			viewHolder.ivProduct.setVisibility(View.GONE);
			viewHolder.container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.handleAddSensorSectionListClick(position);
				}
			});
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

			viewHolder.tvTitle.setText(title);
			viewHolder.tvTitle.setAllCaps(true);
		}

		class CustomViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public CustomViewHolder(View itemView) {
				super(itemView);
				this.ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				this.tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
				this.container = itemView.getRootView();

				ivAlert.setVisibility(View.GONE);
				tvInfo.setVisibility(View.GONE);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				this.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

	}

	/**
	 * Sectioned adapter with sections keyed 0, 1 and 2: the stations, the configured inputs and
	 * the add-sensor row. The last two are created only when the product has inputs, and they
	 * start hidden; update decides when they show.
	 */
	private class AgriRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		private Product product;

		public AgriRecyclerViewAdapter(Product pProduct) {
			super();

			product = pProduct;
			// The stations section starts without a header; update adds one for master-valve group
			// modules.
			AgriSection agriSection = new AgriSection(((AgricoleActivity) mThisActivity), null, 0);
			agriSection.setHasHeader(false);
			addSection(String.valueOf(0), agriSection);
			if ((product != null) && (product.manufacturerData.getNbIn() > 0)) {
				InputsSection inputsSection = new InputsSection(((AgricoleActivity) mThisActivity), null, 0);
				addSection(String.valueOf(1), inputsSection);
				AddSensorSection addSensorSection = new AddSensorSection(((AgricoleActivity) mThisActivity), "", 0);
				addSection(String.valueOf(2), addSensorSection);
				getSection(String.valueOf(1)).setVisible(false);
				getSection(String.valueOf(2)).setVisible(false);
			}
		}

		/**
		 * Called from updateUI and onResume after the cache may have changed. Section 1 shows when
		 * at least one input is configured. Section 2 shows when fewer inputs are configured than
		 * the product has, and the device is reached directly over Bluetooth with no parent
		 * Bluetooth device. Both are changed only when the device reports inputs and the cache has
		 * input data.
		 */
		public void update() {
			if (mThisActivity.device != null && mThisActivity.device.isAgriculturalModuleGroupMasterValve()) {
				getSection(String.valueOf(0)).setHasHeader(true);
			}
			else {
				getSection(String.valueOf(0)).setHasHeader(false);
			}

			if ((product != null) && product.inputsData != null) {
				if (device.manufacturerData.getNbIn() > 0) {
					if (product.inputsData.getSettedSensorsCount() > 0) {
						getSection(String.valueOf(1)).setVisible(true);
					}
					else {
						getSection(String.valueOf(1)).setVisible(false);
					}
					if ((product.inputsData.getSettedSensorsCount() < product.manufacturerData.getNbIn())
							&& (device.communicationData.isByBluetooth()
							&& device.communicationData.getParentBluetoothDevice() == null)) {
						getSection(String.valueOf(2)).setVisible(true);
					}
					else {
						getSection(String.valueOf(2)).setVisible(false);
					}

				}
			}
			// Redraws the whole list after the section flags change; by then onCreate has assigned
			// this adapter to the field.
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}
}
