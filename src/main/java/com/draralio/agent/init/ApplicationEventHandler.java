/*
 * Drives the agent's start-up and shutdown around the Spring application context, pulling nearly
 * every collaborator from the context with getBean. handleStartEvent runs early setup and the
 * pre-checks, and postAppContextReadyActions then brings services up in a fixed order. Hybrid
 * agents get the full desktop start-up: browser agent, dialogs, web connectors, mobile and Windows
 * servers, and downloads. Other agent types get only the test-engine configuration, the headless
 * flag, the upload pools, activation and the start message. handleShutdownEvent tears down the
 * long-lived parts, closing upload pools under the same names used to create them. The only field,
 * the iOS listener executor, links start-up to shutdown.
 */
package com.draralio.agent.init;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.arguments.SystemArgumentsSyncService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.config.ApplicationConfig;
import com.draralio.agent.config.AssetConfig;
import com.draralio.agent.constants.AgentType;
import com.draralio.agent.dto.AgentWebServerConfigDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.initchecks.InitCheckErrorEvent;
import com.draralio.agent.initchecks.InitCheckExecutor;
import com.draralio.agent.initchecks.PreCheck;
import com.draralio.agent.initchecks.checks.prechecks.LogFolderPermissionInitCheck;
import com.draralio.agent.initchecks.checks.prechecks.PortsInitCheck;
import com.draralio.agent.mobile.AppiumServer;
import com.draralio.agent.mobile.android.AdbBridge;
import com.draralio.agent.mobile.android.AndroidDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceListener;
import com.draralio.agent.schedulers.AnalyticsUploadScheduler;
import com.draralio.agent.services.AccessibilityTestExtensionDownloadService;
import com.draralio.agent.services.AgentActivationService;
import com.draralio.agent.services.AgentBrowserService;
import com.draralio.agent.services.AgentService;
import com.draralio.agent.services.AgentWebServerService;
import com.draralio.agent.services.AttoBrowserAgentDownloadService;
import com.draralio.agent.services.AttoBrowserAgentServer;
import com.draralio.agent.services.CFTDownloadService;
import com.draralio.agent.services.GrpcActivationService;
import com.draralio.agent.services.RecorderDownloadService;
import com.draralio.agent.services.SSLValidationDelegationService;
import com.draralio.agent.services.WinTestAutomatorDownloadService;
import com.draralio.agent.services.WindowsUftSyncService;
import com.draralio.agent.services.proxy.ProxyConfigurationService;
import com.draralio.agent.utils.AgentStartupDialog;
import com.draralio.agent.utils.BrowserUtil;
import com.draralio.agent.utils.NetworkReachabilityService;
import com.draralio.agent.utils.PathUtil;
import com.draralio.agent.windows.WinAppDriverServer;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.agent.windows.WinTestAutomationServer;
import com.draralio.agent.ws.server.AgentWebServer;
import com.draralio.testengine.TestEngineConfig;
import com.draralio.testengine.thread.ThreadPoolManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.jetty.servlet.JettyServletWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationContext;

/**
 * Start-up and shutdown must run on the same instance, because the executor created in
 * startIOSDeviceListener is only reachable through this instance's field.
 */
public class ApplicationEventHandler {
  private static final Logger log = LogManager.getLogger(ApplicationEventHandler.class);
  // Polls for iOS devices until shutdown interrupts it.
  private ExecutorService iosDeviceListenerExecutor;

  /**
   * Any exception from the steps below is logged and swallowed, so application start-up continues
   * even when paths or pre-checks fail.
   */
  public void handleStartEvent() {
    log.debug("Post App Context Initialized Actions Started");
    try{
      // This JDK property lets certificate path building fetch missing intermediate CA
      // certificates from the Authority Information Access URLs in a certificate. It is set here,
      // before later steps open TLS connections.
      System.setProperty("com.sun.security.enableAIAcaIssuers","true");
      // Paths and pre-checks share one try block, so if path resolution throws, the pre-checks are
      // skipped for this start.
      PathUtil.getInstance().setPathsFromContext();
      handlePreInitChecks();
    }catch(Exception e){
      log.error(e.getMessage(),e);
    }
    log.debug("Post App Context Initialized Actions Finished");
  }

