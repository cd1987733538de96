/*
 * Shows a list of update file names, inflating a fresh row on every call without reusing
 * convertView. A name that contains "/" gets a folder icon and any other name gets a firmware-file
 * icon. Rows read from the same list given to the superclass.
 */
package fr.welmevio.solemwf.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

/**
 * Adaptateur pour la liste des fichiers de mise à jour
 */
public class OtafuListAdapter extends ArrayAdapter<String>
{
    private final AppCompatActivity mContext;
    private ArrayList<String> mFileNames;

    public OtafuListAdapter(AppCompatActivity context, ArrayList<String> fileNames)
    {
        super(context, R.layout.otafu_listviewsample, fileNames);
        mContext = context;
        mFileNames = fileNames;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A new view is inflated on each call, and with a null root the layout parameters of the
        // parent are not applied to it.
        final View rowView = mContext.getLayoutInflater().inflate(R.layout.otafu_listviewsample, null,true);

        TextView tvFileName = rowView.findViewById(R.id.tvFileName);
        ImageView imageViewFile = rowView.findViewById(R.id.imageViewFile);

        // The same string drives both the label and the folder/file icon choice below.
        tvFileName.setText(mFileNames.get(position));

        // If we found a "/" in filename we set a folder icon, otherwise it's a firmware file
        if(mFileNames.get(position).contains("/"))
            imageViewFile.setBackgroundResource(R.drawable.otafu_foldericon);
        else
            imageViewFile.setBackgroundResource(R.drawable.otafu_firmwareupdatefileicon);

        return rowView;
    }
}
