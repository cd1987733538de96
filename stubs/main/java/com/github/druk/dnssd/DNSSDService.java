// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

/**
 * A running DNS-SD operation (browse, resolve or record query), returned by {@link DNSSD}.
 */
public interface DNSSDService
{
    /**
     * Stops the operation: its listener gets no further callbacks.
     */
    void stop();
}
