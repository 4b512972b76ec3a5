/*
 * Finds which proxy the local platform settings apply to a given URL, using ProxySearch with a
 * list of sources that depends on the platform. detectProxy returns the first proxy that is not
 * direct, Proxy.NO_PROXY when every candidate is direct, and null when there is no selector, no
 * candidate or an error.
 */
package com.draralio.agent.services.proxy;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ProxyDetector {

    private static final Logger log = LogManager.getLogger(ProxyDetector.class);

    public Proxy detectProxy(String hostUrl) {
        log.debug("Detecting proxy for: {}", hostUrl);
        try {
            ProxySearch proxySearch = new ProxySearch();
            setProxySearchStrategy(proxySearch);
            ProxySelector selector = proxySearch.getProxySelector();

            if (selector == null) {
                log.warn("No proxy selector found");
                return null;
            }
            // new URI throws on a malformed hostUrl; the catch below handles it, and the method
            // returns null.
            List<Proxy> proxies = selector.select(new URI(hostUrl));
            if (proxies != null && !proxies.isEmpty()) {
                for (Proxy proxy : proxies) {
                    if (!proxy.equals(Proxy.NO_PROXY)) {
                        log.debug("Detected proxy: {} for url {}", proxy, hostUrl);
                        return proxy;
                    }
                }
                // Reached only when every entry was direct, so for example [DIRECT] gives NO_PROXY
                // rather than null.
                return Proxy.NO_PROXY;
            }
        } catch (Exception e) {
            log.error("Failed to detect proxy {}", e.getMessage(), e);
        }
        log.debug("Proxy not detected for: {}", hostUrl);
        return null;
    }

    private void setProxySearchStrategy(ProxySearch proxySearch) {
        // On Windows the Internet Explorer and WPAD sources are added before the common ones; the
        // other four sources are added on every platform.
        if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
            proxySearch.addStrategy(ProxySearch.Strategy.IE);
            proxySearch.addStrategy(ProxySearch.Strategy.WPAD);
        }
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
        proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
    }
}
