package com.draralio.agent.http;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Every client of the agent goes through here, so the proxy (http(s).proxyHost, proxyPort,
 * proxyUser, proxyPassword, http.nonProxyHosts) and trust settings that start-up puts in the
 * system properties apply to it.
 */
public class DraralioHttpClientBuilder {
  private DraralioHttpClientBuilder() {
  }

  public static HttpClientBuilder createHttpClientBuilder(RequestConfig requestConfig) {
    // useSystemProperties is what reads the proxy and trust properties; without it they are
    // ignored.
    return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(requestConfig);
  }
}
