/*
 * Replaces the JVM's default TLS trust with an operating-system trust store when delegation is
 * switched on. The store type comes from a given argument, or else from the OS: the Windows root
 * store, the macOS keychain, and none elsewhere. The store is loaded, wrapped in a
 * default-algorithm TrustManagerFactory, and installed as the default SSLContext and
 * HttpsURLConnection socket factory. Failures are logged, not thrown.
 */
package com.draralio.agent.services;

import com.draralio.agent.arguments.SystemArgumentsService;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Service;

/**
 * With TS_DELEGATE_SSL_VALIDATION=true, server certificates are checked against the operating
 * system's trust store (where a company's proxy CA is usually installed) instead of the JVM's.
 */
@Log4j2
@Service
public class SSLValidationDelegationService {

  public void delegate() {
    if (!SystemArgumentsService.getTsDelegateSSLValidation()) {
      return;
    }
    String storeType = SystemArgumentsService.getSslTrustStoreType();
    if (storeType == null) {
      storeType = SystemUtils.IS_OS_WINDOWS ? "Windows-ROOT" : SystemUtils.IS_OS_MAC ? "KeychainStore" : null;
    }
    if (storeType == null) {
      log.info("No operating system trust store to delegate to; the JVM trust store stays in use");
      return;
    }
    try {
      KeyStore trustStore = KeyStore.getInstance(storeType);
      // A null stream and password suit these OS-backed store types, which read their entries from
      // the system rather than from a file.
      trustStore.load(null, null);
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trustStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, factory.getTrustManagers(), null);
      System.setProperty("javax.net.ssl.trustStoreType", storeType);
      SSLContext.setDefault(context);
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      log.info("SSL validation delegated to the {} trust store", storeType);
    } catch (Exception e) {
      log.error("Could not delegate SSL validation to {}: {}", storeType, e.getMessage(), e);
    }
  }
}
