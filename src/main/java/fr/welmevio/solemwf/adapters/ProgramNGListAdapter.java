/*
 * Lists program names in recycled rows, hiding each row's product image. A green check mark
 * appears only on the row whose position equals mUpdatingItem. setSelectedItem changes that value
 * but does not refresh the list, so the mark moves only when rows are bound again.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

/**
 * Adaptateur pour la liste des programmes d'un module d'arrosage
 */
public class ProgramNGListAdapter extends ArrayAdapter<String>
{
    private Context mContext;
    private ArrayList<String> mProgramNames = null;

    // Position of the currently updated program
    private int mUpdatingItem;

    static class Holder
    {
        ImageView ivProduct;
        ImageView ivAlert;
        TextView tvTitle;
    }

    public ProgramNGListAdapter(Context context, int itemLayoutResId, ArrayList<String> programNames)
    {
        super(context, itemLayoutResId, programNames);
        mContext = context;
        mProgramNames = programNames;
        mUpdatingItem = -1;
    }

    /**
     * Only stores the position; the list must be redrawn before the mark moves.
     */
    public void setSelectedItem(int num)
    {
        mUpdatingItem = num;
    }

    @Override
    public int getCount()
    {
        return mProgramNames.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View row = convertView;

        if(row == null)
        {
            // Requires the context to be an Activity; any other Context makes this cast fail.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            holder = new Holder();

            // Do not attach the view to the root here
            row = inflater.inflate(R.layout.custom_listitem, parent, false);
            holder.ivProduct = row.findViewById(R.id.productImageView);
            holder.ivAlert = row.findViewById(R.id.alertImageView);
            holder.tvTitle = row.findViewById(R.id.titleTextView);

            row.setTag(holder);
        }
        else
            holder = (Holder) row.getTag();

        holder.ivProduct.setVisibility(View.GONE);

        // Setting the image on each bind gives the row a drawable for the current bind before the
        // tint below is applied.
        holder.ivAlert.setImageResource(R.drawable.tooldone);

        // WARNING: don't use holder.ivAlert.setColorFilter() or green will be applied to other rows
        holder.ivAlert.getDrawable().mutate();
        holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // For example, with mUpdatingItem set to 2, only the third row shows the check mark, and
        // every other row keeps its space with an invisible icon.
        if(position == mUpdatingItem)
            holder.ivAlert.setVisibility(View.VISIBLE);
        else
            holder.ivAlert.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(mProgramNames.get(position));

        return row;
    }
}
