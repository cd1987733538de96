/*
 * Shows a welcome screen that lists the available product categories in up to four titled
 * sections, and sends a tap on a category to a Wi-Fi, Bluetooth or QR-code setup screen. onCreate
 * sorts the categories from WFBLUtils.getAvailableProductCategories into four lists. Each
 * non-empty list is wrapped in a WelcomeSection and added to a SectionedRecyclerViewAdapter. A tap
 * stores the category in mProductCategory, then either shows a login-required dialog or starts a
 * help or capture activity for a result; the launch methods read that field, so it must be set
 * first. When any of those activities returns RESULT_OK, this screen also returns RESULT_OK and
 * finishes.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {

    private SectionedRecyclerViewAdapter sectionAdapter;
    private NestedScrollView layoutListe;
    /**
     * Filled once in onCreate before sorting; its order sets the order of items inside each
     * section.
     */
    private ArrayList<Product.ProductCategory> usedProductCategories;
    /**
     * Written by onClickWiFi, onClickBt and onClickQRCode before any launch method reads it, and
     * sent to the started activity as an extra; it is null until the first tap.
     */
    private Product.ProductCategory mProductCategory;
    private int mManufacturerType;

    /**
     * Filled only in onCreate; these lists become the sections with indexes 0 to 3, in this order:
     * new, LR, BL, WF.
     */
    ArrayList<Product.ProductCategory> newTypes;
    ArrayList<Product.ProductCategory> LRTypes;
    ArrayList<Product.ProductCategory> BLTypes;
    ArrayList<Product.ProductCategory> WFTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        layoutListe = findViewById(R.id.layoutListe);

        usedProductCategories = WFBLUtils.getAvailableProductCategories();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Routes the toolbar's up arrow through onBackPressed, so it plays the same reverse
        // transition as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView tv = (TextView) findViewById(R.id.enteteTextView);
        tv.setText(R.string.bienvenue);

        tv = (TextView) findViewById(R.id.permetTextView1);
        // The app name is inserted into the placeholder of the permetdepiloter format string.
        tv.setText(String.format(getString(R.string.permetdepiloter), getString(R.string.app_name)));

        // Trier les listes
        LRTypes = new ArrayList<Product.ProductCategory>();
        BLTypes = new ArrayList<Product.ProductCategory>();
        WFTypes = new ArrayList<Product.ProductCategory>();
        newTypes = new ArrayList<Product.ProductCategory>();


        // Categories in the excluded set (taggy, bstReact, lrag, agriculturalStation,
        // connectedProbes, lrpr) go to newTypes. The rest are split by the inner chain. For
        // example, blis goes to BLTypes, lrmb goes to LRTypes, and smartis goes to WFTypes.
        for (Product.ProductCategory currType : usedProductCategories) {

            if ((currType != Product.ProductCategory.taggy) && (currType != Product.ProductCategory.bstReact) &&
                    (currType != Product.ProductCategory.lrag) && (currType != Product.ProductCategory.agriculturalStation)
                    && (currType != Product.ProductCategory.connectedProbes) && (currType != Product.ProductCategory.lrpr)) {
                if ((currType == Product.ProductCategory.joro) ||
                        (currType == Product.ProductCategory.blnr) ||
                        (currType == Product.ProductCategory.blip) || (currType == Product.ProductCategory.blipV2) ||
                    (currType == Product.ProductCategory.blis)) {
                    BLTypes.add(currType);
                } else if (currType == Product.ProductCategory.blol) {
                    BLTypes.add(currType);
                } else if (currType == Product.ProductCategory.blag) {
                    BLTypes.add(currType);
                } else if ((currType == Product.ProductCategory.lrmb) ||
                        (currType == Product.ProductCategory.bst) ||
                        (currType == Product.ProductCategory.bstAutonomous) ||
                        (currType == Product.ProductCategory.lrip) ||
                        (currType == Product.ProductCategory.lrfl) ||
                        (currType == Product.ProductCategory.lrms) ||
                        (currType == Product.ProductCategory.lripfl) ||
                        (currType == Product.ProductCategory.lris) ||
                        (currType == Product.ProductCategory.lrmb10) ||
                        (currType == Product.ProductCategory.lrmb30) ||
                        (currType == Product.ProductCategory.lripwan)) {
                    LRTypes.add(currType);
                } else if (currType == Product.ProductCategory.lrpm) {
                    LRTypes.add(currType);
                }
                else if (currType == Product.ProductCategory.lrol) {
                    LRTypes.add(currType);
                } else if (currType == Product.ProductCategory.bstReact) {
                    newTypes.add(currType);
                } else if (currType == Product.ProductCategory.lrag) {
                    LRTypes.add(currType);
                } else if (currType == Product.ProductCategory.lrpr) {
                    LRTypes.add(currType);
                } else if (currType == Product.ProductCategory.lrmswan) {
                    LRTypes.add(currType);
                } else if (currType == Product.ProductCategory.smartis) {
                    WFTypes.add(currType);

                } else {
                    // Any category not named in the chain above falls back to the Wi-Fi list.
                    WFTypes.add(currType);
                }
            } else {
                newTypes.add(currType);
            }
        }

        // Afficher la liste
        sectionAdapter = new SectionedRecyclerViewAdapter();

        // Empty lists get no section, so no empty header is shown. The order of these calls fixes
        // the on-screen order of the sections. Each title serves both as the adapter key and as
        // the header text.
        if (!newTypes.isEmpty())
            sectionAdapter.addSection(getString(R.string.newControllers), new WelcomeSection(getString(R.string.newControllers), newTypes, 0));
        if (!LRTypes.isEmpty())
            sectionAdapter.addSection(getString(R.string.lrControllers), new WelcomeSection(getString(R.string.lrControllers), LRTypes, 1));
        if (!BLTypes.isEmpty()) sectionAdapter.addSection(getString(R.string.modulesbl), new WelcomeSection(getString(R.string.modulesbl), BLTypes, 2));
        if (!WFTypes.isEmpty()) sectionAdapter.addSection(getString(R.string.moduleswf), new WelcomeSection(getString(R.string.moduleswf), WFTypes, 3));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(sectionAdapter);
        // Nested scrolling is turned off so that the surrounding NestedScrollView does the
        // scrolling, not the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);

        // Affichage version
        PackageInfo pinfo;
        try {
            // Shows the installed versionName as "V. " followed by the version. If the package
            // lookup fails, the version view is hidden instead.
            pinfo = mThisActivity.getPackageManager().getPackageInfo(mThisActivity.getPackageName(), 0);
            TextView tv1 = (TextView) findViewById(R.id.versionTextView1);
            tv1.setText("V. " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            findViewById(R.id.versionTextView1).setVisibility(View.GONE);
        }
        // The list container is made visible only after the sections and the version text are set
        // up.
        layoutListe.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the reverse animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    public void launchBlHelp() {
        Intent intent = new Intent(this, HelpBlActivity.class);

        // For blipV2 the fixed client code 8 is sent instead of App.getClientID(); every other
        // category uses the app's client ID.
        if (mProductCategory == Product.ProductCategory.blipV2) {
            intent.putExtra("fr.welmevio.solemwf.clientCode", 8);
        } else
            intent.putExtra("fr.welmevio.solemwf.clientCode", App.getClientID());

        intent.putExtra("fr.welmevio.solemwf.productCategory", mProductCategory);
        // Request codes 4846, 3841 and 4835 are the only ones that onActivityResult acts on.
        startActivityForResult(intent, 4846);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void launchWFHelp() {
        Intent intent = new Intent(this, HelpWFActivity.class);
        intent.putExtra("fr.welmevio.solemwf.productCategory", mProductCategory);
        startActivityForResult(intent, 3841);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void launchQRHelp() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("fr.welmevio.solemwf.productCategory", mProductCategory);
        startActivityForResult(intent, 4835);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Stores the category and checks whether it requires login. If so, only the dialog is shown
     * and nothing is launched. Otherwise the Wi-Fi allowed preference is set to true before the
     * Wi-Fi help screen starts.
     */
    public void onClickWiFi(Product.ProductCategory productCategory) {
        mProductCategory = productCategory;

        if (Product.isLoginRequired(mProductCategory)) {
            showAccountConnexionRequiredPopup();
        } else {
            App.getInstance().setWifiAllowedPreference(true);
            launchWFHelp();
        }
    }

    /**
     * Works like onClickWiFi, but sets the BLE allowed preference and opens the Bluetooth help
     * screen.
     */
    public void onClickBt(Product.ProductCategory productCategory) {
        mProductCategory = productCategory;

        if (Product.isLoginRequired(mProductCategory)) {
            showAccountConnexionRequiredPopup();
        } else {
            App.getInstance().setBleAllowedPreference(true);
            launchBlHelp();
        }
    }

    /**
     * Follows the same login check as the other handlers, but sets no preference before starting
     * barcode capture.
     */
    public void onClickQRCode(Product.ProductCategory productCategory) {
        mProductCategory = productCategory;

        if (Product.isLoginRequired(mProductCategory)) {
            showAccountConnexionRequiredPopup();
        } else {
            launchQRHelp();
        }
    }

    /**
     * The dialog only informs the user. The OK listener is empty, so the tap just closes the
     * dialog and the user stays on this screen.
     */
    private void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.loginRequired));
        builder.setMessage(getString(R.string.accountRequiredToUseThisFeature));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The positive button is fetched after show() because AlertDialog only creates its buttons
        // once the dialog has been shown.
        AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Any other request code, or a result other than RESULT_OK (such as the user backing out),
        // leaves this screen open so another category can be picked.
        if ((requestCode == 3841) || (requestCode == 4835) || (requestCode == 4846)) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Maps a numeric manufacturer type to a display label. Some types get a fixed string, 3854
     * uses the irrigationStation resource, and the rest go to WFBLUtils. For example, 38 returns
     * "LR-IS-FL", while 82 returns whatever WFBLUtils gives for 82. Comparing an Integer with an
     * int literal unboxes it, so a null argument throws NullPointerException.
     */
    public String getTitle(Integer manufacturerType) {
        if ((manufacturerType == 82) || (manufacturerType == 34))
            return WFBLUtils.DonneLibelleManufacturerType(manufacturerType);

        else if (manufacturerType == 226) return "Tempus DC";

        else if (manufacturerType == 4066) return "BL-KR V2.0";

        else if (manufacturerType == 178) return "Tempus DC-LCD";

        else if (manufacturerType == 162) return WFBLUtils.DonneLibelleManufacturerType(manufacturerType);

        else if (manufacturerType == 38) return "LR-IS-FL";

        else if (manufacturerType == 3854) return App.getInstance().getString(R.string.irrigationStation);

        return WFBLUtils.DonneLibelleManufacturerType(manufacturerType);
    }

    /**
     * Holds the title view of a section header, which onBindHeaderViewHolder fills with the
     * section title.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;

        public HeaderViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Hides the alert icon and the info text when it is constructed, so every row shows only the
     * product image and the title.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivProduct;
        private final TextView tvTitle;
        private final View rootView;

        public ItemViewHolder(View insetView) {
            super(insetView);
            rootView = insetView;
            ivProduct = insetView.findViewById(R.id.productImageView);
            tvTitle = insetView.findViewById(R.id.titleTextView);
            insetView.findViewById(R.id.alertImageView).setVisibility(View.GONE);
            insetView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
        }
    }

    /**
     * One section per category list. It supplies the header, footer and item layouts to Section
     * and serves items straight from the list it was given, without copying it.
     */
    class WelcomeSection extends Section {
        String title;
        ArrayList<Product.ProductCategory> mProductCategories;
        int index;

        public WelcomeSection(String title, ArrayList<Product.ProductCategory>  list, int ind) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            this.title = title;
            this.mProductCategories = list;
            this.index = ind;
        }

        @Override
        public int getContentItemsTotal() {
            return mProductCategories.size();
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every item in a section uses the same view type 0, so a single ItemViewHolder layout
            // covers all rows.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The position here is counted within this section, not across the whole adapter, so
            // it indexes mProductCategories directly.
            final Product.ProductCategory productCategory = mProductCategories.get(position);

            itemHolder.tvTitle.setText(productCategory.getDisplayName());
            itemHolder.ivProduct.setImageDrawable(productCategory.getPicture(true));

            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // QR-code setup is checked first, so a category that uses QR setup goes to
                    // barcode capture even if it is also Bluetooth. Categories that are not
                    // Bluetooth go to Wi-Fi, and the rest go to Bluetooth.
                    if (Product.isQRCodeSetup(productCategory)) {
                        onClickQRCode(mProductCategories.get(position));
                    } else if (!Product.isBluetooth(productCategory)) {
                        onClickWiFi(mProductCategories.get(position));
                    } else {
                        // Bluetooth is required
                        onClickBt(mProductCategories.get(position));
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder itemHolder = (HeaderViewHolder) holder;
            // Shows the title passed to this section's constructor, which is the same string used
            // as its adapter key.
            itemHolder.tvTitle.setText(title);
        }

    }

}