  private void handlePreInitChecks() {
    // These pre-checks are built directly. The post-checks in startInitChecksDialog come from the
    // context's InitCheckExecutor bean instead.
    PreCheck[] preChecks = new PreCheck[]{
      new LogFolderPermissionInitCheck(),
      new PortsInitCheck()
    };
    InitCheckExecutor initCheckExecutor = new InitCheckExecutor(preChecks, new InitCheckErrorEvent());
    log.debug("Starting PreChecks");
    initCheckExecutor.preChecksRun();
  }

  /**
   * Teardown order is browser agent, iOS listener, Android status, server-side agent status,
   * running executions, gRPC, upload pools, then analytics. The getBean calls sit outside any try
   * block, so an exception from one of them ends this method before the later steps run.
   */
  public void handleShutdownEvent(ApplicationContext applicationContext) {
    log.debug("Post App Context Destroyed Actions Started");
    //Stop running atto browser agent,if any.
    AgentConfig agentConfig = applicationContext.getBean(AgentConfig.class);
    if(AgentType.HYBRID == agentConfig.getAgentType()) {
      stopAttoBrowserAgent(applicationContext);
    }
    // The field stays null when the iOS listener was never started, for example on a non-hybrid
    // agent or with mobile disabled. shutdownNow interrupts the running listener task.
    if (iosDeviceListenerExecutor != null) {
      iosDeviceListenerExecutor.shutdownNow();
    }
    //Update device status on shutdown
    AndroidDeviceListener androidDeviceListener = applicationContext.getBean(AndroidDeviceListener.class);
    androidDeviceListener.updateDeviceStatusOnShutDown();
    //Update Webapp
    HttpClient httpClient = applicationContext.getBean(HttpClient.class);
    // Both server calls return early when the agent ID or API key is null, and they log failures
    // only at debug level, so shutdown continues.
    updateAgentStatus(agentConfig, httpClient);
    // Stop Running Executions
    stopExecutions(agentConfig, httpClient);
    //Stop gRPC
    GrpcActivationService grpcActivationService = applicationContext.getBean(GrpcActivationService.class);
    stopGrpcServer(grpcActivationService);

    // Only pools created in postAppContextReadyActions are closed.
    ThreadPoolManager.closeThreadPool("SCREENSHOT_UPLOAD");
    ThreadPoolManager.closeThreadPool("EXECUTION_LOG_UPLOAD");
    ThreadPoolManager.closeThreadPool("FAILED_STEP_PAGE_SOURCE_UPLOAD");
    ThreadPoolManager.closeThreadPool("ACCESSIBILITY_TESTING_UPLOADS");
    ThreadPoolManager.closeThreadPool("AUTO_HEAL_RESULT_UPLOAD");
    ThreadPoolManager.closeThreadPool("AI_HEAL_CONTEXT_UPLOAD");

    // Runs last, after the upload pools are closed, and swallows its own failures so the final log
    // line is still written.
    flushAnalyticsOnShutdown(applicationContext);
    log.debug("Handled agent shutdown event gracefully");
  }

  private void flushAnalyticsOnShutdown(ApplicationContext applicationContext) {
    try {
      AnalyticsUploadScheduler analyticsUploadScheduler = applicationContext
        .getBean(AnalyticsUploadScheduler.class);
      analyticsUploadScheduler.uploadAnalytics();
      log.info("Analytics flush on shutdown completed");
    } catch (Exception e) {
      log.warn("Analytics flush on shutdown failed; some metrics may be lost", e);
    }
  }

  /**
   * Sends a PATCH to the agent's stop URL with an empty Object body and a bearer token built from
   * the JWT key, then discards the response. A null ID or key skips the call.
   */
  public void updateAgentStatus(AgentConfig agentConfig, HttpClient httpClient){
    log.info("Updating agent status as stopped");
    try{
      String jwtApiKey = agentConfig.getJwtApiKey();
      String agentId = agentConfig.getUUID();
      if(agentId == null || jwtApiKey == null) return;
      String apiPath = ServerURLBuilder.stopUrl(agentId);
      // The header value is "Bearer " followed by the key, so a key "abc" gives "Bearer abc".
      String bearerToken = "Bearer " + jwtApiKey;

      httpClient.patch(apiPath, new Object(), new TypeReference<Object>() {}, bearerToken);
    }catch(Exception e){
      log.debug("Failed to update Agent stopped status", e);
    }
  }

