/*
 * Reads agent settings straight from JVM system properties on every call, with no caching, so a
 * value set later through System.setProperty is seen by the next read. Text getters return the raw
 * property, and flag getters turn it into a boolean.
 */
package com.draralio.agent.arguments;

import org.springframework.stereotype.Service;

@Service
public class SystemArgumentsService {
  /**
   * Null when TS_DATA_DIR is unset; argument syncing then skips its work, and the upgrade
   * arguments fall back to a default data path.
   */
  public static String getTsDataDir() {
    return System.getProperty("TS_DATA_DIR");
  }

  /**
   * Boolean.getBoolean yields true only for the text true in any letter case, so an absent, empty
   * or other value reads as false.
   */
  public static boolean getIsHeadless() {
    return Boolean.getBoolean("TS_IS_HEADLESS");
  }

  public static boolean getIsDocker() {
    return Boolean.getBoolean("TS_IS_DOCKER");
  }

  /**
   * The proxy getters return null when unset, which the upgrade argument builders take as a reason
   * to leave that option out.
   */
  public static String getHttpProxyHost() {
    return System.getProperty("http.proxyHost");
  }

  public static String getHttpProxyPort() {
    return System.getProperty("http.proxyPort");
  }

  public static String getHttpProxyUsername() {
    return System.getProperty("http.proxyUser");
  }

  public static String getHttpProxyPassword() {
    return System.getProperty("http.proxyPassword");
  }

  public static String getHttpsProxyHost() {
    return System.getProperty("https.proxyHost");
  }

  public static String getHttpsProxyPort() {
    return System.getProperty("https.proxyPort");
  }

  public static String getHttpsProxyUsername() {
    return System.getProperty("https.proxyUser");
  }

  public static String getHttpsProxyPassword() {
    return System.getProperty("https.proxyPassword");
  }

  public static boolean getUseTsSystemProxy() {
    return Boolean.getBoolean("TS_USE_SYSTEM_PROXY");
  }

  public static boolean getUseJavaSystemProxy() {
    return Boolean.getBoolean("java.net.useSystemProxies");
  }

  public static boolean getUseTsAutoDetectProxy() {
    return Boolean.getBoolean("TS_AUTO_DETECT_PROXY");
  }

  public static boolean getIsMobileDisabled() {
    return Boolean.getBoolean("TS_IS_MOBILE_DISABLED");
  }

  public static boolean getTsDelegateSSLValidation() {
    return Boolean.getBoolean("TS_DELEGATE_SSL_VALIDATION");
  }

  public static String getSslTrustStoreType() {
    return System.getProperty("javax.net.ssl.trustStoreType");
  }
}
