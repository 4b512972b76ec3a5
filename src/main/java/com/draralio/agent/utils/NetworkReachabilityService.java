/*
 * Decides whether a URL answers an HTTP HEAD request and, when it does not, returns a short error
 * category. checkUrlReachable makes the first attempt through the injected client; a host-connect
 * failure hands the URL to checkUrlReachableViaProxy, which calls the proxy service's
 * auto-detection and retries the same client. Any other failure, in either path, is classified by
 * classifyError and followed by a standalone HttpURLConnection probe whose outcome is only logged
 * and never changes the returned value.
 */
package com.draralio.agent.utils;

import com.draralio.agent.http.HttpClient;
import com.draralio.agent.services.proxy.ProxyConfigurationService;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkReachabilityService {

  private static final Logger log = LogManager.getLogger(NetworkReachabilityService.class);

  private final HttpClient httpClient;
  private final ProxyConfigurationService proxyConfigurationService;

  /**
   * Step 1: Try checking URL reachability using the HTTP client. Returns null when reachable,
   * otherwise an error type.
   */
  public String checkUrlReachable(String url) {
    log.debug("Checking reachability for URL: {}", url);
    try {
      httpClient.head(url);
      log.debug("URL is reachable via Default HttpClient: {}", url);
      return null; // Success
    } catch (HttpHostConnectException ex) {
      log.debug("Encountered HttpHostConnectException while checking reachability for URL: {}", url);
      return checkUrlReachableViaProxy(url);
    } catch (Exception e) {
      String errorType = classifyError(e);
      log.warn("URL {} not reachable via Default HttpClient [{}]: {}", url, errorType, e.getMessage(), e);

      debugHttpURLConnection(url);
      return errorType;
    }
  }

  /**
   * Step 2: Fallback check with the same HTTP client after auto-detecting proxy settings.
   */
  public String checkUrlReachableViaProxy(String url) {
    log.debug("Checking reachability for URL with proxy settings: {}", url);
    try {
      // Auto-detect proxy settings
      proxyConfigurationService.autoDetectProxy();
      // Check reachability again using the Default HttpClient
      httpClient.head(url);
      log.debug("URL is reachable via Default HttpClient with proxy settings: {}", url);
      return null; // Success
    } catch (Exception e) {
      String errorType = classifyError(e);
      log.debug("URL {} not reachable via Default HttpClient [{}]: {}", url, errorType, e.getMessage(),
          e);

      debugHttpURLConnection(url);
      return errorType;
    }
  }

  /**
   * Diagnostic only: opens a plain JDK connection with 30-second connect and read timeouts and
   * logs the status code. Any status, including error codes, is logged as success, and malformed
   * URLs or I/O failures are caught and logged.
   */
  private void debugHttpURLConnection(String url) {
    log.info("Attempting fallback URL check via HttpURLConnection: {}", url);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setRequestMethod("HEAD");
      int responseCode = connection.getResponseCode();
      log.debug("HttpURLConnection succeeded with response code {} for URL: {}", responseCode, url);
    } catch (Exception e) {
      log.warn("Fallback HttpURLConnection failed for URL [{}]: {}", url, e.getMessage(), e);
    }
  }

  /**
   * Message text is checked before the exception type, so an UnknownHostException whose message
   * mentions a proxy is reported as PROXY. For example, the message 'Unable to tunnel through
   * proxy' gives PROXY, a bare UnknownHostException gives UNKNOWN and a timeout gives ERROR; a
   * null message is treated as empty.
   */
  private String classifyError(Exception e) {
    String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
    if (message.contains("proxy") || message.contains("tunnel")) {
      return "PROXY";
    } else if (e instanceof UnknownHostException) {
      return "UNKNOWN";
    }
    return "ERROR";
  }

  @Autowired
  public NetworkReachabilityService(
      final HttpClient httpClient,
      final ProxyConfigurationService proxyConfigurationService) {
    this.httpClient = httpClient;
    this.proxyConfigurationService = proxyConfigurationService;
  }
}
