/*
 * Lists the sensor types that the current device supports and opens GenericSensorsListActivity for
 * the chosen type. onCreate fills availableTypes from the device once. A static nested Section
 * then reads that list, through an explicit activity reference, to size and label its rows.
 * Tapping a row calls onClickType, which passes the type's int value in the intent extra
 * "fr.welmevio.solemwf.type". The section has a header, a footer and one row per type.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.models.Input;

import java.util.ArrayList;

public class GenericSensorTypesActivity extends WFBLActivity {

    public static final int GENERIC_SENSOR_TYPES_ACTIVITY = 4330;

    private RecyclerView recyclerView;
    private GenericSensorTypesRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Set once in onCreate and never replaced, so updateUI only rebinds the same list.
     */
    private ArrayList<Input.SensorType> availableTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_sensor_types_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must be assigned before the adapter is created and bound, because getContentItemsTotal
        // dereferences this list.
        availableTypes = device.getSupportedSensorTypes();

        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensorType));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new GenericSensorTypesRecyclerViewAdapter();

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Applies the default divider offset everywhere, except at positions where the adapter
        // reports section item view type 1.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity,((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // No divider offset for view type 1
                if(recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshes the rows each time the screen returns to the foreground.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        recyclerViewAdapter.update();
    }

    /**
     * The receiving activity gets the type only as its int value under the extra key, not as the
     * SensorType object.
     */
    private void onClickType(Input.SensorType type) {

        Intent intent = new Intent(mThisActivity, GenericSensorsListActivity.class);
        intent.putExtra("fr.welmevio.solemwf.type",type.getIntValue());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private class GenericSensorTypesRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public GenericSensorTypesRecyclerViewAdapter() {

            // A single section keyed "0", titled with the pleaseSelectASensorType string and using
            // index 0, which is the only index that renders rows.
            addSection(String.valueOf(0),new CenteredSection((GenericSensorTypesActivity)mThisActivity, getString(R.string.pleaseSelectASensorType), 0));
        }

        public void update() {

            // Refers to the outer field, which holds this same adapter, so the effect is a full
            // rebind of this adapter.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    // Centered
    static class CenteredSection extends Section {

        /**
         * The section is static, so it has no implicit outer instance; activity gives it access to
         * availableTypes, onClickType and a Context.
         */
        GenericSensorTypesActivity activity;

        String title;
        int index;

        public CenteredSection(GenericSensorTypesActivity tempActivity, String tx, int tempIndex) {
            // This Section constructor takes header, footer and item layouts, in that order.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            activity = tempActivity;
            title = tx;
            index = tempIndex;
        }

        @Override
        public  int getContentItemsTotal() {

            int nb = 0;

            switch(index) {
                case 0: // Sensor types
                    // The row count follows the supported types; for example, 3 types give 3 rows,
                    // and an empty list gives none.
                    nb = activity.availableTypes.size();
                    break;
            }

            return nb;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {

            return new GenericSensorTypesActivity.CenteredSection.CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            GenericSensorTypesActivity.CenteredSection.CenteredViewHolder holder = (GenericSensorTypesActivity.CenteredSection.CenteredViewHolder) viewHolder;

            switch(index) {
                case 0: // Sensor types

                    // The row label is the toString of the SensorType at that position.
                    holder.tvTitle.setText(activity.availableTypes.get(position).toString());

                    // The listener captures the bound position and looks up the type again when
                    // clicked. Each bind replaces the listener, so a recycled row acts for its
                    // current position.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickType(activity.availableTypes.get(position));
                        }
                    });
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

            return new GenericSensorTypesActivity.CenteredSection.HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {

            GenericSensorTypesActivity.CenteredSection.HeaderViewHolder holder = (GenericSensorTypesActivity.CenteredSection.HeaderViewHolder) viewHolder;
            holder.tvTitle.setText(title);
            holder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {

            return new GenericSensorTypesActivity.CenteredSection.FooterViewHolder(view);
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {

            // The footer needs no per-bind data: its text comes from the footer layout, and its
            // colour is set once in FooterViewHolder.
            GenericSensorTypesActivity.CenteredSection.FooterViewHolder holder = (GenericSensorTypesActivity.CenteredSection.FooterViewHolder) viewHolder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View v) {

                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                // Black is applied when the holder is created, so it stays in place across
                // rebinds.
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View v) {

                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Only the title is shown in sensor type rows; the image views and the info text are
         * hidden at creation.
         */
        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CenteredViewHolder(View itemView) {

                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }
}
