// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

import java.util.Map;

/**
 * Receives the host name, port and TXT records of a resolved service.
 */
public interface ResolveListener extends BaseListener
{
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         Map<String, String> txtRecord);
}
