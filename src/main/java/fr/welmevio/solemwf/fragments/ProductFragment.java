/*
 * Shows the user's products in a grid and keeps each product's connection state (Wi-Fi/LAN,
 * Bluetooth, online) current, then opens a product's control screen when it is tapped.
 * onCreateView binds the views and onActivityCreated wires up the adapter over DataManager's
 * shared device list. onResume then restarts the Wi-Fi scan, runs listRefresh and starts the
 * server path: verifieProduitsInternet, retrieveProductsFromServer, VerifieAccesProduits,
 * MetAjourUnProduitDansListe, askScanXml, and finally the TCP scan. EventBus handlers either
 * redraw the grid or rerun the whole refresh. Long-click removal and tap navigation share the
 * inherited device field, productSelected and flags held in the App singleton.
 */
package fr.welmevio.solemwf.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleAccessRequestsActivity;
import fr.welmevio.solemwf.activities.ModuleUsersActivity;
import fr.welmevio.solemwf.adapters.HomeGridAdapter;
import fr.welmevio.solemwf.adapters.ToroHomeGridAdapter;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.FilterEvent;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.events.WiFiEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.WiFi_Scanner;
import fr.welmevio.solemwf.com.tcp.Tcp_Scanner;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ProductFragment extends BaseFragment {
  /**
   * Created lazily by the first getInstance call and returned unchanged by every later call.
   */
  private static ProductFragment instance;
  public MainActivity mActivity;
  public HomeGridAdapter mHomeGridAdapter;
  public LinearLayout holder;
  public FloatingActionButton fab;
  static final int CONTEXT_MENU_REMOVE_ITEM = 102;
  static final int CONTEXT_MENU_CANCEL = 103;
  protected ArrayList<Product> IJCProducts, productsToUpdate;
  protected RecyclerView mHomeListView;
  protected SwipeRefreshLayout swipeLayout;
  /**
   * Index in DataManager's device list of the product last tapped in handleGridClick; it is -1
   * until a tap happens and whenever indexOf finds no match.
   */
  protected int mPosition = -1;
  /**
   * Recomputed from zero by each VerifieAccesProduits pass; MetAjourUnProduitDansListe starts an
   * XML/TCP scan only when this count is above zero.
   */
  private int mNbProductArrayTCP = 0;
  protected boolean mBleAllowed;
  protected String token;
  protected JSONObject user;
  protected Button holderButton;
  protected ImageView holderPicto;
  protected TextView mEnteteTextView, holderTextView, noConnectionView;
  protected Runnable mCheckLANRunnable;
  /**
   * Last text received through a FilterEvent; updateUI passes it to the adapter each time, and it
   * starts empty.
   */
  private String filter = "";
  protected AlertDialog mContinueCancelAlertDialog;
  /**
   * Set while a delayed grid refresh is pending, so a burst of Bluetooth scan events produces only
   * one updateUI call; refreshUIRunnable clears it.
   */
  private boolean scanEventHappened = false;
  private Handler refreshUIHandler;
  private Runnable refreshUIRunnable;
  /**
   * Product under the last long-click; onCreateContextMenu and onContextItemSelected read it, so
   * handleGridLongClick must set it before the menu opens.
   */
  Product productSelected;

  /**
   * Lazy singleton accessor: the first call builds the fragment and each later call returns that
   * same object.
   */
  public static ProductFragment getInstance()
  {
    if (instance == null)
      instance = new ProductFragment();
    return instance;
  }
    
  /**
   * Relies on onCreateView having already bound every view field used below; a null view here
   * would fail at the first use.
   */
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mActivity = (MainActivity)getActivity();
    App.getInstance().mbFromHandleClick = false;

    // mutate() gives this button its own drawable state, so the white tint does not spread to
    // other users of the same drawable resource.
    fab.getDrawable().mutate();
    fab.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

    token = App.getInstance().getUserToken();
    IJCProducts = new ArrayList<Product>();
    productsToUpdate = new ArrayList<Product>();
    user = App.getInstance().getUserJSON();

    holderPicto.setImageDrawable(null);
    holderTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.whitecolor));

    mHomeListView.setLongClickable(true);
    mHomeListView.setClickable(true);
    // The column count comes from the screen, and horizontal scrolling is disabled so the grid
    // only scrolls vertically.
    mHomeListView.setLayoutManager(new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity)) {
      @Override
      public boolean canScrollHorizontally() {
        return false;
      }
    });
    // The adapter receives DataManager's live device list rather than a copy, so flag changes made
    // by listRefresh appear on the next update(filter).
    mHomeGridAdapter = new ToroHomeGridAdapter(this, DataManager.getInstance().getDevicesList(), mHomeListView);
    mHomeListView.setAdapter(mHomeGridAdapter);

    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        onClickRefresh();
      }
    });
    // Configure the refreshing colors
    swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

    // Afficher la liste des produits compatibles
    holderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mActivity.onClickAddProduct();
      }
    });

    // Used when the LAN check cannot start, for example with an empty list or with Wi-Fi
    // disallowed in preferences: it redraws, stops the spinner and checks Bluetooth availability,
    // and does nothing if the fragment is no longer resumed.
    mCheckLANRunnable = new Runnable() {
      @Override
      public void run() {
        // Permet de savoir s'il existe un produit en wifi, sinon fait une recherche par le réseau
        if (!isResumed())
          return;
        if (!lanceCheckLAN()) {
          updateUI();
          swipeLayout.setRefreshing(false);
          if (mBleAllowed && hasBleProduct())
            ensureBleIsAvailable();
        }
      }
    };

    // The handler is bound to the main looper so the delayed refresh touches views on the UI
    // thread; the runnable resets scanEventHappened so the next scan burst can schedule again.
    refreshUIHandler = new Handler(Looper.getMainLooper());
    refreshUIRunnable = new Runnable() {
      @Override
      public void run() {
        updateUI();
        scanEventHappened = false;
      }
    };
  }

  //cycle de vie
  public void onResume() {
    // Order matters here: pending "module" requests are cancelled first, the list is enabled again
    // after handleGridClick disabled it, and the stored SSID is updated before listRefresh builds
    // its SN+SSID keys.
    super.onResume();

    Log.e("ProductFragment", "onResume");
    App.getInstance().cancelPendingRequests("module");

    //Permet d'activer la liste de produit si désactiver
    mHomeListView.setEnabled(true);
    updateUI();
    
    mBleAllowed = App.getInstance().getBleAllowedPreference();

// Update du nouveau SSID akk conncecté
    if(HTTP_BaseLink.getInstance().estConnecteEnWifi()) {
      App.getInstance().setStoredSsid(App.getInstance().getPresentSsid());
    } else {
      App.getInstance().setStoredSsid("");
    }
    WiFi_Scanner.getInstance().stopWiFiScanDevices();
    WiFi_Scanner.getInstance().startWiFiScanDevices();

    IntentFilter mIntentFilter = new IntentFilter();
    mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Passing true keeps each product's current channel flags and only adds the nearby Wi-Fi and
    // Bluetooth hits, unlike relanceRefreshListe, which resets them first.
    listRefresh(true);
    App.getInstance().mbFromHandleClick = false;
    App.getInstance().pushHasBeenReceived = false;
    verifieProduitsInternet();

  }

  /**
   * Full refresh used by pull-to-refresh and by push and user events: it restarts the Wi-Fi scan,
   * cancels in-flight module requests, rebuilds every flag from scratch with listRefresh(false)
   * and asks the server again.
   */
  protected void relanceRefreshListe() {
    WiFi_Scanner.getInstance().stopWiFiScanDevices();
    WiFi_Scanner.getInstance().startWiFiScanDevices();

    stoppeAllScans();
    listRefresh(false);
    verifieProduitsInternet();
  }

  public void onPause() {

    Log.e("ProductFragment", "onPause");
    stoppeAllScans();
    super.onPause();

  }

  /**
   * Stops the refresh spinner and cancels pending "module" requests; any exception, such as a null
   * swipeLayout before the view exists, is ignored so callers can use it at any point in the
   * lifecycle.
   */
  public void stoppeAllScans() {
    Log.e("stopScans", "start");
    try {
      swipeLayout.setRefreshing(false);
      App.getInstance().cancelPendingRequests("module");
    } catch (Exception E) {
    }
  }


  /**
   * Stores the new filter text and redraws the grid with it; the event is delivered on the main
   * thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FilterEvent event)
  {
    filter = event.getFilter();
    updateUI();
  }

  private void startCheckXMLInRunnable() {
    Tcp_Scanner.getInstance().startTcpScanDevices();
  }
 
  /**
   * Returns true once the list is non-empty and Wi-Fi is allowed, even if VerifieAccesProduits
   * then throws, because the flag is set before the call; in that case the exception message is
   * shown as a toast.
   */
  private boolean lanceCheckLAN() {
    // Parcourt de la liste et si certains produits en wifi, lance le thread de recherche des retour XML.
    boolean checkLaunched = false;
    try {
      // On ne peut pas scan de XML si le wifi n'est pas activé
      if (DataManager.getInstance().getDevicesList().size() > 0 && App.getInstance().getWifiAllowedPreference()) {
        checkLaunched = true;
        VerifieAccesProduits();
      }
    } catch (Exception E) {
      Toast.makeText(mActivity, E.getMessage(), Toast.LENGTH_SHORT).show();
    }
    return checkLaunched;
  }

  // ================================================================================
  // Vérification de la liste des produits et des accès
  // ================================================================================
  private void DemarreMiseAJourListe() {
    MetAjourUnProduitDansListe();
  }

  // ================================================================================
  // Vérification de la liste des produits et des accès
  // ================================================================================
  private void VerifieAccesProduits() {
    // The count starts from zero each pass, so products counted by an earlier scan are not counted
    // twice.
    mNbProductArrayTCP = 0;
    // Iterates over a shallow clone so that other code changing the shared list cannot break this
    // loop; the Product objects themselves are still shared.
    ArrayList<Product> currentDevicesListClone = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
    for (Product currentDevices : currentDevicesListClone) {
      if (currentDevices != null) {
        boolean canUseSocket = currentDevices.communicationData.isByNet() && currentDevices.communicationData.isOnline();

        // Counts a product for an XML scan only when it is not reachable by socket (byNet and
        // online), its type is neither 242 nor 250, it is not Bluetooth, and its major software
        // version is 1. Example: an offline Wi-Fi product with major version 1 is counted, and the
        // same product with version 4 is not.
        if (!canUseSocket
          && currentDevices.manufacturerData.getType() != 242
          && currentDevices.manufacturerData.getType() != 250
          && !currentDevices.isBluetooth() // Inutile de mettre à jour en XML un produit BLE
          && currentDevices.manufacturerData.getMajorVSoft() == 1
          ) {
          mNbProductArrayTCP++;
        }
        // L'accés Bluetooth est géré dès l'instant ou un produit à été scanné.
      }
    }
    updateUI();
    DemarreMiseAJourListe();
    // On lance la boucle pour des produits, seulement si il y
    // a au moins un produit dans la liste et si on est connecté
    // en wifi
  }

  /**
   * The spinner stops here whatever happens next; the TCP scan starts only if some product was
   * counted and the phone is on Wi-Fi.
   */
  private void MetAjourUnProduitDansListe() {
    swipeLayout.setRefreshing(false);
    if (mNbProductArrayTCP > 0)
      if (HTTP_BaseLink.getInstance().estConnecteEnWifi())
        askScanXml();
  }

  /**
   * Clears the stored dialog reference and redraws before handing over to the TCP scanner.
   */
  private void askScanXml() {
    mContinueCancelAlertDialog = null;
    updateUI();
    startCheckXMLInRunnable();
  }

  /*
   *
   * B
   * L
   * E
   *
   *
   **/

  protected boolean hasBleProduct() {
    // Returns true at the first Bluetooth product in a clone of the list; an empty list gives
    // false.
    ArrayList<Product> currentDevicesList = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
    for (Product currentDevices : currentDevicesList)
      if (currentDevices.isBluetooth())
        return true;
    return false;
  }


  /*
   *
   * F
   * I
   * N
   *
   *
   * B
   * L
   * E
   *
   */



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A successful Bluetooth activation enables BLE handling for this fragment, and the "just
    // asked" flag is set whether the user accepted or refused.
    if (requestCode == BaseActivity.BL_REQ) {
      if (resultCode == Activity.RESULT_OK) {
        mBleAllowed = true;
      }
      App.getInstance().mJustAskedBTActivation = true;
    }
  }


  /*
   *
   * P
   * R
   * O
   * D
   *
   *
   * U
   * I
   * T
   *
   * LASN
   *
   **/

  public void verifieProduitsInternet() {
    // Returns early when the fragment is not resumed, so server callbacks that land after onPause
    // do not restart the refresh chain.
    if (!isResumed())
      return;

    retrieveUsersModuleRequests();
    retrieveProductsFromServer();
  }

  private void traiteListeSiteDePreference() {
    // Guarded the same way; listRefresh(false) resets every product's channels to offline before
    // VerifieAccesProduits recounts them.
    if (!isResumed())
      return;
    listRefresh(false);
    VerifieAccesProduits();
  }

  private void retrieveUsersModuleRequests() {
    // The success and error callbacks both only redraw the grid.
    Networking.getUsersModuleRequests(new Runnable() {
      @Override
      public void run() {
        updateUI();
      }
    }, new Runnable() {
      @Override
      public void run() {
        updateUI();
      }
    });
  }

  private void retrieveProductsFromServer() {
    // Without a user token the server is skipped: the Bluetooth check and the local refresh run
    // directly.
    if (App.getInstance().getUserToken().isEmpty()) {
      if (mBleAllowed && hasBleProduct())
        ensureBleIsAvailable();
      traiteListeSiteDePreference();
      return;
    }

    // The spinner started here is stopped later by MetAjourUnProduitDansListe, which
    // VerifieAccesProduits always reaches.
    swipeLayout.setRefreshing(true);
    Networking.getUserWithHisModules(
      new Runnable() {
        @Override
        public void run() {
          // The firmware-update check runs only when the feature is available and the stored "last
          // popup" version differs from the running app version; both popup buttons store the
          // running version, so the popup stays hidden until the app version string changes.
          if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && !App.getInstance().getSoftwareUpdatePopupLastAppVersion().equals(App.getAppVersionString())) {
            checkModuleUpdates();
          }

          // Check bluetooth devices
          if (mBleAllowed && hasBleProduct()) {
            ensureBleIsAvailable();
          }

          // On success the flags are recounted without listRefresh, but on failure (the outer
          // error runnable) traiteListeSiteDePreference resets them offline first; in both cases
          // the group request's outcome leads to the same follow-up.
          retrieveUserAgriculturalModuleGroups(new Runnable() {
            @Override
            public void run() {
              VerifieAccesProduits();
            }
          }, new Runnable() {
            @Override
            public void run() {
              VerifieAccesProduits();
            }
          });
        }
      }, new Runnable() {
      @Override
      public void run() {
        if (mBleAllowed && hasBleProduct())
          ensureBleIsAvailable();

        retrieveUserAgriculturalModuleGroups(new Runnable() {
          @Override
          public void run() {
            traiteListeSiteDePreference();
          }
        }, new Runnable() {
          @Override
          public void run() {
            traiteListeSiteDePreference();
          }
        });
      }
    });
  }

  /**
   * Thin pass-through to Networking that keeps both callbacks.
   */
  private void retrieveUserAgriculturalModuleGroups(Runnable successCallback, Runnable errorCallback) {
    Networking.getUserAgriculturalModuleGroups(successCallback, errorCallback);
  }

  private void checkModuleUpdates() {
    if(VersionManager.bluetoothUpdatesAreAvailable(mActivity)) {
      showAvailableSoftwareUpdatesPopup();
    }
  }

  /**
   * Not cancelable, so the user must press a button, and both buttons are where the app version is
   * recorded.
   */
  private void showAvailableSoftwareUpdatesPopup() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setCancelable(false);
    builder.setTitle(R.string.updatesAvailable);
    builder.setMessage(R.string.availableDeviceFirmwareUpdates);
    builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        App.getInstance().setSoftwareUpdatePopupLastAppVersion(App.getAppVersionString());
      }
    });
    builder.setPositiveButton(R.string.see, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        App.getInstance().setSoftwareUpdatePopupLastAppVersion(App.getAppVersionString());
        Intent intent = new Intent(getActivity(), AvailableDeviceFirmwareUpdatesActivity.class);
        getActivity().startActivity(intent);
      }
    });
    // The buttons are only available after show(), so they are recolored on the returned dialog
    // rather than through the builder.
    AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
  }

  /*
   * V
   * I
   * E
   * W
   *
   *
   */

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates and binds views; onActivityCreated configures them, so any new view must be
    // bound here first.
    View view = inflater.inflate(R.layout.products_fragment, container, false);
    mHomeListView = (RecyclerView) view.findViewById(R.id.homelist);
    swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshContainer);
    holder = (LinearLayout) view.findViewById(R.id.holder);
    holderButton = (Button) view.findViewById(R.id.holder_button);
    holderPicto = (ImageView) view.findViewById(R.id.holder_imageView);
    holderTextView = (TextView) view.findViewById(R.id.holder_textView);
    noConnectionView = (TextView) view.findViewById(R.id.noConnectionLayout);
    fab = (FloatingActionButton) view.findViewById(R.id.FAB);
    return view;
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The title comes from productSelected, which handleGridLongClick sets before it opens the
    // menu.
    menu.setHeaderTitle(productSelected.generalData.getName());
    menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
    menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
  }

  /**
   * Removes a product, first detaching it from the first sensor module group it belongs to. After
   * a successful group deletion it calls itself again, which re-reads the group list, until no
   * group remains and the server removal itself runs.
   */
  public void removeProduct(final Product product) {
    stoppeAllScans();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Networking.removeProduct(product, true, new Runnable() {
          @Override
          public void run() {
            // Clears this fragment's and the activity's current device once it is gone from
            // DataManager, so no screen keeps pointing at a deleted product; the error path
            // repeats the same cleanup, hides the progress indicator and refreshes.
            if (device != null && DataManager.getInstance().getDevice(device) == null)
              device = null;
            if (mActivity.device != null && DataManager.getInstance().getDevice(mActivity.device) == null)
              mActivity.device = null;
            DataManager.getInstance().updateDevicesLists();
            listRefresh(true);
            App.getInstance().getInfoManager().hide();
            verifieProduitsInternet();
          }
        }, new Runnable() {
          @Override
          public void run() {
            if (device != null && DataManager.getInstance().getDevice(device) == null)
              device = null;
            if (mActivity.device != null && DataManager.getInstance().getDevice(mActivity.device) == null)
              mActivity.device = null;
            DataManager.getInstance().updateDevicesLists();
            listRefresh(true);
            App.getInstance().getInfoManager().hide();
            verifieProduitsInternet();
          }
        });
      }
    };


    // Example: for a product in groups [A, B], the module is deleted from A, removeProduct runs
    // again and sees [B], and so on until the list is empty.
    ArrayList<String> sensorModuleGroups = DataManager.getInstance().isInSensorModuleGroups(product);
    if(sensorModuleGroups.size() == 0) {
      runnable.run();
    } else {
      ArrayList<String> modulesIds = new ArrayList<>();
      modulesIds.add(product.manufacturerData.getIdIJC());
      Networking.deleteModulesToSensorModuleGroup(modulesIds, sensorModuleGroups.get(0), new Runnable() {
        @Override
        public void run() {
          removeProduct(product);
        }
      }, new Runnable() {
        @Override
        public void run() {
          if (device != null && DataManager.getInstance().getDevice(device) == null)
            device = null;
          if (mActivity.device != null && DataManager.getInstance().getDevice(mActivity.device) == null)
            mActivity.device = null;
          DataManager.getInstance().updateDevicesLists();
          listRefresh(true);
          App.getInstance().getInfoManager().hide();
          verifieProduitsInternet();
        }
      });
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
      // A progress indicator is shown first; each branch below is responsible for hiding it again.
      App.getInstance().getInfoManager().showProgress(mActivity);
      // obtenir les infos sur le produit du serveur pour savoir s'il y a des utilisateurs
      if (!App.getInstance().getUserToken().isEmpty()
        && productSelected.isAccessRequestEnabled()
        && productSelected.manufacturerData.getOwner().equals(App.getInstance().getUserJSON().optString("id"))) {
        Networking.getModuleWithHisUsers(this, productSelected, new Runnable() {
          @Override
          public void run() {
          }
        }, new Runnable() {
          @Override
          public void run() {
            App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
          }
        });
      } else {
        removeProduct(productSelected);
      }
      return true;
    } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }



  /**
   * Pull-to-refresh entry point; it is ignored while the fragment is not resumed.
   */
  public void onClickRefresh() {
    if (!isResumed())
      return;
    relanceRefreshListe();
  }

  protected void gereFichierSite() {
    // App's site list is pointed at DataManager's list, then extended from the products and saved
    // only if its size changed. Example: 2 sites before and 3 after triggers a save.
    App.getInstance().getSites().mList = DataManager.getInstance().getAllSites().mList;
    int avant = App.getInstance().getSites().mList.size();
    DataManager.getInstance().updateSitesFromProducts(App.getInstance().getSites());
    if (avant != App.getInstance().getSites().mList.size())
      DataManager.getInstance().saveAllSites(App.getInstance().getSites());

    // The account popup appears at most once: only when sites existed before the update, and the
    // preference is set to true on both branches, so a first pass with zero sites also stops it
    // for good.
    if (avant != 0 && !App.getInstance().getSitePopupPreference()) {
      App.getInstance().setSitePopupPreference(true);
      showSitePopup();
    } else {
      App.getInstance().setSitePopupPreference(true);
    }
    // supprime une seule fois les modules IJC sans identifiant dont le GID vaut 00000000000000000000000000000001
    if (!App.getInstance().getSiteFixPreference()) {
      ArrayList<Product> modulesToFix = new ArrayList<>();
      ArrayList<Product> currentDevicesListClone = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
      for (Product deviceBe5 : currentDevicesListClone) {
        if (deviceBe5.isIJCCompatible() && deviceBe5.manufacturerData.getIdIJC().isEmpty() && deviceBe5.generalData.getWebGID().equals("00000000000000000000000000000001")) {
          modulesToFix.add(deviceBe5);
        }
      }
      for (Product moduleToFix : modulesToFix) {
        Networking.removeProduct(moduleToFix, false, null, null);
      }
      App.getInstance().setSiteFixPreference(true);
    }
  }

  private void showSitePopup() {
    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    alertDialogBuilder.setTitle(getString(R.string.accesinternet));
    alertDialogBuilder.setMessage(getString(R.string.accountNecessary) + " " + getString(R.string.accoundNecessaryDetail));
    alertDialogBuilder.setPositiveButton(R.string.ok, null);

    AlertDialog alertDialog = alertDialogBuilder.show();
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));

  }

  /**
   * Rebuilds each product's channel flags and IP address. With false, every product is first reset
   * to offline on all channels; it is then marked byNet or byBluetooth when found in the matching
   * nearby list.
   */
  protected void listRefresh(boolean forceOffTraitement) {
    // mise à jour date retour des produits
    Bundle lBundle = DataManager.getInstance().snSsidIpLoad(App.getInstance().getPresentSsid());
    // The lock only excludes other code that also synchronizes on this same list object.
    synchronized (DataManager.getInstance().getDevicesList()) {
      ArrayList<Product> currentDevicesList = DataManager.getInstance().getDevicesList();
      for (Product currentlyChecked : currentDevicesList) {
        if (!forceOffTraitement) {
          currentlyChecked.communicationData.setByWebSrv(false);
          currentlyChecked.communicationData.setByNet(false);
          currentlyChecked.communicationData.setByBluetooth(false);
          currentlyChecked.communicationData.setOffLine();
        }
        if (DataManager.getInstance().getNearbyWiFiDevicesList().contains(currentlyChecked))
          currentlyChecked.communicationData.setByNet(true);
        if (DataManager.getInstance().getNearbyBluetoothDevicesList().contains(currentlyChecked))
          currentlyChecked.communicationData.setByBluetooth(true);
        // The IP lookup key is serial number followed by current SSID. Example: SN "123" on SSID
        // "home" looks up "123home"; a missing key leaves the stored address unchanged.
        String key = String.format("%s%s", currentlyChecked.manufacturerData.getSN(), App.getInstance().getPresentSsid());
        if (lBundle.containsKey(key))
          currentlyChecked.communicationData.setIPAddress(lBundle.getString(key));
      }
    } // Fin du synchronize
    gereFichierSite();

    // When no preferred GID is stored yet, the first site's GID becomes the preference.
    if(App.getInstance().getSites().mList.size() != 0 && App.getInstance().GetPreferenceGID().isEmpty()) {
      App.getInstance().SetPreferenceGID(App.getInstance().getSites().mList.get(0).getGID());
    }

    // rafraichir la fenêtre
    updateUI();
  }

  /**
   * Registers the view only for this one explicit menu opening and unregisters it right after; a
   * null view is ignored and leaves productSelected as it was.
   */
  public void handleGridLongClick(Product selectedDevice, View view) {
    if (view != null) {
      productSelected = selectedDevice;
      registerForContextMenu(view);
      mActivity.openContextMenu(view);
      unregisterForContextMenu(view);
    }
  }

  public void handleGridClick(Product selectedDevice) {
    // The index is taken before the null check, so a null tap still updates mPosition.
    mPosition = DataManager.getInstance().getDevicesList().indexOf(selectedDevice);

    if (selectedDevice == null) {
      return;
    }

    device = selectedDevice;
    // Blocks further taps while the next screen opens; onResume enables the list again. Branches
    // that only show a dialog enable it again themselves.
    mHomeListView.setEnabled(false);
    if (device.disabled) {
      mHomeListView.setEnabled(true);
      App.getInstance().getDisabledControllerDialog().show(this, device);
      return;
    }

    // Accès au premier paramètrage bluetooth
    if (selectedDevice.isBluetooth() && selectedDevice.manufacturerData.getBleAddress().isEmpty()) {
      if(App.getInstance().hasBleFeature()) {
        App.getInstance().setBleAllowedPreference(true);
        Intent myIntent = new Intent(mActivity, HelpBlActivity.class);
        myIntent.putExtra("fr.welmevio.solemwf.type", selectedDevice.manufacturerData.getType());
        myIntent.putExtra("fr.welmevio.solemwf.recovery", selectedDevice.manufacturerData.getSN());
        myIntent.putExtra("fr.welmevio.solemwf.id", selectedDevice.manufacturerData.getIdIJC());
        myIntent.putExtra("fr.welmevio.solemwf.defaultName", selectedDevice.getDefaultName(App.getInstance().getPackageName()));
        // Every category whose types contain this type writes the extra, so the last match in enum
        // order is the one kept.
        for (Product.ProductCategory category : Product.ProductCategory.values())
          if (category.getTypes().contains(selectedDevice.manufacturerData.getType())) myIntent.putExtra("fr.welmevio.solemwf.productCategory", category);
        myIntent.putExtra("fr.welmevio.solemwf.clientCode", App.getClientID());
        startActivityForResult(myIntent, 4846);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
      } else {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        mHomeListView.setEnabled(true);
        alertDialogBuilder.setMessage(R.string.pascompatible);
        alertDialogBuilder.setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
          });
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.setCancelable(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
      }
      return;
    }

    Intent intent = App.getControllerViewIntent(mActivity, device);
    // Both links are cleared so exactly one is set. Types 242 and 250 use their parent's major
    // version, other types their own; 4 or above gives HTTP, anything lower XML. Example: type 250
    // with parent version 4 gets HTTP, and another type with version 3 gets XML.
    if (!device.isBluetooth()) {
      // Le produit n'est pas bluetooth
      device.SetHTTPLink(null);
      device.SetXMLLink(null);
      if ((device.manufacturerData.getType() == 242) || (device.manufacturerData.getType() == 250)) {
        if (device.generalData.getParentMajorVSoft() >= 4)
          device.SetHTTPLink(new HTTP_BaseLink());
        else
          device.SetXMLLink(new XML_BaseLink());
      } else {
        if (device.manufacturerData.getMajorVSoft() >= 4)
          device.SetHTTPLink(new HTTP_BaseLink());
        else
          device.SetXMLLink(new XML_BaseLink());
      }
    } else if (device.isHybridProduct())
      device.SetHTTPLink(new HTTP_BaseLink());
