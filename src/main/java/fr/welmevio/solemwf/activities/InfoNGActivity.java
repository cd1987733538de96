/*
 * Shows one device's information and settings as a column of list sections, each filled by an
 * inner ArrayAdapter that derives its row count and text from the inherited device or from its
 * cached copy in DataManager. Most edits are made on that cached copy, and eraseRequest or
 * writeInternetParamsRequest then send it to the device. Replies arrive as ProductEvent on the
 * main thread, where onProductEvent copies device fields into the cache and calls updateUI to
 * redraw every section. onCreate must build every adapter before setOnline or updateUI run. The
 * screen can finish with INFO_ACTIVITY_RESULT_DFU or INFO_ACTIVITY_RESULT_BAD_MODE so the caller
 * can react.
 */
package fr.welmevio.solemwf.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.User;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNGActivity extends WFBLActivity {
    /**
     * Request code the calling screen can use when it starts this activity for a result; the two
     * result codes below are the non-cancel results this screen can set.
     */
    static final int INFO_ACTIVITY = 4041;
    /**
     * Set by onClickDfu just before finish(), after the user confirms the software update dialog,
     * so the caller can start the update itself.
     */
    static final int INFO_ACTIVITY_RESULT_DFU = 1;
    /**
     * Set by the delayed runnable posted when a ProductEvent of type 5 arrives for this device,
     * then the activity finishes.
     */
    static final int INFO_ACTIVITY_RESULT_BAD_MODE = 2;

    /**
     * Container of the irrigation and misting mode buttons; onCreate makes it visible only for
     * product type 82, and setOnline enables or disables both buttons inside it.
     */
    protected View layoutNRMode;
    protected Button mIrrigationButton;
    protected Button mMistingButton;

    protected TextView mSection3title;
    protected TextView mSection3info;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;
    protected NonScrollableListView mSection5List;
    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection6List;
    protected NonScrollableListView mSection7List;
    protected NonScrollableListView mSection8List; // automatic water budget section
    protected NonScrollableListView mSection9List; // section that can configure power source type
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection10List; // anti-theft section
    private MenuItem installationGuideButton;
    /**
     * Filled by Networking.getInstallationGuideURL, which receives this activity. Null means no
     * fetch has finished yet, so onStart starts one; onClickInstallationGuide does nothing while
     * it is null or empty.
     */
    public String installationGuideURL;


    protected TextView mSection5title;
    protected TextView mSection6title;
    protected TextView mSection6info;
    protected TextView mSection7title;

    protected Section1Adapter mSection1Adapter;
    protected Section2Adapter mSection2Adapter;
    protected Section3Adapter mSection3Adapter;
    protected Section4Adapter mSection4Adapter;
    protected Section5Adapter mSection5Adapter;
    protected Section6Adapter mSection6Adapter;
    protected Section7Adapter mSection7Adapter;
    /**
     * Computed once in onCreate from the device at that moment; it is not recomputed in updateUI,
     * so the programming type section keeps its initial visibility for the life of the screen.
     */
    protected boolean showProgrammationTypeSection;
    protected NonScrollableListView mSection11List; // remove from cluster section
    protected Section8Adapter mSection8Adapter;
    protected Section9Adapter mSection9Adapter;
    protected Section10Adapter mSection10Adapter;
    protected Section11Adapter mSection11Adapter;

    /**
     * True between the user confirming a key in askForAntiTheftKey and the end of the anti-theft
     * request. When a ProductEvent of type 4 carries a securityKey while this is true,
     * onProductEvent calls toggleAntiTheft(device, true); both callbacks of toggleAntiTheft clear
     * it.
     */
    protected boolean togglingAntiTheft = false;


    /**
     * First section: a name row, then either security key and location rows, or a location row,
     * depending on how the device is reached. The product passed in is the cached copy, so an
     * edited name shows before it is written to the device.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        protected Context mContext;

        protected Product mProduct;

        public Section1Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
        }

        class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            // && binds tighter than ||, so this reads: Bluetooth device and (not hybrid, or
            // connected by Bluetooth with no parent Bluetooth device). Example: a non-hybrid
            // Bluetooth device gives 3 rows (name, key, location); a Wi-Fi device gives 2 (name,
            // location). The same test appears in getView and handleSection1ListClick, so all
            // three must change together.
            return (device.isBluetooth() && (!device.isHybridProduct() || device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)) ? 3 : 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused by the list; the Holder stored with setTag keeps the looked-up child
            // views so findViewById runs only when a row is first inflated.
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.name_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Texte titre, 1ere ligne
            holder.tvInfo.setVisibility(View.GONE);
            // The info line was hidden just above because a reused row may still show a location
            // label; only the location rows make it visible again, and only when a location is
            // set.
            switch (position) {

                case 0:
                    holder.ivProduct.setImageResource(R.drawable.name);
                    // mutate() gives this ImageView its own drawable state, so the green color
                    // filter does not spread to other places that load the same drawable resource.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(mProduct.generalData.getName());
                    break;
                case 1:
                    // Position 1 is the security key row when the key row exists, otherwise the
                    // location row; handleSection1ListClick maps index 1 with the same condition.
                    if (device.isBluetooth() && (!device.isHybridProduct() || device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)) {
                        holder.ivProduct.setImageResource(R.drawable.padlock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.clefsecurite);
                    } else {
                        holder.ivProduct.setImageResource(R.drawable.location_pin);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.location);
                        // The location label is shown only when the cached general data reports a
                        // location; otherwise the row shows its title alone.
                        if (device.generalData.isLocationSet()) {
                            holder.tvInfo.setText(device.generalData.getLocationLabel());
                            holder.tvInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 2:
                    if (device.isBluetooth() && (!device.isHybridProduct() || device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)) {
                        holder.ivProduct.setImageResource(R.drawable.location_pin);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.location);
                        if (device.generalData.isLocationSet()) {
                            holder.tvInfo.setText(device.generalData.getLocationLabel());
                            holder.tvInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.ivProduct.setImageResource(R.drawable.share);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.shareControllersAccessTitle);
                    }
                    break;
                case 3:
                    holder.ivProduct.setImageResource(R.drawable.share);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.shareControllersAccessTitle);
                    break;
            }

            return row;
        }
    }


    /**
     * Output naming section: one row per output, titled with its 1-based number and showing the
     * output's current name from the cached copy passed in.
     */
    protected class Section3Adapter extends ArrayAdapter<int[]> {
        protected Context mContext;
        protected int mLayoutResourceId;
        protected Product mProduct;

        public Section3Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mLayoutResourceId = layoutResourceId;
            mProduct = product;
        }

        class Holder {
            TextView titleTextView;
            TextView nameTextView;
        }

        @Override
        public int getCount() {
            // The row count comes from the manufacturer data, so the lighting lines, agricultural
            // programs or outputs list read in getView must hold at least this many entries.
            return mProduct.manufacturerData.getNbOut();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            String name;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new Holder();
                holder.titleTextView = (TextView) row.findViewById(R.id.titleTextView);
                holder.nameTextView = (TextView) row.findViewById(R.id.infoTextView);

                // The image and alert views are hidden once at inflation; reused rows keep that
                // state, so getView does not repeat it.
                row.findViewById(R.id.productImageView).setVisibility(View.GONE);
                row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // The name source depends on the product kind: lighting lines, agricultural programs,
            // or the generic outputs list, each indexed by the row position.
            if (mProduct.isLightingProduct()) {
                name = mProduct.lightingData.mLines[position].getName();
            } else if (mProduct.isAgricultural()) {
                name = mProduct.agriculturalData.mPrograms[position].getName();
            } else {
                name = mProduct.outputs.get(position).getName();
            }
            // Position 0 is shown as "1", position 1 as "2", and so on; handleSection3ListClick
            // receives the same 0-based position.
            holder.titleTextView.setText(String.valueOf(position + 1));
            if (name != null) {
                holder.nameTextView.setText(name);
            }

            return row;
        }
    }

    /**
     * Software section: default name and software version rows, an SSID row for Wi-Fi products
     * that are not radio products, then whichever of recover, erase and software update are
     * available, in that order. handleSection4ListClick repeats the same position mapping to
     * decide which action a click runs.
     */
    private class Section4Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        String mPackageName;
        protected Product mProduct;
        /**
         * The Available flags decide whether a row exists at all; the Grey flags only pick its
         * text color. All start true, and onCreate and setOnline adjust them before the list is
         * drawn.
         */
        boolean mDfuAvailable;
        boolean mEraseAvailable;
        boolean mRecoverAvailable;
        boolean mDfuGrey;
        boolean mEraseGrey;
        boolean mRecoverGrey;

        Section4Adapter(Context context, int textViewResourceId, Product product, String packageName) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
            mPackageName = packageName;
            mDfuAvailable = true;
            mEraseAvailable = true;
            mRecoverAvailable = true;
            mDfuGrey = true;
            mEraseGrey = true;
            mRecoverGrey = true;
        }

        void setDfuAvailable(boolean available) {
            mDfuAvailable = available;
        }

        void setEraseAvailable(boolean available) {
            mEraseAvailable = available;
        }

        void setRecoverAvailable(boolean available) {
            mRecoverAvailable = available;
        }

        void setDfuGrey(boolean grey) {
            mDfuGrey = grey;
        }

        void setEraseGrey(boolean grey) {
            mEraseGrey = grey;
        }

        void setRecoverGrey(boolean grey) {
            mRecoverGrey = grey;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            // Starts from five rows (name, version, recover, erase, update), removes one per
            // unavailable action and adds one for the SSID row. Example: Wi-Fi non-radio with only
            // the update available gives nbDisabled 2, then 1, so 4 rows: name, version, SSID,
            // update.
            int nbDisabled = 0;
            if (!mRecoverAvailable) {
                // Assigning 1 here is the same as incrementing, because nbDisabled is still 0 at
                // this point.
                nbDisabled = 1;
            }
            if (!mEraseAvailable) {
                nbDisabled++;
            }
            if (!mDfuAvailable) {
                nbDisabled++;
            }
            // The SSID row sits at position 2 for these products, which pushes every action row
            // down one place compared with the other branch below.
            if (mProduct.isWifi() && !mProduct.isRadioProduct()) { // Tous les WiFi SAUF radio
                nbDisabled--; // Ligne SSID supplementaire
            }
            return 4 + 1 - nbDisabled;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                row.findViewById(R.id.productImageView).setVisibility(View.GONE);
                row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
                // Rows at positions 2 and above get their title, info visibility and color only
                // here, when the row is first inflated; the code after this block fills only
                // positions 0 and 1.
                row.setTag(holder);


                // Colorie le texte en rouge si l'action est dangeureuse
                if (mProduct.isWifi() && !mProduct.isRadioProduct()) {
                    // Wi-Fi non-radio layout: position 2 is the SSID, position 3 the first
                    // available action, position 4 the second, position 5 the third.
                    switch (position) {
                        case 2:
                            holder.tvTitle.setText(mContext.getString(R.string.ssid));
                            holder.tvInfo.setText(device.generalData.getSsidInstall());
                            break;
                        case 3:
                            // Recover and erase turn grey when offline and red otherwise; the
                            // update row uses green instead of red.
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mRecoverGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                            }
                            break;
                        // Second action row: if recover took position 3, this is erase when
                        // available, else the update; if recover is absent, erase (when present)
                        // took position 3, so this is the update.
                        case 4:
                            if (mRecoverAvailable) {
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                                } else if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                                }
                            } else {
                                if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                                }
                            }
                            break;
                        // Position 5 exists only when all three actions are available, so it is
                        // always the update row.
                        case 5:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                            break;
                    }
                } else {
                    // Without the SSID row the same mapping starts one place earlier: position 2
                    // is the first available action, 3 the second, 4 the third.
                    switch (position) {
                        case 2:
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mRecoverGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                            }
                            break;
                        case 3:
                            if (mRecoverAvailable) {
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                                } else if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                                }
                            } else {
                                if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                                }
                            }
                            break;
                        case 4:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.welmevio_green));
                            break;
                    }
                }
            } else {
                holder = (Holder) row.getTag();
            }


            // Texte titre
            switch (position) {
                // Positions 0 and 1 are refilled on every call, so their text stays current on
                // reused rows.
                case 0:
                    holder.tvTitle.setText(mContext.getString(R.string.defaultName));
                    // The default name is derived by the product from the application's package
                    // name passed to the constructor.
                    holder.tvInfo.setText(mProduct.getDefaultName(mPackageName));
                    break;
                case 1:
                    holder.tvTitle.setText(mContext.getString(R.string.softwareVersion));
                    holder.tvInfo.setText(mProduct.manufacturerData.getVSoftString());
                    break;
            }

            return row;
        }
    }

    /**
     * Backup section with two fixed rows: create a backup (handled by onClickSaveGhost) and
     * restore from a save (opens BackupActivity). onCreate alone decides whether the section is
     * visible.
     */
    private class Section5Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        String mPackageName;
        protected Product mProduct;

        Section5Adapter(Context context, int textViewResourceId, Product product, String packageName) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
            mPackageName = packageName;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                row.findViewById(R.id.productImageView).setVisibility(View.GONE);
                row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Texte titre, 1ere ligne
            switch (position) {

                case 0:
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText(mContext.getString(R.string.createABackup));
                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                    break;
                case 1:
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText(mContext.getString(R.string.restoreFromASave));
                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                    break;
            }

            return row;
        }
    }

    /**
     * Single row with a switch bound to DataManager's power-hungry alert preference for the
     * current device.
     */
    private class Section6Adapter extends ArrayAdapter<String> {
        private Context mContext;

        @SuppressWarnings("SameParameterValue")
        Section6Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        private class Holder {
            ImageView ivProduct;
            Switch prefSwitch;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.internet_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.prefSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                if (position == 0) {
                    // Two tinted drawables are stacked in a LayerDrawable; the first array entry
                    // is drawn first, so the grey layer is painted over the yellow one.
                    Drawable layer1 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out1);
                    layer1.mutate();
                    layer1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                    Drawable layer2 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out2);
                    layer2.mutate();
                    layer2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                    Drawable[] layers = new Drawable[2];
                    layers[0] = layer1;
                    layers[1] = layer2;
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    holder.ivProduct.setImageDrawable(layerDrawable);

                    holder.tvTitle.setText(R.string.consoPileTitle);
                    holder.tvInfo.setText(getString(R.string.consoPileAlert));
                    holder.tvInfo.setVisibility(View.VISIBLE);
                }
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // The listener is removed before setChecked so restoring the stored value on a reused
            // row does not call setPowerHungryAlertPreference; it is attached again right after.
            holder.prefSwitch.setOnCheckedChangeListener(null);
            if (DataManager.getInstance().getPowerHungryAlertPreference(device)) {
                holder.prefSwitch.setChecked(true);
            } else {
                holder.prefSwitch.setChecked(false);
            }
            // Each user toggle writes the preference straight away; nothing is sent to the device.
            holder.prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DataManager.getInstance().setPowerHungryAlertPreference(device, isChecked);
                }
            });

            return row;
        }
    }

    /**
     * Single row showing the current programming type; a click opens
     * SelectProgrammationTypeActivity.
     */
    private class Section2Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;

        /**
         * Indexed by the cached irrigationData.mProgrammationType in getView, so that value must
         * be 0 (stations) or 1 (programs); any other value would fall outside this two-entry
         * array.
         */
        private String[] arrayProgrammationTypes;

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        Section2Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
            arrayProgrammationTypes = new String[]{App.getInstance().getString(R.string.stations), App.getInstance().getString(R.string.programmes)};
        }


        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.name_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                if (position == 0) {
                    holder.tvTitle.setText(R.string.programmingType);
                }
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Texte information, 2eme ligne
            holder.tvInfo.setText(arrayProgrammationTypes[mProduct.irrigationData.mProgrammationType]);
            return row;
        }
    }

    /**
     * Remote access section, whose row depends on the product: relay information for hybrid radio
     * products, maintenance or pairing for cellular products, and an internet access switch for
     * the rest. onCreate passes the device itself, not the cached copy, as mProduct.
     */
    private class Section7Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private Product mProduct;

        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
            Switch internetSwitch;
        }

        Section7Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            // For cellular products the count mirrors the visibility rule in onCreate: 1 for a
            // user with cellular rights when online over Bluetooth; otherwise 0 for the
            // lithiumSaft3V65 power source and 1 for any other. Every other product gets 1 row.
            if (mProduct.isCellular()) {
                User user = new User(App.getInstance().getUserJSON());
                if (user.hasCellularRights() && mProduct.communicationData.isOnline() && mProduct.communicationData.isByBluetooth()) {
                    return 1;
                } else {
                    if (mProduct.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }
            return 1;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, final ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            final Holder holder;

            // Hybrid radio row: the title is grey when offline, and the info line names the relay
            // whose serial number matches the device's parent serial number.
            if (mProduct.isHybridProduct() && mProduct.isRadioProduct()) {

                if (row == null) {
                    LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                    holder = new Holder();

                    row = inflater.inflate(R.layout.name_listitem, parent, false);
                    holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                    holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                    if (position == 0) {
                        holder.tvTitle.setText(R.string.remoteAccess);
                    }
                    row.setTag(holder);
                }else {
                    holder = (Holder) row.getTag();
                }

                // Texte information, 2eme ligne
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mProduct.communicationData.isOnline() ? R.color.blackcolor : android.R.color.darker_gray));
                // An empty parent serial number hides the info line; a non-empty one is looked up
                // among known devices, and "unknown relay" is shown when no device matches.
                if (!mProduct.generalData.getParentSN().isEmpty()){
                    Product relay = null;
                    // The list is iterated over a shallow clone, so changes made to DataManager's
                    // list during the search cannot break the loop.
                    ArrayList<Product> devicesClone = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
                    for (Product product : devicesClone) {
                        // This compares with device rather than mProduct; they are the same object
                        // because onCreate builds this adapter with device.
                        if (product.manufacturerData.getSN().equals(device.generalData.getParentSN())) {
                            relay = product;
                            break;
                        }
                    }
                    if(relay != null){
                        holder.tvInfo.setText(getString(R.string.relay) + " : "+ relay.generalData.getName());
                    } else {
                        holder.tvInfo.setText(getString(R.string.unknownRelay));
                    }
                    holder.tvInfo.setVisibility(View.VISIBLE);
                }else {
                    holder.tvInfo.setVisibility(View.GONE);
                }
                holder.ivProduct.setVisibility(View.GONE);
            } else if (mProduct.isCellular()) {
                    // Cellular row: a single title line, with the info, product and alert views
                    // hidden at inflation.
                    if (row == null) {
                        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                        holder = new Holder();
                        row = inflater.inflate(R.layout.name_listitem, parent, false);
                        holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                        row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                        row.findViewById(R.id.productImageView).setVisibility(View.GONE);
                        row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

                        row.setTag(holder);
                    } else {
                        holder = (Holder) row.getTag();
                    }
                    User user = new User(App.getInstance().getUserJSON());
                    // With cellular rights over an online Bluetooth link the row opens
                    // maintenance; otherwise it offers pairing mode at position 0, green when
                    // online and grey when offline, matching handleSection7ListClick.
                    if (user.hasCellularRights() && mProduct.communicationData.isOnline() && mProduct.communicationData.isByBluetooth()) {
                        holder.tvTitle.setText(mContext.getString(R.string.maintenance));
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                    } else {
                        switch (position) {
                            case 0:
                                holder.tvTitle.setText(mContext.getString(R.string.pairingMode));
                                break;
                            case 1:
                                holder.tvTitle.setText(mContext.getString(R.string.scanDevices));
                                break;
                        }
                        if (mProduct.communicationData.isOnline()) {
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                        } else {
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                        }
                    }

                } else { // WiFi>HTTP
                    // Internet access row: a switch reflecting whether the device uses the web
                    // server, enabled only while the device is online.
                    if (row == null) {
                        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                        holder = new Holder();
                        row = inflater.inflate(R.layout.internet_listitem, parent, false);

                        holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                        holder.internetSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                        holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                        holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                        if (position == 0) {
                            holder.ivProduct.setImageResource(R.drawable.internet);
                            holder.ivProduct.getDrawable().mutate();
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            holder.tvTitle.setText(R.string.accesinternet);
                        }
                        row.setTag(holder);
                    } else {
                        holder = (Holder) row.getTag();
                    }

                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mProduct.communicationData.isOnline() ? R.color.blackcolor : android.R.color.darker_gray));
                    holder.tvInfo.setVisibility(View.GONE);
                    // Check button selon parametre
                    holder.internetSwitch.setOnCheckedChangeListener(null);
                    // The listener is removed before setChecked so restoring getWebSrv() on a
                    // reused row does not send a write; the listener set below reacts only to user
                    // toggles.
                    if (mProduct.generalData.getWebSrv() == 1) {
                        holder.internetSwitch.setChecked(true);
                    } else {
                        holder.internetSwitch.setChecked(false);
                    }
                    // On change la commande quand l'utilisateur clic sur le Switch
                    holder.internetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Status polling is stopped and the switch locked while the write is
                            // pending; the next getView call re-enables it from the online state.
                            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                            holder.internetSwitch.setEnabled(false);

                            // Turning access on needs a logged-in user, meaning both a non-empty
                            // token and a user id; a missing "id" key leaves currentUserId empty,
                            // which leads to showInternetAlert.
                            String currentUserId = "";
                            if (isChecked) {
                                JSONObject userJson = App.getInstance().getUserJSON();
                                String userToken = App.getInstance().getUserToken();

                                try {
                                    currentUserId = userJson.getString("id");
                                } catch (JSONException ignored) {
                                }

                                if (!userToken.isEmpty() && !currentUserId.isEmpty()) {
                                    showBusy(true);
                                    // Both the success and failure callbacks of getBlacklist run
                                    // the same check, so when the download fails the write still
                                    // goes ahead unless checkBlacklisted returns true for the
                                    // serial number.
                                    Networking.getBlacklist(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DataManager.getInstance().checkBlacklisted(device.manufacturerData.getSN())) {
                                                showBlackListedPopup();
                                                // The listener is removed before unchecking so the
                                                // revert does not start another write;
                                                // notifyDataSetChanged then redraws the row and
                                                // attaches the listener again.
                                                holder.internetSwitch.setOnCheckedChangeListener(null);
                                                holder.internetSwitch.setChecked(false);
                                                notifyDataSetChanged();
                                            } else {
                                                // The internet settings are set on the cached
                                                // general data, then writeInternetParamsRequest
                                                // sends that object to the device; the reply comes
                                                // back through onProductEvent.
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSrv(1);
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSite("PlaceHolder");
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebGID("00000000000000000000000000000001");
                                                writeInternetParamsRequest(DataManager.getInstance().getDeviceCache(device).generalData);
                                            }
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DataManager.getInstance().checkBlacklisted(device.manufacturerData.getSN())) {
                                                showBlackListedPopup();
                                                holder.internetSwitch.setOnCheckedChangeListener(null);
                                                holder.internetSwitch.setChecked(false);
                                                notifyDataSetChanged();
                                            } else {
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSrv(1);
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSite("PlaceHolder");
                                                DataManager.getInstance().getDeviceCache(device).generalData.setWebGID("00000000000000000000000000000001");
                                                writeInternetParamsRequest(DataManager.getInstance().getDeviceCache(device).generalData);
                                            }
                                        }
                                    });
                                } else {
                                    // Without a logged-in user no write happens;
                                    // notifyDataSetChanged redraws the row from getWebSrv(), which
                                    // turns the switch back off.
                                    showInternetAlert();
                                    notifyDataSetChanged();
                                }
                            } else {
                                // Turning access off needs no account or blacklist check: web
                                // server off, URL and site cleared, then the same write as above.
                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSrv(0);
                                DataManager.getInstance().getDeviceCache(device).generalData.setWebURL("");
                                DataManager.getInstance().getDeviceCache(device).generalData.setWebSite("");
                                DataManager.getInstance().getDeviceCache(device).generalData.setWebGID("00000000000000000000000000000000");
                                writeInternetParamsRequest(DataManager.getInstance().getDeviceCache(device).generalData);
                            }
                        }
                    });

                    // Reached on every call, including reused rows, so this is what re-enables the
                    // switch after a write once the device is online.
                    holder.internetSwitch.setEnabled(mProduct.communicationData.isOnline());
                    holder.ivProduct.setVisibility(View.GONE);
                }
            return row;
        }
    }

    /**
     * Automatic water budget switch. A toggle goes through checks in order: no user token, then
     * turning on without web server access, then turning on without a location; each failure shows
     * a popup whose OK calls updateUI, which redraws the switch from the stored flag. Turning off
     * skips the last two checks.
     */
    private class Section8Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private Product mProduct;

        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
            Switch optionSwitch;
        }

        Section8Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.internet_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.optionSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                if (position == 0) {
                    holder.ivProduct.setImageResource(R.drawable.newsensoralert);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.automaticWaterBudget);
                }
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
            holder.tvInfo.setVisibility(View.GONE);
            // Check button selon parametre
            holder.optionSwitch.setOnCheckedChangeListener(null);
            // The switch is bound to the product's stored flag, not to the last user toggle, so
            // any redraw undoes a toggle that was refused.
            if (mProduct.generalData.isUsingAutomaticWaterBudget()) {
                holder.optionSwitch.setChecked(true);
            } else {
                holder.optionSwitch.setChecked(false);
            }
            // On change la commande quand l'utilisateur clic sur le Switch
            holder.optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The switch stays locked until a Networking callback or the next getView call
                    // enables it again.
                    holder.optionSwitch.setEnabled(false);

                    if (App.getInstance().getUserToken().isEmpty()) {
                        showAccountConnexionRequiredPopup();
                    } else if (device.generalData.getWebSrv() != 1 && holder.optionSwitch.isChecked()) {
                        showInternetAccessRequiredPopup();
                    } else if (!device.generalData.isLocationSet() && holder.optionSwitch.isChecked()) {
                        showLocationRequiredPopup();
                    } else {
                        showBusy(true);
                        // Both callbacks re-enable the switch; the success callback shows a check
                        // popup with an empty message, the failure callback a cross popup about
                        // internet availability.
                        Networking.updateModuleAutomaticWaterBudget(device, holder.optionSwitch.isChecked(), new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                holder.optionSwitch.setEnabled(true);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                holder.optionSwitch.setEnabled(true);
                            }
                        });
                    }
                }
            });

            // Each redraw re-enables the switch, including right after a refused toggle's popup
            // calls updateUI.
            holder.optionSwitch.setEnabled(true);
            holder.ivProduct.setVisibility(View.GONE);
            return row;
        }
    }

    /**
     * Single row showing the configured power source type as its toString() text; a click opens
     * PowerSourceTypeActivity.
     */
    private class Section9Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private Product mProduct;

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        Section9Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;
        }


        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView; // Reutilise la ligne de la liste si elle a deja ete cree
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                if (position == 0) {
                    holder.tvTitle.setText(R.string.powerSource);
                }
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Texte information, 2eme ligne
            holder.tvInfo.setText(mProduct.generalData.getPowerSourceType().toString());
            return row;
        }
    }

    /**
     * Anti-theft section: a switch row, plus a red row that disables the controller when
     * anti-theft is in use; that second row is handled by handleSection10ListClick(1).
     */
    private class Section10Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;

        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
            Switch toggleSwitch;
        }

        Section10Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;

        }

        @Override
        public int getCount() {
            // The row count follows device.generalData.usesAntiTheft(), so when toggleAntiTheft
            // sets the flag and calls updateUI the second row appears or disappears.
            if (device.generalData.usesAntiTheft()) {
                return 2;
            }
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.internet_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.toggleSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                holder.tvInfo.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Position 0 holds the switch and position 1 hides it, so each branch sets visibility
            // itself for reused rows.
            switch (position) {
                case 0:
                    holder.tvTitle.setText(getString(R.string.antiTheft));
                    holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
                    holder.toggleSwitch.setVisibility(View.VISIBLE);
                    // Listener cleared before binding the stored flag so the redraw does not start
                    // a toggle request.
                    holder.toggleSwitch.setOnCheckedChangeListener(null);
                    holder.toggleSwitch.setChecked(device.generalData.usesAntiTheft());
                    holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning on while the stored Bluetooth key is 0 first asks for a key;
                            // askForAntiTheftKey writes it, and onProductEvent type 4 then
                            // completes the toggle. Turning off, or on with a key present, calls
                            // toggleAntiTheft directly.
                            if (isChecked && device.generalData.getBluetoothKey() == 0) {
                                askForAntiTheftKey(device);
                            } else {
                                toggleAntiTheft(device, isChecked);
                            }
                        }
                    });
                    break;
                case 1:
                    holder.tvTitle.setText(R.string.disableController);
                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.item_red));
                    holder.toggleSwitch.setVisibility(View.GONE);
                    break;
            }


            return row;
        }
    }

    /**
     * Single red row that removes the device from its agricultural module group after
     * confirmation; onCreate shows it only for a group master valve.
     */
    private class Section11Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;

        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
        }

        Section11Adapter(Context context, int textViewResourceId, Product product) {
            super(context, textViewResourceId);
            mContext = context;
            mProduct = product;

        }

        @Override
        public int getCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                // Uses the reversed list item layout; the product image and info line are hidden
                // so only the red title shows.
                row = inflater.inflate(R.layout.reverse_custom_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                holder.tvInfo.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
                case 0:
                    holder.tvTitle.setText(R.string.deleteDeviceFromCluster);
                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.item_red));
                    break;
            }

            return row;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The inherited device must already be set by the base class, because every section below
        // reads it.
        super.onCreate(icicle);
        setContentView(R.layout.info_ng_activity);

        // toolbar back button
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar's back arrow goes through onBackPressed, the same path as the system back
        // action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override // toolbar back button
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.informations);

        // Mode button
        layoutNRMode = findViewById(R.id.layoutNRMode);
        mIrrigationButton = findViewById(R.id.irrigationButton);
        mMistingButton = findViewById(R.id.mistingButton);
        // Only product type 82 shows the irrigation and misting mode buttons, with the current
        // mode selected from mistingData.
        if (device.manufacturerData.getType() == 82) {
            layoutNRMode.setVisibility(View.VISIBLE);
            updateModeButtons(device.mistingData.isMisting());
        }

        //section 1 : nom, clef, localisation
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });
        // Sections 1, 2 and 3 are bound to the cached copy from DataManager, so names edited in
        // their dialogs show at once; the later sections read device directly.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, DataManager.getInstance().getDeviceCache(device));
        mSection1List.setAdapter(mSection1Adapter);

        // Section 2, Programmation Type
        showProgrammationTypeSection = device.isProgrammationTypeEditable() && device.communicationData.isByBluetooth();
        // The programming type section is shown only when that type is editable and the device is
        // connected by Bluetooth.
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem,
                DataManager.getInstance().getDeviceCache(device));
        // Layout ids do not follow the section numbers: section 2 uses R.id.section9, section 3
        // uses the section2 views, section 4 uses section3, and so on.
        mSection2List = (NonScrollableListView) findViewById(R.id.section9);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position);
            }
        });
        if (showProgrammationTypeSection) {
            mSection2List.setVisibility(View.VISIBLE);
        } else {
            mSection2List.setVisibility(View.GONE);
        }

        //Section 3, Nom des Sorties
        //section2title
        mSection3title = (TextView) findViewById(R.id.section2title);
        //section2info
        mSection3info = (TextView) findViewById(R.id.section2info);
        //section2
        mSection3List = (NonScrollableListView) findViewById(R.id.section2);
        // A click passes the 0-based output position to the rename dialog.
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection3ListClick(position);
            }
        });
        // The reversed item layout is inflated by Section3Adapter itself through
        // mLayoutResourceId.
        mSection3Adapter = new Section3Adapter(this, R.layout.reverse_custom_listitem,
                DataManager.getInstance().getDeviceCache(device));
        mSection3List.setAdapter(mSection3Adapter);
        // Texte altération selon le produit
        mSection3title = (TextView) findViewById(R.id.section2title);
        // Lighting products name lines; every other product names stations.
        if (device.isLightingProduct()) {
            mSection3title.setText(getString(R.string.linesName));
        } else {
            mSection3title.setText(getString(R.string.stationsName));
        }
        mSection3info = (TextView) findViewById(R.id.section2info);
        if (device.isLightingProduct()) {
            @SuppressWarnings("ConstantConditions")
            String sLabel = getString(R.string.selectALineToChangeItsName);
            mSection3info.setText(sLabel);
        } else {
            mSection3info.setText(getString(R.string.selectAStationToChangeItsName));
        }

        //Section 4, Version Soft
        mSection4List = (NonScrollableListView) findViewById(R.id.section3);
        // A click maps the position to recover, erase or update through the same ordering
        // Section4Adapter uses.
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection4ListClick(position);
            }
        });
        // Built with device itself, so the default name and software version reflect the device
        // rather than unsaved cached edits.
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, device, App.getInstance().getPackageName());
        mSection4List.setAdapter(mSection4Adapter);

        //section5 Backup
        mSection5title = (TextView) findViewById(R.id.section4title);
        // Section 5 starts in the state given by the layout; the block below can only make it
        // visible.
        mSection5List = (NonScrollableListView) findViewById(R.id.section4);
        mSection5List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection5ListClick(position);
            }
        });
        mSection5Adapter = new Section5Adapter(this, R.layout.custom_listitem, device, App.getInstance().getPackageName());
        mSection5List.setAdapter(mSection5Adapter);
        // Backups need outputs, a device that is not a master valve, IJC compatibility with a
        // non-empty IJC id, and a logged-in user.
        if (device.manufacturerData.getNbOut() != 0 && !device.isMasterValve() && device.isIJCCompatible() && !device.manufacturerData.getIdIJC().isEmpty() && !App.getInstance().getUserToken().isEmpty()) {
            // A device reached over the network also needs the HTTP link to be online; other
            // connection kinds need nothing more.
            if (device.communicationData.isByNet()) {
                if (HTTP_BaseLink.getInstance().isOnline()) {
                    mSection5List.setVisibility(View.VISIBLE);
                    mSection5title.setVisibility(View.VISIBLE);
                }
            } else {
                mSection5List.setVisibility(View.VISIBLE);
                mSection5title.setVisibility(View.VISIBLE);
            }
        }
        // With no outputs there is nothing to erase or recover, so both rows are removed from the
        // software section.
        if (device.manufacturerData.getNbOut() == 0) {
            mSection4Adapter.setEraseAvailable(false);
            mSection4Adapter.setRecoverAvailable(false);
        }
        // A master valve never offers recover, and offers erase only when it is not the master
        // valve of an agricultural module group.
        if (device.isMasterValve()) {
            if (DataManager.getInstance().getAgriculturalModuleGroupFromProduct(device) != null && device.generalData.isAgriculturalModuleGroupMasterValve()) {
                mSection4Adapter.setEraseAvailable(false);
            } else {
                mSection4Adapter.setEraseAvailable(true);
            }
            mSection4Adapter.setRecoverAvailable(false);
        }
        // Check si une maj est dispo
        if (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null && VersionManager.isUpdateAvailable(this, device, App.getInstance().getPackageName())) {
            // Une mise a jour est disponible
            mSection4Adapter.setDfuAvailable(true);
        } else {
            // The update row exists only for a device connected directly by Bluetooth (no parent
            // device) for which VersionManager reports a newer version.
            mSection4Adapter.setDfuAvailable(false);
        }

        // Must run after mSection4Adapter and the mode buttons exist, since it uses both; a device
        // accessed asynchronously is treated as offline here.
        setOnline(device.communicationData.isOnline() && !device.isAsynchronouslyAccessed());

        // Section 3 cachée pour ces types de produit
        switch (device.manufacturerData.getType()) {
            // For every product type listed here the output naming section, its title and its info
            // text are hidden.
            case 1:
            case 5:
            case 82:
            case 124:
            case 126:
            case 8:
            case 9:
            case 19:
            case 20:
            case 53:
            case 54:
            case 116:
            case 117:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                mSection3info.setVisibility(View.GONE);
                mSection3List.setVisibility(View.GONE);
                mSection3title.setVisibility(View.GONE);
                break;
        }

        //Section6 Conso
        mSection6title = (TextView) findViewById(R.id.section5title);
        // Section 6 is shown only for agricultural products, with the legal notices text as its
        // info line.
        mSection6info = (TextView) findViewById(R.id.section5info);
        mSection6List = (NonScrollableListView) findViewById(R.id.section5);
        mSection6Adapter = new Section6Adapter(this, R.layout.internet_listitem);
        mSection6List.setAdapter(mSection6Adapter);

        if (device.isAgricultural()) {
            mSection6title.setVisibility(View.VISIBLE);
            mSection6info.setText(getString(R.string.legalNoticesInfo));
            mSection6info.setVisibility(View.VISIBLE);
            mSection6List.setVisibility(View.VISIBLE);
        } else {
            mSection6title.setVisibility(View.GONE);
            mSection6info.setVisibility(View.GONE);
            mSection6List.setVisibility(View.GONE);
        }
        // Section7 Cellular Controllers (Synchronization de modules Radio)
        mSection7title = (TextView) findViewById(R.id.section6title);
        // Section 7's visibility is decided by the chain below; the first matching branch wins,
        // and a device matching none keeps the layout's default.
        mSection7List = (NonScrollableListView) findViewById(R.id.section6);
        // Built with device, not the cached copy, which the relay lookup in Section7Adapter relies
        // on.
        mSection7Adapter = new Section7Adapter(this, R.layout.custom_listitem, device);
        mSection7List.setAdapter(mSection7Adapter);
        mSection7List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection7ListClick(position);
            }
        });
        // LoRaWAN products never show this section.
        if (device.isLoRaWANProduct()) {
            mSection7title.setVisibility(View.GONE);
            mSection7List.setVisibility(View.GONE);
        } else if (device.isCellular()) {
            // A cellular device that cannot receive SMS and is not on Bluetooth has no way to take
            // the commands, so the section is hidden.
            if (!Product.typeCanReceiveSMS(device.manufacturerData.getType()) && !device.communicationData.isByBluetooth()) {
                mSection7title.setVisibility(View.GONE);
                mSection7List.setVisibility(View.GONE);
            } else {
                // Same rule as Section7Adapter.getCount: rights plus an online Bluetooth link
                // shows maintenance; otherwise the lithiumSaft3V65 power source hides the section.
                User user = new User(App.getInstance().getUserJSON());
                if (user.hasCellularRights() && device.communicationData.isOnline() && device.communicationData.isByBluetooth()) {
                    mSection7title.setVisibility(View.VISIBLE);
                    mSection7List.setVisibility(View.VISIBLE);
                } else {
                    if (device.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
                        mSection7title.setVisibility(View.GONE);
                        mSection7List.setVisibility(View.GONE);
                    } else {
                        mSection7title.setVisibility(View.VISIBLE);
                        mSection7List.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (device.isHybridProduct() && device.isRadioProduct()) { // wf hybride via radio, local seulement
            // The empty statement leaves the section as laid out for a hybrid radio device
            // connected directly by Bluetooth; any other connection hides it.
            if (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)
                ;// doNothing
            else {
                mSection7title.setVisibility(View.GONE);
                mSection7List.setVisibility(View.GONE);
            }
        } else if (device.communicationData.getIPAddress().equals("192.168.240.1")) {
            mSection7title.setVisibility(View.GONE);
            mSection7List.setVisibility(View.GONE);
        } else if (!device.isWifiAndHttp()) {
            mSection7title.setVisibility(View.GONE);
            mSection7List.setVisibility(View.GONE);
        } else if (device.isRadioProduct()) {
            mSection7title.setVisibility(View.GONE);
            mSection7List.setVisibility(View.GONE);
        } else if (!device.communicationData.isByBluetooth()
                && !device.communicationData.isByNet()
                && device.communicationData.isByWebSrv()
                ) {
            mSection7title.setVisibility(View.GONE);
            mSection7List.setVisibility(View.GONE);
        }

        //Section 8 : automatic water budget
        mSection8List = (NonScrollableListView) findViewById(R.id.section7);
        // Section 8 is the automatic water budget switch, shown only for product type 162 with a
        // non-empty IJC id.
        mSection8Adapter = new Section8Adapter(this, R.layout.internet_listitem, device);
        mSection8List.setAdapter(mSection8Adapter);

        if ((device.manufacturerData.getType() == 162) && !device.manufacturerData.getIdIJC().isEmpty()) {
            mSection8List.setVisibility(View.VISIBLE);
        } else {
            mSection8List.setVisibility(View.GONE);
        }


        //Section 9 : power source
        mSection9List = (NonScrollableListView) findViewById(R.id.section8);
        // Section 9 is shown only when the device reports a configurable power source type.
        mSection9Adapter = new Section9Adapter(this, R.layout.custom_listitem,
                device);
        mSection9List.setAdapter(mSection9Adapter);
        mSection9List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection9ListClick(position);
            }
        });

        if (device.isPowerSourceTypeConfigurable()) {
            mSection9List.setVisibility(View.VISIBLE);
        } else {
            mSection9List.setVisibility(View.GONE);
        }

        // anti-theft
        mSection10List = findViewById(R.id.section10);
        // Section 10 is anti-theft; its visibility is decided after section 11 is built.
        mSection10Adapter = new Section10Adapter(this, R.layout.internet_listitem, device);
        mSection10List.setAdapter(mSection10Adapter);
        mSection10List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection10ListClick(position);
            }
        });

        // Remover do grupo
        mSection11List = findViewById(R.id.section11);
        // Section 11 removes the device from its agricultural module group.
        mSection11Adapter = new Section11Adapter(this, R.layout.internet_listitem, device);
        mSection11List.setAdapter(mSection11Adapter);
        mSection11List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection11ListClick(position);
            }
        });

        // Anti-theft needs the feature enabled, a device that is not Wi-Fi or is hybrid, a
        // non-empty IJC id, a logged-in user, and either anti-theft already in use or a direct
        // Bluetooth link with no parent device.
        if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && (!device.isWifi() || device.isHybridProduct()) && !device.manufacturerData.getIdIJC().isEmpty() && !App.getInstance().getUserToken().isEmpty() && (device.generalData.usesAntiTheft() || (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null))) {
            mSection10List.setVisibility(View.VISIBLE);
        } else {
            mSection10List.setVisibility(View.GONE);
        }

        // Removal from a group needs the device to belong to a group, be flagged as the group's
        // master valve and be a master valve; the list accepts clicks only while the device is
        // online.
        if (DataManager.getInstance().getAgriculturalModuleGroupFromProduct(device) != null && device.generalData.isAgriculturalModuleGroupMasterValve() && device.isMasterValve()) {
            mSection11List.setEnabled(device.communicationData.isOnline());
            mSection11List.setVisibility(View.VISIBLE);
        } else {
            mSection11List.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws every section each time the screen returns to the foreground, so changes made in
        // child screens (location, power source, programming type) appear.
        updateUI();

        // Traitement push notification
        if (App.getInstance().pushHasBeenReceived) {
            // A pending push notification is handled by the inherited handleDeviceUpdate.
            handleDeviceUpdate();
        }
    }

    /**
     * Offline turns the recover, erase and update rows grey and disables both mode buttons; online
     * restores their colors and enables the buttons.
     */
    protected void setOnline(boolean online) {
        mSection4Adapter.setRecoverGrey(!online);
        mSection4Adapter.setEraseGrey(!online);
        mSection4Adapter.setDfuGrey(!online);
        mIrrigationButton.setEnabled(online);
        mMistingButton.setEnabled(online);
        // The adapter is told to redraw so the new grey flags are used by the rows it inflates
        // next.
        mSection4Adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED, so the caller sees neither the DFU nor the bad-mode
        // result after a plain back press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void handleSection10ListClick(int index) {
        // Disable controller
        if (index == 1) {
            // Only index 1, the red disable row, opens a dialog; the switch at index 0 handles its
            // own changes.
            AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
            builder.setTitle(getString(R.string.disableController));
            builder.setMessage(getString(R.string.disableControllerDescription));
            builder.setPositiveButton(R.string.disable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mThisActivity.showBusy(true);
                    // Disabling runs through the network; on success the app returns to
                    // MainActivity, and on failure shows a cross popup.
                    Networking.disableController(device, new Runnable() {
                        @Override
                        public void run() {

                            // go back to main activity
                            Intent intent = new Intent(mThisActivity, MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                            // MainActivity instead of stacking a new screen on top of this one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.annuler, null);
            AlertDialog dialog = builder.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_red));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        }
    }

    public void onClickErase(View view) {
        // Erase is offered only while the device is online and not accessed asynchronously;
        // otherwise the click does nothing.
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.resetAlertTitle);
            builder.setMessage(R.string.resetAlertText);
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Reset the running cache
                    if (device.isLightingProduct()) {
                        // The cached copy is reset first, per product kind, so the configuration
                        // written next is the reset one.
                        DataManager.getInstance().getDeviceCache(device).lightingData.resetAll();
                        DataManager.getInstance().getDeviceCache(device).lightingStatusData.doReset();
                    } else if (device.isAgricultural()) {
                        DataManager.getInstance().getDeviceCache(device).agriculturalData.resetAll();
                    } else if (device.isMasterValve()) {
                        DataManager.getInstance().getDeviceCache(device).masterValveData.resetAll();
                    } else {
                        // Generic irrigation products also lose their station names, and misting
                        // data when present.
                        DataManager.getInstance().getDeviceCache(device).irrigationData.resetAll();
                        DataManager.getInstance().getDeviceCache(device).resetStationsName();
                        if (DataManager.getInstance().getDeviceCache(device).mistingData != null) {
                            DataManager.getInstance().getDeviceCache(device).mistingData.resetAll();
                            // Set on the device itself rather than on the cached copy, alongside
                            // the misting reset.
                            device.setNewCmdManual(2);

                        }
                    }

                    // A demo device has no hardware: after 2000 ms of emulated communication the
                    // reset cache is copied back onto the device.
                    if (device.isDemo()) {
                        // emulate communication for 2 seconds with a progress dialog
                        emulateCommunication(2000, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(true);
                                // resetAll has been called at the beginning of this method
                                DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device);
                            }
                        });
                    } else {
                        // eraseRequest sends the whole reset cached configuration to the device.
                        eraseRequest();
                    }
                }
            });

            AlertDialog dialog = builder.show();
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }

    /**
     * Recover discards the user's unsaved edits; like erase it requires an online device that is
     * not accessed asynchronously.
     */
    public void onClickRecover(View view) {
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.recoverAlertTitle);
            builder.setMessage(R.string.recoverAlertMessage);
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // IJC-compatible devices are re-read from the hardware via recover(); the rest
                    // overwrite the cached copy with the device's current fields.
                    if (device.isIJCCompatible()) {
                        recover();
                    } else {
                        // The direction is device to cache, the reverse of the demo path in
                        // onClickErase.
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        // For product type 82 the misting state is copied to the cache in a
                        // separate call after copyFieldsTo.
                        if (device.manufacturerData.getType() == 82) {
                            // Transfer the mistingState to the cache
                            DataManager.getInstance().getDeviceCache(device).mistingData.setMistingState(device.mistingData.getMistingState());
                        }
                        // Only sections 1 and 3 are redrawn, because they are the ones bound to
                        // the cached copy.
                        mSection1Adapter.notifyDataSetChanged();
                        mSection3Adapter.notifyDataSetChanged();
                        SoundPlayer.getInstance().playSound(true);
                    }
                }
            });

            AlertDialog dialog = builder.show();
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }

    /**
     * Returns the number of bytes s takes in UTF-8, for example 2 for "é" and 3 for "€".
     */
    @Override
    protected int utf8Length(String s) {
        byte[] array = {0};
        try {
            // The Java platform always supports UTF-8, so the catch branch does not run in
            // practice.
            array = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            array[0] = 0;
        }
        return array.length;
    }

    /**
     * Opens a dialog to rename output, line or program number index in the cached copy only;
     * nothing is sent to the device here.
     */
    public void handleSection3ListClick(final int index) {
        int max;
        String oldName;

        LayoutInflater li = getLayoutInflater();
        @SuppressLint("InflateParams") final View editTextLayout = li.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = editTextLayout.findViewById(R.id.editText);
        // setInputType replaces the previous type, so the second call is the one that holds: plain
        // text with the visible-password variation and no suggestions.
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);

        // Bluetooth V5 and hybrid products allow 31 characters; otherwise lighting lines allow 15
        // on Bluetooth and 16 elsewhere, and stations allow 12.
        if (device.isBluetoothAndV5() || device.isHybridProduct()) {
            max = 31;
            if (device.isLightingProduct()) {
                oldName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[index].getName();
            } else if (device.isAgricultural()) {
                oldName = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[index].getName();
                max = 31;
            } else {
                oldName = DataManager.getInstance().getDeviceCache(device).outputs.get(index).getName();
            }
        } else {
            if (device.isLightingProduct()) { // BLE 15, autres 16
                oldName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[index].getName();
                max = device.isBluetooth() ? 15 : 16;
            } else { // BLE 12
                oldName = DataManager.getInstance().getDeviceCache(device).outputs.get(index).getName();
                max = device.isBluetooth() ? 12 : 12;
            }
        }
        // mMaxLenghtInputFilter is set before mNameInputFilter is attached, so the filter uses
        // this dialog's limit.
        mMaxLenghtInputFilter = max;

        nomEditText.setText(oldName);
        // Places the cursor after the existing name.
        nomEditText.setSelection(nomEditText.length());
        builder.setView(editTextLayout);

        // filtrer la saisie
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The validated text goes to the same store getView reads for this kind of
                // product.
                String sName = nomEditText.getText().toString();

                if (device.isLightingProduct()) {
                    DataManager.getInstance().getDeviceCache(device).lightingData.mLines[index].setName(sName);
                } else if (device.isAgricultural()) {
                    DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[index].setName(sName);
                } else {
                    DataManager.getInstance().getDeviceCache(device).outputs.get(index).setName(sName);
                }

                // Redraws section 3 so the new name appears at once.
                mSection3Adapter.notifyDataSetChanged();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // OK starts disabled because the field begins with the unchanged old name.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        final String initialName = oldName;
        // OK is enabled only for a non-empty name that differs from the name the dialog opened
        // with.
        nomEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Button validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String str = nomEditText.getText().toString();
                //only enable OK button when length > 0
                if ((str.length() == 0) || str.equals(initialName)) {
                    validButton.setEnabled(false);
                } else {
                    validButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button negativeButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Turns a click position in the software section into an action using the same ordering as
     * Section4Adapter.getView; positions 0 and 1, and the SSID row, do nothing.
     */
    public void handleSection4ListClick(final int idx) {
        @SuppressWarnings("UnnecessaryLocalVariable") int index = idx;

        // Les WiFi (sauf radio) ont une ligne SSID en plus
        if (device.isWifi() && !device.isRadioProduct()) {
            // Wi-Fi non-radio: position 3 runs the first available of recover, erase and update, 4
            // the second, 5 the third.
            switch (index) {
                case 3:
                    if (mSection4Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                    } else if (mSection4Adapter.mEraseAvailable) {
                        onClickErase(null);
                    } else if (mSection4Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 4:
                    if (mSection4Adapter.mRecoverAvailable) {
                        if (mSection4Adapter.mEraseAvailable) {
                            onClickErase(null);
                        } else if (mSection4Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                    } else if (mSection4Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 5:
                    onClickDfu(null);
                    break;
            }
        } else {
            // Without the SSID row the same mapping starts at position 2.
            switch (index) {
                case 2:
                    if (mSection4Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                    } else if (mSection4Adapter.mEraseAvailable) {
                        onClickErase(null);
                    } else if (mSection4Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 3:
                    if (mSection4Adapter.mRecoverAvailable) {
                        if (mSection4Adapter.mEraseAvailable) {
                            onClickErase(null);
                        } else if (mSection4Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                    } else if (mSection4Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 4:
                    onClickDfu(null);
                    break;
            }
        }
    }

    //Section 5 pour le catégorie "Backup"
    public void handleSection5ListClick(int index) {
        // Position 0 creates a backup on the device through the network; position 1 opens the
        // backup list.
        switch (index) {
            case 0:
                onClickSaveGhost();
                break;
            case 1:
                onClickLoadGhosts();
                break;
        }
    }

    // Section 7 : maintenance cellulaire / synchronisation radio
    public void handleSection7ListClick(int index) {
        // Cellular devices: with rights over an online Bluetooth link the click opens maintenance;
        // otherwise, when online, position 0 starts pairing mode.
        if (device.isCellular()) {
            User user = new User(App.getInstance().getUserJSON());
            if (user.hasCellularRights() && device.communicationData.isOnline() && device.communicationData.isByBluetooth()) {
                startActivity(new Intent(mThisActivity, CellularMaintenanceActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else if(device.communicationData.isOnline()){
                switch (index) {
                    case 0:
                        onClickPairingMode();
                        break;
                    case 1:
                        onClickScanningMode();
                        break;
                }
            }
        } else if (device.isHybridProduct() && device.isRadioProduct() && device.communicationData.isOnline()) { // wf hybride via radio, local seulement
            // Hybrid radio devices that are online open LoRa pairing when they have no parent
            // serial number, or the signal strength test when they already have one.
            Intent intent = new Intent();
            if (device.generalData.getParentSN().isEmpty()) {
                intent.setClass(this, LoraPairingActivity.class);
            } else {
                intent.setClass(this, LoraSignalStrengthTestActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    //Section 9 pour le power source type
    public void handleSection9ListClick(int index) {
        // Opens the power source screen regardless of the position; onResume redraws the section
        // on return.
        Intent intent = new Intent(this, PowerSourceTypeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleSection11ListClick(int position) {
        // Removal is confirmed only for position 0 on an online device that is not accessed
        // asynchronously.
        if ((position == 0) && device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.resetAlertTitle);
            builder.setMessage(R.string.resetAlertText);
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A demo device only emulates 2000 ms of communication and copies the cached
                    // copy onto the device.
                    if (device.isDemo()) {
                        emulateCommunication(2000, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(true);
                                DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device);
                            }
                        });
                    } else {
                        // Real devices go through removeDeviceFromCluster, which also erases the
                        // configuration on success.
                        removeDeviceFromCluster();
                    }
                }
            });

            AlertDialog dialog = builder.show();
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }

    //Section 2 pour le mode de programmation
    public void handleSection2ListClick(int index) {
        // Opens the programming type screen regardless of the position.
        Intent intent = new Intent(this, SelectProgrammationTypeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Opens the list of saved backups, from which a restore can be chosen.
     */
    private void onClickLoadGhosts() {
        Intent intent = new Intent(this, BackupActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Store a Ghost on Module
    private void onClickSaveGhost() {
        // Asks for a backup name, then sends it with Networking.addBackupToModule.
        LayoutInflater li = getLayoutInflater();
        @SuppressLint("InflateParams") final View editTextLayout = li.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = editTextLayout.findViewById(R.id.editText);
        nomEditText.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.createABackup);
        nomEditText.setHint(getString(R.string.nom));
        // The field starts empty with a hint, so OK stays disabled until something is typed.
        nomEditText.setSelection(0);

        builder.setView(editTextLayout);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.creer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String sName = nomEditText.getText().toString();
                // The busy indicator is shown before the request; the callbacks show a check or
                // cross popup.
                showBusy(true);
                Networking.addBackupToModule(device, sName, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.backupCreatedSuccessfully));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // OK is enabled only for a non-empty name that differs from the device's own name.
                Button validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String str = nomEditText.getText().toString();
                //only enable OK button when length > 0
                if ((str.length() == 0) || str.equals(device.generalData.getName())) {
                    validButton.setEnabled(false);
                } else {
                    validButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        Button negativeButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button positiveButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    // Section 1 Nom, Clef, Localisation, Partage
    public void handleSection1ListClick(int index) {
        // Change name
        // Change clef
        // Change location

        switch (index) {
            // Position 0 renames the device in the cached general data only; nothing is sent to
            // the device here.
            case 0:
                // Changer le nom
                LayoutInflater li = getLayoutInflater();
                @SuppressLint("InflateParams") final View editTextLayout = li.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
                final EditText nomEditText = editTextLayout.findViewById(R.id.editText);

                // The second setInputType replaces the first, as in the output rename dialog.
                nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                nomEditText.setFocusable(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ChangerNom);
                builder.setMessage(R.string.changerlenommessage);

                // Change
                nomEditText.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                nomEditText.setSelection(nomEditText.length());

                builder.setView(editTextLayout);
                int max;
                // Product types 250 and 242 allow 15 characters; Bluetooth V6 allows 31, other
                // Bluetooth 15, and non-Bluetooth products 32.
                if (device.manufacturerData.getType() == 250 || device.manufacturerData.getType() == 242) {
                    max = 15;
                } else {
                    if (device.isBluetooth()) {
                        if (device.isBluetoothAndV6()) { // BLE V6
                            max = 31;
                        } else { // BLE autres
                            max = 15;
                        }
                    } else {
                        max = 32;
                    }
                }
                // The limit is stored before the shared name filter is attached, which reads it.
                mMaxLenghtInputFilter = max;
                nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

                builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });
                builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sName = nomEditText.getText().toString();
                        // An empty name is ignored, even though the button should already be
                        // disabled for it.
                        if (sName.length() > 0) {
                            DataManager.getInstance().getDeviceCache(device).generalData.setName(sName);
                            mSection1Adapter.notifyDataSetChanged();
                        }
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });

                // Ne pas Activer valider si le nom n'est pas défini
                final AlertDialog aDlg = builder.show();
                if (aDlg.getWindow() != null) {
                    aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                // OK starts disabled because the field holds the current cached name.
                aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                nomEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // OK is enabled only when the text is non-empty and differs from the
                        // cached name, which is read fresh on each change.
                        Button validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        String str = nomEditText.getText().toString();
                        //only enable OK button when length > 0
                        if ((str.length() == 0) || str.equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                            validButton.setEnabled(false);
                        } else {
                            validButton.setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                Button negativeButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                Button positiveButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                break;
            // Position 1 is the security key row under the same condition as Section1Adapter,
            // otherwise the location row.
            case 1: // Clef ou Localisation
                if (device.isBluetooth() && (!device.isHybridProduct() || device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)) {
                    // Changing the key needs an online device; offline clicks on this row do
                    // nothing.
                    if (device.communicationData.isOnline()) {
                        onClickClef(null);
                    }
                } else {
                    onClickLocation(null);
                }
                break;
            case 2: // Localisation et/ou Share
                // Position 2 is the location row when the key row exists, otherwise the share row.
                if (device.isBluetooth() && (!device.isHybridProduct() || device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null)) {
                    onClickLocation(null);
                } else {
                    onClickShare(null);
                }
                break;
            case 3: // Start Share
                onClickShare(null);
                break;
            default:
                break;
        }

    }

    /**
     * MapActivity edits the location; onResume redraws section 1 when the user returns.
     */
    public void onClickLocation(View v) {
        startActivity(new Intent(this, MapActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    protected void showInternetAlert() {
        // Clears the busy indicator before showing that an account is needed for internet access.
        showBusy(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.accountNecessary));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    protected void showBlackListedPopup() {
        showBusy(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must tap OK; the busy indicator is cleared first.
        builder.setCancelable(false);
        builder.setMessage(R.string.deviceBlacklistedText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Runs on the main thread through the event bus after the base class has handled the event, so
     * the switch cases can touch views directly.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent evt) {
        super.onProductEvent(evt);

        // Events are ignored while the screen is not resumed or when they concern another product.
        if (isResumed && evt.product.equals(device)) {
            switch (evt.type) {
                // Type 1: clears busy, shows the connectperdue message only while mWarningTold is
                // false and then sets it, handles a pending push, and redraws.
                case 1:
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (!mWarningTold) {
                        SoundPlayer.getInstance().playSound(false);
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    // Traitement push notification
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }
                    updateUI();
                    break;
                // Type 3 is passed to the inherited onProductIdentification.
                case 3:
                    onProductIdentification();
                    break;
                case 4:
                    // Type 4: the device's fields are copied into the cache so the cache matches
                    // what the device holds, then the sent data is reported.
                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    updateAndReportDataSent();

                    // A body with securityKey (the -1 default means the key is absent) while
                    // togglingAntiTheft is set means the key written by askForAntiTheftKey was
                    // accepted, so the anti-theft request follows; otherwise the write simply ends
                    // with the success sound.
                    if (evt.body != null && evt.body.getInt("securityKey", -1) != -1 && togglingAntiTheft) {
                        toggleAntiTheft(device, true);
                    } else {
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updateUI();
                    }

                    break;
                case 5:
                    // Type 5: after 2000 ms the activity finishes with
                    // INFO_ACTIVITY_RESULT_BAD_MODE.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoundPlayer.getInstance().playSound(true);
                            setResult(INFO_ACTIVITY_RESULT_BAD_MODE);
                            finish();
                        }
                    }, 2000L);
                    break;
                // Type 6: clears busy, redraws, reports the sent data and handles a pending push.
                case 6:
                    showBusy(false);
                    updateUI();
                    updateAndReportDataSent();

                    // Traitement push notification
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate();
                    }
                    break;
                case 11:
                    // Type 11: the product is saved, the Bluetooth connection ended and the
                    // device's fields copied into the cache before redrawing.
                    DataManager.getInstance().saveProduct(device);
                    BleManager.getInstance().endConnection();
                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    break;
                case 13:
                    // Type 13 only plays the success sound, clears busy and redraws.
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }

    public void onClickClef(View v) {
        // Status polling stops while the key dialog is open; the new key is written with
        // device.writeSecurityCode and the reply comes back as a ProductEvent.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        LayoutInflater lil = getLayoutInflater();
        @SuppressLint("InflateParams") final View editTextLayoutl = lil.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText ckeyEditText = editTextLayoutl.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changerclef);
        builder.setMessage(getString(R.string.securityKeyChangeDescription));
        ckeyEditText.setHint(R.string.clefsecurite);
        ckeyEditText.setFocusable(true);
        // The KeyInputFilter gets 4 for product type 178 and 7 for all others, and the field
        // accepts only numbers.
        ckeyEditText.setFilters(new InputFilter[]{new BaseActivity.KeyInputFilter(device.manufacturerData.getType() == 178 ? 4 : 7)});
        ckeyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(editTextLayoutl);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ckeyEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Seven digits at most, so the value fits in an int: 9999999 is far below
                // 2147483647.
                int iValue = Integer.parseInt(ckeyEditText.getText().toString());
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ckeyEditText.getWindowToken(), 0);

                showBusy(true);
                device.writeSecurityCode(iValue);
            }
        });
        // The remove button, which writes 0, is offered only when the anti-theft feature is off or
        // not in use on this device.
        if (!App.getInstance().isFeatureAvailable(App.Feature.antiTheft)
                || !device.generalData.usesAntiTheft()) {
            builder.setNeutralButton(R.string.enlever, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ckeyEditText.getWindowToken(), 0);

                    showBusy(true);
                    device.writeSecurityCode(0);
                }
            });
        }

        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Centers the dialog through the inherited centerAlertDlg after it is shown.
        centerAlertDlg(aDlg);

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ckeyEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The empty check runs first so parseInt never sees an empty string; "0000" parses
                // to 0 and keeps OK disabled, "0042" enables it.
                Button validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String str = ckeyEditText.getText().toString();
                //only enable OK button when length > 0
                if ((str.length() == 0) || str.length() > 7 || Integer.parseInt(str) == 0) {
                    validButton.setEnabled(false);
                } else {
                    validButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button validButton;
        validButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        // The neutral button exists only when the remove button was added above, hence the null
        // check.
        validButton = aDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (validButton != null)
            validButton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));

    }

    /**
     * Removes the device from its agricultural module group over the network, then erases the
     * configuration by writing the cache to the device; nothing happens when the device is in no
     * group.
     */
    private void removeDeviceFromCluster() {
        final AgriculturalModuleGroup moduleGroup = DataManager.getInstance().getAgriculturalModuleGroupFromProduct(device);
        if (moduleGroup != null) {
            // The network call is started from a new background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Networking.removeModuleFromAgriculturalModuleGroup(device, moduleGroup, new Runnable() {
                        @Override
                        public void run() {

                            // On success a master valve that was the group master has its cached
                            // master valve data reset before the erase writes the cache.
                            Product productInCache = DataManager.getInstance().getDeviceCache(device);
                            if (productInCache.isAgriculturalModuleGroupMasterValve() && productInCache.isMasterValve()) {
                                productInCache.masterValveData.resetAll();
                            }
                            eraseRequest();
                            updateUI();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // On failure the busy indicator is cleared and a cross popup shown.
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }).start();
        }
    }

    public void onClickModeButton(final View v) {
        // The dialog opens only when the tapped button selects the other mode; tapping the current
        // mode does nothing.
        if (((v == mMistingButton && !device.mistingData.isMisting()) || (v == mIrrigationButton && device.mistingData.isMisting()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.changermodetitre);
            builder.setMessage(String.format(getString(R.string.changermodetext), ((Button) v).getText()));
            builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The chosen mode is written into the cached misting data before
                    // device.changeMode() is called.
                    DataManager.getInstance().getDeviceCache(device).mistingData.setMisting(v == mMistingButton);

                    App.getInstance().getInfoManager().showProgress(mThisActivity);
                    // A progress indicator is shown; onProductEvent handles what the device sends
                    // back.
                    device.changeMode();
                }
            });

            AlertDialog dialog = builder.show();
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                messageTextView.setGravity(Gravity.CENTER);
            }


            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    public void onClickDfu(View view) {
        // DFU BLE: Lancer un mecanisme qui nous permet de lancer la mise a jours tous seul
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            // Update confirmation, offered only for an online device that is not accessed
            // asynchronously.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.miseajourtitre);
            builder.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pas de mise à jour rien.
                }
            });

            builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On lance la mise à jour !
                    setResult(INFO_ACTIVITY_RESULT_DFU);
                    // This screen does not run the update; it returns INFO_ACTIVITY_RESULT_DFU and
                    // finishes, leaving the caller to start it.
                    finish();
                }
            });

            AlertDialog dialog = builder.show();
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                messageTextView.setGravity(Gravity.CENTER);
            }

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu when the platform is unavailable, so the installation
        // guide button is never created.
        if (!App.getInstance().isPlatformAvailable()) return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_installation_guide, menu);
        installationGuideButton = menu.findItem(R.id.installationGuide);
        // disable the installation guide button because we first have to get the URL
        final Drawable icon = installationGuideButton.getIcon();
        // The icon is tinted, dimmed to alpha 80 out of 255 and disabled until onStart's fetch
        // supplies a URL.
        icon.mutate();
        icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        icon.setAlpha(80);
        installationGuideButton.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The installation guide item opens the URL; every other item goes to the base class.
        if (item.getItemId() == R.id.installationGuide) {
            onClickInstallationGuide();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onClickInstallationGuide() {
        // A null or empty URL does nothing, which covers a click before the fetch has finished.
        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // get installation guide URL
        if (installationGuideURL == null) {
            // The URL is fetched only once per activity instance, on a background thread;
            // installationGuideURL stays null until the fetch sets it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The documentation type is derived from the device's product type by
                    // Product.getPlatformDocumentationType.
                    Networking.getInstallationGuideURL((InfoNGActivity) mThisActivity, Product.getPlatformDocumentationType(device.manufacturerData.getType()), new Runnable() {
                        @Override
                        public void run() {
                            // assign the correct icon according to the installation guide availability
                            if (installationGuideURL != null && installationGuideButton != null) {
                                // enable the installation guide button
                                final Drawable icon = installationGuideButton.getIcon();
                                icon.mutate();
                                icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                // Alpha 255 restores full opacity. When the menu was not created
                                // yet, the null check skips this and the button stays as
                                // onCreateOptionsMenu leaves it.
                                icon.setAlpha(255);
                                installationGuideButton.setEnabled(true);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Sends the whole cached configuration to the device, so callers reset the cache first to
     * erase it.
     */
    protected void eraseRequest() {
        showBusy(true);
        Product deviceCache = DataManager.getInstance().getDeviceCache(device);
        device.writeConfiguration(deviceCache);
    }


    protected void writeInternetParamsRequest(GeneralData data) {
        showBusy(true);
        // Sends the given general data, which callers take from the cached copy, with false as the
        // second argument.
        device.writeInternetParams(data, false);
    }

    protected void onClickPairingMode() {
        showBusy(true);
        // A device connected directly gets cellularMaintenance(4); a device accessed
        // asynchronously gets the same code by SMS, whose callbacks play a success or failure
        // sound and redraw.
        if (!device.isAsynchronouslyAccessed()) {
            device.cellularMaintenance(4);
        } else {
            Networking.sendSMS(mThisActivity, device, 4, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                }
            });
        }
    }

    /**
     * Same flow as onClickPairingMode, using code 6 on both paths.
     */
    protected void onClickScanningMode() {
        showBusy(true);
        if (!device.isAsynchronouslyAccessed()) {
            device.cellularMaintenance(6);
        } else {
            Networking.sendSMS(mThisActivity, device, 6, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                }
            });
        }
    }

    /**
     * Drops the cached copy and asks the device to identify itself, so a fresh read replaces any
     * unsaved edits.
     */
    protected void recover() {
        showBusy(true);
        DataManager.getInstance().dropCurrent(device);
        device.identification();
    }

    /**
     * Selects the misting button when isMisting is true, otherwise the irrigation button.
     */
    protected void updateModeButtons(boolean isMisting) {
        if (isMisting) {
            selectModeButton(mMistingButton);
        } else {
            selectModeButton(mIrrigationButton);
        }
    }

    protected void selectModeButton(Button btn) {
        Button[] buttons = {mIrrigationButton, mMistingButton};
        for (Button button : buttons) {
            // Buttons are matched by view id, so exactly one of the two ends up selected.
            if (button.getId() == btn.getId()) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    @Override
    public void updateUI() {
        // The base update runs first, then every section adapter redraws; onCreate must have built
        // all eleven adapters before this is called.
        super.updateUI();

        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        mSection3Adapter.notifyDataSetChanged();
        mSection4Adapter.notifyDataSetChanged();
        mSection5Adapter.notifyDataSetChanged();
        mSection6Adapter.notifyDataSetChanged();
        mSection7Adapter.notifyDataSetChanged();
        mSection8Adapter.notifyDataSetChanged();
        mSection9Adapter.notifyDataSetChanged();
        mSection10Adapter.notifyDataSetChanged();
        mSection11Adapter.notifyDataSetChanged();
    }

    /**
     * Explains that an account is needed for the automatic water budget; OK redraws so the switch
     * shows the stored flag again.
     */
    @Override
    public void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.automaticWaterBudget));
        builder.setMessage(getString(R.string.accountRequiredToUseThisFeature));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Shown when turning on the automatic water budget without web server access; OK redraws to
     * reset the switch.
     */
    private void showInternetAccessRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.automaticWaterBudget));
        builder.setMessage(getString(R.string.internetAccessRequiredToUseThisFeature));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Shown when turning on the automatic water budget without a location; OK redraws to reset the
     * switch.
     */
    private void showLocationRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.automaticWaterBudget));
        builder.setMessage(getString(R.string.pleaseIndicateYourControllerLocation));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Asks for an email address and sends a share request for this device; the text is sent
     * without any format check.
     */
    public void onClickShare(View view) {
        LayoutInflater lil = getLayoutInflater();
        @SuppressLint("InflateParams") final View editTextLayoutl = lil.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText emailAddressEditText = (EditText) editTextLayoutl.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.shareControllersAccessTitle);
        builder.setMessage(getString(R.string.shareControllersAccessMessage));
        emailAddressEditText.setHint(R.string.emailAddress);
        emailAddressEditText.setFocusable(true);
        // Email input type on its own, without a text class flag, is all the field is given.
        emailAddressEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        builder.setView(editTextLayoutl);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailAddressEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                showBusy(true);
                // The callbacks show a check popup on success and a cross popup on failure.
                Networking.shareAccessToDevice(mThisActivity, device, emailAddressEditText.getText().toString(), new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.requestSuccessfullySent));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });

        final AlertDialog dialog = builder.show();
        Button validButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        validButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Sends the anti-theft state to the network service; the device parameter shadows the
     * inherited field and is the product passed in.
     */
    private void toggleAntiTheft(final Product device, final boolean isChecked) {
        showBusy(true);
        Networking.toggleAntiTheft(device, isChecked, new Runnable() {
            @Override
            public void run() {
                // Only a successful request updates the local flag, and updateUI then adds or
                // removes the disable row in section 10.
                device.generalData.setUsesAntiTheft(isChecked);
                updateUI();
                showBusy(false);

                togglingAntiTheft = false;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure the flag is left as it was, so updateUI turns the switch back to its
                // previous state.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();

                togglingAntiTheft = false;
            }
        });
    }

    /**
     * Asks for the security key needed before anti-theft can be turned on; confirming writes the
     * key, and onProductEvent type 4 finishes the toggle using togglingAntiTheft.
     */
    public void askForAntiTheftKey(final Product device) {
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View editTextLayout = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText keyEditText = editTextLayout.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clefsecurite);
        builder.setMessage(App.getInstance().getString(R.string.pleaseEnterASecurityKeyToActivateTheAntiTheftFeature));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        // The same key rules as onClickClef: 4 for product type 178, 7 otherwise, numbers only.
        keyEditText.setFilters(new InputFilter[]{new BaseActivity.KeyInputFilter(device.manufacturerData.getType() == 178 ? 4 : 7)});
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(editTextLayout);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                // Cancelling clears busy and redraws, so the switch goes back off because
                // usesAntiTheft is still false.
                showBusy(false);
                updateUI();
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The key has at most seven digits, so parseInt cannot overflow.
                int iValue = Integer.parseInt(keyEditText.getText().toString());
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                showBusy(true);
                // Set before the write so the type 4 event that answers it knows to continue with
                // toggleAntiTheft.
                togglingAntiTheft = true;
                device.writeSecurityCode(iValue);
            }
        });

        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        centerAlertDlg(aDlg);
        // OK starts disabled because the field is empty.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        final EditText textField = keyEditText;
        keyEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Same rule as onClickClef: non-empty, at most seven characters, and not parsing
                // to 0.
                Button validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String str = textField.getText().toString();
                //only enable OK button when length > 0
                if ((str.length() == 0) || str.length() > 7 || Integer.parseInt(str) == 0) {
                    validButton.setEnabled(false);
                } else {
                    validButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button validButton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        validButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        validButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }
}
