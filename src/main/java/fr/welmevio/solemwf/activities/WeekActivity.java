/*
 * Lets the user toggle the watering days of one program and returns them as a 7-bit mask. The mask
 * arrives in the 'jours' extra and is unpacked so that bit i sets mNewDays[i]. That same array is
 * given to the list adapter and flipped by the click handler. Going back packs the array into a
 * mask again and returns it with RESULT_OK, and updateUI reloads the days from the device cache
 * when a program index was passed and that program has cycle 0.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WeekListAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;

import java.util.Calendar;

public class WeekActivity extends WFBLActivity {
	private int 	mWeekDays;
	private boolean	mNewDays[] = new boolean[7];
	private ListView mDaysListView;
	private WeekListAdapter	mListAdapter;
	/**
	 * Index of the program being edited, or -1 when the extra is absent; in that case updateUI
	 * leaves the days untouched.
	 */
	private int	programIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week_activity);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		// dynamic
		TextView titre = (TextView)findViewById(R.id.enteteTextView);
		titre.setText(R.string.Joursarrosage);
		
		Bundle bundle = getIntent().getExtras();
		// A missing days key reads as 0, which means no day is selected.
		mWeekDays = bundle.getInt("fr.welmevio.solemwf.jours");
		programIndex = bundle.getInt("fr.welmevio.solemwf.programIndex", -1);
		
		mDaysListView = (ListView)findViewById(R.id.daysListView);
		mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});
		
		// Unpacks bit i into day i: 5 (binary 101) selects days 0 and 2.
		int s = mWeekDays;
		for (int i = 0; i < 7; i++) {
			mNewDays[i] = (s & 1) != 0;
			s = s >> 1;
		}
		mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
		mDaysListView.setAdapter(mListAdapter);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // update UI si batterie ou signal a changé
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    // region cycle de vie
    @Override
    public void onBackPressed() {
        // sauver les Valeurs
        int s = 0;
        // Packs the array back, with day i adding 1 << i, so days 0 and 2 give 1 + 4 = 5. The
        // result is set before super.onBackPressed so that it is delivered when the activity
        // finishes.
        for (int i = 0; i < 7; i++) {
            if (mNewDays[i])
                s += (1 << i);
        }

        Intent i = new Intent();
        i.putExtra("fr.welmevio.solemwf.jours", s);

        setResult(Activity.RESULT_OK, i);
        super.onBackPressed();
    }

    private void handleListClick(int position) {
        // Turns a list row into a day index using the locale's first weekday. With Monday first
        // the offset is 0 and the row equals the day. With Sunday first the offset is -1, so row 0
        // gives ((0 - 1) % 7 + 7) % 7 = 6. The added 7 and second % 7 keep the result
        // non-negative, since Java's % can return -1.
        int grayed_item = Calendar.getInstance().getFirstDayOfWeek() - 2;
        int day = ((position + grayed_item) % 7 + 7) % 7;
        mNewDays[day] = !mNewDays[day];

        // Redraws the rows from the same mNewDays array the adapter was given.
        mDaysListView.invalidateViews();
    }
    // endregion cycle de vie

    // region override methods of parent classes
    @Override
    public void updateUI() {
        super.updateUI();

        if (programIndex != -1) {
            // Irrigation data is tried first, and agricultural data only when the irrigation
            // branch does not apply. Either source is read only for a program whose cycle is 0.
            if (DataManager.getInstance().getDeviceCache(device).irrigationData != null && DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getCycle() == 0) {
                mWeekDays = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getWeekDays();
                int s = mWeekDays;
                for (int i = 0; i < 7; i++) {
                    mNewDays[i] = (s & 1) != 0;
                    s = s >> 1;
                }
                // A new adapter over the refilled array makes the list show the reloaded days.
                mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
                mDaysListView.setAdapter(mListAdapter);
            } else if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null && DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getCycle() == 0) {
                mWeekDays = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getWeekDays();
                int s = mWeekDays;
                for (int i = 0; i < 7; i++) {
                    mNewDays[i] = (s & 1) != 0;
                    s = s >> 1;
                }
                mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
                mDaysListView.setAdapter(mListAdapter);
            }
        }
    }
    // endregion override methods of parent classes
}
