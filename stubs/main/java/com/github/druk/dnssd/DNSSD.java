// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * DNS-SD operations (browse, resolve, record query) carried out with one JmDNS responder per process.
 * <p>
 * JmDNS binds to the address in the system property {@code solemwf.wifi.address} (the phone's Wi-Fi
 * address) if set, otherwise to 127.0.0.1, so that it stays on this machine. It is
 * opened on the first operation, on the caller's thread.
 * <p>
 * Every listener callback arrives on one background thread ("DNSSD"), in order, never on the main thread.
 * Only the "local." domain is served. A record query answers from the addresses that came with the
 * resolve of the same host.
 */
public abstract class DNSSD
{
    /** DNS-SD error code given to {@link BaseListener#operationFailed}. */
    public static final int ERROR_UNKNOWN = -65537;

    private static final int    RRTYPE_A          = 1;
    private static final int    RRTYPE_AAAA       = 28;
    private static final int    ADDRESS_TTL       = 120;
    private static final long   RESOLVE_TIMEOUT   = 6000;
    private static final int    TXT_TRIES         = 10;
    private static final long   TXT_PAUSE         = 50;
    private static final String DOMAIN            = "local.";

    private static JmDNS jmdns;

    /** Callback thread shared by every operation. */
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r ->
    {
        Thread thread = new Thread(r, "DNSSD");
        thread.setDaemon(true);
        return thread;
    });

    /** Addresses of resolved hosts, by lower-case host name without trailing dot. */
    private static final Map<String, InetAddress[]> HOST_ADDRESSES = new ConcurrentHashMap<>();

    protected DNSSD()
    {
    }

    /**
     * Browses a service type in the "local." domain, e.g. "_solemwf._tcp".
     */
    public DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException
    {
        final JmDNS dns = jmdns();
        final String type = jmdnsType(regType, DOMAIN);
        final String foundRegType = type.substring(0, type.length() - DOMAIN.length());
        final Operation operation = new Operation();

        final ServiceListener serviceListener = new ServiceListener()
        {
            @Override
            public void serviceAdded(final ServiceEvent event)
            {
                deliver(operation, () -> listener.serviceFound(operation, 0, 0, event.getName(), foundRegType, DOMAIN));
            }

            @Override
            public void serviceRemoved(final ServiceEvent event)
            {
                deliver(operation, () -> listener.serviceLost(operation, 0, 0, event.getName(), foundRegType, DOMAIN));
            }

            @Override
            public void serviceResolved(ServiceEvent event)
            {
            }
        };
        operation.onStop = () -> dns.removeServiceListener(type, serviceListener);
        dns.addServiceListener(type, serviceListener);
        return operation;
    }

    /**
     * Resolves a service found by {@link #browse}: host name, port and TXT records.
     */
    public DNSSDService resolve(int flags, final int ifIndex, final String serviceName, String regType, String domain,
                                final ResolveListener listener) throws DNSSDException
    {
        final JmDNS dns = jmdns();
        final String type = jmdnsType(regType, domain);
        final Operation operation = new Operation();

        deliver(operation, () ->
        {
            ServiceInfo info = dns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT);
            // JmDNS counts a service resolved once its host and address are known; its TXT record, read from the
            // same answer a moment later, may still be missing: look again for a short while.
            for (int i = 0; (i < TXT_TRIES) && (info != null) && !info.getPropertyNames().hasMoreElements(); i++)
            {
                try
                {
                    Thread.sleep(TXT_PAUSE);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                info = dns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT);
            }
            if (operation.stopped)
            {
                return;
            }
            if ((info == null) || (info.getServer() == null))
            {
                listener.operationFailed(operation, ERROR_UNKNOWN);
                return;
            }

            HOST_ADDRESSES.put(hostKey(info.getServer()), info.getInetAddresses());

            Map<String, String> txtRecord = new LinkedHashMap<>();
            Enumeration<String> names = info.getPropertyNames();
            while (names.hasMoreElements())
            {
                String name = names.nextElement();
                txtRecord.put(name, info.getPropertyString(name));
            }

            listener.serviceResolved(operation, 0, ifIndex, info.getQualifiedName(), info.getServer(), info.getPort(),
                    txtRecord);
        });
        return operation;
    }

    /**
     * Queries the A (rrtype 1) or AAAA (rrtype 28) records of a host name given by {@link #resolve}.
     * Each address gives one {@link QueryListener#queryAnswered} call; none gives operationFailed.
     */
    public DNSSDService queryRecord(int flags, final int ifIndex, final String fullName, final int rrtype,
                                    final int rrclass, final QueryListener listener) throws DNSSDException
    {
        jmdns();
        final Operation operation = new Operation();

        deliver(operation, () ->
        {
            int answers = 0;
            InetAddress[] addresses = HOST_ADDRESSES.get(hostKey(fullName));
            if (addresses != null)
            {
                for (InetAddress address : addresses)
                {
                    boolean matches = (rrtype == RRTYPE_A) ? (address instanceof Inet4Address)
                            : (rrtype == RRTYPE_AAAA) && (address instanceof Inet6Address);
                    if (matches && !operation.stopped)
                    {
                        listener.queryAnswered(operation, 0, ifIndex, fullName, rrtype, rrclass, address.getAddress(),
                                ADDRESS_TTL);
                        answers++;
                    }
                }
            }
            if ((answers == 0) && !operation.stopped)
            {
                listener.operationFailed(operation, ERROR_UNKNOWN);
            }
        });
        return operation;
    }

    /**
     * Opens the process-wide JmDNS responder on first use.
     */
    private static synchronized JmDNS jmdns() throws DNSSDException
    {
        if (jmdns == null)
        {
            try
            {
                String address = System.getProperty("solemwf.wifi.address");
                jmdns = JmDNS.create(InetAddress.getByName((address != null) ? address : "127.0.0.1"));
            }
            catch (IOException e)
            {
                throw new DNSSDException("cannot open the mDNS responder", e);
            }
        }
        return jmdns;
    }

    /**
     * "_solemwf._tcp" or "_solemwf._tcp." with domain "local." (or none) gives "_solemwf._tcp.local.".
     */
    private static String jmdnsType(String regType, String domain)
    {
        String type = regType.endsWith(".") ? regType : regType + ".";
        return type + (((domain == null) || domain.isEmpty()) ? DOMAIN : (domain.endsWith(".") ? domain : domain + "."));
    }

    private static String hostKey(String hostName)
    {
        String key = hostName.toLowerCase(Locale.ROOT);
        return key.endsWith(".") ? key.substring(0, key.length() - 1) : key;
    }

    private static void deliver(final Operation operation, final Runnable callback)
    {
        CALLBACKS.execute(() ->
        {
            if (!operation.stopped)
            {
                callback.run();
            }
        });
    }

    /**
     * A running operation; stopping it silences its listener.
     */
    private static class Operation implements DNSSDService
    {
        private volatile boolean stopped;
        private Runnable         onStop;

        @Override
        public void stop()
        {
            stopped = true;
            if (onStop != null)
            {
                onStop.run();
            }
        }
    }
}
