package com.draralio.agent.schedulers;

import com.draralio.agent.CloudStandIn;
import com.draralio.agent.DraralioAgent;
import com.draralio.agent.utils.PathUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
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
  private static CloudStandIn cloud;
  private static String uuid;
  private static final Path ANALYTICS = Path.of(PathUtil.getInstance().getDraralioDataPath(), ".analytics");

  @Autowired
  private AnalyticsUploadScheduler analyticsUploadScheduler;
  @Autowired
  private AnalyticsSpillFileCleanupScheduler analyticsCleanupScheduler;

  @DynamicPropertySource
  static void registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    PathUtil.getInstance().setPathsFromContext();
    Files.deleteIfExists(Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties"));
    cloud = CloudStandIn.get();
    String[] agent = cloud.register();
    uuid = agent[0];
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    registry.add("server.port", () -> port);
    registry.add("agent.serverUrl", () -> cloud.url);
    registry.add("agent.uniqueId", () -> agent[0]);
    registry.add("agent.jwtApiKey", () -> agent[1]);
    registry.add("agent.registered", () -> "true");
    registry.add("agent.isActive", () -> "true");
    for (String job : new String[]{"runSchedule", "upgradeCheckSchedule", "logSendEmailSchedule",
        "analyticsUploadSchedule", "analyticsCleanupSchedule"}) {
      registry.add("agent.jobs." + job, () -> "-");
    }
  }

  @BeforeEach
  void noSpillFiles() throws Exception {
    FileUtils.deleteDirectory(ANALYTICS.toFile());
  }

  private static Path spill(String table, String name, String text) throws Exception {
    Path file = ANALYTICS.resolve(table).resolve("tenant1").resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  @Test
  void analyticsSpillFilesAreUploadedOnceTheCloudGivesTheirTableAUrl() throws Exception {
    Path file = spill("step_results", "a.ndjson", "{\"step\":1}\n");
    cloud.send("PUT", "/_stub/analytics", "[]");
    analyticsUploadScheduler.uploadAnalytics();
    assertTrue(Files.exists(file), "kept while the cloud gives no URL for its table");

    cloud.send("PUT", "/_stub/analytics", "[\"step_results\"]");
    analyticsUploadScheduler.uploadAnalytics();
    assertFalse(Files.exists(file));
    try (Stream<Path> uploaded = Files.list(cloud.data.resolve("storage/analytics/step_results"))) {
      assertEquals(List.of("{\"step\":1}\n"), uploaded.map(ScheduledJobsTest::read).toList());
    }
  }

  @Test
  void analyticsCleanupDeletesSpillFilesOlderThanThreeDays() throws Exception {
    FileTime fourDaysAgo = FileTime.from(Instant.now().minus(4, ChronoUnit.DAYS));
    Path old = Files.setLastModifiedTime(spill("events", "old.ndjson", "{}"), fourDaysAgo);
    Path stuck = Files.setLastModifiedTime(spill("events", "b.ndjson.uploading", "{}"), fourDaysAgo);
    Path fresh = spill("events", "fresh.ndjson", "{}");
    Path other = Files.setLastModifiedTime(spill("events", "notes.txt", "{}"), fourDaysAgo);
    analyticsCleanupScheduler.cleanup();
    assertFalse(Files.exists(old));
    assertFalse(Files.exists(stuck));
    assertTrue(Files.exists(fresh));
    assertTrue(Files.exists(other));
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
