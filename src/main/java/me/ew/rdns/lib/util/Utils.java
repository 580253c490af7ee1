/*
 * Static checks for IPv4 or IPv6 address literals, delegating to MiniDNS's InetAddressUtil.
 */
package me.ew.rdns.lib.util;

import org.minidns.util.InetAddressUtil;

public class Utils {

    public static boolean isIpV4(String name) {
        return InetAddressUtil.isIpV4Address(name);
    }

    public static boolean isIpV6(String name) {
        return InetAddressUtil.isIpV6Address(name);
    }
}
