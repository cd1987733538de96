/*
 * Shows a promotion screen for a feature, with a title, a subtitle, a fixed list of benefit rows
 * and three buttons. onCreate resolves the feature, builds the list and wires the buttons, and
 * each onResume runs updateUI, which refreshes the list and sets the texts. For myWelmevioAccount,
 * the action button opens the login screen. "Do not show again" stores the popup preference as
 * false and returns to the main screen, and "later" returns without storing it.
 * onSaveInstanceState writes the feature back so a recreated screen restores the same one.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;

/**
 * Promotional screen for one App.Feature, named by the "feature" string extra or the saved state.
 * Only myWelmevioAccount has content or button actions. Any other value leaves the texts, the list
 * and the buttons inert.
 */
public class NewFeatureActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FeatureRecyclerViewAdapter recyclerViewAdapter;
    private TextView mEnteteTextView;

    private App.Feature feature;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView cancel_button;
    private TextView show_button;
    private Button action_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_feature);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.newFeature);


        // Saved state is checked first, so a recreated activity keeps its feature even if the
        // intent would give another.
        if (savedInstanceState != null)
            feature = App.Feature.fromStringValue(savedInstanceState.getString("feature"));
        else if (getIntent() != null)
            feature = App.Feature.fromStringValue(getIntent().getStringExtra("feature"));

        // If no feature could be resolved, the activity asks to finish.
        if (feature == null) {
            finish();
        }

        titleTextView = findViewById(R.id.titleTextView);
        subtitleTextView = findViewById(R.id.subtitleTextView);
        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButtonClick();
            }
        });
        show_button = findViewById(R.id.show_button);
        show_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowButtonClick();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter's only section captures feature when it is built, so this must come after
        // feature is resolved.
        recyclerViewAdapter = new FeatureRecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        action_button = findViewById(R.id.action_button);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClick();
            }
        });
    }

    private void onActionButtonClick() {
        switch (feature) {
            case myWelmevioAccount:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    private void onShowButtonClick() {
        switch (feature) {
            case myWelmevioAccount:
                // Storing false for this feature is the only difference from the cancel path
                // below.
                App.getInstance().setShowFeaturePopupPreference(feature, false);

                startActivity(new Intent(mThisActivity, MainActivity.class));
                // Replaces the default transition with a fade.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
            default:
                break;
        }
    }

    private void onCancelButtonClick() {
        switch (feature) {
            case myWelmevioAccount:
                startActivity(new Intent(mThisActivity, MainActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as the enum's string form and read back through App.Feature.fromStringValue in
        // onCreate.
        outState.putString("feature", feature.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Texts are set on each resume, not in onCreate.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The list is redrawn first; the texts below depend only on feature.
        recyclerViewAdapter.update();

        switch (feature) {
            case myWelmevioAccount:
                titleTextView.setText(getString(R.string.accessMoreFeatures));
                // The app name is formatted into the subtitle string.
                subtitleTextView.setText(getString(R.string.byCreatingYourXCustomerAccount, getString(R.string.app_name)));
                action_button.setText(getString(R.string.createMyAccount));
                cancel_button.setText(getString(R.string.later));
                show_button.setText(getString(R.string.doNotShowAgain));
                break;
            default:
                break;
        }
    }

    /**
     * Item-only section: the constructor passes a single layout, so there is no header or footer.
     * Row count and contents depend only on feature.
     */
    static class FeaturesSection extends Section {
        String title;
        App.Feature feature;
        NewFeatureActivity activity;

        public FeaturesSection(NewFeatureActivity activity, String title, App.Feature feature) {
            super(R.layout.feature_listitem);
            this.activity = activity;
            this.title = title;
            this.feature = feature;
        }
        @Override
        public int getContentItemsTotal() {
            switch (feature) {
                case myWelmevioAccount:
                    // Four benefit rows, bound as positions 0 to 3 below.
                    return 4;
                default:
                    break;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CustomViewHolder customHolder = (CustomViewHolder)holder;
            switch (feature) {
                case myWelmevioAccount:
                    // Each row sets an icon, mutates it so the green tint stays on this view's
                    // drawable, tints it and sets its label. Positions outside 0 to 3 leave the
                    // row unchanged.
                    switch (position) {
                        case 0:
                            customHolder.ivProduct.setImageResource(R.drawable.picto_backup);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            customHolder.tvTitle.setText(R.string.backupYourProductsAndPrograms);
                            break;
                        case 1:
                            customHolder.ivProduct.setImageResource(R.drawable.picto_thumbs_up);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            customHolder.tvTitle.setText(R.string.delegateTheManagementOfYourAccountToATrustedPerson);
                            break;
                        case 2:
                            customHolder.ivProduct.setImageResource(R.drawable.picto_alert);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            customHolder.tvTitle.setText(R.string.receiveAlerts);
                            break;
                        case 3:
                            customHolder.ivProduct.setImageResource(R.drawable.picto_anti_theft);
                            customHolder.ivProduct.getDrawable().mutate();
                            customHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            customHolder.tvTitle.setText(R.string.antiTheftFeatureAvailable);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share view type 0.
            return 0;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final View container;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);

                // Rows show only a grey title and an icon: the background is cleared and the alert
                // icon and info text are hidden.
                tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                container = view.getRootView();
                container.setBackground(null);

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }

    private class FeatureRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public FeatureRecyclerViewAdapter() {
            super();
            // One section keyed "0" with no title, built for the feature as it is now.
            addSection(String.valueOf(0), new FeaturesSection((NewFeatureActivity) mThisActivity, null, feature));
        }
        public void update() {
            // Only notifies; row count and contents are derived from feature each time.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
