/*
 * Lets the user choose a power source type for the current device and send it to the device. The
 * list holds only the types offered for the device's manufacturer type. Tapping a row makes that
 * object the adapter's selection, and updateUI then redraws the checkmarks and enables the
 * validate button only while a selection exists. Validating stores the choice in the device cache
 * held by DataManager, shows the busy state and asks the device to write the cached data. Product
 * events for this device then either close the screen with a confirmation, or clear the busy state
 * and refresh the screen.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.models.GeneralData;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PowerSourceTypeActivity extends WFBLActivity {

    private TextView mOptionTextView;

    /**
     * The adapter and the row click listener share this same list object, so a clicked position
     * always indexes the object shown on that row.
     */
    private ArrayList<GeneralData.PowerSourceType> availableSourceTypes;

    private ListView mBackupsList;
    private BackupsListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_source_type);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.powerSource);

        // The device's manufacturer type decides which source types are offered, so devices of
        // different types can show lists of different lengths.
        availableSourceTypes = GeneralData.PowerSourceType.getAvailableSourceTypes(device.manufacturerData.getType());

        mBackupsList = (ListView) findViewById(R.id.listView);
        listAdapter = new BackupsListAdapter( mThisActivity, R.layout.custom_listitem, availableSourceTypes );
        mBackupsList.setAdapter(listAdapter);
        mBackupsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter stores the object itself, and getView later finds the checked row by
                // reference comparison against this object.
                listAdapter.setSelectedItem(availableSourceTypes.get(position));

                updateUI();
            }
        });

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.valider);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionClick();
            }
        });

        initRunnableStatusDetect();
    }

    /**
     * Redraws every row so that the checkmark follows the selection. The validate button is
     * enabled at full opacity only when getSelectedItem returns an object, and otherwise it is
     * disabled at half opacity.
     */
    public void updateUI()
    {
        listAdapter.notifyDataSetChanged();

        if (listAdapter.getSelectedItem() != null) {
            mOptionTextView.setEnabled(true);
            mOptionTextView.setAlpha(1.0f);
        }
        else {
            mOptionTextView.setEnabled(false);
            mOptionTextView.setAlpha(.5f);
        }
    }

    private void onOptionClick() {

        // The button is disabled before anything else, so further taps are ignored while the write
        // is pending. Only a later updateUI call, made on resume or on a type 1 event, can enable
        // it again.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(.5f);

        GeneralData.PowerSourceType sourceTypeSelected = listAdapter.getSelectedItem();
        if (sourceTypeSelected != null) {
            // The choice is written into the cached general data first, because
            // writePowerSourceType takes the whole cache object and sends what it holds.
            DataManager.getInstance().getDeviceCache(device).generalData.setPowerSourceType(listAdapter.getSelectedItem());
            showBusy(true);
            device.writePowerSourceType(DataManager.getInstance().getDeviceCache(device));
        }
        else {
            // With no valid selection, the stored item is cleared and updateUI keeps the button
            // disabled.
            listAdapter.setSelectedItem(null);
            updateUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key reports a cancelled result, and the base class still handles the key
            // afterwards.
            setResult(RESULT_CANCELED);
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * EventBus delivers the event on the main thread. Events that arrive while the activity is not
     * resumed, or that concern another product, are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (isResumed) {
            if (event.product.equals(device)) {
                // A type 4 event updates the module status over the network, plays the true sound,
                // shows the check popup and closes the screen.
                if (event.type == 4) {
                    Networking.updateIJCModuleStatus(device);
                    SoundPlayer.getInstance().playSound(true);

                    App.getInstance().getInfoManager().showPopupCheck( mThisActivity, "" );

                    finish();
                }
                else if (event.type == 1) {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);

                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }

                    updateUI();
                }
            }
        }
    }


    /**
     * The super constructor gets no backing list, so getCount and getView read powerSourceTypes
     * directly and the ArrayAdapter's own storage stays empty.
     */
    protected class BackupsListAdapter extends ArrayAdapter<JSONObject>
    {
        protected Context mContext;

        ArrayList<GeneralData.PowerSourceType> powerSourceTypes;
        GeneralData.PowerSourceType mSelectedItem;

        BackupsListAdapter(Context c, int resid, ArrayList<GeneralData.PowerSourceType> array ) {
            super(c, resid);
            mContext = c;

            powerSourceTypes = array;
            mSelectedItem = null;
        }

        void setSelectedItem(GeneralData.PowerSourceType item) {
            mSelectedItem = item;
        }

        /**
         * Returns null when nothing is selected, or when the stored object is not one of the
         * list's instances by reference. For example, with the list [A, B] and B stored, the loop
         * reaches index 1 and returns B.
         */
        GeneralData.PowerSourceType getSelectedItem() {
            if (mSelectedItem == null) {
                return mSelectedItem;
            }

            for (int i=0; i < powerSourceTypes.size(); i++) {
                if (powerSourceTypes.get(i) == mSelectedItem) {
                    return powerSourceTypes.get(i);
                }
            }

            return null;
        }

        @Override
        public int getCount()
        {
            return powerSourceTypes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            View v;

            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                v = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) v.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) v.findViewById(R.id.infoTextView);
                holder.tvInfo.setVisibility(View.GONE);

                v.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
                v = convertView;
            }

            // Recycled rows may come from other code paths, so the product image is hidden again
            // on every bind.
            holder.ivProduct.setVisibility(View.GONE);

            holder.ivAlert.setImageResource(R.drawable.tooldone);
            // mutate gives this view's drawable its own state, so the green tint does not spread
            // to other users of the same resource.
            holder.ivAlert.getDrawable().mutate();
            holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

            // Only the row holding the selected object shows the checkmark. INVISIBLE, unlike
            // GONE, keeps the icon's space so that every title stays aligned.
            if (mSelectedItem ==null || powerSourceTypes.get(position) != mSelectedItem) {
                holder.ivAlert.setVisibility(View.INVISIBLE);
            } else {
                holder.ivAlert.setVisibility(View.VISIBLE);
            }

            // The row title is the source type's toString text.
            holder.tvTitle.setText( powerSourceTypes.get(position).toString() );

            return (v);
        }

        private class Holder
        {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }
}
