/*
 * Edits a misting duration in seconds with hour, minute and second pickers and reports it to the
 * owner's Handler. The second step is 10 s for an agricultural product with more than two outputs,
 * and 5 s otherwise, including the three-argument constructor, which gives no product. A non-zero
 * mMaxValue is split into hours, minutes and seconds, and change listeners lower the picker limits
 * whenever the higher pickers sit at that maximum. A zero mMaxValue leaves hours at 0..23 with no
 * such limits. OK sends MISTING_SPAN_OK with the total under MISTING_SPAN_RESULT_KEY, and Cancel
 * sends MISTING_SPAN_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

public class MistingSpanDialog extends AlertDialog {
    public static final int MISTING_SPAN_OK = 0x4D4F4B; // code resultat
    private static final int MISTING_SPAN_CANCEL = 0x4D4341; // code resultat


    public static final String MISTING_SPAN_RESULT_KEY = "misting_span_result"; // nom du result param
    private int mCurrentDuration;
    /**
     * Seconds per step of the second picker, 5 or 10. It is set in onCreate and read by the
     * listeners and the OK handler.
     */
    private int unit;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;
    private TextView mTextViewSecs;
    private Handler mOwnerHandler;
    private Context mContext;
    /**
     * Given only by the five-argument constructor. It is null otherwise, which selects the 5 s
     * step.
     */
    private Product mProduct;

    private int mMaxValue; // 0 si auto, sinon si manuel

    // constructeur sans maxValue (auto)
    public MistingSpanDialog(Context context, Handler ownerHandler, int currentDuration) {
        super(context);

        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = ownerHandler;
        mMaxValue = 0;
    }

    // constructeur avec maxValue (manuel)
    public MistingSpanDialog(Context context,Product myProduct, Handler ownerHandler, int currentDuration, int maxValue) {
        super(context);

        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = ownerHandler;
        mProduct = myProduct;
        mMaxValue = maxValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        View dialogLayout = factory.inflate(R.layout.misting_span_dialog,  new LinearLayout(mContext), false);


        // on explose mCurrentDuration pour permettre de le répartir sur les valeurs des cms
        int currentHour = mCurrentDuration / (60 * 60);
        // No day split here: all whole hours go to the hour picker.
        int currentMinutes = (mCurrentDuration - (currentHour * 60 * 60)) / 60;
        int currentSecondesOver30 = (mCurrentDuration - (currentHour * 60 * 60) - (currentMinutes * 60));

        int nbHours = mMaxValue / (60 * 60);
        int nbMins = (mMaxValue - (nbHours * 60 * 60)) / 60;
        // Leftover seconds of the maximum; divided by unit they give the last second index
        // allowed. A maximum of 150 s gives 0 h, 2 min and 30 s, so index 6 with a 5 s step.
        int nbSecondesOver5 = (mMaxValue - (nbHours * 60 * 60) - (nbMins * 60));

        mNumberPickerHour = dialogLayout.findViewById(R.id.hourPicker);
        mNumberPickerMinute = dialogLayout.findViewById(R.id.minutePicker);
        mNumberPickerSecond = dialogLayout.findViewById(R.id.secondPicker);

        TextView textViewHours = dialogLayout.findViewById(R.id.textViewHours);
        TextView textViewMins = dialogLayout.findViewById(R.id.textViewMins);
        mTextViewSecs = dialogLayout.findViewById(R.id.textViewSecs);

            // Manual mode allows hour 24; free mode allows 0..23.
            if(mMaxValue!=0) {
                mNumberPickerHour.setMaxValue(24);
                mNumberPickerHour.setMinValue(0);
                mNumberPickerHour.setLongClickable(false);
                mNumberPickerHour.setClickable(false);
                String[] smallNumbersItemsHour = new String[25];
                for (int i = 0; i < 25; ++i) {
                    smallNumbersItemsHour[i] = String.format(Locale.FRANCE, "%02d", i);

                }
                mNumberPickerHour.setDisplayedValues(smallNumbersItemsHour);
            }
            else {
                mNumberPickerHour.setMaxValue(23);
                mNumberPickerHour.setMinValue(0);
                mNumberPickerHour.setLongClickable(false);
                mNumberPickerHour.setClickable(false);
                String[] smallNumbersItemsHour = new String[24];
                for (int i = 0; i < 24; ++i) {
                    smallNumbersItemsHour[i] = String.format(Locale.FRANCE, "%02d", i);
                }
                mNumberPickerHour.setDisplayedValues(smallNumbersItemsHour);
            }

            mNumberPickerMinute.setMaxValue(59);
            mNumberPickerMinute.setMinValue(0);
            mNumberPickerMinute.setLongClickable(false);
            mNumberPickerMinute.setClickable(false);
            String[] smallNumbersItemsMin = new String[60];
            for (int i = 0; i < 60; ++i) {
                smallNumbersItemsMin[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerMinute.setDisplayedValues(smallNumbersItemsMin);

            // pas des secondes : 10s pour les produits agricoles à plus de 2 sorties, 5s sinon
            if (mProduct != null && mProduct.isAgricultural() && mProduct.manufacturerData.getNbOut() > 2) {
                unit=10;
                // 60/unit - 1 gives indices 0..5 labelled 00..50 at 10 s, or 0..11 labelled 00..55
                // at 5 s.
                mNumberPickerSecond.setMaxValue(60/unit - 1);
                mNumberPickerSecond.setMinValue(0);
                mNumberPickerSecond.setLongClickable(false);
                mNumberPickerSecond.setClickable(false);
                String[] smallNumbersItems = new String[60 / unit];
                for (int i = 0; i < 60 / unit; ++i) {
                    smallNumbersItems[i] = String.format(Locale.FRANCE, "%02d", i * unit);
                }
                    mNumberPickerSecond.setDisplayedValues(smallNumbersItems);
            }
            else{
                unit=5;
                mNumberPickerSecond.setMaxValue(60/unit - 1);
                mNumberPickerSecond.setMinValue(0);
                mNumberPickerSecond.setLongClickable(false);
                mNumberPickerSecond.setClickable(false);
                String[] smallNumbersItems = new String[60 / unit];
                for (int i = 0; i < 60 / unit; ++i) {
                    smallNumbersItems[i] = String.format(Locale.FRANCE, "%02d", i * unit);
                }
                mNumberPickerSecond.setDisplayedValues(smallNumbersItems);
            }

            mNumberPickerHour.setValue(currentHour);
            mNumberPickerMinute.setValue(currentMinutes);
            // Example: 3695 s gives 1 h, 1 min and 35 s. With a 5 s step the picker starts at
            // index 7 (35); with 10 s it starts at index 3, showing 30.
            mNumberPickerSecond.setValue(currentSecondesOver30 / unit);

            if (mMaxValue != 0) { // ajustage des valueChangeListeners, à initier seulement pour le cas manuel
                if( nbHours > 0) {
                    mNumberPickerHour.setMaxValue(nbHours);
                    // At hour nbHours the minutes are capped at nbMins, and the seconds too if the
                    // minutes already sit there. Lower hours restore 59 minutes and the full
                    // second range for the current unit.
                    mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            if (newVal == nbHours) {
                                mNumberPickerMinute.setMaxValue(nbMins);
                                if( mNumberPickerMinute.getValue() == nbMins)
                                    mNumberPickerSecond.setMaxValue(nbSecondesOver5 / unit);

                            } else {
                                mNumberPickerMinute.setMaxValue(59);
                                mNumberPickerSecond.setMaxValue(60/unit - 1);
                            }
                        }
                    });
                } else {
                    mNumberPickerHour.setVisibility(View.GONE);
                    textViewHours.setVisibility(View.GONE);
                }

                if( nbMins > 0) {
                    // The second cap needs both the minutes and the hours at the maximum. When
                    // nbHours is 0 the hour picker is hidden but keeps its value, and that value
                    // must be 0 for the cap to apply.
                    mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            if (newVal == nbMins && mNumberPickerHour.getValue() == nbHours) {
                                mNumberPickerSecond.setMaxValue(nbSecondesOver5 / unit);
                            } else {
                                mNumberPickerSecond.setMaxValue(60/unit - 1);
                            }
                        }
                    });
                } else if( nbHours == 0) {
                    // Minutes are hidden only when the maximum is under one minute, leaving just
                    // the second picker.
                    mNumberPickerMinute.setVisibility(View.GONE);
                    textViewMins.setVisibility(View.GONE);
                }

                // setValue does not fire the listeners, so the caps matching the starting values
                // are applied once here.
                if (mNumberPickerHour.getValue() == nbHours) {
                    mNumberPickerMinute.setMaxValue(nbMins);
                    if( mNumberPickerMinute.getValue() == nbMins)
                        mNumberPickerSecond.setMaxValue(nbSecondesOver5 / unit);
                }
            }



        setIcon(0); // cas où pas d'image
        dialogLayout.setPadding(0, 50, 0, 50);
        setTitle(R.string.duree);

        setView(dialogLayout);

        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Bundle data = new Bundle(1);

                // Example: 1 h, 0 min and index 3 at a 10 s step give 3600 + 30 = 3630 s.
                mCurrentDuration = mNumberPickerHour.getValue()*60*60 +
                                    mNumberPickerMinute.getValue()*60 +
                                    unit*mNumberPickerSecond.getValue();
                // A zero total becomes a single step, 5 or 10 s.
                if( mCurrentDuration == 0 )
                    mCurrentDuration = unit; // pour eviter le ZERO qui ne signifie rien
                data.putInt(MISTING_SPAN_RESULT_KEY, mCurrentDuration);

                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_SPAN_OK;
                msgResult.setData(data);
                msgResult.sendToTarget();
            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Message msgResult = Message.obtain(mOwnerHandler);
                msgResult.what = MISTING_SPAN_CANCEL;
                msgResult.sendToTarget();
            }
        });

        // Back and outside touches are ignored, so the owner hears back through a button message.
        setCancelable(false);

        // Installs the view and buttons set above; getButton returns null before this call, so the
        // colouring comes after.
        super.onCreate(savedInstanceState);

        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
