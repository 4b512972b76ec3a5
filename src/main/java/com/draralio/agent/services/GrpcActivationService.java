/*
 * Starts an Armeria server that hosts the agent's debugger, recorder and home gRPC services, with
 * gRPC-Web and unframed requests accepted behind a CORS decorator. run() builds the services,
 * binds HTTP and, when a PKCS12 keystore can be loaded from the agent web server, HTTPS too. It
 * then starts the server and parks the calling thread for good. start() and stop() are
 * synchronized and share the server field and the stopped flag, so a stop that arrives first keeps
 * the server from starting. Each completed start or stop writes the debugger-active flag into the
 * agent config and saves it.
 */
package com.draralio.agent.services;

import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.TlsKeyPair;
import com.linecorp.armeria.common.grpc.GrpcSerializationFormats;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.cors.CorsService;
import com.linecorp.armeria.server.grpc.GrpcService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.grpc.AgentHomeService;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.utils.AgentStartupDialog;
import com.draralio.agent.utils.NetworkReachabilityService;
import com.draralio.agent.ws.server.AgentWebServer;
import com.draralio.testengine.desktop.grpc.client.DesktopStepRecorderClient;
import com.draralio.testengine.desktop.grpc.client.WindowsElementRecorderGrpcClient;
import com.draralio.testengine.desktop.grpc.server.DesktopStepRecorderDrifterEventService;
import com.draralio.testengine.desktop.grpc.server.WindowsElementRecorderDrifterEventService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventService;
import com.draralio.testengine.service.debugger.grpc.DebuggerNotificationService;
import com.draralio.testengine.service.debugger.grpc.RecorderControlService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Meant to run on its own thread: run() does not return while the server is up, because
 * blockUntilShutdown joins the current thread.
 */
@Component
public class GrpcActivationService implements Runnable {

  private static final Logger log = LogManager.getLogger(GrpcActivationService.class);
  private final AgentConfig agentConfig;
  private final AgentWebServer agentWebServer;
  private final AgentUpgradeService upgradeService;
  private final WindowsElementRecorderGrpcClient elementRecorderGrpcClient;
  private final NetworkReachabilityService networkReachabilityService;
  private final DesktopStepRecorderClient desktopStepRecorderClient;
  private final CFTDownloadService cftDownloadService;
  /**
   * Set by initializeServer and cleared by start() when a stop came first; stop() and
   * blockUntilShutdown both treat null as no server.
   */
  private Server server;
  /**
   * Only ever set to true, so once stop() has run this instance will not start a server again.
   */
  private boolean stopped;

  /**
   * Each collaborator is looked up by type from the Spring context, so a missing bean makes
   * construction fail.
   */
  public GrpcActivationService(ApplicationContext context) {
    this.agentConfig = context.getBean(AgentConfig.class);
    this.agentWebServer = context.getBean(AgentWebServer.class);
    this.upgradeService = context.getBean(AgentUpgradeService.class);
    this.elementRecorderGrpcClient = context.getBean(WindowsElementRecorderGrpcClient.class);
    this.networkReachabilityService = context.getBean(NetworkReachabilityService.class);
    this.desktopStepRecorderClient = context.getBean(DesktopStepRecorderClient.class);
    this.cftDownloadService = context.getBean(CFTDownloadService.class);
  }

  private void initializeServer() {
    // The blocking task executor runs service methods off the event loop, and unframed requests
    // let clients post plain protobuf without gRPC framing. The two web formats add gRPC-Web in
    // binary and base64 text form for browser callers.
    GrpcService grpcService = GrpcService.builder()
        .addService(new DebuggerNotificationService())
        .addService(new DebuggerEventService())
        .addService(new AgentHomeService(
            agentConfig,
            agentWebServer,
            upgradeService,
            networkReachabilityService,
            cftDownloadService
        ))
        .addService(new WindowsElementRecorderDrifterEventService(elementRecorderGrpcClient))
        .addService(new DesktopStepRecorderDrifterEventService(desktopStepRecorderClient))
        .addService(new RecorderControlService())
        .useBlockingTaskExecutor(true)
        .enableUnframedRequests(true)
        .supportedSerializationFormats(
            GrpcSerializationFormats.PROTO,
            GrpcSerializationFormats.PROTO_WEB,
            GrpcSerializationFormats.PROTO_WEB_TEXT
        )
        .build();

    this.server = buildServer(grpcService);
  }

  private Server buildServer(GrpcService grpcService) {
    ServerBuilder serverBuilder = Server.builder();

    // Configure HTTP, plus HTTPS when a certificate is available
    configureTransport(serverBuilder);

    // The origin regex accepts http or https on the fixed host or any subdomain of it, with
    // nothing after the host. An origin that carries a port or extra path is therefore refused.
    // allowCredentials needs a specific matched origin, which the regex supplies.
    return serverBuilder
        .service(grpcService,
            CorsService.builderForOriginRegex("^https?://(.+\\.)*app-host\\.example$")
                .allowRequestMethods(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS)
                .allowRequestHeaders(
                    "Content-Type",
                    "X-Grpc-Web",
                    "X-User-Agent",
                    "Grpc-Timeout",
                    "Connect-Protocol-Version",
                    "Connect-Timeout-Ms",
                    "Authorization",
                    "X-Grpc-Status",
                    "X-Grpc-Message",
                    "X-Grpc-Encoding",
                    "X-Grpc-Accept-Encoding")
                .exposeHeaders(
                    "Grpc-Status",
                    "Grpc-Message",
                    "Grpc-Encoding",
                    "Grpc-Accept-Encoding",
                    "X-Grpc-Web")
                .allowCredentials()
                .newDecorator()
        )
        .build();
  }

