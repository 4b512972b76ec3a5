/*
 * Static network helpers: the machine's first usable IPv4 address, a check whether a TCP port is
 * free, and allocation of a free port.
 */
package com.draralio.agent.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class NetworkUtil {
  private NetworkUtil() {
  }

  /**
   * The IPv4 address of the first interface that is up and not a loopback; the local host
   * address where there is none.
   */
  public static String getCurrentIpAddress() {
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Down, loopback and virtual interfaces are skipped. The first IPv4 address wins, in the
        // order the interfaces are listed, so interfaces with only IPv6 addresses are passed over.
        if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) {
          continue;
        }
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
          if (address instanceof Inet4Address) {
            return address.getHostAddress();
          }
        }
      }
      // Reached when no interface qualifies; the local host may itself resolve to a loopback
      // address.
      return InetAddress.getLocalHost().getHostAddress();
    } catch (IOException e) {
      log.debug("Could not read the network interfaces: {}", e.getMessage());
      // A failure to read interfaces still gives an address, the loopback one, rather than an
      // error.
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }

  public static boolean isPortFree(int port) {
    // Binding succeeds only if no other socket holds the port; the socket is closed on return,
    // freeing the port again.
    try (ServerSocket socket = new ServerSocket(port)) {
      socket.setReuseAddress(true);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static int getFreePort(int preferred) throws IOException {
    // Falls back to any free port when the preferred one is taken.
    return isPortFree(preferred) ? preferred : getFreePort();
  }

  public static int getFreePort() throws IOException {
    // Port 0 lets the OS choose a free port; its number is read before the socket closes.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