  /**
   * Same pattern as updateAgentStatus, but with a PUT to the stop-execution URL. A failure is
   * logged at debug level and not rethrown.
   */
  public void stopExecutions(AgentConfig agentConfig, HttpClient httpClient){
    log.info("Stopping any ongoing executions on current agent");
    try{
      String jwtApiKey = agentConfig.getJwtApiKey();
      String agentId = agentConfig.getUUID();
      if(agentId == null || jwtApiKey == null) return;
      String apiPath = ServerURLBuilder.stopExecutionUrl(agentId);
      String bearerToken = "Bearer " + jwtApiKey;

      httpClient.put(apiPath, new Object(), new TypeReference<Object>() {}, bearerToken);
    }catch(Exception e){
      log.debug("Failed to stop executions", e);
    }
  }

  /**
   * The stop call is wrapped so an exception from the gRPC service cannot abort the pool closing
   * and analytics flush that follow in the shutdown handler.
   */
  private void stopGrpcServer(GrpcActivationService grpcActivationService){
    try{
      grpcActivationService.stop();
    }catch(Exception e){
      log.error(e.getMessage(),e);
    }
  }

  /**
   * Step order matters. The network setup for hybrid agents comes first, then the engine config,
   * then the pools and activation, and only then the hybrid services that need a registered agent.
   * startAttoBrowserAgent, checkAppConnection, startWebConnectors and the mobile starters have no
   * try block here, so an exception from them propagates and skips every later step.
   */
  public void postAppContextReadyActions(ApplicationContext context) {
    log.debug("Post App Context Ready Actions Started");
    AgentConfig agentConfig = context.getBean(AgentConfig.class);

    // System arguments, SSL validation delegation and proxy detection run before any other step in
    // this method, ahead of activation and the server calls that follow.
    if(AgentType.HYBRID == agentConfig.getAgentType()) {
      handleSystemArgumentsSync(context);
      handleHttpUrlConnectionDelegateSSL(context);
      handleAutoProxyConfiguration(context);
    }
    // Runs for every agent type, filling the TestEngineConfig singleton before activation and the
    // services below use it.
    initTestEngineConfig(context);

    setJavaAwtHeadlessFlag();
    // The upload pools are created for every agent type. Registration runs after them, so pools
    // already exist if activation starts work.
    // Registration comes before the steps below that need a registered agent (downloads, the
    // browser list, the HTTPS connector), so a first start with a key does them.
    ThreadPoolManager.createVirtualThreadPool("SCREENSHOT_UPLOAD");
    ThreadPoolManager.createVirtualThreadPool("EXECUTION_LOG_UPLOAD");
    ThreadPoolManager.createVirtualThreadPool("FAILED_STEP_PAGE_SOURCE_UPLOAD");
    ThreadPoolManager.createVirtualThreadPool("ACCESSIBILITY_TESTING_UPLOADS");
    ThreadPoolManager.createVirtualThreadPool("AUTO_HEAL_RESULT_UPLOAD");
    ThreadPoolManager.createVirtualThreadPool("AI_HEAL_CONTEXT_UPLOAD");

    handleAutoRegistration(context);
    if(AgentType.HYBRID == agentConfig.getAgentType()) {
      startAttoBrowserAgent(context);
      startInitChecksDialog(context);
      // The dialog is built with its task list before the scans start, so the markCompleted calls
      // below find their tasks.
      showAgentStartupDialog();
      handleSSLCertificateBeforeStartup(context);
      checkAppConnection(context);
      startWebConnectors(context);
      // setMobileEnabled takes no argument, so the flag's value is decided inside AgentConfig. It
      // must run before getMobileEnabled is read on the next line.
      configureMobileEnabledFlag(agentConfig);
      if(agentConfig.getMobileEnabled()){
        startAndroidDeviceListener(context);
        startWindowsAutomationServer(context);
        startIOSDeviceListener(context);
      } else {
        // Scans that do not run this time must not hold the start-up dialog open.
        AgentStartupDialog.markCompleted("androidDeviceScan");
        AgentStartupDialog.markCompleted("iosDeviceScan");
      }
      // When the debugger server is off, its dialog task is marked done right away, just like the
      // skipped device scans.
      if(agentConfig.getDebuggerServerEnabled())
        startGrpcServer(context);
      else
        AgentStartupDialog.markCompleted("gRPCStartup");
      // Browser sync calls initialise again after startInitChecksDialog already did, then syncs,
      // with its own exception handling.
      syncAgentBrowsers(context);
      syncRecorder(context);
      syncCFT(context);
      syncAccessibilityExtension(context);
      // These three steps run only on Windows hosts and only for hybrid agents, after the
      // cross-platform downloads are requested.
      if(SystemUtils.IS_OS_WINDOWS) {
        syncWinTestAutomation(context);
        downloadWinAppDrivers(context, agentConfig);
        syncUftInstallationPath(context, agentConfig);
      }
    }
    // Called for every agent type, but the method itself returns early unless the agent is hybrid
    // and unregistered.
    openRegistrationPage(context);
    logApplicationStartedMessage(context);
    log.debug("Post App Context Ready Actions Finished");
  }

