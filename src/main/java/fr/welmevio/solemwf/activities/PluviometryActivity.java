/*
 * Lets the user edit the pluviometry inputs of one agricultural program (flow, row spacing, plant
 * spacing and plot surface) and shows the rainfall rate and daily consumption computed from them.
 * onCreate reads the program index from the "indice" extra, takes that entry of
 * device.agriculturalData.mPrograms and copies its fields into mProgramCopy, which every list row,
 * dialog and calculation then reads. Tapping a row opens a PluviometryDialog on the copy with
 * mHandler, whose messages call showValues to redraw the lists and results. Validating sends the
 * copy through Networking; only on success are its fields copied back into mProgram, the device
 * saved and the screen closed.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.dialogs.PluviometryDialog;

import java.util.Locale;

public class PluviometryActivity extends WFBLActivity {
    protected TextView              mEnteteTextView;
    protected TextView              mOptionTextView;
    protected NonScrollableListView mSection1List;
    protected Section1Adapter       mSection1Adapter;
    protected TextView              mSection1Info;
    protected NonScrollableListView mSection2List;
    protected Section2Adapter       mSection2Adapter;
    protected TextView              mSection2Info;
    /**
     * Live program taken from the device's program array; it changes only in the success callback
     * of the validate request.
     */
    protected BLAGMistingProgram    mProgram;
    /**
     * Working copy edited by the dialogs; built at construction so it exists before any copy into
     * it or any dialog.
     */
    protected BLAGMistingProgram    mProgramCopy = new BLAGMistingProgram();
    /**
     * Index into device.agriculturalData.mPrograms, read from the "indice" intent extra.
     */
    protected int                   mProgramSelection;

    protected RelativeLayout        pluvioLayout;
    protected ImageView             pluvioBackground;
    protected TextView              pluvioResult;
    protected TextView              pluvioUnit;

    protected RelativeLayout        consoLayout;
    protected ImageView             consoBackground;
    protected TextView              consoResult;
    protected TextView              consoUnit;

    /**
     * Any message, whatever its content, triggers a full redraw through showValues; this handler
     * is passed to each PluviometryDialog, and because it is created with the activity its
     * messages run on the thread that created the activity.
     */
    protected Handler               mHandler     = new Handler() {
                                                     public void handleMessage(Message msg) {
                                                         showValues();
                                                     }
                                                 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluviometry_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Entete
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pluviometry));

        // Donnees passees à l'activite
        if (getIntent() != null && getIntent().getExtras() != null) {
            // getInt returns 0 when the "indice" key is absent, so extras without that key select
            // the first program.
            mProgramSelection = getIntent().getExtras().getInt("indice");
            mProgram = device.agriculturalData.mPrograms[mProgramSelection];
            // The original and the copy start identical, so the validate option stays hidden until
            // a field is edited.
            mProgram.copyFieldsToProgram(mProgramCopy);
            // The id is set on the copy separately so the program sent by Networking carries the
            // id of the program being edited.
            mProgramCopy.setId(mProgram.getId());
        } else {
            // Without extras there is no program to edit, so the screen is asked to close.
            finish();
        }

        // Option
        mOptionTextView = (TextView)findViewById(R.id.optionTextView);
        mOptionTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mOptionTextView.setText(R.string.valider);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy state is switched on before the asynchronous request, and each of the
                // two callbacks switches it off.
                showBusy(true);
                Networking.updateIJCAgriculturalProgramPluviometry(mProgramCopy, new Runnable() {
                    @Override
                    public void run() {
                        // Only after the server accepts the update are the edited fields written
                        // into the live program, and only then is the device persisted through
                        // DataManager, so a failed request leaves the stored data unchanged.
                        mProgramCopy.copyFieldsToProgram(mProgram);
                        DataManager.getInstance().saveProduct(device);

                        showBusy(false);
                        finish();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On failure mProgramCopy keeps the user's edits and the screen stays
                        // open, so validate can be pressed again.
                        showBusy(false);
                        App.getInstance().getInfoManager().showMessage(mThisActivity,
                            R.string.connectperdue);
                    }
                });

            }
        });

        // Pluviometrie
        mSection1List = (NonScrollableListView)findViewById(R.id.section1);
        // The adapter has no backing list; its getCount override fixes the number of rows and
        // getView reads the values from mProgramCopy.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position alone decides which dialog opens.
                handleSection1ListClick(position);
            }
        });
        // Text above the pluviometry result, switched by showValues between an explanation and a
        // result label.
        mSection1Info = (TextView)findViewById(R.id.pluvio);

        // Consommation
        mSection2List = (NonScrollableListView)findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position);
            }
        });
        // Text above the consumption result, switched by showValues between three messages.
        mSection2Info = (TextView)findViewById(R.id.conso);

        // Rayon resultat pluvio
        pluvioLayout = (RelativeLayout)findViewById(R.id.pluvioResultLayout);
        pluvioBackground = (ImageView)findViewById(R.id.pluvioResultBackground);
        pluvioResult = (TextView)findViewById(R.id.pluvioResultValue);
        pluvioUnit = (TextView)findViewById(R.id.pluvioResultUnit);

        // Rayon result conso
        consoLayout = (RelativeLayout)findViewById(R.id.consoResultLayout);
        consoBackground = (ImageView)findViewById(R.id.consoResultBackground);
        consoResult = (TextView)findViewById(R.id.consoResultValue);
        consoUnit = (TextView)findViewById(R.id.consoResultUnit);

        // prepare les images
        // resultat pluvio
        Drawable dPluvioBackground = ContextCompat.getDrawable(mThisActivity, R.drawable.result);
        // mutate gives this drawable its own state, so the tint and alpha below do not change
        // other places that load the same resource.
        dPluvioBackground.mutate();
        dPluvioBackground.setColorFilter(ContextCompat.getColor(mThisActivity,
                R.color.welmevio_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // Alpha 50 out of 255 leaves a faint tinted image behind the result value.
        dPluvioBackground.setAlpha(50);
        pluvioBackground.setImageDrawable(dPluvioBackground);

        // resultat conso
        Drawable dConsoBackground = ContextCompat.getDrawable(mThisActivity, R.drawable.daily_2);
        dConsoBackground.mutate();
        dConsoBackground.setColorFilter(ContextCompat.getColor(mThisActivity,
                R.color.welmevio_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
        dConsoBackground.setAlpha(50);
        consoBackground.setImageDrawable(dConsoBackground);

        // First render, done only after every view and both adapters exist, since showValues
        // touches all of them.
        showValues();
    }

    public void handleSection1ListClick(int position) {

        // Each position opens a dialog on the copy with its own field key: 0 passes "Debit" (flow
        // row), 1 "EcartRangs" (row spacing), 2 "EcartPlante" (plant spacing); any other position
        // does nothing.
        switch (position) {

            case 0:
                PluviometryDialog dialogBox0 = new PluviometryDialog(mThisActivity, mHandler,
                    mProgramCopy, "Debit");
                dialogBox0.show();
                break;

            case 1:
                PluviometryDialog dialogBox1 = new PluviometryDialog(mThisActivity, mHandler,
                    mProgramCopy, "EcartRangs");
                dialogBox1.show();
                break;

            case 2:
                PluviometryDialog dialogBox2 = new PluviometryDialog(mThisActivity, mHandler,
                    mProgramCopy, "EcartPlante");
                dialogBox2.show();
                break;

        }
    }

    public void handleSection2ListClick(int position) {

        // The consumption list has a single row, which opens the dialog with the "SurfaceParcelle"
        // key.
        switch (position) {
            case 0:
                PluviometryDialog dialogBox0 = new PluviometryDialog(mThisActivity, mHandler,
                    mProgramCopy, "SurfaceParcelle");
                dialogBox0.show();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on every return to the screen, not only after a dialog's handler message.
        showValues();

        // When the application flag says a push was received, the device update handling runs as
        // well.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate();
        }
    }

    private void showValues() {

        // notifyDataSetChanged makes both lists run getView again, so every row re-reads the
        // current values of mProgramCopy.
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();

        // The validate option is shown only while isPluvioetryDifferent reports a difference
        // between the live program and the copy.
        mOptionTextView.setVisibility(mProgram.isPluvioetryDifferent(mProgramCopy) ? View.VISIBLE : View.GONE);

        if (mProgramCopy.isPluvioSet()) {
            float val = mProgramCopy.calculatePluvio();
            mSection1Info.setText(getString(R.string.pluviometryResult));
            String valstr = null;
            // Whole numbers print without decimals and others with three, using French formatting:
            // 4.0 gives "4", 4.25 gives "4,250".
            if (val == (long)val) {
                valstr = String.format(Locale.FRANCE, "%.0f", val);
            } else {
                valstr = String.format(Locale.FRANCE, "%.3f", val);
            }
            pluvioResult.setText(valstr);
            pluvioUnit.setText(getString(R.string.millimeter) + "/"
                + getString(R.string.compactHour));
            pluvioLayout.setVisibility(View.VISIBLE);
        } else {
            mSection1Info.setText(getString(R.string.pluviometryInfo));
            pluvioLayout.setVisibility(View.GONE);
        }
        if (mProgramCopy.isConsoSet()) {
            float val = mProgramCopy.calculateConso();
            // A computed consumption of exactly zero shows a dedicated message and hides the
            // result instead of displaying 0.
            if (val != 0) {
                mSection2Info.setText(getString(R.string.consommationResult));
                float conso = val;
                // The value is divided by 1000 to pick the unit: 2500 becomes 2.5, which is at
                // least 1, so "2,500" is shown with the cubic metre per day unit; 800 becomes 0.8,
                // so the code falls back to the undivided 800 and shows "800" with the litre per
                // day unit.
                val = val / 1000.f;
                String valstr = null;
                if (val >= 1) {
                    if (val == (long)val) {
                        valstr = String.format(Locale.FRANCE, "%.0f", val);
                    } else {
                        valstr = String.format(Locale.FRANCE, "%.3f", val);
                    }
                    consoResult.setText(valstr);
                    consoUnit.setText(getString(R.string.meter) + getString(R.string.cubic) + "/"
                        + getString(R.string.compactDay));
                } else {
                    val = conso;
                    if (val == (long)val) {
                        valstr = String.format(Locale.FRANCE, "%.0f", val);
                    } else {
                        valstr = String.format(Locale.FRANCE, "%.3f", val);
                    }
                    consoResult.setText(valstr);
                    consoUnit.setText(getString(R.string.compactLiter) + "/"
                        + getString(R.string.compactDay));
                }
                consoLayout.setVisibility(View.VISIBLE);
            } else {
                // Consumption inputs are set but the result is zero, so this message replaces the
                // result.
                mSection2Info.setText(getString(R.string.noProgrammingPluviometryInfo));
                consoLayout.setVisibility(View.GONE);
            }
        } else {
            mSection2Info.setText(getString(R.string.consommationInfo));
            consoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateUI() {
        // Base refresh first, then this screen's values are redrawn from the copy.
        super.updateUI();

        showValues();
    }

    // ***********************************************************************************************
    // Section1Adapter
    // ***********************************************************************************************

    private class Section1Adapter extends ArrayAdapter<String> {

        /**
         * Kept to inflate rows; it is cast to Activity in getView, so the adapter must be built
         * with an activity.
         */
        private Context mContext;

        private Section1Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // Always three rows: flow, row spacing, plant spacing.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            // A recycled row already holds its Holder in its tag; only a new row is inflated and
            // has its child views looked up once.
            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
                // The alert icon is hidden once per inflated row, and no branch shows it again.
                holder.ivAlert.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (Holder)row.getTag();
            }

            switch (position) {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.tap_3);
                    // The image is mutated before tinting so the green filter stays on this row's
                    // drawable.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(
                        ContextCompat.getColor(mContext, R.color.welmevio_green),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(getString(R.string.flow));
                    float debit = mProgramCopy.getDebit();
                    // A flow of zero is treated as not yet entered, and the info line is hidden.
                    if (debit != 0) {
                        String valstr = null;
                        if (debit == (long)debit) {
                            // A whole flow such as 12 prints as "12", others with two decimals
                            // such as 12.5 as "12,50", each followed by the litre and hour unit
                            // strings.
                            valstr = String.format(Locale.FRANCE, "%.0f %s/%s", debit,
                                getString(R.string.compactLiter), getString(R.string.compactHour));
                        } else {
                            valstr = String.format(Locale.FRANCE, "%.2f %s/%s", debit,
                                getString(R.string.compactLiter), getString(R.string.compactHour));
                        }
                        holder.tvInfo.setText(valstr);
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvInfo.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    // The row spacing icon stacks two tinted drawables; LayerDrawable draws index
                    // 0 first, so the rang image at alpha 100 is drawn over the plant.
                    Drawable dPlant = ContextCompat
                        .getDrawable(mThisActivity, R.drawable.plant);
                    dPlant.mutate();
                    dPlant.setColorFilter(ContextCompat.getColor(mThisActivity,
                            R.color.welmevio_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    Drawable dRang = ContextCompat.getDrawable(mThisActivity, R.drawable.rang);
                    dRang.mutate();
                    dRang.setColorFilter(ContextCompat.getColor(mThisActivity,
                            R.color.welmevio_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    dRang.setAlpha(100);
                    Drawable[] dPlantAndRang = new Drawable[2];
                    dPlantAndRang[0] = dPlant;
                    dPlantAndRang[1] = dRang;
                    LayerDrawable drawableImg = new LayerDrawable(dPlantAndRang);
                    holder.ivProduct.setImageDrawable(drawableImg);
                    holder.tvTitle.setText(getString(R.string.ecartRangs));
                    float ecartRang = mProgramCopy.getEcartRang();
                    // Zero spacing counts as not entered, so the info line is hidden.
                    if (ecartRang != 0) {
                        // The stored value divided by 100 picks the unit: 150 gives 1.5, shown as
                        // "1,50" with the metre string; 80 gives 0.8, below 1, so the undivided
                        // "80" is shown with the centimetre string.
                        float value = ecartRang / 100;
                        String valstr;
                        if (value >= 1) {
                            if (value == (long)value) {
                                valstr = String.format(Locale.FRANCE, "%.0f %s", value,
                                    getString(R.string.meter));
                            } else {
                                valstr = String.format(Locale.FRANCE, "%.2f %s", value,
                                    getString(R.string.meter));
                            }
                            holder.tvInfo.setText(valstr);
                        } else {
                            if (ecartRang == (long)ecartRang) {
                                valstr = String.format(Locale.FRANCE, "%.0f %s", ecartRang,
                                    getString(R.string.centimeter));
                            } else {
                                valstr = String.format(Locale.FRANCE, "%.2f %s", ecartRang,
                                    getString(R.string.centimeter));
                            }
                            holder.tvInfo.setText(valstr);
                        }
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvInfo.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    holder.ivProduct.setImageResource(R.drawable.plant);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(
                        ContextCompat.getColor(mContext, R.color.welmevio_green),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(getString(R.string.ecartPlante));
                    float ecartPlante = mProgramCopy.getEcartPlante();
                    if (ecartPlante != 0) {
                        // Same unit rule as row spacing: 100 gives 1, shown as "1" with the metre
                        // string; 45.5 gives 0.455, so "45,50" is shown with the centimetre
                        // string.
                        float value = ecartPlante / 100;
                        String valstr;
                        if (value >= 1) {
                            if (value == (long)value) {
                                valstr = String.format(Locale.FRANCE, "%.0f %s", value,
                                    getString(R.string.meter));
                            } else {
                                valstr = String.format(Locale.FRANCE, "%.2f %s", value,
                                    getString(R.string.meter));
                            }
                            holder.tvInfo.setText(valstr);
                        } else {
                            if (ecartPlante == (long)ecartPlante) {
                                valstr = String.format(Locale.FRANCE, "%.0f %s", ecartPlante,
                                    getString(R.string.centimeter));
                            } else {
                                valstr = String.format(Locale.FRANCE, "%.2f %s", ecartPlante,
                                    getString(R.string.centimeter));
                            }
                            holder.tvInfo.setText(valstr);
                        }
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvInfo.setVisibility(View.GONE);
                    }
                    break;

            }
            return row;
        }

        /**
         * Caches the four child views of a row so getView skips findViewById on recycled rows.
         */
        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView  tvTitle;
            TextView  tvInfo;
        }
    }

    // ***********************************************************************************************
    // Section2Adapter
    // ***********************************************************************************************

    private class Section2Adapter extends ArrayAdapter<String> {

        private Context mContext;

        private Section2Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // A single row, the plot surface.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                row.setTag(holder);
            } else {
                holder = (Holder)row.getTag();
            }

            switch (position) {
                case 0:
                    // surface
                    holder.ivProduct.setImageResource(R.drawable.surface);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(
                        ContextCompat.getColor(mContext, R.color.welmevio_green),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(getString(R.string.surface));
                    float surface = mProgramCopy.getSurfaceParcelle();
                    if (surface != 0) {
                        // Multiplying by 0.0001 turns square metres into hectares; the computation
                        // is done in double after widening the float value.
                        double value = (double)surface;
                        value *= 0.0001; // hectares
                        String valstr;
                        // From one hectare up the surface shows in hectares: 25000 gives 2.5,
                        // printed "2,5000"; 30000 gives exactly 3, printed "3".
                        if (value >= 1) {
                            if (value == (long)value) {
                                valstr = String.format(Locale.FRANCE, "%.0f %s", value,
                                    getString(R.string.hectare));
                            } else {
                                valstr = String.format(Locale.FRANCE, "%.4f %s", value,
                                    getString(R.string.hectare));
                            }
                            holder.tvInfo.setText(valstr);
                        } else {
                            // Below one hectare the original value is shown in square metres
                            // rounded to a whole number, so 5000.6 prints "5001".
                            holder.tvInfo.setText(String.format(Locale.FRANCE, "%.0f %s", surface,
                                getString(R.string.meter) + getString(R.string.squared)));
                        }
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvInfo.setVisibility(View.GONE);
                    }
                    break;
            }
            return row;
        }

        /**
         * Same cached child views as the first list's Holder, kept as a separate class inside this
         * adapter.
         */
        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView  tvTitle;
            TextView  tvInfo;
        }
    }
}
