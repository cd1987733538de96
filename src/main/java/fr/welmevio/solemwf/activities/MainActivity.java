/*
 * Main screen that hosts a fragment container under a bottom navigation bar: the first tab shows
 * the product list, and the second shows the account screen or the login screen depending on
 * whether user JSON is stored. On creation, on each user event, and on back from another tab,
 * initFromUser either leaves for LoginActivity or resets to the product list, and registers the
 * messaging token when a user is logged in. setFragment swaps fragments and keeps the toolbar
 * title and the search action in step with the fragment shown. Text typed in the search box is
 * broadcast on the event bus as a FilterEvent.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.FilterEvent;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.BaseFragment;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    // Intent request codes
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    //region UI
    private Toolbar mToolbar;
    private TextView mEnteteTextView;
    public BottomNavigationView bottomNavigationView;
    private MenuItem searchItem;
    /**
     * Fragment currently shown; the search menu item, the FAB handler and deviceDidUpdate all act
     * only when it is a ProductFragment.
     */
    public BaseFragment fragment;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.MainTheme);

        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_controllers:
                                    MainActivity.this.setFragment(ProductFragment.getInstance());
                                break;
                            case R.id.item_settings:
                                // An empty user JSON string means no one is logged in, so the
                                // settings tab opens the login screen instead of the account
                                // screen.
                                if (App.getInstance().getUserJSON().length() > 0)
                                    MainActivity.this.setFragment(AccountFragment.getInstance());
                                else
                                    MainActivity.this.setFragment(LoginFragment.getInstance());
                                break;
                        }
                        // Returning true marks the tapped item as selected in the bar.
                        return true;
                    }
                });

        initFromUser();

        // The soft keyboard is kept hidden when the screen opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Networking.getBlacklist(null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_products, menu);
        searchItem = menu.findItem(R.id.action_search);

        Drawable searchDrawable = menu.findItem(R.id.action_search).getIcon();
        searchDrawable.mutate();
        searchDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        // The menu can be built after setFragment has already run, so the rule that search appears
        // only on the product list is applied here again.
        searchItem.setVisible(fragment instanceof ProductFragment);
        searchItem.setEnabled(fragment instanceof ProductFragment);

        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Each keystroke posts a FilterEvent; returning false leaves the SearchView's
                    // default handling in place.
                    EventBus.getDefault().post(new FilterEvent(newText));
                    return false;
                }

            });
        }

        return true;
    }

    /**
     * Returns true when the fragment was shown. A null argument returns false and leaves the
     * current fragment and title unchanged, although the search is still collapsed.
     */
    public boolean setFragment(BaseFragment fragment) {

        // Collapse search
        if (searchItem != null) {

            hideKeyboard();
            // Any open search view is closed before the switch, so it is not left expanded over a
            // fragment that has no search.
            mToolbar.collapseActionView();

            searchItem.setVisible(fragment instanceof ProductFragment);
            searchItem.setEnabled(fragment instanceof ProductFragment);
        }

        if (fragment != null) {

            this.fragment = fragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, this.fragment)
                    .commit();

            // set the toolbar title
            mEnteteTextView.setText(this.fragment.getTitle());

            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The device lists are refreshed each time the screen comes back to the front.
        DataManager.getInstance().updateDevicesLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only request code 123 is handled: noLocationPermission becomes true when the results are
        // empty, as when the request is cancelled, or when the first permission is refused.
        if (requestCode == 123)
            App.getInstance().noLocationPermission = !(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    public void initFromUser() {

        // The user is sent to the login screen only when no user is stored, the platform is
        // available, and login is required.
        if (App.getInstance().getUserJSON().length() == 0
                && App.getInstance().isPlatformAvailable()
                && App.getInstance().isLoginRequired()) {

            Intent intent = new Intent(mThisActivity, LoginActivity.class);
            // CLEAR_TOP plus finish() removes this screen, so back from the login screen does not
            // return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
        else {

            setFragment(ProductFragment.getInstance());

            // Selecting the first tab keeps the bar in step with the product list set just above.
            bottomNavigationView.setSelectedItemId(
                    bottomNavigationView.getMenu().getItem(0).getItemId());
            mEnteteTextView.setText(getString(R.string.app_name));

            if (App.getInstance().isPlatformAvailable()) {
                //Execute queries & processing for FireBase Cloud Messaging
                if (App.getInstance().getUserJSON().length() != 0 && checkPlayServices()) {

                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    String newToken = instanceIdResult.getToken();
                                    MyFcmListenerService.checkNewToken(newToken, mThisActivity);
                                }
                            });
                }
            }
            else {
                // Without the platform the bar is hidden, leaving only the product list reachable.
                bottomNavigationView.setVisibility(View.GONE);
            }
        }
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onClickFAB(View view) {

        if (fragment instanceof ProductFragment)
            onClickAddProduct();
    }

    @Override
    public void onBackPressed() {

        // Back from any tab other than the first returns to the product list through initFromUser,
        // which may also redirect to login. Back on the first tab sends the task to the background
        // instead of finishing the activity.
        if (bottomNavigationView.getSelectedItemId() !=
                bottomNavigationView.getMenu().getItem(0).getItemId())
            initFromUser();
        else {

            //On redonne la possibilité d'utiliser le BT ou le GPS puisqu'on quitte l'appli
            App.getInstance().mJustAskedBTActivation = false;
            App.getInstance().mJustAskedGPSActivation = false;
            moveTaskToBack(true);
        }
    }

    /////////// FIREBASE
    // Check the device to make sure it has the Google Play Services APK
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        // Any result other than SUCCESS returns false, and the Play Services dialog appears only
        // for errors the user can resolve.
        if (resultCode != ConnectionResult.SUCCESS) {

            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this,
                        resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();

            return false;
        }

        return true;
    }
    /////////// FIREBASE

    public void onClickAddProduct() {
        // The flag is set before WelcomeActivity starts so that it can be read from there.
        App.getInstance().mbFromHandleClick = true;
        Intent intent = new Intent(this, WelcomeActivity.class);
        Bundle extras = new Bundle(1);
        // The extra is set to false under the package-prefixed key, and it is the only entry in
        // the bundle.
        extras.putBoolean("fr.welmevio.solemwf.showmsginhelp", false);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void deviceDidUpdate(String productID) {

        super.deviceDidUpdate(productID);

        // Work is done only while resumed: the grid is refreshed with an empty filter, and
        // pushHasBeenReceived is cleared; LoraSignalStrengthTestActivity reads that flag on type 1
        // events to decide whether to call handleDeviceUpdate.
        if (isResumed) {
            if (fragment instanceof ProductFragment) {
                ProductFragment productFragment = (ProductFragment) fragment;
                productFragment.mHomeGridAdapter.update("");
            }

            App app = App.getInstance();
            app.pushHasBeenReceived = false;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {


        super.onUserEvent(event);

        // A user change, such as a login or logout, reruns the routing so the screen matches the
        // new user state.
        initFromUser();
    }
}
