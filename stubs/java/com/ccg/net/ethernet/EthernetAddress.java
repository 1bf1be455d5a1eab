/*
 * Replacement for the Ethernet address library, which no registry serves: the hardware address of
 * the primary network adapter, found with java.net.NetworkInterface. Its native half,
 * libMachineID.so, only loads.
 */
package com.ccg.net.ethernet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class EthernetAddress {
  private final byte[] bytes;

  private EthernetAddress(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The first interface that is up, not loopback and has a 6-byte address; null where none is. */
  public static EthernetAddress getPrimaryAdapter() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        byte[] mac = ni.getHardwareAddress();
        if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length == 6) {
          return new EthernetAddress(mac);
        }
      }
    } catch (SocketException e) {
      System.out.println("error: " + e);
    }
    return null;
  }

  public byte[] getBytes() {
    return bytes.clone();
  }
}