  private void configureTransport(ServerBuilder serverBuilder) {
    int httpPort = this.agentConfig.getDebuggerPort();
    int httpsPort = this.agentConfig.getDebuggerHttpsPort();

    try {
      // Fetch certificate and key from AgentWebServer
      agentWebServer.fetchWebServerCertificate();
      byte[] certBytes = agentWebServer.getCertificate();
      byte[] keyBytes = agentWebServer.getKey();

      if (certBytes == null || keyBytes == null) {
        // Fallback to HTTP if certificates not available
        serverBuilder.http(httpPort);
        log.warn("TLS certificate not available, gRPC server will use HTTP-only on port {}", httpPort);
        return;
      }

      // The certificate bytes are read as a whole PKCS12 store, and the key bytes are used only as
      // its password, decoded as UTF-8 text.
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      String keyPassword = new String(keyBytes, StandardCharsets.UTF_8);

      keyStore.load(new ByteArrayInputStream(certBytes), keyPassword.toCharArray());

      // Only the first alias is used; an empty store makes nextElement throw, which lands in the
      // catch below and leaves HTTP only.
      String alias = keyStore.aliases().nextElement();
      PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
      // Made before any port is added: an alias without a private key throws here and falls back
      // to HTTP only.
      TlsKeyPair tlsKeyPair = TlsKeyPair.of(privateKey, cert);

      // Configure both HTTP and HTTPS
      serverBuilder.http(httpPort);
      // HTTPS is bound to its own port beside HTTP, so both stay open with the same key pair.
      serverBuilder.https(httpsPort);
      serverBuilder.tls(tlsKeyPair);
      log.info("gRPC server configured: HTTP on port {}, HTTPS on port {}", httpPort, httpsPort);

    } catch (Exception e) {
      // Fallback to HTTP
      serverBuilder.http(httpPort);
      // Any failure while loading the store, reading the entry or casting it ends here, and the
      // server keeps plain HTTP.
      log.warn("Failed to configure HTTPS for gRPC server, falling back to HTTP: {}", e.getMessage());
    }
  }

  @Override
  public void run() {
    // Errors are only logged, so the thread ends quietly; markCompleted in start() is reached only
    // on success.
    try {
      AgentStartupDialog.markInProgress("gRPCStartup");
      log.debug("Initializing and starting gRPC server...");
      initializeServer();
      start();
      blockUntilShutdown();
    } catch (Exception e) {
      log.error("Failed to start gRPC server: {}", e.getMessage(), e);
    }
  }

  /**
   * Synchronized with stop(), so a stop cannot slip in between the flag check and the start.
   */
  private synchronized void start() {
    if (stopped) {
      // stop() came while the server was being built: it is not started, and run() ends here.
      this.server = null;
      return;
    }
    // join waits until the ports are bound; a bind failure is thrown from here and logged by
    // run().
    this.server.start().join();
    AgentStartupDialog.markCompleted("gRPCStartup");
    log.info("gRPC server started: HTTP on {}, HTTPS on {}", 
        this.agentConfig.getDebuggerPort(), 
        this.agentConfig.getDebuggerHttpsPort());
    saveAgentProperties("true");
  }

  /**
   * Safe to call before run(); with no server built it only keeps run() from starting one, and the
   * saved flag is left unchanged.
   */
  public synchronized void stop() throws Exception {
    stopped = true;
    if (this.server != null) {
      // Waits for shutdown to finish before the saved flag is set to "false".
      this.server.stop().join();
      log.debug("gRPC server stopped");
      saveAgentProperties("false");
    }
  }

  /**
   * Registers a JVM shutdown hook to close the server, then joins the current thread, which
   * returns only if the thread is interrupted. With no server, as after an early stop, it returns
   * at once and run() ends.
   */
  public void blockUntilShutdown() throws InterruptedException {
    if (this.server != null) {
      this.server.closeOnJvmShutdown();
      Thread.currentThread().join();
    }
  }
  /**
   * Besides the active flag, fills isActive from registered when only the latter is set:
   * registered true and isActive null gives "true". Save failures are logged, not thrown.
   */
  private void saveAgentProperties(String debuggerServerActive) {
    log.debug("Setting debugger agent properties");
    try {
      agentConfig.setDebuggerServerActive(debuggerServerActive);
      if (agentConfig.getIsActive() == null && agentConfig.getRegistered() != null) {
        agentConfig.setIsActive(String.valueOf(agentConfig.getRegistered()));
      }
      this.agentConfig.saveConfig();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }
}
