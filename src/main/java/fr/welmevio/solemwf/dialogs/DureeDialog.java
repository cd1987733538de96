/*
 * Dialog for setting one station's watering duration in an irrigation program, using hour and
 * minute pickers. The constructor reads the station's current duration in seconds from the
 * program, and onCreate splits it across the pickers. The buttons write the result straight back
 * into the program: OK stores hours×3600 + minutes×60, the neutral button stores 0, and cancel
 * leaves it unchanged. Every button then posts the same TIME_END message to the owner's handler,
 * so the owner learns only that the dialog closed, not which button was pressed.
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

/**
 * Classe AlertDialog spécialisée, pour le réglage de la durée d'arrosage d'une station.
 */
public class DureeDialog extends AlertDialog {

    //---------------------------------------------------------------
    // NOMS DES MESSAGES RENVOYÉS AU HANDLER.

    private static final int TIME_END = 0x54494D;

    //---------------------------------------------------------------
    // CLASSE DE VUE CONTENUE DANS CETTE ALERT DIALOG.

    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;

    //---------------------------------------------------------------
    // AUTRES CHAMPS IMPORTANTS.

    private Handler mOwnerHandler;
    private IrrigationProgram mProgram;
    private int mNumStation;
    /**
     * Duration in seconds; it stays -1 until the constructor reads the station's value.
     */
    private int mCurrentDuree = -1;
    private Product mProduct;

    private Context mContext;

    // Constructeur.

    public DureeDialog(Context context, Handler handler, IrrigationProgram program, Product product, int numStation) {
        super(context);
        mContext = context;
        mOwnerHandler = handler;
        mProgram = program;
        int[] durees = mProgram.getDureeStations();
        mNumStation = numStation;
        // numStation indexes the program's duration array, so it must be within its bounds.
        mCurrentDuree = durees[numStation];
        mProduct = product;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        @SuppressLint("InflateParams") View numberPickerView = LayoutInflater.from(mContext).inflate(R.layout.station_dialog, new LinearLayout(mContext),false);

        mNumberPickerHour = numberPickerView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = numberPickerView.findViewById(R.id.minutePicker);

        // Hours range from 0 to the irrigation maximum, and the label array below has exactly one
        // entry per value.
        mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        // gestion du tableau des heures.
        String[] valuesHour = new String[ IrrigationData.getMaximumDurationInHours() + 1];
        for (int i = 0; i < valuesHour.length; i++) {
            // Two-digit labels, so 7 shows as 07.
            valuesHour[i] = String.format(Locale.FRANCE, "%02d",  i);
        }
        mNumberPickerHour.setDisplayedValues(valuesHour);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        // gestion du tableau des minutes.
        String[] valuesMinute = new String[60];
        for (int i = 0; i < valuesMinute.length; i++) {
            valuesMinute[i] = String.format(Locale.FRANCE,"%02d",  i);
        }
        mNumberPickerMinute.setDisplayedValues(valuesMinute);

        // Minute changes need no reaction, so this listener does nothing.
        NumberPicker.OnValueChangeListener nullListener = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }

        };

        // When hours reach the maximum, minutes are forced to 0 and their range shrinks to 0..0,
        // so the total cannot go past the maximum. Any other hour restores 0..59.
        NumberPicker.OnValueChangeListener timeObserver = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // à la durée maximale en heures, les minutes sont bloquées à 0.
                if (newVal == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
            }
        };

        mNumberPickerHour.setOnValueChangedListener(timeObserver);
        mNumberPickerMinute.setOnValueChangedListener(nullListener);

        // Réglage des valeurs de début
        mNumberPickerHour.setValue(mCurrentDuree / 3600);
        if (mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours()) {
            mNumberPickerMinute.setMaxValue(0);
        } else {
            mNumberPickerMinute.setMaxValue(59);
        }
        // Seconds below a full minute are dropped: 90 s shows as 00:01, and OK would then save 60.
        mNumberPickerMinute.setValue((mCurrentDuree % 3600) / 60);

        setIcon(0);
        numberPickerView.setPadding(0,50,0,50);

        // An empty output name falls back to the station label with a 1-based number, so station
        // index 2 is titled with 3.
        String nameTempo = mProduct.outputs.get(mNumStation).getName();
        if(nameTempo.equals("")){
            nameTempo = mContext.getString(R.string.station)+" "+ (mNumStation+1);
        }
        setTitle(nameTempo);

        setView(numberPickerView);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // No seconds picker exists, so the stored duration is always a whole number of
                // minutes.
                mCurrentDuree = 3600*mNumberPickerHour.getValue() + 60*(mNumberPickerMinute.getValue());

                mProgram.setDureeStation(mNumStation, mCurrentDuree);

                Message msg = Message.obtain(mOwnerHandler);
                msg.what = TIME_END;
                msg.sendToTarget();
            }
        });


        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Message msg = Message.obtain(mOwnerHandler);
                msg.what = TIME_END;
                msg.sendToTarget();
            }
        });

        setButton(BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral button clears the station by setting its duration to 0 in the
                // program.
                mProgram.setDureeStation(mNumStation, 0);

                Message msg = Message.obtain(mOwnerHandler);
                msg.what = TIME_END;
                msg.sendToTarget();
            }
        });

        // Not cancellable, so back presses and outside taps do not close it, and the buttons are
        // the way out.
        setCancelable(false);
        // setButton calls must come before this line. The buttons exist only after
        // AlertDialog.onCreate has built the layout, so they are recoloured after it.
        super.onCreate(savedInstanceState);
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
        getButton(BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
    }
}
