// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

/**
 * Receives the services that appear and disappear while a browse runs.
 * The registration type is given with a trailing dot (e.g. "_solemwf._tcp.") and the domain is "local.".
 */
public interface BrowseListener extends BaseListener
{
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
