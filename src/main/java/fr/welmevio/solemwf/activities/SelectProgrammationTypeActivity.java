/*
 * Lets the user pick the irrigation programming type (stations or programmes) on a cloned copy of
 * the device cache, and sends it only when the copy's type differs from the device's. Row clicks
 * change the clone's type and call updateUI, which refreshes the checkmarks and shows or hides the
 * send button. Transmitting copies the clone into the shared cache, then runs a chain of server
 * updates (module, then programs) and finally writes the configuration to the product. The
 * product's answer comes back through onProductEvent, which reports success to the server and
 * closes the screen, or warns once that the connection was lost.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The screen shows a single list section whose row positions double as programming type values:
 * position 0 is stations and position 1 is programmes, matching the order of
 * arrayProgrammationTypes.
 */
public class SelectProgrammationTypeActivity extends WFBLActivity
{
    /**
     * The send button
     */
    public FloatingActionButton mSendButton;
    /**
     * RecyclerView displaying programming types
     */
    private RecyclerView recyclerView;
    /**
     * Adapter for the recyclerview
     */
    private ProgrammmationTypeRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Values of programming types
     */
    private String[] arrayProgrammationTypes =
            {
                    App.getInstance().getString(R.string.stations),
                    App.getInstance().getString(R.string.programmes)
            };
    /**
     * Local cache of the deviceCache, waiting until send button is used
     */
    private Product localDeviceCache;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_programmation_type_activity);

        // Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.programmingType);
        setSupportActionBar(toolbar);

        // Row clicks edit this clone, and its fields reach the shared device cache only through
        // copyFieldsTo in updateProgrammingType.
        localDeviceCache = DataManager.getInstance().getDeviceCache(device).clone();

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Set up the recyclerView and the adapter
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter and its section read arrayProgrammationTypes and localDeviceCache from the
        // activity, so they receive this activity typed as SelectProgrammationTypeActivity.
        recyclerViewAdapter = new ProgrammmationTypeRecyclerViewAdapter((SelectProgrammationTypeActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The layout manager must already be set on the line above, because its orientation is
        // read here through a cast to LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Rows that the sectioned adapter reports as view type 1 get no divider offset;
                // all other rows keep the default divider spacing.
                if ((recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1))
                {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateUI();
    }

    /**
     * Runs on every resume and after each row click, so the checkmarks and the send button always
     * reflect the latest local choice.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        // Guards against updateUI being called before onCreate has created the adapter.
        if (recyclerViewAdapter != null)
        {
            recyclerViewAdapter.update();
        }

        // The check returns true when the types are equal. For example, device type 0 and local
        // type 1 give false, so the button is enabled and visible; picking 0 again makes it
        // disabled and GONE.
        enableView(mSendButton, !isProgrammationTypeDifferent());
        mSendButton.setVisibility(isProgrammationTypeDifferent() ? View.GONE : View.VISIBLE);
    }

    /**
     * @return true if the programming type has not been changed locally
     */
    private boolean isProgrammationTypeDifferent()
    {
        // Compares the type currently on the device with the one chosen in the local clone.
        return (device.irrigationData.mProgrammationType == localDeviceCache.irrigationData.mProgrammationType);
    }

    /**
     * Show a warning alert telling that the programming will be reset
     */
    private void showWarningAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.thisActionWillResetTheDevicesProgramming);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The reset is applied to the clone first, so updateProgrammingType copies the
                // cleared irrigation data into the shared cache along with the new type.
                localDeviceCache.irrigationData.resetAll();
                updateProgrammingType();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface lDialog, int lWhich)
            {
                lDialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onClickTransmit(View pvView)
    {
        // A local type of 0 means the user is switching to stations, which first requires
        // confirming the programming reset. Switching to type 1 is sent directly.
        if (localDeviceCache.irrigationData.mProgrammationType == 0)
        {
            showWarningAlert();
        }
        else
        {
            updateProgrammingType();
        }
    }

    private void updateProgrammingType()
    {
        showBusy(true);

        // The networking calls and writeConfiguration read the shared cache through
        // getDeviceCache, so the clone's values must be copied into it first.
        localDeviceCache.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

        // Each step starts only in the previous step's success callback: module update, then
        // programs update, then the write to the product. Either server failure plays an alert and
        // shows the no-internet popup.
        Networking.updateIJCModule
                (
                        DataManager.getInstance().getDeviceCache(device),
                        // onSuccess
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Networking.updateIJCPrograms
                                        (
                                                DataManager.getInstance().getDeviceCache(device),
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // The product's completion or failure arrives later
                                                        // as a ProductEvent of type 6 or 1.
                                                        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
                                                    }
                                                },
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // Plays an alert sound
                                                        SoundPlayer.getInstance().playSound(false);
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                                    }
                                                }

                                        );
                            }
                        },
                        // onFail
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Plays an alert sound
                                SoundPlayer.getInstance().playSound(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        }
                );
    }


    /************************************
     ************************************
     ************ Event Handler *********
     ************************************
     ************************************/

    /**
     * Le produit a envoyé un message
     *
     * @param event L'événement reçu.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // The base class handles every event first, including events for other products or while
        // this screen is paused, which are ignored below.
        super.onProductEvent(event);

        // vérifier que l'activité est en cours et l'ID de produit
        if (!isResumed || !event.product.equals(device)) return;

        switch (event.type)
        {
            // Type 6 follows the configuration write. The server is told that both module and
            // program data were sent, and the activity finishes only when the success popup's
            // callback runs.
            case 6:
            {
                // Signaler au serveur que les données ont été envoyées
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);


                // Plays a success sound
                SoundPlayer.getInstance().playSound(true);

                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }

                });
            }
            break;

            // Type 1 always plays the alert and clears the busy state, but the connection-lost
            // message is shown only while mWarningTold is still false, so repeats stay silent.
            case 1:

                // Plays an alert sound
                SoundPlayer.getInstance().playSound(false);

                showBusy(false);

                // Pas deux fois
                if (!mWarningTold)
                {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                break;
        }
    }


    /************************************
     ************************************
     ********** Inner classes ***********
     ************************************
     ************************************/

    /**
     * Section containing list of programming types
     */
    static class ProgrammationTypeSection extends Section
    {
        // Index of the section
        int index;
        // Title of the section
        String title;
        // Enclosing activity
        SelectProgrammationTypeActivity activity;

        /**
         * Contructor
         *
         * @param activity enclosing activity
         * @param index    section's index
         * @param title    section's title
         */
        public ProgrammationTypeSection(SelectProgrammationTypeActivity activity, int index, String title)
        {
            // The section's header uses the custom_header layout and each row uses name_listitem.
            super(R.layout.custom_header, R.layout.name_listitem);
            this.activity = activity;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal()
        {
            // One row per programming type, so there are two rows.
            return activity.arrayProgrammationTypes.length;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ProgrammationTypeSection.CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final CustomViewHolder customHolder = (CustomViewHolder) holder;

            final String theProgramPath = activity.arrayProgrammationTypes[position];
            customHolder.tvTitle.setText(theProgramPath);
            // Position 1 gets the programmes description; every other position gets the stations
            // one.
            customHolder.tvInfo.setText((position == 1 ? R.string.programmingTypeProgramsInfo : R.string.programmingTypeStationsInfo));
            // The checkmark appears on the row whose position equals the clone's type. For
            // example, type 1 shows it only on the second row.
            customHolder.ivAlert.setVisibility(activity.localDeviceCache.irrigationData.mProgrammationType == position ? View.VISIBLE : View.GONE);
            customHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking the already selected row does nothing; otherwise the clone's type
                    // becomes this position and updateUI rebinds the rows and updates the send
                    // button.
                    if (position != activity.localDeviceCache.irrigationData.mProgrammationType)
                    {
                        activity.localDeviceCache.irrigationData.mProgrammationType = position;
                        activity.updateUI();
                    }
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // Every row in this section uses the same view type, 0.
            return 0;
        }

        /**
         * View holder for titles
         */
        class CustomViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);

                // The icon is mutated before it is tinted, so the colour filter changes only this
                // holder's checkmark and not other drawables loaded from the same resource.
                Drawable icon = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                ivAlert.setImageDrawable(icon);
                // And color to selected color
                icon.mutate();
                icon.setColorFilter(ContextCompat.getColor(activity, R.color.bottom_nav_item_color_state), PorterDuff.Mode.SRC_ATOP);

                // The click listener set in onBindItemViewHolder is attached to this view, so the
                // whole row responds to taps.
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.VISIBLE);
                tvInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adapter for the sectionned recyclerview
     */
    private class ProgrammmationTypeRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public ProgrammmationTypeRecyclerViewAdapter(SelectProgrammationTypeActivity activity)
        {
            // The list holds a single section keyed "0" with an empty title.
            addSection(String.valueOf(0), new ProgrammationTypeSection(activity, 0, ""));
        }

        /**
         * Notify the recycler view data set that something in it has changed
         */
        public void update()
        {
            // Rebinds every row so the checkmark and click handlers reflect the clone's current
            // type.
            SelectProgrammationTypeActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
