/*
 * Turns a POA or DVA address into the host name to write into its config. It warns on stderr when
 * that name is not in DNS format, since certificate verification by name may then fail. If the
 * lookup fails, the input is returned unchanged.
 */
package com.norberen.gw;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPAddressUtils {

  public static String getHostNameFromIPAddress(String ipAddress, boolean isPOA) {
    String hostname = ipAddress;
    // The label also forms the file name shown in the messages, poas.conf or dvas.conf.
    String server = (isPOA ? "POA" : "DVA");
    
    try {
      // For a literal IP, getHostName does a reverse lookup and returns the IP text when that
      // fails, which isIpv4Address then flags as not DNS format.
      InetAddress addr = InetAddress.getByName(ipAddress);
      String host = addr.getHostName();
      if (host != null && host.length() > 0) {
        hostname = host;
      }

      boolean isDNSAddrFormat = false;
      // Any IPv6 result is treated as not DNS format, so it always gets the warning.
      if(addr instanceof Inet6Address) {
        isDNSAddrFormat = false; 
      } else if (addr instanceof Inet4Address) {
        // an IPv4 host name is in DNS format when it is not a dotted IPv4 address
        boolean isIPV4 = isIpv4Address(hostname);
        isDNSAddrFormat = !(isIPV4);
      }
      if (!isDNSAddrFormat) {
        // hostname is not in DNS format, so certificate verification by name may fail
        System.err.println("ERROR: " + server + " [" + ipAddress + "] has hostname [" + hostname + "]. " +
                "Please update the hostname in " + server.toLowerCase() + "s.conf file that matches with the subject alternative name in the SSL certificate. " +
                "Otherwise, this server's SSL certificate verification may fail and cause disruption to the users.");
      }
    }
    catch (UnknownHostException e) {
      System.err.println("ERROR: " + server + " [" + ipAddress + "] has hostname [" + hostname + "] which may be an unknown host. " +
              "Please update the hostname in " + server.toLowerCase() + "s.conf file that matches with the subject alternative name in the SSL certificate. " +
              "Otherwise, this server's SSL certificate verification may fail and cause disruption to the users.");
    }
    
    return hostname;
  }
  
  public static boolean isIpv4Address(String hostname) {
    // crude IP address identification
    
    String[] ipSections = hostname.split("\\.");
    if (ipSections.length != 4) {
      return false;
    }
    for (String ipSection: ipSections) {
      try {
        int num = Integer.parseInt(ipSection);
        if (num < 0 || num > 255) {
          return false;
        }
      }
      catch (NumberFormatException e) {
        return false;
      }
    }
    
    return true;
  }
  
}
