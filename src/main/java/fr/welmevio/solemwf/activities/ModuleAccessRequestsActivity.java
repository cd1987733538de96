/*
 * Shows a user's module access requests in a swipe-refreshable list with two sections, received
 * and sent, both read from the JSON held by DataManager. The list is reloaded on resume, on swipe
 * and on an updatedAccessRequestsList push. Each reload goes through Networking and then updateUI,
 * which makes the adapter recompute which sections are visible and whether the empty holder is
 * shown. Received rows carry accept and deny buttons that send the row's token to the server. Sent
 * rows show only the module name and an email, with no actions.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.custom_views.Section;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleAccessRequestsActivity extends WFBLActivity {

    /**
     * The swipe layout's spinner also serves as the loading indicator for refreshes that were not
     * started by a swipe.
     */
    protected SwipeRefreshLayout swipeLayout;
    protected TextView holderTextView;
    /**
     * Read by the adapter, which shows this holder when the list has no items.
     */
    public RelativeLayout holder;

    private RecyclerView recyclerView;
    private ModuleAccessRequestsRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.module_access_requests_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter builds its two sections in its constructor, so it must exist before any
        // updateUI call.
        recyclerViewAdapter = new ModuleAccessRequestsRecyclerViewAdapter((ModuleAccessRequestsActivity) mThisActivity);
        recyclerView.setAdapter( recyclerViewAdapter );
        recyclerView.setLayoutManager( new LinearLayoutManager(mThisActivity) );

        // create our ItemDecoration
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reuses the button path, passing null because the view is not used.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(
                R.color.welmevio_green,
                R.color.welmevio_green_dark);

        holder = (RelativeLayout) findViewById(R.id.holder);
        holderTextView = (TextView) findViewById(R.id.holder_textView);

        initGUID();
        initRunnableStatusDetect();
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.accessRequests));
        holderTextView.setText(getString(R.string.noAccessRequestToShow));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after returning from other screens or
        // after an accept or deny.
        onClickRefresh(null);
    }

    public void onClickRefresh(View v) {
        retrieveUsersModuleRequests();
    }

    private void retrieveUsersModuleRequests() {
        // A swipe has already turned the spinner on, so it is only set when the refresh was
        // started another way.
        if( !swipeLayout.isRefreshing() ) {
            swipeLayout.setRefreshing( true );
        }
        // Both callbacks do the same work: stop the spinner and rebuild the list from whatever
        // DataManager now holds.
        Networking.getUsersModuleRequests(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing( false );
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing( false );
                updateUI();
            }
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The adapter reads the JSON at bind time, so this call is what makes new data appear.
        recyclerViewAdapter.update();
    }

    private void acceptRequest(String requestToken) {
        showBusy(true);
        // The request token goes in the path and the answer in the query. Success clears the busy
        // state; an error replaces it with the no-internet popup. Neither reloads the list, which is
        // refreshed on resume, on swipe or on an "updatedAccessRequestsList" push.
        final WebRequest request = WebConstants.createWebRequest(Request.Method.GET, WebConstants.getBaseUrl(mThisActivity) + "/module-access-requests/" + requestToken + "?answer=approve", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showBusy(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        App.getInstance().addToRequestQueue(request);
    }

    private void denyRequest(String requestToken) {
        showBusy(true);
        // Same flow as acceptRequest with answer=deny.
        final WebRequest request = WebConstants.createWebRequest(Request.Method.GET, WebConstants.getBaseUrl(mThisActivity) + "/module-access-requests/" + requestToken + "?answer=deny", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showBusy(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        App.getInstance().addToRequestQueue(request);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent ge) {
        super.onGCMEvent(ge);

        // Only this push type triggers a reload; other types are left to the base handler.
        if (ge.type.equals("updatedAccessRequestsList")) {
            retrieveUsersModuleRequests();
        }
    }

    /**
     * Holds two sections keyed "0" and "1"; the same keys are used with getSection in update.
     */
    private class ModuleAccessRequestsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        ModuleAccessRequestsActivity activity;

        public ModuleAccessRequestsRecyclerViewAdapter(ModuleAccessRequestsActivity activity) {
            this.activity = activity;
            // Section index 0 reads the responder array (received) and index 1 the requester array
            // (sent).
            addSection(String.valueOf(0), new ModuleAccessRequestsSection((ModuleAccessRequestsActivity)mThisActivity, activity.getString(R.string.received), 0) );
            addSection(String.valueOf(1), new ModuleAccessRequestsSection((ModuleAccessRequestsActivity)mThisActivity, activity.getString(R.string.sent), 1 ) );
        }

        public void update() {

            // When no data has been loaded yet, section visibility is left as it was and only the
            // item count decides the holder.
            if (DataManager.getInstance().getUsersModuleRequests() != null) {
                JSONArray responderArray = DataManager.getInstance().getUsersModuleRequests().optJSONArray("responder");
                JSONArray requesterArray = DataManager.getInstance().getUsersModuleRequests().optJSONArray("requester");

                // A section is shown only if its array exists and has at least one entry, so an
                // empty category shows no header.
                if (responderArray != null && responderArray.length() > 0) {
                    getSection(String.valueOf(0)).setVisible(true);
                } else {
                    getSection(String.valueOf(0)).setVisible(false);
                }

                if (requesterArray != null && requesterArray.length() > 0) {
                    getSection(String.valueOf(1)).setVisible(true);
                } else {
                    getSection(String.valueOf(1)).setVisible(false);
                }
            }

            recyclerViewAdapter.notifyDataSetChanged();

            // With both sections empty, getItemCount is 0 and the holder text replaces the list;
            // any row brings the list back.
            if (recyclerViewAdapter.getItemCount() == 0) {
                activity.holder.setVisibility(View.VISIBLE);
            } else {
                activity.holder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, so it reaches the activity only through the field passed in; being nested in the
     * activity, it can still call the private accept and deny methods.
     */
    static class ModuleAccessRequestsSection extends Section {

        ModuleAccessRequestsActivity activity;
        String title;
        int index;

        public ModuleAccessRequestsSection(ModuleAccessRequestsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.module_access_requests_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            // Counts are read from the current JSON on every call, so they follow each reload
            // without cached state.
            int contentItemsTotal = 0;
            if( DataManager.getInstance().getUsersModuleRequests() == null )
                return contentItemsTotal;

            JSONArray responderArray = DataManager.getInstance().getUsersModuleRequests().optJSONArray( "responder" );
            JSONArray requesterArray = DataManager.getInstance().getUsersModuleRequests().optJSONArray( "requester" );

            // Index 0 counts responder entries, index 1 requester entries; a missing array or any
            // other index gives 0.
            switch ( index ) {
                case 0:
                    if (responderArray != null) {
                        contentItemsTotal = responderArray.length();
                    }
                    break;

                case 1:
                    if (requesterArray != null) {
                        contentItemsTotal = requesterArray.length();
                    }
                    break;
            }
            return contentItemsTotal;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvInfo;
            private final ConstraintLayout buttonsLayout;
            private final TextView acceptButton;
            private final TextView denyButton;

            public CustomViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById( R.id.titleTextView );
                tvInfo = (TextView) itemView.findViewById( R.id.infoTextView );
                buttonsLayout = (ConstraintLayout) itemView.findViewById( R.id.buttonsLayout );
                acceptButton = (TextView) itemView.findViewById( R.id.acceptButton );
                denyButton = (TextView) itemView.findViewById( R.id.denyButton );
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CustomViewHolder viewHolder = (CustomViewHolder) holder;

            JSONObject usersModuleRequests = DataManager.getInstance().getUsersModuleRequests();
            // With no data loaded the row is left as bound before.
            if( usersModuleRequests == null ) {
                return;
            }

            JSONArray responderArray = usersModuleRequests.optJSONArray( "responder" );
            JSONArray requesterArray = usersModuleRequests.optJSONArray( "requester" );

            JSONObject module;
            switch ( index ) {

                case 0:
                {
                    // A non-object entry at this position is skipped, leaving the row's previous
                    // content.
                    if( responderArray.optJSONObject( position ) == null ) {
                        return;
                    }
                    // The token is captured in final locals so each row's click listeners send
                    // their own request.
                    final String requestToken = responderArray.optJSONObject( position ).optString( "token" );

                    //Module name
                    module = responderArray.optJSONObject( position ).optJSONObject( "module" );
                    if( module != null ) {
                        viewHolder.tvTitle.setText( module.optString( "name" ) );
                        viewHolder.tvTitle.setTextColor( ContextCompat.getColor( activity, R.color.blackcolor ) );
                    }
                    //requester Info

                    final JSONObject requester = responderArray.optJSONObject( position ).optJSONObject( "requester" );

                    if( requester != null ) {
                        final String firstName = requester.optString( "firstName" );
                        final String lastName = requester.optString( "lastName" );
                        final String email = requester.optString( "email" );


                        viewHolder.tvInfo.setText( String.format( Locale.getDefault(), "%s %s (%s)", firstName, lastName, email ));
                    }

                    //Action
                    viewHolder.buttonsLayout.setVisibility( View.VISIBLE );
                    // Rows are recycled, so listeners are set again on every bind to point at the
                    // current row's token.
                    viewHolder.denyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            activity.denyRequest( requestToken );
                        }
                    });

                    viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            activity.acceptRequest( requestToken );
                        }
                    });
                    // A request of type share gets the add label on its accept button; any other
                    // type gets the share label.
                    if( responderArray.optJSONObject( position ).optString( "type" ).equals( "share" ) )
                        viewHolder.acceptButton.setText( activity.getString( R.string.add ) );
                    else
                        viewHolder.acceptButton.setText( activity.getString( R.string.share ) );

                }
                    break;

                case 1:
                {
                    // Same guard as the received section, applied to the requester array.
                    if( requesterArray.optJSONObject( position ) == null )
                        return;

                    final String requestToken = requesterArray.optJSONObject( position ).optString( "token" );

                    //Module name
                    module = requesterArray.optJSONObject( position ).optJSONObject( "module" );
                    if( module != null ) {
                        viewHolder.tvTitle.setText( module.optString( "name" ) );
                        viewHolder.tvTitle.setTextColor( ContextCompat.getColor( activity, R.color.blackcolor ) );
                    }

                    //responder Info
                    final String requesterEmail = requesterArray.optJSONObject( position ).optString( "responderObfuscatedEmail" );
                    // Sent rows show only the responder email field of the request.
                    viewHolder.tvInfo.setText( String.format( Locale.getDefault(), "%s", requesterEmail ));

                    //Action
                    viewHolder.buttonsLayout.setVisibility( View.GONE );
                    // Listeners are cleared because a recycled received row may have left its
                    // accept and deny handlers on this view.
                    viewHolder.denyButton.setOnClickListener(null);
                    viewHolder.acceptButton.setOnClickListener(null);
                }
                    break;
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById( R.id.tvTitle );
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // The header shows the title given at construction, received or sent.
            headerViewHolder.tvTitle.setText( title );
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // Every item row uses the same view type, so one view holder class serves all rows.
            return 0;
        }
    }
}
