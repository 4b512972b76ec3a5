/*
 * Boots the whole agent as a Spring Boot application on a fixed free port, registered with the
 * CloudStandIn server, and drives its schedulers by calling their methods directly. Tests queue
 * work or change settings through the server's /_stub endpoints, then check the effect through the
 * server's request records and environment results, files under the agent's paths, or the agent's
 * own beans. Static fields carry the registration and port from the property source into the
 * tests, and the long-poll test registers afresh so later tests keep a valid identity. Spill files
 * under .analytics are wiped before each test.
 */
package com.draralio.agent.schedulers;

import com.draralio.agent.CloudStandIn;
import com.draralio.agent.DraralioAgent;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.mobile.AppiumServer;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.upgrade.AgentUpgradeStopService;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.service.ExecutionCountStateService;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled jobs of a registered agent against the cloud stand-in. Their crons are off here;
 * each test runs a job as its tick would.
 */
@SpringBootTest(classes = DraralioAgent.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ScheduledJobsTest {
  /**
   * Set while Spring reads the dynamic properties, before the context starts, so they must be
   * static; uuid changes when the long-poll test registers again.
   */
  private static CloudStandIn cloud;
  private static String uuid;
  private static int port;
  /**
   * Spill files sit below this root as table, then tenant, then file name.
   */
  private static final Path ANALYTICS = Path.of(PathUtil.getInstance().getDraralioDataPath(), ".analytics");

  @Autowired
  private RunScheduler runScheduler;
  @Autowired
  private AgentConfig agentConfig;
  @Autowired
  private AppiumServer appiumServer;
  @Autowired
  private DeviceContainer deviceContainer;
  @Autowired
  private UpgradeScheduler upgradeScheduler;
  @Autowired
  private AgentUpgradeStopService upgradeStopService;
  @Autowired
  private AgentUpgradeService agentUpgradeService;
  @Autowired
  private AgentLogScheduler agentLogScheduler;
  @Autowired
  private AnalyticsUploadScheduler analyticsUploadScheduler;
  @Autowired
  private AnalyticsSpillFileCleanupScheduler analyticsCleanupScheduler;

  @DynamicPropertySource
  static void registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    cloud = CloudStandIn.get();
    // Returns the agent id used to build every per-agent path in the tests.
    uuid = cloud.registeredAgent(registry);
    // Binding port 0 and closing finds a free port; DEFINED_PORT makes the agent listen on it, and
    // the upgrade test expects it in the can-stop URL.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    registry.add("server.port", () -> port);
    registry.add("agent.isActive", () -> "true");
    // Runs the stub server's source directly through the java launcher.
    registry.add("agent.appiumCommand", () -> Path.of(System.getProperty("java.home"), "bin", "java")
        + " stubs/appium/AppiumServer.java");
    // Spring treats "-" as a disabled cron, so these jobs run only when a test calls them.
    for (String job : new String[]{"runSchedule", "upgradeCheckSchedule", "logSendEmailSchedule",
        "analyticsUploadSchedule", "analyticsCleanupSchedule"}) {
      registry.add("agent.jobs." + job, () -> "-");
    }
  }

  @BeforeEach
  void noSpillFiles() throws Exception {
    // Deleting the whole tree keeps one test's spill files out of the next.
    FileUtils.deleteDirectory(ANALYTICS.toFile());
  }

  private static Path spill(String table, String name, String text) throws Exception {
    Path file = ANALYTICS.resolve(table).resolve("tenant1").resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /**
   * Counts the requests recorded for the path by the number of "method" keys: the split gives one
   * more piece than occurrences, so two records split into three pieces and count 2.
   */
  private int count(String path) throws Exception {
    return cloud.records(path).split("\"method\"").length - 1;
  }

  /**
   * Retries up to 300 times at 200 ms, about a minute, then checks once more inside assertTrue so
   * a timeout fails with the message what; an exception from the check ends the wait at once.
   */
  private static void waitFor(String what, Check check) throws Exception {
    for (int i = 0; i < 300 && !check.ok(); i++) {
      Thread.sleep(200);
    }
    assertTrue(check.ok(), what);
  }

  /**
   * Like a BooleanSupplier but allowed to throw, so checks can make HTTP calls and read files.
   */
  private interface Check {
    boolean ok() throws Exception;
  }

  /**
   * Extra JSON fields pasted after the name and lab type, making a web run in Chrome.
   */
  private static final String WEB = ",\"applicationType\":\"WebApplication\",\"envSettings\":{\"browser\":\"GoogleChrome\"}";

  /**
   * Queues an execution for this agent on the server; more must begin with a comma, as it is
   * pasted inside the JSON object.
   */
  private void queue(long environmentResultId, String more) throws Exception {
    cloud.send("POST", "/_stub/agents/" + uuid + "/executions", "{\"environmentResultId\":" + environmentResultId
        + ",\"name\":\"run " + environmentResultId + "\",\"executionLabType\":\"Hybrid\"" + more + "}");
  }

  /**
   * A cron tick of the fetch. Other test contexts in this JVM run their own fetch ticks, and a
   * tick that meets one in progress is skipped, as in the running agent; the next tick fetches.
   */
  private void fetchTick() throws Exception {
    String fetches = "/api/agents/" + uuid + "/executions";
    int fetched = count(fetches);
    runScheduler.run();
    // At most three more ticks, 200 ms apart, while the fetch count has not moved, so at most four
    // ticks in all.
    for (int tick = 0; tick < 3 && count(fetches) == fetched; tick++) {
      Thread.sleep(200);
      runScheduler.run();
    }
  }

  private String environmentResults() throws Exception {
    return cloud.send("GET", "/_stub/environment_results", null).body();
  }

  private static boolean ended(String results, long environmentResultId) {
    // The [^}]* stops at the first closing brace, so ENDED must sit in the result's own object
    // before any nested object.
    return Pattern.compile("\"" + environmentResultId + "\":\\{[^}]*\"status\":\"ENDED\"").matcher(results).find();
  }

  @Test
  void queuedExecutionsRunOnTheirOwnThreadsWithTheirRequestIds() throws Exception {
    queue(101, WEB);
    queue(102, WEB);
    fetchTick();
    // Both results ended and the active count back at zero mean each run finished and released its
    // count.
    waitFor("both ran", () -> ended(environmentResults(), 101) && ended(environmentResults(), 102)
        && ExecutionCountStateService.getActiveExecutionsCount() == 0);
    String log = Files.readString(Path.of(PathUtil.getInstance().getLogsPath(), "agent.log"));
    for (long id : new long[]{101, 102}) {
      // Each run's log line must carry the exec-id thread name, a 36-character request id and a
      // tenant tag made from the first eight characters of the agent id.
      assertTrue(Pattern.compile("\\[exec-" + id + "\\] \\[[0-9a-f-]{36}\\] \\[tenant_" + uuid.substring(0, 8)
          + "\\] TestDeviceRunner - Environment result " + id + " \\(run").matcher(log).find(), "request ids of " + id);
    }
  }

  @Test
  void anExecutionOnADeviceRunsInTheDriverSessionItsRequestCarries() throws Exception {
    // The stub Appium server is told which device it serves, and the device is added to the
    // container so the run finds it locally.
    appiumServer.start();
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(appiumServer.getUrl() + "/_stub/device"))
        .PUT(HttpRequest.BodyPublishers.ofString("{\"udid\":\"emulator-5554\",\"platformName\":\"Android\"}"))
        .build(), HttpResponse.BodyHandlers.ofString());
    MobileDevice device = new MobileDevice();
    device.setUniqueId("emulator-5554");
    device.setOsName(MobileDevice.ANDROID);
    deviceContainer.addDevice(device);
    queue(105, ",\"applicationType\":\"AndroidNative\",\"agentDeviceUuid\":\"emulator-5554\","
        + "\"envSettings\":{\"platform\":\"Android\"},\"driverSessionRequest\":{\"appium:appPackage\":\"com.example.shop\"}");
    fetchTick();
    waitFor("it ran", () -> ended(environmentResults(), 105) && ExecutionCountStateService.getActiveExecutionsCount() == 0);
    String calls = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(appiumServer.getUrl()
        + "/_stub/records")).build(), HttpResponse.BodyHandlers.ofString()).body();
    int opened = calls.indexOf("com.example.shop");
    // The records must show the session opened with the requested appPackage and a DELETE after
    // it, so the session ended with the run.
    assertTrue(opened > 0 && calls.indexOf("\"DELETE\"", opened) > 0, calls);
  }

  @Test
  void nothingRunsWhenNothingIsQueuedAndNothingIsFetchedWhileUnregisteredOrAnUpgradeIsStaged() throws Exception {
    String fetches = "/api/agents/" + uuid + "/executions";
    String before = environmentResults();
    int fetched = count(fetches);
    fetchTick();
    // An empty queue still costs exactly one fetch and changes no results.
    assertEquals(fetched + 1, count(fetches));
    assertEquals(before, environmentResults());

    // A tick must fetch nothing while unregistered and again while an upgrade is staged; each flag
    // is restored in finally so a failure leaves the shared context usable.
    agentConfig.setRegistered(false);
    try {
      runScheduler.run();
    } finally {
      agentConfig.setRegistered(true);
    }
    upgradeStopService.markUpgradeStaged();
    try {
      runScheduler.run();
    } finally {
      upgradeStopService.clearUpgradeStaged();
    }
    assertEquals(fetched + 1, count(fetches));
  }

  @Test
  void aFailedExecutionStillReleasesItsCount() throws Exception {
    // A Hybrid iOS run on a device this agent does not have fails before it starts.
    queue(103, ",\"applicationType\":\"IOSNative\",\"agentDeviceUuid\":\"no-such-device\","
        + "\"envSettings\":{\"platform\":\"iOS\"}");
    fetchTick();
    // The run fails on the unknown device, yet its count drops to zero and its result exists
    // without reaching ENDED.
    waitFor("count released", () -> ExecutionCountStateService.getActiveExecutionsCount() == 0);
    assertTrue(environmentResults().contains("\"103\":{"));
    assertFalse(ended(environmentResults(), 103));
  }

  @Test
  void longPollRunsWhatArrivesUntilTheCloudDeletesTheAgent() throws Exception {
    String fetches = "/api/agents/" + uuid + "/executions";
    // A five-second wait must show up in the recorded fetch as waitSeconds once init starts
    // polling.
    agentConfig.setLongPollEnabled(true);
    agentConfig.setLongPollWaitSeconds(5);
    try {
      runScheduler.init();
      waitFor("the fetch waits at the cloud", () -> cloud.records(fetches).contains("\"waitSeconds\":\"5\""));
      queue(104, WEB);
      waitFor("what arrived ran", () -> ended(environmentResults(), 104));

      // Deleting the agent on the server must lead the agent to de-register and save
      // agent.registered=false without its id.
      cloud.send("DELETE", "/_stub/agents/" + uuid, null);
      waitFor("de-registered", () -> !Boolean.TRUE.equals(agentConfig.getRegistered()));
      String saved = Files.readString(Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties"));
      assertTrue(saved.contains("agent.registered=false") && !saved.contains(uuid), saved);
    } finally {
      // The other tests go on with a new registration.
      agentConfig.setLongPollEnabled(false);
      // A fresh registration restores the id, key and flags the other tests rely on.
      String[] agent = cloud.register();
      uuid = agent[0];
      agentConfig.setUniqueId(uuid);
      agentConfig.setJwtApiKey(agent[1]);
      agentConfig.setRegistered(true);
      agentConfig.setIsActive("true");
    }
  }

  @Test
  void upgradeOfferedStartsTheUpgradeManagerWhenNoExecutionRuns() throws Exception {
    String details = "/api/agents/" + uuid + "/upgrade";
    String status = "/api/agents/" + uuid + "/upgrade/status";
    // The manager writes its record beside its pid file; deleting it first keeps an old record
    // from passing the checks.
    Path record = Path.of(PathUtil.getInstance().getUpgradeManagerPidFilePath()).resolveSibling("upgrade-manager.record");
    Files.deleteIfExists(record);
    try {
      cloud.send("PUT", "/_stub/upgrade", "{\"upgradeAvailable\":false,\"latestAgentVersion\":\"1.0.0\"}");
      upgradeScheduler.run();
      // With no upgrade offered, no status is reported.
      assertEquals(0, count(status), "nothing offered, nothing done");

      cloud.send("PUT", "/_stub/upgrade", "{\"upgradeAvailable\":true,\"latestAgentVersion\":\"9.9.9\","
          + "\"upgradeManagerDownloadUrl\":\"" + cloud.url + "/downloads/upgrade-manager\"}");
      int checks = count(details);
      // One active execution makes the scheduler skip even the details request.
      ExecutionCountStateService.incrementActiveExecutionsCountBy(1);
      try {
        upgradeScheduler.run();
      } finally {
        ExecutionCountStateService.decrementActiveExecutionsCount();
      }
      assertEquals(checks, count(details), "no check while an execution runs");

      upgradeScheduler.run();
      // Staging and the RUNNING report happen within run; SUCCESS arrives later from the manager
      // process.
      assertTrue(upgradeStopService.isUpgradeStaged());
      assertTrue(cloud.records(status).contains("RUNNING"));
      // The manager read its config and called the agent back as it says.
      waitFor("the manager reported its outcome", () -> cloud.records(status).contains("SUCCESS"));
      // It writes its record anew with each line, the outcome last: read it once that is in.
      waitFor("the manager recorded its outcome",
          () -> Files.exists(record) && Files.readString(record).contains("status=SUCCESS"));
      List<String> lines = Files.readAllLines(record);
      assertTrue(lines.contains("health=200"), lines.toString());
      // The manager saw health 200 and got the agent's can-stop URL on the port chosen above.
      assertTrue(lines.contains("config.canStopUrl=http://localhost:" + port + "/can-stop"), lines.toString());

      // A manager that cannot be downloaded fails the upgrade: the one left from before is not run.
      waitFor("the manager ended", () -> !agentUpgradeService.isUpgradeInProgress());
      // Staging is cleared so the next run can stage again; the failed download must report
      // FAILURE and leave nothing staged.
      upgradeStopService.clearUpgradeStaged();
      cloud.send("PUT", "/_stub/upgrade", "{\"upgradeAvailable\":true,\"latestAgentVersion\":\"9.9.9\","
          + "\"upgradeManagerDownloadUrl\":\"" + cloud.url + "/downloads/none\"}");
      upgradeScheduler.run();
      assertTrue(cloud.records(status).contains("FAILURE"));
      assertFalse(upgradeStopService.isUpgradeStaged());
    } finally {
      // Resets the offer so later upgrade checks find nothing.
      cloud.send("PUT", "/_stub/upgrade", "{\"upgradeAvailable\":false}");
      upgradeStopService.clearUpgradeStaged();
    }
  }

  @Test
  void logsAreSentWhenTheAgentRecordAsksForThem() throws Exception {
    // Log uploads are counted by the requests to /api/agents/settings.
    int sent = count("/api/agents/settings");
    agentLogScheduler.run();
    assertEquals(sent, count("/api/agents/settings"), "not asked, nothing sent");

    // The agent record's sendLogs flag asks for logs and is turned off again in finally.
    cloud.send("PATCH", "/_stub/agents/" + uuid, "{\"sendLogs\":true}");
    try {
      agentLogScheduler.run();
    } finally {
      cloud.send("PATCH", "/_stub/agents/" + uuid, "{\"sendLogs\":false}");
    }
    assertEquals(sent + 1, count("/api/agents/settings"));
    try (Stream<Path> uploads = Files.list(cloud.data.resolve("storage/agent-logs"))) {
      // The newest upload by file name is read as ISO-8859-1 so every byte maps to one character;
      // the multipart body must name file.zip and hold the zip marker PK and the agent id.
      String body = Files.readString(uploads.max(Comparator.naturalOrder()).orElseThrow(), StandardCharsets.ISO_8859_1);
      assertTrue(body.contains("filename=\"file.zip\"") && body.contains("PK") && body.contains(uuid));
    }
  }

  @Test
  void analyticsSpillFilesAreUploadedOnceTheCloudGivesTheirTableAUrl() throws Exception {
    Path file = spill("step_results", "a.ndjson", "{\"step\":1}\n");
    Path event = spill("events", "e.ndjson", "{}\n");
    // An empty table list gives no upload URL, so the file stays.
    cloud.send("PUT", "/_stub/analytics", "[]");
    analyticsUploadScheduler.uploadAnalytics();
    assertTrue(Files.exists(file), "kept while the cloud gives no URL for its table");

    cloud.send("PUT", "/_stub/analytics", "[\"step_results\"]");
    analyticsUploadScheduler.uploadAnalytics();
    // Only the table with a URL is uploaded: its file is removed locally and its content stored
    // exactly once.
    assertFalse(Files.exists(file));
    assertTrue(Files.exists(event));
    File[] uploaded = cloud.data.resolve("storage/analytics/step_results").toFile().listFiles();
    assertEquals(1, uploaded.length);
    assertEquals("{\"step\":1}\n", Files.readString(uploaded[0].toPath()));

    // A table without a URL holds back none of the others, whichever is listed first.
    Path again = spill("step_results", "b.ndjson", "{}\n");
    // With only events given a URL, the events file uploads while the new step_results file stays.
    cloud.send("PUT", "/_stub/analytics", "[\"events\"]");
    analyticsUploadScheduler.uploadAnalytics();
    assertFalse(Files.exists(event));
    assertTrue(Files.exists(again));
  }

  @Test
  void analyticsCleanupDeletesSpillFilesOlderThanThreeDays() throws Exception {
    FileTime fourDaysAgo = FileTime.from(Instant.now().minus(4, ChronoUnit.DAYS));
    Path old = Files.setLastModifiedTime(spill("events", "old.ndjson", "{}"), fourDaysAgo);
    Path stuck = Files.setLastModifiedTime(spill("events", "b.ndjson.uploading", "{}"), fourDaysAgo);
    Path fresh = spill("events", "fresh.ndjson", "{}");
    Path other = Files.setLastModifiedTime(spill("events", "notes.txt", "{}"), fourDaysAgo);
    // Old .ndjson and .ndjson.uploading files must go, while a fresh file and an old .txt file
    // stay.
    analyticsCleanupScheduler.cleanup();
    assertFalse(Files.exists(old));
    assertFalse(Files.exists(stuck));
    assertTrue(Files.exists(fresh));
    assertTrue(Files.exists(other));
  }
}
