// Stand-in replacement of the DNS-SD library (com.github.druk.dnssd) for this project; the library is
// served by no registry here. Written from the callers in WiFi_Scanner, on top of JmDNS.
package com.github.druk.dnssd;

import android.content.Context;

/**
 * The {@link DNSSD} that the app creates. The context is not needed by the JmDNS-based stand-in.
 */
public class DNSSDBindable extends DNSSD
{
    public DNSSDBindable(Context context)
    {
        super();
    }
}