  private void handleSystemArgumentsSync(ApplicationContext context) {
    log.debug("Post App Context Ready Actions - Handle system arguments sync");
    SystemArgumentsSyncService systemArgumentsSyncService = context.getBean(SystemArgumentsSyncService.class);
    systemArgumentsSyncService.sync();
    log.debug("Completed Post App Context Ready Actions - Handle system arguments sync");
  }

  private static void handleHttpUrlConnectionDelegateSSL(ApplicationContext context) {
    log.debug("Post App Context Ready Actions - SSL validation delegation");
    SSLValidationDelegationService service = context.getBean(SSLValidationDelegationService.class);
    service.delegate();
    log.debug("Completed post App Context Ready Actions - SSL validation delegation");
  }

  private static void handleAutoProxyConfiguration(ApplicationContext context) {
    log.debug("Post App Context Ready Actions - Proxy Configuration");
    ProxyConfigurationService proxyConfigurationService = context.getBean(ProxyConfigurationService.class);
    proxyConfigurationService.autoDetectProxy();
    log.debug("Completed Post App Context Ready Actions - Proxy Configuration");
  }

  /**
   * Copies values from three context beans into the shared TestEngineConfig and then calls init
   * once, after all setters, so init sees the full set.
   */
  private void initTestEngineConfig(ApplicationContext context) {
    log.debug("Initializing test-engine configuration");
    TestEngineConfig config = TestEngineConfig.getInstance();

    AgentConfig agentConfig = context.getBean(AgentConfig.class);
    // The agent enum is mapped by its name string, so HYBRID becomes testengine
    // AgentType.getValue("HYBRID"). Both enums need matching constant names.
    config.setAgentType(com.draralio.testengine.constants.AgentType.getValue(agentConfig.getAgentType().name()));
    config.setCloudServerUrl(agentConfig.getServerUrl());


    AssetConfig assetsConfig = context.getBean(AssetConfig.class);
    config.setBrowserstackMobileURL(assetsConfig.getBrowserstackMobileURL());
    config.setBrowserstackWebURL(assetsConfig.getBrowserstackWebURL());
    config.setSaucelabsSeleniumServerURL(assetsConfig.getSaucelabsSeleniumServerURL());
    config.setSaucelabsVideoURL(assetsConfig.getSaucelabsVideoURL());
    config.setSaucelabsConsoleLogURL(assetsConfig.getSaucelabsConsoleLogURL());
    config.setSaucelabsNetworkLogURL(assetsConfig.getSaucelabsNetworkLogURL());
    config.setKobitonSessionsURL(assetsConfig.getKobitonSessionsURL());
    config.setLambdaSessionsURL(assetsConfig.getLambdaSessionsURL());
    config.setLambdaMobileSessionsURL(assetsConfig.getLambdaMobileSessionsUrl());

    ApplicationConfig applicationConfig = context.getBean(ApplicationConfig.class);
    config.setTestCaseFetchWaitInterval(applicationConfig.getTestCaseFetchWaitInterval());
    config.setTestCaseDefaultMaxTries(applicationConfig.getTestCaseDefaultMaxTries());

    config.init();
    log.debug("Completed initializing test-engine configuration");

  }

