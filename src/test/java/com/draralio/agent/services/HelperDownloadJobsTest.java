package com.draralio.agent.services;

import com.draralio.agent.CloudStandIn;
import com.draralio.agent.DraralioAgent;
import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.entity.OsBrowserType;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The helper downloads, the browser agent and the browser scan of a registered agent, against
 * the cloud stand-in, called as the start-up sequence and the REST API call them.
 */
@SpringBootTest(classes = DraralioAgent.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HelperDownloadJobsTest {
  private static CloudStandIn cloud;
  private static String uuid;
  private static int attoPort;
  private final HttpClient http = HttpClient.newHttpClient();
  private final PathUtil paths = PathUtil.getInstance();

  @Value("${local.server.port}")
  private int port;
  @Autowired
  private CFTDownloadService cftDownloadService;
  @Autowired
  private RecorderDownloadService recorderDownloadService;
  @Autowired
  private AccessibilityTestExtensionDownloadService accessibilityService;
  @Autowired
  private AttoBrowserAgentServer attoBrowserAgentServer;
  @Autowired
  private AgentBrowserService agentBrowserService;
  @Autowired
  private WinTestAutomatorDownloadService winTestAutomatorDownloadService;

  @DynamicPropertySource
  static void registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    cloud = CloudStandIn.get();
    uuid = cloud.registeredAgent(registry);
    String root = PathUtil.getInstance().getRootPath();
    for (String dir : new String[]{"browsers", "recorders", "accessibility-testing", "atto-browser-agent",
        "WinTestAutomation"}) {
      FileUtils.deleteDirectory(new File(root, dir));
    }
    try (ServerSocket socket = new ServerSocket(0)) {
      attoPort = socket.getLocalPort();
    }
    registry.add("agent.attoBrowserBaseUrl", () -> "http://localhost:" + attoPort);
  }

  @Test
  void chromeForTestingIsUnpackedOnceAndReplacedByANewVersion() throws Exception {
    // The download is held until the caller has its thread back.
    CountDownLatch release = new CountDownLatch(1);
    byte[] v1 = CloudStandIn.zip("chrome-linux64/chrome", "v1");
    HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/cft.zip", exchange -> {
      try {
        release.await(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, v1.length);
      exchange.getResponseBody().write(v1);
      exchange.close();
    });
    held.start();
    Path cft = Path.of(paths.getBrowsersPath(), "chrome_for_testing");
    try {
      cloud.offerJson("chrome_for_testing", Map.of("url", "http://127.0.0.1:" + held.getAddress().getPort() + "/cft.zip",
          "version", "120.0.1"));
      cftDownloadService.syncChromeForTestingAsync();
      assertFalse("120.0.1".equals(cftDownloadService.getCurrentCFTVersion()), "the call waited for the download");
      release.countDown();
      waitFor(() -> "120.0.1".equals(cftDownloadService.getCurrentCFTVersion()));
    } finally {
      held.stop(0);
    }
    assertEquals("v1", Files.readString(cft.resolve("chrome")));
    assertFalse(Files.exists(Path.of(paths.getBrowsersPath(), "build.zip")));

    // The sync's own steps from here, run on this thread so the test knows when each has ended.
    Files.writeString(cft.resolve("kept"), "same version, nothing downloaded");
    ReflectionTestUtils.invokeMethod(cftDownloadService, "syncChromeForTesting");
    assertTrue(Files.exists(cft.resolve("kept")));

    cloud.offer("chrome_for_testing", "cft/2.zip", CloudStandIn.zip("chrome-linux64/chrome", "v2"), "121.0.1");
    ReflectionTestUtils.invokeMethod(cftDownloadService, "syncChromeForTesting");
    assertEquals("v2", Files.readString(cft.resolve("chrome")));
    assertFalse(Files.exists(cft.resolve("kept")));
    assertEquals("121.0.1", cftDownloadService.getCurrentCFTVersion());
  }

  @Test
  void recorderIsDownloadedAgainOnlyForANewVersionOrAMissingFile() throws Exception {
    Path crx = Path.of(paths.getRecordersPath(), "build.crx");
    cloud.offer("recorder", "recorder/1.crx", "crx-1".getBytes(), "1");
    recorderDownloadService.syncRecorderAsync();
    assertEquals("crx-1", Files.readString(crx));

    Files.writeString(crx, "local");
    recorderDownloadService.syncRecorderAsync();
    assertEquals("local", Files.readString(crx));

    Files.delete(crx);
    recorderDownloadService.syncRecorderAsync();
    assertEquals("crx-1", Files.readString(crx));

    cloud.offer("recorder", "recorder/2.crx", "crx-2".getBytes(), "2");
    recorderDownloadService.syncRecorderAsync();
    assertEquals("crx-2", Files.readString(crx));
  }

  @Test
  void accessibilityExtensionVersionIsKeptOnlyWhenTheZipHoldsTheExtension() throws Exception {
    Path version = Path.of(paths.getRootPath(), "accessibility-testing", "version.properties");
    cloud.offer("accessibility_extension", "a11y/0.zip", CloudStandIn.zip("readme.txt", "no extension"), "0");
    // The sync's own steps, run on this thread so the test knows when it has ended.
    ReflectionTestUtils.invokeMethod(accessibilityService, "syncAccessibilityExtension");
    assertTrue(Files.exists(Path.of(paths.getRootPath(), "accessibility-testing", "readme.txt")));
    assertFalse(Files.exists(version));

    cloud.offer("accessibility_extension", "a11y/1.zip", CloudStandIn.zip("accessibility-testing.crx", "ext-1"), "1");
    accessibilityService.syncAccessibilityExtensionAsync();
    waitFor(() -> Files.exists(version));
    assertEquals("ext-1", Files.readString(Path.of(paths.getAccessibilityTestExtensionPath())));
    assertTrue(Files.readString(version).contains("version=1"));

    // The older version's extension in the folder does not make a zip without one pass.
    cloud.offer("accessibility_extension", "a11y/2.zip", CloudStandIn.zip("readme.txt", "still none"), "2");
    ReflectionTestUtils.invokeMethod(accessibilityService, "syncAccessibilityExtension");
    assertTrue(Files.readString(version).contains("version=1"));
  }

  @Test
  void browserAgentIsInstalledOnlyWithItsChecksumThenStartedAndRestarted() throws Exception {
    assertEquals(404, call("POST", "/api/v1/atto-browser-agent/restart").statusCode());
    Path artifact = Files.createTempFile("atto-browser-agent", "");
    // The stand-in packed as the manifest's linux-amd64 artifact, run by this JDK.
    ProcessBuilder pack = new ProcessBuilder("sh", "stubs/atto-browser-agent/pack.sh", artifact.toString(),
        String.valueOf(attoPort)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    pack.environment().put("JAVA_HOME", System.getProperty("java.home"));
    assertEquals(0, pack.start().waitFor());
    byte[] binary = Files.readAllBytes(artifact);
    cloud.store("assets/atto-browser-agent/1.0.0/atto-browser-agent", binary);
    String url = cloud.url + "/assets/atto-browser-agent/1.0.0/atto-browser-agent";
    String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(binary));
    try {
      manifest(url, "0".repeat(128));
      call("POST", "/api/v1/atto-browser-agent/sync");
      waitFor(() -> status().contains("DOWNLOAD_FAILED"));
      assertFalse(Files.exists(Path.of(paths.getAttoBrowserAgentBinaryPath())));

      manifest(url, sha512.toUpperCase());
      assertEquals(202, call("POST", "/api/v1/atto-browser-agent/sync").statusCode());
      waitFor(() -> status().contains("\"processRunning\":true"));
      assertTrue(status().contains("\"installedVersion\":\"1.0.0\""), status());
      assertTrue(status().contains("\"status\":\"INSTALLED\""), status());
      waitFor(attoBrowserAgentServer::isReachable);

      assertEquals(200, call("POST", "/api/v1/atto-browser-agent/restart").statusCode());
      waitFor(attoBrowserAgentServer::isReachable);
    } finally {
      attoBrowserAgentServer.stop();
    }
  }

  @Test
  void installedBrowsersAreReported() throws Exception {
    // A Chrome for Testing install as CFTDownloadService leaves it.
    Path chrome = Path.of(paths.getBrowsersPath(), "chrome_for_testing", "chrome");
    Files.createDirectories(chrome.getParent());
    Files.writeString(chrome, "#!/bin/sh\necho 'Google Chrome for Testing 131.0.6778.85 '\n");
    assertTrue(chrome.toFile().setExecutable(true));

    agentBrowserService.initialise();
    agentBrowserService.sync();
    AgentBrowser cft = agentBrowserService.getBrowserList().stream()
        .filter(b -> b.getName() == OsBrowserType.ChromeForTesting).findFirst().orElseThrow();
    assertEquals("131.0.6778.85", cft.getVersion());
    assertEquals(131, cft.getMajorVersion());
    assertTrue(cloud.records("/api/agents/" + uuid).contains("131.0.6778.85"));
  }

  @Test
  void winTestAutomationBundleIsInstalledOnlyWhenItsSha256Matches() throws Exception {
    byte[] bundle = CloudStandIn.zip("WinTestAutomation.exe", "wta-1");
    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle));
    cloud.store("wta/1.zip", bundle);
    cloud.store("wta/1.zip.sha256", (sha256 + "  WinTestAutomation.zip\n").getBytes());
    cloud.offerJson("win_test_automation", Map.of("zipUrl", cloud.url + "/storage/wta/1.zip",
        "zipSha256Url", cloud.url + "/storage/wta/1.zip.sha256", "version", "1"));
    syncWinTestAutomation();
    Path wta = Path.of(paths.getWinTestAutomationPath());
    assertEquals("wta-1", Files.readString(wta.resolve("WinTestAutomation.exe")));
    assertTrue(Files.readString(wta.resolve("version.properties")).contains("packaging=zip"));

    cloud.store("wta/2.zip", CloudStandIn.zip("WinTestAutomation.exe", "wta-2"));
    cloud.offerJson("win_test_automation", Map.of("zipUrl", cloud.url + "/storage/wta/2.zip",
        "zipSha256Url", cloud.url + "/storage/wta/1.zip.sha256", "version", "2"));
    syncWinTestAutomation();
    assertEquals("wta-1", Files.readString(wta.resolve("WinTestAutomation.exe")));
    assertTrue(Files.readString(wta.resolve("version.properties")).contains("version=1"));
    assertFalse(Files.exists(wta.resolve("WinTestAutomation.zip")));
  }

  // The sync runs on the service's own worker; its in-progress flag drops when it is done.
  private void syncWinTestAutomation() throws Exception {
    winTestAutomatorDownloadService.syncWinTestAutomationServerAsync();
    AtomicBoolean inProgress = (AtomicBoolean) ReflectionTestUtils.getField(winTestAutomatorDownloadService,
        "syncInProgress");
    waitFor(() -> !inProgress.get());
  }

  private void manifest(String url, String sha512) throws Exception {
    cloud.store("assets/atto-browser-agent/manifest.json", ("{\"version\":\"1.0.0\",\"artifacts\":{\"linux-amd64\":"
        + "{\"url\":\"" + url + "\",\"sha512\":\"" + sha512 + "\"}}}").getBytes());
  }

  private HttpResponse<String> call(String method, String path) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
  }

  private String status() {
    try {
      return call("GET", "/api/v1/atto-browser-agent/status").body();
    } catch (Exception e) {
      return e.toString();
    }
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
      Thread.sleep(200);
    }
    assertTrue(condition.getAsBoolean(), "condition not met within 30 s");
  }
}
