/*
 * Supplies host and operating-system details. The hostname and IP address are resolved once in the
 * static initializer and then served from constants, so later changes to the environment or
 * network are not seen. The OS helpers read Commons Lang SystemUtils flags and map them to an
 * enum, a display version or a platform token.
 */
package com.draralio.agent.utils;

import com.draralio.agent.constants.SystemOs;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemUtil {

  private static final Logger log = LogManager.getLogger(SystemUtil.class);

  /** Hostname resolved once at class-load. */
  private static final String COMPUTER_NAME;

  /** IP address resolved once at class-load. */
  private static final String IP_ADDRESS;

  static {
    // Runs before any static method of the class returns, so the first use of the class pays for
    // both lookups.
    COMPUTER_NAME = resolveComputerName();
    IP_ADDRESS = resolveIpAddress();
  }

  private SystemUtil() {}

  /** Hostname resolved once (never per-call). */
  public static String getComputerName() {
    return COMPUTER_NAME;
  }

  /** Local IP address resolved once at class-load. */
  public static String getIpAddress() {
    return IP_ADDRESS;
  }

  private static String resolveIpAddress() {
    return NetworkUtil.getCurrentIpAddress();
  }

  /**
   * Returns the empty string rather than null when nothing usable is found or the lookup throws,
   * so callers need no null check.
   */
  private static String resolveComputerName() {
    // Prefer environment variables, then fall back to the local host name
    try {
      String envHost = System.getenv("HOSTNAME");
      if (StringUtils.isNotBlank(envHost)) {
        return envHost;
      }
      String winHost = System.getenv("COMPUTERNAME");
      if (StringUtils.isNotBlank(winHost)) {
        return winHost;
      }
      InetAddress localHost = InetAddress.getLocalHost();
      String host = localHost.getHostName();
      if (!StringUtils.isNotBlank(host)) {
        return "";
      }
      return host;
    } catch (Exception e) {
      log.warn("Failed to resolve hostname once at startup", e);
      return "";
    }
  }

  /**
   * Returns null for any OS other than Windows, macOS or Linux, so callers must handle a missing
   * value.
   */
  public static SystemOs getSystemOsType() {
    if (SystemUtils.IS_OS_WINDOWS) {
      return SystemOs.WINDOWS;
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      return SystemOs.MACOSX;
    } else if (SystemUtils.IS_OS_LINUX) {
      return SystemOs.LINUX;
    }
    return null;
  }

  /**
   * Maps raw Windows kernel versions to product names: 6.1 gives 7, 6.3 gives 8.1, and 10.0 gives
   * 11 only when the OS name starts with Windows 11, otherwise 10. On macOS, 10.16 becomes 11.0.
   * Other values, including blank or null versions, are returned unchanged.
   */
  public static String getOsVersion() {
    String osVersion = SystemUtils.OS_VERSION;
    log.debug("Default OS Version - " + osVersion);
    if (StringUtils.isNotBlank(osVersion)) {
      if (SystemUtils.IS_OS_WINDOWS) {
        if (osVersion.startsWith("6.1")) {
          osVersion = "7";
        } else if (osVersion.startsWith("6.2")) {
          osVersion = "8";
        } else if (osVersion.startsWith("6.3")) {
          osVersion = "8.1";
        } else if (osVersion.startsWith("10.0")) {
          if (SystemUtils.OS_NAME.startsWith("Windows 11")) {
            osVersion = "11";
          } else {
            osVersion = "10";
          }
        }
      } else if (SystemUtils.IS_OS_MAC_OSX) {
        if (osVersion.startsWith("10.16")) {
          osVersion = "11.0";
        }
      }
    }
    log.debug("Derived OS Version - " + osVersion);
    return osVersion;
  }

  /**
   * Windows and Linux always map to a 64-bit token regardless of the reported architecture; only
   * macOS distinguishes ARM.
   */
  public static String getOsName() {
    if (SystemUtils.IS_OS_MAC_OSX) {
      // For macOS, check architecture: aarch64 or arm64 indicates ARM Mac
      if ("aarch64".equalsIgnoreCase(SystemUtils.OS_ARCH)
          || "arm64".equalsIgnoreCase(SystemUtils.OS_ARCH)) {
        return "mac-arm64";
      }
      // Default to x64 for any other architecture (x86_64, amd64, x86, etc.)
      return "mac-x64";
    } else if (SystemUtils.IS_OS_WINDOWS) {
      return "win64";
    } else if (SystemUtils.IS_OS_LINUX) {
      return "linux64";
    }
    log.warn(
        "Unsupported operating system: {} on architecture: {}",
        SystemUtils.OS_NAME,
        SystemUtils.OS_ARCH);
    return "unknown";
  }
}
