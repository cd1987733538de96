/*
 * Lists the current device's saved backups, newest first, lets the user pick one to restore, and
 * lets them delete a backup through a long-press context menu. The backups list is loaded from
 * DataManager in onCreate. It is refetched from the network in onResume and reloaded after each
 * deletion, always refilled in place because the adapter shares the same ArrayList. The selection
 * lives in the adapter as a backup id. The adapter's notifyDataSetChanged re-sorts the list and
 * enables the restore option only while an id is set. Restoring copies the chosen backup into the
 * device cache, pushes module and then programs to the platform, and finishes the activity when
 * that upload succeeds or fails.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupActivity extends WFBLActivity {

    /**
     * Menu item ids checked in onContextItemSelected; both items are added to group 0 in
     * onCreateContextMenu.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;

    private ListView mBackupsList;
    private BackupsListAdapter mBackupsListAdapter;
    private TextView mOptionTextView;

    /**
     * Empty-state view, made visible whenever the backup list has no entries and hidden otherwise.
     */
    private RelativeLayout holder;

    /**
     * Raw backups document; its "values" array is what every refill of backups copies from.
     */
    private JSONObject backupsJson;
    /**
     * Shared with the adapter as its backing list, so it is cleared and refilled rather than
     * reassigned; a new instance here would leave the adapter drawing the old list.
     */
    private ArrayList<JSONObject> backups;
    /**
     * Backup under the last long press, kept from building the context menu until the chosen item
     * is handled.
     */
    private JSONObject backupToSuppress;

    /**
     * Creation de l'activite
     *
     * @param savedInstanceState   savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.backups);

        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.restore);
        // The restore option starts disabled at half alpha; the adapter's notifyDataSetChanged
        // enables it once a backup id is selected.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClick();
            }
        });
        // Cached backups are shown at once; onResume then replaces them with a copy fetched from
        // the network.
        backupsJson = DataManager.getInstance().loadProductBackups(device);
        backups = new ArrayList<>();
        JSONArray values = backupsJson.optJSONArray("values");
        if(values != null) {
            // Entries of "values" that are not JSON objects come back null from optJSONObject and
            // are skipped, so the list never holds null.
            for (int i = 0; i < values.length(); i++) {
                JSONObject backup = values.optJSONObject(i);
                if(backup != null) {
                    backups.add(backup);
                }
            }
        }
        holder = findViewById(R.id.holder);
        // The empty-state view is shown here directly because notifyDataSetChanged, which
        // otherwise toggles it, has not run yet.
        if(backups.size() == 0) {
            //Pas de backups enregistrées
            holder.setVisibility(View.VISIBLE);
        }
        mBackupsList = findViewById(R.id.backupsListView);
        // Newest first by comparing o2 against o1: createdAt values giving 2000 and 1000 ms put
        // the 2000 entry ahead.
        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return Long.valueOf(WFBLUtils.getDateMillis(o2.optString("createdAt"))).compareTo(WFBLUtils.getDateMillis(o1.optString("createdAt")));
            }
        };
        Collections.sort(backups, comparator);
        // The adapter keeps this same backups list, which the in-place refills in onResume and
        // after deletion rely on.
        mBackupsListAdapter = new BackupsListAdapter(mThisActivity, R.layout.custom_listitem, backups);
        mBackupsList.setAdapter(mBackupsListAdapter);
        mBackupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The selection is stored by id rather than position, so it survives re-sorting;
                // getSelectedItem looks the id up again on each call.
                mBackupsListAdapter.setSelectedItem(backups.get(i).optString("id"));
                mBackupsListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onOptionClick() {
        // Disabled before any work, so further taps do nothing until notifyDataSetChanged enables
        // the option again.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);
        // getSelectedItem returns null when the stored id matches no backup; the else branch then
        // clears the id, and notifyDataSetChanged keeps the option disabled.
        if(mBackupsListAdapter.getSelectedItem() != null) {
            // Only the nested "backup" object is converted into a Product; if it is missing or
            // conversion yields null the cache stays as it was, yet the upload below still runs.
            JSONObject backup = mBackupsListAdapter.getSelectedItem().optJSONObject("backup");
            if(backup != null) {
                Product product = DataManager.getInstance().convertIJCModuleToProduct(backup);
                if(product != null) {
                    product.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                }
            }
            updateDataToPlatform();
        } else {
            mBackupsListAdapter.setSelectedItem("");
            mBackupsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uploads the device cache in two chained calls, programs only after the module call
     * succeeded. Each of the three callbacks, success or failure of either call, hides the info
     * manager and finishes the activity.
     */
    protected void updateDataToPlatform() {
        showBusy(true);
        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            public void run() {
                Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    public void run() {
                        App.getInstance().getInfoManager().hide();
                        BackupActivity.this.finish();
                    }
                }, new Runnable() {
                    public void run() {
                        App.getInstance().getInfoManager().hide();
                        BackupActivity.this.finish();
                    }
                });
            }
        }, new Runnable() {
            public void run() {
                App.getInstance().getInfoManager().hide();
                BackupActivity.this.finish();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The long-press position indexes backups directly, which matches the rows because the
        // adapter reads the same list.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        backupToSuppress = backups.get(mi.position);
        menu.setHeaderTitle(backupToSuppress.optString("name"));
        menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
        menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            showBusy(true);
            // Asks the platform to remove backupToSuppress; on success the cached backups are
            // reloaded into the shared list and redrawn.
            Networking.removeModuleBackup(device, backupToSuppress, new Runnable() {
                @Override
                public void run() {
                    backupsJson = DataManager.getInstance().loadProductBackups(device);
                    // The adapter holds this list, so refill it in place
                    backups.clear();
                    JSONArray values = backupsJson.optJSONArray("values");
                    if(values != null) {
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject backup = values.optJSONObject(i);
                            if(backup != null) {
                                backups.add(backup);
                            }
                        }
                    }
                    // When the deleted backup was the selected one its id no longer matches, so
                    // the selection is cleared and notifyDataSetChanged disables restore.
                    if(mBackupsListAdapter.getSelectedItem() == null) {
                        mBackupsListAdapter.setSelectedItem("");
                    }
                    mBackupsListAdapter.notifyDataSetChanged();
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.backupDeletedSuccessfully));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // On failure the list is left as it was.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
            return true;
        } else if(item.getItemId() == CONTEXT_MENU_CANCEL) {
            // Cancel only consumes the event; the menu closes with nothing changed.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so long presses open the menu
        // only while the screen is resumed.
        registerForContextMenu(mBackupsList);
        if(App.getInstance().pushHasBeenReceived) {
            // handleDeviceUpdate is inherited and runs here only when the app-wide
            // pushHasBeenReceived flag is set.
            handleDeviceUpdate();
        }
        showBusy(true);
        Networking.getModuleBackups(device, new Runnable() {
            @Override
            public void run() {
                // After a successful fetch, reload from DataManager, refill in place and redraw,
                // which also re-sorts and updates the empty-state view.
                backupsJson = DataManager.getInstance().loadProductBackups(device);
                backups.clear();
                JSONArray values = backupsJson.optJSONArray("values");
                if(values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject backup = values.optJSONObject(i);
                        if(backup != null) {
                            backups.add(backup);
                        }
                    }
                }
                mBackupsListAdapter.notifyDataSetChanged();
                App.getInstance().getInfoManager().hide();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On a failed fetch the list keeps what was loaded before.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    @Override
    protected void onPause() {
        unregisterForContextMenu(mBackupsList);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key reports RESULT_CANCELED to the caller before the default key handling
            // runs.
            setResult(Activity.RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Liste de backups
     */
    protected class BackupsListAdapter extends ArrayAdapter<JSONObject> {

        protected Context mContext;
        /**
         * Same object as the activity's backups, so sorting or refilling either one changes both.
         */
        ArrayList<JSONObject> mBackups;
        /**
         * Id of the selected backup; the empty string means no selection and keeps the restore
         * option disabled.
         */
        String mSelectedItem;

        BackupsListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mBackups = objects;
            mSelectedItem = "";
        }

        void setSelectedItem(String selectedItem) {
            mSelectedItem = selectedItem;
        }

        /**
         * Linear search by id returning the first match, or null when the id is empty or no longer
         * present.
         */
        JSONObject getSelectedItem() {
            for(int i = 0; i < mBackups.size(); i++) {
                if(mBackups.get(i).optString("id").equals(mSelectedItem)) {
                    return mBackups.get(i);
                }
            }
            return null;
        }

        @Override
        public void notifyDataSetChanged() {
            // Each refresh re-sorts newest first before redrawing, so rows stay ordered after
            // refills, then syncs the restore option and the empty-state view.
            Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    return Long.valueOf(WFBLUtils.getDateMillis(o2.optString("createdAt"))).compareTo(WFBLUtils.getDateMillis(o1.optString("createdAt")));
                }
            };
            Collections.sort(backups, comparator);
            super.notifyDataSetChanged();
            if(!mSelectedItem.isEmpty()) {
                mOptionTextView.setEnabled(true);
                mOptionTextView.setAlpha(1.0f);
            } else {
                mOptionTextView.setEnabled(false);
                mOptionTextView.setAlpha(0.5f);
            }
            if(mBackups.size() == 0) {
                holder.setVisibility(View.VISIBLE);
            } else {
                holder.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            return mBackups.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row view holder, a local distinct from the activity's empty-state holder field.
            Holder holder;
            // Rows are inflated once and reused: the Holder keeps the four child views in the
            // row's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                convertView = inflater.inflate(R.layout.name_listitem, parent, false);
                holder.ivProduct = convertView.findViewById(R.id.productImageView);
                holder.ivAlert = convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = convertView.findViewById(R.id.infoTextView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.ivProduct.setVisibility(View.GONE);
            holder.ivAlert.setImageResource(R.drawable.tooldone);
            // mutate gives this row's drawable its own state, so the green tint does not spread to
            // other users of the same drawable resource.
            holder.ivAlert.getDrawable().mutate();
            holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            if(mBackups.get(position).optString("id").equals(mSelectedItem)) {
                holder.ivAlert.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the check mark's space, so rows line up whether
                // selected or not.
                holder.ivAlert.setVisibility(View.INVISIBLE);
            }
            holder.tvTitle.setText(mBackups.get(position).optString("name"));
            // The info line shows createdAt, converted to milliseconds and formatted by WFBLUtils.
            holder.tvInfo.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(mBackups.get(position).optString("createdAt"))));
            return convertView;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }
}
