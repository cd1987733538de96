/*
 * Edits one timer slot of one output line of the cached device. onCreate copies the slot named by
 * the intent's slot and wire indexes into a scratch RelaySlot, then fills seven day checkboxes and
 * two time pickers from that copy. onValidate writes the edited copy back into the cache and
 * finishes with RESULT_OK. Until then, day toggles build up in mDaysNew and the pickers hold the
 * times. Times are minutes since midnight, and days are a seven-bit mask.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.RelaySlot;

import java.util.Calendar;

public class SlotActivity extends WFBLActivity {

	/**
	 * Indexes into mLines and mSlots taken from the intent; the cache reads and the final write
	 * use the same pair.
	 */
	private int mNumSlot;
	private int mNumWire;
	/**
	 * Start and end in minutes since midnight, and the day mask as loaded; the matching *New
	 * fields hold the values that onValidate saves.
	 */
	private int mDebut;
	private int mFin;
	private int mDays;
	private int mDebutNew;
	private int mFinNew;
	private int mDaysNew;

	/**
	 * The cache slot changes only when onValidate copies this object back into it.
	 */
	private RelaySlot mCpySlot; // Slot à afficher

	private TimePicker mDebutTimePicker;
	private TimePicker mFinTimePicker;
	private TextView mOptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slot_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		TextView titleTextView = (TextView) findViewById(R.id.enteteTextView);
		titleTextView.setText(R.string.Horaire);

		Bundle b = getIntent().getExtras();
		mNumSlot = b.getInt("fr.welmevio.solemwf.numSlot");
		mNumWire = b.getInt("fr.welmevio.solemwf.numWire");

		mCpySlot = new RelaySlot();
		DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[mNumSlot].copyFieldsTo(mCpySlot);
		
		// An empty day mask on any slot but slot 0 is replaced by a neighbour's. The loop walks
		// slots from index 0 and keeps the mask of the last slot before the first one with no
		// days. Example: slots 0 and 1 have masks and slot 2 has none, so slot 1's mask is taken.
		// If slot 0 has none, the mask stays 0.
		int day = mCpySlot.getDays();
		if (day == 0 && mNumSlot != 0) {
			for (int i=0; i<8; i++) {
				if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays() != 0) {
					day = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays();
				} else {
					break;
				}
			}
		}
		mCpySlot.setDays(day);

		// Must run after the mask fix above, because setDayCheckBox reads the days of mCpySlot.
		setDayCheckBox(0, R.id.CheckBox1, R.id.TextView1);
		setDayCheckBox(1, R.id.CheckBox2, R.id.TextView2);
		setDayCheckBox(2, R.id.CheckBox3, R.id.TextView3);
		setDayCheckBox(3, R.id.CheckBox4, R.id.TextView4);
		setDayCheckBox(4, R.id.CheckBox5, R.id.TextView5);
		setDayCheckBox(5, R.id.CheckBox6, R.id.TextView6);
		setDayCheckBox(6, R.id.CheckBox7, R.id.TextView7);

		int[] debut = new int[1];
		int[] fin = new int[1];
		mCpySlot.getTime(debut, fin);
		mDebut = debut[0];
		mFin = fin[0];
		mDebutNew = mDebut;
		mFinNew = mFin;
		mDays = mCpySlot.getDays();
		// mDaysNew starts from the loaded mask, including a borrowed one, so saving without
		// touching a checkbox stores that mask.
		mDaysNew = mDays;

		mDebutTimePicker = (TimePicker) findViewById(R.id.debutTimePicker);
		mFinTimePicker = (TimePicker) findViewById(R.id.finTimePicker);

		RadioButton debutButton = (RadioButton) findViewById(R.id.debutButton);
		debutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickStart();
			}
		});
		RadioButton finButton = (RadioButton) findViewById(R.id.finButton);
		finButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEnd();
			}
		});

		mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));

		// Values outside 0..1439 show 00:00; 570 shows 9:30 (570 / 60 = 9, 570 % 60 = 30).
		if ((mDebut >= 0) && (mDebut < 1440)) {
			mDebutTimePicker.setCurrentHour(mDebut / 60);
			mDebutTimePicker.setCurrentMinute(mDebut % 60);
		} else {
			mDebutTimePicker.setCurrentHour(0);
			mDebutTimePicker.setCurrentMinute(0);
		}

		if ((mFin >=0) && (mFin < 1440)){
			mFinTimePicker.setCurrentHour(mFin / 60);
			mFinTimePicker.setCurrentMinute(mFin % 60);
		} else {
			mFinTimePicker.setCurrentHour(0);
			mFinTimePicker.setCurrentMinute(0);
		}

		mOptionTextView = (TextView)findViewById(R.id.optionTextView);
		mOptionTextView.setText(R.string.valider);
		mOptionTextView.setVisibility(View.VISIBLE);
		mOptionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onValidate();
			}
		});
	}

	private void onValidate() {
		// The picker time becomes minutes since midnight, e.g. 18:45 gives 18 * 60 + 45 = 1125.
		mDebutNew = (mDebutTimePicker.getCurrentHour() * 60) + mDebutTimePicker.getCurrentMinute();
		mFinNew = (mFinTimePicker.getCurrentHour() * 60) + mFinTimePicker.getCurrentMinute();

		mCpySlot.setTime(mDebutNew, mFinNew);
		mCpySlot.setDays(mDaysNew);
		mCpySlot.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[mNumSlot]);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// handleDeviceUpdate runs only when the push flag held by App is set.
		if (App.getInstance().pushHasBeenReceived) {
			handleDeviceUpdate();
		}
	}

	/**
	 * Receives the clicked day checkbox, maps its row to a bit, sets or clears that bit in
	 * mDaysNew and recolours the row label. A view not listed keeps row 0 and TextView1.
	 */
	public void onClickDay(View view){
		int bitNum = 0;
		int textViewId = R.id.TextView1;

		switch(view.getId())
		{
			case R.id.CheckBox1:
				bitNum = 0;
				textViewId = R.id.TextView1;
				break;
			case R.id.CheckBox2:
				bitNum = 1;
				textViewId = R.id.TextView2;
				break;
			case R.id.CheckBox3:
				bitNum = 2;
				textViewId = R.id.TextView3;
				break;
			case R.id.CheckBox4:
				bitNum = 3;
				textViewId = R.id.TextView4;
				break;
			case R.id.CheckBox5:
				bitNum = 4;
				textViewId = R.id.TextView5;
				break;
			case R.id.CheckBox6:
				bitNum = 5;
				textViewId = R.id.TextView6;
				break;
			case R.id.CheckBox7:
				bitNum = 6;
				textViewId = R.id.TextView7;
				break;
		}

		CheckBox checkBox = (CheckBox)view;

		// first day of week can be Sunday or Monday depending on Locale
		int day = Calendar.getInstance().getFirstDayOfWeek();
		// add day offset
		day = (day + bitNum - 2) % 7;
		// starts from zero
		if (day < 0) {
			day += 7;
		}
		// The bit is (first day of week + row - 2) mod 7, with Calendar.SUNDAY = 1 and MONDAY = 2.
		// With a Monday-first locale, row 0 gives (2 + 0 - 2) % 7 = 0. With a Sunday-first locale,
		// row 0 gives (1 + 0 - 2) % 7 = -1, which becomes 6.
		int flag = 1 << day;

		int color;
		if (checkBox.isChecked()) { // On
			mDaysNew |= flag;
			color = Color.argb(255, 0, 204, 77);
		} else { // Off
			mDaysNew &= ~flag;
			color = Color.LTGRAY;
		}
		TextView txt = (TextView)findViewById(textViewId);
		txt.setTextColor(color);
	}

	/**
	 * Sets one day row from the mask of mCpySlot, using the same row-to-bit mapping as onClickDay.
	 */
	private void setDayCheckBox(int bitNum, int checkBoxId, int txtId)
	{
		// first day of week can be Sunday or Monday depending on Locale
		int day = Calendar.getInstance().getFirstDayOfWeek();
		// add day offset
		day = (day + bitNum - 2) % 7;
		// starts from zero
		if (day < 0) {
			day += 7;
		}
		int flag = 1 << day;

		// The row is checked and green when its bit is set, grey and unchecked otherwise. The
		// label comes from the row index, while the bit also depends on the locale's first day.
		int cmp = mCpySlot.getDays() & flag;
		CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
		TextView txt = (TextView)findViewById(txtId);

		txt.setText(RelaySlot.getWeekdayName(bitNum));
		if (cmp != 0){
			txt.setTextColor(Color.argb(255, 0, 204, 77));
			checkBox.setChecked(true);
		} else {
			txt.setTextColor(Color.LTGRAY);
			checkBox.setChecked(false);
		}
	}

	/**
	 * Shows only the start picker; onClickEnd does the reverse, so after either radio button is
	 * pressed only one picker is visible.
	 */
	public void onClickStart() {
		mDebutTimePicker.setVisibility(View.VISIBLE);
		mFinTimePicker.setVisibility(View.INVISIBLE);
	}

	public void onClickEnd() {
		mFinTimePicker.setVisibility(View.VISIBLE);
		mDebutTimePicker.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebuilds the screen from mCpySlot, not from the cache, and resets mDaysNew and both pickers
	 * to it, so unsaved checkbox and picker edits are lost.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();

		int day = mCpySlot.getDays();
		if (day == 0 && mNumSlot != 0) {
			for (int i=0; i<8; i++){
				if(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays() != 0){
					day = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays();
				} else {
					break;
				}
			}
		}
		mCpySlot.setDays(day);

		setDayCheckBox(0, R.id.CheckBox1, R.id.TextView1);
		setDayCheckBox(1, R.id.CheckBox2, R.id.TextView2);
		setDayCheckBox(2, R.id.CheckBox3, R.id.TextView3);
		setDayCheckBox(3, R.id.CheckBox4, R.id.TextView4);
		setDayCheckBox(4, R.id.CheckBox5, R.id.TextView5);
		setDayCheckBox(5, R.id.CheckBox6, R.id.TextView6);
		setDayCheckBox(6, R.id.CheckBox7, R.id.TextView7);

		int[] debut = new int[1];
		int[] fin = new int[1];
		mCpySlot.getTime(debut, fin);
		mDebut = debut[0];
		mFin = fin[0];
		mDebutNew = mDebut;
		mFinNew = mFin;
		mDays = mCpySlot.getDays();
		mDaysNew = mDays;

		if ((mDebut >= 0) && (mDebut < 1440)) {
			mDebutTimePicker.setCurrentHour(mDebut / 60);
			mDebutTimePicker.setCurrentMinute(mDebut % 60);
		} else {
			mDebutTimePicker.setCurrentHour(0);
			mDebutTimePicker.setCurrentMinute(0);
		}

		if ((mFin >=0) && (mFin < 1440)){
			mFinTimePicker.setCurrentHour(mFin / 60);
			mFinTimePicker.setCurrentMinute(mFin % 60);
		} else {
			mFinTimePicker.setCurrentHour(0);
			mFinTimePicker.setCurrentMinute(0);
		}
	}
}
