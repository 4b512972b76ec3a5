package com.draralio.agent.controllers;

import com.draralio.agent.CloudStandIn;
import com.draralio.agent.DraralioAgent;
import com.draralio.agent.services.FlareService;
import com.draralio.agent.upgrade.AgentUpgradeStopService;
import com.draralio.testengine.service.ExecutionCountStateService;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent started against the cloud stand-in, registered, called over HTTP as the upgrade
 * manager and a user call it.
 */
@SpringBootTest(classes = DraralioAgent.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentStatusJobsTest {
  /**
   * Static because the property source that fills them runs in a static method before the Spring
   * context exists.
   */
  private static CloudStandIn cloud;
  private static String uuid;
  private final HttpClient http = HttpClient.newHttpClient();

  @Value("${local.server.port}")
  private int port;
  @Autowired
  private AgentUpgradeStopService upgradeStopService;
  @Autowired
  private FlareService flareService;

  @DynamicPropertySource
  static void registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    cloud = CloudStandIn.get();
    uuid = cloud.registeredAgent(registry);
    // A one-second grace keeps the can-stop test short, since that test sleeps just past it.
    registry.add("agent.executionStopGraceSeconds", () -> "1");
  }

  /**
   * Sends the method and an optional JSON body to the running agent. A null body sends no body but
   * still carries the JSON content type.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void healthAnswersOk() throws Exception {
    assertEquals("OK", call("GET", "/health", null).body());
  }

  @Test
  void canStopWaitsOutTheGracePeriodOfActiveExecutions() throws Exception {
    assertEquals("true", call("GET", "/can-stop", null).body());
    // One active execution makes the agent answer 423 with false until the grace period has
    // passed.
    ExecutionCountStateService.incrementActiveExecutionsCountBy(1);
    try {
      HttpResponse<String> refused = call("GET", "/can-stop", null);
      assertEquals(423, refused.statusCode());
      assertEquals("false", refused.body());
      Thread.sleep(1100);
      HttpResponse<String> allowed = call("GET", "/can-stop", null);
      assertEquals(200, allowed.statusCode());
      assertTrue(cloud.records("/api/agents/" + uuid + "/executions/stop").contains("PUT"));
    } finally {
      ExecutionCountStateService.decrementActiveExecutionsCount();
      // Clears the staged upgrade so later tests start with none.
      upgradeStopService.clearUpgradeStaged();
    }
  }

  @Test
  void upgradeStatusIsRelayedToTheCloud() throws Exception {
    assertEquals(200, call("POST", "/upgrade-status", "{\"status\":\"FAILURE\",\"message\":\"disk full\"}").statusCode());
    assertTrue(cloud.records("/api/agents/" + uuid + "/upgrade/status").contains("disk full"));
    // A status outside the accepted values is refused with 400.
    assertEquals(400, call("POST", "/upgrade-status", "{\"status\":\"UNKNOWN\"}").statusCode());
  }

  @Test
  void gracefulRestartMarkIsSetAndCleared() throws Exception {
    assertEquals(202, call("POST", "/api/internal/graceful_restart", null).statusCode());
    // The mark is a JVM-wide system property: set by the POST and removed entirely by the DELETE,
    // so it reads back as null.
    assertEquals("true", System.getProperty("TS_IS_AGENT_MARKED_FOR_TERMINATION"));
    assertEquals(204, call("DELETE", "/api/internal/graceful_restart", null).statusCode());
    assertEquals(null, System.getProperty("TS_IS_AGENT_MARKED_FOR_TERMINATION"));
  }

  @Test
  void flareUploadsZippedLogsConfigAndSystemInfo() throws Exception {
    HttpResponse<String> response = call("GET", "/api/v1/flare", null);
    assertEquals(200, response.statusCode(), response.body());
    // Only files named after this agent count. Exactly one is expected, so the folder must hold no
    // earlier flare for this agent.
    File[] flares = cloud.data.resolve("storage/flares").toFile().listFiles((dir, name) -> name.startsWith(uuid));
    assertEquals(1, flares.length);
    try (ZipFile zip = new ZipFile(flares[0])) {
      List<String> names = zip.stream().map(entry -> entry.getName()).toList();
      assertTrue(names.containsAll(List.of("agent.log", "system_info")), names.toString());
    }
    assertTrue(cloud.records("/api/agents/" + uuid + "/flare").contains(flares[0].getName()));

    // An upload the storage refuses fails the request, and no flare is announced to the cloud.
    Path storage = cloud.data.resolve("storage/flares");
    // Replacing the storage folder with a plain file of the same name makes the next upload fail.
    FileUtils.deleteDirectory(storage.toFile());
    Files.writeString(storage, "not a folder");
    // Splitting on the POST marker gives one more piece than there are POST records; only the
    // before-and-after comparison matters.
    int announced = cloud.records("/api/agents/" + uuid + "/flare").split("\"method\":\"POST\"").length;
    try {
      assertEquals(400, call("GET", "/api/v1/flare", null).statusCode());
      assertEquals(announced, cloud.records("/api/agents/" + uuid + "/flare").split("\"method\":\"POST\"").length);
    } finally {
      // Removes the plain file; the folder itself is not recreated here.
      Files.delete(storage);
    }

    // A second request while one runs is refused and leaves the running one's mark alone.
    flareService.setFlareRequestInProcess(true);
    try {
      assertEquals(400, call("GET", "/api/v1/flare", null).statusCode());
      // The refused request must not reset the mark that belongs to the running one.
      assertTrue(flareService.isFlareRequestInProcess());
    } finally {
      flareService.setFlareRequestInProcess(false);
    }
  }
}
