/*
 * Shows the signed-in user's account screen: an avatar, a "Pro" badge and three one-row lists that
 * open the personal-information screen, open the firmware-updates screen or log out. View
 * references are bound in onCreateView. Adapters and click handlers are attached in
 * onActivityCreated. updateUI, run on every onResume, reloads the avatar and badge from the user
 * JSON held by App. onDestroyView and onDetach null the view and activity references, so handlers
 * and updateUI must only run between creation and those calls. getInstance hands out one shared
 * fragment object.
 */
package fr.welmevio.solemwf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.User;

public class AccountFragment extends BaseFragment {
    /**
     * Hides BaseFragment's public mActivity. The two fields are set separately and both are
     * cleared in onDetach.
     */
    private MainActivity mActivity;
    private ListView mSection1List, mSection2List, mUpdateAvailablesSection;
    /**
     * Created on the first getInstance call and never reset in this class, so every later call
     * returns the same fragment.
     */
    private static AccountFragment instance = null;
    private CircularImageView profileImageView;
    private TextView badgeTextView;

    public static AccountFragment getInstance() {
        if (instance ==null)
            instance = new AccountFragment();
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is a MainActivity; any other host throws ClassCastException
        // here. super has already set the base class's own mActivity.
        mActivity = (MainActivity) getActivity();

        // Adapters are built here rather than in onCreateView because they need the activity as
        // context, and the list views bound in onCreateView already exist at this point.
        Section1Adapter adapter = new Section1Adapter(mActivity,R.layout.custom_listitem);
        mSection1List.setAdapter(adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });

