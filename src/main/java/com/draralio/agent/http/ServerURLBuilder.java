/*
 * Every endpoint is the configured cloud server URL with a path under /api/agents appended, and
 * that URL is read again on each call rather than kept. Paths without a query are joined as plain
 * strings, while those with query parameters go through Spring's UriComponentsBuilder, whose
 * toUriString encodes them.
 */
package com.draralio.agent.http;

import com.draralio.testengine.TestEngineConfig;

import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The cloud server's agent API, under the server URL the agent is configured with.
 */
public class ServerURLBuilder {
  /**
   * The server URL is joined to this with no separator between them, so it is expected to carry no
   * trailing slash.
   */
  private static final String AGENTS = "/api/agents";

  /**
   * Only static helpers, so no instances.
   */
  private ServerURLBuilder() {
  }

  public static String agentURL(String uuid) {
    // The id is concatenated as is, without encoding, as it is in every path built here.
    return url(AGENTS + "/" + uuid);
  }

  public static String agentSettingUrl() {
    return url(AGENTS + "/settings");
  }

  public static String executionURL(String uuid, int activeExecutions, int waitSeconds) {
    // For uuid a1, 2 active runs and a 30 s wait this gives
    // <server>/api/agents/a1/executions?activeExecutions=2&waitSeconds=30.
    return builder(AGENTS + "/" + uuid + "/executions").queryParam("activeExecutions", activeExecutions)
        .queryParam("waitSeconds", waitSeconds).toUriString();
  }

  public static String stopUrl(String agentId) {
    return url(AGENTS + "/" + agentId + "/stop");
  }

  public static String stopExecutionUrl(String agentId) {
    return url(AGENTS + "/" + agentId + "/executions/stop");
  }

  public static String flareUploadURL(String uuid) {
    return url(AGENTS + "/" + uuid + "/flare/upload_url");
  }

  public static String flareSendRequest(String uuid) {
    return url(AGENTS + "/" + uuid + "/flare");
  }

  public static String recorderDownloadURL() {
    return url(AGENTS + "/downloads/recorder");
  }

  public static String chromeForTestingDownloadURL(String osName) {
    // Unlike the path, the OS name is encoded as a query value.
    return builder(AGENTS + "/downloads/chrome_for_testing").queryParam("osName", osName).toUriString();
  }

  public static String accessibilityTestingExtensionDownloadURI() {
    return url(AGENTS + "/downloads/accessibility_extension");
  }

  public static String winTestAutomationServerDownloadURL() {
    return url(AGENTS + "/downloads/win_test_automation");
  }

  public static String mobileInspectionFailureURL() {
    return url(AGENTS + "/mobile_inspections/failures");
  }

  public static String desktopDriverDownloadURL(MultiValueMap<String, String> query, String uuid) {
    // Each key is repeated once per value it holds in the MultiValueMap, as in os=mac&os=linux.
    return builder(AGENTS + "/" + uuid + "/downloads/desktop_driver").queryParams(query).toUriString();
  }

  public static String agentUpgradeDetailsURL(String uuid, MultiValueMap<String, String> query) {
    return builder(AGENTS + "/" + uuid + "/upgrade").queryParams(query).toUriString();
  }

  public static String agentUpgradeStatusURL(String uuid) {
    return url(AGENTS + "/" + uuid + "/upgrade/status");
  }

  public static String getFileUploadURI() {
    return url(AGENTS + "/storage/upload_url");
  }

  public static String agentRegistrationURL() {
    return url(AGENTS + "/register");
  }

  public static String agentCertificateURL(String uuid) {
    return url(AGENTS + "/" + uuid + "/certificate");
  }

  // GET lists the devices the server keeps for the agent; PUT reports one, keyed by its uniqueId.
  public static String agentDevicesURL(String uuid) {
    return url(AGENTS + "/" + uuid + "/devices");
  }

  private static String url(String path) {
    return TestEngineConfig.getInstance().getCloudServerUrl() + path;
  }

  private static UriComponentsBuilder builder(String path) {
    return UriComponentsBuilder.fromUriString(url(path));
  }
}