  private void setJavaAwtHeadlessFlag() {
    // The property is set to "false" only when neither the Docker nor the headless argument is
    // set. Otherwise the JVM's existing value is left as it is, so a Docker run keeps whatever
    // headless default AWT chooses.
    if (!SystemArgumentsService.getIsDocker() && !SystemArgumentsService.getIsHeadless()) {
      System.setProperty("java.awt.headless", "false");
    }
  }

  /**
   * Browsers are initialised before the post-checks run. A failure in either is logged at info
   * level and start-up goes on without the dialog.
   */
  private void startInitChecksDialog(ApplicationContext context){
    AgentBrowserService agentBrowserService=context.getBean(AgentBrowserService.class);
    try{
      agentBrowserService.initialise();
      InitCheckExecutor initCheckExecutor=context.getBean(InitCheckExecutor.class);
      log.debug("Starting post init checks");
      initCheckExecutor.postChecksRun();
    }catch(Exception e){
      log.info("Failed to show Agent Security dialog {}", e.getMessage());
    }
  }

  private void showAgentStartupDialog(){
    try{
      // Returns without building the dialog when no UI may be shown. The later markCompleted calls
      // are then made with no dialog present.
      if (!TestEngineConfig.canShowUi()) return;
      // On macOS this property keeps the process out of the Dock and app switcher. It is set
      // before the dialog creates its first window.
      System.setProperty("apple.awt.UIElement", "true");
      // These task keys must match the strings passed to AgentStartupDialog.markCompleted
      // elsewhere, or a task stays open.
      AgentStartupDialog.addTask("browserScan", "Scanning for browsers");
      AgentStartupDialog.addTask("androidDeviceScan", "Scanning for Android devices");
      AgentStartupDialog.addTask("iosDeviceScan", "Scanning for iOS devices");
      AgentStartupDialog.addTask("gRPCStartup", "Opening debugger port");
      AgentStartupDialog.createStartupDialog();
    } catch(Exception e){
      log.debug("Failed to show Agent Startup dialog", e);
    }
  }

  /**
   * Fetches the web server certificate and key as bytes, decodes both as UTF-8, and puts them into
   * a Spring Boot Ssl object as keystore and key password. Any exception, including a null DTO or
   * null bytes, is logged as an error and start-up continues.
   */
  private void handleSSLCertificateBeforeStartup(ApplicationContext context) {
    try {
      AgentWebServerService agentWebServerService = context.getBean(AgentWebServerService.class);
      AgentWebServerConfigDTO agentWebServerConfigDTO = agentWebServerService.getWebServerCertificate();

      log.debug("Fetched certificate from the web server");

      Ssl ssl = new Ssl();
      String sslCert = new String(agentWebServerConfigDTO.getCertificate(), StandardCharsets.UTF_8);
      ssl.setKeyStore(sslCert);
      String sslPassword = new String(agentWebServerConfigDTO.getKey(), StandardCharsets.UTF_8);
      ssl.setKeyPassword(sslPassword);

      JettyServletWebServerFactory factory = new JettyServletWebServerFactory();
      factory.setSsl(ssl);
    } catch (Exception e) {
      log.error("SSL configuration error occurred.");
    }
  }

  private void checkAppConnection(ApplicationContext context){
    AgentService agentService = context.getBean(AgentService.class);
    agentService.checkAppConnection(true, 30000L);
  }

  private void startWebConnectors(ApplicationContext context){
    // Connectors start after the certificate step and the app connection check in
    // postAppContextReadyActions.
    AgentWebServer agentWebServer =  context.getBean(AgentWebServer.class);
    agentWebServer.startWebServerConnectors();
  }

  private void configureMobileEnabledFlag(AgentConfig agentConfig){
    agentConfig.setMobileEnabled();
  }

