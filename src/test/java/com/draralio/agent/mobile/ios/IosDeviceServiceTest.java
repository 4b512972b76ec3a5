/*
 * Exercises IosDeviceService against the IosToolStandIn script and the CloudStandIn server, with
 * one tool, registry and service shared by all three tests through @BeforeAll. Files are put on
 * the server's /storage path with a plain java.net.http client, and the service then fetches them
 * through the agent's HttpClient. The tool leaves what it did in its state directory, such as
 * installed apps with their sizes and mounted image paths, and the tests read those files back.
 * Per-device behaviour comes from the fields in devices.txt: W1 installs normally, P1's image
 * download fails and M1 has developer mode off.
 */
package com.draralio.agent.mobile.ios;

import com.draralio.agent.constants.RunType;
import com.draralio.agent.dto.IosWdaResponseDTO;
import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.mobile.DeviceReports;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.request.WDAInstallRequest;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IosDeviceServiceTest {
  private static IosToolStandIn tool;
  private static DeviceReports reports;
  private static IosDeviceService service;

  @BeforeAll
  static void tool() throws Exception {
    tool = new IosToolStandIn("""
        W1 | DeviceName=iPhone W | ProductVersion=17.2
        P1 | DeviceName=iPhone P | ProductVersion=17.4 | image=download-failed
        M1 | DeviceName=iPhone M | ProductVersion=17.4 | image=developer-mode-off
        """);
    reports = new DeviceReports();
    reports.agentConfig.setIosToolPath(tool.path);
    // The fallback for a failed image download reads from this URL; the test stores the zip on the
    // server under assets/ios_dev_image/ios/17.4.zip.
    reports.agentConfig.setAssetProxyUrl(reports.cloud.url + "/assets/");
    service = new IosDeviceService(reports.agentConfig, reports.httpClient, new WdaPortManager(),
        new DevImageProxyDownloaderService(reports.agentConfig, reports.httpClient), reports.handler);
  }

  /**
   * Only the udid, a name and the iOS OS name are set; nothing else is needed by the calls under
   * test.
   */
  private static MobileDevice device(String udid) {
    MobileDevice device = new MobileDevice();
    device.setUniqueId(udid);
    device.setName("iPhone " + udid);
    device.setOsName(MobileDevice.IOS);
    return device;
  }

  /**
   * PUTs the bytes to the server's storage at the given path and returns the URL from which they
   * can be fetched.
   */
  private static String stored(String path, byte[] content) throws Exception {
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(reports.cloud.url + "/storage/" + path))
        .PUT(HttpRequest.BodyPublishers.ofByteArray(content)).build(), HttpResponse.BodyHandlers.discarding());
    return reports.cloud.url + "/storage/" + path;
  }

  @Test
  void appsAreInstalledAndWebDriverAgentAnswersOnItsForwardedPortUntilCleanedUp() throws Exception {
    service.installApp("W1", stored("apps/Demo.ipa", new byte[5]));
    WDAInstallRequest request = new WDAInstallRequest();
    request.setMobileDevice(device("W1"));
    request.setRunType(RunType.EXECUTION);
    IosWdaResponseDTO details = new IosWdaResponseDTO();
    // The query string is appended as on a presigned URL; the install record later shows the bare
    // file name, so the query is left out of the name.
    details.setWdaPresignedUrl(stored("wda/WebDriverAgentRunner.ipa", new byte[7]) + "?X-Amz-Signature=s");
    request.setIosWdaDetails(details);

    service.setupWda(request);
    int port = service.getWdaPort("W1");
    // One line per install, name then byte size, in install order: the app first, then
    // WebDriverAgent, so 5 and 7 match the stored arrays.
    assertEquals("Demo.ipa 5\nWebDriverAgentRunner.ipa 7\n", Files.readString(tool.state.resolve("installed-W1.txt")));
    // WebDriverAgent must answer 200 on /status at the local port that getWdaPort returned.
    assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
        + "/status")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());

    service.cleanupWda(device("W1"));
    assertNull(service.getWdaPort("W1"));
    // The check uses a new WdaPortManager, so the release is expected to show across instances.
    assertFalse(new WdaPortManager().isPortAllocated(port));
  }

  @Test
  void aDeveloperImageThatFailsToDownloadIsMountedFromTheAssetProxy() throws Exception {
    // Builds a zip in memory holding one BuildManifest.plist under iOS17/Restore, then stores it
    // under the 17.4 version path.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("iOS17/Restore/BuildManifest.plist"));
      out.write("manifest".getBytes());
    }
    stored("assets/ios_dev_image/ios/17.4.zip", zip.toByteArray());
    service.mountDeveloperImage(device("P1"));
    // The mount record must end with the version folder followed by the zip's inner directory,
    // e.g. .../17.4/iOS17/Restore.
    assertTrue(Files.readString(tool.state.resolve("mounted-P1")).endsWith("17.4/iOS17/Restore"));
  }

  @Test
  void aDeviceWithDeveloperModeOffIsNotMountedAndGetsThatError() {
    // Mounting throws, and ERR_DEVELOPER_MODE stays recorded for M1 in the shared container.
    assertThrows(DraralioException.class, () -> service.mountDeveloperImage(device("M1")));
    assertEquals(DeviceExceptionHandler.ERR_DEVELOPER_MODE, reports.container.getAgentDeviceError("M1"));
  }
}
