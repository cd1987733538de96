/*
 * Shows WiFi access points in recycled rows. Each row has a green check mark when the hotspot is
 * flagged as checked, the SSID, the security label ("NONE" when that label is empty) and a signal
 * icon. The icon is picked by bucketing the RSSI into four levels and looking up a drawable named
 * after the level. The check-mark tint is applied once when a row is created; later binds only
 * toggle its visibility.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.http.Hotspot;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adaptateur pour la liste des SSID des points d'accès WiFi
 */
public class SSIDAdapter extends ArrayAdapter<Hotspot>
{
    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<Hotspot> mHotspots;

    static class Holder
    {
        ImageView ivChecked;
        TextView tvTitle;
        TextView tvSecurity;
        ImageView ivWifiLevel;
    }

    public SSIDAdapter(Context context, int layoutResourceId, ArrayList<Hotspot> hotspots)
    {
        super(context, layoutResourceId, hotspots);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mHotspots = hotspots;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View row = convertView;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            // Do not attach the view to the root here
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.ivChecked = row.findViewById(R.id.checkuncheck);
            holder.tvTitle = row.findViewById(R.id.titleTextView);
            holder.tvSecurity = row.findViewById(R.id.securityTextView);
            holder.ivWifiLevel = row.findViewById(R.id.wifilevelImageView);

            // The check-mark image and tint are set only when a row is created, so recycled rows
            // keep them and each bind changes only visibility.
            holder.ivChecked.setImageResource(R.drawable.tooldone);

            // Tint the check mark green
            Drawable drawable = holder.ivChecked.getDrawable();
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other places that use the same drawable resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            holder.ivChecked.setVisibility(View.INVISIBLE);

            row.setTag(holder);
        }
        else
            holder = (Holder) row.getTag();

        final Hotspot hotspot = mHotspots.get(position);

        // Update item display

        if(hotspot.mbChecked)
            holder.ivChecked.setVisibility(View.VISIBLE);
        else
            holder.ivChecked.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(hotspot.mSSID);

        String security = hotspot.mSecurite;
        // An empty security string is shown as "NONE"; a null value would throw here.
        if(security.isEmpty())
            security = "NONE";

        holder.tvSecurity.setText(security);

        int level;
        // Thresholds are in RSSI units: -90 gives 0, -85 gives 1, -80 gives 2, and -70 or stronger
        // gives 3.
        if(hotspot.mRSSI < -85)
            level = 0;
        else if(hotspot.mRSSI < -80)
            level = 1;
        else if(hotspot.mRSSI < -70)
            level = 2;
        else
            level = 3;

        // Get the drawable id and update the image
        String resourceName = String.format(Locale.FRANCE, "wifi_rssi_%d", level);
        // Resolves "wifi_rssi_0" to "wifi_rssi_3" by name; getIdentifier returns 0 when no such
        // drawable exists.
        int id = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
        holder.ivWifiLevel.setBackgroundResource(id);

        return row;
    }
}
