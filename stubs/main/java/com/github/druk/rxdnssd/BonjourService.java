// Stand-in replacement of the RxDNSSD library's BonjourService (com.github.druk.rxdnssd) for this project;
// the library is served by no registry here. Written from the callers in WiFi_Scanner and com.http.Utils.
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A discovered and resolved DNS-SD service: name, type, port, TXT records and addresses. Built with
 * {@link Builder}.
 */
public class BonjourService
{
    private final int                 flags;
    private final int                 ifIndex;
    private final String              serviceName;
    private final String              regType;
    private final String              domain;
    private final String              hostname;
    private final int                 port;
    private final Map<String, String> txtRecords;
    private final List<InetAddress>   inetAddresses;

    private BonjourService(Builder builder)
    {
        this.flags = builder.flags;
        this.ifIndex = builder.ifIndex;
        this.serviceName = builder.serviceName;
        this.regType = builder.regType;
        this.domain = builder.domain;
        this.hostname = builder.hostname;
        this.port = builder.port;
        this.txtRecords = Collections.unmodifiableMap(new HashMap<>(builder.txtRecords));

        List<InetAddress> addresses = new ArrayList<>();
        if (builder.inet4Address != null)
        {
            addresses.add(builder.inet4Address);
        }
        if (builder.inet6Address != null)
        {
            addresses.add(builder.inet6Address);
        }
        this.inetAddresses = Collections.unmodifiableList(addresses);
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /** The registration type as browsed, e.g. "_solemwf._tcp.". */
    public String getRegType()
    {
        return regType;
    }

    public int getPort()
    {
        return port;
    }

    /** The TXT records; empty, never null, when there are none. */
    public Map<String, String> getTxtRecords()
    {
        return txtRecords;
    }

    /** The IPv4 address first, then the IPv6 address, for those that were set. */
    public List<InetAddress> getInetAddresses()
    {
        return inetAddresses;
    }

    /**
     * Collects the parts of a {@link BonjourService}.
     */
    public static class Builder
    {
        private final int           flags;
        private final int           ifIndex;
        private final String        serviceName;
        private final String        regType;
        private final String        domain;
        private String              hostname;
        private int                 port;
        private Map<String, String> txtRecords = new HashMap<>();
        private Inet4Address        inet4Address;
        private Inet6Address        inet6Address;

        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain)
        {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        /** Sets the TXT records; null means none. */
        public Builder dnsRecords(Map<String, String> records)
        {
            this.txtRecords = (records != null) ? records : new HashMap<String, String>();
            return this;
        }

        public Builder port(int port)
        {
            this.port = port;
            return this;
        }

        public Builder hostname(String hostname)
        {
            this.hostname = hostname;
            return this;
        }

        public Builder inet4Address(Inet4Address address)
        {
            this.inet4Address = address;
            return this;
        }

        public Builder inet6Address(Inet6Address address)
        {
            this.inet6Address = address;
            return this;
        }

        public BonjourService build()
        {
            return new BonjourService(this);
        }
    }
}
