/*
 * Dialog for picking a delay between outputs, starting from a duration in seconds and split across
 * hour, minute and second pickers. On OK, it posts INTER_OUTPUTS_DELAY_OK to the owner's handler,
 * with the new total in seconds stored in a bundle under INTER_OUTPUTS_DELAY_RESULT_KEY. Cancel
 * posts INTER_OUTPUTS_DELAY_CANCEL with no data. Nothing is written anywhere else, so the owner
 * must read the result from the message.
 */
package fr.welmevio.solemwf.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

/**
 * Classe AlertDialog spécialisée, pour l'affichage de InterOutputsDelayDialog.
 */
public class InterOutputsDelayDialog extends AlertDialog {

    //---------------------------------------------------------------
    // NOMS DES MESSAGES RENVOYÉS AU HANDLER.
    public static final int INTER_OUTPUTS_DELAY_OK = 0x4D4F3D;
    public static final int INTER_OUTPUTS_DELAY_CANCEL = 0x4D4331;
    public static final String INTER_OUTPUTS_DELAY_RESULT_KEY = "inter_outputs_delay_result";
    //---------------------------------------------------------------
    // CLASSE DE VUE CONTENUE DANS CETTE ALERT DIALOG.
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;
    //---------------------------------------------------------------
    // AUTRES CHAMPS IMPORTANTS.
    private Handler mOwnerHandler;
    private int mCurrentDuration;

    private Context mContext;

    //---------------------------------------------------------------

    // Constructeur.

    public InterOutputsDelayDialog(Context context, Handler handler, int durationInSeconds) {
        super(context);

        mContext = context;
        // The starting value is given in seconds.
        mCurrentDuration = durationInSeconds;
        mOwnerHandler = handler;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") View numberPickerView = LayoutInflater.from(mContext).inflate(R.layout.inter_outputs_delay_dialog, null);

        // Splits the seconds into parts. For example, 3725 s gives 1 hour, then 3725 - 3600 = 125
        // s, which is 2 minutes and 5 seconds.
        int hours = mCurrentDuration / 3600;
        int restOfHours = hours * 3600;
        int minutes = (mCurrentDuration - restOfHours)/60;
        int seconds = mCurrentDuration - restOfHours - minutes*60;

        mNumberPickerHour = numberPickerView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = numberPickerView.findViewById(R.id.minutePicker);
        mNumberPickerSecond = numberPickerView.findViewById(R.id.secondPicker);

        // Hours are limited to the range 0..8.
        mNumberPickerHour.setMaxValue(8);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        // gestion du tableau des heures.
        String[] valuesHour = new String[24];
        for (int i = 0; i < valuesHour.length; i++) {
            // Two-digit labels formatted with the default locale.
            valuesHour[i] = String.format("%02d",  i);
        }
        mNumberPickerHour.setDisplayedValues(valuesHour);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        // gestion du tableau des minutes.
        String[] valuesMinute = new String[60];
        for (int i = 0; i < valuesMinute.length; i++) {
            valuesMinute[i] = String.format("%02d",  i);
        }
        mNumberPickerMinute.setDisplayedValues(valuesMinute);

        mNumberPickerSecond.setMaxValue(59);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);

        // gestion du tableau des secondes.
        String[] valuesSecond = new String[60];
        for (int i = 0; i < valuesSecond.length; i++) {
            valuesSecond[i] = String.format("%02d",  i);
        }
        mNumberPickerSecond.setDisplayedValues(valuesSecond);

        // Réglage des valeurs de début
        mNumberPickerHour.setValue(hours);
        mNumberPickerMinute.setValue(minutes);
        mNumberPickerSecond.setValue(seconds);

        setIcon(0);
        numberPickerView.setPadding(0,50,0,50);

        setTitle(mContext.getString(R.string.interOutputsDelay));

        setView(numberPickerView);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle data = new Bundle(1);

                // Total in seconds; for example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725. It is
                // kept in mCurrentDuration and also sent in the bundle.
                mCurrentDuration = 3600*mNumberPickerHour.getValue() + 60*(mNumberPickerMinute.getValue()) + mNumberPickerSecond.getValue();
                data.putInt(INTER_OUTPUTS_DELAY_RESULT_KEY, mCurrentDuration);

                Message msg = Message.obtain(mOwnerHandler);
                msg.what = INTER_OUTPUTS_DELAY_OK;
                msg.setData(data);
                msg.sendToTarget();
            }
        });


        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel sends a message without any bundle.
                Message msg = Message.obtain(mOwnerHandler);
                msg.what = INTER_OUTPUTS_DELAY_CANCEL;
                msg.sendToTarget();
            }
        });

        // Not cancellable, so back presses and outside taps do not close it. Button colours are
        // set after super.onCreate, because the buttons exist only once the dialog has been built.
        setCancelable(false);
        super.onCreate(savedInstanceState);
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
    }
}
