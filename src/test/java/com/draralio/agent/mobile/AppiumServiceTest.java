package com.draralio.agent.mobile;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.AppiumSessionException;
import com.draralio.agent.http.FileDownloader;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.utils.PathUtil;

import io.appium.java_client.AppiumDriver;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppiumServiceTest {

  @Test
  void theStartedServerOpensAndEndsSessionsForTheDeviceBehindIt() throws Exception {
    PathUtil.getInstance().setPathsFromContext();
    Path device = Files.createTempFile("appium-device", ".json");
    Files.writeString(device, "{\"udid\":\"R1\",\"platformName\":\"Android\"}");
    AgentConfig agentConfig = new AgentConfig();
    agentConfig.setAppiumCommand(Path.of(System.getProperty("java.home"), "bin", "java")
        + " stubs/appium/AppiumServer.java --device " + device);
    HttpClient httpClient = new HttpClient(new FileDownloader());
    AppiumServer server = new AppiumServer(agentConfig, httpClient);
    AppiumService service = new AppiumService(server, null);
    MobileDevice phone = new MobileDevice();
    phone.setUniqueId("R1");
    phone.setOsName(MobileDevice.ANDROID);
    try {
      server.start();
      AppiumDriver driver = service.createSession(phone, Map.of("appium:noReset", true));
      String sessionId = driver.getSessionId().toString();
      service.endSession(driver);
      String records = java.net.http.HttpClient.newHttpClient().send(HttpRequest.newBuilder(
          URI.create(server.getUrl() + "/_stub/records")).build(), HttpResponse.BodyHandlers.ofString()).body();
      assertTrue(records.contains("\\\"appium:udid\\\": \\\"R1\\\""), records);
      assertTrue(records.contains("\"DELETE\",\"path\":\"/session/" + sessionId + "\""), records);

      phone.setUniqueId("OTHER");
      AppiumSessionException refused = assertThrows(AppiumSessionException.class,
          () -> service.createSession(phone, Map.of()));
      assertTrue(refused.getMessage().contains("No device with udid OTHER"), refused.getMessage());
    } finally {
      server.stop();
    }
    assertThrows(AppiumSessionException.class, service::getAppiumUrl);
    assertNull(server.getUrl());
  }
}
