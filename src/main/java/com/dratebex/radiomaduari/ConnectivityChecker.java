/*
 * Walks the platform's list of network interfaces and returns true at the first one that is up and
 * not loopback; whether that network reaches any server is not checked.
 */
package com.dratebex.radiomaduari;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network. It needs no Context: it looks at the network
 * interfaces themselves.
 */
public class ConnectivityChecker
{
    /**
     * True when a network interface other than loopback is up. An error while listing the
     * interfaces counts as no network.
     */
    public static boolean isConnected()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException ignored)
        {
        }

        return false;
    }
}
