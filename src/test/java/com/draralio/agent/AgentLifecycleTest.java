/*
 * Drives one agent through its life in a fixed order: a first start with an activation key, checks
 * on what that start did, a shutdown, a restart without the key, a start whose key is refused, and
 * a start as a lab agent. The static context, ports and uuid carry over between the ordered tests,
 * so several of them rely on what an earlier one left running or closed, and none can run alone.
 * start() runs the real main method and captures its application context through a Spring run
 * listener. The saved properties file and the agent log are read directly to see what each start
 * wrote.
 */
package com.draralio.agent;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.services.ImageCompressionService;
import com.draralio.agent.utils.PathUtil;
import com.google.protobuf.Empty;
import com.linecorp.armeria.client.grpc.GrpcClients;
import com.proto.agent.AgentHomeServiceGrpc.AgentHomeServiceBlockingStub;
import com.proto.agent.DrifterDetails;
import com.proto.agent.Status;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent started by DraralioAgent.main, with its start-up and shutdown steps joined, against
 * the cloud stand-in, on a machine without a display as a user starts it there (TS_IS_HEADLESS).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentLifecycleTest {
  /**
   * The agent saves its registration here; deleting it makes the next start behave as a first
   * start that must register.
   */
  private static final Path SAVED = Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties");
  /**
   * Later tests remember the log's size before a start and read only what follows it, so they see
   * only their own start's lines.
   */
  private static final Path LOG = Path.of(PathUtil.getInstance().getLogsPath(), "agent.log");
  private static CloudStandIn cloud;
  private static ConfigurableApplicationContext context;
  /**
   * Picked once and passed as the debugger port to every start, so the gRPC checks and the
   * shutdown check know where to look.
   */
  private static int grpcPort;
  /**
   * Picked fresh by each call to start(), so every start gets its own HTTPS port.
   */
  private static int httpsPort;
  private static String uuid;

  @BeforeAll
  static void startWithAnActivationKey() throws Exception {
    cloud = CloudStandIn.get();
    Files.deleteIfExists(SAVED);
    // Only the gRPC port is fixed for the whole class; the HTTPS port is chosen inside start().
    grpcPort = freePort();
    // A fresh data folder; the cloud offers the helper downloads that need a registered agent.
    PathUtil paths = PathUtil.getInstance();
    // Emptying these folders means the files test 1 reads can only have come from downloads made
    // during this start.
    for (String dir : new String[]{paths.getBrowsersPath(), paths.getRecordersPath(),
        paths.getRootPath() + "/accessibility-testing"}) {
      FileUtils.deleteDirectory(new File(dir));
    }
    // Each zip holds one entry whose text test 1 compares after extraction; the recorder is
    // offered as plain bytes.
    cloud.offer("chrome_for_testing", "first-start/cft.zip", CloudStandIn.zip("chrome-linux64/chrome", "cft"), "130.0.1");
    cloud.offer("recorder", "first-start/build.crx", "recorder".getBytes(), "7");
    cloud.offer("accessibility_extension", "first-start/a11y.zip", CloudStandIn.zip("accessibility-testing.crx", "a11y"),
        "7");
    System.setProperty("TS_IS_MOBILE_DISABLED", "true");
    System.setProperty("TS_IS_HEADLESS", "true");
    // main decides java.awt.headless; the build's default for tests is taken back until then.
    System.clearProperty("java.awt.headless");
    // The key is cleared in finally even if start() throws, so the restart in test 5 proves the
    // saved registration is enough on its own.
    System.setProperty("TS_ACTIVATION_KEY", CloudStandIn.KEY);
    try {
      context = start();
    } finally {
      System.clearProperty("TS_ACTIVATION_KEY");
    }
    // Kept to find the cloud's request records for this agent and to compare against after the
    // restart.
    uuid = context.getBean(AgentConfig.class).getUUID();
  }

  @AfterAll
  static void cleanUp() throws IOException {
    // Tests that close the context set it to null, so a failure after such a close leaves nothing
    // to close here.
    if (context != null) {
      context.close();
    }
    System.clearProperty("TS_IS_MOBILE_DISABLED");
    System.clearProperty("TS_IS_HEADLESS");
    // Puts back the headless default that the start-up cleared, for tests that run later in the
    // same JVM.
    System.setProperty("java.awt.headless", "true");
    Files.deleteIfExists(SAVED);
  }

  /**
   * Each call builds a full argument list with a new HTTPS port, the shared gRPC port and the
   * cloud's URL, adds any extra arguments, and returns the context the agent started with.
   */
  private static ConfigurableApplicationContext start(String... more) throws IOException {
    httpsPort = freePort();
    // server.port=0 lets Spring pick the HTTP port, so runs never clash on a fixed one.
    List<String> args = new ArrayList<>(List.of("--server.port=0", "--agent.serverUrl=" + cloud.url,
        "--agent.httpsPort=" + httpsPort, "--agent.debuggerPort=" + grpcPort, "--agent.debuggerHttpsPort=" + freePort(),
        "--agent.jobs.runSchedule=-", "--agent.jobs.analyticsUploadSchedule=-",
        "--spring.pid.file=" + Path.of(PathUtil.getInstance().getDraralioDataPath(), "agent.pid")));
    args.addAll(List.of(more));
    AtomicReference<ConfigurableApplicationContext> started = new AtomicReference<>();
    // withHook applies the listener only to applications created while the action runs, and runs
    // the action on this thread; start() therefore returns only after main returns, and the result
    // is null if the application never reaches started.
    SpringApplication.withHook(application -> new SpringApplicationRunListener() {
      @Override
      public void started(ConfigurableApplicationContext context, Duration timeTaken) {
        started.set(context);
      }
    }, () -> DraralioAgent.main(args.toArray(String[]::new)));
    return started.get();
  }

  static int freePort() throws IOException {
    // Binding port 0 gets a port from the operating system; the socket is closed before returning
    // so the agent can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * A port counts as listening only when a TCP connect on loopback succeeds; refusal or any other
   * IOException gives false.
   */
  static boolean listening(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  @Order(1)
  void aFreshAgentRegistersWithItsKeyAndSavesTheRegistration() throws Exception {
    AgentConfig config = context.getBean(AgentConfig.class);
    assertTrue(config.getRegistered());
    String saved = Files.readString(SAVED);
    assertTrue(saved.contains("agent.uniqueId=" + uuid) && saved.contains("agent.jwtApiKey="), saved);
    assertTrue(Files.readString(LOG).contains("DRARALIO AGENT STARTED SUCCESSFULLY"));
    // What needs a registered agent is done in that same start.
    PathUtil paths = PathUtil.getInstance();
    // The recorder is read without waiting, so it has to exist by the time start-up returns.
    assertEquals("recorder", Files.readString(Path.of(paths.getRecordersPath(), "build.crx")));
    Path cft = Path.of(paths.getBrowsersPath(), "chrome_for_testing", "chrome");
    Path extension = Path.of(paths.getAccessibilityTestExtensionPath());
    // The browser and extension may appear after start-up returns, so they are polled up to 100
    // times at 200 ms, about 20 seconds.
    for (int i = 0; i < 100 && !(Files.exists(cft) && Files.exists(extension)); i++) {
      Thread.sleep(200);
    }
    assertEquals("cft", Files.readString(cft));
    assertEquals("a11y", Files.readString(extension));
    // The agent's update of its own record on the cloud must have carried a browser list.
    assertTrue(cloud.records("/api/agents/" + uuid).contains("browserList"));
    assertTrue(listening(httpsPort));
  }

  @Test
  @Order(2)
  void aHeadlessAgentCompressesAScreenshotWithAlphaWithoutADisplay() {
    // TS_IS_HEADLESS set before start made main set this flag again after it was cleared.
    assertEquals("true", System.getProperty("java.awt.headless"));
    // 1x1 RGBA PNG, as Appium's screenshots come.
    String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    String compressed = context.getBean(ImageCompressionService.class).compressImage("data:image/png;base64," + png);
    // The compressed result comes back as a JPEG data URI, with a space after the comma.
    assertTrue(compressed.startsWith("data:image/jpg;base64, "), compressed);
  }

  @Test
  @Order(3)
  void theGrpcServerAnswersTheDrifter() throws Exception {
    // The gRPC server may still be coming up, so the port is polled for up to about 20 seconds
    // first.
    for (int i = 0; i < 100 && !listening(grpcPort); i++) {
      Thread.sleep(200);
    }
    AgentHomeServiceBlockingStub agent = GrpcClients.newClient("http://127.0.0.1:" + grpcPort,
        AgentHomeServiceBlockingStub.class);
    assertTrue(agent.getHealthStatus(Empty.getDefaultInstance()).getIsActive());
    // An empty version is refused; a version with a server port is accepted, answers with this
    // agent's id, and is written to the saved settings.
    assertEquals(Status.FAILED, agent.performHandshake(DrifterDetails.newBuilder().setVersion("").build()).getType());
    var handshake = agent.performHandshake(DrifterDetails.newBuilder().setVersion("2.4.0").setServerPort("50070").build());
    assertEquals(Status.SUCCESSFUL, handshake.getType());
    assertEquals(uuid, handshake.getUniqueId());
    assertTrue(Files.readString(SAVED).contains("agent.drifterVersion=2.4.0"));
    assertFalse(agent.getCertificate(Empty.getDefaultInstance()).getCertificate().isEmpty());
    agent.openAgentRegistrationPage(Empty.getDefaultInstance());
    // Without a display, the test expects the registration page link in the log.
    assertTrue(Files.readString(LOG).contains("For more info, visit " + cloud.url + "/ui/agents/register"));
  }

  @Test
  @Order(4)
  void shutdownTellsTheCloudAndStopsTheGrpcServer() throws Exception {
    // Closing the context runs the shutdown steps; nulling it keeps cleanUp from closing it twice.
    context.close();
    context = null;
    // The records show the stop PATCH and the executions stop PUT reached the cloud, and the gRPC
    // port is free afterwards.
    assertTrue(cloud.records("/api/agents/" + uuid + "/stop").contains("PATCH"));
    assertTrue(cloud.records("/api/agents/" + uuid + "/executions/stop").contains("PUT"));
    assertFalse(listening(grpcPort));
  }

  @Test
  @Order(5)
  void aRestartWithoutTheKeyIsStillRegistered() throws Exception {
    // No key is set now, so the same id can only come from the saved settings.
    context = start();
    assertEquals(uuid, context.getBean(AgentConfig.class).getUUID());
    context.close();
    context = null;
  }

  @Test
  @Order(6)
  void aRefusedKeyLeavesTheAgentUnregistered() throws Exception {
    // Without saved settings and with a key the cloud does not know, registration is refused and
    // the context still starts.
    Files.deleteIfExists(SAVED);
    long logged = Files.size(LOG);
    System.setProperty("TS_ACTIVATION_KEY", "unknown-key");
    try {
      context = start();
    } finally {
      System.clearProperty("TS_ACTIVATION_KEY");
    }
    assertFalse(context.getBean(AgentConfig.class).getRegistered());
    String log = Files.readString(LOG).substring((int) logged);
    assertTrue(log.contains("Agent registration refused by the server (403)"), log);
    assertTrue(log.contains("For more info, visit " + cloud.url + "/ui/agents/register"));
  }

  @Test
  @Order(7)
  void aLabAgentSkipsTheStepsOfAnAgentOnAUsersMachine() throws Exception {
    // Closes the refused agent left running by test 6 before starting as a lab agent.
    context.close();
    context = null;
    Path arguments = Path.of(PathUtil.getInstance().getDraralioDataPath(), "args.yml");
    // Removed first so its absence afterwards shows the lab start did not write it.
    Files.deleteIfExists(arguments);
    long logged = Files.size(LOG);
    context = start("--agent.agentType=DRARALIO");
    String log = Files.readString(LOG).substring((int) logged);
    assertTrue(log.contains("DRARALIO AGENT STARTED SUCCESSFULLY"));
    assertFalse(log.contains("/ui/agents/register"), log);
    assertFalse(Files.exists(arguments));
  }
}
