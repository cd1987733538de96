/*
 * Runs Wi-Fi LAN discovery on one background HandlerThread owned by a lazily created singleton.
 * Starting first cancels any running scan, then, when XML_BaseLink reports a Wi-Fi connection,
 * posts a task on that thread that calls decouvreLAN with the thread's own handler and marks the
 * scan active. Stopping drops pending tasks and posts a task that ends discovery, so start and
 * stop run in the order they were queued.
 */
package fr.welmevio.solemwf.com.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class Tcp_Scanner {
    private static Tcp_Scanner sInstance = null;
    private Handler handler;
    private Boolean isScanning;

    /**
     * getInstance permet de récupérer la référence de la classe
     * si elle n'à pas encore été créé, elle le sera
     */
    public static Tcp_Scanner getInstance() {
        if ( sInstance == null ) {
            sInstance = new Tcp_Scanner();
        }
        return( sInstance );
    }

    private Tcp_Scanner()
    {
        HandlerThread thread = new HandlerThread("WiFiScan");
        thread.start();
        Looper looper = thread.getLooper();
        // Discovery notifications are sent to this handler, and handleMessage only calls the base
        // Handler method, so those messages are not acted on here.
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        isScanning = false;
    }

    public boolean startTcpScanDevices()
    {
        // Locks on the singleton so start and stop calls from different threads queue their tasks
        // in call order.
        synchronized (sInstance)
        {
            if (isScanning)
            {
                stopTcpScan();
            }
            if (XML_BaseLink.getInstance().estConnecteEnWifi())
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        XML_BaseLink.getInstance().decouvreLAN(handler);
                        isScanning = true;
                    }
                });
            }
            // The flag is read before the posted task has necessarily run, so it may still be
            // false on a first start even though the scan task was queued.
            return isScanning;
        }
    }

    private void stopTcpScan()
    {
        synchronized (sInstance)
        {
            // Removing every pending callback also cancels a start task that has not run yet; the
            // stop task posted after it then finds isScanning false and does nothing.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        XML_BaseLink.getInstance().stoppeDecouverteLAN();
                        isScanning = false;
                    }
                }
            });
        }
    }

    public void stopTcpScanDevices()
    {
        stopTcpScan();
    }
}
