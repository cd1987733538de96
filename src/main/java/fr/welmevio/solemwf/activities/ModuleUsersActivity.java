/*
 * Shows the users attached to the current device's module and lets the signed-in user pick another
 * user to take over ownership. Each resume or swipe refresh sends an authorized request carrying
 * the module id. The reply, or null on error, is stored in moduleWithHisUsers, and then updateUI
 * runs. Both adapter sections re-split the "users" array into the signed-in user and everyone else
 * by "id", so the rows follow the latest reply. Tapping a user sets selectedUser, which reveals
 * the send button, and onClickTransmit then chains transferOwner and removeProduct before
 * finishing.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleUsersActivity extends WFBLActivity {

    public static final int MODULE_USERS_ACTIVITY = 4444;

    private RecyclerView recyclerView;
    private ModuleUsersRecyclerViewAdapter recyclerViewAdapter;
    protected SwipeRefreshLayout swipeLayout;
    protected TextView holderTextView;
    public RelativeLayout holder;
    protected FloatingActionButton mSendButton;

    /**
     * Set only by tapping a row in the users section. When non-null it shows the send button and
     * puts the check icon on the row with the same "id", and its "id" is the target of the
     * ownership transfer.
     */
    public JSONObject selectedUser;
    /**
     * Last server reply. It is null until the first reply arrives, and again after an "err" reply
     * or a network error; null hides both sections and shows the placeholder.
     */
    public JSONObject moduleWithHisUsers;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_users_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mSendButton = findViewById(R.id.sendButton);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter adds its two sections in its constructor, so it must exist before any
        // updateUI call reaches recyclerViewAdapter.update().
        recyclerViewAdapter = new ModuleUsersRecyclerViewAdapter((ModuleUsersActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The divider takes its orientation from the layout manager, so setLayoutManager must run
        // before this line or the cast result is null.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity,((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // no divider offset for section item view type 1
                if (ModuleUsersActivity.this.recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        //init swipe to refresh it
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture has already turned the spinner on, so getModuleWithHisUsers
                // skips starting it again.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        holder = findViewById(R.id.holder);
        holderTextView = findViewById(R.id.holder_textView);


        // initGUID writes into holderTextView, so it must run after the holder views are looked up
        // above.
        initGUID();
        initRunnableStatusDetect();
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.users));
        holderTextView.setText(getString(R.string.noUserToShow));
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // The list is fetched on every resume, and this is also the first fetch, because onCreate
        // starts none.
        onClickRefresh(null);
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickRefresh(View view) {
        getModuleWithHisUsers();
    }

    private void getModuleWithHisUsers() {
        // With no session token nothing is sent; the spinner stops and the list keeps its current
        // state.
        if (App.getInstance().getUserToken().isEmpty()) {
            swipeLayout.setRefreshing(false);
            return;
        }
        // The guard avoids re-triggering the spinner when a swipe has already turned it on.
        if (!swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }

        // Both listeners end the same way, stopping the spinner and calling updateUI, so the
        // screen never stays in the refreshing state after a reply. A reply containing an "err"
        // key is handled like a failure.
        WebRequest request = WebConstants.createWebRequest(28, new Response.Listener<JSONObject>() {
            /**
             * Called when a response is received.
             *
             * @param response The response from the server
             */
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    moduleWithHisUsers = null;
                    swipeLayout.setRefreshing(false);
                    updateUI();
                }
                else {
                    moduleWithHisUsers = response;
                    swipeLayout.setRefreshing(false);
                    updateUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                moduleWithHisUsers = null;
                swipeLayout.setRefreshing(false);
                updateUI();
            }
        });

        HashMap<String,String> headers = new HashMap<>();
        // The session token is sent as the raw Authorization header value.
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject params = new JSONObject();
        try {
            // The module id comes from the device's manufacturer data. If put throws, the request
            // is still sent, without a "module" parameter.
            params.put("module", device.manufacturerData.getIdIJC());
        } catch (JSONException ignore) {
        }
        request.addParams(params);
        // The request runs asynchronously, so moduleWithHisUsers changes only later, inside the
        // listeners.
        App.getInstance().addToRequestQueue(request);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        recyclerViewAdapter.update();
        updateSendButton();
    }

    protected void updateSendButton() {
        // The button shows whenever a user is selected. It is enabled only when device.isDemo() is
        // false, so demo devices see it but cannot send.
        if (selectedUser != null) {
            mSendButton.setVisibility(View.VISIBLE);
            enableView(mSendButton, !device.isDemo());
        }
        else {
            mSendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickTransmit(View view) {
        enableView(mSendButton, false);
        showBusy(true);

        Networking.transferOwner(device, selectedUser.optString("id"), new Runnable() {
            @Override
            public void run() {
                // Runs only after the ownership transfer has succeeded.
                Networking.removeProduct(device, true, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        SoundPlayer.getInstance().playSound(true);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        SoundPlayer.getInstance().playSound(false);
                        finish();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                finish();
            }
        });
    }

    /**
     * Holds the owner and users sections. It only toggles their visibility, and each section
     * counts and binds its own rows.
     */
    private class ModuleUsersRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        ModuleUsersActivity activity;

        public ModuleUsersRecyclerViewAdapter(ModuleUsersActivity activity) {
            super();
            this.activity = activity;

            // Keys "0" and "1" are the tags getSection uses in update. The owner section is added
            // first, so it is listed above the other users.
            addSection(String.valueOf(0), new ModuleUsersSection((ModuleUsersActivity) mThisActivity, getString(R.string.owner), 0));
            addSection(String.valueOf(1), new ModuleUsersSection((ModuleUsersActivity) mThisActivity, getString(R.string.users), 1));
        }

        /**
         * Example: the reply's users are [me, A, B]. ownerUsers gets 1 entry and idUsers gets 2,
         * so both sections are visible. With only [me], the users section is hidden, along with
         * its footer hint.
         */
        public void update() {
            if (activity.moduleWithHisUsers != null) {
                JSONArray jsonArray = activity.moduleWithHisUsers.optJSONArray("users");
                List<JSONObject> ownerUsers = new ArrayList<>();
                List<JSONObject> idUsers = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject user = jsonArray.optJSONObject(i);
                        if (user != null) {
                            // Users whose "id" equals the signed-in user's "id" go to the owner
                            // list, and all others go to the users list.
                            if (user.optString("id", "").equals(App.getInstance().getUserJSON().optString("id")))
                                ownerUsers.add(user);
                            else
                                idUsers.add(user);
                        }
                    }
                }

                getSection(String.valueOf(0)).setVisible(ownerUsers.size()>0);
                getSection(String.valueOf(1)).setVisible(idUsers.size()>0);
            }
            else {
                getSection(String.valueOf(0)).setVisible(false);
                getSection(String.valueOf(1)).setVisible(false);
            }
            ModuleUsersActivity.this.recyclerViewAdapter.notifyDataSetChanged();
            // The "no user" placeholder shows only when no section contributes any row.
            if (ModuleUsersActivity.this.recyclerViewAdapter.getItemCount() == 0) {
                activity.holder.setVisibility(View.VISIBLE);
            }
            else {
                activity.holder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One section per index. Each method recomputes the owner/others split from the activity's
     * current reply instead of caching it, so row counts and bindings always agree with
     * moduleWithHisUsers.
     */
    static class ModuleUsersSection extends Section {
        String title;
        int index; //0 = owner, 1 = normal users
        ModuleUsersActivity activity;

        public ModuleUsersSection(ModuleUsersActivity activity, String title, int index) {
            // Each section has a header (the title), a footer (the hint text) and one row per
            // user.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.name_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }
        @Override
        public int getContentItemsTotal() {
            if (activity.moduleWithHisUsers == null) {
                return 0;
            }

            JSONArray jsonArray = activity.moduleWithHisUsers.optJSONArray("users");
            List<JSONObject> ownerUsers = new ArrayList<>();
            List<JSONObject> idUsers = new ArrayList<>();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject user = jsonArray.optJSONObject(i);
                    if (user != null) {
                        if (user.optString("id", "").equals(App.getInstance().getUserJSON().optString("id")))
                            ownerUsers.add(user);
                        else
                            idUsers.add(user);
                    }
                }
            }

            // Any index other than 0 or 1 yields no rows.
            switch(index) {
                case 0: //owner
                    return ownerUsers.size();
                case 1: //users
                    return idUsers.size();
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
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CustomViewHolder customHolder = (CustomViewHolder)holder;

            // Without a reply the holder is left as it is; the count is then 0, so this case is
            // not expected to be bound.
            if (activity.moduleWithHisUsers == null) {
                return;
            }

            JSONArray jsonArray = activity.moduleWithHisUsers.optJSONArray("users");
            List<JSONObject> ownerUsers = new ArrayList<>();
            List<JSONObject> idUsers = new ArrayList<>();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject user = jsonArray.optJSONObject(i);
                    if (user != null) {
                        if (user.optString("id", "").equals(App.getInstance().getUserJSON().optString("id")))
                            ownerUsers.add(user);
                        else
                            idUsers.add(user);
                    }
                }
            }

            switch(index) {
                case 0: { //owner
                    // The owner row shows the "you" label rather than a name. Info, check icon and
                    // click handler are cleared so a holder recycled from the users section does
                    // not keep them.
                    if (ownerUsers.size() > position) {
                        final JSONObject user = ownerUsers.get(position);
                        if (user != null) {
                            customHolder.tvTitle.setText(activity.getString(R.string.you));
                        }
                    }
                    customHolder.tvInfo.setVisibility(View.GONE);
                    customHolder.ivAlert.setVisibility(View.GONE);
                    customHolder.container.setOnClickListener(null);
                    break;
                }

                case 1: { //users
                    if (idUsers.size() > position) {
                        final JSONObject user = idUsers.get(position);
                        if (user != null) {
                            String firstName = user.optString("firstName");
                            String lastName = user.optString("lastName");
                            String mail = user.optString("email");
                            // Shows "first last"; a missing field comes out as an empty string
                            // from optString.
                            customHolder.tvTitle.setText(String.format(Locale.getDefault(), "%s %s", firstName, lastName));
                            customHolder.tvInfo.setText(mail);
                            customHolder.tvInfo.setVisibility(View.VISIBLE);
                            // Only the row whose "id" matches the selected user shows the check
                            // icon.
                            if (activity.selectedUser != null && activity.selectedUser.optString("id").equals(user.optString("id"))) {
                                customHolder.ivAlert.setVisibility(View.VISIBLE);
                            }
                            else {
                                customHolder.ivAlert.setVisibility(View.GONE);
                            }

                            customHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Selecting redraws the whole screen, which moves the check
                                    // icon to this row and shows the send button.
                                    activity.selectedUser = user;
                                    activity.updateUI();
                                }
                            });
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Only the users section footer shows the transfer hint; the owner footer text is
            // hidden.
            if (index != 1) {
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else {
                footerViewHolder.tvTitle.setText(activity.getString(R.string.selectAUserToTransferYourDevicesOwnership));
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share view type 0.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Row holder shared by both sections. The product image is hidden for user rows.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final ImageView ivAlert;
            private final LinearLayout container;

            public CustomViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                ivAlert = view.findViewById(R.id.alertImageView);
                container = view.findViewById(R.id.container);

                ImageView product = view.findViewById(R.id.productImageView);
                product.setVisibility(View.GONE);
                ivAlert.setImageResource(R.drawable.tooldone);
                // mutate gives this view its own drawable state, so the green tint does not spread
                // to other uses of the same drawable resource.
                ivAlert.getDrawable().mutate();
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

}
