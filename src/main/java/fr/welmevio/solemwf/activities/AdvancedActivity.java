/*
 * Edits the advanced irrigation settings of the current device's cached Product on one screen.
 * onCreate binds four list sections to that cache, each through its own ArrayAdapter subclass that
 * overrides getCount and getView and so draws rows straight from the Product rather than from the
 * adapter's own empty item list. Edits flow into the cache: the master-valve number picker, the
 * per-output check boxes, the monthly seek bars and the day-off date dialog write fields of
 * irrigationData or the outputs, and the affected adapter is refreshed with notifyDataSetChanged.
 * Only the master-valve section stays visible; sections 1, 3 and 4 are built and then hidden at
 * the end of onCreate. Leaving with the back key reports RESULT_CANCELED to the caller.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class AdvancedActivity extends WFBLActivity
{

	protected FloatingActionButton		mSendButton;
	protected NonScrollableListView		mSection1List;
	protected NonScrollableListView		mSection2List;
	protected NonScrollableListView		mSection3List;
	protected NonScrollableListView		mSection4List;
	protected Section1Adapter			mSection1Adapter;
	protected Section2Adapter			mSection2Adapter;
	protected Section3Adapter			mSection3Adapter;
	protected Section4Adapter			mSection4Adapter;
	protected Context					mContext;
	protected TextView					mSection1Title;
	protected TextView					mSection2Title;
	protected TextView					mSection3Title;
	private ArrayList<byte[]>			mRequests	= new ArrayList<byte[]>(
			1);
	protected int						mPhase		= PHASE_NONE;
	static final int					PHASE_NONE	= 0;
	static final int					PHASE_WRITE	= 1;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Kept so the anonymous listeners below can reach the activity as a Context for the date
		// dialog, its strings and its colours.
		mContext = this;

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// The up arrow leaves through onBackPressed; the RESULT_CANCELED set in onKeyDown applies
		// only to the hardware back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				onBackPressed();
			}
		});

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.informations);
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

		// Each adapter gets the Product from its own getDeviceCache lookup, and the listeners
		// below write through fresh lookups while the adapters read the Product they were built
		// with, so a refresh shows new values only while the lookup returns that same object.
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem,
				DataManager.getInstance().getDeviceCache(device));
		mSection1List.setAdapter(mSection1Adapter);
		mSection1Title = (TextView) findViewById(R.id.section1title);
		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem,
				DataManager.getInstance().getDeviceCache(device));
		mSection2List.setAdapter(mSection2Adapter);
		mSection2Title = (TextView) findViewById(R.id.section2title);

		// Master-valve delay picker limited to 2..60; each change is written to irrigationData at
		// once and section 2 is refreshed so its single row shows the new number.
		final CustomNumberPicker tempoMasterValve = (CustomNumberPicker) findViewById(R.id.tmvPicker);
		tempoMasterValve.setMaxValue(60);
		tempoMasterValve.setMinValue(2);
		tempoMasterValve.setLongClickable(false);
		tempoMasterValve.setClickable(false);
		tempoMasterValve.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{

			@Override
			public void onValueChange(final NumberPicker picker,
					final int oldVal, final int newVal)
			{
				DataManager.getInstance().getDeviceCache(device).irrigationData.mTempoMasterValve =
						newVal;
				mSection2Adapter.notifyDataSetChanged();
			}
		});

		// The range is set before this, because NumberPicker adjusts a value outside min..max when
		// it is set.
		tempoMasterValve
				.setValue(DataManager.getInstance().getDeviceCache(device).irrigationData.mTempoMasterValve);

		mSection3List = (NonScrollableListView) findViewById(R.id.section3);
		mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem,
				DataManager.getInstance().getDeviceCache(device));
		mSection3List.setAdapter(mSection3Adapter);
		mSection3Title = (TextView) findViewById(R.id.section3title);
		mSection3Adapter.notifyDataSetChanged();

		mSection4List = (NonScrollableListView) findViewById(R.id.section4);
		mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem,
				DataManager.getInstance().getDeviceCache(device));
		mSection4List.setAdapter(mSection4Adapter);
		// Tapping the Calendar Day Off row opens a date dialog preset to today; only the chosen
		// day and month are kept, never the year.
		mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id)
			{

				// select a date

				final DatePickerDialog dateDialog = new DatePickerDialog(
						mContext, new DatePickerDialog.OnDateSetListener()
						{

							// Nothing is stored here; the date is saved only by the OK button
							// handler below, which replaces the dialog's default positive action.
							@Override
							public void onDateSet(final DatePicker view,
									final int year, final int monthOfYear,
									final int dayOfMonth)
							{

							}
						}, Calendar.getInstance().get(Calendar.YEAR), Calendar
						.getInstance().get(Calendar.MONTH), Calendar
						.getInstance().get(Calendar.DAY_OF_MONTH));

				dateDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						mContext.getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which)
							{
								// DatePicker months are 0-based, so one is added and the month is
								// stored 1-based; picking 14 July stores day 14 and month 7.
								DataManager.getInstance().getDeviceCache(device).irrigationData.mCalendarDayOffDay =
										(byte) dateDialog.getDatePicker()
												.getDayOfMonth();

								DataManager.getInstance().getDeviceCache(device).irrigationData.mCalendarDayOffMonth =
										(byte) (dateDialog.getDatePicker()
												.getMonth() + 1);

								mSection4Adapter.notifyDataSetChanged();
							}
						});

				dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						mContext.getString(R.string.annuler),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which)
							{
							}
						});

				// The neutral button clears the day off by storing -1 in both bytes, which
				// Section4Adapter reads as 255 after masking and shows as NOT USED.
				dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						mContext.getString(R.string.enlever),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which)
							{
								DataManager.getInstance().getDeviceCache(device).irrigationData.mCalendarDayOffDay =
										(byte) -1;
								DataManager.getInstance().getDeviceCache(device).irrigationData.mCalendarDayOffMonth =
										(byte) -1;
								mSection4Adapter.notifyDataSetChanged();
							}
						});

				// The three buttons are recoloured only after show(), since the dialog builds its
				// buttons when it is shown.
				dateDialog.show();
				dateDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextColor(ContextCompat.getColor(mContext,
								R.color.welmevio_green));
				dateDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextColor(ContextCompat.getColor(mContext,
								R.color.welmevio_green));
				dateDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
						.setTextColor(ContextCompat.getColor(mContext,
								R.color.welmevio_green));
			}
		});

		// Sections 1, 3 and 4 are built fully but hidden, leaving only the master-valve section in
		// view; section 4 has no title view to hide.
		mSection1List.setVisibility(View.GONE);
		mSection1Title.setVisibility(View.GONE);
		mSection3List.setVisibility(View.GONE);
		mSection3Title.setVisibility(View.GONE);
		mSection4List.setVisibility(View.GONE);

	}

	/**
	 * Single-row adapter for the day-off date; its backing ArrayAdapter list stays empty and
	 * getCount fixes the row count at one.
	 */
	protected class Section4Adapter extends ArrayAdapter<String>
	{
		protected Context	mContext;
		protected Product	mProduct;

		Section4Adapter(final Context context, final int layoutResourceId,
				final Product product)
		{
			super(context, layoutResourceId);
			mContext = context;
			mProduct = product;
		}

		@Override
		public int getCount()
		{
			return 1;
		}

		class Holder
		{
			TextView	tvTitle;
			TextView	tvInfo;
		}

		@Override
		public View getView(final int position, View row, final ViewGroup parent)
		{
			Holder holder;

			if (row == null)
			{
				row = ((Activity) mContext).getLayoutInflater().inflate(
						R.layout.custom_listitem, parent, false);
				holder = new Holder();
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
				// The shared row layout's images are hidden once at inflation; recycled rows keep
				// that state, so later calls need not hide them again.
				row.findViewById(R.id.productImageView).setVisibility(View.GONE);
				row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
				row.setTag(holder);
			} else
			{
				holder = (Holder) row.getTag();
			}
			holder.tvTitle.setText("Calendar Day Off");
			// A stored -1 masks to 255 and marks the value unset; if either byte is unset the row
			// shows NOT USED. Otherwise day 14, month 7 gives "14 " plus months[6], the seventh
			// month name of the default locale.
			if ((mProduct.irrigationData.mCalendarDayOffDay & 0xFF) != 255 &&
					(mProduct.irrigationData.mCalendarDayOffMonth & 0xFF) != 255)
			{
				holder.tvInfo.setText(String
						.valueOf(mProduct.irrigationData.mCalendarDayOffDay) +
						" " +
						new DateFormatSymbols()
								.getMonths()[mProduct.irrigationData.mCalendarDayOffMonth - 1]);
			} else
			{
				holder.tvInfo.setText("NOT USED");
			}
			return row;
		}

	}

	/**
	 * One row per output, with check boxes for whether that output uses the master valve and the
	 * sensor, read from and written to the Product's outputs.
	 */
	protected class Section3Adapter extends ArrayAdapter<String>
	{
		protected Context	mContext;
		protected Product	mProduct;

		Section3Adapter(final Context context, final int layoutResourceId,
				final Product product)
		{
			super(context, layoutResourceId);
			mContext = context;
			mProduct = product;
		}

		@Override
		public int getCount()
		{
			// getView indexes outputs by position, so outputs must hold at least getNbOut()
			// entries.
			return mProduct.manufacturerData.getNbOut();
		}

		class Holder
		{
			TextView	tvTitle;
			CheckBox	cbMasterValve;
			CheckBox	cbSensor;
		}

		@Override
		public View getView(final int position, View row, final ViewGroup parent)
		{
			Holder holder;

			if (row == null)
			{
				final LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				holder = new Holder();
				row = inflater.inflate(R.layout.checkbox_listitem, parent,
						false);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.cbMasterValve = (CheckBox) row
						.findViewById(R.id.checkboxMasterValve);
				holder.cbSensor = (CheckBox) row
						.findViewById(R.id.checkboxSensor);
				row.setTag(holder);
			} else
			{
				holder = (Holder) row.getTag();
			}

			String title = mProduct.outputs.get(position).getName();
			// Unnamed outputs fall back to the station label with a 1-based number, so position 0
			// shows the station text followed by 1.
			if (title == null || title.length() == 0)
			{
				title = mContext.getString(R.string.station) + " " +
						Integer.toString(position + 1);
			}
			holder.tvTitle.setText(title);
			// Listeners are detached before setChecked because a recycled row still carries the
			// listener of the output it showed before, and setChecked would otherwise write this
			// output's state into that other output.
			holder.cbMasterValve.setOnCheckedChangeListener(null);
			holder.cbSensor.setOnCheckedChangeListener(null);
			holder.cbMasterValve.setChecked(mProduct.outputs.get(position).getUseMasterValve());
			holder.cbSensor.setChecked(mProduct.outputs.get(position).getUseSensor());

			// New listeners capture this row's position so later taps update the matching output
			// directly in the Product.
			holder.cbMasterValve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView,
						final boolean isChecked)
				{
					mProduct.outputs.get(position).setUseMasterValve(isChecked);
				}

			});

			holder.cbSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView,
						final boolean isChecked)
				{
					mProduct.outputs.get(position).setUseSensor(isChecked);
				}

			});

			return row;
		}
	}

	/**
	 * Single row showing the master-valve delay from irrigationData; the picker listener in
	 * onCreate refreshes it after each change.
	 */
	protected class Section2Adapter extends ArrayAdapter<int[]>
	{
		protected Product		mProduct;
		protected Context		mContext;
		protected int			mLayoutResourceId;

		protected Section2Adapter(final Context context,
				final int layoutResourceId, final Product product)
		{
			super(context, layoutResourceId);
			mContext = context;
			mLayoutResourceId = layoutResourceId;
			mProduct = product;
		}

		@Override
		public int getCount()
		{
			return 1;
		}

		@Override
		public View getView(final int position, View row, final ViewGroup parent)
		{
			Holder holder;

			if (row == null)
			{
				final LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				holder = new Holder();
				row = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) row
						.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
				holder.ivAlert.setVisibility(View.GONE);
				row.setTag(holder);
			} else
			{
				holder = (Holder) row.getTag();
			}

			holder.ivProduct.setImageResource(R.drawable.clock);
			// mutate gives this ImageView its own drawable state, so the green colour filter does
			// not spread to other users of the clock drawable.
			holder.ivProduct.getDrawable().mutate();
			holder.ivProduct.getDrawable().setColorFilter(
					ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
			holder.tvTitle.setText("Tempo Master Valve");
			holder.tvInfo
					.setText(String
							.valueOf(mProduct.irrigationData.mTempoMasterValve));

			return row;
		}

		class Holder
		{
			ImageView	ivProduct;
			ImageView	ivAlert;
			TextView	tvTitle;
			TextView	tvInfo;
		}
	}

	/**
	 * Twelve rows, one per calendar month, each with a seek bar in steps of ten percent for that
	 * month's mMonthWB value.
	 */
	protected class Section1Adapter extends ArrayAdapter<String>
	{
		protected Product	mProduct;
		protected Context	mContext;

		protected Section1Adapter(final Context context,
				final int layoutResourceId, final Product product)
		{
			super(context, layoutResourceId);
			mProduct = product;
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return 12;
		}

		@Override
		public View getView(final int position, View row, final ViewGroup parent)
		{
			Holder holder;

			if (row == null)
			{
				final LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				holder = new Holder();
				row = inflater.inflate(R.layout.seekbar_listitem, parent, false);

				row.setTag(holder);
			} else
			{
				holder = (Holder) row.getTag();
			}
			// The views are looked up again on every call, so the holder stored in the tag is
			// refilled each time rather than once at inflation.
			holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
			holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
			holder.seekBar = (SeekBar) row.findViewById(R.id.seekBar);

			final String[] months = new DateFormatSymbols().getMonths();

			// position serves as the month index into both the locale's month names and mMonthWB,
			// which must hold at least twelve entries.
			holder.tvTitle.setText(months[position]);
			holder.tvInfo.setText(String.valueOf(mProduct.irrigationData.mMonthWB[position]) +
					" %");
			// Bar progress is the value in tens, so 70 maps to 7; a value such as 75 shows "75 %"
			// in the label but truncates to 7 on the bar.
			holder.seekBar.setProgress(mProduct.irrigationData.mMonthWB[position] / 10);
			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// While dragging only the label changes, found through the seek bar's parent row,
				// showing progress times ten.
				@Override
				public void onProgressChanged(final SeekBar seekBar,
						final int progress, final boolean fromUser)
				{
					((TextView) ((View) seekBar.getParent())
							.findViewById(R.id.infoTextView)).setText(String
							.valueOf(progress * 10) + " %");
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				// The value is written to mMonthWB only when the drag ends, as progress times ten,
				// so 7 becomes 70; a month never touched keeps its original value even if it is
				// not a multiple of ten.
				@Override
				public void onStopTrackingTouch(final SeekBar seekBar)
				{
					mProduct.irrigationData.mMonthWB[position] = seekBar
							.getProgress() * 10;
				}

			});

			return row;
		}

		class Holder
		{
			TextView	tvTitle;
			TextView	tvInfo;
			SeekBar		seekBar;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key marks the result as cancelled before the default handling finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Enables or disables only the given view itself, leaving any child views as they are.
	 */
	@Override
	public void enableView(final View view, final boolean bEnable)
	{
		view.setEnabled(bEnable);
	}

}
