/*
 * Lets the user pick a relay for the current LoRa product and sends an association command for it.
 * onCreate builds the candidate list from the DataManager device list, keeping hybrid relays in
 * the same US or non-US range as the device and leaving out one relay type for certain device
 * types. The selected serial number in selectedProductSN is the shared state. It drives the
 * checkmark drawn by Section1Adapter and the visibility of the send button, and updateUI refreshes
 * both. Sending calls Associe, and the device's ProductEvents then report failure or move on to
 * the signal-strength test.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activité permettant d'associer un produit LoRa avec un relais
 */
public class LoraPairingActivity extends WFBLActivity {
    /**
     * Created once with the activity and reused for every association attempt.
     */
    private CommandeAssociation mAssociationToDo;

    protected ArrayList<Product> mProductsArray;
    protected String selectedProductSN;
    protected TextView mSection1Title;
    protected ListView mSection1List;
    protected Section1Adapter mSection1Adapter;
    protected FloatingActionButton mSendButton;


    public LoraPairingActivity() {
        mAssociationToDo = new CommandeAssociation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lora_pairing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mSendButton = findViewById(R.id.sendButton);

        mProductsArray = new ArrayList<Product>();
        ArrayList<Product> products = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

        // On doit récupérer la liste des produits relais compatibles avec le produit courant
        if (device.isLoRaChild()) {
            if (device.isUSProduct()) {
                for (Product p : products) {
                    if (p.isHybridProduct() && p.isRelayProduct() && p.isUSProduct()) {
                        // When the device's manufacturer type is 0x4F, relays of type 0x0D are
                        // left out, and every other US hybrid relay is kept.
                        if (device.manufacturerData.getType() == 0x4F) {
                            if (p.manufacturerData.getType() != 0x0D)
                                mProductsArray.add(p);
                        } else
                            mProductsArray.add(p);
                    }
                }
            } else {
                for (Product p : products) {
                    if (p.isHybridProduct() && p.isRelayProduct() && !p.isUSProduct()) {
                        // Same rule outside the US range: a device of type 0x47 excludes relays of
                        // type 0x05.
                        if (device.manufacturerData.getType() == 0x47) {
                            if (p.manufacturerData.getType() != 0x05)
                                mProductsArray.add(p);
                        } else
                            mProductsArray.add(p);
                    }
                }
            }
        }
        // An empty string means no relay is selected.
        selectedProductSN = "";

        mSection1Title = findViewById(R.id.section1title);
        mSection1List = findViewById(R.id.section1);
        // The adapter holds the same list object as mProductsArray, so notifyDataSetChanged is
        // enough to show its contents.
        mSection1Adapter = new Section1Adapter(this,R.layout.light_listitem,mProductsArray);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                handleSection1ListClick(pos);
            }

        });

        initGUID();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.remoteAccess));
    }
    /**
     * On contrôle l'état du bouton (activé, désactivé) et on affiche l'action suivant
     * l'état de la sélection.
     */
    public void updateSendButton() {
        // Enabled state follows whether the device is online, and visibility follows whether a
        // relay is selected. A selected relay on an offline device shows a visible but disabled
        // button.
        if (device.communicationData.isOnline()) {
            mSendButton.setEnabled(true);
        } else {
            mSendButton.setEnabled(false);
        }
        if (!selectedProductSN.isEmpty()) {
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mSendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickTransmit(View v) {
        // Nothing is sent without a selection. Otherwise the progress display opens before the
        // command goes out.
        if (!selectedProductSN.isEmpty()) {
            App.getInstance().getInfoManager().showProgress(this);
            Associe();
        }
    }

    @Override
    public void enableView(View cible, boolean flag) {
        cible.setEnabled(flag);

    }

    public void handleSection1ListClick(int pos) {
        String sn = mProductsArray.get(pos).manufacturerData.getSN();
        // Tapping the selected relay again clears the selection, and tapping another one moves the
        // selection to it.
        if (selectedProductSN.equals(sn))
            selectedProductSN = "";
        else {
            selectedProductSN = sn;
        }
        updateUI();
    }

    protected void Associe() {
        // The flag is set to true, so this command asks for association.
        mAssociationToDo.mbAssociation = true;
        // The shared CommandeAssociation created with this activity is emptied, then takes only the
        // selected serial number and is handed to the device.
        mAssociationToDo.mTblAssocieDissocie.clear();
        mAssociationToDo.mTblAssocieDissocie.add(selectedProductSN);
        device.association(mAssociationToDo);
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The title prompts for a relay installation when no candidate exists, and asks for a
        // choice otherwise.
        if (mProductsArray.isEmpty()) {
            mSection1Title.setText(getString(R.string.pleaseInstallARelay));
        } else {
            mSection1Title.setText(getString(R.string.selectTheRelayYouWantToUse));
        }

        // Redraws the rows so the checkmark follows selectedProductSN.
        mSection1Adapter.notifyDataSetChanged();

        updateSendButton();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);
        // Events are handled only while this screen is resumed, and events for any other product
        // are ignored.
        if (isResumed) {
            if (!event.product.equals(device)) return;
            switch (event.type) {
                // Type 1 is handled as a failure: failure sound, a device refresh if a push was
                // received, a popup, and then the selection is cleared.
                case 1:
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    if (App.getInstance().pushHasBeenReceived)
                        handleDeviceUpdate();
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity,getString(R.string.associationFailed));
                    selectedProductSN = "";
                    updateUI();
                    break;
                case 4:
                    // L'association a réussi si le produit a désormais un parent
                    if (device.generalData.getParentSN().isEmpty()) {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity,getString(R.string.associationFailed));
                        selectedProductSN = "";
                        updateUI();
                    } else {
                        SoundPlayer.getInstance().playSound(true);
                        Intent intent = new Intent(this,LoraSignalStrengthTestActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        // On success the pairing screen finishes, so Back from the signal test
                        // does not return here.
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     *
     *  Adapter personnalisé pour stocker des informations sur des produits relais
     *
     */
    protected class Section1Adapter extends ArrayAdapter<String> {

        private ArrayList<Product> mProducts;
        private Context mContext;
        private int mColor;

        /**
         * The products list is passed in directly, and getCount reads its size, so the list is not
         * copied into the superclass.
         */
        protected Section1Adapter(Context context, int textViewResourceId, ArrayList<Product> products) {
            super(context, textViewResourceId);
            mContext = context;
            mColor = Color.BLACK;
            mProducts = products;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            // Rows are inflated once and keep their views in a Holder tag. Recycled rows reuse it
            // instead of looking the views up again.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.ivAlert = row.findViewById(R.id.alertImageView);
                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.ivAlert.setImageResource(R.drawable.tooldone);
                holder.ivAlert.getDrawable().mutate();
                holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                // On cache le texte d'information
                row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                // Il faut mettre tout le texte en noir ici
                holder.tvTitle.setTextColor(mColor);

                // On cache l'image du produit
                holder.ivProduct.setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // The colour is set again on each bind because recycled rows come through here.
            holder.tvTitle.setTextColor(mColor);
            holder.tvTitle.setText(mProducts.get(position).generalData.getName());
            // Only the row whose serial number matches the selection shows the checkmark.
            // INVISIBLE keeps the icon's space, so titles do not shift when the selection changes.
            if (mProducts.get(position).manufacturerData.getSN().equals(selectedProductSN))
                holder.ivAlert.setVisibility(View.VISIBLE);
            else
                holder.ivAlert.setVisibility(View.INVISIBLE);

            return row;
        }

        /**
         * Caches a row's views for reuse by getView.
         */
        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }
    }
}