// Mise à jour de l'état moduleconnecteOnLine
    if (device.communicationData.isAccessible())
      device.communicationData.setOnline();
    else
      device.communicationData.setOffLine();
    // The product is opened directly rather than through a parent, so any parent Bluetooth handle
    // is dropped.
    if (!device.communicationData.isByBluetooth())
      device.communicationData.setBluetoothDevice(null);

    device.communicationData.setByParent(false);
    device.communicationData.setParentBluetoothDevice(null);
    // Marks navigation as coming from a grid tap; onResume and onActivityCreated reset this flag
    // to false.
    App.getInstance().mbFromHandleClick = true;

    startActivity(intent);
    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
  }

  /**
   * True shows the empty-state holder with its add-product button and "no module" text; false
   * hides it.
   */
  public void showHolderView(boolean hasBluetoothDevice) {
    if (hasBluetoothDevice) {
      holder.setVisibility(View.VISIBLE);
      holderButton.setVisibility(View.VISIBLE);
      holderTextView.setText(R.string.aucunmoduleassocie);
    } else
      holder.setVisibility(View.GONE);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBluetoothEvent(BluetoothEvent event) {
    // Ignored unless resumed. Type 3 redraws at once; type 1 schedules a single redraw 2 s later
    // however many such events arrive meanwhile; other types do nothing.
    if (!isResumed())
      return;

    switch (event.type) {
      case 3:
        updateUI();
        break;
      case 1:
        if(!scanEventHappened) {
          scanEventHappened = true;
          refreshUIHandler.postDelayed(refreshUIRunnable, 2000);
        }
    }
  }

  /**
   * Runs the base refresh first, then reapplies the current filter text to the grid.
   */
  public void updateUI() {
    super.updateUI();
    mHomeGridAdapter.update(filter);
  }

  public void onClickModuleRequests() {
    startActivity(new Intent(mActivity, ModuleAccessRequestsActivity.class));
    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGCMEvent(GCMEvent event) {
    // A change in access requests only re-fetches requests; added or deleted modules trigger a
    // full refresh; other push types are ignored.
    if (event.type.equals("updatedAccessRequestsList")) {
      retrieveUsersModuleRequests();
    } else if (event.type.equals("moduleAdded")) {
      relanceRefreshListe();
    } else if (event.type.equals("moduleDeleted")) {
      relanceRefreshListe();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserEvent(UserEvent event) {
    // An out-of-date app is answered "deprecated" on every call: refreshing on that answer would
    // call again, without end.
    if (!event.type.equals("deprecated_application"))
      relanceRefreshListe();
  }

  /**
   * Non-cancelable three-way choice. Transfer stores the product as the current device and opens
   * the users screen; remove shows progress and posts deletionRunnable to the main looper, so it
   * runs after this click handler returns; cancel does nothing.
   */
  public void showMultipleUsersModuleDeletionPopup(final Product product, final Runnable deletionRunnable) {
    App.getInstance().getInfoManager().hide();
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setCancelable(false);
    builder.setTitle(product.generalData.getName());
    builder.setMessage(R.string.thisWillEraseAllDeviceDataDescription);
    builder.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        device = product;
        Intent intent = new Intent(mActivity, ModuleUsersActivity.class);
        startActivityForResult(intent, 4444);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
      }
    });
    builder.setNegativeButton(R.string.enlever, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        App.getInstance().getInfoManager().showProgress(mActivity);
        new Handler(Looper.getMainLooper()).post(deletionRunnable);
      }
    });
    builder.setNeutralButton(R.string.annuler, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // On cancel
      }
    });
    AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWiFiEvent(WiFiEvent event) {
    // Ignored unless resumed. Type 1 only redraws; types 2 and 3 re-query the server; other types
    // do nothing.
    if (!isResumed())
      return;

    switch (event.type){
      case 1:
        updateUI();
        break;
      case 2:
      case 3:
        verifieProduitsInternet();
        break;
    }
  }

  /**
   * The title is the application name string.
   */
  public String getTitle() {
    return App.getInstance().getString(R.string.app_name);
  }
}