  private void startAndroidDeviceListener(ApplicationContext context){
    log.info("Syncing Android Device initial status");
    // Initial device status is synced before the ADB bridge exists and before the listener starts
    // polling.
    var androidDeviceListener = context.getBean(AndroidDeviceListener.class);
    androidDeviceListener.syncInitialDeviceStatus();
    log.info("Creating ADB bridge");
    var adbBridge = context.getBean(AdbBridge.class);
    adbBridge.createBridge();
    log.info("Starting Android Device Listener");
    // Each listener gets its own single-thread executor, shut down once its work ends. The
    // listener is submitted after the ADB bridge exists and before Appium starts.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(androidDeviceListener);
    // shutdown does not stop the submitted listener. It only lets the executor's thread end once
    // the listener's run returns.
    executor.shutdown();
    log.info("Starting Appium server");
    var appiumServer = context.getBean(AppiumServer.class);
    // Appium starts on the calling thread while the listener may already be running on its own
    // thread.
    appiumServer.start();
  }

  private void startWindowsAutomationServer(ApplicationContext context){
    // On non-Windows hosts this method does nothing, even though it is called whenever mobile is
    // enabled.
    if(SystemUtils.IS_OS_WINDOWS){
      log.info("Starting windows advanced automation server");
      var winTestAutomationServer = context.getBean(WinTestAutomationServer.class);
      winTestAutomationServer.start();

      log.info("Starting windows lite automation server");
      var winAppDriverServer = context.getBean(WinAppDriverServer.class);
      winAppDriverServer.start();
    }
  }

  private void startIOSDeviceListener(ApplicationContext context){
    log.debug("Starting iOS Device Listener Thread");
    var iosDeviceListener = context.getBean(IosDeviceListener.class);
    // Unlike the Android and gRPC executors, this one is kept in the field and not shut down here,
    // because handleShutdownEvent interrupts it with shutdownNow.
    iosDeviceListenerExecutor = Executors.newSingleThreadExecutor();
    iosDeviceListenerExecutor.submit(iosDeviceListener);
  }

  /**
   * The context's bean runs the server, so the one stopGrpcServer stops on shutdown is the one
   * that runs.
   */
  private static void startGrpcServer(ApplicationContext context){
    log.debug("Starting GRPC server");
    GrpcActivationService grpcService = context.getBean(GrpcActivationService.class);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(grpcService);
    // The executor is shut down right after submission, so its thread exits once the gRPC
    // service's run returns.
    executor.shutdown();
  }

  /**
   * Failures are caught so the rest of the shutdown sequence still runs.
   */
  private void stopAttoBrowserAgent(ApplicationContext context) {
    log.info("Stopping atto browser agent as part of agent shutdown");
    try {
      AttoBrowserAgentServer attoBrowserAgentServer = context.getBean(AttoBrowserAgentServer.class);
      attoBrowserAgentServer.shutdown();
    } catch (Exception e) {
      log.error("Failed to stop atto browser agent during shutdown - {}", e.getMessage(), e);
    }
  }

  private void startAttoBrowserAgent(ApplicationContext context){
    log.info("Starting atto browser agent");
    //Start up atto browser agent
    AttoBrowserAgentServer attoBrowserAgentServer = context.getBean(AttoBrowserAgentServer.class);
    // The server starts first, then the upgrade check is requested. Neither call is guarded, so an
    // exception here ends postAppContextReadyActions early.
    attoBrowserAgentServer.start();

    //Check for browser upgrade
    AttoBrowserAgentDownloadService attoBrowserAgentDownloadService = context.getBean(AttoBrowserAgentDownloadService.class);
    attoBrowserAgentDownloadService.syncAttoBrowserAgentAsync();
  }

  private void syncAgentBrowsers(ApplicationContext context){
    AgentBrowserService agentBrowserService=context.getBean(AgentBrowserService.class);
    try{
      agentBrowserService.initialise();
      agentBrowserService.sync();
    }catch(Exception e){
      log.debug("Failed to sync browsers {}", e.getMessage(), e);
    }
  }

  private void syncRecorder(ApplicationContext context){
    RecorderDownloadService recorderDownloadService = context.getBean(RecorderDownloadService.class);
    recorderDownloadService.syncRecorderAsync();
  }

