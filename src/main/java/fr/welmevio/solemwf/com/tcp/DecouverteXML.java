package fr.welmevio.solemwf.com.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import fr.welmevio.solemwf.com.events.WiFiEvent;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class DecouverteXML extends Handler
{
	/**
	 * Size of one probe batch in nextTcp, and the exact report count handleMessage waits for
	 * before starting the next batch.
	 */
	private static final int NB_TASKS = 56;
	public static final int TCP_SCANNER_RESULT = 5522178;
	/** Orders hotspot bundles by SSID ignoring case. Null SSIDs sort last. */
	private static final Comparator<Bundle> HOTSPOTS_BY_SSID = new Comparator<Bundle>() {
		@Override
		public int compare(Bundle o1, Bundle o2) {
			String ssid1 = o1.getString(CtesXMLWF.XMLTAG_SSID);
			String ssid2 = o2.getString(CtesXMLWF.XMLTAG_SSID);
			if (ssid1 == null)
				return (ssid2 == null) ? 0 : 1;
			return (ssid2 != null) ? ssid1.compareToIgnoreCase(ssid2) : -1;
		}
	};
	private XML_BaseLink mParent;
	private Handler mMainHandler;
	private Context mContext;
	/**
	 * IP strings to identify in the final pass, filled from addresses that answered in
	 * handleMessage and from getArpBundle in nextTcp; only its keys are read.
	 */
	private Bundle mIpBundle;
	/**
	 * Attached as data to every what=11 message sent to mMainHandler.
	 */
	private Bundle mSnSsidIpBundle;
	private Bundle mIpInventoryBundle;
	/**
	 * Phone octets in dotted order; all zero when WifiInfo reports no address.
	 */
	private int[] mOwnIp = {0, 0, 0, 0};
	/**
	 * Next address to probe, as a number; advanced by nextTcp and set to mIpUpto by
	 * StoppeDecouverte.
	 */
	private long mIpFrom;
	/**
	 * Exclusive end of the range scan.
	 */
	private long mIpUpto;
	private long mIpSelf;
	/**
	 * Probes of the current batch that have reported or were counted as past the range; reset when
	 * each batch starts.
	 */
	private int mNbScans;
	/**
	 * Counts the messages manageMsgIdentification handles while not stopped; reset before the
	 * final pass.
	 */
	private int mIpBundleIndex;

	private XmlInstall mXmlInstall = new XmlInstall();
	private boolean mStopScan = false;

	/**
	 * When this flag is true, handleMessage settles the first report through
	 * sendInstallCheckResult instead of carrying on with the scan.
	 */
	public boolean getScanOnlyInstallIP()
	{
		return mScanOnlyInstallIP;
	}

	private boolean mScanOnlyInstallIP = false;

	// receives the identification answers of the scanned addresses
	protected Handler mIdentHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			manageMsgIdentification(msg);
		}
	};

	/**
	 * This handler's own messages run on the given looper, but the delayed checkTcp post uses a
	 * no-argument Handler bound to the calling thread's Looper, which that thread must therefore
	 * have.
	 */
	public DecouverteXML(XML_BaseLink parent, Looper looper,Handler mainHandler, Context ctx)
	{
		super(looper);

        Log.i("XML","Debut d\u00e9couverte XML");

		mParent = parent;
		mMainHandler = mainHandler;
		mContext 	= ctx;
		mIpBundle 	= new Bundle(4);
        mSnSsidIpBundle	= new Bundle(4);
		mIpInventoryBundle 	= new Bundle(4);
        int ipAddress = ((WifiManager)App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        mOwnIp[0] = ipAddress & 0xFF;
        mOwnIp[1] = (ipAddress >> 8) & 0xFF;
        mOwnIp[2] = (ipAddress >> 16) & 0xFF;
        mOwnIp[3] = (ipAddress >> 24) & 0xFF;
        (new Handler()).postDelayed(new Runnable()
        {
            public void run()
            {
                // The 1 ms post lets the constructor return before any probing starts.
                checkTcp();
            }
        }, 1);
	}

    /**
     * Threads already started keep running, but their reports are dropped because of mStopScan;
     * with mIpFrom equal to mIpUpto, any later nextTcp call probes nothing and skips the ARP pass.
     */
    public void StoppeDecouverte()
    {
        Log.i("XML","Stop d\u00e9couverte XML");
        mStopScan = true;
        mIpFrom = mIpUpto;
    }

	private String getOwnIp()
	{
		return String.format("%d.%d.%d.%d", mOwnIp[0],  mOwnIp[1],  mOwnIp[2],  mOwnIp[3]);
	}

    private void checkTcp()
    {
        // The first octet is 0 only when the phone had no address, which leaves the range empty.
        if (mOwnIp[0] > 0)
        {
            // IP address of phone (self)
            mIpSelf = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + mOwnIp[3];
            mIpFrom = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + 1;
            // Addresses at or past mIpUpto are counted as reported without being probed, so the
            // last batch stops at .252.
            mIpUpto = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + 253;
        }
        else
        {
            // phone is not connected
            mIpFrom = 0;
            mIpUpto = 0;
        }

        // test if a WF network is active
        if (getOwnIp().startsWith("192.168.240"))
        {
            // we are connected to a WF access point, check if WF is present
            TcpManager tcpMgr = new TcpManager(this, "192.168.240.1");
            // Reports come back to handleMessage. One report never brings mNbScans to NB_TASKS, so
            // no range batch follows on this path.
            tcpMgr.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000});
            Thread th = new Thread(tcpMgr);
            th.start();
        }
        else
        {
            // phone is in the network, run scan on ip in the range 1..253
            (new Handler()).postDelayed(new Runnable()
            {
                public void run()
                {
                    nextTcp();
                }
            }, 1);
        }
    }

	private void nextTcp()
	{
		// Probing continues only while Wi-Fi stays connected; if it drops, control goes straight
		// to the ARP pass.
		if ((mIpFrom < mIpUpto) && wifiConnected())
		{
            // compute and check the next ip addresses to ping in the range 1..253
            mNbScans = 0;
            // Trace of the last batch: after four batches of 56, mIpFrom is .225, so .225 to .252
            // are probed (28 addresses) and the other 28 slots are counted at once; the 28 reports
            // then bring mNbScans to 56.
            for (int i = 0; i < NB_TASKS; i++)
            {
                if (mIpFrom >= mIpUpto)
                {
                    // past the range: counted as reported so the batch still completes
                    mNbScans++;
                    continue;
                }
                String strIp = String.format("%d.%d.%d.%d", (mIpFrom >> 24) & 0xFF, (mIpFrom >> 16) & 0xFF, (mIpFrom >> 8) & 0xFF, mIpFrom & 0xFF);
                TcpManager tcpMgr = new TcpManager(this, strIp);
                // The third argument is true only for the phone's own address.
                tcpMgr.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000}, mIpFrom == mIpSelf);
                Thread th = new Thread(tcpMgr);
                th.start();
                mIpFrom++;
                try
                {
                    // Blocks this thread about 10 ms per start, so launching a full batch takes at
                    // least 560 ms.
                    Thread.sleep(10);
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
            }
		}
		else
		{
            // Once stopped, the final pass is skipped and no what=11 message is sent from here.
            if (!mStopScan)
            {
                // read IP addresses from ARP table
                Bundle arpBundle = getArpBundle();

                // copy IPs from arpbundle to scanbundle for scanning
                Set<String> keys = arpBundle.keySet();
                // Keys are IP strings, and addresses that answered during the range scan are
                // already in mIpBundle, so a duplicate collapses into one key.
                for (String key : keys)
                {
                    mIpBundle.putInt(key, 7);
                }

                if (mIpBundle.size() == 0)
                {
                    // no devices found, broadcast WF_SCAN_STOPPED
                    Message msg = Message.obtain(this.mMainHandler, 11, 0, 0);
                    msg.setData(mSnSsidIpBundle);
                    msg.obj = true;
                    msg.sendToTarget();
                }
                else
                {
                    // scan for WF devices in ARP
                    mIpBundleIndex = 0;
                    Set<String> ips = mIpBundle.keySet();
                    for (String ip : ips)
                    {
                        // Answers in this pass go to mIdentHandler, and so to
                        // manageMsgIdentification, which leaves mNbScans untouched.
                        TcpManager tcpMgr = new TcpManager(mIdentHandler, ip);
                        tcpMgr.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000}, (mIpFrom == mIpSelf));
                        Thread th = new Thread(tcpMgr);
                        th.start();
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                }
            }

		}
	}

	private void sendInstallCheckResult(boolean bIsWFDevice, boolean bConNotSur, Bundle ifosBundle) {
        String s = ifosBundle.getString(CtesXMLWF.XMLTAG_MSN);
        // The serial is read as hex: for "0A04..." the type is 0x0A = 10 and the output count is
        // 0x04 = 4.
        Product product = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(s.substring(0, 2), 16));
        if (product == null)
            return;

        int i = Integer.parseInt(s.substring(2, 4), 16);
        product.manufacturerData.setNbOut(i);
        product.manufacturerData.setVSoft(ifosBundle.getString(CtesXMLWF.XMLTAG_VSOFT));
        product.manufacturerData.setIHard(ifosBundle.getString(CtesXMLWF.XMLTAG_IHARD));
        product.manufacturerData.setWifiAddress(ifosBundle.getString(CtesXMLWF.XMLTAG_MADRESSE));
        product.manufacturerData.setSN(s);
        product.communicationData.setByNet(true);
        product.communicationData.setByWebSrv(false);
        product.communicationData.setIPAddress("192.168.240.1");
        // Here the hotspots are read from ifosBundle itself, whereas manageMsgIdentification reads
        // them from the top-level response.
        ArrayList<Bundle> bundleList = ifosBundle.getParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS);
        if(bundleList != null && bundleList.size() > 0){
            // The list is sorted before filtering, so the kept hotspots are in SSID order,
            // ignoring case.
            Collections.sort(bundleList, HOTSPOTS_BY_SSID);
            product.installationData.listeHotSpots = new ArrayList<Hotspot>();

            ArrayList<Hotspot> hotspotList = new ArrayList<Hotspot>();
            Hotspot hotspot;
            for (Object listObj:bundleList) {
                Bundle item = (Bundle) listObj;
                hotspot = new Hotspot();
                hotspot.mSSID = item.getString(CtesXMLWF.XMLTAG_SSID);
                hotspot.mAdresseMAC = item.getString(CtesXMLWF.XMLTAG_MADRESSE);
                // canal and rssi must be numeric strings; a missing or non-numeric value throws
                // NumberFormatException, and then nothing is published.
                hotspot.mCanal = Integer.parseInt(item.getString("canal"));
                hotspot.mRSSI = Integer.parseInt(item.getString("rssi"));
                hotspot.mSecurite = item.getString(CtesXMLWF.XMLTAG_SECURITE);
                // Entries with a null or empty SSID are dropped only after parsing, so they must
                // still carry valid numbers.
                if (hotspot.mSSID != null && !hotspot.mSSID.isEmpty())
                    hotspotList.add(hotspot);
            }
            product.installationData.listeHotSpots = hotspotList;

        }
        else{
            product.installationData.listeHotSpots = new ArrayList<Hotspot>();
        }
        XML_BaseLink xmlModule = new XML_BaseLink();
        product.SetXMLLink(xmlModule);
        product.generalData.setName(ifosBundle.getString(CtesXMLWF.XMLTAG_NOM));

        notifyScannedDevice(product);


    }
    /**
     * Returns IP-to-MAC entries from the kernel ARP table whose MAC starts with 58:B9:61 or
     * repeats a MAC seen on an earlier line. Any read or parse error ends the read and returns
     * what was collected so far, which may be nothing.
     */
    private Bundle getArpBundle()
    {
        Bundle bndlArp = new Bundle(32);
        Bundle bndlResult = new Bundle(16);
        BufferedReader buffRdr = null;
        try
        {
            buffRdr = new BufferedReader(new FileReader("/proc/net/arp"));
            // The first line is the column header and is discarded.
            String line = buffRdr.readLine();
            while ((line = buffRdr.readLine()) != null)
            {
                // Columns are space-aligned: field 0 is the IP address and field 3 the hardware
                // address.
                String[] values = line.split(" +");
                String macAdr= values[3];
                String ipAdr = values[0];

                // Unresolved entries show an all-zero MAC and are skipped.
                if (!macAdr.equalsIgnoreCase("00:00:00:00:00:00"))
                {
                    if (macAdr.substring(0, 8).equalsIgnoreCase("58:B9:61"))
                    {
                        // specific to WF device, save IP address
                        bndlResult.putString(ipAdr, macAdr);
                    }
                    else
                    {
                        // When several IPs share one MAC, only the second and later ones are kept;
                        // the first one seen is not added.
                        if (bndlArp.containsKey(macAdr)) // double link WF ?
                        {
                            bndlResult.putString(ipAdr, macAdr);
                        }
                        bndlArp.putString(macAdr, ipAdr);
                    }
                }
            }
            bndlArp.clear();
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            try
            {
                if (buffRdr != null)
                    buffRdr.close();
            }
            catch (Exception ignored)
            {
            }
        }
        return bndlResult;
    }

	/**
	 * Requires Wi-Fi to be both connected and available.
	 */
	private boolean wifiConnected()
	{
		ConnectivityManager cntMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cntMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected() && wifi.isAvailable();
	}

    /**
     * Handles answers from the final pass and builds and publishes a Product for each one. It then
     * sends what=11 to mMainHandler with the probe's obj, unless the product type is unknown.
     * Messages other than 5524737 only advance mIpBundleIndex.
     */
    protected void manageMsgIdentification(Message msgDecou)
    {
        if (!mStopScan)
        {
            mIpBundleIndex++;
            // identification answer received
            if (msgDecou.what == 5524737)
            {
                String ip = msgDecou.getData().getString("ip");
                String msg =  msgDecou.getData().getString("answer");
                Boolean installerVersion = false;
                Bundle responseBundle = new Bundle(1);
                Bundle errorBundle = new Bundle(1);
                XmlModule xmlResponse = new XmlModule();
                responseBundle = xmlResponse.parseXml(msg);

                Bundle infosBundle = null;
                infosBundle = responseBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);

                // Falls back to XmlInstall's parser when XmlModule finds no informations element.
                if(infosBundle == null){
                    XmlInstall xmlInstallResponse = new XmlInstall();
                    responseBundle = xmlInstallResponse.parseXml(msg);
                    infosBundle = responseBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
                    installerVersion = true;
                }
                if (infosBundle != null)
                {
                    String s = infosBundle.getString(CtesXMLWF.XMLTAG_MSN);
                    // Uses the same hex layout as sendInstallCheckResult; an unknown type returns
                    // here, so no what=11 message is sent for this answer.
                    Product product = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(s.substring(0, 2), 16));
                    if (product == null)
                        return;
                    ArrayList<Bundle> hotspotBundleArray = responseBundle.getParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS);
                    if (hotspotBundleArray != null && hotspotBundleArray.size() > 0)
                    {
                        Collections.sort(hotspotBundleArray, HOTSPOTS_BY_SSID);
                        product.installationData.listeHotSpots = new ArrayList<Hotspot>();
                        ArrayList<Hotspot> hotspotList = new ArrayList<Hotspot>();
                        Hotspot hotspot;
                        for (Object listObj : hotspotBundleArray)
                        {
                            Bundle item = (Bundle)listObj;
                            hotspot = new Hotspot();
                            hotspot.mSSID = item.getString(CtesXMLWF.XMLTAG_SSID);
                            hotspot.mAdresseMAC = item.getString(CtesXMLWF.XMLTAG_MADRESSE);
                            hotspot.mCanal = Integer.parseInt(item.getString("canal"));
                            hotspot.mRSSI = Integer.parseInt(item.getString("rssi"));
                            hotspot.mSecurite = item.getString(CtesXMLWF.XMLTAG_SECURITE);
                            if (hotspot.mSSID != null && !hotspot.mSSID.isEmpty())
                                hotspotList.add(hotspot);
                        }
                        product.installationData.listeHotSpots = hotspotList;
                    }
                    else{                        // RazHotSpot
                        product.installationData.listeHotSpots = new ArrayList<Hotspot>();
                    }
                    int i = Integer.parseInt(s.substring(2, 4), 16);
                    product.manufacturerData.setNbOut(i);
                    product.manufacturerData.setVSoft(infosBundle.getString(CtesXMLWF.XMLTAG_VSOFT));
                    product.manufacturerData.setIHard(infosBundle.getString(CtesXMLWF.XMLTAG_IHARD));
                    product.manufacturerData.setWifiAddress(infosBundle.getString(CtesXMLWF.XMLTAG_MADRESSE));
                    product.manufacturerData.setSN(s);
                    product.communicationData.setByNet(true);
                    product.communicationData.setByWebSrv(false);
                    // Unlike sendInstallCheckResult, this uses the address that actually answered.
                    product.communicationData.setIPAddress(ip);
                    XML_BaseLink xmlModule = new XML_BaseLink();
                    product.SetXMLLink(xmlModule);
                    product.generalData.setName(infosBundle.getString(CtesXMLWF.XMLTAG_NOM));
                    notifyScannedDevice(product);
                }

                // Sent even when neither parser found an informations element.
                Message msgStop = Message.obtain(this.mMainHandler, 11, 0, 0);
                msgStop.setData(this.mSnSsidIpBundle);
                msgStop.obj = msgDecou.obj;
                msgStop.sendToTarget();
                String okMsg = msgStop.obj.toString();
                Log.i("TCP","SCANNER STOP " + okMsg);
            }
        }
    }

    /**
     * Handles reports from the range scan. Each of the three error codes and each answer counts as
     * one finished probe; any other what is ignored and not counted, so a batch moves on only when
     * all of its probes report one of these four codes.
     */
    @Override
    public void handleMessage(Message msgDec)
    {
        if (mStopScan)
            return;
        switch(msgDec.what)
        {
            // communication errors
            case 5524738 :
            case 5524753 :
            case 5524754 :
                if(mScanOnlyInstallIP)
                {
                    sendInstallCheckResult(true, false, null);
                    // the scanner has only 1 chance to check installer version
                    return;
                }
                else
                    mNbScans++;
                break;

            // identification answer received
            case 5524737:
                if(mScanOnlyInstallIP)
                {
                    // the scanner has only 1 chance to check installer version

                    String msg =  msgDec.getData().getString("answer");
                    Bundle responseBundle = new Bundle(2);
                    responseBundle = mXmlInstall.parseXml(msg);
                    Bundle infosBundle = responseBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
                    ArrayList<Bundle> hotspotBundleArray = responseBundle.getParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS);
                    sendInstallCheckResult(false,hotspotBundleArray == null ? false:true, infosBundle);
                    return;
                }

                String ip = msgDec.getData().getString("ip");
                // Stored so that the final pass probes this address again, together with the ARP
                // entries.
                mIpBundle.putInt(ip, 7);
                // The identification is sent again right away, with replies going to
                // manageMsgIdentification.
                TcpManager tcpMgr = new TcpManager(this.mIdentHandler, ip, false);
                tcpMgr.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000}, mIpFrom == mIpSelf);
                Thread th = new Thread(tcpMgr);
                th.start();
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ignored)
                {
                }
                mNbScans++;
                break;
            default:
                break;
        }
        // The counter must hit 56 exactly, combining the slots pre-counted in nextTcp with the
        // reports received.
        if (mNbScans == NB_TASKS)
        {
            (new Handler()).postDelayed(new Runnable()
            {
                public void run()
                {
                    nextTcp();
                }
            }, 1);
        }

    }

    /**
     * Merges a scanned device into DataManager. If getDevice returns a known Product, that object
     * receives the new IP, the hotspot list and a fresh XML_BaseLink instead of being replaced.
     * The resulting object is then added to the nearby list and announced on the EventBus.
     */
    private void notifyScannedDevice(Product newProduct)
    {
        Product existingProduct = DataManager.getInstance().getDevice(newProduct);

        if (existingProduct == null)
            existingProduct = newProduct;

        XML_BaseLink xmlLink = new XML_BaseLink();
		existingProduct.SetXMLLink(xmlLink);
        existingProduct.communicationData.setByNet(true);
        existingProduct.communicationData.setIPAddress(newProduct.communicationData.getIPAddress());

        existingProduct.installationData.listeHotSpots = newProduct.installationData.listeHotSpots;
        DataManager.getInstance().addProductToWiFiNearbyDevicesList(existingProduct);

        EventBus.getDefault().post(new WiFiEvent(existingProduct, 1, null));
    }
}
