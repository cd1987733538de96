/*
 * Edits one numeric field of a misting program, chosen by a key: row spacing, plant spacing, flow,
 * or plot surface for any other key. onCreate fills the shared layout for that key and shows the
 * stored value in the larger unit once it reaches one whole unit. The OK listener parses the text,
 * converts it back to the stored unit, caps it and writes it into the program. After a write the
 * owner's handler gets an empty message, so the owner must read the program again itself. Cancel
 * changes nothing, and back presses or outside touches cannot close the dialog.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;

import java.util.Locale;

public class PluviometryDialog extends AlertDialog {

    private EditText editText;
    /**
     * Two-entry picker whose index selects the unit: 0 is the smaller unit (centimetre or square
     * metre), and any other value makes the OK handler scale the input up by 100 or 10000.
     */
    private CustomNumberPicker units;

    private Context mContext;
    /**
     * Read when the dialog is built and written on OK; the dialog keeps no separate copy of the
     * edited value.
     */
    private BLAGMistingProgram programToUse;
    private Handler mHandler;
    /**
     * Selects the edited field and drives a String switch both here and in the OK listener, so it
     * must not be null.
     */
    private String key;

    public PluviometryDialog(Context context, Handler handler, BLAGMistingProgram misting, String key) {
        super(context);
        mContext = context;
        mHandler = handler;
        programToUse = misting;
        this.key = key;
    }

    protected void onCreate(Bundle savedInstanceState) {

        LayoutInflater inflater =
                LayoutInflater.from(mContext);

        View setLayout = inflater.inflate(R.layout.pluviometry_dialog, new LinearLayout(mContext), false);

        final TextView infos = setLayout.findViewById(R.id.info);
        editText = setLayout.findViewById(R.id.editText);
        units = setLayout.findViewById(R.id.unitPicker);
        final TextView pluviometryUnit = setLayout.findViewById(R.id.unitsTextView);

        // Each branch sets the title, info text, hint and unit display; the spacing and surface
        // branches show the unit picker and hide the fixed unit label, while flow does the
        // reverse.
        switch (key) {
            case "EcartRangs":
                setTitle(mContext.getString(R.string.ecartRangs));
                infos.setText(mContext.getString(R.string.ecartRangsInfo));
                editText.setHint(mContext.getString(R.string.ecartRangs));

                // Picker limited to indices 0 and 1 to match the two labels set below; click and
                // long-click are turned off.
                units.setMaxValue(1);
                units.setMinValue(0);
                units.setLongClickable(false);
                units.setClickable(false);

                int range = 2;

                String[] unites = new String[range];

                for(int i = 0; i < range; i++) {
                    if (i == 0) {
                        unites[i] = mContext.getString(R.string.centimeter);
                    } else {
                        unites[i] = mContext.getString(R.string.meter);
                    }
                }

                units.setDisplayedValues(unites);

                units.setVisibility(View.VISIBLE);
                pluviometryUnit.setVisibility(View.GONE);

                // A zero spacing leaves the field empty so the hint shows. Spacing is held in
                // centimetres: 250 divides to 2.5, which is at least 1, so the picker moves to
                // metres and the text reads "2,50" (the French locale uses a comma); 40 stays in
                // centimetres as "40,00".
                if (programToUse.getEcartRang() != 0) {
                    if ((programToUse.getEcartRang() / 100f) >= 1) {
                        units.setValue(1);
                        editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartRang() / 100f));
                    } else {
                        editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartRang()));
                    }
                }

                break;
            case "EcartPlante":
                setTitle(mContext.getString(R.string.ecartPlante));
                infos.setText(mContext.getString(R.string.ecartPlanteInfo));
                editText.setHint(mContext.getString(R.string.ecartPlante));

                units.setMaxValue(1);
                units.setMinValue(0);
                units.setLongClickable(false);
                units.setClickable(false);

                String[] unitess = new String[2];

                for(int i = 0; i < 2; i++) {
                    if (i == 0) {
                        unitess[i] = mContext.getString(R.string.centimeter);
                    } else {
                        unitess[i] = mContext.getString(R.string.meter);
                    }
                }

                units.setDisplayedValues(unitess);

                units.setVisibility(View.VISIBLE);
                pluviometryUnit.setVisibility(View.GONE);

                // Same centimetre-to-metre rule as row spacing: a plant spacing of 100 or more is
                // shown in metres with the picker on index 1.
                if (programToUse.getEcartPlante() != 0) {
                    if ((programToUse.getEcartPlante() / 100f) >= 1) {
                        units.setValue(1);
                        editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartPlante() / 100f));
                    } else {
                        editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartPlante()));
                    }
                }

                break;
            case "Debit":
                setTitle(mContext.getString(R.string.flow));
                infos.setText(mContext.getString(R.string.flowInfo));
                editText.setHint(mContext.getString(R.string.flow));

                units.setVisibility(View.GONE);
                pluviometryUnit.setText(String.format(Locale.FRANCE, "%s/%s", mContext.getString(R.string.compactLiter), mContext.getString(R.string.compactHour)));
                pluviometryUnit.setVisibility(View.VISIBLE);

                // Flow has no unit choice; a non-zero value is shown with two decimals next to the
                // fixed litres-per-hour label.
                if (programToUse.getDebit() != 0) {
                    editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getDebit()));
                }
                break;
            default:
                setTitle(mContext.getString(R.string.surface));
                infos.setText(mContext.getString(R.string.surfaceInfo));
                editText.setHint(mContext.getString(R.string.surface));

                units.setMaxValue(1);
                units.setMinValue(0);
                units.setLongClickable(false);
                units.setClickable(false);

                String[] uniteSs = new String[2];

                for(int i = 0; i < 2; i++) {
                    if (i == 0) {
                        uniteSs[i] = mContext.getString(R.string.meter) + mContext.getString(R.string.squared);
                    } else {
                        uniteSs[i] = mContext.getString(R.string.hectare);
                    }
                }

                units.setDisplayedValues(uniteSs);

                units.setVisibility(View.VISIBLE);
                pluviometryUnit.setVisibility(View.GONE);

                // Surface is held in square metres and multiplied by 0.0001 to get hectares. 30000
                // gives exactly 3, so the text is "3"; 25000 gives 2.5, which is not whole, so it
                // shows "2,5000"; 8000 stays in square metres as "8000".
                if (programToUse.getSurfaceParcelle() != 0) {
                    if (((double) programToUse.getSurfaceParcelle()) * 0.0001 >= 1) {
                        units.setValue(1);
                        if ((double) programToUse.getSurfaceParcelle() * 0.0001 == ((long) ((double) programToUse.getSurfaceParcelle() * 0.0001))) {
                            editText.setText(String.format(Locale.FRANCE, "%.0f", (double) programToUse.getSurfaceParcelle() * 0.0001));
                        } else {
                            editText.setText(String.format(Locale.FRANCE, "%.4f", (double) programToUse.getSurfaceParcelle() * 0.0001));
                        }
                    } else {
                        editText.setText(String.format(Locale.FRANCE, "%.0f", programToUse.getSurfaceParcelle()));
                    }
                }
                break;
        }

        // Puts the cursor after any prefilled text so typing extends it.
        editText.setSelection(editText.getText().length());

        setIcon(0);
        setView(setLayout);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty field clears the chosen value to 0, which onCreate treats as not set
                // and shows as a blank field.
                if (editText.getText().toString().isEmpty()) {
                    switch (key) {
                        case "EcartRangs":
                            programToUse.setEcartRang(0f);
                            break;
                        case "EcartPlante":
                            programToUse.setEcartPlante(0f);
                            break;
                        case "Debit":
                            programToUse.setDebit(0f);
                            break;
                        default:
                            programToUse.setSurfaceParcelle(0f);
                            break;
                    }
                } else {
                    float threshold;
                    try {
                        // Commas become dots because the text was prefilled with French
                        // formatting, so "2,50" parses as 2.5. Text that still fails to parse
                        // returns early: the program is untouched and the handler gets no message.
                        threshold = Float.parseFloat(editText.getText().toString().replace(",", "."));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // Converts back to the stored unit: with the picker on metres, 2.5 becomes 250
                    // cm; on hectares, 2.5 becomes 25000 m². Flow is kept as typed.
                    switch (key) {
                        case "EcartRangs":
                        case "EcartPlante":
                            if (units.getValue() != 0) {
                                threshold *= 100f;
                            }

                            break;
                        case "Debit":
                            break;
                        default:
                            if (units.getValue() != 0) {
                                threshold *= 10000f;
                            }

                            break;
                    }

                    // Every field, flow included, is capped at 10,000,000 in its stored unit after
                    // conversion; 1500 ha becomes 15,000,000 m² and is clamped.
                    if (threshold > 10_000_000) {
                        threshold = 10_000_000;
                    }

                    switch (key) {
                        case "EcartRangs":
                            programToUse.setEcartRang(threshold);
                            break;
                        case "EcartPlante":
                            programToUse.setEcartPlante(threshold);
                            break;
                        case "Debit":
                            programToUse.setDebit(threshold);
                            break;
                        default:
                            programToUse.setSurfaceParcelle(threshold);
                            break;
                    }
                }

                // Sent after both the clear and the set paths; the message carries no data and
                // leaves what at its default, so it only signals that a value was written.
                Message msg = Message.obtain(mHandler);
                msg.sendToTarget();
            }
        });


        // Cancel needs no body: the dialog closes and the program keeps its previous value.
        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        setCancelable(false);
        // The dialog buttons are created only during the parent's onCreate, so the getButton calls
        // below must come after it.
        super.onCreate(savedInstanceState);

        Button negativeButton = getButton(BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button positive = getButton(BUTTON_POSITIVE);
        positive.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

}
