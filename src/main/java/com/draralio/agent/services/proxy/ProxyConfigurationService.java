/*
 * Looks up the proxy that the platform settings give for the agent's server URL and copies its
 * host and port into the JVM's HTTP and HTTPS proxy system properties. autoDetectProxy is the only
 * public method: it checks an opt-in flag, asks ProxyDetector for a proxy, then passes the result
 * to configureProxySystemProperties. Exceptions from detection or configuration are logged and
 * swallowed, so the caller never sees them.
 */
package com.draralio.agent.services.proxy;

import com.draralio.agent.config.AgentConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxyConfigurationService {

    private static final Logger log = LogManager.getLogger(ProxyConfigurationService.class);

    private final AgentConfig agentConfig;
    private final ProxyDetector proxyDetector;

    public void autoDetectProxy() {
        if (!canAutoDetectProxy()) {
            log.debug("Proxy detection flag is not enabled.");
            return;
        }
        try {
            Proxy proxy = proxyDetector.detectProxy(agentConfig.getServerUrl());
            configureProxySystemProperties(proxy);
        } catch (Exception e) {
            log.error("Failed to configure proxy {}", e.getMessage(), e);
        }
    }

    private boolean canAutoDetectProxy() {
        // Boolean.getBoolean reads a JVM system property, not an environment variable; it is true
        // only when TS_AUTO_DETECT_PROXY is set to "true" in any letter case, so detection is off
        // when the property is absent.
        return Boolean.getBoolean("TS_AUTO_DETECT_PROXY");
    }

    private void configureProxySystemProperties(Proxy proxy) {
        // A null result (nothing found or detection failed) and a direct connection are handled
        // the same way: only the two use-system-proxies flags are set, and no host or port is
        // written.
        if (proxy == null || proxy == Proxy.NO_PROXY) {
            log.debug("No proxy detected.");
            System.setProperty("java.net.useSystemProxies", "true");
            System.setProperty("TS_USE_SYSTEM_PROXY", "true");
            return;
        }

        // Only a socket address has a host and port, so any other address type leaves every
        // property untouched; one host and port serve both HTTP and HTTPS.
        if (proxy.address() instanceof InetSocketAddress address) {
            log.debug("Setting proxy system properties to {}", proxy);
            String host = address.getHostString();
            int port = address.getPort();

            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", String.valueOf(port));

            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(port));

            System.setProperty("java.net.useSystemProxies", "true");
            System.setProperty("TS_USE_SYSTEM_PROXY", "true");
            log.debug("Completed setting proxy system properties to {}", proxy);
        }
    }

    @Autowired
    public ProxyConfigurationService(final AgentConfig agentConfig,
                                     final ProxyDetector proxyDetector) {
        this.agentConfig = agentConfig;
        this.proxyDetector = proxyDetector;
    }
}