  private void syncCFT(ApplicationContext context){
    CFTDownloadService cftDownloadService = context.getBean(CFTDownloadService.class);
    cftDownloadService.syncChromeForTestingAsync();
  }

  private void syncAccessibilityExtension(ApplicationContext context){
    AccessibilityTestExtensionDownloadService accessibilityTestExtensionDownloadService = context.getBean(AccessibilityTestExtensionDownloadService.class);
    accessibilityTestExtensionDownloadService.syncAccessibilityExtensionAsync();
  }

  private void syncWinTestAutomation(ApplicationContext context) {
    WinTestAutomatorDownloadService service = context.getBean(WinTestAutomatorDownloadService.class);
    service.syncWinTestAutomationServerAsync();
  }

  private void downloadWinAppDrivers(ApplicationContext context, AgentConfig agentConfig) {
    WinAppDriverService winAppDriverService = context.getBean(WinAppDriverService.class);
    // The JWT key is passed through as AgentConfig holds it after activation.
    winAppDriverService.downloadWinAppDriverAsync(agentConfig.getJwtApiKey());
  }

  private void syncUftInstallationPath(ApplicationContext context, AgentConfig agentConfig) {
    // The UFT path sync is skipped for an unregistered agent.
    if (!agentConfig.getRegistered()) {
      log.debug("Agent is not Registered, Skipping UFT Installation Path Check");
      return;
    }
    WindowsUftSyncService windowsUftSyncService =
      (WindowsUftSyncService) context.getBean("windowsUftSyncService");
    windowsUftSyncService.syncInstallationPathInBackground();
  }

  private void handleAutoRegistration(ApplicationContext context) {
    // The auto-registration key takes precedence. If both properties are set, only the auto key is
    // used, with the flag true. A blank or whitespace-only value counts as unset.
    String autoRegistrationKey = System.getProperty("TS_AUTO_REGISTRATION_KEY");
    if(StringUtils.isNotBlank(autoRegistrationKey)) {
      new AgentActivationService(context).handleAgentActivation(autoRegistrationKey, true);
    } else {
      String activationKey = System.getProperty("TS_ACTIVATION_KEY");
      if(StringUtils.isNotBlank(activationKey)) {
        new AgentActivationService(context).handleAgentActivation(activationKey, false);
      }
    }
  }

  private void openRegistrationPage(ApplicationContext context) {
    AgentConfig agentConfig = context.getBean(AgentConfig.class);
    // The method goes on only for a hybrid agent whose registered flag is Boolean.FALSE. A null
    // flag also returns here.
    if(AgentType.HYBRID != agentConfig.getAgentType() || agentConfig.getRegistered() != Boolean.FALSE) {
      return;
    }
    log.info("Draralio agent is not yet registered");
    AgentWebServer agentWebServer = context.getBean(AgentWebServer.class);
    NetworkReachabilityService networkReachabilityService = context.getBean(NetworkReachabilityService.class);
    // A null result means the HTTPS URL is reachable and is opened. Any error string falls back to
    // the HTTP registration URL.
    String error = networkReachabilityService.checkUrlReachable(agentWebServer.getAgentRegistrationHttpsUrl());
    String registerURL = error == null ? agentWebServer.getAgentRegistrationHttpsUrl()
      : agentWebServer.getAgentRegistrationHttpUrl();
    BrowserUtil.openBrowser(registerURL);
  }

  private void logApplicationStartedMessage(ApplicationContext context){
    AgentConfig agentConfig = context.getBean(AgentConfig.class);
    String version = agentConfig.getAgentVersion();
    String message =
      "\n" +
        "====================================================\n" +
        "         DRARALIO AGENT STARTED SUCCESSFULLY       \n" +
        "----------------------------------------------------\n" +
        String.format("  Version : %-44s\n", version) +
        "====================================================\n";
    log.info(message);
  }

  /**
   * Only logs its start and finish. No action is taken after the web server is initialized.
   */
  public void runPostWebContextReadyActions(WebServerInitializedEvent event) {
    log.debug("Post Web Context Ready Actions Started");
    log.debug("Post Web Context Ready Actions Finished");
  }

}
