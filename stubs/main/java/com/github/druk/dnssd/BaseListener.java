// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

/**
 * Failure callback shared by every DNS-SD listener.
 */
public interface BaseListener
{
    /**
     * Called when the operation could not be carried out.
     * @param service the operation that failed
     * @param errorCode a DNS-SD error code ({@link DNSSD#ERROR_UNKNOWN} here)
     */
    void operationFailed(DNSSDService service, int errorCode);
}
