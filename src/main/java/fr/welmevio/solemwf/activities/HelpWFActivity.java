/*
 * Shows a help screen for one product category: a list of nearby Wi-Fi devices taken from
 * DataManager, a demo entry that opens a controller view on a generated demo product, and a
 * toolbar button that opens an installation guide URL fetched in the background. The category must
 * be passed as a serializable intent extra before onCreate reads it. onResume turns on the
 * adapter's search indicator and, for the wfip category only, starts a TCP scan; onPause and the
 * demo launch stop the scan and clear that indicator. Wi-Fi events of type 1 are merged into one
 * delayed list refresh, and handleListClick sends a chosen device either to installation or back
 * to the caller.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.DemoListAdapter;
import fr.welmevio.solemwf.adapters.HelpWFAdapter;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.WiFiEvent;
import fr.welmevio.solemwf.com.tcp.Tcp_Scanner;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpWFActivity extends WFBLActivity {

    public String TAG = HelpWFActivity.class.getSimpleName();
    /**
     * Not assigned in this class; while it is null the guide button is dimmed and disabled, and
     * onStart starts a new fetch.
     */
    public String installationGuideURL;
    static final int HELP_WF_ACTIVITY = 3841;

    /**
     * This handler and the runnable below work as a debounce for list refreshes triggered by Wi-Fi
     * events.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;

    private NonScrollableListView mHelpListView;
    private HelpWFAdapter mHelpAdapter;
    private MenuItem installationGuideButton;

    private Product.ProductCategory mProductCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);
        enteteTextView.setText(R.string.guide);

        Bundle extras = getIntent().getExtras();

        // Both the help adapter and the demo click depend on this category; its first type decides
        // which demo product is built and whether the demo list is shown.
        mProductCategory = (Product.ProductCategory) extras
                .getSerializable("fr.welmevio.solemwf.productCategory");

        // Help list view
        this.mHelpListView = (NonScrollableListView) findViewById(R.id.helpListView);
        mHelpAdapter = new HelpWFAdapter(this, R.layout.help_listitem, DataManager.getInstance().getNearbyWiFiDevicesList(), mProductCategory);
        this.mHelpListView.setAdapter(mHelpAdapter);

        UIRefreshHandler = new Handler();
        UIRefreshRunnable = new Runnable() {

            @Override
            public void run() {
                HelpWFActivity.this.mHelpAdapter.notifyDataSetChanged();
            }
        };

        final NonScrollableListView demoListView = (NonScrollableListView) findViewById(R.id.demoListView);
        demoListView.setAdapter(new DemoListAdapter(mThisActivity, R.layout.half_centered_custom_listitem));

        demoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Only the first manufacturer type of the category is used to build the demo
                // product.
                Integer typeInteger = mProductCategory.getTypes().get(0);

                Product productDemo = DataManager.getInstance().createDemoProductWithManufacturerType(typeInteger, mThisActivity.getPackageName());

                Intent intent = App.getControllerViewIntent(mThisActivity, productDemo);
                // When no controller intent exists for the demo product, nothing else happens:
                // scans keep running and the demo is neither added to the list nor set as the
                // device.
                if (intent != null) {

                    // Stops the TCP scan and hides the search indicator before the demo is added
                    // to the devices list and stored in the inherited device field.
                    stoppeAllScans();

                    DataManager.getInstance().addProductToDevicesList(productDemo);

                    device = productDemo;

                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                    // Finishing removes this help screen from the back stack, so leaving the
                    // controller does not return here.
                    finish();
                }
            }
        });

        // Relay categories get no demo entry.
        if (Product.isRelayProduct(mProductCategory.getTypes().get(0))) {
            demoListView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // When the platform is unavailable the method returns false, so no menu is shown and
        // installationGuideButton stays null; the fetch callback in onStart checks for that null.
        if(App.getInstance().isPlatformAvailable()) {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_installation_guide, menu);

            installationGuideButton = menu.findItem(R.id.installationGuide);

            Drawable helpIcon = installationGuideButton.getIcon();
            // mutate() gives this item its own drawable state, so the tint and alpha do not change
            // other users of the same icon resource.
            helpIcon.mutate();
            helpIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
            // 0xff is fully opaque when a URL is known; 0x50 (80 of 255, about 31%) shows the
            // button as dimmed while it is disabled.
            helpIcon.setAlpha(installationGuideURL != null ? 0xff : 0x50);

            installationGuideButton.setEnabled(installationGuideURL != null);

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.installationGuide) {
            onClickInstallationGuide();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onClickInstallationGuide() {

        // Both a null and an empty URL are ignored, so the button does nothing until a real URL is
        // present.
        if(HelpWFActivity.this.installationGuideURL!=null && !HelpWFActivity.this.installationGuideURL.isEmpty()){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpWFActivity.this.installationGuideURL));
            startActivity(i);
        }

    }

    @Override
    public void onStart() {
        super.onStart();



        // The menu may be built before or after the fetch completes: onCreateOptionsMenu uses the
        // URL if it is already set, and the success runnable below re-enables the button if the
        // menu already exists.
        if(HelpWFActivity.this.installationGuideURL==null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Networking.getInstallationGuideURL((HelpWFActivity) mThisActivity, mProductCategory.getPlatformDocumentationType(),
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (HelpWFActivity.this.installationGuideURL != null && HelpWFActivity.this.installationGuideButton != null) {
                                        Drawable helpIcon = installationGuideButton.getIcon();
                                        helpIcon.mutate();
                                        helpIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                        helpIcon.setAlpha(0xff);

                                        HelpWFActivity.this.installationGuideButton.setEnabled(true);
                                    }

                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {

                                }
                            });

                }
            }).start();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();

        // The search indicator is turned on every time the screen resumes, even for categories
        // where startLANCheck starts no scan.
        mHelpAdapter.setShowSearch(true);

        mHelpAdapter.notifyDataSetChanged();

        startLANCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stoppeAllScans();
    }

    private void stoppeAllScans() {

        // Any exception from the scanner or the adapter is caught and ignored, so the pause and
        // demo flows still continue.
        try {
            Tcp_Scanner.getInstance().stopTcpScanDevices();

            mHelpAdapter.setShowSearch(false);
            mHelpAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }

    }

    public void handleListClick(Product uDevice) {

        // A device at this fixed IP address that lists at least one hotspot goes to
        // InstallActivity while this screen stays open; any other device is saved and this screen
        // closes with RESULT_OK.
        if (uDevice.communicationData.getIPAddress().equals("192.168.240.1") && uDevice.installationData.listeHotSpots.size() > 0) {

            Intent intentInstall = new Intent(this, InstallActivity.class);

            device = uDevice;

            startActivity(intentInstall);

            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        }else{
            DataManager.getInstance().saveProduct(uDevice);


            setResult(Activity.RESULT_OK);
            finish();

        }
    }

    private void startLANCheck() {


        if (mProductCategory == Product.ProductCategory.wfip) {
            startCheckXMLInRunnable();
        }

    }

    private void startCheckXMLInRunnable() {
        Tcp_Scanner.getInstance().startTcpScanDevices();

    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent productEvent) {
        if (isResumed) {
            int type = productEvent.type;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWiFiEvent(final WiFiEvent wiFiEvent) {
        // Events that arrive while the screen is not resumed are dropped; onResume already
        // refreshes the list on return.
        if (isResumed) {
            switch (wiFiEvent.type) {
                case 1:
                    // Clearing pending callbacks first makes bursts collapse: events at 0 ms, 400
                    // ms and 900 ms give a single refresh at 1900 ms.
                    UIRefreshHandler.removeCallbacksAndMessages(null);
                    UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
                    break;
                default:
                    break;
            }
        }
    }
}
