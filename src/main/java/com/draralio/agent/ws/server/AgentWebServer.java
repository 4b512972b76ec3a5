package com.draralio.agent.ws.server;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentWebServerConfigDTO;
import com.draralio.agent.services.AgentWebServerService;
import com.draralio.agent.utils.SystemUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.boot.jetty.JettyWebServer;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The agent's local web server: Spring's Jetty serves the HTTP port from the start, and the HTTPS
 * port is opened on it once the server has issued this agent a certificate.
 */
@Log4j2
@Component
@RequiredArgsConstructor
public class AgentWebServer {
  private final AgentConfig agentConfig;
  private final AgentWebServerService agentWebServerService;
  private final ApplicationContext applicationContext;

  @Getter
  private byte[] certificate;
  @Getter
  private byte[] key;
  private ServerConnector httpsConnector;

  public void fetchWebServerCertificate() throws Exception {
    AgentWebServerConfigDTO config = agentWebServerService.getWebServerCertificate();
    certificate = config.getCertificate();
    key = config.getKey();
  }

  public int getDefaultHttpPort() {
    return agentConfig.getHttpPort();
  }

  public int getDefaultHttpsPort() {
    return agentConfig.getHttpsPort();
  }

  // The server's registration page registers the agent it is handed by calling that agent back.
  public String getAgentRegistrationHttpsUrl() {
    return registrationUrl("https://" + SystemUtil.getComputerName() + ":" + getDefaultHttpsPort());
  }

  public String getAgentRegistrationHttpUrl() {
    return registrationUrl("http://localhost:" + getDefaultHttpPort());
  }

  private String registrationUrl(String agentUrl) {
    return agentConfig.getServerUrl() + "/ui/agents/register?agentUrl="
        + URLEncoder.encode(agentUrl, StandardCharsets.UTF_8);
  }

  /**
   * Without a certificate the agent goes on with HTTP only; a failure here never stops start-up.
   */
  public synchronized void startWebServerConnectors() {
    // After a connector has opened, later calls return at once. A failed attempt leaves this null,
    // so the next call tries again.
    if (httpsConnector != null) {
      return;
    }
    try {
      // The certificate is fetched only when one of the pair is missing. A fetched pair is kept
      // for later calls.
      if (certificate == null || key == null) {
        fetchWebServerCertificate();
      }
      // The key bytes, read as UTF-8, are the password of the PKCS12 keystore that the certificate
      // bytes hold.
      String password = new String(key, StandardCharsets.UTF_8);
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(new ByteArrayInputStream(certificate), password.toCharArray());

      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setKeyStore(keyStore);
      sslContextFactory.setKeyStorePassword(password);
      HttpConfiguration httpsConfig = new HttpConfiguration();
      // Callers reach the agent as localhost or by host name, not only by the certificate's name.
      httpsConfig.addCustomizer(new SecureRequestCustomizer(false));

      // This works only under Spring's Jetty servlet context. Any other web server makes a cast
      // throw, and the catch below logs it.
      Server server = ((JettyWebServer) ((WebServerApplicationContext) applicationContext).getWebServer()).getServer();
      ServerConnector connector = new ServerConnector(server,
          new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(httpsConfig));
      connector.setPort(getDefaultHttpsPort());
      server.addConnector(connector);
      connector.start();
      // This is set only after the port has started, so a connector that fails to bind never
      // counts as open.
      httpsConnector = connector;
      log.info("Agent web server listening for HTTPS on port {}", getDefaultHttpsPort());
    } catch (Exception e) {
      log.warn("HTTPS port not opened, the agent serves HTTP on port {} only: {}", getDefaultHttpPort(), e.getMessage());
    }
  }
}
