/*
 * Discovers products on the current WiFi network through DNS-SD and publishes them to the rest of
 * the application. A single instance owns a background handler thread. startWiFiScanDevices
 * browses two service types, each found service is resolved, its host name is queried for an
 * address, and parseResolvedService turns the result into a Product. read then sends that product
 * an HTTP GET and, on a 200 status, notifyScannedDevice merges it into the nearby devices list and
 * posts a WiFiEvent. A connectivity broadcast receiver, registered at construction, stops the
 * scan, resets reachability and restarts scanning when WiFi returns.
 */
package fr.welmevio.solemwf.com.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;
import com.github.druk.rxdnssd.BonjourService;

import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.WiFiEvent;
import fr.welmevio.solemwf.com.http.traitements.BaseGestionURL;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInstallation;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WiFi_Scanner
{
    private static WiFi_Scanner instance        = null; // The reference for the singleton instance of this class

    /**
     * Bound to the application context; every browse, resolve and address query goes through it.
     */
    private DNSSD               dnssd;

    /**
     * Bound to the WiFiScan thread, so scan start, scan stop and service parsing run one after
     * another there.
     */
    private Handler             handler;
    /**
     * Browse handles keyed by registration type; the key check in startWiFiScanDevices keeps a
     * type from being browsed twice, and stopWiFiScan stops and clears them.
     */
    private Map<String, DNSSDService>
                                services;
    /**
     * Written only inside runnables posted to handler, but read from the calling thread and from
     * the broadcast receiver.
     */
    private Boolean             isScanning;
    /**
     * Resolve and address-query handles that build up during a scan; the list is synchronized so
     * additions and the stop loop do not interleave.
     */
    private final List<DNSSDService>
                                operations      = Collections.synchronizedList(new ArrayList<DNSSDService>());

    private int                 SCAN_DURATION   = 10000;
    private int                 SCAN_PAUSE      = 1000;

    /**
     * Connectivity receiver built by initializeWiFiStateChangeListener and registered against the
     * application context.
     */
    private BroadcastReceiver   mWiFiReceiver;

    private WiFi_Scanner()
    {

        // getLooper blocks until the thread has prepared its looper, which is why the thread is
        // started before the handler is created.
        HandlerThread thread = new HandlerThread("WiFiScan");
        thread.start();

        Looper looper = thread.getLooper();
        this.handler = new Handler(looper);
        this.services = new HashMap<String, DNSSDService>();
        this.dnssd = new DNSSDBindable(App.getInstance());

        initializeWiFiStateChangeListener();

        this.isScanning   = false;

    }

    /**
     * Returns the instance of this singleton.
     */
    public static WiFi_Scanner getInstance()
    {
        // Creates the instance lazily on first use, which also starts the worker thread and
        // registers the connectivity receiver.
        if (instance == null)
        {
            instance = new WiFi_Scanner();
        }
        return instance;
    }

    /**
     * Start scanning network for WiFi devices.
     * @return true on, false off
     */
    public boolean startWiFiScanDevices()
    {

        // Locks the singleton, the same lock stopWiFiScan takes, so a start check and a stop
        // posting do not interleave.
        synchronized (instance)
        {
            // Nothing is posted when a scan is already flagged or the device is not on WiFi; in
            // that case the current flag is returned unchanged.
            if (!this.isScanning && HTTP_BaseLink.getInstance().estConnecteEnWifi())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A registration type already present in services is skipped, so a second
                        // start before a stop opens no new browser.
                        for (final String regType : getServiceNames())
                        {

                            synchronized (this)
                            {
                                try
                                {
                                    if (!services.containsKey(regType))
                                    {
                                        services.put(
                                                regType,
                                                dnssd.browse(
                                                        regType,
                                                        new BrowseListener()
                                                        {
                                                            @Override
                                                            public void serviceFound(
                                                                    DNSSDService browser,
                                                                    int flags,
                                                                    int ifIndex,
                                                                    String serviceName,
                                                                    String regType,
                                                                    String domain)
                                                            {
                                                                // Each discovery immediately starts a resolve for
                                                                // that service; lost services and browse failures
                                                                // are ignored.
                                                                startResolve(flags, ifIndex, serviceName, regType, domain);
                                                            }

                                                            @Override
                                                            public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain)
                                                            {
                                                            }

                                                            @Override
                                                            public void operationFailed(DNSSDService service, int errorCode)
                                                            {
                                                            }
                                                        })
                                        );
                                    }
                                }
                                catch (DNSSDException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Set after the loop even if every browse threw, so a later stop still
                        // runs its cleanup of browsers.
                        isScanning = true;
                    }
                });
            }
            // isScanning changes only when the posted runnable runs on the handler thread, so the
            // value returned reflects the state before this call's runnable has executed.
            return this.isScanning;
        }

    }

    /**
     * Second step of the chain: resolving yields the host name, port and TXT records, which are
     * passed on with the browse parameters to startQueryRecords. The resolve handle is kept in
     * operations so that a stop can cancel it.
     */
    private void startResolve(final int flags, final int ifIndex, final String serviceName, final String regType, final String domain)
    {
        try
        {
            operations.add(dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener()
            {
                @Override
                public void serviceResolved(DNSSDService resolver, final int flags, final int ifIndex, final String fullName, final String hostName, final int port, final Map<String, String> txtRecord)
                {
                    startQueryRecords(flags, ifIndex, serviceName, regType, domain, hostName, port, txtRecord);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode)
                {
                }
            }));
        }
        catch(DNSSDException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Third step: asks DNS-SD for an address record of hostName so the service can carry an IP
     * address. Record type 1 and class 1 are the DNS address (A) type in the Internet class.
     */
    private void startQueryRecords(final int flags, final int ifIndex, final String serviceName, final String regType,
                                   final String domain, final String hostName, final int port, final Map<String, String> txtRecord)
    {
        try
        {
            operations.add(dnssd.queryRecord(0, ifIndex, hostName, 1, 1, new QueryListener()
            {
                @Override
                public void queryAnswered(DNSSDService query, final int flags, final int ifIndex, final String fullName, int rrtype, int rrclass,
                                          final byte[] rdata, int ttl)
                {
                    // Building and parsing are moved onto the handler thread so they run in order
                    // with scan start and stop work; removeCallbacksAndMessages in stopWiFiScan
                    // drops any still pending.
                    handler.post(()->
                    {

                        BonjourService.Builder serviceBuilder = new BonjourService.Builder(flags, ifIndex, serviceName, regType, domain)
                                .dnsRecords(txtRecord)
                                .port(port)
                                .hostname(hostName);

                        try
                        {
                            // getByAddress accepts only 4- or 16-byte arrays and throws
                            // UnknownHostException otherwise, in which case this answer is
                            // dropped.
                            InetAddress address = InetAddress.getByAddress(rdata);

                            if (address instanceof Inet4Address)
                            {
                                serviceBuilder.inet4Address((Inet4Address) address);
                            } else if (address instanceof Inet6Address)
                            {
                                serviceBuilder.inet6Address((Inet6Address) address);
                            }

                            // Each answer builds a fresh service holding a single address, so
                            // every answer received is parsed and checked separately.
                            parseResolvedService(serviceBuilder.build());

                        }
                        catch(UnknownHostException e)
                        {
                            e.printStackTrace();
                        }

                    });
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode)
                {
                }
            }));
        } catch (DNSSDException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns a resolved service into a Product and hands it to read, returning silently when the
     * serial number gives no family or DataManager has no product for that family. Services of the
     * v2 type carry their serial in the service name; the others carry it in the MSN TXT record
     * and also supply the name, MAC address, ID, versions and mode from other TXT entries.
     */
    private void parseResolvedService(BonjourService service)
    {
        Product scannedProduct;

        if (service.getRegType().contains("_solemv2._tcp"))
        {
            // The service name is the serial number; its first two hex digits give the product family
            String msn = service.getServiceName();
            int msnFamilleProduit = donneFamilleProduit(msn);

            if (msnFamilleProduit < 0)
            {
                return;
            }

            scannedProduct = DataManager.getInstance().createProductWithManufacturerType(msnFamilleProduit);

            if (scannedProduct == null)
            {
                return;
            }

            scannedProduct.manufacturerData.setSN(msn);
            // No version is read from TXT records for this service type, so a fixed software
            // version string is stored.
            scannedProduct.manufacturerData.setVSoft("6.0.0");
        }
        else
        {
            String sSN = Utils.service_DonneNumeroSerie(service);

            int sFamille = donneFamilleProduit(sSN);

            if (sFamille < 0)
            {
                return;
            }

            scannedProduct = DataManager.getInstance().createProductWithManufacturerType(sFamille);

            if (scannedProduct == null)
            {
                return;
            }

            scannedProduct.manufacturerData.setSN(sSN);
            scannedProduct.generalData.setName(service.getServiceName().toUpperCase());
            scannedProduct.manufacturerData.setWifiAddress(Utils.service_DonneAdresseMAC(service));
            scannedProduct.manufacturerData.setIDWeb(Utils.service_DonneMIDSerie(service));

            String respNiveau = Utils.service_DonneNiveau(service);
            if (respNiveau!=null)
            {
                // Example: a LEVEL value of "x(Hard:12 Soft:3.4)" gives the inner text "Hard:12
                // Soft:3.4", split at its first space into "12" for the hardware index and "3.4"
                // for the software version; without both parentheses in order, or without a space,
                // neither value is set.
                int debut = respNiveau.indexOf('(');
                int fin   = respNiveau.indexOf(')');
                if ((debut > -1) && (fin > debut))
                {
                    String sBuffer = respNiveau.substring(debut+1, fin);

                    int deb = sBuffer.indexOf(' ');
                    if (deb > -1)
                    {
                        String sArg  = sBuffer.substring(0, deb);
                        String sArg1 = sBuffer.substring(deb+1);

                        scannedProduct.manufacturerData.setIHard(sArg.replace("Hard:", ""));
                        scannedProduct.manufacturerData.setVSoft(sArg1.replace("Soft:", ""));
                    }
                }
            }

            String respDescription = Utils.service_DonneFonction(service);
            // A DO record containing "Setup" selects mode I; anything else, including a missing
            // record that reads as an empty string, selects mode N.
            if (respDescription.contains("Setup"))
            {
                scannedProduct.communicationData.communicationMode = CommunicationData.CommunicationMode.I;
            }
            else
            {
                scannedProduct.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
            }
        }

        // Shared by both branches: a fresh HTTP link, the network-reachable flag, and the first
        // resolved address, or an empty string when none was attached.
        scannedProduct.SetHTTPLink(new HTTP_BaseLink());
        scannedProduct.communicationData.setByNet(true);
        scannedProduct.communicationData.setIPAddress(Utils.service_DonneAdresse(service));

        read(scannedProduct);
    }

    /**
     * Reads the first two characters of the serial number as hexadecimal, so "3A1234" gives 0x3A =
     * 58. Null input, input shorter than two characters or non-hex input gives -1, which callers
     * treat as a rejection.
     */
    private static int donneFamilleProduit(String sn)
    {
        if ((sn == null) || (sn.length() < 2))
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(sn.substring(0, 2), 16);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Confirms the product over HTTP before announcing it. The installation URL handler is used
     * only when the address equals one fixed IP and the mode is I; otherwise the information
     * handler is used with the product's HTTP v2 flag.
     */
    private void read(Product scannedProduct)
    {
        BaseGestionURL localRequester;

        if ((scannedProduct.communicationData.getIPAddress().equals("192.168.240.1"))
                && (scannedProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.I))
        {
            // Lecture en mode installation.
            localRequester = new URLInstallation(scannedProduct, false);
        }
        else
        {
            // Demande de lecture d'Information générales.
            localRequester = new URLInformation(scannedProduct, scannedProduct.isWifiAndHttpV2());
        }

        WebRequest mRequest = WebConstants.createModuleWebRequest(
                Request.Method.GET, localRequester.donneURL(),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // litReponseGET interprets the body and returns a status; only 200 leads
                        // to notification, and any other status or a network error leaves the
                        // product unannounced.
                        int iRespStatus = localRequester.litReponseGET(response.toString());
                        if (iRespStatus == 200)
                        {
                            // When the product is reachable by network, has web service flag 1 and
                            // DataManager reports its serial as blacklisted, a ProductEvent with
                            // code 8 is posted on the main thread and the product is announced
                            // after 5000 ms; otherwise it is announced at once.
                            if (scannedProduct.communicationData.isByNet() && scannedProduct.generalData.getWebSrv() == 1 && DataManager.getInstance().checkBlacklisted(scannedProduct.manufacturerData.getSN()))
                            {
                                new android.os.Handler(App.getInstance().getMainLooper()).postDelayed(new Runnable() {
                                    @Override public void run() {
                                        EventBus.getDefault().post(new ProductEvent(scannedProduct, 8));

                                        notifyScannedDevice(scannedProduct);
                                    }
                                }, 5000);
                            }
                            else
                            {
                                notifyScannedDevice(scannedProduct);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                    }
                });

        // Volley policy: 20000 ms initial timeout, up to 2 retries, and a backoff multiplier of 0,
        // so the timeout stays the same on each retry.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 0.0F));

        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Connection", "close");
        // The Date value is built by the requester from its own server and HTTP v2 flags.
        requestHeaders.put("Date", localRequester.donneDateHeure(localRequester.mbUseServeur, localRequester.isHTTPV2));
        mRequest.addHeaders(requestHeaders);

        mRequest.setTag("default");

        // Queued on the application's shared Volley queue; the listeners above run when the
        // request completes.
        App.getInstance().addToRequestQueue(mRequest);
    }

    /**
     * Returns a new list on each call; services of the "_solemv2._tcp" type take the
     * serial-in-service-name branch of parseResolvedService.
     */
    public ArrayList<String> getServiceNames()
    {
        ArrayList<String> serviceNames = new ArrayList<String>();

        serviceNames.add("_solemwf._tcp");
        serviceNames.add("_solemv2._tcp");

        return serviceNames;
    }

    /**
     * Stops a running network scan.
     */
    private void stopWiFiScan()
    {
        synchronized (instance)
        {

            // Drops every pending runnable first, including queued start work and address answers
            // still awaiting parsing, so none of them runs after the stop.
            handler.removeCallbacksAndMessages(null);

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Browsers are stopped only while a scan is flagged; exceptions from stop are
                    // swallowed so that one failing handle does not block the rest.
                    if (isScanning)
                    {
                        for (DNSSDService service : services.values())
                        {
                            try
                            {
                                service.stop();
                            } catch (Exception e)
                            {
                            }
                        }

                        services.clear();
                        isScanning = false;
                    }

                    // Resolve and query handles are stopped whatever the flag; iterating a
                    // synchronized list requires holding its lock.
                    synchronized (operations)
                    {
                        for (DNSSDService operation : operations)
                        {
                            try
                            {
                                operation.stop();
                            } catch (Exception e)
                            {
                            }
                        }
                        operations.clear();
                    }
                }
            });
        }
    }

    /**
     * The stop itself runs asynchronously on the handler thread after this returns.
     */
    public void stopWiFiScanDevices()
    {
        stopWiFiScan();
    }

    /**
     * If DataManager already knows this product, the known instance is updated with the scanned
     * address and hotspot list rather than replaced. Either way it gets a fresh HTTP link, is
     * added to the nearby list and is announced with a WiFiEvent of code 1.
     */
    private void notifyScannedDevice(Product scannedProduct)
    {
        Product product = DataManager.getInstance().getDevice(scannedProduct);
        if (product == null)
        {
            product = scannedProduct;
        }
        product.SetHTTPLink(new HTTP_BaseLink());
        product.communicationData.setByNet(true);
        product.communicationData.setIPAddress(scannedProduct.communicationData.getIPAddress());
        product.installationData.listeHotSpots = scannedProduct.installationData.listeHotSpots;

        DataManager.getInstance().addProductToWiFiNearbyDevicesList(product);

        EventBus.getDefault().post(new WiFiEvent(product, 1,null));
    }

    /**
     * Initializes the <code>BroadcastReceiver</code> called <code>mWiFiReceiver</code>.
     * On a connectivity change, the running scan is stopped, the nearby WiFi devices are cleared
     * and known devices are marked as not reachable by network. The new WiFi state is then posted,
     * and a new scan is started if connected and the application is in foreground.
     */
    public void initializeWiFiStateChangeListener()
    {
        // onReceive runs on the main thread for a receiver registered without a handler, so each
        // Handler created inside it posts back to the main looper once the broadcast has been
        // handled.
        this.mWiFiReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context arg0, Intent intent)
            {
                if (isScanning)
                {
                    stopWiFiScan();
                }

                // Always clear list of WiFi modules when WiFi state has changed
                DataManager.getInstance().getNearbyWiFiDevicesList().clear();
                // Every known device is marked unreachable by network; the list is locked while it
                // is iterated.
                synchronized(DataManager.getInstance().getDevicesList())
                {
                    for (Product product : DataManager.getInstance().getDevicesList())
                    {
                        product.communicationData.setByNet(false);
                    }
                }

                // Event code 3 signals that WiFi is not connected; code 2 signals that it is, and
                // a new scan starts only while the application is in the foreground.
                if (!HTTP_BaseLink.getInstance().estConnecteEnWifi())
                {
                    // Notify that no WiFi is connected
                    new android.os.Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EventBus.getDefault().post(new WiFiEvent(null,3, null));
                        }
                    });
                }
                else
                {
                    // Notify that a WiFi is connected
                    new android.os.Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(App.getInstance().isInForeground)
                            {
                                startWiFiScanDevices();
                            }
                            EventBus.getDefault().post(new WiFiEvent(null,2, null));
                        }
                    });
                }
            }
        };

        // The receiver is registered once, from the constructor, for the connectivity change
        // action.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        App.getInstance().registerReceiver(mWiFiReceiver, intentFilter);
    }
}
