/*
 * Shows a list of week days seeded from a seven-bit mask and sends the edited mask back to the
 * owner's Handler as a Message. The constructor only stores the mask. onCreate unpacks it into the
 * boolean array that the list adapter is built on, and taps on the list flip entries of that same
 * array through handleListClick. OK repacks the array into an int and sends MISTING_DAY_OK with it
 * in a Bundle under MISTING_DAY_RESULT_KEY. Cancel sends MISTING_DAY_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WeekListAdapter;

import java.util.Calendar;

public class MistingDayDialog extends AlertDialog {
    public static final int MISTING_DAY_OK = 0x4441594F; // code resultat
    private static final int MISTING_DAY_CANCEL = 0x44415943; // code resultat

    public static final String MISTING_DAY_RESULT_KEY = "misting_day_result"; // nom du result param

    private int mDays; // [0..127], un bit par jour

    private ListView mDaysListView;
    private boolean[] mOldDays = new boolean[7];
    /**
     * Working copy that the adapter is built on and that list taps flip; the OK handler reads it
     * to build the result.
     */
    private boolean[] mNewDays = new boolean[7];

    private Handler mOwnerHandler;

    private Context mContext;

    public MistingDayDialog(Context context, Handler ownerHandler, int days) {
        super(context);
        mOwnerHandler = ownerHandler;
        mContext = context;
        mDays = days;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        View dialogLayout = factory.inflate(R.layout.misting_days_dialog, new LinearLayout(mContext), false);

        setIcon(0); // cas où pas d'image
        setTitle(R.string.Jours);

        dialogLayout.setPadding(0, 50, 0, 0);

        setView(dialogLayout);

        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Bundle data = new Bundle(1);
                int daysToSave = 0;
                // Index i sets bit 1 << i, so indices 0 and 2 checked give 1 | 4 = 5.
                for (int index = 0; index < 7; ++index) {
                    int newBit = (0b00000001 << index);

                    if (mNewDays[index]) {
                        daysToSave |= newBit;
                    }
                }
                data.putInt(MISTING_DAY_RESULT_KEY, daysToSave);

                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_DAY_OK;
                msgResult.setData(data);
                msgResult.sendToTarget();
            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_DAY_CANCEL;
                msgResult.sendToTarget();
            }
        });

        // Back key and outside touches don't dismiss the dialog, so the owner hears back through
        // one of the two button messages.
        setCancelable(false);

        mDaysListView = dialogLayout.findViewById(R.id.daysListView);
        mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
            }
        });


        // ici on converti int de [0..127] en un tableau de booleans
        // sachant que [0..6] correspond à [lundi .. dimanche]
        int days = mDays;
        // Bit 0 is tested and then shifted out, so bit i lands in index i and bits above 6 are
        // ignored; 69 (0b1000101) sets indices 0, 2 and 6.
        for (int index = 0; index < 7; ++index) {
            if ((days & 0b00000001) == 0)
            {
                mOldDays[index] = mNewDays[index] = false;
            }
            else
            {
                mOldDays[index] = mNewDays[index] = true;
            }
            days = days >>1;
        }

        WeekListAdapter listAdapter = new WeekListAdapter(mContext, R.layout.week_listitem, mNewDays);
        mDaysListView.setAdapter(listAdapter);

        // The view and buttons set above are installed here, and getButton returns null until this
        // has run, so the colouring must come after.
        super.onCreate(savedInstanceState);

        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

    /**
     * Turns a list row into an array index by shifting it by the locale's first day of week
     * (Calendar.SUNDAY is 1, MONDAY is 2) and wrapping into 0..6. With Monday first the row is
     * used as is; with Sunday first row 0 gives -1, which wraps to 6, and row 1 gives 0.
     */
    private void handleListClick(int position) {
        // on recalcule le numero du jour cliqué si le 1er jour de la semaine n'est pas lundi
        int dayIndex = Calendar.getInstance().getFirstDayOfWeek();
        int adjustedPosition = position + (dayIndex-2);

        if( adjustedPosition < 0 )
            adjustedPosition += 7;
        if( adjustedPosition >= 7 )
            adjustedPosition -= 7;
        mNewDays[adjustedPosition] = !mNewDays[adjustedPosition];

        // Redraws the visible rows so they show the value just flipped in the shared array.
        mDaysListView.invalidateViews();
    }
}
