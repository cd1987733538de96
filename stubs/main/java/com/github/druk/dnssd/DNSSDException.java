// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

/**
 * Thrown when a DNS-SD operation cannot start (here: the mDNS responder could not be opened).
 */
public class DNSSDException extends Exception
{
    public DNSSDException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