        UpdateAvailablesSectionAdapter adapter2 = new UpdateAvailablesSectionAdapter(mActivity,R.layout.custom_listitem);
        mUpdateAvailablesSection.setAdapter(adapter2);
        mUpdateAvailablesSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleUpdateAvailablesSectionClick(position);
            }
        });
        // The row appears only when the feature flag is set. GONE also removes the row from
        // layout, so it takes no space.
        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts))
            mUpdateAvailablesSection.setVisibility(View.VISIBLE);
        else
            mUpdateAvailablesSection.setVisibility(View.GONE);

        Section2Adapter adapter3 = new Section2Adapter(mActivity,R.layout.custom_listitem);
        mSection2List.setAdapter(adapter3);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Reads the user id from App's user JSON. Any exception, such as missing JSON or no "id" key,
     * leaves it empty, and then no request is made. With a cached bitmap, the listener gets 0 as
     * its default and error images, so Volley does not set a placeholder and the ImageView is not
     * reset before the cached image is applied. Without a cached bitmap, the avatar drawable shows
     * while loading and on error.
     */
    public void refreshAvatar() {
        String userId = "";
        try {userId = App.getInstance().getUserJSON().getString("id");}
        catch (Exception e) {}

        if (!userId.isEmpty()){

            ImageLoader imageLoader = App.getInstance().getImageLoader();
            // The key is built from the same avatar URL that is requested below, so the check
            // looks at the entry the loader itself would use.
            Bitmap cachedImage = App.getInstance().getImageCache().getCachedBitmap(App.getInstance().getImageCache().getCachedKey(WebConstants.getAvatarUrl(mActivity,userId)));

            if (cachedImage == null)
                imageLoader.get(WebConstants.getAvatarUrl(mActivity,userId), ImageLoader.getImageListener(profileImageView, R.drawable.avatar, R.drawable.avatar));
            else
                imageLoader.get(WebConstants.getAvatarUrl(mActivity,userId), ImageLoader.getImageListener(profileImageView, 0,0));
        }
    }

    /**
     * Only inflates the layout and binds references. Lists stay empty until onActivityCreated
     * attaches adapters.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_fragment,container, false);
        profileImageView = root.findViewById(R.id.profileImageView);
        mSection1List = (ListView) root.findViewById(R.id.section1);
        mUpdateAvailablesSection = (ListView) root.findViewById(R.id.UpdateAvailablesSection);
        mSection2List = (ListView) root.findViewById(R.id.section2);
        badgeTextView = (TextView) root.findViewById(R.id.badgeTextView);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping references lets the old view tree be freed while the shared fragment object
        // lives on. Calling updateUI after this throws NullPointerException on badgeTextView.
        profileImageView = null;
        mSection1List = null;
        mUpdateAvailablesSection = null;
        mSection2List = null;
        badgeTextView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        // Clears the base class's field as well, because the field declared here hides it.
        super.mActivity = null;
    }
    /**
     * position is ignored because the list has a single row. BaseFragment.startActivity may also
     * add device extras if a device is set.
     */
    private void handleSection1ListClick(int position){
        Intent intent;
        intent = new Intent(mActivity,PersonalActivity.class);
        intent.putExtra("personal", App.getInstance().getUserJSON().toString());
        // The request type is sent as an int extra with value 20.
        intent.putExtra("requestType", 20);
        startActivity(intent);
        // Must come after startActivity so the slide animation applies to the transition just
        // started.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void handleUpdateAvailablesSectionClick(int position){
        startActivity(new Intent(getActivity(),AvailableDeviceFirmwareUpdatesActivity.class));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Any row of the second list logs out.
     */
    private void handleSection2ListClick(int position){
        doDisconnect();
    }

    private void doDisconnect() {
        Networking.logout();
    }

    /**
     * Replaces the base no-op. It needs profileImageView and badgeTextView, so it is valid only
     * between onCreateView and onDestroyView.
     */
    public void updateUI() {
        super.updateUI();

        refreshAvatar();
        // A User is rebuilt from the current JSON on each call, so the badge follows the latest
        // stored profile.
        if (new User(App.getInstance().getUserJSON()).isProfessional()) {
            badgeTextView.setText("Pro");
            badgeTextView.setVisibility(View.VISIBLE);
        } else
            badgeTextView.setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        // Resolved through App rather than the fragment's context, so it does not need an attached
        // activity.
        return App.getInstance().getString(R.string.myAccount);
    }

    /**
     * No backing data is given to the ArrayAdapter. getCount forces one row, which is drawn for
     * position 0.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private int mColor;

        private Section1Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;

            mColor = Color.BLACK;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only a fresh row gets its icon and title. A recycled row keeps what it had and only
            // has its text colour reapplied, which works because there is a single row.
            if (convertView == null) {
                // The context is mActivity, so the cast to Activity holds for this fragment's use.
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                Holder ht = new Holder();
                convertView = inflater.inflate(R.layout.account_custom_listitem, parent, false);
                ht.ivProduct = (ImageView)convertView.findViewById(R.id.productImageView);
                ht.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
                ht.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                ht.ivAlert.setVisibility(View.GONE);
                TextView tv = (TextView) convertView.findViewById(R.id.infoTextView);
                tv.setVisibility(View.GONE);

                ht.tvTitle.setTextColor(mColor);

                if (position==0) {
                    ht.ivProduct.setImageResource(R.drawable.account);
                    // mutate gives this ImageView its own drawable state, so the tint does not
                    // change other uses of the same resource.
                    ht.ivProduct.getDrawable().mutate();
                    ht.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    ht.tvTitle.setText(R.string.personalInformation);
                }
                convertView.setTag(ht);
            }else{
                Holder ht = (Holder) convertView.getTag();
                ht.tvTitle.setTextColor(mColor);
            }

            return convertView;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Unlike Section1Adapter, it inflates a new row on every getView call and ignores convertView.
     * The tag it sets is never read in this class.
     */
    private class UpdateAvailablesSectionAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private int mColor;

        private UpdateAvailablesSectionAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;

            mColor = Color.BLACK;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            Holder ht = new Holder();
            convertView = inflater.inflate(R.layout.home_listitem, parent, false);
            ht.ivProduct = (ImageView)convertView.findViewById(R.id.productImageView);
            ht.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
            ht.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
            ht.ivAlert.setVisibility(View.GONE);

            ht.tvTitle.setTextColor(mColor);

            // Centering the title and hiding the icon make the row a single centered label.
            if (position==0) {
                ht.tvTitle.setText(R.string.updatesAvailable);
                ht.tvTitle.setGravity(Gravity.CENTER);
                ht.ivProduct.setVisibility(View.GONE);
            }

            convertView.setTag(ht);
            return convertView;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
       }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Same one-row, inflate-every-time pattern as UpdateAvailablesSectionAdapter.
     */
    private class Section2Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private int mColor;

        private Section2Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;

            mColor = Color.BLACK;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            Holder ht = new Holder();
            convertView = inflater.inflate(R.layout.home_listitem, parent, false);
            ht.ivProduct = (ImageView)convertView.findViewById(R.id.productImageView);
            ht.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
            ht.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
            ht.ivAlert.setVisibility(View.GONE);

            ht.tvTitle.setTextColor(mColor);

            if (position==0) {
                ht.ivProduct.setVisibility(View.GONE);
                ht.tvTitle.setText(R.string.disconnect);
                // Overrides the black colour set just above, so the disconnect label shows in red.
                ht.tvTitle.setTextColor(ContextCompat.getColor(mContext,R.color.redcolor));
                ht.tvTitle.setGravity(Gravity.CENTER);
            }

            convertView.setTag(ht);
            return convertView;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
