/*
 * Builds one list row per lighting relay line of a Product. Each row shows the line's number, its
 * name, the remaining time and an off/on/auto radio group that reflects the product's status data.
 * When the user picks a radio choice that differs from the stored state, the adapter does not
 * change the model. Instead it posts a MSG_UPDATE_TRANSMIT_BUTTON message carrying the line index
 * and the new state to the parent's Handler. Rows are recycled through a Holder kept in each row's
 * tag, and every bind resets colours, texts, checks and the listener.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

/**
 * Adaptateur pour la liste des relais du module d'éclairage
 */
public class LightListAdapter extends ArrayAdapter<RelayLine>
{
    private Product mProduct;
    private int mLayoutResourceId;
    private Context mContext;

    // Message handler of the parent
    private Handler mParentHandler;
    /**
     * Message code posted to the parent handler when a row's radio choice differs from the stored
     * state; its bundle holds "numWire" (line index) and "state" (0, 1 or 2).
     */
    public static final int MSG_UPDATE_TRANSMIT_BUTTON = 0x0301;

    /**
     * View references for one row, stored in the row's tag so that a recycled row can skip the
     * findViewById lookups.
     */
    static class Holder
    {
        TextView tvNum;
        TextView etNom;
        TextView tvDuree;
        Button btProgram;
        RadioGroup rgOffOnAuto;
    }


    public LightListAdapter(Context context, int layoutResourceId, Product product, Handler parentHandler)
    {
        // The superclass receives the lines array, but getCount and getView read
        // product.lightingData.mLines directly, so both follow whatever array that field currently
        // refers to.
        super(context, layoutResourceId, product.lightingData.mLines);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mProduct = product;
        mParentHandler = parentHandler;
    }

    @Override
    public int getCount()
    {
        return mProduct.lightingData.mLines.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View row = convertView;

        if(row == null)
        {
            // Requires the context to be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            // Do not attach the view to the root here
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.tvNum = row.findViewById(R.id.numLigneTextView);
            holder.etNom = row.findViewById(R.id.nomLigneTextView);
            holder.tvDuree = row.findViewById(R.id.dureeLigneTextView);
            holder.rgOffOnAuto = row.findViewById(R.id.offOnAutoRadioGroup);
            holder.btProgram = row.findViewById(R.id.programButton);
            // The program button's tag holds the radio group's view id; nothing in this adapter
            // reads it back.
            holder.btProgram.setTag(holder.rgOffOnAuto.getId());

            row.setTag(holder);
        }
        else
            holder = (Holder) row.getTag();

        holder.tvNum.setTextColor(Color.BLACK);
        holder.etNom.setTextColor(Color.BLACK);
        holder.tvDuree.setTextColor(Color.BLACK);

        ((RadioButton)row.findViewById(R.id.offRadioButton)).setTextColor(Color.BLACK);
        ((RadioButton)row.findViewById(R.id.onRadioButton)).setTextColor(Color.BLACK);
        ((RadioButton)row.findViewById(R.id.autoRadioButton)).setTextColor(Color.BLACK);
        holder.btProgram.setTextColor(Color.BLACK);

        // Save radiogroup line number
        holder.rgOffOnAuto.setTag(position);
        // Reset listener
        holder.rgOffOnAuto.setOnCheckedChangeListener(null);

        int num = position+1;
        holder.tvNum.setText(String.format(Locale.FRANCE, "%d.", num));

        holder.etNom.setText(mProduct.lightingData.mLines[position].getName());

        // A remaining time of 0 hides the field, but its text is still set below, so it reads
        // "00:00" if it is shown again later.
        int timeLeft = mProduct.lightingStatusData.getTimeLeft(position);

        if(timeLeft == 0)
            holder.tvDuree.setVisibility(View.INVISIBLE);
        else
            holder.tvDuree.setVisibility(View.VISIBLE);

        // Splits the value into quotient and remainder of 60; for example, 125 gives "02:05".
        holder.tvDuree.setText(String.format(Locale.FRANCE, "%02d:%02d", timeLeft/60, timeLeft%60));

        // State: 0 = off, 1 = on, other = auto
        if(mProduct.lightingStatusData.getState(position) == 0)
            holder.rgOffOnAuto.check(R.id.offRadioButton);
        else if(mProduct.lightingStatusData.getState(position) == 1)
            holder.rgOffOnAuto.check(R.id.onRadioButton);
        else
            holder.rgOffOnAuto.check(R.id.autoRadioButton);

        // On désactive le bouton Programmer si la ligne est éteinte
        if(mProduct.lightingStatusData.getState(position) == 0)
            holder.btProgram.setEnabled(false);
        else
            holder.btProgram.setEnabled(true);

        // The listener is attached only after the check() calls above have run with no listener,
        // so binding a row never posts a message and only user changes do.
        holder.rgOffOnAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup parentGrp, int whichButtonID)
            {
                // The line index comes from the group's tag rather than the captured position, so
                // a recycled row reports the line it is currently bound to.
                Integer numWire = (Integer) parentGrp.getTag();

                Button btProgram = ((View)parentGrp.getParent()).findViewById(R.id.programButton);
                btProgram.setEnabled(whichButtonID != R.id.offRadioButton);

                // Auto maps to 2 here, while the display treats every stored value other than 0
                // and 1 as auto; for example, stored 1 followed by a tap on Off gives newState 0,
                // and a message is sent.
                int currentState = mProduct.lightingStatusData.getState(numWire);
                int newState;

                if(whichButtonID == R.id.offRadioButton)
                    newState = 0;
                else if(whichButtonID == R.id.onRadioButton)
                    newState = 1;
                else
                    newState = 2;

                if(newState != currentState)
                {
                    // Message.obtain(handler) sets the handler as the target, so sendToTarget
                    // delivers the message to the parent's handler.
                    Message msg = Message.obtain(mParentHandler);
                    msg.what = MSG_UPDATE_TRANSMIT_BUTTON;
                    // The constructor argument is only a capacity hint; the bundle still takes
                    // both entries.
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("numWire", numWire);
                    bundle.putInt("state", newState);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });
        return row;
    }
}
