// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

/**
 * Receives the answers of a record query, one call per record.
 */
public interface QueryListener extends BaseListener
{
    /**
     * @param rdata the record data: 4 address bytes for an A record, 16 for an AAAA record
     */
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       byte[] rdata, int ttl);
}
